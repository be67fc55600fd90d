/*
 * Fetches a Weibo user's profile from the users/show endpoint on a new background thread using
 * HttpURLConnection. The raw JSON body, or an error, is handed to the RequestListener on the main
 * thread through a Handler. The listener gets exactly one callback per show call.
 */
package com.dorrevik.h5game.sina;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 微博用户信息接口（users/show）
 */
public class UsersAPI {

    private static final String URL_USERS_SHOW = "https://api.weibo.com/2/users/show.json";

    private final String mAppKey;
    private final Oauth2AccessToken mAccessToken;
    /**
     * Bound to the main looper, so callbacks reach the UI thread whichever thread built this
     * object.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mAppKey = appKey;
        mAccessToken = accessToken;
    }

    /**
     * 在子线程中请求用户信息，结果在主线程回调
     */
    public void show(long uid, final RequestListener listener) {
        // The URL is built on the calling thread, and the Uri builder encodes each query value;
        // mAccessToken must be non-null here.
        final String url = Uri.parse(URL_USERS_SHOW).buildUpon()
                .appendQueryParameter("uid", String.valueOf(uid))
                .appendQueryParameter("access_token", mAccessToken.getToken())
                .appendQueryParameter("source", mAppKey)
                .build().toString();
        // Every call starts its own thread, and nothing is kept that could cancel it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and reading each time out after 15 s; a timeout ends up in the
                    // catch and is reported through fail.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    int code = conn.getResponseCode();
                    // Any status other than 200 is reported as a message such as "HTTP 404"
                    // without reading the body; the finally block still disconnects.
                    if (code != HttpURLConnection.HTTP_OK) {
                        fail(listener, "HTTP " + code);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // Copies the stream in 4 KB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    final String body = out.toString("UTF-8");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(body);
                        }
                    });
                } catch (Exception e) {
                    // Every exception, including I/O and timeout errors, is passed on as its
                    // toString text.
                    fail(listener, e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Wraps the message in a WeiboException and delivers it on the main thread, matching how
     * successful results arrive.
     */
    private void fail(final RequestListener listener, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException(message));
            }
        });
    }
}
