/*
 * Draws a light grey dashed line through the middle of the view. The line is vertical when the
 * lineOrientation attribute is "vertical" and horizontal otherwise, including when the attribute
 * is absent.
 */
package com.dorrevik.h5game.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.dorrevik.h5game.R;

public class DashedLine extends View {
	private String orientation; // 方向

	public DashedLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.line);
		orientation = typedArray.getString(R.styleable.line_lineOrientation);
		typedArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffC8C8C8);

		Path path = new Path();
		// Integer division puts the line on the centre pixel, rounding down for odd sizes.
		if ("vertical".equals(orientation)) {
			path.moveTo(getWidth() / 2, 0);
			path.lineTo((getWidth() / 2), getHeight());
		} else {
			path.moveTo(0, getHeight() / 2);
			path.lineTo(getWidth(), getHeight() / 2);
		}
		// Intervals alternate 6 pixels drawn and 10 skipped, with the pattern shifted by a phase
		// of 1.
		PathEffect effects = new DashPathEffect(new float[] { 6, 10, 6, 10 }, 1);
		paint.setPathEffect(effects);
		canvas.drawPath(path, paint);
	}
}
