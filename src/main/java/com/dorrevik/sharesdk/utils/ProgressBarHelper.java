/*
 * Shows and hides one non-cancelable progress dialog for an activity, building it on the first
 * show and reusing it afterward. Show is skipped once the activity is finishing, and repeated show
 * or dismiss calls do nothing extra.
 */
package com.dorrevik.sharesdk.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dorrevik.sharesdk.R;

/**
 * 准备微信分享数据时的模态进度框
 */
public class ProgressBarHelper {
	private final Activity mActivity;
	private ProgressDialog mDialog;

	public ProgressBarHelper(Activity activity) {
		mActivity = activity;
	}

	public void showProgressBar() {
		if (mActivity.isFinishing()) {
			return;
		}
		if (mDialog == null) {
			mDialog = new ProgressDialog(mActivity, R.style.dorrevik_share_progress_loading);
			mDialog.setMessage(mActivity.getString(R.string.dorrevik_share_execute_progress_tip));
			mDialog.setCancelable(false);
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * 可重复调用，未显示时什么也不做
	 */
	public void dismissProgressBar() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
