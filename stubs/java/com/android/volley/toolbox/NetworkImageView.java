/*
 * Stand-in for the maker's fork of Volley's NetworkImageView (replaces the stock class of the
 * same name). Only the members the app calls: loads its URL through the ImageLoader with an
 * optional BitmapDecorator, can drop its image and cache, and reports each response bitmap
 * through notifyRequestCompleted.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.dorrevik.libcore.bitmap.decorator.BitmapDecorator;

public class NetworkImageView extends ImageView {

    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    private ImageContainer mImageContainer;
    private BitmapDecorator mBitmapDecorator;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Loads the url now if the view has a size, otherwise at the next layout. */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /** Applied to images requested after this call. */
    public void setBitmapDecorator(BitmapDecorator decorator) {
        mBitmapDecorator = decorator;
    }

    /** Forgets the url and any pending request and shows the default image (or none). */
    public void clear() {
        cancel();
        mUrl = null;
        setDefaultImageOrNull();
    }

    /** Drops the current image from the memory and disk caches so the url is fetched again. */
    public void clearCache() {
        if (mImageContainer != null) {
            mImageContainer.clearCache();
            cancel();
        }
    }

    /** Called each time a response bitmap has been set on the view. */
    protected void notifyRequestCompleted(Bitmap bitmap) {
    }

    private void cancel() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        LayoutParams lp = getLayoutParams();
        boolean wrapWidth = lp != null && lp.width == LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = lp != null && lp.height == LayoutParams.WRAP_CONTENT;
        if (getWidth() == 0 && getHeight() == 0 && !(wrapWidth && wrapHeight)) {
            return;
        }
        // Stock Volley's NetworkImageView does more for an empty url: it cancels the pending
        // request and then shows the default image, or none. This stub only cancels and leaves the
        // current image as it is. It also returns here when no ImageLoader is set, while stock
        // Volley's NetworkImageView does not check the loader at all.
        if (TextUtils.isEmpty(mUrl) || mImageLoader == null) {
            // No url: keep whatever image the app set on the view.
            cancel();
            return;
        }
        if (mImageContainer != null) {
            if (mUrl.equals(mImageContainer.getRequestUrl())) {
                return;
            }
            cancel();
            setDefaultImageOrNull();
        }
        int maxWidth = wrapWidth ? 0 : getWidth();
        int maxHeight = wrapHeight ? 0 : getHeight();
        mImageContainer = mImageLoader.get(mUrl, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
            }

            @Override
            public void onResponse(final ImageContainer response, boolean isImmediate) {
                // No layout requests from inside a layout pass: apply the cached image afterwards.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    notifyRequestCompleted(response.getBitmap());
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }
        }, maxWidth, maxHeight, mBitmapDecorator);
    }

    private void setDefaultImageOrNull() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        cancel();
        setImageBitmap(null);
        super.onDetachedFromWindow();
    }
}
