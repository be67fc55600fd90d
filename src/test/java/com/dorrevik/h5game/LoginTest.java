/*
 * Drives the login screens under Robolectric against a debug server. The covered paths are the
 * name-and-password screen, the captcha dialog after repeated wrong passwords, the real-name ID
 * card screen, saved accounts, share login, menu logout and injected server failures. The helpers
 * chain: openNameLogin launches LoginActivity, taps its icon and launches the activity that tap
 * started; typeAndLogIn fills both boxes, waits a second and clicks; waitFor then polls until the
 * screen finishes. Tests call debug() to read server-side facts such as captcha answers, stored
 * accounts and deleted tokens. They also switch faults on with set?fail= and clear them again in
 * finally.
 */
package com.dorrevik.h5game;

import static com.dorrevik.h5game.AppTestSupport.context;
import static com.dorrevik.h5game.AppTestSupport.debug;
import static com.dorrevik.h5game.AppTestSupport.idle;
import static com.dorrevik.h5game.AppTestSupport.idleFor;
import static com.dorrevik.h5game.AppTestSupport.latestToast;
import static com.dorrevik.h5game.AppTestSupport.launch;
import static com.dorrevik.h5game.AppTestSupport.launchNext;
import static com.dorrevik.h5game.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevik.accountshare.AccountHelper;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.ui.DorrevikLoginActivity;
import com.dorrevik.h5game.ui.IdCardActivity;
import com.dorrevik.h5game.ui.LoginActivity;
import com.dorrevik.h5game.ui.MainActivity;
import com.dorrevik.h5game.util.PreferenceUtil;
import com.dorrevik.h5game.verify.VerifyDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void freshStatics() throws Exception {
        // Statics outlive a test in this JVM (and its clock starts again): start each test with no
        // saved rows, no recent tap and the user of this test's own preferences (none).
        AccountHelper.init(context());
        // The account helper gets its context first and only then has its rows deleted.
        // freshProcess then resets the app's own state, so each test starts with an empty
        // saved-account list.
        AccountHelper.deleteUser(null, null);
        AppTestSupport.freshProcess();
    }

    /** Types into the name-and-password screen and taps "log in". */
    private static void typeAndLogIn(Activity login, String name, String password) {
        ((TextView) login.findViewById(R.id.dcn_name)).setText(name);
        ((TextView) login.findViewById(R.id.dcn_password)).setText(password);
        // Goes through tapLogIn so that every submission, including repeated ones in a single
        // test, respects the one-second spacing.
        tapLogIn(login);
    }

    /** Taps "log in" a second after the last tap, as a user would (quicker taps are ignored). */
    private static void tapLogIn(Activity login) {
        // Advancing the clock by 1000 ms puts the tap past the guard against quick repeat taps.
        // Without it, a second tap in the same test would do nothing, and a following waitFor or
        // nextToast would time out.
        idleFor(1000);
        login.findViewById(R.id.dcn_login).performClick();
    }

    /** LoginActivity, as the Myself tab opens it, then its name-and-password icon. */
    private static DorrevikLoginActivity openNameLogin() throws Exception {
        LoginActivity icons = launch(new Intent(context(), LoginActivity.class));
        // The icon tap is spaced from the launch for the same reason as tapLogIn.
        idleFor(1000);
        icons.findViewById(R.id.login_with_dorrevik).performClick();
        // launchNext takes the intent LoginActivity just started and creates that activity, so the
        // caller gets the name-and-password screen itself.
        return launchNext(icons);
    }

    private static void logIn(String name, String password) throws Exception {
        DorrevikLoginActivity login = openNameLogin();
        typeAndLogIn(login, name, password);
        // A successful login ends the screen, so isFinishing is the signal. This helper only sets
        // up a logged-in user and a saved-account row for later steps.
        waitFor(name + " logged in", login::isFinishing);
    }

    private static ShadowApplication app() {
        return shadowOf((Application) context());
    }

    /** Types into the name box and opens its list of saved accounts once it offers {@code count}. */
    private static ListView accounts(AutoCompleteTextView name, String typed, int count) throws Exception {
        name.setText(typed);
        // AutoCompleteTextView filters on a background thread, so the adapter count is polled
        // before the drop-down is opened. For example, typing "al" with alice and lgsave saved
        // should leave exactly 1.
        waitFor("the filtered list", () -> name.getAdapter().getCount() == count);
        name.showDropDown();
        idle();
        // Robolectric records the last ListPopupWindow shown, which here is the name box's
        // drop-down of saved accounts.
        return app().getLatestListPopupWindow().getListView();
    }

    /** Runs the action and returns the toast it leads to. */
    private static String nextToast(Runnable action) throws Exception {
        // The count is taken before the action. Otherwise a toast that was already on record would
        // satisfy the wait, and latestToast would return the wrong text.
        int count = ShadowToast.shownToastCount();
        action.run();
        waitFor("a toast", () -> ShadowToast.shownToastCount() > count);
        return latestToast();
    }

    @Test
    public void myselfTabLogsInWithNameAndPassword() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())).setup();
        idleFor(3500);
        main.get().findViewById(R.id.main_index_myself).performClick();
        idle();
        main.get().findViewById(R.id.login_lin).performClick();
        LoginActivity icons = launchNext(main.get());
        icons.findViewById(R.id.login_with_dorrevik).performClick();
        // The started intent is kept in next, rather than going through launchNext, because the
        // login result must later be handed back to icons against this same intent.
        Intent next = shadowOf(icons).getNextStartedActivity();
        DorrevikLoginActivity login = launch(next);

        // The local checks run in this order: empty name, then empty password, then a password
        // shorter than six characters (ali12 has five). Their toasts appear at once, so
        // latestToast is read without waiting.
        typeAndLogIn(login, "", "alice123");
        assertEquals(context().getString(R.string.dcn_no_name_warning), latestToast());
        typeAndLogIn(login, "alice", "");
        assertEquals(context().getString(R.string.dcn_no_password_warning), latestToast());
        typeAndLogIn(login, "alice", "ali12");
        assertEquals(context().getString(R.string.dcn_password_length_warning), latestToast());
        // A well-formed but wrong password has to go to the server, so the reply toast is awaited
        // through nextToast.
        assertEquals(" 用户名或密码错误", nextToast(() -> typeAndLogIn(login, "alice", "wrong-pass")));

        typeAndLogIn(login, "alice", "alice123");
        waitFor("login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Robolectric does not pass results between activities by itself. The login screen's
        // RESULT_OK is delivered to icons by hand, and icons then finishes with RESULT_OK as well.
        shadowOf(icons).receiveResult(next, shadowOf(login).getResultCode(), null);
        assertTrue(icons.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(icons).getResultCode());

        // Pausing and resuming makes the Myself tab read the logged-in user again, so the name
        // shows.
        main.pause().resume();
        assertEquals("Alice", ((TextView) main.get().findViewById(R.id.iv_name)).getText().toString());
        AppTestSupport.assertShownBelowBar(main.get(), R.id.iv_name, R.id.iv_avatar);
        UserTO stored = (UserTO) PreferenceUtil.getInstance(context()).getSimpleObject(UserTO.class);
        assertEquals("alice", stored.getUserName());
        assertEquals(AccountManager.getToken(context()), stored.getToken());
        List<UserTO> saved = AccountHelper.getAllUserList(context());
        // There is exactly one row because freshStatics emptied the list before this test.
        assertEquals(1, saved.size());
        assertEquals(stored.getMid(), saved.get(0).getMid());
    }

    @Test
    public void captchaAfterWrongPasswordsTakesTheFourKeys() throws Exception {
        String name = "lgcap";
        DorrevikLoginActivity login = openNameLogin();
        // Two wrong passwords get the plain error; the third, checked next, switches the server to
        // asking for a captcha.
        for (int i = 0; i < 2; i++) {
            assertEquals(" 用户名或密码错误", nextToast(() -> typeAndLogIn(login, name, "wrong-pass")));
        }
        assertEquals("密码错误次数过多，请输入验证码", nextToast(() -> typeAndLogIn(login, name, "wrong-pass")));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof VerifyDialog && first.isShowing());
        // The first captcha is cancelled. The correct password must then still go through a new
        // captcha dialog, which is awaited until its keyboard shows, meaning the picture has
        // loaded.
        first.cancel();

        typeAndLogIn(login, name, "lgcap123");
        waitFor("a new picture", () -> ShadowDialog.getLatestDialog() instanceof VerifyDialog && ShadowDialog.getLatestDialog()
                != first && ShadowDialog.getLatestDialog().findViewById(R.id.verify_keyboard_ll).getVisibility() == View.VISIBLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((ImageView) dialog.findViewById(R.id.dcn_iv_verify_pic)).getDrawable() instanceof BitmapDrawable);
        String keys = AppTestSupport.verifyKeyLabels(dialog);
        assertEquals(8, keys.length());
        // The debug server reports the captcha answer for this name, so the test can press the
        // right keys.
        String answer = new JSONObject(debug("vcode?name=" + name)).getString("answer");
        for (int i = 0; i < 4; i++) {
            // Before the fourth key, submitting three characters is refused locally with the
            // format toast and the dialog stays open.
            if (i == 3) {
                dialog.findViewById(R.id.dcn_btn_verify_submit).performClick();
                assertEquals(context().getString(R.string.dcn_verify_format_not_correct), latestToast());
                assertTrue(dialog.isShowing());
            }
            // keys holds the eight key labels in on-screen order. indexOf finds the position of
            // each answer character, and VERIFY_KEYS turns that position into the key's view id.
            dialog.findViewById(AppTestSupport.VERIFY_KEYS[keys.indexOf(answer.charAt(i))]).performClick();
        }
        assertEquals(answer, ((TextView) dialog.findViewById(R.id.dcn_et_verify_code)).getText().toString());
        dialog.findViewById(R.id.dcn_btn_verify_submit).performClick();
        waitFor("login", login::isFinishing);
        assertEquals(name, AccountManager.getUserName(context()));
    }

    @Test
    public void realNameCheckOpensIdCardAndCancelLogsOut() throws Exception {
        DorrevikLoginActivity login = openNameLogin();
        typeAndLogIn(login, "lgreal", "lgreal12");
        // With this account the login does not finish; it starts the real-name screen instead.
        waitFor("the real-name screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The token is read before the cancel, because the logout that follows clears it.
        String token = AccountManager.getToken(context());
        Intent idCard = shadowOf(login).getNextStartedActivity();
        IdCardActivity check = launch(idCard);
        check.onBackPressed();
        // Backing out of the ID card screen gives a non-OK result. Delivered to the login screen,
        // that result logs the user out, clears the stored user and sends the token to the server
        // for deletion.
        shadowOf(login).receiveResult(idCard, shadowOf(check).getResultCode(), null);

        assertNull(AccountManager.getUser(context()));
        assertNull(PreferenceUtil.getInstance(context()).getSimpleObject(UserTO.class));
        waitFor("del_token", () -> debug("del_token").contains(token));
    }

    @Test
    public void savedAccountsListLogInWithoutPasswordAndDelete() throws Exception {
        logIn("alice", "alice123");
        logIn("lgsave", "lgsave12");
        DorrevikLoginActivity login = openNameLogin();
        AutoCompleteTextView name = login.findViewById(R.id.dcn_name);
        // The name box starts with the most recent login, and its adapter offers both saved
        // accounts.
        assertEquals("lgsave", name.getText().toString());
        assertEquals(2, name.getAdapter().getCount());
        pickAliceThenDeleteLgsave(login, LoginTest::openNameLogin);
    }

    /**
     * On a login screen with alice and lgsave saved: the user types the start of alice, picks her from the
     * list and logs in with no password; then, on the screen opened again, deletes lgsave from the list.
     */
    private static void pickAliceThenDeleteLgsave(Activity login, Callable<? extends Activity> reopen) throws Exception {
        AutoCompleteTextView name = login.findViewById(R.id.dcn_name);
        // "al" matches only alice. Picking her fills the name box, and tapping login with an empty
        // password succeeds with the saved credentials.
        ListView list = accounts(name, "al", 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("alice", name.getText().toString());
        tapLogIn(login);
        waitFor("alice logged in", login::isFinishing);
        assertEquals("alice", AccountManager.getUserName(context()));

        // reopen supplies a fresh screen of the same style, so these steps serve both the
        // name-and-password screen and the normal-style LoginActivity.
        login = reopen.call();
        list = accounts(login.findViewById(R.id.dcn_name), "lg", 1);
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // "lg" matched only lgsave, so deleting that row empties the list, while storage still
        // keeps alice.
        assertEquals(0, list.getAdapter().getCount());
        List<UserTO> saved = AccountHelper.getAllUserList(context());
        assertEquals(1, saved.size());
        assertEquals("alice", saved.get(0).getUserName());
    }

    @Test
    public void shareLoginLogsInTheNewestSavedAccount() throws Exception {
        // The timestamps rise across the loop, so lgsave, saved second, has the newest last-login
        // time.
        long time = System.currentTimeMillis();
        for (String name : new String[] {"alice", "lgsave"}) {
            JSONObject server = new JSONObject(debug("account?name=" + name));
            UserTO saved = new UserTO();
            saved.setMid(server.getLong("mid"));
            saved.setUserName(name);
            saved.setEncryptedStr(server.getString("emi"));
            saved.setLastLoginTime(time++);
            // Each row is built from the server's mid and emi for that name, as a real login would
            // have stored it.
            AccountHelper.saveUser(context(), saved);
        }
        LoginActivity share = launch(new Intent(context(), LoginActivity.class)
                .putExtra(LoginActivity.ACTION, LoginActivity.ACTION_LOGIN_THEN_RETURN)
                .putExtra(LoginActivity.IS_SHARE_LOGIN, true));
        waitFor("share login", share::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // Share login picks the saved row with the newest time, so the nickname comes out as
        // lgsave's.
        assertEquals("Lgsave", AccountManager.getNickname(context()));
    }

    @Test
    public void menuLogOutTellsTheServerAndForgetsTheUser() throws Exception {
        logIn("alice", "alice123");
        String token = AccountManager.getToken(context());
        MainActivity main = AppTestSupport.startLauncher();
        main.findViewById(R.id.main_index_myself).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_more).getVisibility());
        main.findViewById(R.id.action_more).performClick();
        ListView menu = (ListView) app().getLatestPopupWindow().getContentView();
        idle();
        // Item 1 of the more-actions popup opens a confirm dialog, whose positive button logs out.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

        // The server's del_token record is polled because the logout request is asynchronous. The
        // local user, stored object, token preference and Myself-tab name are then all checked as
        // cleared.
        waitFor("del_token", () -> debug("del_token").contains(token));
        assertNull(AccountManager.getUser(context()));
        assertNull(PreferenceUtil.getInstance(context()).getSimpleObject(UserTO.class));
        assertNull(PreferenceUtil.getInstance(context()).getString("token", null));
        assertEquals(context().getString(R.string.login_register),
                ((TextView) main.findViewById(R.id.iv_name)).getText().toString());
    }

    /** LoginActivity in the app's other login style, the one with the name box and its saved accounts. */
    private static LoginActivity openNormalStyleLogin() throws Exception {
        // The private field on the application object selects the login style. It stays set for
        // the rest of this test, which is why reopening through this helper keeps the normal
        // style.
        Field style = H5GameApplication.class.getDeclaredField("mLoginStyle");
        style.setAccessible(true);
        style.setInt(H5GameApplication.get(), Constant.LOGIN_NORMAL_STYLE);
        return launch(new Intent(context(), LoginActivity.class)
                .putExtra(LoginActivity.ACTION, LoginActivity.ACTION_LOGIN_THEN_RETURN));
    }

    @Test
    public void normalStyleSavedAccountsListPicksAndDeletesTheAccountShown() throws Exception {
        logIn("alice", "alice123");
        logIn("lgsave", "lgsave12");
        pickAliceThenDeleteLgsave(openNormalStyleLogin(), LoginTest::openNormalStyleLogin);
    }

    @Test
    public void serverErrorsEndTheLoginWithAMessageAndARealNameCheckErrorLetsItThrough() throws Exception {
        DorrevikLoginActivity login = openNameLogin();
        String failed = context().getString(R.string.dcn_login_failed);
        try {
            // Two endpoints are each failed in two ways, the plain fault and the one with
            // fail_status=200. Every case must end with the login_failed toast, the progress
            // dialog closed and the screen still open.
            for (String fail : new String[] {"oauth.example/auth2/api/user/login", "oauth.example/auth2/api/user/login&fail_status=200",
                    "my.gameportal.example/api/member/info.json", "my.gameportal.example/api/member/info.json&fail_status=200"}) {
                debug("set?fail=" + fail);
                assertEquals(fail, failed, nextToast(() -> typeAndLogIn(login, "alice", "alice123")));
                assertFalse(fail, ShadowDialog.getLatestDialog().isShowing());
                assertFalse(fail, login.isFinishing());
            }
            // A failing real-name check does not block the login, and the user still gets logged
            // in.
            debug("set?fail=h5sdk.gameportal.example/tinyGame/checkRealName");
            typeAndLogIn(login, "alice", "alice123");
            waitFor("login", login::isFinishing);
        } finally {
            // The fault is cleared in finally because the server setting outlives this test.
            debug("set?fail=");
        }
        assertEquals("alice", AccountManager.getUserName(context()));
    }

    @Test
    public void captchaDialogTakesANewAddressAndAListenerSetWhileShown() throws Exception {
        String vcode = "http://oauth.example/auth2/api/vcode/get?key=";
        // The dialog is built with key lgvd1 and pointed at lgvd2 before it is shown. The submit
        // listener is set only after show.
        VerifyDialog dialog = new VerifyDialog(openNameLogin(), vcode + "lgvd1");
        dialog.updateUrl(vcode + "lgvd2");
        dialog.show();
        List<String> codes = new ArrayList<>();
        dialog.setOnSubmitListener(codes::add);
        waitFor("the picture", () -> dialog.findViewById(R.id.verify_keyboard_ll).getVisibility() == View.VISIBLE);
        // No answer exists for lgvd1, so only the updated address was loaded. The code then
        // reaches the listener that was set while the dialog was showing.
        assertTrue(new JSONObject(debug("vcode?name=lgvd1")).isNull("answer"));
        String answer = new JSONObject(debug("vcode?name=lgvd2")).getString("answer");
        String keys = AppTestSupport.verifyKeyLabels(dialog);
        for (char c : answer.toCharArray()) {
            dialog.findViewById(AppTestSupport.VERIFY_KEYS[keys.indexOf(c)]).performClick();
        }
        dialog.findViewById(R.id.dcn_btn_verify_submit).performClick();
        assertEquals(List.of(answer), codes);
    }
}
