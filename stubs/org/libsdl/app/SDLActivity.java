/*
 * Stand-in for the SDL Java layer's activity, which no registry serves: written from this app's
 * calls, with the members it uses. It loads the native libraries named by b(), keeps the running
 * activity in h, shows the surface from a() at full size and creates the text input view j on
 * demand. The engine's natives are answered by the stand-in engine in stubs/main.c.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    /** The running activity, null before onCreate and after onDestroy. */
    public static SDLActivity h;
    /** The text input view, null until showTextInput first runs. */
    public static View j;
    static FrameLayout layout;

    public F a(SDLActivity activity) {
        return new F(activity);
    }

    public String[] b() {
        return new String[] {"main"};
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        for (String library : b()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.e("SDL", "cannot load " + library, e);
            }
        }
        h = this;
        j = null;
        layout = new FrameLayout(this);
        layout.addView(a(this), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        if (h == this) {
            h = null;
        }
        super.onDestroy();
    }

    public static void showTextInput(int type, int initialMagic, int initialSize, int fontSize, int color) {
        h.runOnUiThread(() -> {
            if (j == null) {
                j = new EditText(h);
                layout.addView(j, new FrameLayout.LayoutParams(1, 1));
            }
            EditText input = (EditText) j;
            input.setInputType(type);
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            input.setTextColor(color);
            input.setVisibility(View.VISIBLE);
            input.setFocusableInTouchMode(true);
            input.requestFocus();
        });
    }

    public static native void onNativeInsetsChanged(int left, int right, int top, int bottom);

    public static native void onNativeScreenKeyboardShown();
}
