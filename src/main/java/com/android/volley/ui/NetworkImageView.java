/*
 * Shows an image fetched through an ImageLoader and decides when to start, keep, cancel or replace
 * that request, based on the view's size, its layout params and the current URL. Both setImageUrl
 * and onLayout go through loadImageIfNecessary, which keeps at most one live ImageContainer in
 * imageContainer. The loader's listener then shows the bitmap, the default image or the error
 * image. Detaching from the window cancels the request and drops the container, so a later layout
 * pass can load the image again. A new bitmap appears through a scale-and-alpha animation, a
 * cross-fade or a direct set.
 */
package com.android.volley.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import unnamed.BuildUtils;
import unnamed.DimensionProvider;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the request.
 */
public class NetworkImageView extends ImageView {
    /** The URL of the network image to load */
    protected String url;

    /**
     * Resource ID of the image to be used while the image is being loaded from the network.
     */
    int defaultImageId;

    /**
     * Resource ID of the image to be used if the network response fails.
     */
    int errorImageId;

    /** The image loader used for requests. */
    protected ImageLoader imageLoader;

    /** Current image request container. (either in-flight or finished) */
    protected ImageLoader.ImageContainer imageContainer;

    /** Listener notified with the loaded bitmap; may be null. */
    private Response.Listener<Bitmap> bitmapListener;

    /**
     * Attribute set used to read android:src from XML; index 0 of the obtained TypedArray matches
     * its single entry.
     */
    private final int[] srcAttribute = new int[] { android.R.attr.src };


    /**
     * When true, showBitmap fades new bitmaps in; nothing shown here sets it to false.
     */
    private boolean fadeIn = true;
    /**
     * Per-view size limits; 0 means the DimensionProvider's limit is used instead when the loader
     * is one.
     */
    private int maxImageHeight = 0;
    private int maxImageWidth = 0;

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The XML src becomes the placeholder, not the shown image; a missing attribute yields 0,
        // meaning no default image.
        TypedArray a = context.obtainStyledAttributes(attrs, srcAttribute);
        setDefaultImageResId(a.getResourceId(0, 0));
        // The TypedArray must be recycled after reading and must not be used afterwards.
        a.recycle();
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        defaultImageId = defaultImage;
    }

    /**
     * Sets the URL of the image and the loader that fetches it, and loads it now if the view has
     * its size. An empty URL shows the default image.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Both fields are stored before loading because loadImageIfNecessary reads them; if the
        // view has no size yet, the call returns early and onLayout retries.
        this.url = url;
        this.imageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    public Response.Listener<Bitmap> getBitmapListener() {
        return bitmapListener;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     *
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    void loadImageIfNecessary(final boolean isInLayoutPass) {
        // Before the first layout both are 0, so the method returns early unless both dimensions
        // are wrap_content.
        int width = getWidth();
        int height = getHeight();
        ImageView.ScaleType scaleType = getScaleType();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        // Example: a 0x0 view with match_parent width returns here, while a 0x0 view that is
        // wrap_content on both sides carries on and requests the image with both limits at 0.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(url)) {
            // The old request is cancelled and forgotten so that its late response cannot
            // overwrite the placeholder.
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            setDefaultImageOrNull();
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            // Returning keeps the running request or the bitmap already shown; this is what makes
            // repeated onLayout calls do nothing.
            if (imageContainer.getRequestUrl().equals(url)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                imageContainer.cancelRequest();
                // Only the placeholder is reset here; imageContainer is replaced below with the
                // new request.
                setDefaultImageOrNull();
            }
        }

        // Calculate the max image width / height to use while ignoring WRAP_CONTENT dimens.
        int maxWidth = wrapWidth ? 0 : width;
        // A wrap_content side passes 0 instead of its measured size, e.g. width 400 and
        // wrap_content height give (400, 0).
        int maxHeight = wrapHeight ? 0 : height;

        // A DimensionProvider loader replaces both values completely, ignoring the view size
        // computed above.
        if (imageLoader instanceof DimensionProvider) {
            DimensionProvider dimensionProvider = (DimensionProvider) imageLoader;
            // Example: maxImageWidth 0 takes the provider's width, while maxImageWidth 200 keeps
            // 200.
            maxWidth = this.maxImageWidth == 0 ? dimensionProvider.getMaxImageWidth() : this.maxImageWidth;
            maxHeight = this.maxImageHeight == 0 ? dimensionProvider.getMaxImageHeight() : this.maxImageHeight;
        }

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
        ImageLoader.ImageContainer newContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without an error image id the view keeps whatever it showed, such as the
                // placeholder.
                if (NetworkImageView.this.errorImageId != 0) {
                    setImageResource(NetworkImageView.this.errorImageId);
                }
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // If this was an immediate response that was delivered inside of a layout
                // pass do not set the image immediately as it will trigger a requestLayout
                // inside of a layout. Instead, defer setting the image by posting back to
                // the main thread.
                if (isImmediate && isInLayoutPass) {
                    // The posted Runnable runs on the UI thread after the current layout; calling
                    // onResponse again with isImmediate false skips this branch.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                // A null bitmap means there is no image yet, so the placeholder is shown if one is
                // set.
                if (response.getBitmap() != null) {
                    NetworkImageView.this.showBitmap(response.getBitmap(), NetworkImageView.this.fadeIn);
                    // The listener hears only about non-null bitmaps, after the view has shown
                    // them.
                    if (NetworkImageView.this.bitmapListener != null)
                        NetworkImageView.this.bitmapListener.onResponse(response.getBitmap());
                } else if (NetworkImageView.this.defaultImageId != 0) {
                    setImageResource(NetworkImageView.this.defaultImageId);
                }
            }
        }, maxWidth, maxHeight, scaleType);

        // update the container to be the new bitmap container.
        imageContainer = newContainer;
    }


    /**
     * First layer of the cross-fade when the view has no drawable yet.
     */
    private static final ColorDrawable TRANSPARENT = new ColorDrawable(android.R.color.transparent);

    @SuppressLint("NewApi")
    private void showBitmap(final Bitmap bitmap, boolean fade) {
        // Three paths: property animation where BuildUtils allows it, a TransitionDrawable
        // otherwise, or a direct set when fade is false.
        if (fade && BuildUtils.supportsViewAnimation()) {
            animate()
                    .scaleY(0.95f)
                    .scaleX(0.95f)
                    .alpha(0)
                    .setDuration(getDrawable() == null ? 0 : 100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            setImageBitmap(bitmap);
                            // setListener(null) drops the end listener, so finishing this second
                            // animation does not set the bitmap again.
                            animate().alpha(1).scaleY(1).scaleX(1).setDuration(100).setListener(null);
                        }
                    });
        } else if (fade) {
            Drawable existingDrawable = getDrawable() != null ? getDrawable() : TRANSPARENT;
            BitmapDrawable newDrawable = new BitmapDrawable(getResources(), bitmap);
            // Set up the TransitionDrawable.
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{existingDrawable, newDrawable});
            setImageDrawable(td);
            // Cross-fades from the old drawable, or transparent, to the new bitmap over 200 ms.
            td.startTransition(200);
        } else {
            setImageBitmap(bitmap);
        }
    }

    /**
     * Shows the placeholder if one is set; otherwise clears the image.
     */
    protected void setDefaultImageOrNull() {
        if (defaultImageId != 0) {
            setImageResource(defaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout starts a load only after setImageUrl has supplied a loader; passing true makes
        // immediate responses post their result instead of setting it mid-layout.
        if (imageLoader != null) {
            loadImageIfNecessary(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            imageContainer.cancelRequest();
            // The bitmap is cleared together with the request so the detached view holds no image.
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            imageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forces a redraw when the pressed or focused state changes.
        invalidate();
    }
}
