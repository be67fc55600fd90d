/*
 * Dialog whose Back key can be intercepted by an optional listener set through setBackListener;
 * any other key, or Back with no listener, goes straight to the base dialog.
 */
package com.dorrevik.h5game.verify;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

public class SdkDialog extends Dialog {

	private OnBackListener mBackListener;

	public SdkDialog(Context context, int theme){
        super(context,theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	public void setBackListener(OnBackListener l) {
		mBackListener = l;
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && mBackListener != null) {
			// A listener returning true swallows Back, and the method returns false without
			// cancelling; returning false cancels the dialog and then passes the key to the base
			// class.
			ret = !mBackListener.onBack();
			if (ret) {
				cancel();
				ret = super.onKeyDown(keyCode, event);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	public interface OnBackListener {

		/**
		 * @return 返回TRUE则Back事件不会被继续处理
		 */
		boolean onBack();

	}
	
	
	
}
