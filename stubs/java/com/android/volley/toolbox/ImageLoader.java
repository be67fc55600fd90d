/*
 * Stand-in for the maker's fork of Volley's ImageLoader (replaces the stock class of the same
 * name; built on stock Volley 1.0.19's RequestQueue and ImageRequest). Only the members the app
 * calls: the loader takes a BitmapDecorator applied to the decoded bitmap before it is cached and
 * delivered, and an ImageContainer can drop its image from the memory and disk caches.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorrevik.libcore.bitmap.decorator.BitmapDecorator;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Delivers each response to its waiting containers straight from the request's listener, and get()
 * never checks which thread calls it; stock Volley's ImageLoader throws an IllegalStateException
 * when get() is called off the main thread, and it batches completed responses and hands them out
 * after a short delay of about 100 ms.
 */
public class ImageLoader {

    private final RequestQueue mRequestQueue;
    private final ImageCache mCache;
    /** Requests in flight by cache key; later gets for the same key join the first request. */
    private final HashMap<String, LinkedList<ImageContainer>> mInFlight =
            new HashMap<String, LinkedList<ImageContainer>>();
    private final HashMap<String, Request<Bitmap>> mRequests = new HashMap<String, Request<Bitmap>>();

    /** Memory cache of decoded (and decorated) bitmaps, keyed by {@link #getCacheKey}. */
    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);

        void removeBitmap(String url);
    }

    public interface ImageListener extends Response.ErrorListener {
        /**
         * Called once at once from get() (isImmediate, bitmap null unless cached) and again on
         * the main thread when the image arrives.
         */
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        mRequestQueue = queue;
        mCache = imageCache;
    }

    public ImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight,
            final BitmapDecorator decorator) {
        final String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight, decorator);
        Bitmap cached = mCache.getBitmap(cacheKey);
        if (cached != null) {
            ImageContainer container = new ImageContainer(cached, requestUrl, cacheKey, null);
            listener.onResponse(container, true);
            return container;
        }
        ImageContainer container = new ImageContainer(null, requestUrl, cacheKey, listener);
        listener.onResponse(container, true);
        synchronized (mInFlight) {
            LinkedList<ImageContainer> waiting = mInFlight.get(cacheKey);
            if (waiting != null) {
                waiting.add(container);
                return container;
            }
            waiting = new LinkedList<ImageContainer>();
            waiting.add(container);
            mInFlight.put(cacheKey, waiting);
        }
        Request<Bitmap> request = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                mCache.putBitmap(cacheKey, response);
                for (ImageContainer c : finish(cacheKey)) {
                    c.mBitmap = response;
                    c.mListener.onResponse(c, false);
                }
            }
        }, maxWidth, maxHeight, ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                for (ImageContainer c : finish(cacheKey)) {
                    c.mListener.onErrorResponse(error);
                }
            }
        }) {
            // Decorates on the network thread, so the memory cache holds the decorated bitmap.
            @Override
            protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                Response<Bitmap> parsed = super.parseNetworkResponse(response);
                if (decorator == null || !parsed.isSuccess() || parsed.result == null) {
                    return parsed;
                }
                return Response.success(decorator.decorate(parsed.result), parsed.cacheEntry);
            }
        };
        synchronized (mInFlight) {
            mRequests.put(cacheKey, request);
        }
        mRequestQueue.add(request);
        return container;
    }

    private LinkedList<ImageContainer> finish(String cacheKey) {
        synchronized (mInFlight) {
            mRequests.remove(cacheKey);
            LinkedList<ImageContainer> waiting = mInFlight.remove(cacheKey);
            return waiting != null ? waiting : new LinkedList<ImageContainer>();
        }
    }

    private static String getCacheKey(String url, int maxWidth, int maxHeight, BitmapDecorator decorator) {
        return "#W" + maxWidth + "#H" + maxHeight + "#D" + decorator + "#" + url;
    }

    public class ImageContainer {
        private Bitmap mBitmap;
        private final ImageListener mListener;
        private final String mCacheKey;
        private final String mRequestUrl;

        public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
            mBitmap = bitmap;
            mRequestUrl = requestUrl;
            mCacheKey = cacheKey;
            mListener = listener;
        }

        /** Stops delivery to this container; the request is cancelled when nobody else waits. */
        public void cancelRequest() {
            if (mListener == null) {
                return;
            }
            synchronized (mInFlight) {
                LinkedList<ImageContainer> waiting = mInFlight.get(mCacheKey);
                if (waiting != null && waiting.remove(this) && waiting.isEmpty()) {
                    mInFlight.remove(mCacheKey);
                    Request<Bitmap> request = mRequests.remove(mCacheKey);
                    if (request != null) {
                        request.cancel();
                    }
                }
            }
        }

        /** Removes this image from the memory cache and the queue's disk cache. */
        public void clearCache() {
            mCache.removeBitmap(mCacheKey);
            if (mRequestUrl != null && mRequestQueue.getCache() != null) {
                mRequestQueue.getCache().remove(mRequestUrl);
            }
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }
    }
}
