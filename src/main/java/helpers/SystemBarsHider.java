/*
 * Hides the system bars of the running activity's window; a swipe shows them again transiently.
 * Posted to the UI thread by LorvevelActivity.hideSystemBars.
 */
package helpers;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.libsdl.app.SDLActivity;

public class SystemBarsHider implements Runnable {
    @Override
    public void run() {
        if (SDLActivity.h != null) {
            hide(SDLActivity.h.getWindow().getInsetsController());
        }
    }

    static void hide(WindowInsetsController controller) {
        if (controller != null) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }
}
