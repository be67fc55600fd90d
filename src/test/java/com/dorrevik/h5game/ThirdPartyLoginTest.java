/*
 * Tests third-party login from the login screen to a logged-in account. QQ, WeChat and Weibo are
 * driven by handing the app the result intents those apps would send back. Each result is checked
 * against the server's account records, read through debug, and against the local AccountManager.
 * Shared helpers open the login screen, answer QQ with a chosen identity, wait for and skip the ID
 * card screen, and confirm that the login screen finished with RESULT_OK for the right mid and
 * nickname. Server switches for real name, captcha and failures are set through debug and undone
 * in finally blocks, so a failed assertion cannot leave them on for later tests.
 */
package com.dorrevik.h5game;

import static com.dorrevik.h5game.AppTestSupport.context;
import static com.dorrevik.h5game.AppTestSupport.debug;
import static com.dorrevik.h5game.AppTestSupport.idle;
import static com.dorrevik.h5game.AppTestSupport.idleFor;
import static com.dorrevik.h5game.AppTestSupport.launch;
import static com.dorrevik.h5game.AppTestSupport.launchNext;
import static com.dorrevik.h5game.AppTestSupport.latestToast;
import static com.dorrevik.h5game.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;

import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.sina.SinaLoginHelper;
import com.dorrevik.h5game.ui.IdCardActivity;
import com.dorrevik.h5game.ui.LoginActivity;
import com.dorrevik.h5game.verify.VerifyDialog;
import com.dorrevik.h5game.widget.LoadingDialog;
import com.dorrevik.sharesdk.platform.datas.SinaWeiboDB;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** QQ, WeChat and Sina Weibo login (jobs 16-18): the stand-in SDKs answer with identities made here. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    @Before
    public void startLoggedOut() throws Exception {
        AppTestSupport.freshProcess();
    }

    @Test
    public void qqLoginCreatesOrFindsTheAccountOfEachIdentityAndAsksForTheIdCard() throws Exception {
        // The nanoTime suffixes make every openid new on each run, so the first login has to
        // create an account rather than find one from an earlier run.
        String a = "qqA" + System.nanoTime(), b = "qqB" + System.nanoTime();
        LoginActivity login = qqLogin(openLoginScreen(), a, "QQ甲");
        skipIdCard(login);
        long midA = loggedIn(login, "qq", a, "QQ甲");

        // Logged in, the Myself tab leads elsewhere; the login screen again, as a web page opens it.
        // Real-name config "must": 3049, the ID card screen, the login again with the ID.
        String realName = new JSONObject(debug("set")).getString("realname");
        debug("set?realname=1");
        LoginActivity second;
        try {
            second = qqLogin(launch(new Intent(context(), LoginActivity.class)), b, "QQ乙");
            // This only waits for the ID card screen to be started; launchNext below takes it, so
            // here the ID is filled in instead of skipped.
            waitForIdCard(second);
        } finally {
            debug("set?realname=" + realName);
        }
        IdCardActivity idCard = launchNext(second);
        // Under realname=1 the extra must be 3049, while skipIdCard expects 3050 under the default
        // config, so this value tells the two configurations apart.
        assertEquals(3049, idCard.getIntent().getIntExtra("thirdPartLoginCode", 0));
        ((EditText) idCard.findViewById(R.id.et_real_name)).setText("张三");
        ((EditText) idCard.findViewById(R.id.et_id_card)).setText("11010519491231002X");
        // Completing the ID card sends the name and ID with the login; only after that does the
        // second login screen finish.
        idCard.findViewById(R.id.dcn_complete).performClick();
        long midB = loggedIn(second, "qq", b, "QQ乙");
        // The second identity must get its own account, and the server must have stored the
        // entered ID number on it.
        assertNotEquals(midA, midB);
        assertEquals("11010519491231002X", new JSONObject(debug("account?mid=" + midB)).getString("idCard"));

        // Logging in again as the first identity must find its existing account and return the
        // same mid.
        login = qqLogin(launch(new Intent(context(), LoginActivity.class)), a, "QQ甲");
        skipIdCard(login);
        assertEquals(midA, loggedIn(login, "qq", a, "QQ甲"));
    }

    @Test
    public void qqLoginAnswersTheCaptchaWithTheFourKeysAndRetries() throws Exception {
        String openid = "qqV" + System.nanoTime();
        // With the captcha switch on, the server answers the QQ login with a captcha request
        // instead of logging the user in.
        debug("set?captcha=1");
        try {
            LoginActivity login = qqLogin(openLoginScreen(), openid, "QQ丙");
            // Waiting for the dialog alone is not enough: the key row becomes visible only once
            // the captcha has arrived.
            waitFor("the captcha picture", () -> ShadowDialog.getLatestDialog() instanceof VerifyDialog
                    && ShadowDialog.getLatestDialog().findViewById(R.id.verify_keyboard_ll).getVisibility() == View.VISIBLE);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog must be built on the login activity itself, so it belongs to that
            // screen's window.
            assertSame(login, ((ContextWrapper) dialog.getContext()).getBaseContext());
            assertEquals(" 请输入验证码", latestToast());
            String keys = AppTestSupport.verifyKeyLabels(dialog);
            String answer = new JSONObject(debug("vcode?name=qq:" + openid)).getString("answer");
            for (char c : answer.toCharArray()) {
                // keys holds the label of each on-screen key in the same order as VERIFY_KEYS, so
                // indexOf maps an answer character to the id of the view to click.
                dialog.findViewById(AppTestSupport.VERIFY_KEYS[keys.indexOf(c)]).performClick();
            }
            // Submitting the right answer retries the login, which then goes on to the usual ID
            // card step.
            dialog.findViewById(R.id.dcn_btn_verify_submit).performClick();
            skipIdCard(login);
            loggedIn(login, "qq", openid, "QQ丙");
        } finally {
            debug("set?captcha=0");
        }
    }

    @Test
    public void weChatLoginGoesThroughWXEntryActivityToTheServer() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Robolectric's package manager knows only the packages installed here, so WeChat is
        // registered by package name before its button is pressed.
        shadowOf(context().getPackageManager()).installPackage(weChat);
        LoginActivity login = openLoginScreen();
        login.findViewById(R.id.login_with_wx).performClick();
        // The WeChat request is a plain started activity, not one started for a result, aimed at
        // the WeChat package and asking for the userinfo scope.
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getPackage());
        assertEquals("snsapi_userinfo", request.getStringExtra("_wx_auth_scope"));

        String code = "wxc" + System.nanoTime();
        // The reply enters through the app's WXEntryActivity with the state copied from the
        // request. The entry activity finishes at once after passing the reply on.
        Activity entry = launch(weChatAnswer(0, code, request.getStringExtra("_wx_auth_state")));
        assertTrue(entry.isFinishing());
        skipIdCard(login);
        // The test expects the server to name the WeChat openid "wx_" plus the auth code and to
        // use the code as the nickname, so both come from the one code.
        loggedIn(login, "wx", "wx_" + code, code);
    }

    @Test
    public void sinaLoginAuthorisesFetchesTheProfileAndKeepsTheToken() throws Exception {
        LoginActivity host = launch(new Intent(context(), LoginActivity.class));
        // The Sina helper is driven directly, with a LoginActivity as its host; with
        // setNeedActivityResult(true) the login request is expected as a started-for-result
        // activity.
        SinaLoginHelper sina = new SinaLoginHelper(host, LoginActivity.ACTION_LOGIN_THEN_RETURN);
        sina.setNeedActivityResult(true);
        sina.loginWithSina();
        IntentForResult sso = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", sso.intent.getComponent().getPackageName());

        // The server issues the token, uid and expiry, so the later profile fetch can match the
        // token the app was given.
        JSONObject token = new JSONObject(debug("weibo_token?code=wb" + System.nanoTime()));
        String uid = token.getString("uid");
        // now is taken before the result is delivered, so the stored expiry should be close to now
        // + expires_in × 1000 milliseconds.
        long now = System.currentTimeMillis();
        sina.activityResult(sso.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", token.getString("access_token")).putExtra("uid", uid)
                .putExtra("expires_in", token.getString("expires_in")));
        skipIdCard(host);
        loggedIn(host, "sina", uid, "wb_" + uid);

        SinaWeiboDB db = SinaWeiboDB.getInstance(context());
        assertEquals(token.getString("access_token"), db.getAccessToken());
        // The expiry is read straight from the SDK's preferences as an absolute time in
        // milliseconds.
        long lifeCycle = context().getSharedPreferences("sina_sdk_autho_token", 0).getLong("sina_life_cycle", 0);
        long expected = now + token.getLong("expires_in") * 1000;
        // The 60000 ms margin allows up to a minute between taking now and the SDK storing its
        // expiry; the message prints both values if the check fails.
        assertTrue(expected + " vs " + lifeCycle, Math.abs(lifeCycle - expected) <= 60000);
        assertTrue(db.isSuccessAuth());
    }

    @Test
    public void cancelledOrFailedLoginsDropTheLoadingAndSaySo() throws Exception {
        // QQ: no answer (cancel) and an error answer dismiss the loading; an empty answer is a failed login.
        LoginActivity login = launch(new Intent(context(), LoginActivity.class));
        login.findViewById(R.id.login_with_qq).performClick();
        IntentForResult qq = shadowOf(login).getNextStartedActivityForResult();
        // The same QQ request is answered twice, first with no response at all and then with an
        // error ret. Each time, the latest dialog must be the loading dialog and it must already
        // be hidden.
        for (String response : new String[] {null, "{\"ret\":100044,\"msg\":\"denied\"}"}) {
            shadowOf(login).receiveResult(qq.intent, 10101, new Intent().putExtra("key_response", response));
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof LoadingDialog);
            assertFalse(loading.isShowing());
        }
        // An empty JSON object has no ret and no identity; it must count as a failed login, with
        // the failure toast shown and the screen left open.
        shadowOf(login).receiveResult(qq.intent, 10101, new Intent().putExtra("key_response", "{}"));
        idle();
        assertEquals(context().getString(R.string.dcn_login_failed), latestToast());
        assertFalse(login.isFinishing());

        // WeChat: a cancelled authorisation is a failed login.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(context().getPackageManager()).installPackage(weChat);
        // The WeChat failure shows the same string as the QQ one, so toasts are cleared first, or
        // the earlier toast would satisfy the check.
        ShadowToast.reset();
        idleFor(1000);
        login.findViewById(R.id.login_with_wx).performClick();
        Intent request = shadowOf(login).getNextStartedActivity();
        // Error code -2 with no auth code is the cancelled answer that must end in the failure
        // toast.
        launch(weChatAnswer(-2, null, request.getStringExtra("_wx_auth_state")));
        idle();
        assertEquals(context().getString(R.string.dcn_login_failed), latestToast());
        assertFalse(login.isFinishing());
    }

    /**
     * Goes from the launcher through the Myself tab's login row, returning the LoginActivity that
     * it started.
     */
    private static LoginActivity openLoginScreen() throws Exception {
        Activity main = AppTestSupport.startLauncher();
        main.findViewById(R.id.main_index_myself).performClick();
        idle();
        main.findViewById(R.id.login_lin).performClick();
        return launchNext(main);
    }

    /** The QQ button of that login screen; QQ answers with this identity. */
    private static LoginActivity qqLogin(LoginActivity login, String openid, String nick) throws Exception {
        idleFor(1000);
        login.findViewById(R.id.login_with_qq).performClick();
        IntentForResult qq = shadowOf(login).getNextStartedActivityForResult();
        // The app must ask QQ with request code 10100; the reply goes back with 10101 as its
        // result code and the JSON under key_response.
        assertEquals(10100, qq.requestCode);
        assertEquals("com.tencent.mobileqq", qq.intent.getPackage());
        // A successful reply: ret 0, a token made from the openid, an expiry in seconds and the
        // identity fields the app reads.
        JSONObject answer = new JSONObject().put("ret", 0).put("access_token", "t" + openid)
                .put("expires_in", "7776000").put("openid", openid).put("nickname", nick).put("gender", "男");
        shadowOf(login).receiveResult(qq.intent, 10101, new Intent().putExtra("key_response", answer.toString()));
        return login;
    }

    /**
     * Builds the intent WXEntryActivity receives: response type 1, the error code, the auth code
     * and the state.
     */
    private static Intent weChatAnswer(int errCode, String code, String state) {
        String pkg = context().getPackageName();
        return new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity").putExtra("_wx_resp_type", 1)
                .putExtra("_wx_err_code", errCode).putExtra("_wx_auth_token", code).putExtra("_wx_auth_state", state);
    }

    /** The server's default real-name config (2) asks new accounts for the ID card; the user skips it. */
    private static void skipIdCard(Activity from) throws Exception {
        // waitForIdCard only peeks, so launchNext can still take the same queued intent.
        waitForIdCard(from);
        IdCardActivity idCard = launchNext(from);
        assertEquals(3050, idCard.getIntent().getIntExtra("thirdPartLoginCode", 0));
        // clickMenuItem returns true only if the activity handled the skip item.
        assertTrue(shadowOf(idCard).clickMenuItem(R.id.menu_skip_over));
    }

    private static void waitForIdCard(Activity from) throws Exception {
        waitFor("ID card screen", () -> {
            // Only the next queued intent is checked, so if some other activity is started first,
            // this wait does not succeed.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(IdCardActivity.class.getName());
        });
    }

    /** Waits for the login screen to close and returns the mid of the logged-in account. */
    private static long loggedIn(Activity login, String platform, String openid, String nick) throws Exception {
        // A finished login screen with RESULT_OK is the signal that the login succeeded.
        waitFor("login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        JSONObject account = new JSONObject(debug("account?platform=" + platform + "&openid=" + openid));
        // The local user must carry the mid that the server holds for this platform and openid,
        // and the nickname given in the answer.
        assertEquals(account.getLong("mid"), AccountManager.getUser(context()).getMid());
        assertEquals(nick, AccountManager.getNickname(context()));
        return account.getLong("mid");
    }

    @Test
    public void qqLoginServerErrorsDropTheLoadingAndSaySo() throws Exception {
        String openid = "qqE" + System.nanoTime(), failed = context().getString(R.string.dcn_login_failed);
        LoginActivity login = openLoginScreen();
        try {
            // The first two entries make the OAuth callback fail, with and without a 200 status.
            // The third fails the member info call, which comes after the ID card step, so that
            // round skips the ID card first.
            for (String fail : new String[] {"oauth.example/auth2/oauth/qq/callback", "oauth.example/auth2/oauth/qq/callback&fail_status=200",
                    "my.gameportal.example/api/member/info.json"}) {
                debug("set?fail=" + fail);
                // The same failure toast is expected every round, so toasts are cleared each time
                // to make sure each round shows it afresh.
                ShadowToast.reset();
                qqLogin(login, openid, "QQ丁");
                if (fail.contains("info")) {
                    skipIdCard(login);
                }
                waitFor("the failure toast after " + fail, () -> failed.equals(latestToast()));
                // After each failure the loading dialog is hidden and the login screen stays open,
                // so the same screen is reused for the next round.
                assertFalse(fail, ShadowDialog.getLatestDialog().isShowing());
                assertFalse(fail, login.isFinishing());
            }
        } finally {
            debug("set?fail=");
        }
    }
}
