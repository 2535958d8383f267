/*
 * The app's features through the launched LorvevelActivity, the engine's side read from the
 * stand-in engine's log lines (tag "main").
 */
package ru.lorvevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsRequest;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.z;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LorvevelActivityTest {
    /**
     * xxxhdpi scales by 4, so this screen is 3840 by 2160 pixels, which is large enough for the
     * buffer size to be capped.
     */
    private static final String LANDSCAPE = "w960dp-h540dp-land-xxxhdpi";
    private ActivityController<LorvevelActivity> controller;
    private LorvevelActivity activity;

    @Before
    public void launch() {
        // Each test starts with a new activity in front. The fields are reassigned before every
        // test, so no test sees another's activity.
        controller = Robolectric.buildActivity(LorvevelActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Some tests destroy the activity themselves, and pausing a destroyed activity again would
        // fail.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static List<String> engine() {
        // Only the message text is kept, in the order logged. Earlier lines stay unless
        // ShadowLog.clear is called.
        return ShadowLog.getLogsForTag("main").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static void idle() {
        // Runs only the tasks that are already due. Delayed keyboard attempts wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LorvevelSurface surface() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // SDLActivity places a FrameLayout under the content view and adds the surface to it as
        // its first child.
        return (LorvevelSurface) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    // Creates the surface as the window system does, then lets layout and posted work run.
    private LorvevelSurface createSurface(SurfaceHolder holder) {
        LorvevelSurface surface = surface();
        // Only surfaceCreated is sent, so any buffer size a test reads was chosen at creation and
        // not taken from a surfaceChanged.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
        return surface;
    }

    @Test
    public void launchLoadsTheEngineAndShowsTheSurfaceUnderTheCutout() {
        // SDLActivity logs under tag SDL only when a library fails to load, so an empty log means
        // every library from b() loaded.
        assertTrue(ShadowLog.getLogsForTag("SDL").isEmpty());
        assertTrue(engine().contains("nativeInFront true"));
        assertSame(activity, SDLActivity.h);
        assertTrue(surface().isShown());
        // The window draws into the short-edge cutout, and the decor no longer fits the system
        // windows, which is what ActivityHelper.extendIntoCutout sets.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertFalse(activity.getWindow().decorFitsSystemWindows());
    }

    @Test
    public void uncaughtExceptionIsWrittenAndHandedOnByOneHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // A recording handler takes the place of the default one, so the test can count how many
        // times an exception is handed on after CrashLogger writes its file.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed.add(error));
        // Cleared so the next create installs the crash handler again, whatever an earlier test
        // left behind.
        LorvevelActivity.crashHandlerInstalled = false;
        try {
            controller.recreate();
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            // A second create must not wrap the handler again. If it did, the default handler
            // would change and the exception would be handed on through two loggers.
            controller.recreate();
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            worker.start();
            worker.join();
            String log = new String(Files.readAllBytes(
                    new File(activity.getFilesDir(), "crash-java.txt").toPath()), StandardCharsets.UTF_8);
            // CrashLogger writes the thread's name first and then the stack trace, which includes
            // the exception's class and message.
            assertTrue(log.startsWith("thread worker"));
            assertTrue(log.contains("IllegalStateException: boom"));
            // Exactly one hand-off shows that the logger chained to the recording handler only
            // once.
            assertEquals(1, handed.size());
            assertEquals("boom", handed.get(0).getMessage());
        } finally {
            // Restores the JVM-wide default, so later tests run with the handler they expect.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void pauseAndResumeTellTheEngine() {
        // Clears the log written during setup, so only the lines from this pause and resume are
        // compared, in order.
        ShadowLog.clear();
        controller.pause();
        assertEquals(List.of("nativeInFront false"), engine());
        controller.resume();
        assertEquals(List.of("nativeInFront false", "nativeInFront true"), engine());
    }

    @Test
    public void trimLevelIsTheLastReported() {
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // trimLevel returns the level from the most recent onTrimMemory call.
        assertEquals(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, LorvevelActivity.trimLevel());
    }

    @Test
    public void hideSystemBarsHidesThemUntilASwipe() {
        LorvevelActivity.hideSystemBars();
        // hideSystemBars posts its work, so the behaviour is checked only after the looper runs
        // it.
        idle();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    @Test
    public void refreshRateTakesModesOfTheCurrentSize() {
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // Two modes share the current physical size, and a third has double the size. Only the
        // first two are candidates.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                mode(current.getModeId(), width, height, 60f),
                mode(50, width, height, 119.88f),
                mode(51, width * 2, height * 2, 144f));
        // The expected maximum is 120 although the fastest mode at the current size reports
        // 119.88. The 144 mode, at the other size, is not counted.
        assertEquals(120, LorvevelActivity.maxRefreshRate());
        // For 140, the 119.88 mode is 20.12 away and the 60 mode is 80 away, so mode 50 wins. The
        // 144 mode would be closer but is excluded by its size.
        assertEquals(1, LorvevelActivity.setRefreshRate(140));
        idle();
        assertEquals(50, activity.getWindow().getAttributes().preferredDisplayModeId);
        // For 70, the 60 mode is 10 away and the 119.88 mode is 49.88 away, so the preference
        // returns to the current mode.
        LorvevelActivity.setRefreshRate(70);
        idle();
        assertEquals(current.getModeId(), activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    private static Display.Mode mode(int id, int width, int height, float rate) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id)
                .setWidth(width).setHeight(height).setRefreshRate(rate).build();
    }

    @Test
    @Config(qualifiers = LANDSCAPE)
    public void surfaceGetsACappedBufferAndTellsTheEngine() throws Exception {
        List<String> fixed = new ArrayList<>();
        // A holder made with Proxy records each setFixedSize call as "WxH" and answers null to
        // everything else, so the test sees exactly which buffer size was requested.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setFixedSize")) {
                        fixed.add(args[0] + "x" + args[1]);
                    }
                    return null;
                });
        LorvevelSurface surface = createSurface(holder);
        // The 3840 by 2160 screen is capped to 2560 by 1440, which scales both sides by two thirds
        // and keeps the 16:9 aspect.
        assertEquals(2560, surface.bufferWidth);
        assertEquals(1440, surface.bufferHeight);
        assertEquals(List.of("2560x1440"), fixed);
        // 540 is the screen's short side in dp when short_side.txt does not exist.
        assertEquals(540, LorvevelActivity.worldShortSide());
        assertTrue(engine().contains("nativeSurfaceShown true"));

        // Writing short_side.txt changes the value only at the next surfaceCreated, which is why
        // the callback is called again before the check. The trailing newline is accepted.
        Files.write(new File(activity.getFilesDir(), "short_side.txt").toPath(), "600\n".getBytes());
        surface.surfaceCreated(holder);
        assertEquals(600, LorvevelActivity.worldShortSide());
        surface.surfaceDestroyed(holder);
        // Destroying the surface tells the engine that it is no longer shown.
        assertTrue(engine().contains("nativeSurfaceShown false"));
    }

    @Test
    public void portraitSurfaceKeepsTheBufferAspectCentred() {
        // On the default 320 by 470 pixel portrait screen, the buffer is 470 wide and the surface
        // is 218 high. The surface is moved down by (470 - 218) / 2 = 126 so it sits centred.
        LorvevelSurface surface = createSurface(surface().getHolder());
        assertEquals(470, surface.bufferWidth);
        assertEquals(218, surface.getHeight());
        assertEquals(126f, surface.getTranslationY(), 0f);
        surface.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 96, 0, 0)).build());
        // In portrait the engine receives no insets at all, even when a 96-pixel top bar is
        // present.
        assertFalse(engine().stream().anyMatch(line -> line.startsWith("onNativeInsetsChanged")));
    }

    @Test
    @Config(qualifiers = LANDSCAPE)
    public void landscapeInsetsReachTheEngineInBufferPixels() {
        LorvevelSurface surface = createSurface(surface().getHolder());
        surface.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(150, 0, 0, 0))
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 96, 0, 0))
                .setInsets(WindowInsets.Type.systemGestures(), Insets.of(0, 0, 0, 60))
                .setVisible(WindowInsets.Type.systemBars(), true).build());
        // At two thirds scale, the 150-pixel left cutout becomes 100 and the 96-pixel top bar
        // becomes 64. The order logged is left, right, top, bottom.
        assertTrue(engine().contains("onNativeInsetsChanged 100 0 64 19"));
        idle();
        // Visible system bars in the insets lead to a posted hide, after which a swipe shows them
        // only for a moment.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    @Test
    public void touchReachesTheEngineInBufferPixels() {
        LorvevelSurface surface = createSurface(surface().getHolder());
        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 109, 0);
        assertTrue(surface.dispatchTouchEvent(touch));
        // The x value 100 × 470 / 320 = 146.875 prints as 146.9. The y value 109 is scaled by the
        // 218-pixel surface height and logs as 160.0. The pointer id and the action are both 0.
        assertTrue(engine().contains("onNativeTouch 0 0 146.9 160.0"));
        // The event the view received keeps its screen coordinates, so scaling to buffer pixels
        // must not change it.
        assertEquals(100f, touch.getX(), 0f);
        assertEquals(109f, touch.getY(), 0f);
    }

    @Test
    public void showKeyboardShowsTheInputAndHideKeyboardHidesIt() {
        // The activity has window focus before the request is made.
        controller.windowFocusChanged(true);
        assertEquals(1, LorvevelActivity.showKeyboard(1, 0, 0, 24, 0xff000000));
        // The state is 0 until the posted attempt runs, then 10 after the first idle, and 20 once
        // 120 ms of delayed attempts have passed.
        assertEquals(0, LorvevelActivity.keyboardAsk());
        idle();
        assertEquals(10, LorvevelActivity.keyboardAsk());
        assertEquals(View.VISIBLE, SDLActivity.j.getVisibility());
        assertTrue(SDLActivity.j.hasFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(20, LorvevelActivity.keyboardAsk());

        // Hiding bumps the request number, so attempts still queued from the show are recognised
        // as superseded.
        assertEquals(1, LorvevelActivity.hideKeyboard());
        idle();
        assertEquals(View.GONE, SDLActivity.j.getVisibility());
        int state = LorvevelActivity.keyboardAsk();
        // Six seconds of pending tasks leave the state where it was, so no earlier attempt revives
        // the keyboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(state, LorvevelActivity.keyboardAsk());
    }

    @Test
    public void supersededKeyboardRequestsChangeNothing() {
        controller.windowFocusChanged(true);
        LorvevelActivity.showKeyboard(1, 0, 0, 24, 0xff000000);
        idle();
        // Hide and show are queued without running between them. The hide task's number is no
        // longer current when it runs, so RequestRunnable returns without hiding the input.
        LorvevelActivity.hideKeyboard();
        LorvevelActivity.showKeyboard(1, 0, 0, 24, 0xff000000);
        idle();
        assertEquals(View.VISIBLE, SDLActivity.j.getVisibility());
        assertEquals(10, LorvevelActivity.keyboardAsk());
    }

    @Test
    public void keyboardRequestWithoutTheActivityMarksFailure() {
        LorvevelActivity.showKeyboard(1, 0, 0, 24, 0xff000000);
        // The activity is destroyed before the posted attempt runs, so the attempt finds
        // SDLActivity.h null and records state 1.
        controller.pause().stop().destroy();
        idle();
        assertEquals(1, LorvevelActivity.keyboardAsk());
    }

    @Test
    public void deviceFactsAndMachineId() {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setSystemOnChipManufacturer("Chips");
        ShadowBuild.setSystemOnChipModel("X1");
        // The value is manufacturer, model and release on separate lines, then a further line, and
        // finally the SoC manufacturer and model joined by a space.
        assertEquals("Maker\nPhone\n15\n35\nChips X1", LorvevelActivity.deviceInfo());
        // machineId returns Settings.Secure ANDROID_ID as stored, with no change.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", LorvevelActivity.machineId());
    }

    @Test
    public void installApkAsksPermissionThenStartsTheInstallerOnTheProvider() throws Exception {
        // With no Update/Lorvevel.apk under the files directory, installApk returns -1 and starts
        // nothing.
        assertEquals(-1, LorvevelActivity.installApk());
        File apk = new File(activity.getFilesDir(), "Update/Lorvevel.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "package".getBytes());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // When installs from this app are not allowed, installApk returns 1 and opens the
        // unknown-sources settings for this package rather than the installer.
        assertEquals(1, LorvevelActivity.installApk());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.lorvevel.client", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(0, LorvevelActivity.installApk());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The content URI holds only the file name under the app's provider authority. The Update
        // directory is not in the path.
        assertEquals("content://ru.lorvevel.client.apk/Lorvevel.apk", install.getDataString());
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(install.getData())) {
            assertEquals("package", new String(in.readAllBytes()));
        }
        // The provider opens files for reading only, and a write request fails with
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(install.getData(), "w"));
        // A path that names the Update directory is not served, so only the bare file name
        // resolves.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://ru.lorvevel.client.apk/Update/Lorvevel.apk")));
    }

    @Test
    public void shareTextStartsAChooserForTheText() {
        LorvevelActivity.shareText("hello");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent built by DeferredAction kind 0.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing null starts no activity at all.
        LorvevelActivity.shareText(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lastExitReportsCrashesAndSkipsOldOrBackgroundExits() {
        // 100000 bytes, more than the head and tail taken together, so the middle is dropped.
        byte[] tombstone = new byte[100000];
        for (int i = 0; i < tombstone.length; i++) {
            tombstone[i] = (byte) (i * 7);
        }
        record(ApplicationExitInfo.REASON_CRASH_NATIVE, 1000, "signal\n11", tombstone,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Base64.Encoder base64 = Base64.getEncoder();
        // Reading the expected text: 1000 is the timestamp, then the reason name and status 6. The
        // newline in the description becomes a space. 524288 kB is 512 MB and 1048576 kB is 1024
        // MB. The first 32768 bytes are kept, plus the last 16384 starting at offset 83616.
        assertEquals("1000\nCRASH_NATIVE\n6\nsignal 11 pss 512 MB rss 1024 MB\ntombstone 100000 bytes, head (base64): "
                + base64.encodeToString(Arrays.copyOfRange(tombstone, 0, 32768)) + " tail (base64): "
                + base64.encodeToString(Arrays.copyOfRange(tombstone, 83616, 100000)),
                LorvevelActivity.lastExit(999));
        // Only exits newer than the given timestamp count. An exit at exactly 1000 is not reported
        // after 1000.
        assertEquals("", LorvevelActivity.lastExit(1000));

        record(ApplicationExitInfo.REASON_CRASH, 2000, null, Arrays.copyOf(tombstone, 20000),
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // A null description leaves an empty text before " pss". 20000 bytes fit within the head
        // size, so the head is the whole trace and no tail is added.
        assertTrue(LorvevelActivity.lastExit(0).endsWith("\nCRASH\n6\n pss 512 MB rss 1024 MB\n"
                + "tombstone 20000 bytes, head (base64): "
                + base64.encodeToString(Arrays.copyOf(tombstone, 20000))));

        byte[] trace = "a".repeat(60000).getBytes(StandardCharsets.UTF_8);
        record(ApplicationExitInfo.REASON_ANR, 3000, "input", trace,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // An ANR trace is included as plain text, cut to its first 49152 characters (32768 +
        // 16384) out of 60000.
        assertEquals("3000\nANR\n6\ninput pss 512 MB rss 1024 MB\n" + "a".repeat(49152),
                LorvevelActivity.lastExit(0));

        record(ApplicationExitInfo.REASON_LOW_MEMORY, 4000, null, new byte[0],
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The newest exit is a cached-importance low-memory kill. The result is empty, even though
        // older foreground exits after timestamp 0 are still recorded.
        assertEquals("", LorvevelActivity.lastExit(0));
    }

    private void record(int reason, long timestamp, String description, byte[] trace, int importance) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Each record gets the same status, pss, rss and trace, so only the reason, timestamp,
        // description and importance differ between calls.
        shadowOf(manager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason).setTimestamp(timestamp).setStatus(6).setDescription(description)
                .setPss(524288).setRss(1048576).setImportance(importance)
                .setTraceInputStream(new ByteArrayInputStream(trace)).build());
    }

    @Test
    public void storePushAndReviewQueriesAnswerTheirConstants() {
        // Every store, push and review query answers an empty string or 0 here.
        assertEquals("", LorvevelActivity.storeName());
        assertEquals(0, LorvevelActivity.pushAvailable());
        assertEquals("", LorvevelActivity.pushToken());
        assertEquals(0, LorvevelActivity.askNotifications());
        assertEquals(0, LorvevelActivity.reviewAvailable());
        assertEquals(0, LorvevelActivity.askReview());
        assertEquals("", LorvevelActivity.reviewResult());
    }

    @Test
    public void lightBuildersMakeARequestWithTheLightAndItsState() {
        LightsRequest.Builder request = z.g();
        Light light = new Light(3, 0, Light.LIGHT_TYPE_INPUT);
        LightState state = z.b().setColor(0xffff0000).build();
        z.n(request, light, state);
        // The built request must map this same Light instance to the state built above.
        assertEquals(state, request.build().getLightsAndStates().get(light));
    }
}
