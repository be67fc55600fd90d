/*
 * Persists an authorization result as strings in one private SharedPreferences file: access token,
 * expiry in seconds, auth time in epoch milliseconds, openid, user name and nickname. It also
 * answers whether the stored token is still valid. A single instance holds the preferences and one
 * shared editor, and each save commits at once. Writers fill a QZoneInfoEntiy and pass it to
 * saveAuthorizeDatas, while readers get a partial entity back or ask for validity and the display
 * name. clearDatas wipes the file.
 */
package com.dorrevik.sharesdk.qzone;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class QZoneDB {
    private static final String QZONE_ACCESS_TOKEN = "qzone_access_token";
    private static final String QZONE_EXPIRES_IN = "qzone_expires_in";
    private static final String AUTH_TIME = "auth_time";
    private static final String QZONE_OPENID = "qzone_openid";
    private static final String QZONE_USERNAME = "qzone_user_name";
    private static final String QZONE_NICKNAME = "qzone_user_nick";

    /**
     * Created on the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static QZoneDB mInstance;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private QZoneDB(Context context) {
        init(context);
    }

    /**
     * Runs only from the constructor; if getSharedPreferences throws, the exception is printed and
     * both fields stay null.
     */
    private void init(Context context) {
        if (preferences == null || editor == null) {
            try {
                preferences = context.getSharedPreferences("qzone_sharePreference_file", Context.MODE_PRIVATE);
                editor = preferences.edit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static QZoneDB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QZoneDB(context);
        }
        return mInstance;
    }

    /**
     * Each field goes through saveString, so a null or empty value is skipped and the value stored
     * before stays in place rather than being erased; each non-empty field costs one commit.
     */
    public void saveAuthorizeDatas(QZoneInfoEntiy info) {
        saveString(QZONE_ACCESS_TOKEN, info.getAccessToken());
        saveString(QZONE_EXPIRES_IN, info.getExpiresIn());
        saveString(AUTH_TIME, info.getAuthTime());
        saveString(QZONE_OPENID, info.getOpenId());
        saveString(QZONE_USERNAME, info.getUserName());
        saveString(QZONE_NICKNAME, info.getNickName());
    }

    /**
     * Fills only the token, expiry and openid; user name, nickname and auth time stay null in the
     * returned entity, and keys never saved come back null.
     */
    public QZoneInfoEntiy readAuthorizeDatas() {
        QZoneInfoEntiy info = new QZoneInfoEntiy();
        info.setAccessToken(getString(QZONE_ACCESS_TOKEN, null));
        info.setExpiresIn(getString(QZONE_EXPIRES_IN, null));
        info.setOpenId(getString(QZONE_OPENID, null));
        return info;
    }

    /**
     * Valid when a token is stored and less time than the expiry has passed since the auth time.
     * The expiry is in seconds and the auth time in milliseconds, hence the factor 1000: with
     * auth_time 1000000 and expires_in 60 the check holds while now is below 1060000. A missing
     * expiry reads as "0", which makes the window zero and the result false. A non-numeric stored
     * value makes Long.valueOf throw NumberFormatException.
     */
    public boolean isSuccessful() {
        String token = getString(QZONE_ACCESS_TOKEN, null);
        long current = System.currentTimeMillis();
        long start = Long.valueOf(getString(AUTH_TIME, "0"));
        long expiresDuration = Long.valueOf(getString(QZONE_EXPIRES_IN, "0"));
        if (!TextUtils.isEmpty(token) && ((current - start) < 1000 * expiresDuration)) {
            return true;
        }
        return false;
    }

    /**
     * Prefers the nickname and falls back to the user name when the nickname is missing or empty;
     * returns null when neither is stored.
     */
    public String getUserName() {
        String userName = getString(QZONE_NICKNAME, null);
        if (TextUtils.isEmpty(userName)) {
            userName = getString(QZONE_USERNAME, null);
        }
        return userName;
    }

    /**
     * Empty keys or values are ignored instead of written; commit writes synchronously on the
     * calling thread.
     */
    private void saveString(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        editor.putString(key, value);
        editor.commit();
    }

    private String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Removes every key in the preferences file, so isSuccessful returns false afterwards.
     */
    public void clearDatas() {
        editor.clear();
        editor.commit();
    }

    /**
     * Holder passed between the network code and storage; every value, times included, is kept as
     * a string.
     */
    public static class QZoneInfoEntiy {
        private String accessToken;
        private String openId;
        private String expiresIn;
        private String userName;
        private String nickName;
        private String authTime;

        public String getOpenId() {
            return openId;
        }

        public void setOpenId(String openId) {
            this.openId = openId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(String expiresIn) {
            this.expiresIn = expiresIn;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getAuthTime() {
            return authTime;
        }

        public void setAuthTime(String authTime) {
            this.authTime = authTime;
        }
    }
}
