/*
 * Robolectric tests that drive the app's home screen and its web-page activity from start to
 * finish. They cover links opened from the home page, the token parameters and headers on the
 * app's own pages, the JavaScript bridge, logins that a page asks for, the floating game button
 * and its menu, home-screen shortcuts and pull-to-refresh. Each test starts from state reset by
 * AppTestSupport and, where needed, logs in for real with a seed account. It then reads the
 * WebView through its Robolectric shadow: the last loaded URL, the extra headers and the
 * registered JavaScript interfaces. The float button and popup menus are separate windows, so the
 * helpers search every root view the shadow window manager holds and build touches in screen
 * coordinates.
 */
package com.dorrevik.h5game;

import static com.dorrevik.h5game.AppTestSupport.context;
import static com.dorrevik.h5game.AppTestSupport.idle;
import static com.dorrevik.h5game.AppTestSupport.idleFor;
import static com.dorrevik.h5game.AppTestSupport.launchNext;
import static com.dorrevik.h5game.AppTestSupport.startLauncher;
import static com.dorrevik.h5game.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.accountshare.AccountHelper;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.floatmenu.FloatView;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.login.LoginHelper;
import com.dorrevik.h5game.ui.DorrevikLoginActivity;
import com.dorrevik.h5game.ui.MainActivity;
import com.dorrevik.h5game.ui.WebActivity;
import com.dorrevik.h5game.util.ActivityHelper;
import com.dorrevik.h5game.util.CommonUtil;
import com.dorrevik.h5game.util.ForumJsInterface;
import com.dorrevik.h5game.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * A game address: WebActivity is started with it, and after onPageStarted for it the tests
     * expect a landscape orientation.
     */
    private static final String GAME = "http://h5games.example/g/7/?direction=0";
    /**
     * One of the app's own pages: the tests expect it to get the token query parameters, the token
     * headers and the AndroidClient bridge.
     */
    private static final String GIFT = "https://h5.gameportal.example/300022/gift";

    /**
     * waitFor polls until the value stored under Constant.IS_GAME_URL_EXIST is non-empty, which is
     * taken as the sign that the check has finished; only then is the state reset again.
     */
    @After
    public void leaveNoWorkBehind() throws Exception {
        // Every test here starts MainActivity: its silent update check must not write into the next test.
        waitFor("update check", () -> !PreferenceUtil.getInstance(context()).getString(Constant.IS_GAME_URL_EXIST, "").isEmpty());
        freshProcess();
    }

    /**
     * Every test starts with first login set to true; the WebActivity login test instead saves
     * first_login false to take the path of an app that has logged in before.
     */
    @Before
    public void freshProcess() throws Exception {
        AppTestSupport.freshProcess();
        AccountManager.setFirstLogin(true);
    }

    /**
     * The same id finds the page in both the MainActivity and the WebActivity layouts.
     */
    private static WebView web(Activity a) {
        return a.findViewById(R.id.webview);
    }

    private static ShadowWebView sh(WebView w) {
        return shadowOf(w);
    }

    /**
     * Depth-first search over the given roots and all their descendants: returns the first view
     * the predicate accepts, or null when none does or the list is empty.
     */
    private static View find(List<View> roots, Predicate<View> what) {
        for (View v : roots) {
            if (what.test(v)) {
                return v;
            }
            // The instanceof test in the loop condition skips the loop for views that are not
            // groups; each child is searched as a one-element list.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(List.of(((ViewGroup) v).getChildAt(i)), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Every root view added through the activity's window manager, as the shadow records it, so
     * the float button and popup menus are found although findViewById on the activity would miss
     * them.
     */
    private static List<View> windows(Activity a) {
        return ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Activity.WINDOW_SERVICE))).getViews();
    }

    /**
     * Null once the button's window has been removed, which the tests use to check that destroying
     * the activity takes the button away.
     */
    private static FloatView floatButton(Activity a) {
        return (FloatView) find(windows(a), FloatView.class::isInstance);
    }

    /**
     * True when any window shows a TextView whose text equals the string resource exactly; used
     * for the snackbar messages.
     */
    private static boolean shows(Activity a, int text) {
        return find(windows(a), v -> v instanceof TextView && a.getString(text).equals(((TextView) v).getText().toString())) != null;
    }

    private static boolean shows(FloatView v, int image) {
        // Compares the drawable's bitmap pixel for pixel with the decoded mipmap, which tells
        // which state image the button shows; a drawable that is not a BitmapDrawable throws
        // ClassCastException.
        return ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(v.getResources(), image));
    }

    /** A finger event at a point of the screen, as the button's window gets it. */
    private static void touch(FloatView v, int action, float rawX, float rawY) {
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) v.getLayoutParams();
        // The event carries screen coordinates, and the offset by the window's x and y makes
        // getX/getY relative to the button: with at.x 0 and at.y 130, a raw point (20, 150)
        // arrives at (20, 20).
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        e.offsetLocation(-at.x, -at.y);
        v.dispatchTouchEvent(e);
        // The event came from the pool through obtain, so it goes back there after dispatch.
        e.recycle();
    }

    /** Taps the float button, then an item of its menu. */
    private static void floatMenu(Activity a, int item) throws InterruptedException {
        Thread.sleep(500); // taps within 500 ms of the menu closing only restart the hide timer
        FloatView button = floatButton(a);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) button.getLayoutParams();
        // Down and up at the same point, 10 px inside the button's window, make a tap rather than
        // a drag.
        touch(button, MotionEvent.ACTION_DOWN, at.x + 10, at.y + 10);
        touch(button, MotionEvent.ACTION_UP, at.x + 10, at.y + 10);
        // Lets the menu open before its item is looked up; if it never opened, find returns null
        // and performClick throws.
        idleFor(150);
        find(windows(a), v -> v.getId() == item).performClick();
        // Runs the work posted by the item's click before the caller asserts.
        idle();
    }

    /**
     * Sends both the down and the up event, as a real key press does.
     */
    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Logs in for real with this class's own seed account; returns its token. */
    private static String logIn() throws Exception {
        // A real login activity and a normal login with request code 2001 and the seed
        // credentials; the test waits until the activity finishes and then reads the token the
        // account manager stored.
        Activity login = Robolectric.buildActivity(DorrevikLoginActivity.class).setup().get();
        new LoginHelper(login, LoginHelper.TYPE_NORMAL_LOGIN, 2001, "web1", "web12345", null).login();
        waitFor("login", login::isFinishing);
        return AccountManager.getToken(login);
    }

    /** The page got the token parameters, the token headers and the JS bridge. */
    private static void assertOwnPage(WebView w, String token) throws Exception {
        // The parameters and headers come from the last loadUrl the shadow recorded, so this
        // checks the page's most recent load.
        Uri url = Uri.parse(sh(w).getLastLoadedUrl());
        assertEquals("2", url.getQueryParameter("mobile"));
        assertEquals("sdk", url.getQueryParameter("_f"));
        assertNotNull(url.getQueryParameter("oa_appid"));
        Map<String, String> headers = sh(w).getLastAdditionalHttpHeaders();
        assertEquals(token, headers.get("oa_at"));
        assertEquals(token, headers.get("Auth-Access-Token"));
        // HEAD is a JSON object; for a logged-in user its logOut field must be false.
        assertFalse(new JSONObject(headers.get("HEAD")).getBoolean("logOut"));
        assertTrue(sh(w).getJavascriptInterface("AndroidClient") instanceof ForumJsInterface);
    }

    /**
     * Calls doLogin on the bridge as the page's script would, runs the posted work and returns the
     * newest dialog; which dialog appears depends on saved accounts and login history.
     */
    private static Dialog pageAsksForLogin(WebView w) {
        ((ForumJsInterface) sh(w).getJavascriptInterface("AndroidClient")).doLogin();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeLinkOpensGameForResultAndFloatBackReturnsHomeToFirstPage() throws Exception {
        MainActivity main = startLauncher();
        WebView home = web(main);
        String first = sh(home).getLastLoadedUrl();
        // Records the first page in the back history so that the return at the end can go back to
        // it.
        sh(home).pushEntryToHistory(first);
        String list = "https://h5.gameportal.example/300022/list";
        // A link to the portal's own list page is handled in place: the override returns true, no
        // activity starts, and the same WebView loads the link with a query added.
        assertTrue(sh(home).getWebViewClient().shouldOverrideUrlLoading(home, list));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(sh(home).getLastLoadedUrl().startsWith(list));
        sh(home).pushEntryToHistory(sh(home).getLastLoadedUrl());

        // A game link instead starts WebActivity for a result with request code 3000; its intent
        // builds the game activity below.
        sh(home).getWebViewClient().shouldOverrideUrlLoading(home, GAME);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3000, started.requestCode);
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, started.intent).setup();
        WebActivity game = controller.get();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(game.getSupportActionBar().isShowing());
        WebView gameWeb = web(game);
        assertEquals(GAME, sh(gameWeb).getLastLoadedUrl());
        // The orientation is chosen when the page starts; for this game address it becomes
        // landscape.
        sh(gameWeb).getWebViewClient().onPageStarted(gameWeb, GAME, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());

        // Back opens the exit dialog after the idle; the negative button dismisses it and the game
        // keeps running.
        back(game);
        idleFor(600);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.exit_dialog_title), ((TextView) exit.findViewById(R.id.title)).getText());
        exit.findViewById(R.id.negative_button).performClick();
        assertFalse(game.isFinishing());

        // The game moves on to a page elsewhere; the float menu's back still returns and the button goes.
        sh(gameWeb).getWebViewClient().shouldOverrideUrlLoading(gameWeb, GIFT);
        // The menu's back item still sets RESULT_OK and finishes although the page is now the gift
        // page, and destroying the activity removes the button's window.
        floatMenu(game, R.id.ll_back);
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        assertTrue(game.isFinishing());
        controller.pause().stop().destroy();
        assertNull(floatButton(game));

        // Delivering the game's result to the home screen takes its WebView back to the first page
        // recorded above.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(first, home.getUrl());
    }

    @Test
    public void ownPagesGetTokenHeadersAndBridgeWhenLoggedIn() throws Exception {
        String token = logIn();
        MainActivity main = startLauncher();
        WebView home = web(main);
        assertOwnPage(home, token);
        // A page on another host is loaded as given, with no extra headers and with no bridge.
        sh(home).getWebViewClient().shouldOverrideUrlLoading(home, "https://news.example/a?b=1");
        assertEquals("https://news.example/a?b=1", sh(home).getLastLoadedUrl());
        assertNull(sh(home).getLastAdditionalHttpHeaders());
        assertNull(sh(home).getJavascriptInterface("AndroidClient"));

        // The own page opened in WebActivity gets the same token parameters, headers and bridge as
        // the home page.
        ActivityHelper.toWebActivity(main, "Gifts", GIFT, false, false);
        assertOwnPage(web(launchNext(main)), token);
    }

    @Test
    public void homePageLoginOffersSavedAccountThenReloadsWithToken() throws Exception {
        // Another app of the maker saved web1 in the shared account database; this app never logged in.
        UserTO saved = new UserTO();
        saved.setUserName("web1");
        // The saved user's mid and encrypted string come from AppTestSupport.debug's reply for
        // web1, so the offer names an account that exists.
        JSONObject web1 = new JSONObject(AppTestSupport.debug("account?name=web1"));
        saved.setMid(web1.getLong("mid"));
        saved.setEncryptedStr(web1.getString("emi"));
        saved.setLastLoginTime(System.currentTimeMillis());
        AccountHelper.saveUser(context(), saved);
        MainActivity main = startLauncher();
        WebView home = web(main);
        // With a saved account and first login set, the page's login request shows the share-login
        // offer naming web1.
        Dialog offer = pageAsksForLogin(home);
        assertEquals(main.getString(R.string.share_login_content, "web1"), ((TextView) offer.findViewById(R.id.message)).getText());
        offer.findViewById(R.id.positive_button).performClick();
        // The positive button starts the login screen for a result with request code 2001 and
        // IS_SHARE_LOGIN set; that intent is only inspected, and logIn performs the login
        // directly.
        IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2001, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("IS_SHARE_LOGIN", false));

        String token = logIn();
        // A RESULT_OK for the login makes the home page reload its own address with the token
        // query and headers.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(sh(home).getLastLoadedUrl().startsWith("https://h5.gameportal.example/300022/?"));
        assertOwnPage(home, token);
    }

    @Test
    public void pageLoginInWebActivityAsksForLoginThenReloadsWithToken() throws Exception {
        PreferenceUtil.getInstance(context()).saveBoolean("first_login", false); // this app logged in before
        MainActivity main = startLauncher();
        ActivityHelper.toWebActivity(main, "Gifts", GIFT, false, false);
        WebActivity page = launchNext(main);
        Dialog ask = pageAsksForLogin(web(page));
        // With first_login false, the page's login request shows the need-login dialog instead of
        // the share offer.
        assertEquals(page.getString(R.string.need_login_title), ((TextView) ask.findViewById(R.id.title)).getText());
        ask.findViewById(R.id.positive_button).performClick();
        IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(2001, login.requestCode);

        String token = logIn();
        shadowOf(page).receiveResult(login.intent, Activity.RESULT_OK, null);
        // The gift page reloads with a query carrying the token, and the activity stays open.
        assertTrue(sh(web(page)).getLastLoadedUrl().startsWith(GIFT + "?"));
        assertOwnPage(web(page), token);
        assertFalse(page.isFinishing());
    }

    @Test
    public void floatButtonHidesDragsSnapsKeepsItsPlaceAndItsMenuWorks() throws Exception {
        MainActivity main = startLauncher();
        // The start intent is kept so that a second game activity can later be built from it.
        ActivityHelper.toWebActivity(main, "Bear Run_s1", GAME, true, true, 3000);
        Intent start = shadowOf(main).getNextStartedActivity();
        ActivityController<WebActivity> first = Robolectric.buildActivity(WebActivity.class, start).setup();
        WebActivity game = first.get();
        FloatView button = floatButton(game);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) button.getLayoutParams();
        // The button starts at the left edge and then switches to its half-hidden left image.
        assertEquals(0, at.x);
        waitFor("half hidden at the left", () -> shows(button, R.mipmap.float_bear_onleft));

        // Put down at the button's (20, 20), drag into the right half, let go: it slides to the right side.
        touch(button, MotionEvent.ACTION_DOWN, 20, at.y + 20);
        // The drag is to raw (250, 150) with a 20 px grab offset, so after the slide the button
        // lies past x 250 and y is 150 - 20 = 130.
        touch(button, MotionEvent.ACTION_MOVE, 250, 150);
        touch(button, MotionEvent.ACTION_UP, 250, 150);
        idleFor(1000);
        assertTrue(at.x > 250);
        assertEquals(130, at.y);

        WebView page = web(game);
        // Moving to a later level and then refreshing from the menu reloads the address the
        // activity was started with, not the current page.
        sh(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://h5games.example/g/7/level2");
        floatMenu(game, R.id.ll_refresh);
        assertEquals(GAME, sh(page).getLastLoadedUrl());
        // Before the page has sent an icon, the shortcut fails with a snackbar; once
        // onReceivedIcon has supplied one, the shortcut is broadcast.
        floatMenu(game, R.id.ll_shortcut);
        assertTrue(shows(game, R.string.floatmenu_shortcut_snackbar_failed));
        sh(page).getWebChromeClient().onReceivedIcon(page, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        floatMenu(game, R.id.ll_shortcut);
        List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        // The shortcut is named without the "_s1" suffix of the title given to toWebActivity, and
        // its intent carries the game address under _url.
        assertEquals("Bear Run", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(GAME, ((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("_url"));
        assertTrue(shows(game, R.string.floatmenu_shortcut_snackbar));
        first.pause().stop().destroy();

        // The next game puts the button where it was left, on the right.
        FloatView again = floatButton(Robolectric.buildActivity(WebActivity.class, start).setup().get());
        assertEquals(at.x, ((WindowManager.LayoutParams) again.getLayoutParams()).x);
        assertEquals(130, ((WindowManager.LayoutParams) again.getLayoutParams()).y);
        waitFor("half hidden at the right", () -> shows(again, R.mipmap.float_bear_onright));
    }

    @Test
    public void shortcutIntentStartsMainActivityWhichOpensTheGame() throws Exception {
        // createShortCut broadcasts the install intent; the shortcut intent inside it must resolve
        // to an activity of this app.
        CommonUtil.createShortCut(context(), "Bear Run_s1", GAME, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertNotNull(context().getPackageManager().resolveActivity(shortcut, 0));

        // The shortcut opens MainActivity, which starts WebActivity with the game's address and
        // the title without its suffix.
        WebActivity game = launchNext(AppTestSupport.launch(shortcut));
        assertEquals(GAME, sh(web(game)).getLastLoadedUrl());
        assertEquals("Bear Run", game.getIntent().getStringExtra("_title"));
        assertNotNull(floatButton(game));
        // Two back presses are enough to finish this game.
        back(game);
        back(game);
        assertTrue(game.isFinishing());
    }

    @Test
    public void myselfTabMenuOpensAccountSecurityPageWithToken() throws Exception {
        String token = logIn();
        MainActivity main = startLauncher();
        View more = main.findViewById(R.id.action_more);
        // The "more" action is hidden until the "myself" tab is chosen.
        assertEquals(View.GONE, more.getVisibility());
        main.findViewById(R.id.main_index_myself).performClick();
        idle();
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        idle();
        // The menu is a ListView in a popup window, so it is found through the window list; its
        // first item opens the security page.
        ListView menu = (ListView) find(windows(main), ListView.class::isInstance);
        assertEquals(main.getString(R.string.menu_string_security), menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.menu_string_security), page.getStringExtra("_title"));
        WebView security = web(AppTestSupport.launch(page));
        // The security page gets the same token parameters, headers and bridge as the other own
        // pages.
        assertTrue(sh(security).getLastLoadedUrl().startsWith("http://i.gameportal.example/security/index?"));
        assertOwnPage(security, token);
    }

    @Test
    public void webActivityGivesTheBridgeToOwnPagesOnly() throws Exception {
        MainActivity main = startLauncher();
        ActivityHelper.toWebActivity(main, "Gifts", GIFT, false, false);
        WebView page = web(launchNext(main));
        // The bridge is registered per page: leaving for a foreign host drops it, and returning to
        // the gift page adds it again.
        assertTrue(sh(page).getJavascriptInterface("AndroidClient") instanceof ForumJsInterface);
        sh(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://news.example/a?b=1");
        assertEquals("https://news.example/a?b=1", sh(page).getLastLoadedUrl());
        assertNull(sh(page).getJavascriptInterface("AndroidClient"));
        sh(page).getWebViewClient().shouldOverrideUrlLoading(page, GIFT);
        assertTrue(sh(page).getJavascriptInterface("AndroidClient") instanceof ForumJsInterface);
    }

    @Test
    public void gameStartingABlankPageKeepsRunning() throws Exception {
        MainActivity main = startLauncher();
        ActivityHelper.toWebActivity(main, "Bear Run_s1", GAME, true, true, 3000);
        WebActivity game = launchNext(main);
        sh(web(game)).getWebViewClient().onPageStarted(web(game), GAME, null);
        // An about:blank start after the game's page neither resets the landscape orientation nor
        // finishes the activity.
        sh(web(game)).getWebViewClient().onPageStarted(web(game), "about:blank", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertFalse(game.isFinishing());
    }

    /** The pull-to-refresh gesture's end: the swipe layout calls its listener (its spinner animation never ends here). */
    private static void pullToRefresh(Activity a) {
        // Reads SwipeRefreshLayout's private mListener field and calls it directly, so this
        // depends on the support library's field name.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(a.findViewById(R.id.swipe_container), "mListener");
        pull.onRefresh();
    }

    @Test
    public void refreshingAPageElsewhereSendsItNoTokenHeaders() throws Exception {
        logIn();
        MainActivity main = startLauncher();
        WebView home = web(main);
        // The foreign page is loaded without headers before the refresh.
        sh(home).getWebViewClient().shouldOverrideUrlLoading(home, "https://news.example/a?b=1");
        assertNull(sh(home).getLastAdditionalHttpHeaders());
        pullToRefresh(main);
        // The refresh reloads the same foreign address with its own header map, which must not
        // contain either token key.
        assertEquals("https://news.example/a?b=1", sh(home).getLastLoadedUrl());
        Map<String, String> headers = sh(home).getLastAdditionalHttpHeaders(); // the refresh's own load
        assertNotNull(headers);
        // The map's text is the failure message, so a failing run shows what was sent.
        assertFalse(headers.toString(), headers.containsKey("oa_at") || headers.containsKey("Auth-Access-Token"));
    }

    @Test
    public void gameClosedWithItsFloatMenuOpenLeavesTheRemovedButtonAlone() throws Exception {
        MainActivity main = startLauncher();
        ActivityHelper.toWebActivity(main, "Bear Run_s1", GAME, true, true, 3000);
        ActivityController<WebActivity> game = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        FloatView button = floatButton(game.get());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) button.getLayoutParams();
        // A tap opens the menu and shows the clicked image, and destroying the activity while the
        // menu is open removes the button.
        touch(button, MotionEvent.ACTION_DOWN, at.x + 10, at.y + 10);
        touch(button, MotionEvent.ACTION_UP, at.x + 10, at.y + 10);
        idleFor(150);
        assertTrue(shows(button, R.mipmap.float_bear_leftclick));
        game.pause().stop().destroy();
        assertNull(floatButton(game.get()));
        // No dim (2 s) and hide (0.6 s later) steps run for the removed button.
        Thread.sleep(2300);
        idle();
        Thread.sleep(900);
        idle();
        // After both waits the detached button shows the plain image, not a dimmed or half-hidden
        // one.
        assertTrue(shows(button, R.mipmap.float_bear));
    }
}
