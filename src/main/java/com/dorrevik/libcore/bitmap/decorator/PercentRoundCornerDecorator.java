/*
 * A shared singleton whose corner radius scales with the image. Because it is shared,
 * setRoundPercent changes the radius for every user.
 */
package com.dorrevik.libcore.bitmap.decorator;

import android.graphics.Bitmap;

/**
 * 圆角半径为短边百分比的修饰器；0.5为圆形
 */
public class PercentRoundCornerDecorator implements BitmapDecorator {

	private static final PercentRoundCornerDecorator sInstance = new PercentRoundCornerDecorator();

	private float mRoundPercent = 0.1f;

	public static PercentRoundCornerDecorator getInstance() {
		return sInstance;
	}

	public void setRoundPercent(float roundPercent) {
		mRoundPercent = roundPercent;
	}

	@Override
	public Bitmap decorate(Bitmap src) {
		if (src == null) {
			return null;
		}
		// Example: a 200x100 image at 0.1 gets a 10 px radius; at 0.5 it gets 50 px, which rounds
		// both short ends fully.
		return RoundCornerDecorator.round(src, mRoundPercent * Math.min(src.getWidth(), src.getHeight()));
	}

	/**
	 * 参与图片缓存键，不同百分比的结果分开缓存
	 */
	@Override
	public String toString() {
		return "PercentRound" + mRoundPercent;
	}
}
