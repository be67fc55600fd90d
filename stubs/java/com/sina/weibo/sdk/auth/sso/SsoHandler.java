/*
 * Stand-in for the Sina Weibo SDK's SsoHandler. authorize starts the Weibo client's SSO page for a
 * result (request code 32973), as the real SDK does; the identity is whatever the host delivers in
 * the result Intent, handed back through authorizeCallBack.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    private static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        Intent intent = new Intent();
        intent.setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity");
        intent.putExtra("appKey", mAuthInfo.getAppKey());
        intent.putExtra("redirectUri", mAuthInfo.getRedirectUrl());
        intent.putExtra("scope", mAuthInfo.getScope());
        intent.putExtra("packagename", mAuthInfo.getPackageName());
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
        } catch (ActivityNotFoundException e) {
            // When no Weibo client takes the intent, this stub reports a WeiboException, unlike
            // the Weibo SDK, whose SsoHandler falls back to web authorization in that case.
            listener.onWeiboException(new WeiboException("Weibo client not installed"));
        }
    }

    /**
     * RESULT_OK with extras: the extras to onComplete, unless they carry an error.
     * RESULT_CANCELED: onCancel.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            mListener.onCancel();
            return;
        }
        Bundle extras = data == null ? null : data.getExtras();
        if (resultCode != Activity.RESULT_OK || extras == null) {
            mListener.onWeiboException(new WeiboException("Weibo authorization returned no result"));
            return;
        }
        String error = extras.getString("error");
        if (error == null) {
            mListener.onComplete(new Bundle(extras));
        } else {
            String description = extras.getString("error_description");
            mListener.onWeiboException(new WeiboException(description != null ? error + ": " + description : error));
        }
    }
}
