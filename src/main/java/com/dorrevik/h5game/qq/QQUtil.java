/*
 * Keeps at most one login-progress dialog in a static field. showLoading closes any earlier one
 * first, and dismissLoading does nothing when none is showing.
 */
package com.dorrevik.h5game.qq;

import android.app.Activity;

import com.dorrevik.h5game.R;
import com.dorrevik.h5game.util.ProgressHelper;

/**
 * 第三方登录过程中的等待框
 */
public class QQUtil {
	private static ProgressHelper sProgress;

	public static void showLoading(Activity activity) {
		dismissLoading();
		sProgress = new ProgressHelper(activity);
		sProgress.showProgress(activity.getString(R.string.dcn_loading_progress));
	}

	public static void dismissLoading() {
		if (sProgress != null) {
			sProgress.dismissProgress();
			sProgress = null;
		}
	}
}
