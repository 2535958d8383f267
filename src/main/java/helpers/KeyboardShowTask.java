/* One attempt of a keyboard request, posted by LorvevelActivity.showKeyboard. */
package helpers;

import android.os.Handler;

import ru.lorvevel.client.LorvevelActivity;

/**
 * Every argument of one attempt is kept in a final field, so the attempt can be posted to a
 * Handler and run later on that handler's thread with the values fixed at posting time.
 */
public class KeyboardShowTask implements Runnable {
    private final Handler handler;
    private final int request;
    private final int elapsed;
    private final int type;
    private final int initialMagic;
    private final int initialSize;
    private final int fontSize;
    private final int color;

    public KeyboardShowTask(Handler handler, int request, int elapsed, int type, int initialMagic,
            int initialSize, int fontSize, int color) {
        this.handler = handler;
        this.request = request;
        this.elapsed = elapsed;
        this.type = type;
        this.initialMagic = initialMagic;
        this.initialSize = initialSize;
        this.fontSize = fontSize;
        this.color = color;
    }

    @Override
    public void run() {
        // All of the work happens in LorvevelActivity.updateKeyboardState. The handler is passed
        // on with the request number, elapsed and the text input settings, unchanged.
        LorvevelActivity.updateKeyboardState(handler, request, elapsed, type, initialMagic, initialSize, fontSize, color);
    }
}
