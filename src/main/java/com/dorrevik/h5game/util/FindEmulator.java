/*
 * Guesses whether the app runs on an emulator from static Build fields; one matching property is
 * enough for true.
 */
package com.dorrevik.h5game.util;

import android.content.Context;
import android.os.Build;

/**
 * 模拟器检测
 */
public class FindEmulator {

	/**
	 * 根据设备指纹、型号等判断是否运行在模拟器上
	 */
	public static boolean isEmulator(Context context) {
		// Each clause tests one Build property for a generic, SDK or emulator-style value; the
		// fields are fixed, so the result is the same every call.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| Build.PRODUCT.contains("sdk")
				|| "goldfish".equals(Build.HARDWARE)
				|| "ranchu".equals(Build.HARDWARE);
	}
}
