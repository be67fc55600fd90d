/*
 * Drives phone registration and the real-name ID card form under Robolectric against the debug
 * server. Registration has a phone step (number, get code, SMS code, password, agreement) followed
 * by an ID step (name and ID number, then complete or skip through the toolbar menu). The server's
 * realname setting decides whether the ID step is required, optional or absent. getCode makes a
 * fresh number on each call so runs do not collide with accounts already registered, and smsCode
 * reads the code the server recorded. Tests that change server settings through set? restore them
 * in finally, because the server keeps its state between tests.
 */
package com.dorrevik.h5game;

import static com.dorrevik.h5game.AppTestSupport.closesWith;
import static com.dorrevik.h5game.AppTestSupport.context;
import static com.dorrevik.h5game.AppTestSupport.debug;
import static com.dorrevik.h5game.AppTestSupport.idle;
import static com.dorrevik.h5game.AppTestSupport.idleFor;
import static com.dorrevik.h5game.AppTestSupport.latestToast;
import static com.dorrevik.h5game.AppTestSupport.launch;
import static com.dorrevik.h5game.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.ui.DorrevikLoginActivity;
import com.dorrevik.h5game.ui.MainActivity;
import com.dorrevik.h5game.ui.RegisterActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.net.URLEncoder;

/** Jobs 14 (register by phone with an SMS code) and 15 (the real-name form after a login). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    static final String ID = "11010519491231002X"; // ISO 7064 MOD 11-2 check digit X
    /**
     * Differs from ID only in the last character, the check digit, so local ID validation refuses
     * it.
     */
    static final String BAD_ID = "110105194912310021";

    @Before
    public void startAsNewProcess() throws Exception {
        // Unlike LoginTest, this does not clear the saved-account list; only the process state is
        // reset.
        AppTestSupport.freshProcess();
    }

    @Test
    public void registerByPhoneFromMyselfTabLogsInWithTheNewAccount() throws Exception {
        ActivityController<MainActivity> mainRun = Robolectric.buildActivity(MainActivity.class,
                context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())).setup();
        MainActivity main = mainRun.get();
        idleFor(3500);
        main.findViewById(R.id.main_index_myself).performClick();
        idle();
        main.findViewById(R.id.login_lin).performClick();
        // Each started intent is fetched and launched by hand. It is kept so that the register
        // result can later be handed back up the chain of screens.
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        Activity login = launch(toLogin);
        login.findViewById(R.id.login_with_dorrevik).performClick();
        Intent toNameLogin = shadowOf(login).getNextStartedActivity();
        Activity nameLogin = launch(toNameLogin);
        // Spaces the register tap from the launch so the quick-tap guard does not swallow it.
        idleFor(1000);
        nameLogin.findViewById(R.id.dcn_register).performClick();
        Intent toRegister = shadowOf(nameLogin).getNextStartedActivity();
        RegisterActivity reg = launch(toRegister);

        String phone = getCode(reg);
        TextView getCode = reg.findViewById(R.id.dcn_get_password);
        // The countdown may already have ticked once, so either 60 or 59 seconds is accepted.
        waitFor("countdown", () -> getCode.getText().toString().matches("(60|59)秒后重试"));
        assertFalse(getCode.isEnabled());
        fill(reg, smsCode(phone), "reg12345");
        reg.findViewById(R.id.dcn_next_step).performClick();
        // The seed config (realname 2) asks for the ID card and offers to skip it.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.ll_id_card).getVisibility());
        assertNotNull(menu(reg).findItem(R.id.menu_skip_over));
        type(reg, R.id.et_real_name, "张三");
        type(reg, R.id.et_id_card, ID);
        reg.findViewById(R.id.dcn_complete).performClick();
        waitFor("register", reg::isFinishing);
        assertEquals(text(R.string.dcn_register_success), latestToast());

        JSONObject account = new JSONObject(debug("account?phone=" + phone));
        assertEquals(phone, account.getString("name"));
        assertEquals("张三", account.getString("realName"));
        assertEquals(ID, account.getString("idCard"));
        // Each screen's result is delivered to the one that started it. RESULT_OK makes the name
        // login and then the icon screen finish in turn.
        shadowOf(nameLogin).receiveResult(toRegister, shadowOf(reg).getResultCode(), null);
        assertTrue(nameLogin.isFinishing());
        shadowOf(login).receiveResult(toNameLogin, shadowOf(nameLogin).getResultCode(), null);
        assertTrue(login.isFinishing());
        assertTrue(AccountManager.isLogin(context()));
        assertEquals(account.getLong("mid"), AccountManager.getMid());
        // Resuming makes the Myself tab show the new account's nickname.
        mainRun.pause().resume();
        assertEquals(account.getString("nickName"), ((TextView) main.findViewById(R.id.iv_name)).getText().toString());

        // The phone number is the name for a later login by name and password.
        AccountManager.logout(context());
        // Login with the phone number as the name and the password set at registration.
        Activity again = logIn(phone, "reg12345");
        waitFor("login by name", again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(account.getLong("mid"), AccountManager.getMid());
    }

    @Test
    public void registerRefusesBadInputAndServerRefusals() throws Exception {
        RegisterActivity reg = launch(new Intent(context(), RegisterActivity.class));
        // Seven digits fail the local phone check before any request is sent.
        type(reg, R.id.dcn_phone_number, "1234567");
        reg.findViewById(R.id.dcn_get_password).performClick();
        assertEquals(text(R.string.dcn_wrong_phone_num_warning), latestToast());
        type(reg, R.id.dcn_phone_number, "13800000003"); // carol's
        reg.findViewById(R.id.dcn_get_password).performClick();
        // The already-registered check is answered by the server, so its toast is awaited.
        waitFor("account check", () -> "该账号已注册".equals(latestToast()));

        String phone = getCode(reg);
        // Picks a code guaranteed to differ from the real one. If the sent code is 000000 it uses
        // 111111, otherwise 000000. Only the server can then refuse it.
        String code = smsCode(phone).equals("000000") ? "111111" : "000000";
        View next = reg.findViewById(R.id.dcn_next_step);
        type(reg, R.id.dcn_password, code);
        type(reg, R.id.et_pwd, "abc123");
        next.performClick();
        // The agreement is checked before the code, so an unticked box is reported first.
        assertEquals(text(R.string.dcn_register_agreement_toast), latestToast());
        ((CheckBox) reg.findViewById(R.id.chk_agreement)).setChecked(true);
        type(reg, R.id.dcn_password, "12345");
        next.performClick();
        // A five-digit code is refused locally as the wrong format.
        assertEquals(text(R.string.dcn_wrong_code_warning), latestToast());
        type(reg, R.id.dcn_password, code);
        type(reg, R.id.et_pwd, "abc12");
        next.performClick();
        assertEquals(text(R.string.dcn_password_length_warning), latestToast());
        type(reg, R.id.et_pwd, "abc123");
        // Every local check now passes, so the screen moves to the ID step without contacting the
        // server about the wrong code.
        next.performClick();
        type(reg, R.id.et_real_name, "张三");
        type(reg, R.id.et_id_card, BAD_ID);
        reg.findViewById(R.id.dcn_complete).performClick();
        assertEquals(text(R.string.dcn_register_id_card_toast), latestToast());
        // Skipping leaves the ID out of the checks; the server still turns the SMS code down.
        menu(reg).performIdentifierAction(R.id.menu_skip_over, 0);
        waitFor("register", () -> "短信验证码错误".equals(latestToast()));
        assertFalse(reg.isFinishing());
        // The refused registration left no account on the server.
        assertFalse(new JSONObject(debug("account?phone=" + phone)).getBoolean("exists"));
    }

    @Test
    public void realNameConfigDecidesTheIdCardStep() throws Exception {
        try {
            // With realname 1, the ID step has no skip item, and completing with empty fields asks
            // for the real name.
            debug("set?realname=1");
            RegisterActivity must = launch(new Intent(context(), RegisterActivity.class));
            String phone = getCode(must);
            fill(must, smsCode(phone), "abc123");
            must.findViewById(R.id.dcn_next_step).performClick();
            assertNull(menu(must).findItem(R.id.menu_skip_over));
            must.findViewById(R.id.dcn_complete).performClick();
            assertEquals(text(R.string.dcn_register_real_name_hint), latestToast());
            must.onBackPressed(); // back on the ID step returns to the phone step
            idleFor(200);
            assertEquals(View.VISIBLE, must.findViewById(R.id.ll_phone).getVisibility());
            assertFalse(must.isFinishing());

            debug("set?realname=3");
            RegisterActivity none = launch(new Intent(context(), RegisterActivity.class));
            View complete = none.findViewById(R.id.dcn_complete);
            // The visibility changes only after the setting reaches the screen, so it is polled.
            // With realname 3 the phone step itself shows complete and hides next.
            waitFor("real-name config", () -> complete.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, none.findViewById(R.id.dcn_next_step).getVisibility());
            // Reuses the number from the first half: it was never registered there, and the server
            // still holds the code already sent for it.
            type(none, R.id.dcn_phone_number, phone);
            fill(none, smsCode(phone), "abc123");
            complete.performClick();
            waitFor("register", none::isFinishing);
            // Registering under realname 3 records status 3 on the account.
            assertEquals(3, new JSONObject(debug("account?phone=" + phone)).getInt("realNameStatus"));
        } finally {
            // Restores the seed value, 2, for later tests.
            debug("set?realname=2");
        }
    }

    @Test
    public void idCardFormAfterLoginChecksAndSavesTheIdOnTheServer() throws Exception {
        long mid = new JSONObject(debug("account?name=bob")).getLong("mid");
        // Turn down any earlier run's submission (as the server does for a wrong one): the login asks again.
        new URL("http://h5sdk.gameportal.example/tinyGame/saveRealName?mid=" + mid).openStream().close();
        Activity login = logIn("bob", "bob12345");
        // bob's login starts the real-name form instead of finishing.
        waitFor("real-name form", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent toIdCard = shadowOf(login).getNextStartedActivity();
        Activity form = launch(toIdCard);
        assertEquals(text(R.string.real_name_authentication_fail_tips),
                ((TextView) form.findViewById(R.id.real_name_authentication_prompt)).getText().toString());
        // For bob the form gives the failure prompt and no skip item. Empty fields, then the bad
        // ID, are refused locally before a valid pair is sent.
        assertNull(menu(form).findItem(R.id.menu_skip_over));
        form.findViewById(R.id.dcn_complete).performClick();
        assertEquals(text(R.string.dcn_register_real_name_hint), latestToast());
        type(form, R.id.et_real_name, "李四");
        type(form, R.id.et_id_card, BAD_ID);
        form.findViewById(R.id.dcn_complete).performClick();
        assertEquals(text(R.string.dcn_register_id_card_toast), latestToast());
        type(form, R.id.et_id_card, ID);
        form.findViewById(R.id.dcn_complete).performClick();
        waitFor("submit", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject account = new JSONObject(debug("account?name=bob"));
        // The server stored the submitted name and ID for bob.
        assertEquals(1, account.getInt("realNameOperation"));
        assertEquals("李四", account.getString("realName"));
        assertEquals(ID, account.getString("idCard"));

        // The form's OK result lets the pending login finish with RESULT_OK as bob.
        shadowOf(login).receiveResult(toIdCard, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(mid, AccountManager.getMid());
    }

    @Test
    public void idCardFormBackCancelsAndSkipIsOfferedWhenAllowed() throws Exception {
        Activity login = logIn("carol", "carol123");
        waitFor("real-name form", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity form = launch(shadowOf(login).getNextStartedActivity());
        form.onBackPressed();
        assertTrue(form.isFinishing());
        // Backing out of the form cancels it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());

        Activity again = logIn("carol", "carol123");
        waitFor("real-name form", () -> shadowOf(again).peekNextStartedActivity() != null);
        Intent toIdCard = shadowOf(again).getNextStartedActivity();
        Activity skippable = launch(toIdCard);
        // For carol the form offers skip. Skipping finishes with RESULT_OK, which completes the
        // login.
        assertTrue(menu(skippable).performIdentifierAction(R.id.menu_skip_over, 0));
        assertTrue(skippable.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(skippable).getResultCode());
        shadowOf(again).receiveResult(toIdCard, Activity.RESULT_OK, null);
        assertTrue(again.isFinishing());
        assertEquals(new JSONObject(debug("account?name=carol")).getLong("mid"), AccountManager.getMid());
    }

    /** Types a new phone number and taps "get code" until the server has sent the code. */
    static String getCode(Activity reg) throws Exception {
        // Builds 139 plus the last eight digits of a microsecond count. For example, a nanoTime of
        // 123456789012345 gives 123456789012, whose last eight digits make 13956789012. Each call
        // thus yields a new number.
        String phone = String.format("139%08d", System.nanoTime() / 1000 % 100000000L);
        type(reg, R.id.dcn_phone_number, phone);
        idleFor(1000); // typing time: the send step has a double-click guard of 800 ms
        reg.findViewById(R.id.dcn_get_password).performClick();
        // Returns only once the server has confirmed sending, so smsCode can read the code.
        waitFor("code sent", () -> text(R.string.dcn_send_code_success).equals(latestToast()));
        return phone;
    }

    static String smsCode(String phone) throws Exception {
        // Reads the code the debug server recorded for this number in place of a real SMS.
        return new JSONObject(debug("sms?phone=" + phone)).getString("code");
    }

    static Activity logIn(String name, String password) throws Exception {
        // Opens the name login directly and returns without waiting. Callers then watch for the
        // screen finishing or for the form it starts.
        Activity login = launch(new Intent(context(), DorrevikLoginActivity.class).putExtra("ACTION", 2001));
        type(login, R.id.dcn_name, name);
        type(login, R.id.dcn_password, password);
        idleFor(1000);
        login.findViewById(R.id.dcn_login).performClick();
        return login;
    }

    /** The SMS code, the password and the agreement tick of the phone step. */
    static void fill(Activity reg, String code, String password) {
        // On the phone step, dcn_password holds the SMS code and et_pwd holds the account
        // password.
        type(reg, R.id.dcn_password, code);
        type(reg, R.id.et_pwd, password);
        ((CheckBox) reg.findViewById(R.id.chk_agreement)).setChecked(true);
    }

    static String text(int id) {
        return context().getString(id);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static Menu menu(Activity activity) {
        // Runs pending work first so the toolbar menu reflects the activity's current step.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void registerServerErrorsCloseTheProgressWithAMessage() throws Exception {
        RegisterActivity reg = launch(new Intent(context(), RegisterActivity.class));
        try {
            debug("set?fail=oauth.example/auth2/api/user/checkRegAccountValid");
            type(reg, R.id.dcn_phone_number, "13900000000");
            reg.findViewById(R.id.dcn_get_password).performClick();
            // The failed account check must close the progress display and show the send-failure
            // message.
            closesWith("account check", text(R.string.dcn_send_code_failed));
            debug("set?fail=");
            String phone = getCode(reg);
            fill(reg, smsCode(phone), "abc123");
            reg.findViewById(R.id.dcn_next_step).performClick();
            debug("set?fail=oauth.example/auth2/api/user/verifyRegisterAccount");
            // A failing register request gets the same message and leaves the screen open.
            menu(reg).performIdentifierAction(R.id.menu_skip_over, 0);
            closesWith("register", text(R.string.dcn_send_code_failed));
            // Registered, but the member info that follows fails: the user is told.
            debug("set?fail=my.gameportal.example/api/member/info.json");
            menu(reg).performIdentifierAction(R.id.menu_skip_over, 0);
            waitFor("member info", () -> text(R.string.dcn_login_failed).equals(latestToast()));
            // Registration succeeded but the follow-up failed, so the screen stays open while the
            // account exists on the server.
            assertFalse(reg.isFinishing());
            assertTrue(new JSONObject(debug("account?phone=" + phone)).getBoolean("exists"));
        } finally {
            debug("set?fail=");
        }
    }

    @Test
    public void registerReadsALongMemberInfoReplyWhole() throws Exception {
        RegisterActivity reg = launch(new Intent(context(), RegisterActivity.class));
        String phone = getCode(reg);
        fill(reg, smsCode(phone), "abc123");
        reg.findViewById(R.id.dcn_next_step).performClick();
        try {
            debug("set?utf8=1"); // the server's JSON in plain UTF-8, as a real server sends it
            menu(reg).performIdentifierAction(R.id.menu_skip_over, 0);
            // Before the app asks for the member info, the profile gets a long hobby: a reply of several reads.
            JSONObject account = new JSONObject("{}");
            // Polls for up to 15 s until the account exists, because its mid is needed for the
            // profile change.
            for (long end = System.currentTimeMillis() + 15000; !account.optBoolean("exists") && System.currentTimeMillis() < end; Thread.sleep(20)) {
                account = new JSONObject(debug("account?phone=" + phone));
            }
            // 2000 copies of a two-character string give 4000 characters, which is 12000 bytes in
            // UTF-8, so the reply arrives over several reads.
            String hobby = new String(new char[2000]).replace("\0", "下棋");
            debug("profile?mid=" + account.getLong("mid") + "&hobby=" + URLEncoder.encode(hobby, "UTF-8"));
            waitFor("register", reg::isFinishing);
            // Compares the whole string, so a reply cut off after any read would fail.
            assertTrue("hobby read whole", hobby.equals(AccountManager.getUser(context()).getHobby()));
        } finally {
            // Restores the server's default encoding for later tests.
            debug("set?utf8=0");
        }
    }
}
