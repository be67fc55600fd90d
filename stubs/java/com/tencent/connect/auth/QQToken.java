/*
 * Stand-in for the Tencent (QQ) open SDK's QQToken: app id, access token, openid and expiry.
 * It also keeps the profile (nickname, gender) that each login result delivered, by access
 * token, for UserInfo.
 */
package com.tencent.connect.auth;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class QQToken {
    private static final Map<String, JSONObject> PROFILES = new HashMap<String, JSONObject>();

    private final String appId;
    private String accessToken;
    private String openId;
    private long expireTime;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** expiresIn: seconds from now. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        try {
            expireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        } catch (NumberFormatException e) {
            expireTime = 0;
        }
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId)
                && System.currentTimeMillis() < expireTime;
    }

    /** Keeps nickname and gender of a login result under its access_token. */
    public static synchronized void keepProfile(JSONObject login) {
        String token = login.optString("access_token");
        if (TextUtils.isEmpty(token)) {
            return;
        }
        JSONObject profile = new JSONObject();
        try {
            profile.put("ret", 0);
            for (String key : new String[] { "nickname", "gender" }) {
                if (login.has(key)) {
                    profile.put(key, login.get(key));
                }
            }
        } catch (JSONException e) {
            return;
        }
        PROFILES.put(token, profile);
    }

    public static synchronized JSONObject profileOf(String accessToken) {
        return accessToken == null ? null : PROFILES.get(accessToken);
    }
}
