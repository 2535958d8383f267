/*
 * A UI-thread request with one value. Kind 0: value is a refresh rate; the window prefers the
 * display mode of the current physical size whose rate is nearest it. Kind 1: value is a keyboard
 * request number; unless a newer request superseded it, the IME and the text input view are
 * hidden.
 */
package helpers;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.libsdl.app.SDLActivity;

import ru.lorvevel.client.LorvevelActivity;

public class RequestRunnable implements Runnable {
    private final int value;
    private final int kind;

    public RequestRunnable(int value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        SDLActivity activity = SDLActivity.h;
        if (activity == null) {
            return;
        }
        if (kind == 0) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            Display.Mode nearest = current;
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && Math.abs(mode.getRefreshRate() - value) < Math.abs(nearest.getRefreshRate() - value)) {
                    nearest = mode;
                }
            }
            Window window = activity.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.preferredDisplayModeId = nearest.getModeId();
            window.setAttributes(attributes);
            return;
        }
        View input = SDLActivity.j;
        if (value != LorvevelActivity.requestCounter.get() || input == null) {
            return; // superseded, or nothing shown
        }
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        input.setVisibility(View.GONE);
    }
}
