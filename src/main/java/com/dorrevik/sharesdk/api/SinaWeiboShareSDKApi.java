/*
 * Talks to the Sina Weibo API. It builds OAuth authorization and token-request parameters from the
 * configured Sina info, stores the token reply and the user's display name in SinaWeiboDB, and
 * posts statuses. startShare picks a route from the PlatformParams: local image, image URL or text
 * only. The image route drops to text only when the file can't be read or compressed. Each share
 * carries the stored token, visible "0" and the status text. It counts as done only when the reply
 * has created_at, and errors become false.
 */
package com.dorrevik.sharesdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.http.HttpResponseException;
import com.dorrevik.sharesdk.http.HttpWrapper;
import com.dorrevik.sharesdk.platform.datas.SinaWeiboDB;
import com.dorrevik.sharesdk.sina.authority.params.SinaAuthParams;
import com.dorrevik.sharesdk.sina.authority.params.SinaReturnTokenEntity;
import com.dorrevik.sharesdk.utils.BitmapHelper;
import com.dorrevik.sharesdk.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SinaWeibo的分享类
 */
public class SinaWeiboShareSDKApi {
    private final String TAG = "SinaWeiboShareSDKApi";
    /**
     * Byte limit (921600) passed to compressBitmap before a local image is uploaded.
     */
    private final int MAX_LENGTH_FOR_UPLOAD_PIC = 900 * 1024;
    private static SinaWeiboShareSDKApi instance = null;

    private Context mContext = null;
    private HttpWrapper mHttpWrapper;
    private static final String UID = "uid";

    // authority login cgi and params
    private static final String SINA_REQUEST_AUTHORITY_CGI = "https://api.weibo.com/oauth2/authorize";
    private static final String SINA_REQUESTED_AUTHORITY_TOKEN_CGI = "https://api.weibo.com/oauth2/access_token";
    private static final String SINA_SEND_TEXT_WEIBO_CGI = "https://api.weibo.com/2/statuses/update.json";
    private static final String SINA_SEND_TEXT_PIC_CGI = "https://upload.api.weibo.com/2/statuses/upload.json";
    private static final String SINA_SEND_TEXT_V_URL_CGI = "https://api.weibo.com/2/statuses/upload_url_text.json";
    private static final String SINA_USER_INFO_URL_CGI = "https://api.weibo.com/2/users/show.json";
    // authorize param
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String GRANT_TYPE = "grant_type";
    private static final String REDIRECT_URI = "redirect_uri";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";
    private static final String REMIND_IN = "remind_in";
    private static final String CREATED_AT = "created_at";
    private static final String STATUS = "status";
    private static final String VISIBLE = "visible";
    private static final String IMAGE_PATH = "pic";
    private static final String IMAGE_URL = "url";

    public SinaWeiboShareSDKApi(Context context) {
        super();
        this.mContext = context;
        mHttpWrapper = HttpWrapper.getInstance(context);
    }

    /**
     * The first call creates the shared instance. Later calls return it and ignore their context
     * argument.
     */
    public static SinaWeiboShareSDKApi getInstance(Context context) {
        if (instance == null) {
            instance = new SinaWeiboShareSDKApi(context);
        }
        return instance;
    }

    /**
     * Image path wins over image URL, which wins over plain text. A null param returns false.
     */
    public boolean startShare(PlatformParams param) {
        boolean isShared;
        if (param != null) {
            if (!TextUtils.isEmpty(param.getShareimagePath())) {
                isShared = sendTextWithImagePath(param);
            } else if (!TextUtils.isEmpty(param.getShareimageUrl())) {
                isShared = sendTextWithUrl(param);
            } else {
                isShared = sendTextWeibo(param);
            }
        } else {
            isShared = false;
        }
        return isShared;
    }

    // 分享消息
    public boolean sendTextWeibo(PlatformParams param) {
        HashMap<String, String> params = retShareCommonParams(param.getShareContent());
        String retString;
        try {
            retString =
                    mHttpWrapper.post(SINA_SEND_TEXT_WEIBO_CGI, params, String.class);
            try {
                JSONObject retJson = new JSONObject(retString);
                // Any JSON object reply with created_at counts as posted. A parse failure or any
                // other reply ends in false.
                if (retJson.has(CREATED_AT)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // 分享图片到微博
    public boolean sendTextWithImagePath(PlatformParams param) {
        HashMap<String, String> params = retShareCommonParams(param.getShareContent());
        HashMap<String, File> files = new HashMap<String, File>();
        String filePath = null;
        // Requires a non-null path, which startShare ensures by dispatching here only for a
        // non-empty path.
        File file = new File(param.getShareimagePath());
        LogUtil.error("sharelog", " sendTextWithImagePath file.exists() : " + file.exists());
        // A missing or unreadable file drops to a text-only post, even when an image URL is also
        // set.
        if (!file.exists() || !file.canRead()) {
            return sendTextWeibo(param);
        }
        // Compression runs for every readable file, whatever its size. An empty result path also
        // falls back to text only.
        filePath = BitmapHelper.compressBitmap(param.getShareimagePath(), MAX_LENGTH_FOR_UPLOAD_PIC);
        if (TextUtils.isEmpty(filePath)) {
            return sendTextWeibo(param);
        }
        // The compressed image is sent as multipart field "pic" next to the common form fields.
        files.put(IMAGE_PATH, new File(filePath));
        try {
            String retString = mHttpWrapper.uploadFile(null, SINA_SEND_TEXT_PIC_CGI, params, files, String.class);
            try {
                JSONObject retJson = new JSONObject(retString);
                if (retJson.has(CREATED_AT)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (HttpResponseException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean sendTextWithUrl(PlatformParams param) {
        HashMap<String, String> params = retShareCommonParams(param.getShareContent());
        // The image URL is added as field "url" on top of the common token, visibility and status
        // fields.
        params.put(IMAGE_URL, param.getShareimageUrl());
        String retString;

        try {
            retString = mHttpWrapper.post(SINA_SEND_TEXT_V_URL_CGI, params, String.class);
            try {
                JSONObject retJson = new JSONObject(retString);
                if (retJson.has(CREATED_AT)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String retAuthCGI() {
        return SINA_REQUEST_AUTHORITY_CGI;
    }

    /**
     * 构建授权请求参数（AppKey、forcelogin、display、redirect_uri），未配置新浪微博信息时返回null
     */
    public SinaAuthParams retAuthParams() {
        // Stays null when no Sina info is configured. Otherwise it sets forced login, mobile
        // display and the configured redirect URL.
        SinaAuthParams authParams = null;
        if (ShareSDk.retEachPlatInfor().retSinaInfor() != null) {
            Map<String, String> sinaInfo = ShareSDk.retEachPlatInfor().retSinaInfor();
            authParams = new SinaAuthParams();
            authParams.setAppKey(sinaInfo.get("AppKey"));
            authParams.setForcelogin("true");
            authParams.setDisplay("mobile");
            authParams.setRedirectUrl(sinaInfo.get("RedirectUrl"));
        }
        return authParams;
    }

    /**
     * The token exchange isn't made in this class. This endpoint and the map from
     * retAuthAccessToken are what a request needs, and saveRetsults takes its reply.
     */
    public String retReqAccessTokenCGI() {
        return SINA_REQUESTED_AUTHORITY_TOKEN_CGI;
    }

    /**
     * 构建获取access_token的请求参数：client_id、client_secret、grant_type、redirect_uri
     */
    public Map<String, String> retAuthAccessToken() {
        // Requires Sina info to be configured, because this map is used without a null check.
        Map<String, String> sinaInfo = ShareSDk.retEachPlatInfor().retSinaInfor();
        Map<String, String> requestDatas = new HashMap<String, String>();
        requestDatas.put(CLIENT_ID, sinaInfo.get("AppKey"));
        requestDatas.put(CLIENT_SECRET, sinaInfo.get("AppSecret"));
        requestDatas.put(GRANT_TYPE, "authorization_code");
        requestDatas.put(REDIRECT_URI, sinaInfo.get("RedirectUrl"));
        return requestDatas;
    }

    /**
     * Any parseable JSON object counts as saved, even one without access_token. In that case an
     * entity without a token is stored. A non-numeric expires_in throws, so nothing is stored.
     */
    public boolean saveRetsults(String response) {
        LogUtil.error("SinaWeiboShareSDKApi", " saveRetsults");
        boolean isSaved = false;
        if (response != null && !response.trim().equals("")) {
            SinaReturnTokenEntity sinaTokenEntity = null;
            // Collects access_token and uid as they are parsed, to become the query for
            // getUserName.
            HashMap<String, String> userInfoParams = new HashMap<String, String>();
            try {
                sinaTokenEntity = new SinaReturnTokenEntity();
                JSONObject tokenJson = new JSONObject(response);
                if (tokenJson.has(ACCESS_TOKEN)) {
                    sinaTokenEntity.setAccessToken(tokenJson.getString(ACCESS_TOKEN));
                    userInfoParams.put(ACCESS_TOKEN, tokenJson.getString(ACCESS_TOKEN));
                }
                if (tokenJson.has(EXPIRES_IN)) {
                    sinaTokenEntity.setExpiresIn(tokenJson.getLong(EXPIRES_IN));
                }
                if (tokenJson.has(UID)) {
                    sinaTokenEntity.setUid(tokenJson.getString(UID));
                    userInfoParams.put(UID, tokenJson.getString(UID));
                }

                isSaved = true;
                // This network call runs before the token is saved and blocks until it returns.
                // Its errors are caught inside, so they never change isSaved.
                getUserName(userInfoParams);
            } catch (JSONException e) {
                e.printStackTrace();
                isSaved = false;
            }
            if (isSaved) {
                // Runs after getUserName, so the user name is written before the token entity is
                // stored.
                SinaWeiboDB.getInstance(mContext).saveAuthData(sinaTokenEntity);
            }
        }
        return isSaved;
    }

    /**
     * Common fields for all three share calls: the token read fresh from SinaWeiboDB, visibility
     * "0", and the share text as "status".
     */
    private HashMap<String, String> retShareCommonParams(String shareText) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(ACCESS_TOKEN, SinaWeiboDB.getInstance(mContext).getAccessToken());
        params.put(VISIBLE, "0");
        params.put(STATUS, shareText);
        return params;
    }

    /**
     * Looks up the user with the given token and uid and stores screen_name, or name when
     * screen_name is absent. A blank reply, neither field, or any error leaves the stored name
     * unchanged. Errors are only printed.
     */
    public void getUserName(HashMap<String, String> params) {
        try {
            String retString =
                    mHttpWrapper.getJSON(SINA_USER_INFO_URL_CGI, params, String.class);
            String userName = null;
            if (retString != null && !retString.trim().equals("")) {
                try {
                    JSONObject userJson = new JSONObject(retString);
                    if (userJson.has("screen_name")) {
                        userName = userJson.getString("screen_name");
                    } else if (userJson.has("name")) {
                        userName = userJson.getString("name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    userName = null;
                }
            } else {
                userName = null;
            }
            if (userName != null) {
                SinaWeiboDB.getInstance(mContext).setUserName(userName);
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
