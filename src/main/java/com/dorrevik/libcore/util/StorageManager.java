/*
 * Picks a storage root: shared external storage when mounted, otherwise app-specific external
 * storage, otherwise internal files.
 */
package com.dorrevik.libcore.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 外置存储
 */
public class StorageManager {

	/**
	 * 外置存储根目录；不可用时退回应用自己的外部文件目录或内部目录
	 */
	public static File getExternalStorageDirectory(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory();
		}
		// Returns null when that storage is unavailable.
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}
}
