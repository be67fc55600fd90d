/*
 * Small helpers for the account module: MD5 in lowercase hex, toasts, a network check that warns
 * the user, phone-number format checks, a global double-tap guard, recursive file deletion and
 * size conversion.
 */
package com.dorrevik.accountshare.core;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import com.dorrevik.libcore.util.NetworkUtil;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 帐号模块的通用工具
 */
public class Util {

	/**
	 * Matches exactly 11 digits where the first is 1 and the second is 3 to 9; a number starting
	 * with "12" or having 10 digits fails.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	/** 两次点击的最小间隔（毫秒） */
	private static final long DOUBLE_CLICK_INTERVAL = 800;

	/**
	 * Time of the previous isFastDoubleClick call, shared across the whole process; 0 means no
	 * call yet.
	 */
	private static long sLastClickTime;

	public static String md5(String str) {
		return MD5Util.encode(str, false);
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static boolean hasConnectedNetwork(Context context) {
		return NetworkUtil.isNetworkConnected(context);
	}

	/**
	 * 检查网络，无网络时提示
	 */
	public static boolean checkNet(Context context) {
		if (hasConnectedNetwork(context)) {
			return true;
		}
		showToast(context, "网络连接不可用，请检查网络设置");
		return false;
	}

	public static boolean isPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	/**
	 * Uses elapsedRealtime, so changes to the wall clock have no effect. The first call is never
	 * fast, and every call resets the timestamp, so taps 700 ms apart keep returning true.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		boolean fast = sLastClickTime != 0 && now - sLastClickTime < DOUBLE_CLICK_INTERVAL;
		sLastClickTime = now;
		return fast;
	}

	/**
	 * Deletes depth-first: children go before their parent, so the directory is already empty when
	 * it is deleted. A null result from listFiles is skipped, and deletion failures are not
	 * reported.
	 */
	public static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * 设计尺寸（dp）转为像素
	 */
	public static int dpToPx(Context context, int size) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so
		// the result is 5.
		return (int) (size * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 文字大小（sp），供 TextView.setTextSize 使用
	 */
	public static float getTextSize(Context context, int size) {
		// Returns size unchanged, since setTextSize(float) already treats the value as sp.
		return size;
	}
}
