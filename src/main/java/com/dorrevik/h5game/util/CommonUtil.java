/*
 * Sends the launcher broadcast that adds a home-screen shortcut, which reopens MainActivity with a
 * stored title and URL. Also shows a snackbar with a single action that dismisses it.
 */
package com.dorrevik.h5game.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;

public class CommonUtil {

    public static void createShortCut(Context context, String title, String url, Bitmap icon) {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式名称只取标题中第一个"_"之前的部分
        if (title.contains("_")){
            // For example, "Tetris_Play online" becomes "Tetris", and a title starting with "_"
            // becomes empty.
            title = title.substring(0,title.indexOf("_",0));
        }

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // Asks the launcher not to add a second shortcut with the same name.
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        Intent shortcutLaunchIntent = new Intent(Intent.ACTION_MAIN);
        // The launched activity receives the trimmed title under "_title", not the original.
        shortcutLaunchIntent.putExtra("_title",title);
        shortcutLaunchIntent.putExtra("_url",url);
        shortcutLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The class name is built as the package name plus ".ui.MainActivity", so that activity
        // must stay in that subpackage.
        shortcutLaunchIntent.setComponent(new ComponentName(H5GameApplication.get().getPackageName(),H5GameApplication.get().getPackageName()+ ".ui.MainActivity"));
        shortcutLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutLaunchIntent);
        context.sendBroadcast(shortcutIntent);
    }

    public static void showSnackBar(final Activity activity, String msg) {
        // The activity layout must contain R.id.container. The indefinite length is then replaced
        // by a 3000 ms duration, so the bar hides itself unless the action dismisses it sooner.
        final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.container), msg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setDuration(3000);
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_color));
        String actionText=activity.getResources().getString(R.string.floatmenu_shortcut_snackbar_known);
        snackbar.setAction(actionText,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        }).show();

    }

}
