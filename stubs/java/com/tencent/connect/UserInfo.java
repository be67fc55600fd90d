/*
 * Stand-in for the Tencent (QQ) open SDK's UserInfo: answers get_user_info with the profile
 * (nickname, gender) that the login result for this token carried (see Tencent).
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(IUiListener listener) {
        // Answers synchronously from the kept login profile, where the QQ SDK queries its server.
        JSONObject profile = mToken.isSessionValid() ? QQToken.profileOf(mToken.getAccessToken()) : null;
        if (profile == null) {
            listener.onError(new UiError(100030, "no valid session for this token", null));
        } else {
            listener.onComplete(profile);
        }
    }
}
