/*
 * Stand-in for the SDL Java layer's surface view, which no registry serves: written from this
 * app's calls. It listens to its own holder, touches and window insets, and tells the stand-in
 * engine in stubs/main.c of surface changes and of each pointer of a touch.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;

public class F extends SurfaceView
        implements SurfaceHolder.Callback, View.OnTouchListener, View.OnApplyWindowInsetsListener {

    public F(Context context) {
        super(context);
        getHolder().addCallback(this);
        setOnTouchListener(this);
        setOnApplyWindowInsetsListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        return insets;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        for (int i = 0; i < event.getPointerCount(); i++) {
            onNativeTouch(event.getPointerId(i), event.getActionMasked(), event.getX(i), event.getY(i));
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        onNativeSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        onNativeSurfaceChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onNativeSurfaceDestroyed();
    }

    private static native void onNativeTouch(int pointer, int action, float x, float y);

    private static native void onNativeSurfaceCreated();

    private static native void onNativeSurfaceChanged(int width, int height);

    private static native void onNativeSurfaceDestroyed();
}
