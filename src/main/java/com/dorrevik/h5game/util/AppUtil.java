/*
 * App-level helpers: installed and archive version codes, where 0 means unknown, starting the
 * system installer, and a dialog that sends the user to log in again when the session is no longer
 * valid.
 */
package com.dorrevik.h5game.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.dorrevik.h5game.R;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.ui.LoginActivity;
import com.dorrevik.h5game.widget.DLAlertDialog;

import java.io.File;

/**
 * 应用相关的工具：版本号、安装包、账号异地登录提示
 */
public class AppUtil {

	/**
	 * 已安装应用的版本号，未安装或出错时返回0
	 */
	public static int getVersionCode(Context context, String packageName) {
		// Any failure, including a package that is not installed, gives 0, so callers treat 0 as
		// "not installed".
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 安装包文件的版本号，无法解析时返回0
	 */
	public static int getApkVersionCodeFromPath(Context context, String apkPath) {
		// Returns null for a missing or unparsable file, and that is turned into 0.
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 调用系统安装器安装apk
	 */
	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// NEW_TASK lets this start from a non-Activity context; if no installer is found, the
		// error is only logged.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 账号在别处登录或token失效时的提示：确定后注销并打开登录界面。可在任意线程调用。
	 */
	public static void showTokenErrorDialog(final Activity activity) {
		// runOnUiThread runs at once on the UI thread and otherwise posts, which is why this can
		// be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips the dialog when the activity is already finishing, because it has no
				// usable window for it.
				if (activity.isFinishing()) {
					return;
				}
				DLAlertDialog dialog = new DLAlertDialog(activity);
				dialog.setTitle(R.string.token_error_title);
				dialog.setMessage(R.string.token_error_content);
				// Cancel passes a null listener, so it only closes the dialog and the user stays
				// where they are.
				dialog.setNegativeButton(R.string.cancel, null);
				dialog.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Logs out first so the login screen starts with no stored account, then
						// finishes this activity so Back does not return to it.
						AccountManager.logout(activity);
						activity.startActivity(new Intent(activity, LoginActivity.class));
						activity.finish();
					}
				});
				dialog.show();
			}
		});
	}
}
