/* Restarts the input connection of the text input view, unless its keyboard request was superseded. */
package helpers;

import android.view.inputmethod.InputMethodManager;

import org.libsdl.app.SDLActivity;

import ru.lorvevel.client.LorvevelActivity;

public class InputRestarter implements Runnable {
    private final int request;
    private final InputMethodManager imm;

    public InputRestarter(int request, InputMethodManager imm) {
        this.request = request;
        this.imm = imm;
    }

    @Override
    public void run() {
        if (request == LorvevelActivity.requestCounter.get() && SDLActivity.j != null) {
            imm.restartInput(SDLActivity.j);
        }
    }
}
