/*
 * Talks to the RenRen web API. It builds OAuth authorization and token-exchange parameters from
 * the configured RenRen info, exchanges an authorization code for a token kept in RenRenNDB, and
 * posts shares that carry that stored token. sendGetShareDatas picks a share route from what
 * PlatformParams holds, and shareTextWithPicture can hand off to the URL or status route itself.
 * Each share counts as done only when the reply's "response" object holds a marker field. HTTP,
 * parse and JSON errors are printed and turned into false.
 */
package com.dorrevik.sharesdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.http.HttpResponseException;
import com.dorrevik.sharesdk.http.HttpWrapper;
import com.dorrevik.sharesdk.platform.datas.RenRenNDB;
import com.dorrevik.sharesdk.renren.authority.params.RenRenAuhtParams;
import com.dorrevik.sharesdk.renren.authority.params.RenRenNReturnTokenEntiy;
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
 * 人人网分享接口
 */
public class RenRenNShareSDKApi {
    private static final String TAG = RenRenNShareSDKApi.class.getName();
    private static RenRenNShareSDKApi instance = null;
    private Context mContext = null;
    private static final String RESPONSE = "response";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String GRANT_TYPE = "grant_type";
    private static final String REDIRECT_URI = "redirect_uri";
    private static final String EXPIRES_IN = "expires_in";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String USER = "user";
    private static final String COMMENT = "comment";
    private static final String DESCRIPTION = "description";
    private static final String URL = "url";
    private static final String FILE = "file";
    private static final String GRANT_TYPE_VALUE = "authorization_code";
    private static final String SCOPE = "scope";
    private static final String NEED_SCOPE = "publish_share photo_upload  status_update create_album publish_feed";
    private HttpWrapper mHttpWrapper;
    private static final String RENREN_REQUEST_AUTHORITY_CGI = "https://graph.renren.com/oauth/authorize";
    private static final String RENREN_GET_ACCESS_TOKEN_CGI = "https://graph.renren.com/oauth/token";
    private static final String RENREN_SHARE_TEXT_OR_UPLOAD_PIC_CGI = "https://api.renren.com/v2/photo/upload";
    private static final String RENREN_SHARE_TEXT_WITH_URLPIC_CGI = "https://api.renren.com/v2/share/url/put";
    private final String RENREN_SHARE_A_STATUS_URL = "https://api.renren.com/v2/status/put";
    private final String PARAMS_CONTENT = "content";
    /**
     * Success markers inside the reply's "response" object: shareTime for URL shares, createTime
     * for status updates and photo uploads.
     */
    private static final String SHARE_TIME = "shareTime";
    private static final String CREATE_TIME = "createTime";

    /**
     * The HTTP wrapper is fetched once here and reused by every request this object makes.
     */
    public RenRenNShareSDKApi(Context context) {
        super();
        this.mContext = context;
        mHttpWrapper = HttpWrapper.getInstance(context);
    }

    /**
     * The first call creates the shared instance. Later calls return that instance and ignore
     * their context argument.
     */
    public static RenRenNShareSDKApi getInstance(Context context) {
        if (instance == null) {
            instance = new RenRenNShareSDKApi(context);
        }
        return instance;
    }

    /**
     * Authorization endpoint, used together with the parameters from retAuthparams.
     */
    public String retAuthorityCgi() {
        return RENREN_REQUEST_AUTHORITY_CGI;
    }

    /**
     * 构建授权请求参数，未配置人人网信息时返回null
     */
    public RenRenAuhtParams retAuthparams() {
        // Stays null when no RenRen info is configured, so callers must check the result before
        // use.
        RenRenAuhtParams authParams = null;
        if (ShareSDk.retEachPlatInfor().retRenRInfor() != null) {
            Map<String, String> renrenInfo = ShareSDk.retEachPlatInfor().retRenRInfor();
            authParams = new RenRenAuhtParams();
            authParams.setAppKey(renrenInfo.get("AppKey"));
            authParams.setDisplay("touch");
            authParams.setRedirectUrl(renrenInfo.get("RedirectUrl"));
            // Response type "code" means the redirect carries an authorization code, which
            // parserAccessToken exchanges for a token.
            authParams.setResponseType("code");
            authParams.setScope(NEED_SCOPE);
        }
        return authParams;
    }

    /**
     * 构建获取access_token的请求参数：client_id、client_secret、grant_type、redirect_uri
     */
    public Map<String, String> retAccessTokenParams() {
        // Requires RenRen info to be configured, because this map is used without a null check.
        Map<String, String> renrenInfo = ShareSDk.retEachPlatInfor().retRenRInfor();
        // A new mutable map on each call, so parserAccessToken can add "code" without touching
        // shared state.
        Map<String, String> requestDatas = new HashMap<String, String>();
        requestDatas.put(CLIENT_ID, renrenInfo.get("AppKey"));
        requestDatas.put(CLIENT_SECRET, renrenInfo.get("AppSecret"));
        requestDatas.put(GRANT_TYPE, GRANT_TYPE_VALUE);
        requestDatas.put(REDIRECT_URI, renrenInfo.get("RedirectUrl"));
        return requestDatas;
    }

    /**
     * Null or blank input returns false and stores nothing. A JSON object without access_token,
     * such as an error reply, also returns false and stores nothing; the other fields are optional.
     */
    public boolean saveRetsults(String response) {
        LogUtil.error(TAG, " saveRetsults");
        boolean isSaved = false;
        if (response != null && !response.trim().equals("")) {
            RenRenNReturnTokenEntiy renrenTokenEntity = null;
            try {
                renrenTokenEntity = new RenRenNReturnTokenEntiy();
                // A body that is not a JSON object throws JSONException here, and the method
                // returns false.
                JSONObject tokenJson = new JSONObject(response);
                if (tokenJson.has(ACCESS_TOKEN)) {
                    renrenTokenEntity.setAccessToken(tokenJson.getString(ACCESS_TOKEN));
                }
                if (tokenJson.has(EXPIRES_IN)) {
                    // A non-numeric expires_in makes getInt throw, so nothing is saved even when
                    // access_token is present.
                    renrenTokenEntity.setExpiresIn(tokenJson.getInt(EXPIRES_IN));
                }
                if (tokenJson.has(TOKEN_TYPE)) {
                    renrenTokenEntity.setTokenType(tokenJson.getString(TOKEN_TYPE));
                }
                if (tokenJson.has(REFRESH_TOKEN)) {
                    renrenTokenEntity.setRefreshToken(tokenJson.getString(REFRESH_TOKEN));
                }
                if (tokenJson.has(USER)) {
                    renrenTokenEntity.setUser(tokenJson.getString(USER));
                }
                if (tokenJson.has(SCOPE)) {
                    renrenTokenEntity.setScope(tokenJson.getString(SCOPE));
                }
                // Set only after every optional field has parsed, so any field error leaves it
                // false.
                isSaved = tokenJson.has(ACCESS_TOKEN);
            } catch (JSONException e) {
                e.printStackTrace();
                isSaved = false;
            }
            if (isSaved) {
                // The store call sits outside the try block, so anything it throws propagates to
                // the caller.
                RenRenNDB.getInstance(mContext).saveAuthData(renrenTokenEntity);
            }
        }
        return isSaved;
    }

    /**
     * Image path wins over image URL, which wins over plain text. For example, with both path and
     * URL set, shareTextWithPicture runs and may still reroute to the URL share. A null param
     * returns false.
     */
    public boolean sendGetShareDatas(PlatformParams param) {
        boolean isShared = false;
        if (param != null) {
            if (!TextUtils.isEmpty(param.getShareimagePath())) {
                isShared = shareTextWithPicture(param);
            } else if (!TextUtils.isEmpty(param.getShareimageUrl())) {
                isShared = shareUrlToRenren(param);
            } else {
                isShared = updateUserStatus(param);
            }
        }
        return isShared;
    }

    // 分享带链接的内容
    public boolean shareUrlToRenren(PlatformParams param) {
        boolean isShared = false;
        // Starts from the stored access token, then adds the share text as "comment" and the image
        // URL as "url".
        HashMap<String, String> params = retShareCommonParams();
        params.put(COMMENT, param.getShareContent());
        params.put(URL, param.getShareimageUrl());
        try {
            String retString = mHttpWrapper.post(RENREN_SHARE_TEXT_WITH_URLPIC_CGI, params, String.class);
            LogUtil.error(TAG, " shareUrlToRenren retString:" + retString);
            try {
                // Success needs a "response" value that is JSON object text containing shareTime,
                // because it is read as a string and parsed again. Any other shape leaves false.
                JSONObject retJson = new JSONObject(retString);
                if (retJson.has(RESPONSE)) {
                    JSONObject responseJson = new JSONObject(retJson.getString(RESPONSE));
                    if (responseJson.has(SHARE_TIME)) {
                        isShared = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isShared = false;
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
            isShared = false;
        } catch (ParseException e) {
            e.printStackTrace();
            isShared = false;
        } catch (IOException e) {
            e.printStackTrace();
            isShared = false;
        }
        return isShared;
    }

    /**
     * Text-only share: the content goes under "content", and success needs createTime inside the
     * "response" object.
     */
    public boolean updateUserStatus(PlatformParams param) {
        boolean isShared = false;
        HashMap<String, String> params = retShareCommonParams();
        params.put(PARAMS_CONTENT, param.getShareContent());
        try {
            String retString = mHttpWrapper.post(RENREN_SHARE_A_STATUS_URL, params, String.class);
            try {
                JSONObject retJson = new JSONObject(retString);
                if (retJson.has(RESPONSE)) {
                    JSONObject responseJson = new JSONObject(retJson.getString(RESPONSE));
                    if (responseJson.has(CREATE_TIME)) {
                        isShared = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isShared = false;
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
            isShared = false;
        } catch (ParseException e) {
            e.printStackTrace();
            isShared = false;
        } catch (IOException e) {
            e.printStackTrace();
            isShared = false;
        }
        return isShared;
    }

    /**
     * Fallbacks: a missing file, or one over 100 KB when an image URL is set, goes to
     * shareUrlToRenren, which sends whatever image URL the param holds. A larger file without an
     * image URL is compressed. A failed compression goes to updateUserStatus.
     */
    public boolean shareTextWithPicture(PlatformParams param) {
        boolean isShared = false;

        HashMap<String, String> params = retShareCommonParams();
        params.put(DESCRIPTION, param.getShareContent());
        HashMap<String, File> files = null;
        String filePath = null;
        // 图片不存在，或超过100KB且有图片链接时改为链接分享
        File file = new File(param.getShareimagePath());
        // Example: a 250 KB file gives 256000 > 102400. With an image URL set, it becomes a URL
        // share. Without one, it falls through to compression.
        if (!file.exists() || (file.length() > 100 * 1024 && !TextUtils.isEmpty(param.getShareimageUrl()))) {
            isShared = shareUrlToRenren(param);
        } else {
            if (param.getShareimagePath() != null) {
                // Called with 102400 as the size limit. An empty result means compression failed.
                filePath = BitmapHelper.compressBitmap(param.getShareimagePath(), 100 * 1024);
                if (TextUtils.isEmpty(filePath)) {
                    return updateUserStatus(param);
                }
                files = new HashMap<String, File>();
                files.put(FILE, new File(filePath));
            }

            try {
                // Multipart upload: params go as form fields, and the compressed file goes under
                // the key "file".
                String retString = mHttpWrapper.uploadFile(null, RENREN_SHARE_TEXT_OR_UPLOAD_PIC_CGI, params, files, String.class);
                LogUtil.error(TAG, " shareTextWithPicture retString:" + retString);
                try {
                    JSONObject retJson = new JSONObject(retString);
                    if (retJson.has(RESPONSE)) {
                        JSONObject responseJson = new JSONObject(retJson.getString(RESPONSE));
                        if (responseJson.has(CREATE_TIME)) {
                            isShared = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isShared = false;
                }
            } catch (HttpResponseException e) {
                e.printStackTrace();
                isShared = false;
            } catch (ParseException e) {
                e.printStackTrace();
                isShared = false;
            } catch (IOException e) {
                e.printStackTrace();
                isShared = false;

            }
        }

        return isShared;
    }

    /**
     * Holds only the access token, read from RenRenNDB on each call, so a token just stored by
     * saveRetsults is used by the next share.
     */
    private HashMap<String, String> retShareCommonParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(ACCESS_TOKEN, RenRenNDB.getInstance(mContext).getAccessToken());
        return params;
    }

    /**
     * Sends the code as "code" together with the client credentials to obtain a token. Any HTTP,
     * parse or IO error returns false.
     */
    public boolean parserAccessToken(String code) {
        boolean isSaved = false;
        // Credentials from retAccessTokenParams plus the authorization code make up the whole
        // exchange request.
        Map<String, String> params = retAccessTokenParams();
        params.put("code", code);
        try {
            String response = mHttpWrapper.getJSON(RENREN_GET_ACCESS_TOKEN_CGI, params, String.class);
            // A null body is a failure. Otherwise saveRetsults decides, so a body without
            // access_token returns false.
            if (response != null) {
                isSaved = saveRetsults(response);
            } else {
                isSaved = false;
            }
        } catch (HttpResponseException e) {
            e.printStackTrace();
            isSaved = false;
        } catch (ParseException e) {
            e.printStackTrace();
            isSaved = false;
        } catch (IOException e) {
            e.printStackTrace();
            isSaved = false;
        }
        return isSaved;
    }
}
