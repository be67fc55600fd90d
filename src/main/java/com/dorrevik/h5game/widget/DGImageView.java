/*
 * A Volley NetworkImageView that, after its own completion handling, tells an optional listener
 * that a request finished and passes the bitmap along. With no listener set, it behaves like the
 * plain parent view.
 */
package com.dorrevik.h5game.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 图片加载完成后可回调通知的网络图片控件
 */
public class DGImageView extends NetworkImageView{
/*
 * 图片加载完毕
 * */
    private ImageLoadCompletedListener mImageLoadCompletedListener;


    public void setImageLoadCompletedListener(ImageLoadCompletedListener imageLoadCompletedListener){
        mImageLoadCompletedListener = imageLoadCompletedListener;
    }

    public interface  ImageLoadCompletedListener{
        void onLoadCompleted(DGImageView view,Bitmap bitmap);
    }



    public DGImageView(Context context) {
        super(context);
    }

    public DGImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parent's handling runs first, so the listener sees the view after it has been updated.
     */
    @Override
    protected void notifyRequestCompleted(Bitmap bitmap) {
        super.notifyRequestCompleted(bitmap);
        if(null != mImageLoadCompletedListener)mImageLoadCompletedListener.onLoadCompleted(DGImageView.this,bitmap);
    }
}
