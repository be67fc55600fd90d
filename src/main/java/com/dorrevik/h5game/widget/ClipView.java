/*
 * Draws a crop overlay: a square window whose side is the view width minus 50 pixels on each side,
 * centred vertically, with everything outside it dimmed by a translucent black fill and the square
 * outlined in white. All geometry is recomputed in onDraw from the current width and height, so
 * the overlay follows any resize.
 */
package com.dorrevik.h5game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * <b>题目</b>：继承自View的自定义类，用于裁剪视图
 */
public class ClipView extends View {

    /**
     * <b>概要</b>：距离边宽
     */
    public static final int BORDERDISTANCE = 50;
    /**
     * One Paint shared by all drawing; onDraw sets its colour before each dimmed band and then
     * switches it to white with a 2-pixel stroke for the outline.
     */
    private Paint mPaint;

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        //裁剪框边长
        int rectWidth = viewWidth - BORDERDISTANCE-BORDERDISTANCE;

        // 上  
        mPaint.setColor(0xaa000000);
        // The top band ends where the square begins. For a 1080×1920 view, rectWidth is 980 and
        // the square spans y=470 to y=1450, so this band covers y 0–470.
        canvas.drawRect(0, 0,
                viewWidth, (viewHeight - rectWidth) / 2, mPaint);
        // 下  
        mPaint.setColor(0xaa000000);
        canvas.drawRect(0, (viewHeight + rectWidth) / 2, viewWidth,
                viewHeight, mPaint);
        //左  
        mPaint.setColor(0xaa000000);
        canvas.drawRect(0, (viewHeight - rectWidth) / 2, BORDERDISTANCE,
                (viewHeight + rectWidth) / 2, mPaint);
        //右  
        mPaint.setColor(0xaa000000);
        // The right band starts at BORDERDISTANCE + rectWidth, which equals viewWidth -
        // BORDERDISTANCE, the square's right edge.
        canvas.drawRect(BORDERDISTANCE+rectWidth, (viewHeight - rectWidth) / 2,
                viewWidth, (viewHeight + rectWidth) / 2, mPaint);


        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        // 上
        canvas.drawLine(BORDERDISTANCE,  (viewHeight - rectWidth) / 2,
                viewWidth - BORDERDISTANCE, (viewHeight - rectWidth) / 2,mPaint);
        //下
        canvas.drawLine(BORDERDISTANCE,  (viewHeight + rectWidth) / 2,
                viewWidth - BORDERDISTANCE, (viewHeight + rectWidth) / 2,mPaint);
        //左
        canvas.drawLine(BORDERDISTANCE,  (viewHeight - rectWidth) / 2,
                BORDERDISTANCE, (viewHeight+ rectWidth) / 2,mPaint);
        //右
        canvas.drawLine(viewWidth-BORDERDISTANCE,  (viewHeight - rectWidth) / 2,
                viewWidth-BORDERDISTANCE, (viewHeight+ rectWidth) / 2,mPaint);
    }
}
