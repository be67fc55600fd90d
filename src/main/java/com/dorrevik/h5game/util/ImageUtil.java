/*
 * Decodes an image file at full resolution with no sampling. A null path returns null without any
 * decode attempt.
 */
package com.dorrevik.h5game.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片读取
 */
public class ImageUtil {

    /**
     * 从文件解码图片；文件不存在或无法解码时返回null
     */
    public static Bitmap readBitMap(String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
