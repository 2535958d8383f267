/*
 * Renders into a backbuffer whose short side is capped at 1440 and rescales view geometry to it.
 * surfaceCreated picks the buffer size and the shortSide value, then requests layout and insets;
 * onMeasure keeps the buffer's aspect in portrait, and onApplyWindowInsets and onTouch convert
 * view pixels into buffer pixels. bufferWidth and bufferHeight stay 0 until the first
 * surfaceCreated, and every conversion then uses a factor of 1.
 */
package ru.lorvevel.client;

import helpers.DeferredAction;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.libsdl.app.F;
import org.libsdl.app.SDLActivity;

public class LorvevelSurface extends F {
    // the shortest side size of the wanted backbuffer, chosen at surface creation:
    // 720 on tablets or large-memory devices with a display short side above 720,
    // else 540; short_side.txt in the files directory overrides it
    public static volatile int shortSide = 540;
    /**
     * @param shown false = destroyed, true = shown
     */
    private static native void nativeSurfaceShown(boolean shown);
    /**
     * Backbuffer size set in surfaceCreated and read by measurement, touch and inset scaling.
     */
    public int bufferWidth;
    public int bufferHeight;

    public LorvevelSurface(SDLActivity context) {
        super(context);
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        super.onApplyWindowInsets(v, insets);
        // Only a landscape window with a laid-out view reports insets; portrait windows, where
        // onMeasure may shrink the view below its width, and unmeasured views skip the native call.
        if (getRootView().getWidth() >= getRootView().getHeight() && getHeight() > 0) {
            Insets system;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            } else {
                // Before R the smaller of system-window and stable insets is used, widened by the
                // cutout safe area.
                system = Insets.min(insets.getSystemWindowInsets(), insets.getStableInsets());
                if (insets.getDisplayCutout() != null) {
                    system = Insets.max(system, Insets.of(
                            insets.getDisplayCutout().getSafeInsetLeft(),
                            insets.getDisplayCutout().getSafeInsetTop(),
                            insets.getDisplayCutout().getSafeInsetRight(),
                            insets.getDisplayCutout().getSafeInsetBottom()));
                }
            }
            Insets overlays = Insets.max(system,
                    Insets.max(insets.getSystemGestureInsets(), insets.getTappableElementInsets()));
            float density = getResources().getDisplayMetrics().density;
            // gesture and tappable insets count only up to 3 dp at the top and 7 dp at the bottom
            final float cap = 3f * density;
            final float capBottom = 7f * density;
            // Example at density 2.75: caps are 8 and 19 px, so a 60 px bottom gesture area with
            // no system bar gives bottom 19, while left and right take the full overlay value.
            int top = Math.max(system.top, Math.min(overlays.top, Math.round(cap)));
            int bottom = Math.max(system.bottom, Math.min(overlays.bottom, Math.round(capBottom)));
            int left = overlays.left;
            int right = overlays.right;
            // insets are in view pixels, the engine wants backbuffer pixels
            double toBufferX = bufferWidth > 0 ? (double) bufferWidth / getWidth() : 1.0;
            double toBufferY = bufferHeight > 0 ? (double) bufferHeight / getHeight() : 1.0;
            SDLActivity.onNativeInsetsChanged(
                    (int) Math.ceil(left * toBufferX), (int) Math.ceil(right * toBufferX),
                    (int) Math.ceil(top * toBufferY), (int) Math.ceil(bottom * toBufferY));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !insets.isVisible(WindowInsets.Type.ime()) && insets.isVisible(WindowInsets.Type.systemBars())) {
            // Posted only on R and later while the IME is hidden and system bars are showing.
            post(new DeferredAction(1, this));
        }
        // Insets are returned unconsumed.
        return insets;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measureWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int measureHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int height = measureHeight;
        float drop = 0f;
        // in portrait keep the buffer's aspect ratio and center the view vertically
        if (measureHeight > measureWidth && bufferWidth > 0) {
            // Example: a 1080x2400 measure with a 2560x1440 buffer gives height 608 and a downward
            // shift of 896.
            height = Math.round((float) measureWidth * bufferHeight / bufferWidth);
            drop = (measureHeight - height) / 2f;
        }
        // Translation is reset to 0 in every other case, so an earlier portrait shift does not
        // persist.
        setTranslationY(drop);
        setMeasuredDimension(measureWidth, height);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // touch coordinates are scaled from view pixels to backbuffer pixels
        if (bufferWidth > 0 && getWidth() > 0 && getHeight() > 0) {
            Matrix matrix = new Matrix();
            matrix.setScale((float) bufferWidth / getWidth(), (float) bufferHeight / getHeight());
            // A copy is scaled so the caller's event stays in view pixels, and the copy is
            // recycled once the base handler returns.
            MotionEvent engine = MotionEvent.obtain(event);
            engine.transform(matrix);
            super.onTouch(v, engine);
            engine.recycle();
        } else {
            super.onTouch(v, event);
        }
        // The event is always reported as handled, scaled or not.
        return true;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        final DisplayMetrics rawDisplayMetrics = new DisplayMetrics();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(rawDisplayMetrics);

        // Long and short sides of the real display, whatever the rotation.
        int width = Math.max(rawDisplayMetrics.widthPixels, rawDisplayMetrics.heightPixels);
        int height = Math.min(rawDisplayMetrics.widthPixels, rawDisplayMetrics.heightPixels);
        File override = new File(getContext().getFilesDir(), "short_side.txt");
        int negotiated = -1;
        boolean overridden = false;
        if (override.isFile()) {
            try {
                try (BufferedReader reader = new BufferedReader(new FileReader(override))) {
                    // A missing first line, unparsable text or a read error leaves overridden
                    // false, so the heuristic below runs.
                    negotiated = Integer.parseInt(reader.readLine().trim());
                }
                overridden = true;
            } catch (Exception ignored) {
            }
        }
        if (!overridden) {
            boolean tablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            ((ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE))
                    .getMemoryInfo(memory);
            // 7L << 30 is 7 GiB of total memory.
            boolean largeMemory = memory.totalMem >= 7L << 30;
            // HiSilicon chips never count as heavyweight
            String soc = (Build.HARDWARE + " " + Build.BOARD
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? " " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : ""))
                    .toLowerCase();
            // Any chipset string containing one of these fragments rules the device out of the
            // large tier.
            boolean heavyweight = largeMemory && !soc.contains("kirin") && !soc.contains("hisilicon")
                    && !soc.contains("hi36") && !soc.contains("hi62");
            // Example: a 2560x1600 tablet gets 720; a phone with 6 GB and a 1080 short side gets
            // 540, being neither tablet nor large-memory.
            negotiated = (tablet || heavyweight) && height > 720 ? 720 : 540;
        }
        shortSide = negotiated;
        final int MaxDimension = 1440;
        // Example: 3840x2160 gives a 2560x1440 buffer set as the fixed surface size; 2400x1080
        // keeps native size and sets none.
        bufferHeight = Math.min(height, MaxDimension);
        bufferWidth = Math.round((float) width * bufferHeight / height);
        // We set size only if needed
        if (height > bufferHeight) {
            holder.setFixedSize(bufferWidth, bufferHeight);
        }
        // Fields are set before layout and insets are requested, so onMeasure and
        // onApplyWindowInsets see the new buffer; native code hears of the surface only after the
        // base class has handled it.
        requestLayout();
        super.surfaceCreated(holder);
        nativeSurfaceShown(true);
        requestApplyInsets();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Native code is told before the base class tears the surface down.
        nativeSurfaceShown(false);
        super.surfaceDestroyed(holder);
    }

}
