/*
 * Holds the shared steps of the Robolectric app tests: launching activities by intent, advancing
 * the paused main looper, and polling conditions while worker threads talk to a local test server.
 * It also reads toasts and dialogs and resets statics between tests. Tests run on the main looper,
 * so anything that workers post there appears only when idle() or waitFor() runs it. Server state
 * is read and changed through plain GETs to the debug path.
 */
package com.dorrevik.h5game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.dorrevik.accountshare.core.Util;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.util.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared steps of the app's tests: start as the launcher does, wait for the servers, read the local server's state. */
public final class AppTestSupport {

    /** The captcha dialog's 8 key buttons, in order. */
    public static final int[] VERIFY_KEYS = {R.id.dcn_btn_verify_key_01, R.id.dcn_btn_verify_key_02,
            R.id.dcn_btn_verify_key_03, R.id.dcn_btn_verify_key_04, R.id.dcn_btn_verify_key_05,
            R.id.dcn_btn_verify_key_06, R.id.dcn_btn_verify_key_07, R.id.dcn_btn_verify_key_08};

    private AppTestSupport() {
    }

    /** The labels of the captcha dialog's 8 keys, in order: the key for a character is VERIFY_KEYS[labels.indexOf(c)]. */
    public static String verifyKeyLabels(Dialog dialog) {
        // E.g. keys labelled 3, 9, … give labels starting "39", so '9' is pressed with
        // VERIFY_KEYS[1].
        String labels = "";
        for (int id : VERIFY_KEYS) {
            labels += ((Button) dialog.findViewById(id)).getText();
        }
        return labels;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names and waits past the splash. */
    public static <T extends Activity> T startLauncher() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        T activity = launch(launch);
        // 3500 ms is past the splash, which AppStartTest finds gone by 3100 ms.
        idleFor(3500);
        return activity;
    }

    /** Builds, starts and resumes the activity an intent names, as the system would. */
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        return activity;
    }

    /** The next activity that {@code from} started, launched. */
    public static <T extends Activity> T launchNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The started intent is consumed here, so each start can be launched once.
        assertTrue("no activity was started", next != null);
        return launch(next);
    }

    public static void idle() {
        // Runs the main-looper tasks that are due now without moving the clock; idleFor also moves
        // the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (worker threads talk to the local server meanwhile). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline of 15 seconds; the condition is checked first, so a condition that
        // already holds returns without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The sleep gives worker threads time, and idle() then runs what they posted to the
            // main looper, such as toasts.
            Thread.sleep(20);
            idle();
        }
    }

    /** Each view is laid out with a size inside the window, below the action bar. */
    public static void assertShownBelowBar(Activity activity, int... ids) {
        idle();
        int[] at = new int[2];
        activity.findViewById(R.id.toolbar).getLocationInWindow(at);
        // Window y of the bar's bottom edge: a bar at 0 with height 56 gives 56, and a view at 60
        // with height 100 in an 800-high window then passes.
        int barBottom = at[1] + activity.findViewById(R.id.toolbar).getHeight();
        int windowHeight = activity.getWindow().getDecorView().getHeight();
        for (int id : ids) {
            View view = activity.findViewById(id);
            view.getLocationInWindow(at);
            String where = view + " at " + at[1] + "+" + view.getHeight() + ", bar bottom " + barBottom + ", window " + windowHeight;
            assertTrue(where, view.isShown() && view.getHeight() > 0 && at[1] >= barBottom
                    && at[1] + view.getHeight() <= windowHeight);
        }
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen's progress dialog (the latest one) closes and a new toast shows the message. */
    public static void closesWith(String what, String message) throws Exception {
        // Taken when called, so call this right after the action that shows the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Counting toasts at the start means a new toast is needed, even if the same message was
        // shown just before.
        int toasts = ShadowToast.shownToastCount();
        waitFor(what, () -> !progress.isShowing() && ShadowToast.shownToastCount() > toasts && message.equals(latestToast()));
    }

    /** GET of the local server's test paths, e.g. {@code debug("sms?phone=13900000001")}. */
    public static String debug(String pathAndQuery) throws Exception {
        // Reads the whole reply body as UTF-8; an error status makes getInputStream throw.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/debug/" + pathAndQuery).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Statics outlive a test in its JVM while the test's clock and preferences start again: clears the
     * double-click guard's last tap and PreferenceUtil's instance, then restores the user as a new process would.
     */
    public static void freshProcess() throws Exception {
        // Zero lets the double-click guard pass the first tap, since the test's clock starts
        // again.
        setStatic(Util.class, "sLastClickTime", 0L);
        // Clearing the singleton makes the next getInstance wrap this test's fresh preferences.
        setStatic(PreferenceUtil.class, "sInstance", null);
        AccountManager.restoreStateFromLocal();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Private fields need setAccessible, and a renamed field fails here with
        // NoSuchFieldException.
        field.setAccessible(true);
        field.set(null, value);
    }
}
