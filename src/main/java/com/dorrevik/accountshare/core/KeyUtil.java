/*
 * Produces one identifying key per device and caches it in a static field. It tries the telephony
 * device ID, then the subscriber ID, then the first line of a key file in the SDK folder of
 * external storage. As a last resort it generates a random UUID and writes it to that file, so
 * later runs can read it back.
 */
package com.dorrevik.accountshare.core;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dorrevik.libcore.util.StorageManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class KeyUtil {
	public static final String SDK_DIR_NAME = "/dorrevik/SDK3.1/";
	public static final String SDK_FILE_NAME = "key.dorrevik";

	private static String KEY;

	public static String getKey(Context context) {
		if (!TextUtils.isEmpty(KEY)) {
			return KEY;
		}
		try {
			// Any exception, such as a missing permission, is only printed, and the next source is
			// tried.
			TelephonyManager telephonymanager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 获取 DeviceId
			KEY = telephonymanager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(KEY)) {
			return KEY;
		}

		try {
			TelephonyManager telephonymanager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			KEY = telephonymanager.getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(KEY)) {
			return KEY;
		}
		File keyDir = new File(StorageManager.getExternalStorageDirectory(context)
				.getAbsolutePath() + SDK_DIR_NAME);
		if (!keyDir.exists()) {
			keyDir.mkdirs();
		}
		File keyFile = new File(keyDir,SDK_FILE_NAME);
		FileReader fr = null;
		BufferedReader in = null;
		if (keyFile.exists()) {
			try {
				fr = new FileReader(keyFile);
				in = new BufferedReader(fr);
				// Only the first line is read; an empty file falls through to a new UUID.
				KEY = in.readLine();
			} catch (Exception e) {

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
					}
				}
			}
		}
		if (!TextUtils.isEmpty(KEY)) {
			return KEY;
		}
		// 根据UUID生成
		UUID uuid = UUID.randomUUID();
		KEY = uuid.toString();
		if (keyFile.exists()) {
			Util.deleteFile(keyFile);
		}
		try {
			keyFile.createNewFile();
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(keyFile));
				writer.write(KEY);
			} catch (Exception e) {

			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (IOException e1) {
		}

		return KEY;
	}

}
