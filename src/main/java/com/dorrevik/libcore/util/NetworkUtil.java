/*
 * Answers connectivity questions from the active network that ConnectivityManager reports. A
 * missing service or no active network counts as not connected.
 */
package com.dorrevik.libcore.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前是否使用移动数据网络
	 */
	public static boolean isMobileNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Wi-Fi or any other non-mobile type returns false even when connected.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
