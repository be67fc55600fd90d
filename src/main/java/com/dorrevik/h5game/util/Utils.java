/*
 * Device and app helpers: channel ID, device identifiers and a check code, ID-number validation, a
 * 500 ms click guard, checks that an intent can be handled, clipboard copy and opening a QQ group
 * link.
 */
package com.dorrevik.h5game.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorrevik.accountshare.core.MD5Util;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.constant.KeyConstant;

/**
 * 常用工具
 */
public class Utils {
	private static long sLastClickTime;

	/**
	 * 渠道号：保存过的渠道号，否则为Constant.CHANNEL_ID
	 */
	public static String getChn(Context context) {
		return PreferenceUtil.getInstance(context).getString(KeyConstant.KEY_CHN, Constant.CHANNEL_ID);
	}

	/**
	 * 系统是否有“有权查看使用情况的应用”设置项
	 */
	public static boolean hasUseaccessOption(Context context) {
		// Needs API 21 or higher and an activity that answers the usage-access settings intent.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isIntentAvailable(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
	}

	/**
	 * 身份证号校验：18位（末位为ISO 7064 MOD 11-2校验码）或15位旧号
	 */
	public static boolean isIdCard(String idCard) {
		// Month 01–12, day 01–31 and a three-digit sequence number; the day is not checked against
		// the month.
		String date = "(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}";
		// Fifteen digits: 8 digits for region and two-digit year, then the date block.
		if (idCard.matches("\\d{8}" + date)) {
			return true;
		}
		// Eighteen digits: region, a four-digit year starting 18, 19 or 20, the date block, and a
		// final check character of a digit, X or x.
		if (!idCard.matches("\\d{6}(18|19|20)\\d{2}" + date + "[\\dXx]")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// The weight (2^(17-i)) mod 11 runs 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4,
			// 2.
			sum += (idCard.charAt(i) - '0') * ((1 << (17 - i)) % 11);
		}
		// The remainder indexes the check table: 0 expects '1' and 2 expects 'X'; a lowercase x is
		// accepted.
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
	}

	/**
	 * 取不到IMEI时使用的设备标识：ANDROID_ID，没有时用设备指纹的MD5
	 */
	public static String replaceImei(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// With no ANDROID_ID, the fingerprint and serial are joined and hashed into a 32-character
		// lowercase hex string.
		return TextUtils.isEmpty(id) ? MD5Util.encode(Build.FINGERPRINT + Build.SERIAL, false) : id;
	}

	/**
	 * 设备型号
	 */
	public static String getDev() {
		return Build.MODEL;
	}

	/**
	 * 校验码：设备标识与版本名的MD5
	 */
	public static String getVerifyCode(String imei, String versionName) {
		// Joins the two strings with no separator before hashing, so changing either one changes
		// the code.
		return MD5Util.encode(imei + versionName, false);
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			// Returns "" for a null address or any failure, never null.
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 500毫秒内的重复点击返回true
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		// Uses the wall clock. The first call is never fast because the stored time starts at 0,
		// and every call resets the timestamp.
		boolean fast = now - sLastClickTime < 500;
		sLastClickTime = now;
		return fast;
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is what
		// startActivity requires.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) H5GameApplication.get().getSystemService(Context.CLIPBOARD_SERVICE);
		// Uses the application object, so this works without a Context argument; the clip's label
		// is null.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * 用QQ打开加群链接（mqqopensdkapi:），未安装QQ时提示
	 */
	public static boolean joinQQGroupWithUri(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			// NEW_TASK is added only for a non-Activity context, where startActivity needs it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			// Any failure to start, including no app handling the Uri, shows the not-installed
			// toast and returns false.
			ToastUtil.getInstance(context).makeText(R.string.qq_not_install);
			return false;
		}
	}
}
