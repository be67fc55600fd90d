/*
 * Screen helpers: converting dp to pixels, and reading the status-bar height from system
 * resources.
 */
package com.dorrevik.h5game.util;

import android.content.Context;
import android.content.res.Resources;

import com.dorrevik.h5game.H5GameApplication;

/**
 * 屏幕相关的工具
 */
public class ScreenUtil {

	public static int dip2px(Context context, float dpValue) {
		// Rounds to the nearest pixel, so 3 dp at density 1.5 gives 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 状态栏高度（像素），同时保存到H5GameApplication.STATUSBAR_HEIGHT
	 */
	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// Returns 0 when the system dimension is not found. Only a positive height is stored in
		// STATUSBAR_HEIGHT, so a failed lookup keeps the earlier value.
		int height = id > 0 ? res.getDimensionPixelSize(id) : 0;
		if (height > 0) {
			H5GameApplication.STATUSBAR_HEIGHT = height;
		}
		return height;
	}
}
