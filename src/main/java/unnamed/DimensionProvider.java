/*
 * Lets an image loader state the largest width and height of the images it loads.
 */
package unnamed;

/**
 * An image loader that sets the largest size of the images it loads.
 */
public interface DimensionProvider {
    int getMaxImageWidth();

    int getMaxImageHeight();
}
