/*
 * Rounds corners with a fixed 12 px radius through a shared singleton. The static round is also
 * used by the percent-based decorator.
 */
package com.dorrevik.libcore.bitmap.decorator;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 固定圆角（像素）的修饰器
 */
public class RoundCornerDecorator implements BitmapDecorator {

	private static final float RADIUS = 12f;

	private static final RoundCornerDecorator sInstance = new RoundCornerDecorator();

	public static RoundCornerDecorator getInstance() {
		return sInstance;
	}

	@Override
	public Bitmap decorate(Bitmap src) {
		return round(src, RADIUS);
	}

	/**
	 * 以给定半径为图片切圆角
	 */
	static Bitmap round(Bitmap src, float radius) {
		if (src == null) {
			return null;
		}
		// The output is always ARGB_8888, so the cut-off corners stay transparent whatever the
		// source's config.
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shader rectangle matches the source size, so pixels map one to one and CLAMP never
		// has to extend past the edges.
		paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// Anti-aliasing on the paint smooths the curved edges.
		new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
		return out;
	}
}
