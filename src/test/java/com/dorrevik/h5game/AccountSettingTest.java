/*
 * Drives the account settings screens end to end against a local server. Each test logs a user in
 * for real and walks from the launcher's Myself tab into settings. It then edits profile fields,
 * avatar, nickname or signature and checks both the screens and the server's record, read back
 * through debug queries. Activities run through hand-held Robolectric controllers, so every screen
 * change goes through next() or back(), and results of finished screens are delivered explicitly.
 * The debug server can also fail a path or lose a token, which the tests use to reach error
 * dialogs and toasts.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.login.LoginHelper;
import com.dorrevik.h5game.ui.DorrevikLoginActivity;
import com.dorrevik.h5game.ui.LoginActivity;
import com.dorrevik.h5game.ui.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest {
    /**
     * Per-run suffix for values written to the server, so a value left by an earlier run never
     * satisfies a check: nanoTime modulo 100000 in base 36, e.g. 12345 gives "9ix".
     */
    private final String tag = Long.toString(System.nanoTime() % 100000, 36);
    /**
     * Controller of the launcher activity opened by settingsOf; tests go back to it to check what
     * the Myself tab shows.
     */
    private ActivityController<Activity> main;

    /** Logs in for real, then launcher → Myself → logged-in header: the account settings screen. */
    private ActivityController<Activity> settingsOf(String name, String password) throws Exception {
        AccountManager.destroy(); // statics outlive a test; a new process starts without them
        // The login screen is launched only to give LoginHelper a live activity, and the same
        // action value goes to both.
        Activity login = launch(new Intent(context(), DorrevikLoginActivity.class).putExtra("ACTION", 2001));
        new LoginHelper(login, LoginHelper.TYPE_NORMAL_LOGIN, 2001, name, password, null).login();
        // Login runs on other threads; it counts as done once the user is logged in and the login
        // screen has finished itself.
        waitFor("login of " + name, () -> AccountManager.isLogin(login) && login.isFinishing());
        main = open(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
        // Lets the launcher's splash pass before its tabs are tapped.
        idleFor(3500);
        main.get().findViewById(R.id.main_index_myself).performClick();
        idle();
        // With a user logged in, the Myself header starts the settings screen, which next() opens.
        main.get().findViewById(R.id.login_lin).performClick();
        return next(main);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Intent intent) throws Exception {
        // The intent must name a component, because Robolectric builds by class and the class is
        // loaded from that name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
    }

    /** The activity {@code from} started, opened while {@code from} pauses. */
    private static ActivityController<Activity> next(ActivityController<Activity> from) throws Exception {
        // Each started intent is handed out once, so asking again for the same start returns null
        // and fails the assertion.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        // Pausing first matches the order the system uses, so the old screen's onPause runs before
        // the new screen is created.
        from.pause();
        return open(intent);
    }

    private static void back(ActivityController<Activity> from, ActivityController<Activity> to) {
        // Finishes and destroys the top screen, then resumes the one below; tests expect updated
        // values to show after that resume.
        from.get().finish();
        from.pause().stop().destroy();
        to.resume();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String account(String name) throws Exception {
        // Returns the server's JSON record of that account, which tests search with contains or a
        // regex.
        return debug("account?name=" + name);
    }

    @Test
    public void settingsShowServerProfileOpenEditPagesAndRefusedTokenLeadsToLogin() throws Exception {
        // Keeps only the digits after "mid": in the reply, e.g. a reply holding "mid":42 becomes
        // "42".
        String mid = account("dave").replaceAll(".*\"mid\":(\\d+).*", "$1");
        // Writes the profile on the server before login; gender 1 must show as the man string, and
        // the tagged city and hobby prove that this run's values arrived.
        debug("profile?mid=" + mid + "&gender=1&birthday=1990-04-12&city=Oslo" + tag + "&hobby=chess" + tag);
        ActivityController<Activity> settings = settingsOf("dave", "dave1234");
        Activity screen = settings.get();
        // Member info is fetched after the screen opens, so the test waits for the tagged city
        // before reading the other fields.
        waitFor("member info", () -> text(screen, R.id.info_location).equals("Oslo" + tag));
        assertEquals(mid, text(screen, R.id.mid));
        assertEquals("dave", text(screen, R.id.username));
        assertEquals("Dave", text(screen, R.id.nickname));
        assertEquals(context().getString(R.string.man), text(screen, R.id.info_sex));
        assertEquals("chess" + tag, text(screen, R.id.info_hobby));
        assertEquals("1990-04-12", text(screen, R.id.info_birth_day));

        // Each info row must open the web page with this token as the last query parameter.
        String token = AccountManager.getToken(screen);
        for (int id : new int[] {R.id.info_sex, R.id.info_birth_day, R.id.info_location, R.id.info_hobby}) {
            screen.findViewById(id).performClick();
            // Read right after each click, so each intent belongs to the row just tapped.
            Intent page = shadowOf(screen).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("_url"), page.getStringExtra("_url").startsWith("https://i.example/member/"));
            assertTrue(page.getStringExtra("_url").endsWith("&oa_at=" + token));
        }

        // The token is logged out on the server (elsewhere): the next visit is refused.
        assertEquals(200, ((HttpURLConnection) new URL("http://oauth.example/auth2/del_token?access_token=" + token).openConnection()).getResponseCode());
        // Reopening settings makes a new profile request with the dead token, which must bring up
        // the error dialog.
        back(settings, main);
        main.get().findViewById(R.id.login_lin).performClick();
        Activity refused = next(main).get();
        waitFor("token error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the dialog must log the user out, finish the settings screen and start the
        // login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(!AccountManager.isLogin(refused) && refused.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
    }

    /** edit_icon → popup choice → AvatarPickerActivity (its result goes back to the edit-head screen, which resumes). */
    private static ActivityController<Activity> picker(ActivityController<Activity> editHead, int choice) throws Exception {
        editHead.get().findViewById(R.id.edit_icon).performClick();
        // The choice popup is a PopupWindow, not an activity, so it is found through the
        // application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(choice).performClick();
        return next(editHead);
    }

    private static void returnTo(ActivityController<Activity> editHead, ActivityController<Activity> picker) {
        assertTrue(picker.get().isFinishing());
        // Robolectric does not pass results between hand-held controllers, so the picker's result
        // code and data are delivered to the edit screen before it resumes.
        shadowOf(editHead.get()).receiveResult(picker.getIntent(), shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        editHead.resume();
    }

    /** The gallery (a PNG by Uri) or the camera (a JPEG written to EXTRA_OUTPUT) gives the picture; crop, OK, upload. */
    private void changeAvatar(ActivityController<Activity> editHead, int choice, int color) throws Exception {
        ActivityController<Activity> picker = picker(editHead, choice);
        Intent asked = shadowOf(picker.get()).getNextStartedActivity();
        // The camera path writes into the file named by EXTRA_OUTPUT and returns no data; the
        // gallery path returns the picture's Uri as the result's data.
        boolean camera = choice == R.id.tvButtonTakePhoto;
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, asked.getAction());
        File file = camera ? new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
                : new File(context().getCacheDir(), "gallery-" + tag + ".png");
        // A 400 by 300 picture filled with one colour, so its middle keeps that colour after
        // cropping and upload.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(camera ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
        }
        shadowOf(picker.get()).receiveResult(asked, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(file)));
        // Lets the picker load the returned picture before OK is pressed.
        idle();
        picker.get().findViewById(R.id.avatar_ok).performClick();
        returnTo(editHead, picker);
        // The upload counts as done only when the success toast shows and the header shows a round
        // picture of the chosen colour.
        waitFor("upload", () -> context().getString(R.string.account_head_icon_change_success).equals(latestToast())
                && isRound(editHead.get().findViewById(R.id.head_icon), color));
    }

    /** A round picture of that colour: transparent corner, the colour in the middle. */
    private static boolean isRound(ImageView view, int color) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The pixel at (1,1) lies outside a circle crop and must be fully transparent. The middle
        // must match each channel within 40 to allow for JPEG loss, e.g. (20,180,40) against
        // (25,176,44) passes.
        int middle = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.alpha(b.getPixel(1, 1)) == 0 && Math.abs(Color.red(middle) - Color.red(color)) < 40
                && Math.abs(Color.green(middle) - Color.green(color)) < 40 && Math.abs(Color.blue(middle) - Color.blue(color)) < 40;
    }

    @Test
    public void avatarFromGalleryOrCameraIsUploadedAndShownRoundEverywhereARefusedOneShowsTheServerError() throws Exception {
        // Changes the colours between runs so that an avatar left by an earlier run cannot pass
        // isRound.
        int shade = (int) (System.nanoTime() % 150);
        ActivityController<Activity> settings = settingsOf("erin", "erin1234");
        settings.get().findViewById(R.id.head_edit).performClick();
        ActivityController<Activity> editHead = next(settings);
        changeAvatar(editHead, R.id.tvButtonLocalPhoto, Color.rgb(200, 30, 60 + shade));
        // The gallery gave a PNG, yet the server must have stored a JPEG, so the app re-encodes
        // the picture before upload.
        assertTrue(account("erin").contains("\"avatarType\":\"image/jpeg\""));
        int taken = Color.rgb(20, 180, 40 + shade);
        changeAvatar(editHead, R.id.tvButtonTakePhoto, taken);

        // A file that is no picture: the server refuses it and its errorInfo is shown.
        File text = new File(context().getCacheDir(), "not-a-picture.jpg");
        // A text file named .jpg skips the picker's crop: the result is set by hand with the path
        // extra the edit screen reads, and the server's refusal text must appear as the toast.
        Files.write(text.toPath(), "just text".getBytes("UTF-8"));
        ActivityController<Activity> picker = picker(editHead, R.id.tvButtonLocalPhoto);
        picker.get().setResult(Activity.RESULT_OK, new Intent().putExtra("CropperPhotoPath", text.getPath()));
        picker.get().finish();
        returnTo(editHead, picker);
        waitFor("refusal", () -> "图片格式不支持".equals(latestToast()));

        // The refused upload must not replace the camera picture, which has to show round in
        // settings and on the Myself tab after going back.
        back(editHead, settings);
        waitFor("avatar in settings", () -> isRound(settings.get().findViewById(R.id.head_icon), taken));
        back(settings, main);
        waitFor("avatar on Myself", () -> isRound(main.get().findViewById(R.id.iv_avatar), taken));
    }

    @Test
    public void nicknameIsSavedAndShownUnchangedClosesBlankIsRefused() throws Exception {
        ActivityController<Activity> settings = settingsOf("gus", "gus12345");
        settings.get().findViewById(R.id.ll_nickname).performClick();
        ActivityController<Activity> editHead = next(settings);
        TextView name = editHead.get().findViewById(R.id.name_edit);
        // Whitespace-only input counts as blank; it must be refused with a toast and the screen
        // stays open.
        name.setText("   ");
        editHead.get().findViewById(R.id.finish).performClick();
        assertEquals(context().getString(R.string.account_nickname_can_not_be_null), latestToast());
        name.setText("Gus " + tag);
        editHead.get().findViewById(R.id.finish).performClick();
        // The save runs in the background, and the screen finishes itself only after the server
        // accepts it.
        waitFor("nickname saved", () -> editHead.get().isFinishing());
        assertEquals(context().getString(R.string.account_nickname_change_success), latestToast());
        assertTrue(account("gus").contains("\"nickName\":\"Gus " + tag + "\""));
        back(editHead, settings);
        waitFor("nickname in settings", () -> text(settings.get(), R.id.nickname).equals("Gus " + tag));
        back(settings, main);
        assertEquals("Gus " + tag, text(main.get(), R.id.iv_name));

        // Relaunched with the same intent, the editor must close at once when finish is pressed
        // without editing.
        Activity again = launch(editHead.getIntent());
        again.findViewById(R.id.finish).performClick();
        assertTrue(again.isFinishing());
    }

    /** The signature screen's finish button (android:onClick="finished", no id). */
    private static void finished(Activity edit) {
        ((ViewGroup) edit.findViewById(R.id.signature_editview).getParent()).getChildAt(1).performClick();
    }

    @Test
    public void signatureIsSavedAndShownInSettingsUnchangedClosesOfflineIsRefused() throws Exception {
        ActivityController<Activity> settings = settingsOf("erin", "erin1234");
        settings.get().findViewById(R.id.signature_layout).performClick();
        ActivityController<Activity> edit = next(settings);
        TextView box = edit.get().findViewById(R.id.signature_editview);
        box.setText("Hello from Erin " + tag);
        // The signature is saved only once the server accepts it, which finishes the screen.
        finished(edit.get());
        waitFor("signature saved", () -> edit.get().isFinishing());
        assertTrue(account("erin").contains("\"quote\":\"Hello from Erin " + tag + "\""));
        // The settings screen takes the new signature from the editor's result, delivered here by
        // hand.
        shadowOf(settings.get()).receiveResult(edit.getIntent(), shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        assertEquals("Hello from Erin " + tag, text(settings.get(), R.id.signature));

        // Reopened, the editor must show the saved text, and finishing unchanged must close it.
        Activity unchanged = launch(edit.getIntent());
        assertEquals("Hello from Erin " + tag, text(unchanged, R.id.signature_editview));
        finished(unchanged);
        assertTrue(unchanged.isFinishing());

        Activity offline = launch(edit.getIntent());
        ((TextView) offline.findViewById(R.id.signature_editview)).setText("offline " + tag);
        // With the active network disconnected, a changed signature must be refused: the screen
        // stays open and the server keeps the old text.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        finished(offline);
        assertEquals(context().getString(R.string.check_network), latestToast());
        assertTrue(!offline.isFinishing() && account("erin").contains("Hello from Erin " + tag));
    }

    @Test
    public void nicknameAndAvatarServerErrorOrEmptyReplyCloseTheProgressWithAMessage() throws Exception {
        ActivityController<Activity> settings = settingsOf("dave", "dave1234");
        settings.get().findViewById(R.id.ll_nickname).performClick();
        ActivityController<Activity> editHead = next(settings);
        File picture = new File(context().getCacheDir(), "avatar-" + tag + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try {
            // Each status is tried for both saves; a 200 reply with an empty body must count as a
            // failure, just like 500.
            for (String status : new String[] {"500", "200"}) { // 200: with an empty body
                // Makes the local server fail this path with the given status until the setting is
                // cleared.
                debug("set?fail=my.gameportal.example/api/member/update.json&fail_status=" + status);
                ((TextView) editHead.get().findViewById(R.id.name_edit)).setText("Dave " + tag);
                editHead.get().findViewById(R.id.finish).performClick();
                // closesWith counts toasts, so the same failure message in the second round still
                // needs a new toast.
                closesWith("nickname " + status, context().getString(R.string.account_nickname_change_fail));
                debug("set?fail=tools.service.gameportal.example/userhead/upload&fail_status=" + status);
                ActivityController<Activity> picker = picker(editHead, R.id.tvButtonLocalPhoto);
                picker.get().setResult(Activity.RESULT_OK, new Intent().putExtra("CropperPhotoPath", picture.getPath()));
                picker.get().finish();
                returnTo(editHead, picker);
                closesWith("avatar " + status, context().getString(R.string.account_head_icon_change_fail));
            }
        } finally {
            // Clears the failure setting even when an assertion fails, so later tests reach a
            // working server.
            debug("set?fail=");
        }
        // Failed saves leave the editor open and leave the server with no avatar bytes for this
        // account.
        assertTrue(!editHead.get().isFinishing() && account("dave").contains("\"avatarBytes\":0"));
    }

    @Test
    public void signatureServerErrorOrEmptyReplyClosesTheProgressWithAMessage() throws Exception {
        ActivityController<Activity> settings = settingsOf("dave", "dave1234");
        settings.get().findViewById(R.id.signature_layout).performClick();
        Activity edit = next(settings).get();
        try {
            for (String status : new String[] {"500", "200"}) { // 200: with an empty body
                debug("set?fail=my.gameportal.example/api/member/update.json&fail_status=" + status);
                ((TextView) edit.findViewById(R.id.signature_editview)).setText("Signed " + status + tag);
                finished(edit);
                // Both failures must show the no-connection message, and no signed text may reach
                // the server.
                closesWith("signature " + status, context().getString(R.string.no_connection));
            }
        } finally {
            debug("set?fail=");
        }
        assertTrue(!edit.isFinishing() && !account("dave").contains("Signed"));
    }
}
