package com.dorrevik.libcore.bitmap.decorator;

import android.graphics.Bitmap;

/**
 * 图片修饰器：图片解码后、缓存和显示之前对其加工
 */
public interface BitmapDecorator {

	/**
	 * @return 修饰后的图片
	 */
	Bitmap decorate(Bitmap src);
}
