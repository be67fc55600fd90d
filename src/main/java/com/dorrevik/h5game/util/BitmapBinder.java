package com.dorrevik.h5game.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dorrevik.h5game.widget.DGImageView;
import com.dorrevik.libcore.bitmap.MemoryCache;
import com.dorrevik.libcore.bitmap.decorator.BitmapDecorator;
import com.dorrevik.libcore.bitmap.decorator.PercentRoundCornerDecorator;
import com.dorrevik.libcore.bitmap.decorator.RoundCornerDecorator;

import java.io.File;

/**
 * 提供显示图片的帮助类。
 */
public class BitmapBinder {
    /**
     * Created lazily on first use and then shared. The null check is repeated under sLock so only
     * one loader is built.
     */
    private static ImageLoader sImageLoader;
    /**
     * BitmapBinder锁
     * */
    private final static Object sLock = new Object();

    /**
     *
     * @param context
     *            上下文
     * @return 单例{@link ImageLoader}
     */
    public final static ImageLoader getImageLoader(Context context) {
        if (sImageLoader != null) {
            return sImageLoader;
        }

        synchronized (sLock) {
            if (sImageLoader == null) {
                // 清除老的图片缓存
                File oldCacheFile = new File(context.getCacheDir(), ".images");
                FileUtil.deleteFile(oldCacheFile);

                // 创建新的图片缓存
                RequestQueue rQueue = Volley.newImageRequestQueue(context, ".newimages", 20 * 1024 * 1024);
                final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                // 计算最适缓存大小
                int curMaxMemory = activityManager.getMemoryClass() / 16;

                if (curMaxMemory < 5) {
                    curMaxMemory = 5;
                } else if (curMaxMemory > 10) {
                    curMaxMemory = 10;
                }

                MemoryCache memoryCache = new MemoryCache(curMaxMemory * 1024 * 1024);
                sImageLoader = new ImageLoader(rQueue, memoryCache);
            }
        }

        return sImageLoader;
    }

    /**
     * 绑定网络图片
     *
     * @param context
     *            上下文
     * @param view
     *            附着图片的View
     * @param imageUrl
     *            图片来源路径
     * @param decorator
     * @param defImageId
     *            默认图片
     */
    public static void bindNetImage(Context context, DGImageView view, String imageUrl, BitmapDecorator decorator, int defImageId) {
        ImageLoader imageLoader = getImageLoader(context);
        // Drops the view's previous image and cache so a reused view does not show the old picture
        // while the new one loads.
        view.clear();
        view.clearCache();
        view.setDefaultImageResId(defImageId);
        view.setErrorImageResId(defImageId);
        view.setBitmapDecorator(decorator);
        view.setImageUrl(imageUrl, imageLoader);

    }

    /**
     * 绑定带有圆角百分比图片
     * @param context   context
     * @param view          DGImageView
     * @param imageUrl    图片url
     * @param defImageId  默认图
     * @param roundPercent 圆角像素百分比
     */
    public static void bindRoundPercentImage(Context context, DGImageView view, String imageUrl, int defImageId, float roundPercent){
        ImageLoader imageLoader = getImageLoader(context);
        view.setDefaultImageResId(defImageId);
        view.setErrorImageResId(defImageId);
        // A null or empty path shows the default image and starts no request.
        if (!TextUtils.isEmpty(imageUrl)){
            PercentRoundCornerDecorator decorator = new PercentRoundCornerDecorator();
            decorator.setRoundPercent(roundPercent);
            view.setBitmapDecorator(decorator);
            view.setImageUrl(imageUrl, imageLoader);
        }else {
            view.setImageResource(defImageId);
            view.clear();
        }
    }

    /**
     * 加载图片
     *
     * @param context
     *            上下文
     * @param imageUrl
     *            图片来源路径
     * @param maxHeight
     *            最大高度
     * @param maxWidth
     *            最大宽度
     * @param defImageId
     *            默认图片
     * @param listener
     *            监听器
     * @param isRoundCorner
     *            是不是需要圆角
     * */
    public static ImageLoader.ImageContainer bindImage(Context context, String imageUrl, int maxHeight, int maxWidth, int defImageId, ImageLoader.ImageListener listener, boolean isRoundCorner, boolean autoLoad) {
        // The loader takes width before height, the reverse of this method's parameter order.
        return getImageLoader(context).get(imageUrl, listener, maxWidth, maxHeight, isRoundCorner ? RoundCornerDecorator.getInstance() : null);
    }
}
