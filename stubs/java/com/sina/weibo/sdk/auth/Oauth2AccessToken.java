/*
 * Stand-in for the Sina Weibo SDK's Oauth2AccessToken: the token, uid and absolute expiry time
 * read from the authorization result.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    private String mToken = "";
    private String mUid = "";
    private long mExpiresTime;

    /**
     * Reads access_token, uid and expires_in (seconds from now); null when bundle is null.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mToken = string(bundle, "access_token");
        token.mUid = string(bundle, "uid");
        String expiresIn = string(bundle, "expires_in");
        try {
            long seconds = Long.parseLong(expiresIn);
            token.mExpiresTime = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : 0;
        } catch (NumberFormatException e) {
            token.mExpiresTime = 0;
        }
        return token;
    }

    private static String string(Bundle bundle, String key) {
        Object value = bundle.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** A token is present and, when an expiry is known, not yet expired. */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && (mExpiresTime == 0 || System.currentTimeMillis() < mExpiresTime);
    }

    public String getToken() {
        return mToken;
    }

    public String getUid() {
        return mUid;
    }

    /** Absolute expiry time in milliseconds; 0 when unknown. */
    public long getExpiresTime() {
        return mExpiresTime;
    }
}
