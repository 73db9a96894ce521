/*
 * Builds fade-in animations from fully transparent to opaque, using the caller's timing and
 * easing.
 */
package unnamed;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

public class AnimationFactory {
    /**
     * A fade-in that starts after startOffset milliseconds and lasts duration milliseconds.
     */
    public static Animation createAnimation(long duration, long startOffset, Interpolator interpolator) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        // The offset delays the start, so a duration of 300 with an offset of 200 ends the fade
        // 500 ms after the animation is started.
        animation.setStartOffset(startOffset);
        animation.setInterpolator(interpolator);
        return animation;
    }
}
