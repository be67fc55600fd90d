/*
 * Talks to the remote OAuth and share endpoints. It builds the implicit-grant authorization
 * request, reads the token from the redirect URL, completes login by fetching the openid and user
 * info, and posts shares and topics. One singleton holds the HttpWrapper and a QZoneInfoEntiy that
 * every request reads and the login steps fill in. Calls follow this order: getAuthUrl and
 * getAuthParams open the login page, then hasAccessToken runs on the redirect URL.
 * getAuthorization next fetches the openid and nickname and saves everything, and only then do
 * addShare or addTopic work, since their base parameters need the token and openid.
 */
package com.dorrevik.sharesdk.qzone;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.api.ParserAccessTokenListener;
import com.dorrevik.sharesdk.http.HttpResponseException;
import com.dorrevik.sharesdk.http.HttpWrapper;
import com.dorrevik.sharesdk.utils.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class QZoneShareApi {
    /**
     * Endpoints of the remote service; the constants after them are request and response parameter
     * names.
     */
    private final String REQUEST_AUTHORITY_URL = "https://graph.qq.com/oauth2.0/authorize";
    private final String GET_USER_INFO_URL = "https://graph.qq.com/user/get_user_info";
    private final String GET_OPENID_URL = "https://graph.qq.com/oauth2.0/me";
    private final String ADD_TOPIC = "https://graph.qq.com/shuoshuo/add_topic";
    private final String ADD_SHARE = "https://graph.qq.com/share/add_share";
    private final String PARAMS_RESPONSE_TYPE = "response_type";
    private final String PARAMS_CLIENT_ID = "client_id";
    private final String PARAMS_REDIRECT_URI = "redirect_uri";
    private final String PARAMS_STATE = "state";
    private final String PARAMS_DISPLAY = "display";
    private final String PARAMS_ACCESS_TOKEN = "access_token";
    private final String PARAMS_EXPIRES_IN = "expires_in";
    private final String PARAMS_REMIND_IN = "remind_in";
    private final String PARAMS_STATUS = "status";
    private final String PARAMS_OAUTH_CONSUMER_KEY = "oauth_consumer_key";
    private final String PARAMS_OPENID = "openid";
    private final String PARAMS_AUTH_TIME = "auth_time";
    private final String PARAMS_NICKNAME = "nickname";
    private final String PARAMS_CONTENTS = "con";
    private final String PARAMS_RICHTYPE = "richtype";
    private final String PARAMS_RICHVAL = "richval";
    private final String PARAMS_FORMAT = "format";
    private final String PARAMS_THIRD_SOURCE = "third_source";

    private static QZoneShareApi mInstance = null;
    private HttpWrapper mHttpWrapper;
    /**
     * Shared by every method and loaded once from storage when the singleton is built, so a later
     * QZoneDB.clearDatas does not reset this in-memory copy.
     */
    private QZoneDB.QZoneInfoEntiy mQZoneInfo;
    private ParserAccessTokenListener accessTokenListener;
    private Context mContext;

    public static QZoneShareApi getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QZoneShareApi(context);
        }
        return mInstance;
    }

    private QZoneShareApi(Context context) {
        super();
        mContext = context;
        mHttpWrapper = HttpWrapper.getInstance(context);
        // Reading the stored authorization here lets a previously saved token and openid be used
        // without logging in again.
        mQZoneInfo = QZoneDB.getInstance(mContext).readAuthorizeDatas();
    }

    public String getAuthUrl() {
        return REQUEST_AUTHORITY_URL;
    }

    /**
     * Parameters for the implicit flow: response_type "token" asks the service to put the token in
     * the redirect URL fragment, which hasAccessToken then parses. The app id and redirect URL
     * come from the platform config, and the redirect URL is percent-encoded here.
     */
    public Map<String, String> getAuthParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_RESPONSE_TYPE, "token");
        params.put(PARAMS_CLIENT_ID, ShareSDk.retEachPlatInfor().getQzonePlatInfo().get("AppId"));
        String redirectUri = null;
        try {
            redirectUri = URLEncoder.encode(ShareSDk.retEachPlatInfor().getQzonePlatInfo().get("RedirectUrl"),
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put(PARAMS_REDIRECT_URI, redirectUri);
        params.put(PARAMS_STATE, "authQzone");
        params.put(PARAMS_DISPLAY, "mobile");
        return params;
    }

    /**
     * Moves the fragment into the query so Uri.getQueryParameter can see it. For example,
     * "cb?#&access_token=A&expires_in=60" becomes "cb?access_token=A&expires_in=60". A URL without
     * "?" parses as empty and returns false. A token is taken when it differs from the one held,
     * with the openid the URL carries (null makes getAuthorization fetch it), and it stays in
     * memory until getUserInfo saves it. Without an auth_time in the URL, now is the auth time.
     */
    public boolean hasAccessToken(String url) {
        StringBuilder newUrl = new StringBuilder();
        int index = url.indexOf("?");
        if (index != -1) {
            String left = url.substring(0, index + 1);
            String right = url.substring(index + 1);
            // The two-character prefix is checked first because "#&" also starts with "#"; the
            // other order would leave a leading "&" in the query.
            if (right.startsWith("#&")) {
                right = right.substring(2);
            } else if (right.startsWith("#")) {
                right = right.substring(1);
            }
            newUrl.append(left).append(right);
        }
        Uri uri = Uri.parse(newUrl.toString());
        String accessToken = uri.getQueryParameter(PARAMS_ACCESS_TOKEN);
        LogUtil.error("QZoneShare", " hasAccessToken accessToken present:" + !TextUtils.isEmpty(accessToken));
        // A token equal to the one held returns false, so a redirect seen twice does not reset
        // expiry, openid or auth time.
        if (!TextUtils.equals(mQZoneInfo.getAccessToken(), accessToken) && !TextUtils.isEmpty(accessToken)) {
            mQZoneInfo.setAccessToken(accessToken);
            mQZoneInfo.setExpiresIn(uri.getQueryParameter(PARAMS_EXPIRES_IN));
            mQZoneInfo.setOpenId(uri.getQueryParameter(PARAMS_OPENID));
            String authTime = uri.getQueryParameter(PARAMS_AUTH_TIME);
            // Milliseconds, matching the currentTimeMillis comparison in QZoneDB.isSuccessful.
            mQZoneInfo.setAuthTime(TextUtils.isEmpty(authTime) ? String.valueOf(System.currentTimeMillis()) : authTime);
            return true;
        }
        return false;
    }

    /**
     * Runs on a new thread, and the listener is called on that thread. A later call replaces the
     * listener of an earlier one. The openid is fetched only when missing. The user info call then
     * sets the final result; without an openid it fails.
     */
    public void getAuthorization(final String url, ParserAccessTokenListener listener) {
        accessTokenListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isOK = false;
                try {
                    // A stored login that already has an openid skips the openid request and goes
                    // straight to user info.
                    if (TextUtils.isEmpty(mQZoneInfo.getOpenId())) {
                        String response = mHttpWrapper.getJSON(GET_OPENID_URL, getOpenIdParams(), String.class);
                        isOK = completeAuthorization(response);
                    }
                    // getUserInfo is called only when an openid is known, since its base
                    // parameters need one.
                    isOK = !TextUtils.isEmpty(mQZoneInfo.getOpenId()) && getUserInfo();
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Called on the worker thread, so a caller that updates views must switch to the
                // main thread itself.
                if (accessTokenListener != null) {
                    accessTokenListener.onState(isOK);
                }
            }
        }).start();
    }

    /**
     * Posts text with an image URL as a topic, with richtype and third_source sent as the fixed
     * values given. Returns true only for ret 0. A negative ret logs msg when present, and a
     * positive or missing ret, a network error or a non-JSON reply all return false.
     */
    public boolean addTopic(PlatformParams shareDatas) {
        String response = null;
        Map<String, String> params = getBaseParams();
        params.put(PARAMS_CONTENTS, shareDatas.getShareContent());
        params.put(PARAMS_RICHTYPE, "1");
        params.put(PARAMS_RICHVAL, shareDatas.getShareimageUrl());
        params.put(PARAMS_THIRD_SOURCE, "1");
        try {
            response = mHttpWrapper.post(ADD_TOPIC, params, String.class);
            JSONObject retJson = new JSONObject(response);
            if (retJson.has("ret")) {
                if (retJson.getInt("ret") == 0) {
                    return true;
                } else if (retJson.getInt("ret") < 0) {
                    if (retJson.has("msg")) {
                        LogUtil.error("QZoneShare", " addTopic failed !!! msg:" + retJson.getString("msg"));
                    }
                }
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocks until the post returns, which is why QZonePlatforms calls it from a worker thread.
     * Title, link, image URL and the text as both comment and summary come from the params, while
     * site and fromurl are fixed. Result rules match addTopic: true only for ret 0.
     */
    public boolean addShare(PlatformParams shareDatas) {
        String response = null;
        Map<String, String> params = getBaseParams();
        try {
            // HttpWrapper.post form-encodes the values itself.
            params.put("title", shareDatas.getShareTitle());
            params.put("url", shareDatas.getShareWxLinkUrl());
            params.put("comment", shareDatas.getShareContent());
            params.put("summary", shareDatas.getShareContent());
            params.put("images", shareDatas.getShareimageUrl());
            params.put("site", "来至示例游戏中心");
            params.put("fromurl", "http://app.example/");
            response = mHttpWrapper.post(ADD_SHARE, params, String.class);
            JSONObject retJson = new JSONObject(response);
            if (retJson.has("ret")) {
                if (retJson.getInt("ret") == 0) {
                    LogUtil.error("QZoneShare", " addShare successed!!!");
                    return true;
                } else if (retJson.getInt("ret") < 0) {
                    if (retJson.has("msg")) {
                        LogUtil.error("QZoneShare", " addShare failed !!! msg:" + retJson.getString("msg"));
                    }
                }
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On ret 0 the nickname is stored in the entity and the whole entity is saved, the only place
     * this class writes to QZoneDB. Any other ret logs msg. A reply without nickname or not JSON
     * returns false without saving, and network errors go to the caller.
     */
    private boolean getUserInfo() throws HttpResponseException, ParseException, IOException {
        Map<String, String> params = getBaseParams();
        String response = mHttpWrapper.getJSON(GET_USER_INFO_URL, params, String.class);
        LogUtil.error("QZoneShare", " getUserInfo response:" + response);
        try {
            JSONObject retJson = new JSONObject(response);
            if (retJson.has("ret")) {
                if (retJson.getInt("ret") == 0) {
                    mQZoneInfo.setNickName(retJson.getString(PARAMS_NICKNAME));
                    QZoneDB.getInstance(mContext).saveAuthorizeDatas(mQZoneInfo);
                    return true;
                } else {
                    if (retJson.has("msg")) {
                        LogUtil.error("QZoneShare", " getUserInfo failed !!! msg:" + retJson.getString("msg"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Values are percent-encoded as UTF-8 here. The token and openid must be set first, because
     * URLEncoder.encode throws NullPointerException on null and nothing here catches it.
     */
    private Map<String, String> getBaseParams() {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(PARAMS_ACCESS_TOKEN, URLEncoder.encode(mQZoneInfo.getAccessToken(), "UTF-8"));
            params.put(PARAMS_OAUTH_CONSUMER_KEY, URLEncoder.encode(ShareSDk.retEachPlatInfor().getQzonePlatInfo()
                    .get("AppId"), "UTF-8"));
            params.put(PARAMS_OPENID, URLEncoder.encode(mQZoneInfo.getOpenId(), "UTF-8"));
            params.put(PARAMS_FORMAT, URLEncoder.encode("json", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The /me reply can wrap its JSON object in other text. Taking the span from the first "{" to
     * the last "}" isolates the object. A reply without braces leaves the openid unset. The parsed
     * openid is kept only in memory.
     */
    private boolean completeAuthorization(String response) {
        if (!TextUtils.isEmpty(response)) {
            int start = response.indexOf("{");
            int end = response.lastIndexOf("}");
            LogUtil.error("QZoneShare", " completeAuthrization start:" + start + " end: " + end);
            // With no "{", or with the last "}" before it, there is nothing to parse. Example: the
            // reply cb( {"openid":"Y"} ); yields {"openid":"Y"} and sets openid Y.
            String jsonData = start < 0 || end < start ? null : response.substring(start, end + 1);
            if (jsonData != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    LogUtil.error("QZoneShare", " completeAuthrization openid:" + jsonObject.getString(PARAMS_OPENID));
                    // A reply object without openid throws JSONException at the log call above, so
                    // the openid stays unset.
                    mQZoneInfo.setOpenId(jsonObject.getString(PARAMS_OPENID));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns false whatever was parsed; success is read from the openid field instead, as
        // getAuthorization does.
        return false;
    }

    /**
     * Only the token is sent, and unencoded, unlike getBaseParams, which encodes each value.
     */
    private Map<String, String> getOpenIdParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_ACCESS_TOKEN, mQZoneInfo.getAccessToken());
        return params;
    }
}
