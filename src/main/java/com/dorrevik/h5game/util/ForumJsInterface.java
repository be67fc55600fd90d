/*
 * Exposes a single doLogin method to page JavaScript through the WebView bridge and passes every
 * call straight to the JsLoginActor given at construction.
 */
package com.dorrevik.h5game.util;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * 
 * 论坛H5接口
 * 
 */
public class ForumJsInterface {

    private Context mContext;
    private JsLoginActor mLoginActor;

    public ForumJsInterface(Context context, JsLoginActor loginActor) {
        mContext = context;
        mLoginActor = loginActor;
    }

    /**
     * 供页面调用登录
     */
    @JavascriptInterface
    public void doLogin() {
        mLoginActor.doLogin();
    }

    public interface JsLoginActor {
        public void doLogin();
    }
}
