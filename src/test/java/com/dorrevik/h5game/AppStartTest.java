/*
 * Checks what the app shows right after a cold start. It covers the splash followed by the action
 * bar and home web page, the Myself tab for a logged-out user, and the home page's offline state
 * with retry and pull-to-refresh. Each test starts from freshProcess, so statics left by earlier
 * tests in the same JVM do not leak in.
 */
package com.dorrevik.h5game;

import static com.dorrevik.h5game.AppTestSupport.context;
import static com.dorrevik.h5game.AppTestSupport.idle;
import static com.dorrevik.h5game.AppTestSupport.idleFor;
import static com.dorrevik.h5game.AppTestSupport.launch;
import static com.dorrevik.h5game.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void startAsNewProcess() throws Exception {
        AppTestSupport.freshProcess();
    }

    @Test
    public void launcherShowsSplashThenActionBarAndHomePage() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        AppCompatActivity main = launch(launcher);
        assertEquals(View.VISIBLE, main.findViewById(R.id.slash_page).getVisibility());
        assertFalse(main.getSupportActionBar().isShowing());

        // 3100 ms is past the splash, which must then be gone, with the action bar shown.
        idleFor(3100);
        assertEquals(View.GONE, main.findViewById(R.id.slash_page).getVisibility());
        assertTrue(main.getSupportActionBar().isShowing());
        // The home page's WebView sits inside main_content, and its first load must be under the
        // expected start address.
        WebView home = main.findViewById(R.id.main_content).findViewById(R.id.webview);
        assertTrue(shadowOf(home).getLastLoadedUrl().startsWith("https://h5.gameportal.example/300022/"));
    }

    @Test
    public void myselfTabShowsLoginEntryDefaultAvatarAndItems() throws Exception {
        AppCompatActivity main = AppTestSupport.startLauncher();
        // The silent update check stores the game and gift pages; take them away again.
        PreferenceUtil prefs = PreferenceUtil.getInstance(context());
        // The update check runs in the background at start; waiting until both pages are stored
        // means it is done before they are cleared.
        waitFor("update check", () -> !prefs.getString(Constant.IS_GIFT_URL_EXIST, "").isEmpty()
                && !prefs.getString(Constant.IS_GAME_URL_EXIST, "").isEmpty());
        // With both pages emptied, the game and gift rows must be hidden.
        prefs.saveString(Constant.IS_GIFT_URL_EXIST, "");
        prefs.saveString(Constant.IS_GAME_URL_EXIST, "");

        main.findViewById(R.id.main_index_myself).performClick();
        idle();
        // Logged out, the header shows the login/register text and the default avatar, which
        // sameAs compares pixel by pixel.
        assertEquals(context().getString(R.string.login_register), ((TextView) main.findViewById(R.id.iv_name)).getText());
        BitmapDrawable avatar = (BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_avatar)).getDrawable();
        assertTrue(avatar.getBitmap().sameAs(BitmapFactory.decodeResource(main.getResources(), R.mipmap.account_head_default)));
        for (int id : new int[] {R.id.about, R.id.customer, R.id.my_settings}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, main.findViewById(R.id.my_game).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_gift).getVisibility());
    }

    @Test
    public void homeWithoutNetworkOffersRetryAndPullToRefreshReloads() throws Exception {
        // The network is marked disconnected before launch, so the home page's first load finds no
        // connection.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AppCompatActivity main = AppTestSupport.startLauncher();
        View home = main.findViewById(R.id.main_content);
        WebView web = home.findViewById(R.id.webview);
        ViewGroup loading = home.findViewById(R.id.progress);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.startsWith("https://h5.gameportal.example/300022/"));
        // Offline, the page address is still requested, but the WebView is hidden and the loading
        // view shows the no-connection text and a retry button.
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, child(loading, R.string.no_connection).getVisibility());
        assertEquals(View.VISIBLE, child(loading, R.string.retry).getVisibility());

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Clearing the shadow's last loaded address makes the retry's load visible; otherwise the
        // earlier load of the same address would pass the check.
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
        child(loading, R.string.retry).performClick();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The page's progress, as the WebView reports it, shows the page again.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, child(loading, R.string.retry).getVisibility());

        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
        // The pull-to-refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, since no swipe gesture is made.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(home.findViewById(R.id.swipe_container), "mListener");
        pull.onRefresh();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    /** The LoadingView's text or button showing that string. */
    private static View child(ViewGroup loading, int text) {
        // Matches children by their shown text; a missing one fails with an AssertionError naming
        // the text.
        for (int i = 0; i < loading.getChildCount(); i++) {
            View child = loading.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(context().getString(text))) {
                return child;
            }
        }
        throw new AssertionError("no view says " + context().getString(text));
    }
}
