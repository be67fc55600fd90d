/*
 * File helpers: the native library directory, loading a .so file that exists, existence checks,
 * recursive deletion, turning a Uri into a file path, and the storage root.
 */
package com.dorrevik.h5game.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dorrevik.accountshare.core.Util;
import com.dorrevik.libcore.util.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件相关的工具
 */
public class FileUtil {

	/**
	 * 应用的so库目录
	 */
	public static String getNativeLibraryDir(Context context) {
		return context.getApplicationInfo().nativeLibraryDir;
	}

	/**
	 * 加载动态库，文件不存在或加载失败时忽略
	 */
	public static void loadSoFile(Context context, String absPath) {
		if (!checkExist(absPath)) {
			return;
		}
		try {
			// System.load reports failure as an Error, not an Exception, so Throwable is caught;
			// the failure is only logged.
			System.load(absPath);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static boolean checkExist(String path) {
		// A null or empty path returns false without touching the file system.
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	/**
	 * 删除文件，目录则连同其内容一起删除
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		Util.deleteFile(file);
		// Returns true only if the file is gone after the recursive delete, since Util.deleteFile
		// reports nothing.
		return !file.exists();
	}

	/**
	 * Uri对应的文件路径：file直接取路径；content先查_data列，没有时复制到缓存目录
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			// A file Uri already holds the path, so no lookup is needed.
			return uri.getPath();
		}
		try {
			Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				try {
					// Uses the _data column only when it is present and non-empty; the cursor is
					// closed either way.
					if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			// 没有_data列
		}
		// The fallback copy uses a fixed prefix plus the Uri's last segment, so picking the same
		// Uri again overwrites the earlier copy.
		File file = new File(context.getCacheDir(), "upload_" + uri.getLastPathSegment());
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned whether or not the copy succeeded; copy errors are only logged.
		return file.getAbsolutePath();
	}

	/**
	 * SD卡根目录，不可用时退回应用目录，不为null
	 */
	public static File getSDRootDir(Context context) {
		return StorageManager.getExternalStorageDirectory(context);
	}
}
