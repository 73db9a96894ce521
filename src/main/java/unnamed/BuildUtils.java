/*
 * Gates features on the running Android API level.
 */
package unnamed;

import android.os.Build;

public class BuildUtils {
    /**
     * View.animate() with animator listeners came with API 12.
     */
    public static boolean supportsViewAnimation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
