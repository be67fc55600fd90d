/*
 * Stand-in for the Tencent (QQ) open SDK's Tencent class: QQ login and sharing to QQ / QZone.
 *
 * login() starts the QQ app (package com.tencent.mobileqq, action ACTION_LOGIN, extras
 * "client_id" and "scope") for result REQUEST_LOGIN (10100). The host (QQ, or a test) answers
 * the caller's onActivityResult with resultCode RESULT_LOGIN (10101) and an Intent whose String
 * extra KEY_RESPONSE ("key_response") holds the login JSON:
 *   {"ret":0,"access_token":"..","expires_in":"7776000","openid":"..","nickname":"..","gender":".."}
 * handleResultData(intent, listener) parses it and calls onComplete(JSONObject); onCancel() when
 * the intent or the extra is missing; onError(UiError) when it is not JSON or "ret" is not 0.
 * The profile fields come back from UserInfo.getUserInfo for that access token.
 *
 * shareToQQ / shareToQzone start QQ (the share Bundle as extras) for REQUEST_SHARE_QQ (10103) /
 * REQUEST_SHARE_QZONE (10104) from the stand-in's own QQResultActivity, which hands QQ's answer
 * ({"ret":0} on success) to handleResultData(intent, null): a null listener means the latest share's.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.SDK_LOGIN";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SDK_SHARE";
    public static final String KEY_RESPONSE = "key_response";
    public static final int REQUEST_LOGIN = 10100;
    public static final int RESULT_LOGIN = 10101;
    public static final int REQUEST_SHARE_QQ = 10103;
    public static final int REQUEST_SHARE_QZONE = 10104;

    private static IUiListener sShareListener;

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    /**
     * Returns a new instance on every call and ignores context, unlike the QQ SDK, which keeps one
     * shared instance for the app id.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
                .putExtra("client_id", mToken.getAppId()).putExtra("scope", scope);
        start(activity, intent, REQUEST_LOGIN, listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, REQUEST_SHARE_QQ, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, REQUEST_SHARE_QZONE, listener);
    }

    private void share(Activity activity, Bundle params, int requestCode, IUiListener listener) {
        sShareListener = listener;
        Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE)
                .putExtras(params).putExtra("client_id", mToken.getAppId());
        activity.startActivity(new Intent(activity, QQResultActivity.class)
                .putExtra(QQResultActivity.EXTRA_QQ_INTENT, intent)
                .putExtra(QQResultActivity.EXTRA_REQUEST_CODE, requestCode));
    }

    private static void start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Without QQ, login here reports an error, where the QQ SDK falls back to a web login
            // page.
            listener.onError(new UiError(-1, "QQ is not installed", null));
        }
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        if (listener == null) {
            listener = sShareListener;
            sShareListener = null;
            if (listener == null) {
                return;
            }
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (response == null) {
            listener.onCancel();
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "invalid response", response));
            return;
        }
        int ret = json.optInt("ret", 0);
        if (ret != 0) {
            listener.onError(new UiError(ret, json.optString("msg"), response));
            return;
        }
        QQToken.keepProfile(json);
        listener.onComplete(json);
    }

    public void setAccessToken(String token, String expiresIn) {
        mToken.setAccessToken(token, expiresIn);
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }

    public String getOpenId() {
        return mToken.getOpenId();
    }

    public String getAccessToken() {
        return mToken.getAccessToken();
    }

    public QQToken getQQToken() {
        return mToken;
    }
}
