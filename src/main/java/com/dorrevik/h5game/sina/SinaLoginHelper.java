/*
 * Runs a Weibo login through SSO. loginWithSina starts authorization, and AuthListener parses the
 * returned bundle into a token. If the token is valid, it fetches the user profile by uid, builds
 * a signed login URL the same way as the QQ flow, and passes it to ThirdPartLoginHelper.
 * Afterwards it stores the nickname, token, uid and remaining lifetime in SinaWeiboDB.
 * activityResult forwards results to the SsoHandler only after setNeedActivityResult(true), so the
 * host activity must set that flag and call activityResult from its own result callback.
 */
package com.dorrevik.h5game.sina;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorrevik.accountshare.UriHelper;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.login.ThirdPartLoginHelper;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.util.Utils;
import com.dorrevik.sharesdk.platform.datas.SinaWeiboDB;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaLoginHelper {

    private Activity mContext;
    private int mAction;
    private String sinaAppId = "YOUR_SINA_APP_ID";

    private AuthInfo mAuthInfo;

    private SsoHandler mSsoHandler;

    /**
     * Defaults to false, so activityResult ignores every call until this flag is set to true.
     */
    private boolean mNeedActivityResult;

    public SinaLoginHelper(Activity context, int action) {
        mContext = context;
        mAction = action;
        mAuthInfo = new AuthInfo(context, sinaAppId, "http://www.sina.com/dorrevikAth", null);
        mSsoHandler = new SsoHandler(context, mAuthInfo);
    }

    /**
     * Set by AuthListener.onComplete and read again after the profile arrives, so the token and
     * its expiry can be saved.
     */
    private Oauth2AccessToken mAccessToken;

    public void loginWithSina() {
        mSsoHandler.authorize(new AuthListener());
    }

    public void setNeedActivityResult(boolean needActivityResult) {
        mNeedActivityResult = needActivityResult;
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        if (mNeedActivityResult && mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                UsersAPI usersAPI = new UsersAPI(mContext, sinaAppId, mAccessToken);
                // The uid comes from the auth bundle. A missing or non-numeric value throws
                // NumberFormatException, which this method does not catch.
                long uid = Long.parseLong(values.getString("uid"));
                usersAPI.show(uid, new RequestListener() {
                    @Override
                    public void onComplete(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String nick = "";
                            String gender = "";
                            if (jsonObject.has("screen_name")) {
                                nick = jsonObject.getString("screen_name");
                            }
                            if (jsonObject.has("gender")) {
                                gender = jsonObject.getString("gender");
                            }
                            String cid = Utils.getChn(mContext);
                            String ss = H5GameApplication.get().getSS();
                            String version = H5GameApplication.get().getVersionCode();
                            String pf = "1";
                            String appid = "YOUR_APP_ID";
                            String sov = DatabaseUtil.getVersion();
                            String di = DatabaseUtil.hashDeviceInfo(mContext);
                            // The openid here is the profile's "idstr". If it is absent, getString
                            // throws and the catch below skips both the login and the save.
                            String openId = jsonObject.getString("idstr");
                            String parsig = DatabaseUtil.signParam(version, cid, ss, pf, appid, sov, di, openId);
                            String uriStr = UriHelper.getSinaLoginUri(mContext, version, openId, nick, gender, parsig);
                            Uri uri = Uri.parse(uriStr);
                            Uri.Builder builder = uri.buildUpon();
                            UriHelper.appendCommonParams(mContext, builder, cid, version, ss);
                            // Saving runs only after the login has started, and only if nothing
                            // earlier in this block threw.
                            new ThirdPartLoginHelper(mContext, builder.toString(), mAction).login();
                            // Example: an expiry 7,200,000 ms after the current time is stored as
                            // 7200.
                            SinaWeiboDB db = SinaWeiboDB.getInstance(mContext.getApplicationContext());
                            // saveThirdLoginData takes seconds from now; getExpiresTime is an absolute time in ms.
                            db.saveThirdLoginData(nick, mAccessToken.getToken(), mAccessToken.getUid(), (mAccessToken
                                    .getExpiresTime() - System.currentTimeMillis()) / 1000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onWeiboException(WeiboException e) {
                        e.printStackTrace();
                    }
                });

            } else {
                // An invalid session shows the bundle's "code" value directly as the toast text.
                String code = values.getString("code");
                ToastUtil.getInstance(mContext).makeText(code);
            }
        }

        @Override
        public void onCancel() {
            ToastUtil.getInstance(mContext).makeText(R.string.dcn_login_cancel);
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // The exception message is appended to a fixed English prefix for the toast.
            ToastUtil.getInstance(mContext).makeText("Weibo Auth exception :" + e.getMessage());
        }
    }
}
