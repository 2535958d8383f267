/*
 * A UI-thread action with one argument. Kind 0: arg is a text, shared through a chooser for a
 * text/plain ACTION_SEND intent. Kind 1: arg is the surface view, whose window hides its system
 * bars again.
 */
package helpers;

import android.content.Intent;
import android.view.View;

import org.libsdl.app.SDLActivity;

public class DeferredAction implements Runnable {
    private final int kind;
    private final Object arg;

    public DeferredAction(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 1) {
            SystemBarsHider.hide(((View) arg).getWindowInsetsController());
        } else if (SDLActivity.h != null) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, (String) arg);
            SDLActivity.h.startActivity(Intent.createChooser(send, null));
        }
    }
}
