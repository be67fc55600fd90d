/*
 * Stand-in for the WeChat SDK's IWXAPI (implemented in WXAPIFactory).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * Lacks methods of the WeChat SDK's IWXAPI, such as openWXApp and unregisterApp.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
