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

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSplashThenActionBarAndHomePage() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        AppCompatActivity main = launch(launcher);
        assertEquals(View.VISIBLE, main.findViewById(R.id.slash_page).getVisibility());
        assertFalse(main.getSupportActionBar().isShowing());

        idleFor(3100);
        assertEquals(View.GONE, main.findViewById(R.id.slash_page).getVisibility());
        assertTrue(main.getSupportActionBar().isShowing());
        WebView home = main.findViewById(R.id.main_content).findViewById(R.id.webview);
        assertTrue(shadowOf(home).getLastLoadedUrl().startsWith("https://h5.gameportal.example/300022/"));
    }

    @Test
    public void myselfTabShowsLoginEntryDefaultAvatarAndItems() throws Exception {
        AppCompatActivity main = AppTestSupport.startLauncher();
        // The silent update check stores the game and gift pages; take them away again.
        PreferenceUtil prefs = PreferenceUtil.getInstance(context());
        waitFor("update check", () -> !prefs.getString(Constant.IS_GIFT_URL_EXIST, "").isEmpty()
                && !prefs.getString(Constant.IS_GAME_URL_EXIST, "").isEmpty());
        prefs.saveString(Constant.IS_GIFT_URL_EXIST, "");
        prefs.saveString(Constant.IS_GAME_URL_EXIST, "");

        main.findViewById(R.id.main_index_myself).performClick();
        idle();
        assertEquals(context().getString(R.string.login_register), ((TextView) main.findViewById(R.id.iv_name)).getText());
        BitmapDrawable avatar = (BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_avatar)).getDrawable();
        assertTrue(avatar.getBitmap().sameAs(BitmapFactory.decodeResource(main.getResources(), R.mipmap.account_head_default)));
        for (int id : new int[] {R.id.about, R.id.customer, R.id.my_settings}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, main.findViewById(R.id.my_game).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.my_gift).getVisibility());
    }
}
