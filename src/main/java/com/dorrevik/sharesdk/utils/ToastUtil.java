/*
 * Shows toasts from string resources through one process-wide instance tied to the application
 * context, so holding it keeps no activity alive. Calls made off the main thread are posted to a
 * main-looper handler, because toasts are made there.
 */
package com.dorrevik.sharesdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示工具，使用应用的Context；不在主线程调用时转到主线程显示
 */
public class ToastUtil {
	private static ToastUtil sInstance;
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private ToastUtil(Context context) {
		mContext = context;
	}

	public static synchronized ToastUtil getInstance(Context context) {
		if (sInstance == null) {
			// Only the first caller's context is kept; contexts passed on later calls are ignored.
			sInstance = new ToastUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	public void makeText(int resId) {
		makeText(resId, Toast.LENGTH_SHORT);
	}

	public void makeText(final int resId, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(mContext, resId, duration).show();
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, resId, duration).show();
			}
		});
	}
}
