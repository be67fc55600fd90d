/*
 * Writes error-level log lines, printing a null message as "null".
 */
package com.dorrevik.sharesdk.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
