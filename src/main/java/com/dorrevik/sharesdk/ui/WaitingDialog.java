/*
 * A Dialog using the share dialog style; it shows nothing until the caller sets content and calls
 * show.
 */
package com.dorrevik.sharesdk.ui;

import android.app.Activity;
import android.app.Dialog;

import com.dorrevik.sharesdk.R;

/**
 * 等待图片下载的对话框，内容由调用者设置
 */
public class WaitingDialog extends Dialog {
	public WaitingDialog(Activity activity) {
		super(activity, R.style.dorrevik_share_dialog);
	}
}
