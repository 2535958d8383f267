/*
 * Customizes the base activity with a LorvevelSurface, a once-per-process crash log handler, cutout
 * layout and foreground notices to native code. It also offers static methods that report device,
 * display, memory and exit state or start keyboard, refresh-rate, sharing and install actions.
 * Most of these return 0, -1 or an empty string when SDLActivity.h is null. Keyboard requests
 * share requestCounter, keyboardState, imeSeen and lastInputType: showKeyboard bumps the counter
 * and schedules one task per entry of keyboardDelays on the main looper, updateKeyboardState
 * ignores any request number that no longer matches the counter, and keyboardAsk exposes the
 * encoded progress.
 */
package ru.lorvevel.client;

import helpers.ActivityHelper;
import helpers.RequestRunnable;
import helpers.KeyboardShowTask;
import helpers.DeferredAction;
import helpers.SystemBarsHider;
import helpers.CrashLogger;
import helpers.InputRestarter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.F;
import org.libsdl.app.SDLActivity;

public class LorvevelActivity extends SDLActivity {
    /**
     * Last level passed to onTrimMemory, 0 until the first callback; volatile so trimLevel sees
     * the newest value from any thread.
     */
    public static volatile int memoryTrimLevel;

    // Delays in ms at which a keyboard request is attempted again.
    public static final int[] keyboardDelays = { 0, 120, 400, 900, 1600, 3000, 4500, 6000 };
    // Set once the IME has been seen visible during the current request.
    public static volatile boolean imeSeen = false;

    /**
     * Numbers keyboard requests; showKeyboard and hideKeyboard both increment it, so any pending
     * attempt holding an older number returns without acting.
     */
    public static final AtomicInteger requestCounter = new AtomicInteger();
    // Tens count the show attempts, the last digit holds the latest outcome.
    public static volatile int keyboardState = 0;
    /**
     * Input type of the previous first attempt, -1 before any; a change means the input connection
     * is restarted.
     */
    public static int lastInputType = -1;

    /**
     * Static guard so a recreated activity in the same process does not wrap the default handler a
     * second time.
     */
    public static boolean crashHandlerInstalled = false;

    @Override
    public final F a(SDLActivity activity) {
        // Supplies a LorvevelSurface placed on top of the window's other surfaces in z-order.
        LorvevelSurface view = new LorvevelSurface(activity);
        view.setZOrderOnTop(true);
        return view;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Installed once per process, before super.onCreate.
        Context early = getApplicationContext();
        // Runs before super.onCreate so exceptions thrown during base setup already go to
        // crash-java.txt; the previous default handler is handed to CrashLogger.
        if (!crashHandlerInstalled) {
            crashHandlerInstalled = true;
            File crashFile = new File(early.getFilesDir(), "crash-java.txt");
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(crashFile, previous));
        }
        super.onCreate(bundle);
        // On R and later ActivityHelper also adjusts the window for the cutout, while short-edges
        // mode below is applied on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ActivityHelper.extendIntoCutout(getWindow());
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attributes);
    }

    @Override
    public final void onTrimMemory(int level) {
        memoryTrimLevel = level;
        super.onTrimMemory(level);
    }

    @Override
    public final String[] b() {
        return new String[] {"main"};
    }

    @Override
    public final void onPause() {
        try {
            // Native code hears of leaving the foreground before the base pause runs, and of
            // returning only after the base resume; UnsatisfiedLinkError is swallowed so the
            // lifecycle still completes.
            nativeInFront(false);
        } catch (UnsatisfiedLinkError ignored) {
            // the native library may not be loaded
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            nativeInFront(true);
        } catch (UnsatisfiedLinkError ignored) {
            // the native library may not be loaded
        }
    }

    private static native void nativeInFront(boolean front);

    public static void hideSystemBars() {
        // Posted to the UI thread; does nothing below R or without SDLActivity.h.
        if (SDLActivity.h != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SDLActivity.h.runOnUiThread(new SystemBarsHider());
        }
    }
    public static int maxRefreshRate() {
        // Takes the fastest mode that keeps the current physical resolution, so switching to it
        // would not change size; e.g. 1080x2400 modes at 60 and 119.88 Hz give 120. Returns 0
        // without SDLActivity.h.
        Activity activity = SDLActivity.h;
        if (activity == null) {
            return 0;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        float best = 0;
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == current.getPhysicalWidth() &&
                    mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                best = Math.max(best, mode.getRefreshRate());
            }
        }
        return Math.round(best);
    }
    public static int setRefreshRate(int targetRate) {
        Activity activity = SDLActivity.h;
        if (activity == null) {
            return 0;
        }
        // Returns 1 as soon as the change is posted to the UI thread, not once it is applied.
        activity.runOnUiThread(new RequestRunnable(targetRate, 0));
        return 1;
    }
    /** The shortest side size of the wanted backbuffer. */
    public static int worldShortSide() { return LorvevelSurface.shortSide; }

    public static int trimLevel() { return memoryTrimLevel; }

    public static int imeVisible() {
        // ime presence in the root window insets, -1 when unknown
        if (SDLActivity.h != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets =
                    SDLActivity.h.getWindow().getDecorView().getRootWindowInsets();
            if (insets == null) {
                return -1;
            }
            return insets.isVisible(WindowInsets.Type.ime()) ? 1 : 0;
        }
        return -1;
    }
    public static int showKeyboard(int type, int initialMagic, int initialSize, int fontSize, int color) {
        // Eight attempts are posted, from 0 to 6000 ms; the result returned here only says they
        // were scheduled, and the outcome is read later through keyboardAsk.
        SDLActivity activity = SDLActivity.h;
        if (activity == null) {
            return 0;
        }
        final int request = requestCounter.incrementAndGet();
        // Cleared before posting so keyboardAsk reports no progress until the first attempt runs.
        keyboardState = 0;
        imeSeen = false;
        Handler handler = new Handler(Looper.getMainLooper());
        for (int delay : keyboardDelays) {
            handler.postDelayed(
                    new KeyboardShowTask(handler, request, delay, type, initialMagic, initialSize, fontSize, color), delay);
        }
        return 1;
    }

    // One attempt of a keyboard request, run on the main thread after the given delay.
    public static void updateKeyboardState(Handler handler, int request, int elapsed, int type, int initialMagic, int initialSize, int fontSize, int color) {
        // elapsed 0 is the only attempt that calls showTextInput; later ones only push focus and
        // the IME.
        boolean first = elapsed == 0;
        if (request != requestCounter.get()) {
            return; // superseded
        }
        // Example: state 24 gives sequence 2; with SDLActivity.h gone the state becomes 21,
        // keeping the attempt count and marking the failure in the last digit.
        int sequence = keyboardState / 10;
        if (SDLActivity.h == null) {
            keyboardState = sequence * 10 + 1;
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) SDLActivity.h.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 4 in the last digit records that the window lacked focus at this attempt.
        int unfocusedBit = SDLActivity.h.hasWindowFocus() ? 0 : 4;
        View input = SDLActivity.j;
        // Retries require SDLActivity.j to exist, be visible and have a positive layout width.
        boolean wanted = input != null && input.getVisibility() == View.VISIBLE
                && SDLActivity.j.getLayoutParams() != null && SDLActivity.j.getLayoutParams().width > 0;
        // After the first attempt, once the IME has been seen or the input is no longer wanted,
        // remaining attempts do nothing and leave keyboardState as it is.
        if (!first && (imeSeen || !wanted)) {
            return;
        }
        if (first) {
            // a different input type needs the input restarted
            boolean retarget = SDLActivity.j != null && type != lastInputType;
            lastInputType = type;
            SDLActivity.showTextInput(type, initialMagic, initialSize, fontSize, color);
            if (retarget && imm != null) {
                // Posted rather than run now, so the restart comes after the rest of this attempt.
                handler.post(new InputRestarter(request, imm));
            }
            // Example: sequence 0 with window focus gives 10, without focus 14.
            keyboardState = (sequence + 1) * 10 + unfocusedBit;
            return;
        }
        int visibility = imeVisible();
        if (visibility == 1) {
            imeSeen = true;
        }
        // With unknown visibility, below R or without insets, only attempts up to 900 ms act, so
        // those at 1600, 3000, 4500 and 6000 ms return early.
        if (visibility == -1 && elapsed > 900) {
            return;
        }
        // Visible and focused ends the request: last digit 3 and no attempt count increase, e.g.
        // 20 becomes 23.
        if (visibility == 1 && SDLActivity.j.hasFocus()) {
            keyboardState = sequence * 10 + 3;
            return;
        }
        SDLActivity.j.setFocusableInTouchMode(true);
        if (!SDLActivity.j.hasFocus()) {
            SDLActivity.j.requestFocus();
        }
        if (imm != null) {
            // The input connection is restarted when the manager is not bound to SDLActivity.j,
            // and once more at the 3000 ms attempt if the IME is still reported hidden.
            if (!imm.isActive(SDLActivity.j) || (visibility == 0 && elapsed == 3000)) {
                imm.restartInput(SDLActivity.j);
            }
            imm.showSoftInput(SDLActivity.j, 0);
            // Below R inset visibility is unavailable, so an input connection that accepts text is
            // taken as the keyboard being shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && imm.isAcceptingText()) {
                SDLActivity.onNativeScreenKeyboardShown();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = SDLActivity.j.getWindowInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.ime());
            }
        }
        // Counts this attempt in the tens and resets the last digit to 0 or 4.
        keyboardState = (sequence + 1) * 10 + unfocusedBit;
    }

    public static int hideKeyboard() {
        // Incrementing first cancels pending show attempts even when SDLActivity.h is null and 0
        // is returned; otherwise the hide is posted to the main looper and 1 returned.
        final int request = requestCounter.incrementAndGet();
        if (SDLActivity.h == null) {
            return 0;
        }
        new Handler(Looper.getMainLooper()).post(new RequestRunnable(request, 1));
        return 1;
    }

    public static int keyboardAsk() {
        return keyboardState;
    }

    public static String deviceInfo() {
        // Five newline-separated fields: manufacturer, model, release, SDK level and chipset, the
        // chipset taken from the SOC fields on S and later, else Build.HARDWARE.
        String chipset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Build.SOC_MANUFACTURER + ' ' + Build.SOC_MODEL : Build.HARDWARE;
        return Build.MANUFACTURER + '\n' + Build.MODEL + '\n' + Build.VERSION.RELEASE
            + '\n' + Build.VERSION.SDK_INT + '\n' + chipset;
    }

    public static int installApk() {
        Context context = SDLActivity.h;
        // Return codes: 1 when the user is sent to grant install permission, 0 when the installer
        // was started, -1 without SDLActivity.h, with a non-empty storeName, with no downloaded
        // file, or on any exception.
        if (context == null || !storeName().isEmpty()) {
            return -1;
        }
        File apk = new File(new File(context.getFilesDir(), ApkProvider.UPDATE_DIR), ApkProvider.APK_NAME);
        if (!apk.isFile()) {
            return -1;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // without the permission the user is sent to the settings screen first
            if (!packageManager.canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
                return 1;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            // This URI has the single path segment ApkProvider.getApkFile accepts, and the read
            // grant lets the installer open it through the provider.
            install.setDataAndType(Uri.parse("content://" + ApkProvider.APK_AUTHORITY + "/" + ApkProvider.APK_NAME),
                    "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(install);
            return 0;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static String machineId() {
        // Returns ANDROID_ID, or an empty string without SDLActivity.h or when the setting is
        // null.
        Context context = SDLActivity.h;
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static void shareText(String text) {
        Activity activity = SDLActivity.h;
        // Null text is dropped here, before anything reaches the UI thread.
        if (activity == null || text == null) {
            return;
        }
        activity.runOnUiThread(new DeferredAction(0, text));
    }

    public static String storeName() {
        // These return constants: no store name, no push support or token, and 0 for notification
        // and review requests.
        return "";
    }

    public static int pushAvailable() {
        return 0;
    }

    public static String pushToken() {
        return "";
    }

    public static int askNotifications() {
        return 0;
    }

    public static int reviewAvailable() {
        return 0;
    }

    public static int askReview() {
        return 0;
    }

    public static String reviewResult() {
        return "";
    }

    // Describes the last process exit if it was abnormal and newer than the given timestamp.
    public static String lastExit(long after) {
        // Result has five newline-separated fields: timestamp, reason, status, memory line and
        // trace text; any failure, or an exit of an unreported kind, gives an empty string.
        Activity activity = SDLActivity.h;
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "";
        }
        try {
            List<ApplicationExitInfo> infos =
                ActivityHelper.historicalExitInfos(
                    (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
            if (infos.isEmpty()) {
                return "";
            }
            // Only the first entry returned by ActivityHelper is examined.
            ApplicationExitInfo info = infos.get(0);
            String type;
            switch (info.getReason()) {
                case ApplicationExitInfo.REASON_ANR: type = "ANR"; break;
                case ApplicationExitInfo.REASON_CRASH: type = "CRASH"; break;
                case ApplicationExitInfo.REASON_CRASH_NATIVE: type = "CRASH_NATIVE"; break;
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    type = "INITIALIZATION_FAILURE"; break;
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    // only kills of a visible or foreground process are reported
                    if (info.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        type = "LOW_MEMORY";
                        break;
                    }
                // A low-memory exit of a less important process falls through to here as well.
                default: return "";
            }
            // Exits at or before after are skipped, so passing the timestamp of the last reported
            // exit suppresses repeats.
            if (info.getTimestamp() <= after) {
                return "";
            }
            // the trace is read up to 8 MB; ANR text is cut to 48 KB, native
            // tombstones are sent as base64 of their head and tail
            InputStream diag;
            try {
                diag = info.getTraceInputStream();
            } catch (Exception ignored) {
                diag = null;
            }
            final int cap = 48 * 1024;
            String trace = "";
            if (diag != null) {
                try (InputStream stream = diag) {
                    byte[] buffer = new byte[8192];
                    ByteArrayOutputStream collected = new ByteArrayOutputStream();
                    int read;
                    // The size check comes before each write, so the total can pass 8 MB by at
                    // most one 8192-byte buffer.
                    while ((read = stream.read(buffer)) > 0
                            && collected.size() < 8 * 1024 * 1024) {
                        collected.write(buffer, 0, read);
                    }
                    byte[] raw = collected.toByteArray();
                    if (info.getReason() == ApplicationExitInfo.REASON_ANR) {
                        // ANR traces keep their first 49152 bytes as UTF-8 text.
                        trace = new String(raw, 0, Math.min(raw.length, cap),
                                StandardCharsets.UTF_8);
                    } else {
                        // Other reasons keep a head of up to 32768 bytes and a tail of up to 16384
                        // from the end, without overlap; e.g. 100000 bytes gives head 0 to 32767
                        // and tail from 83616, while 20000 bytes gives a head only.
                        int head = Math.min(raw.length, cap * 2 / 3);
                        int tailSize = Math.min(raw.length - head, cap / 3);
                        StringBuilder tombstone = new StringBuilder();
                        tombstone.append("tombstone ").append(raw.length)
                                .append(" bytes, head (base64): ")
                                .append(Base64.encodeToString(raw, 0, head, Base64.NO_WRAP));
                        if (tailSize > 0) {
                            tombstone.append(" tail (base64): ")
                                    .append(Base64.encodeToString(raw,
                                            raw.length - tailSize, tailSize, Base64.NO_WRAP));
                        }
                        trace = tombstone.toString();
                    }
                } catch (Exception ignored) {
                }
            }
            CharSequence description = info.getDescription();
            // PSS and RSS are reported in kB, so shifting by 10 gives whole MB, e.g. 524288 kB is
            // 512 MB; newlines in the description are flattened to keep the five-line layout.
            String memory = (description == null ? "" :
                    description.toString().replace('\n', ' '))
                    + " pss " + (info.getPss() >> 10) + " MB rss "
                    + (info.getRss() >> 10) + " MB";
            return info.getTimestamp() + "\n" + type + "\n" + info.getStatus()
                    + "\n" + memory + "\n" + trace;
        } catch (Exception ignored) {
            return "";
        }
    }
}
