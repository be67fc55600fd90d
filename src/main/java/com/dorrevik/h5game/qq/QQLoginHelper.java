/*
 * Drives a QQ login from authorization to the game's own login URL. loginWithQQ starts Tencent
 * authorization with one shared listener. On a non-empty result that listener first stores the
 * token and openid on mTencent, then fetches the QQ profile and builds a signed login URL from
 * nickname, gender, device and app values, which it hands to ThirdPartLoginHelper with the action
 * given at construction. mTencent is the shared state: the session must be set before
 * updateUserInfo checks it. Null or empty results show a failure toast, while errors and
 * cancellation only dismiss the loading indicator.
 */
package com.dorrevik.h5game.qq;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dorrevik.accountshare.UriHelper;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.login.ThirdPartLoginHelper;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.util.Utils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginHelper {
    public static final String APP_ID = "YOUR_QQ_APP_ID";
    /**
     * Not read here; it is passed unchanged to ThirdPartLoginHelper once the profile arrives.
     */
    private int mAction;

    public Tencent mTencent;
    IUiListener loginListener;
    protected Activity mContext;

    public QQLoginHelper(Activity context, int action) {
        mContext = context;
        // Order matters: initOpenidAndToken must run first, because updateUserInfo tests
        // isSessionValid and reads the openid and QQ token from mTencent.
        loginListener = new BaseUiListener(mContext) {
            @Override
            protected void doComplete(JSONObject values) {
                Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:"+ SystemClock.elapsedRealtime());
                initOpenidAndToken(values);
                updateUserInfo();
            }
        };
        mAction = action;
        mTencent = Tencent.createInstance(APP_ID, context);
    }

    public void loginWithQQ() {
        mTencent.login(mContext, "all", loginListener);
        Log.d("SDKQQAgentPref", "FirstLaunch_SDK:"+ SystemClock.elapsedRealtime());
    }

    /**
     * Returns the same listener that login receives, so a result delivered by another route gets
     * the same token and profile handling.
     */
    public IUiListener getLoginListener() {
        return loginListener;
    }
    /**
     * All three values must be present and non-empty. A missing key makes getString throw, and the
     * exception is swallowed, so the session is left as it was. For example,
     * {"access_token":"abc","expires_in":"3600","openid":""} sets nothing, and updateUserInfo then
     * takes its failure branch.
     */
    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch(Exception e) {
        }
    }
    private void updateUserInfo() {
        // With no valid session no profile request is made, so no login URL is built; the loading
        // is dismissed and the login reported as failed instead.
        if (mTencent != null && mTencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError e) {

                }

                @Override
                public void onComplete(final Object response) {
                    // The profile response is cast directly to JSONObject.
                    JSONObject json = (JSONObject)response;
                    try {
                        String nick = "";
                        String gender = "";
                        // A missing nickname or gender becomes an empty string rather than
                        // stopping the login.
                        if (json.has("nickname")) {
                            nick = json.getString("nickname");
                        }
                        if (json.has("gender")) {
                            gender = json.getString("gender");
                        }
                        String cid = Utils.getChn(mContext);
                        String ss = H5GameApplication.get().getSS();
                        String version = H5GameApplication.get().getVersionCode();
                        String pf  = "1";
                        String appid =  "YOUR_APP_ID";
                        String sov  = DatabaseUtil.getVersion();
                        String di = DatabaseUtil.hashDeviceInfo(mContext);
                        String openId = mTencent.getOpenId();
                        // The signature covers version, channel, ss, pf, appid, sov, device hash
                        // and openid. The same cid, version and ss are appended again as common
                        // parameters below.
                        String parsig = DatabaseUtil.signParam(version, cid, ss, pf, appid, sov, di, openId);

                        String accessToken = mTencent.getAccessToken();
                        String uriStr = UriHelper.getQQLoginUri(mContext, version, openId, nick, gender, parsig, accessToken);
                        Uri uri = Uri.parse(uriStr);
                        Uri.Builder builder = uri.buildUpon();

                        UriHelper.appendCommonParams(mContext, builder, cid, version, ss);

                        // The whole URL, with the common parameters added, goes to
                        // ThirdPartLoginHelper together with the stored action.
                        new ThirdPartLoginHelper(mContext, builder.toString(), mAction).login();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            };
            // The profile request reuses the token set on mTencent by initOpenidAndToken.
            UserInfo info = new UserInfo(mContext, mTencent.getQQToken());
            info.getUserInfo(listener);
        } else {
            QQUtil.dismissLoading();
            ToastUtil.getInstance(mContext).makeText(R.string.dcn_login_failed);
        }
    }
    /**
     * Shared base listener: onComplete rejects a null response or an empty JSON object, then
     * passes the rest to doComplete, which does nothing unless overridden.
     */
    private class BaseUiListener implements IUiListener {
        private Activity context;

        public BaseUiListener(Activity context) {
            this.context = context;
        }

        @Override
        public void onComplete(Object response) {
            if (null == response) {
                ToastUtil.getInstance(context).makeText(R.string.dcn_login_failed);
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            // An empty object such as {} counts as a failed login, the same as a null response.
            if (null != jsonResponse && jsonResponse.length() == 0) {
                ToastUtil.getInstance(context).makeText(R.string.dcn_login_failed);
                return;
            }
            doComplete(jsonResponse);
        }

        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
            // Errors and cancellation only dismiss the loading indicator and show no toast, unlike
            // the empty-response path.
            QQUtil.dismissLoading();
        }

        @Override
        public void onCancel() {
            QQUtil.dismissLoading();
        }
    }
}
