/*
 * Declares functions implemented in a native library and caches several of their results. The
 * static initializer loads the library on first use of the class, so it always runs before any
 * native call. Each synchronized getter calls its native function on the first request, then
 * returns the value kept in a static field. All the getters share the class lock, so concurrent
 * first calls reach native code once. A null native result is not kept and is fetched again on the
 * next call, and only the version cache can be cleared.
 */
package com.dorrevik.db;

import android.content.Context;

public class DatabaseUtil {
	
	private static String soVersion = null;
	private static String mmcSerial = null;
	private static String sinfo = null;
	private static String deviceInfo = null;
	private static String deviceInfoImei = null;
	private static String deviceInfoAll = null;
	
	static{
		// If the library can't be loaded, UnsatisfiedLinkError aborts class initialisation, and
		// every later use of the class fails.
		System.loadLibrary("dcn_encrypt");
	}
	
	/**
	 * native函数LOAD
	 * */
	public native static void load(String fileName);
	
	/**
	 * native函数UNLOAD
	 * */
	public native static void unload();
	
	/**
	 * 加密函数
	 * */
	public native static String sdkEncrypt(String str);
	
	/**
	 * A null first argument followed by the array resolves to the native signParam(Context,
	 * String...) overload, not back to this method.
	 */
	public static String signParam(String ...values){
		return signParam(null, values);
	}
	
	/**
	 * 参数签名并转换成字符串
	 * */
	public native static String signParam(Context context, String ...values);	

	public static String signParam(Context context, String sdcard, int sort,
			String... args){
		return signParam2(context, sdcard, sort, args);
	}
	
	/**
	 * 参数签名并转换成字符串
	 * */
	public native static String signParam2(Context context, String sdcard, int sort,
			String... args);
	
	/**
	 * 获得Udid
	 * */	
	public native static String getUdid(Context context, String strSdcard);
	
	public native static String getDeviceStats(Context context);
	
	/**
	 * Only the Context of the first call is used; later calls return the cached string.
	 */
	public synchronized static String getSinfo(Context context){
		if (sinfo == null){
			sinfo = getDeviceStats(context);
		}
		return sinfo;
	}  
	
	/**
	 * 获得so 库的版本
	 * */
	public native static String getVersion();
	
	public synchronized static String getSoVersion(){
		if (soVersion == null){
			soVersion = getVersion();
		}
		return soVersion;
	}  
	
	public synchronized static void clearSoVersion(){		
		soVersion = null;
	} 
	
	public native static String hashDeviceInfo(Context context);	
	
	public synchronized static String getDeviceInfo(Context context){
		if(deviceInfo == null){
			deviceInfo = hashDeviceInfo(context);
		}
		return deviceInfo;
	}
	
	public native static String getMMCSerial();	
	
	public synchronized static String getMMC(){
		if(mmcSerial == null){
			mmcSerial = getMMCSerial();
		}
		return mmcSerial;
	}
	
	public native static String hashDeviceInfoWithAll(Context context, String imei, String mac, String mmc);
	
	/**
	 * The cache ignores its arguments: once it is filled, a call with a different imei, mac or mmc
	 * still gets the first hash.
	 */
	public synchronized static String getDeviceInfoWithAll(Context context, String imei, String mac, String mmc){
		if(deviceInfoAll == null){
			deviceInfoAll = hashDeviceInfoWithAll(context, imei, mac, mmc);
		}
		return deviceInfoAll;
	}
	
	public native static String hashDeviceInfoWithImei(Context context, String imei, String mac);
	
	public synchronized static String getDeviceInfoWithImei(Context context, String imei, String mac){
		if(deviceInfoImei == null){
			deviceInfoImei = hashDeviceInfoWithImei(context, imei, mac);
		}
		return deviceInfoImei;
	}
}
