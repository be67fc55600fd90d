/*
 * Tests the update flow against the server's update switches. This covers the start-up check that
 * offers a newer version, the download through DownloadManager, installing the downloaded package
 * and deleting it once that version is installed. It also covers the About screen's own check,
 * site link and contact items. awaitUpdateDialog polls the fragment manager while moving the
 * looper clock, install registers apps and intent filters with the shadow package manager, and
 * openAbout closes the start-up offer and opens About. Every test undoes its server switches and
 * removes the stored newer version code in finally blocks, because both outlive the test.
 */
package com.dorrevik.h5game;

import static com.dorrevik.h5game.AppTestSupport.context;
import static com.dorrevik.h5game.AppTestSupport.debug;
import static com.dorrevik.h5game.AppTestSupport.idle;
import static com.dorrevik.h5game.AppTestSupport.idleFor;
import static com.dorrevik.h5game.AppTestSupport.latestToast;
import static com.dorrevik.h5game.AppTestSupport.launchNext;
import static com.dorrevik.h5game.AppTestSupport.startLauncher;
import static com.dorrevik.h5game.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.fragment.UpdateAppDialogFragment;
import com.dorrevik.h5game.ui.WebActivity;
import com.dorrevik.h5game.util.PreferenceUtil;
import com.dorrevik.h5game.widget.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The address the offer must hand to DownloadManager; the test also reads it itself to supply
     * the downloaded file's bytes.
     */
    private static final String APK_URL = "https://h5sdk.gameportal.example/download/h5game_1.0.1.apk";

    @Test
    public void newerVersionIsOfferedDownloadedInstalledAndItsPackageDroppedLater() throws Exception {
        // The server now offers version code 101 without forcing it.
        debug("set?update=101&force=0");
        try {
            // With frames paused, drawing waits for the clock, and awaitUpdateDialog advances that
            // clock while it polls.
            ShadowChoreographer.setPaused(true);
            Activity main = startLauncher();
            UpdateAppDialogFragment offer = awaitUpdateDialog(main);
            // The update log WebView has no id of its own; it is the first child of
            // webView_parent.
            WebView log = (WebView) ((ViewGroup) offer.getView().findViewById(R.id.webView_parent)).getChildAt(0);
            // The log must have been loaded as HTML data that begins with the new version's
            // paragraph.
            assertTrue(shadowOf(log).getLastLoadDataWithBaseURL().data.startsWith("<p>Version 1.0.1</p>"));
            assertEquals(View.VISIBLE, offer.getView().findViewById(R.id.update_head_close).getVisibility());

            // The check stored the game and gift pages and the new version for the Myself tab.
            main.findViewById(R.id.main_index_myself).performClick();
            idle();
            assertOpensPage(main, R.id.my_game, "My games", "https://h5.gameportal.example/my/games");
            assertOpensPage(main, R.id.my_gift, "My gifts", "https://h5.gameportal.example/gift/index");
            // The About row's number slot reads "New version" because the check stored the newer
            // version code.
            assertEquals("New version", ((TextView) main.findViewById(R.id.about).findViewById(R.id.item_number)).getText());

            offer.getView().findViewById(R.id.update_app_now_but).performClick();
            assertEquals(context().getString(R.string.update_downloading), latestToast());
            ShadowDownloadManager downloads = shadowOf((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE));
            // Exactly one request is made. The forced offer below checks the count again, proving
            // that installing reuses this file.
            assertEquals(1, downloads.getRequestCount());
            DownloadManager.Request request = downloads.getRequest(0);
            assertEquals(APK_URL, shadowOf(request).getUri().toString());
            File apk = new File(shadowOf(request).getDestination().getPath());
            // The name is the package, an underscore, the version code and .apk; for 101 that
            // gives com.dorrevik.h5game_101.apk.
            assertEquals("com.dorrevik.h5game_101.apk", apk.getName());

            // The download manager finishes the download and says so.
            try (InputStream in = new URL(APK_URL).openStream()) {
                Files.copy(in, apk.toPath());
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The broadcast carries id 0, the id of the first request in the shadow; idle() then
            // runs the app's completion receiver.
            context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context().getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
            idle();

            // A forced offer has no close button; "update now" now installs the downloaded package.
            debug("set?update=101&force=1");
            Activity again = startLauncher();
            UpdateAppDialogFragment forced = awaitUpdateDialog(again);
            assertEquals(View.GONE, forced.getView().findViewById(R.id.update_head_close).getVisibility());
            // Not cancelable, so the back key and taps outside cannot dismiss the forced offer.
            assertFalse(forced.isCancelable());
            forced.getView().findViewById(R.id.update_app_now_but).performClick();
            // The file is already there, so "update now" starts a view intent on it with the
            // package MIME type instead of downloading again.
            Intent install = shadowOf(again).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(Uri.fromFile(apk), install.getData());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The forced offer stays open after the installer is started.
            assertTrue(forced.getDialog().isShowing());
            assertEquals(1, downloads.getRequestCount());

            // Once 101 is installed, the next start drops the package.
            ShadowPackageManager packages = shadowOf(context().getPackageManager());
            // Pretends 101 is installed by raising the app's own version code, and gives the
            // archive the same code so the two can be compared.
            packages.getInternalMutablePackageInfo(context().getPackageName()).versionCode = 101;
            PackageInfo archive = new PackageInfo();
            archive.versionCode = 101;
            packages.setPackageArchiveInfo(apk.getPath(), archive);
            ((H5GameApplication) context()).onCreate();
            idle();
            assertFalse(apk.exists());
            assertEquals(context().getString(R.string.update_delete), latestToast());
        } finally {
            debug("set?update=0&force=0");
            // Removed so the stored newer version does not mark the About row in later tests.
            PreferenceUtil.getInstance(context()).remove(Constant.NEWER_VERSIONCODE_ONLINE);
        }
    }

    @Test
    public void aboutShowsVersionChecksForUpdatesOpensSiteAndCopiesNumbers() throws Exception {
        debug("set?update=101&force=0");
        try {
            ShadowChoreographer.setPaused(true);
            Activity main = startLauncher();
            awaitUpdateDialog(main).getView().findViewById(R.id.update_head_close).performClick();
            main.findViewById(R.id.main_index_myself).performClick();
            idle();
            main.findViewById(R.id.about).performClick();
            Activity about = launchNext(main);
            // The title bar shows the installed version name, 1.0.0, under the newer offer.
            assertEquals("1.0.0", ((TextView) about.findViewById(R.id.abs__action_bar_title)).getText());
            View check = about.findViewById(R.id.about_check_update);
            assertEquals("Current version 1.0.0", ((TextView) check.findViewById(R.id.item_content)).getText());

            // Check with progress: the loading dialog, then the offer.
            check.performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // A check started from About shows a loading dialog at once and keeps it until the
            // server answers.
            assertTrue(progress instanceof LoadingDialog && progress.isShowing());
            awaitUpdateDialog(about).getView().findViewById(R.id.update_head_close).performClick();
            // Closing the offer that arrived leaves the progress hidden.
            assertFalse(progress.isShowing());

            // The server no longer offers a newer version: no offer, the progress goes away with the answer.
            debug("set?update=0");
            // Taps on the check item in quick succession are ignored, so 600 ms of real time
            // passes before this second tap.
            Thread.sleep(600);
            check.performClick();
            Dialog second = ShadowDialog.getLatestDialog();
            waitFor("check answer", () -> {
                // Each poll advances the looper clock, so the answer's callbacks get to run.
                idleFor(100);
                return !second.isShowing();
            });
            assertEquals("Version 1.0.0 is the latest", latestToast());
            // With nothing newer there is only the toast; no offer fragment is added.
            assertNull(about.getFragmentManager().findFragmentByTag(UpdateAppDialogFragment.class.getName()));

            // Registers a browser for http view intents, so the site link resolves to an installed
            // app.
            install("com.android.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "http");
            about.findViewById(R.id.about_official_ip).performClick();
            Intent site = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, site.getAction());
            assertEquals("http://www.gameportal.example/", site.getDataString());

            // For each item: the app's package, the text that is copied, the toast when the app is
            // missing and the toast when it is installed.
            String[][] apps = {{"com.tencent.mm", "dorrevik_h5", "WeChat is not installed", "WeChat account copied"},
                    {"com.tencent.mobileqq", "123456789", "QQ is not installed", "QQ group number copied"}};
            int[] items = {R.id.about_wechat, R.id.about_qqgroup_1};
            ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
            for (int i = 0; i < 2; i++) {
                about.findViewById(items[i]).performClick();
                idle();
                assertEquals(apps[i][2], latestToast());
                // Without the app, the click shows only the toast and starts nothing.
                assertNull(shadowOf(about).getNextStartedActivity());
                install(apps[i][0], Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
                about.findViewById(items[i]).performClick();
                idle();
                assertEquals(apps[i][3], latestToast());
                // Once the app is installed, the click copies the number to the clipboard and
                // launches that app.
                assertEquals(apps[i][1], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
                assertEquals(apps[i][0], shadowOf(about).getNextStartedActivity().getComponent().getPackageName());
            }
        } finally {
            debug("set?update=0&force=0");
            PreferenceUtil.getInstance(context()).remove(Constant.NEWER_VERSIONCODE_ONLINE);
        }
    }

    /** The Myself item is shown and opens its page in WebActivity. */
    static void assertOpensPage(Activity from, int item, String title, String url) {
        // The item must be visible before the click; the click must start WebActivity with the
        // title and address extras.
        assertEquals(View.VISIBLE, from.findViewById(item).getVisibility());
        from.findViewById(item).performClick();
        Intent page = shadowOf(from).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(title, page.getStringExtra(WebActivity.EXTRA_TITLE));
        assertEquals(url, page.getStringExtra(WebActivity.EXTRA_URL));
    }

    private static UpdateAppDialogFragment awaitUpdateDialog(Activity activity) throws Exception {
        // The offer is added under its class name, so the same tag finds it in any activity.
        String tag = UpdateAppDialogFragment.class.getName();
        waitFor("update dialog", () -> {
            idleFor(100);
            return activity.getFragmentManager().findFragmentByTag(tag) != null;
        });
        // waitFor has already returned, so the fragment is present here.
        return (UpdateAppDialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void install(String pkg, String action, String category, String scheme) {
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Each app gets a single activity named pkg.Main that carries the given filter; the scheme
        // is added only when one is given.
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(main, filter);
    }

    /** Closes the start's update offer, then opens About from the Myself tab; its check item is active. */
    private static Activity openAbout(Activity main) throws Exception {
        awaitUpdateDialog(main).getView().findViewById(R.id.update_head_close).performClick();
        main.findViewById(R.id.main_index_myself).performClick();
        idle();
        main.findViewById(R.id.about).performClick();
        return launchNext(main);
    }

    @Test
    public void offerWithoutUpdateLogIsDrawn() throws Exception {
        // log=0 makes the offer come without an update log.
        debug("set?update=101&force=0&log=0");
        try {
            ShadowChoreographer.setPaused(true); // frames come as the clock moves on
            UpdateAppDialogFragment offer = awaitUpdateDialog(startLauncher());
            // Each pass over the dialog's views runs its pre-draw listeners; a drawn dialog comes to rest.
            int[] passes = {0};
            // The listener counts each pre-draw pass and returns true, so drawing goes ahead every
            // time.
            offer.getDialog().getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> ++passes[0] > 0);
            for (int i = 0; i < 3; i++) {
                idleFor(200);
            }
            // 600 ms after the offer, the count is taken; another 600 ms must add no passes,
            // because a dialog that keeps laying itself out would keep raising the count.
            int settled = passes[0];
            for (int i = 0; i < 3; i++) {
                idleFor(200);
            }
            assertEquals(settled, passes[0]);
        } finally {
            debug("set?update=0&force=0&log=1");
            PreferenceUtil.getInstance(context()).remove(Constant.NEWER_VERSIONCODE_ONLINE);
        }
    }

    @Test
    public void aboutCheckWithAnEmptyAnswerClosesItsProgressWithAMessage() throws Exception {
        debug("set?update=101&force=0");
        try {
            ShadowChoreographer.setPaused(true);
            Activity about = openAbout(startLauncher());
            // Making checkUpdate fail with status 200 gives the About check an empty answer.
            debug("set?fail=h5sdk.gameportal.example/api/sdk/checkUpdate&fail_status=200");
            about.findViewById(R.id.about_check_update).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor("check answer", () -> {
                idleFor(100);
                return !progress.isShowing();
            });
            // The empty answer must close the progress and show the failure message.
            assertEquals(context().getString(R.string.operate_failed), latestToast());
        } finally {
            debug("set?update=0&force=0&fail=");
            PreferenceUtil.getInstance(context()).remove(Constant.NEWER_VERSIONCODE_ONLINE);
        }
    }

    @Test
    public void checkFromANewAboutScreenShowsItsOwnProgress() throws Exception {
        debug("set?update=101&force=0");
        try {
            ShadowChoreographer.setPaused(true);
            Activity main = startLauncher();
            Activity first = openAbout(main);
            first.findViewById(R.id.about_check_update).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.onBackPressed(); // the back key takes the progress away; the check goes on
            assertFalse(progress.isShowing());
            awaitUpdateDialog(first).getView().findViewById(R.id.update_head_close).performClick();
            // Going back finishes the first About screen, so the second one below is a new
            // instance.
            first.onBackPressed();
            assertTrue(first.isFinishing());

            main.findViewById(R.id.about).performClick();
            Activity second = launchNext(main);
            Thread.sleep(600); // quicker taps are ignored
            second.findViewById(R.id.about_check_update).performClick();
            Dialog again = ShadowDialog.getLatestDialog();
            assertTrue(again instanceof LoadingDialog && again.isShowing());
            // The new progress must belong to the second screen, not to the finished first one.
            assertSame(second, ((ContextWrapper) again.getContext()).getBaseContext());
            awaitUpdateDialog(second);
            // The offer's arrival closes this screen's progress too.
            assertFalse(again.isShowing());
        } finally {
            debug("set?update=0&force=0");
            PreferenceUtil.getInstance(context()).remove(Constant.NEWER_VERSIONCODE_ONLINE);
        }
    }
}
