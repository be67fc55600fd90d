/*
 * Static logging helpers over android.util.Log, each writing under its own fixed logcat tag and
 * joining the caller's tag and message with its own separator. A few format arguments with
 * String.format or serialize an object with Gson first. No state is kept; every call writes
 * straight to logcat.
 */
package com.dorrevik.h5game.util;

import android.util.Log;

import com.google.gson.Gson;

import java.net.URLDecoder;

/**
 * V wtf <br/>
 * D 表示调试输出 <br/>
 * I 推送和各个节点的关键日志记录 <br/>
 * W 没事别查 <br/>
 * E 异常抛错 <br/>
 * 
 */

public abstract class LOG {
	public static final boolean DEBUG = true;

	/**
	 * 加入异常捕获
	 * 
	 * @param TAG
	 * @param e
	 */
	public static void Exception(String TAG, Throwable e) {
		Log.e("Exception", TAG + ": \n", e);
	}

	public static void luofan(String TAG, String msg) {
		Log.i("luofan", TAG + "luofan_" + msg);
	}

	/**
	 * 用logcat输出gson，输出前做url解码
	 * 
	 * @param obj
	 */
	public static void logObjGson(Object obj) {
		Gson gson = new Gson();
		// The JSON is URL-decoded before logging, so percent-escapes and '+' in field values print
		// as plain characters; a malformed escape makes decode throw IllegalArgumentException.
		Log.i("gson", "gson=" + URLDecoder.decode(gson.toJson(obj)));
	}

	public static void hj(String TAG, String msg) {
		Log.e("hj", TAG + " " + msg);
	}

	/**
	 * 默认用debug等级
	 * 
	 * @param TAG
	 * @param msg
	 */
	public static void zz(String TAG, String msg) {
		Log.d("zz", TAG + "||||||" + msg);
	}

	/**
	 * 
	 * @param TAG
	 * @param msg
	 * @param loglevel
	 *            三个选项：i;w;e 大小写都行
	 */
	public static void zz(String TAG, String msg, String loglevel) {
		// Matching ignores case, so "I" and "i" both log at info; any other value drops msg and
		// logs only the invalid-level note at error, and a null loglevel throws
		// NullPointerException.
		if (loglevel.equalsIgnoreCase("i")) {
			Log.i("zz", TAG + "||||||" + msg);
		} else if (loglevel.equalsIgnoreCase("w")) {
			Log.w("zz", TAG + "||||||" + msg);
		} else if (loglevel.equalsIgnoreCase("e")) {
			Log.e("zz", TAG + "||||||" + msg);
		} else {
			Log.e("zz", TAG + " invalid loglevel");
		}
	}

	public static void cstdr(String TAG, String msg) {
		Log.i("cstdr", TAG + "~~~~~" + msg);
	}

	/**
	 * 空实现
	 */
	public static void usb(String msg, Object... objs) {
	}

	/**
	 * 空实现
	 */
	public static void usb(String msg, Throwable ex) {
	}

	public static void dev(String tag, String msg) {
		Log.d("DEV", tag + "_" + msg);
	}

	public static void dev(String tag, String msg, Throwable e) {
		Log.d("DEV", tag + "_" + msg, e);
	}

	public static void tagMsg(String tag, String msg, Object... objs) {
		String finalString = msg;
		// Formatting is skipped when no arguments are passed, so tagMsg("T", "100%") logs "100%"
		// as-is instead of throwing from String.format.
		if (objs != null && objs.length > 0) {
			finalString = String.format(msg, objs);
		}
		Log.i(tag, finalString);
	}

	public static void tagE(String tag, Throwable ex, String msg,Object... objs) {
		String finalString = msg;
		if (objs != null && objs.length > 0) {
			finalString = String.format(msg, objs);
		}
		Log.e(tag, finalString);
	}
}
