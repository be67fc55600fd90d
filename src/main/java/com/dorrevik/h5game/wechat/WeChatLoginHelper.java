/*
 * The work runs in three stages that share this instance's fields. loginWithWeChat fills mAppId
 * and mAppSecret, subscribes to EventBus and sends the auth request. onEventMainThread then reads
 * those fields from a worker thread, so it needs a prior loginWithWeChat call on the same object.
 * The two blocking HTTP calls run off the main thread, and their results are handed back through
 * runOnUiThread to login or onLoginFailed. Every failed stage ends in a toast, and only the
 * post-code stages also dismiss the loading indicator.
 */
package com.dorrevik.h5game.wechat;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.accountshare.UriHelper;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.login.ThirdPartLoginHelper;
import com.dorrevik.h5game.qq.QQUtil;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.util.Utils;
import com.dorrevik.sharesdk.ShareSDk;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Wraps WeChat login through the WeChat SDK. It sends a SendAuth request with the app id of the
 * share config (assets/ShareSDK.xml, MicroChat), waits for the WeChatLoginEvent that
 * wxapi.WXEntryActivity posts, exchanges the code for the token, openid, unionid and profile, then
 * hands a signed login URL to ThirdPartLoginHelper with the action passed in here.
 */
public class WeChatLoginHelper {
    private static final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";
    private static final String USER_INFO_URL = "https://api.weixin.qq.com/sns/userinfo";
    /**
     * Passed unchanged to ThirdPartLoginHelper; this class never reads it otherwise.
     */
    private int mAction;
    protected Activity mContext;
    /**
     * Refreshed from config on every loginWithWeChat call and read later by the worker thread in
     * onEventMainThread.
     */
    private String mAppId;
    private String mAppSecret;

    public WeChatLoginHelper(Activity context, int action) {
        mContext = context;
        mAction = action;
    }

    public void loginWithWeChat() {
        // A null map means no MicroChat entry, so the method stops with a toast before anything
        // subscribes to EventBus.
        Map<String, String> info = ShareSDk.retEachPlatInfor().retMicroChatInfor();
        if (info == null) {
            ToastUtil.getInstance(mContext).makeText(R.string.dcn_login_failed);
            return;
        }
        mAppId = info.get("AppKey");
        mAppSecret = info.get("AppSecret");
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, mAppId, false);
        api.registerApp(mAppId);
        if (!api.isWXAppInstalled()) {
            ToastUtil.getInstance(mContext).makeText(R.string.wechat_not_install);
            return;
        }
        // Guards against registering twice when the user taps login again before WeChat answers
        // the first request.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        // When sendReq returns false no event will follow, so the subscription is dropped here
        // rather than left waiting.
        if (!api.sendReq(req)) {
            EventBus.getDefault().unregister(this);
            ToastUtil.getInstance(mContext).makeText(R.string.dcn_login_failed);
        }
    }

    /**
     * A null code means WeChat reported a failure or the user cancelled.
     */
    public void onEventMainThread(WeChatLoginEvent event) {
        // Unregistering first means one request yields one handled event; later events are ignored
        // until loginWithWeChat registers again.
        EventBus.getDefault().unregister(this);
        if (TextUtils.isEmpty(event.code)) {
            onLoginFailed();
            return;
        }
        // The indicator stays up through both HTTP calls; onLoginFailed dismisses it on any
        // failure.
        QQUtil.showLoading(mContext);
        final String code = event.code;
        // Blocking network calls cannot run on the main thread, where EventBus delivers this
        // method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject token = getJson(Uri.parse(ACCESS_TOKEN_URL).buildUpon()
                            .appendQueryParameter("appid", mAppId)
                            .appendQueryParameter("secret", mAppSecret)
                            .appendQueryParameter("code", code)
                            .appendQueryParameter("grant_type", "authorization_code").toString());
                    // If the reply lacks access_token or openid, for example an error body,
                    // getString throws and control goes to the catch below.
                    final String accessToken = token.getString("access_token");
                    final String openId = token.getString("openid");
                    // unionid is optional; optString yields an empty string when it is absent.
                    final String unionId = token.optString("unionid");
                    JSONObject user = getJson(Uri.parse(USER_INFO_URL).buildUpon()
                            .appendQueryParameter("access_token", accessToken)
                            .appendQueryParameter("openid", openId).toString());
                    // Nickname and gender (WeChat's "sex") fall back to empty strings.
                    final String nick = user.optString("nickname");
                    final String gender = user.optString("sex");
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            login(openId, unionId, nick, gender, accessToken);
                        }
                    });
                } catch (Exception e) {
                    // Reached for a non-200 status, a non-JSON body, a missing required key or a
                    // network error in either request.
                    e.printStackTrace();
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoginFailed();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread.
     */
    private void login(String openId, String unionId, String nick, String gender, String accessToken) {
        String cid = Utils.getChn(mContext);
        String ss = H5GameApplication.get().getSS();
        String version = H5GameApplication.get().getVersionCode();
        String pf = "1";
        String appid = "YOUR_APP_ID";
        String sov = DatabaseUtil.getVersion();
        String di = DatabaseUtil.hashDeviceInfo(mContext);
        // Same eight values, in the same order, as the QQ login signature.
        String parsig = DatabaseUtil.signParam(version, cid, ss, pf, appid, sov, di, openId);
        // The URL carries the profile, token and signature, and UriHelper then appends the
        // channel, version and ss as common parameters.
        String uriStr = UriHelper.getWxLoginUri(mContext, version, openId, unionId, nick, gender, parsig, accessToken);
        Uri.Builder builder = Uri.parse(uriStr).buildUpon();
        UriHelper.appendCommonParams(mContext, builder, cid, version, ss);
        new ThirdPartLoginHelper(mContext, builder.toString(), mAction).login();
    }

    private void onLoginFailed() {
        QQUtil.dismissLoading();
        ToastUtil.getInstance(mContext).makeText(R.string.dcn_login_failed);
    }

    /**
     * Uses a new client per call. Any status other than 200 becomes an IOException naming the
     * status and URL, and a 200 reply whose body is not a JSON object makes the JSONObject
     * constructor throw.
     */
    private static JSONObject getJson(String url) throws Exception {
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(new HttpGet(url));
        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode != HttpStatus.SC_OK) {
            throw new IOException("HTTP " + responseCode + " " + url);
        }
        return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
    }
}
