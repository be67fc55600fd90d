/*
 * Measures and clears the app's internal cache, files and external cache directories. The
 * constructor's context is used by getCacheSize and clearAllCache, while the individual clean
 * methods take their own context. autoClearCache adds up the three directory trees and clears all
 * of them only when the total reaches 80 MB. Deletion removes files at every depth but leaves the
 * directories in place. getFileSizeString formats a byte count as G, M or K with exactly two
 * decimals.
 */
package com.dorrevik.h5game.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.NumberFormat;

public class CacheUtil {
    private Context mContext;

    public CacheUtil(Context context) {
        this.mContext = context;
    }

    /**
     * 清除本应用内部缓存(/data/data/com.xxx.xxx/cache)
     *
     *
     */
    public void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    /**
     * 清除本应用内部文件夹(/data/data/com.xxx.xxx/files)
     *
     * @param context
     */
    public void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());

    }

    /**
     * 清除本应用外部缓存(/mnt/sdcard/android/data/com.xxx.xxx/cache)
     *
     * @param context
     */
    public void cleanExternalCache(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    /**
     * 清除本应用外部缓存(指定目录)
     *
     * @param filePath
     */
    public void cleanCustomCache(String filePath) {
        deleteFilesByDirectory(new File(filePath));
    }

    /**
     * 获取缓存大小
     *
     * @return
     */
    private long getCacheSize() {
        // With no context the size is 0, so autoClearCache never clears anything.
        if (mContext == null) {
            return 0;
        }
        long cacheSize = 0;
        File cacheDir = mContext.getCacheDir();
        cacheSize += getDirSize(cacheDir);
        cacheDir = mContext.getFilesDir();
        cacheSize += getDirSize(cacheDir);

        // External cache counts only while storage is mounted, which matches the check in
        // cleanExternalCache.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = mContext.getExternalCacheDir();
            cacheSize += getDirSize(cacheDir);
        }
        return cacheSize;
    }

    /**
     * 获取缓存大小(格式化)
     *
     */
    public String getCacheSizeString() {
        return getFileSizeString(getCacheSize());
    }

    /**
     * Recursively adds up the file lengths. A null directory counts as 0.
     */
    private long getDirSize(File dir) {
        if (dir == null) {
            return 0;
        }
        long size = 0;
        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.isDirectory()) {
                size += getDirSize(f);
            } else {
                size += f.length();
            }
        }
        return size;
    }

    /**
     * 缓存清理，缓存大小达到阈值时清除全部缓存
     */
    public void autoClearCache() {
        // The threshold is 83,886,080 bytes.
        if (getCacheSize() < 80 * 1024 * 1024) {
            return;
        }
        clearAllCache();
    }

    /**
     * 清除缓存
     */
    public void clearAllCache() {
        cleanInternalCache(mContext);
        cleanExternalCache(mContext);
        cleanFiles(mContext);
    }

    /**
     * Only regular files are deleted. Subdirectories are emptied but kept, and a missing or
     * non-directory path is ignored.
     */
    private void deleteFilesByDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (File item : directory.listFiles()) {
                if (item.isDirectory()) {
                    deleteFilesByDirectory(item);
                } else {
                    item.delete();
                }
            }
        }
    }

    public static String getFileSizeString(Long fileSize) {
        if (fileSize == null) {
            // A null size is formatted as 0, giving "0.00K".
            fileSize = 0l;
        }
        StringBuilder sb = new StringBuilder();
        // The format follows the default locale, so the decimal separator can be a comma.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);

        // The cutoffs use 1000 instead of 1024 in the middle factor. So 1,050,000,000 bytes passes
        // the first test and shows "0.98G", and 1,030,000 bytes shows "0.98M".
        if (fileSize > 1024 * 1000l * 1024) {
            sb.append(nf.format(fileSize / (1024 * 1024f * 1024))).append("G");
        } else if (fileSize > 1024 * 1000l) {
            sb.append(nf.format(fileSize / (1024 * 1024f))).append("M");
        } else {
            sb.append(nf.format(fileSize / 1024f)).append("K");

        }
        return sb.toString();
    }
}
