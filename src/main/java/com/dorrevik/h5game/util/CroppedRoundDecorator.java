/*
 * BitmapDecorator that turns an image into a round avatar, using one shared instance. The circle's
 * diameter is the shorter side, centred on the image.
 */
package com.dorrevik.h5game.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.dorrevik.libcore.bitmap.decorator.BitmapDecorator;

/**
 * 头像修饰器：取图片中央的正方形并裁成圆形
 */
public class CroppedRoundDecorator implements BitmapDecorator {

    private static CroppedRoundDecorator sInstance;

    public static synchronized CroppedRoundDecorator getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CroppedRoundDecorator();
        }
        return sInstance;
    }

    @Override
    public Bitmap decorate(Bitmap src) {
        return getCroppedRoundBitmap(src);
    }

    /**
     * @return 以短边为直径、居中裁出的圆形图片；src为null时返回null
     */
    public static Bitmap getCroppedRoundBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        // For 300x200 the size is 200; the shader is shifted by (-50, 0), and a circle of radius
        // 100 centred at (100, 100) covers the middle square.
        int size = Math.min(src.getWidth(), src.getHeight());
        // ARGB_8888 keeps the corners outside the circle transparent.
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The circle lies entirely within the shifted source, so CLAMP never stretches edge pixels
        // into view.
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        // Anti-aliasing smooths the circle's edge; the source bitmap is left untouched.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}
