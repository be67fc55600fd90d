/*
 * Wraps one LoadingDialog tied to the given context and shows or updates it only while that
 * context is still alive. The dialog is created once in the constructor and reused, so repeated
 * showProgress calls only change its text or progress.
 */
package com.dorrevik.h5game.util;

import android.app.Activity;
import android.content.Context;

import com.dorrevik.h5game.ui.BaseActivity;
import com.dorrevik.h5game.widget.LoadingDialog;

public class ProgressHelper {
	private Context mContext;
	private LoadingDialog mLoadingDialog;

	public ProgressHelper(Context context) {
		mContext = context;
		mLoadingDialog = new LoadingDialog(mContext);
	}

	public ProgressHelper(Context context, int theme) {
		mContext = context;
		mLoadingDialog = new LoadingDialog(mContext, theme);
	}

	/**
	 * 若mContext为Activity, 判断该Activity是否finishing
	 */
	public void showProgress(String msg) {
		// The call is dropped, not queued, when the activity is destroyed or finishing, so the
		// dialog is never attached to a window that is going away.
		if ((mContext instanceof BaseActivity) && ((BaseActivity) mContext).hasDestroyed()) {
			return;
		}
		if ((mContext instanceof Activity) && ((Activity) mContext).isFinishing()) {
			return;
		}
		mLoadingDialog.setText(msg);
		if (!mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	public void showProgress(String msg, int progress) {
		if ((mContext instanceof BaseActivity) && ((BaseActivity) mContext).hasDestroyed()) {
			return;
		}
		if ((mContext instanceof Activity) && ((Activity) mContext).isFinishing()) {
			return;
		}
		mLoadingDialog.setText(msg);
		mLoadingDialog.setProgress(progress);
		if (!mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	public void dismissProgress() {
		if (mLoadingDialog != null&&mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

}
