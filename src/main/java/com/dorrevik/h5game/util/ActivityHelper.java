/*
 * Builds explicit intents that open the ID card screen or the web screen, and checks URLs against
 * a fixed H5 game prefix. The web screen receives its title, URL and two bar-hiding flags as
 * extras. When the caller only has a non-Activity context, such as an application or service
 * context, FLAG_ACTIVITY_NEW_TASK is added, because an activity started outside an activity needs
 * a new task. The request-code variant takes an Activity, so the result is delivered back to that
 * activity.
 */
package com.dorrevik.h5game.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorrevik.h5game.ui.IdCardActivity;
import com.dorrevik.h5game.ui.WebActivity;

public class ActivityHelper {

    public static void toIdCardActivity(Context context) {
        Intent intent = new Intent(context, IdCardActivity.class);

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    public static void toWebActivity(Context context, String title, String url, boolean hideActionbar, boolean hideStatusbar) {

        Intent intent = new Intent(context, WebActivity.class);

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(WebActivity.EXTRA_TITLE, title);
        intent.putExtra(WebActivity.EXTRA_URL, url);
        intent.putExtra(WebActivity.EXTRA_HIDE_ACTIONBAR, hideActionbar);
        intent.putExtra(WebActivity.EXTRA_HIDE_STATUSBAR, hideStatusbar);

        context.startActivity(intent);
    }

    /**
     * This variant never adds FLAG_ACTIVITY_NEW_TASK, because its caller is always an Activity,
     * which startActivityForResult requires.
     */
    public static void toWebActivity(Activity activity, String title, String url, boolean hideActionbar, boolean hideStatusbar, int reqcode) {

        Intent intent = new Intent(activity, WebActivity.class);


        intent.putExtra(WebActivity.EXTRA_TITLE, title);
        intent.putExtra(WebActivity.EXTRA_URL, url);
        intent.putExtra(WebActivity.EXTRA_HIDE_ACTIONBAR, hideActionbar);
        intent.putExtra(WebActivity.EXTRA_HIDE_STATUSBAR, hideStatusbar);

        activity.startActivityForResult(intent, reqcode);
    }


    public static boolean jumpNewWebActivity(String url) {

        // Matching is exact and case-sensitive, so an https URL or an uppercase host returns
        // false, and a null url throws NullPointerException.
        return url.startsWith("http://h5games.example/");
    }

    public static boolean isH5Game(String url) {
        System.out.println("url_"+url);
        return url.startsWith("http://h5games.example/");
    }

}
