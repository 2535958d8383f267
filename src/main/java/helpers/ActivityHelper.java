/*
 * Version-specific window and activity-manager calls for LorvevelActivity: extendIntoCutout lets
 * the decor draw under the system bars and the display cutout (R and later), and
 * historicalExitInfos lists this app's recorded process exits, newest first.
 */
package helpers;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.view.Window;

import java.util.List;

public final class ActivityHelper {
    public static void extendIntoCutout(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static List<ApplicationExitInfo> historicalExitInfos(ActivityManager manager) {
        // A null package with pid 0 and no limit asks for every recorded exit of the caller's own
        // package.
        return manager.getHistoricalProcessExitReasons(null, 0, 0);
    }
}
