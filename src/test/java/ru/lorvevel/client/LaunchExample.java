/*
 * The start: does the host's part of launching the app, as Android would on a device, and prints
 * the log, where the stand-in engine's lines show. Run with mvn -B -q test -Dtest=LaunchExample.
 */
package ru.lorvevel.client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric runs this on the JVM, with a simulated main looper, window and surface holder.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    @Config(qualifiers = "land")
    public void launch() {
        // Sends every Log call to standard output, so the engine's lines appear in the run's
        // output as they happen.
        ShadowLog.stream = System.out;
        // setup() drives create, start, resume and the first layout, so the engine has already
        // been told the activity is in front.
        ActivityController<LorvevelActivity> controller = Robolectric.buildActivity(LorvevelActivity.class).setup();
        ViewGroup content = SDLActivity.h.findViewById(android.R.id.content);
        LorvevelSurface surface = (LorvevelSurface) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder never calls back on its own. Each registered callback is called with
        // creation and then a change to the surface's chosen buffer size, as a real window would
        // do.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, surface.bufferWidth, surface.bufferHeight);
        }
        // Lets the work that the surface callbacks posted run before the insets and the touch
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();
        surface.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // Pause followed by resume makes the engine log that the app left the front and then
        // returned.
        controller.pause().resume();
    }
}
