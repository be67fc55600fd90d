/*
 * Talks to the Tencent Weibo open API for one app: it supplies the OAuth2 authorize address and
 * parameters, trades an authorization code for a token, and posts shares. parserAccessToken sends
 * the code along with the app key, secret and redirect address from ShareSDk's Tencent info,
 * parses the key=value reply and stores it through TencentDB. Each later share reads the token and
 * openid back from TencentDB, so a token must have been saved first. sendGetShareDatas picks the
 * endpoint by whether an image URL, a local image path or only text is given. A share reply with
 * errcode 37 or 38 clears the stored data and shows a toast.
 */
package com.dorrevik.sharesdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.http.HttpResponseException;
import com.dorrevik.sharesdk.http.HttpWrapper;
import com.dorrevik.sharesdk.platform.datas.TencentDB;
import com.dorrevik.sharesdk.tencent.authority.params.TencentAuthParams;
import com.dorrevik.sharesdk.tencent.authority.params.TencentReturnTokenEntiy;
import com.dorrevik.sharesdk.utils.BitmapHelper;
import com.dorrevik.sharesdk.utils.LogUtil;
import com.dorrevik.sharesdk.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usually reached through getInstance, but the public constructor also allows separate instances,
 * each holding its own Context and HttpWrapper.
 */
public class TencentWeiboShareSDKAPi {
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String OPENID = "openid";
    private static final String EXPIRES_IN = "expires_in";
    private static final String NAME = "name";
    private static final String NICK = "nick";
    private static final String	PIC = "pic";
    private static final String URL_PIC = "pic_url";
    private static final String GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE_VALUE = "authorization_code";
    /**
     * The request keys and fixed values from here to FORMAT_VALUE are what retShareCommonParams
     * and the three share methods put into every share request.
     */
    private static final String CONTENT = "content";
    private static final String APPKEY = "oauth_consumer_key";
    private static final String VERSION = "oauth_version";
    private static final String VERSION_VALUE = "2.a";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String REDIRECT_URI = "redirect_uri";
    private static final String SCOPE = "scope";
    private static final String SCOPE_VALUE = "all";
    private static final String CLIENTIP = "clientip";
    private static final String FORMAT = "format";
    private static final String FORMAT_VALUE  = "json";
    /**
     * The authorize address is only handed out by retAuthorityCgi. The access_token address
     * receives the code exchange. The three t/add addresses take text only, text with an uploaded
     * file, and text with an image URL.
     */
    private static final String TENCENT_WEIBO_REQUEST_AUTHORITY_CGI = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
    private static final String TENCENT_WEIBO_GET_ACCESS_TOKEN_CGI = "https://open.t.qq.com/cgi-bin/oauth2/access_token";
    private static final String TENCENT_WEIBO_SHARE_TEXT_CGI = "https://open.t.qq.com/api/t/add";
    private static final String TENCENT_WEIBO_SHARE_TEXT_WITH_NATIVE_CGI = "https://open.t.qq.com/api/t/add_pic";
    private static final String TENCENT_WEIBO_SHARE_TEXT_WITH_URL_CGI = "https://open.t.qq.com/api/t/add_pic_url";
    private static final String TAG = TencentWeiboShareSDKAPi.class.getName();

    private Context mContext;
    private HttpWrapper mHttpWrapper;
    /**
     * Byte limit passed to BitmapHelper.compressBitmap before an upload; 921600 = 900 × 1024.
     */
    private final int TENCENT_WEIBO_SHARE_MAX_SIZE = 921600; //900K , 腾讯微博分享图片大小限制

    public TencentWeiboShareSDKAPi(Context context) {
        mContext = context;
        mHttpWrapper = HttpWrapper.getInstance(context);
    }
    private static TencentWeiboShareSDKAPi instance;

    /**
     * Creates the shared instance on the first call only; later calls return it and ignore their
     * context argument, so the first caller's context is the one kept.
     */
    public static  TencentWeiboShareSDKAPi getInstance(Context context){
        if (instance == null) {
            instance = new TencentWeiboShareSDKAPi(context);
        }
        return instance;
    }

    public String retAuthorityCgi() {
        return TENCENT_WEIBO_REQUEST_AUTHORITY_CGI;
    }

    //腾讯微博获取授权码的参数
    public TencentAuthParams retAuthparams() {
        // Stays null when ShareSDk holds no Tencent info; otherwise builds code-flow parameters
        // with response_type "code" and forced login.
        TencentAuthParams params = null;
        if (ShareSDk.retEachPlatInfor().retTencertInfor() != null) {
            Map<String, String> tencentInfo = ShareSDk.retEachPlatInfor().retTencertInfor();
            params = new TencentAuthParams();
            params.setAppKey(tencentInfo.get("AppKey"));
            params.setRedirectUrl(tencentInfo.get("RedirectUrl"));
            params.setResponseType("code");
            params.setforceLogin("true");
        }
        return params;
    }

    /**
     * Builds a new map on each call, so parserAccessToken can add the code without touching any
     * other caller's map.
     */
    public Map<String, String> retAccessTokenParams() {
        Map<String, String> tencentInfo = ShareSDk.retEachPlatInfor().retTencertInfor();
        Map<String, String> requestDatas = new HashMap<String, String>();
        requestDatas.put(CLIENT_ID, tencentInfo.get("AppKey"));
        requestDatas.put(CLIENT_SECRET, tencentInfo.get("AppSecret"));
        requestDatas.put(GRANT_TYPE, GRANT_TYPE_VALUE);
        requestDatas.put(REDIRECT_URI, tencentInfo.get("RedirectUrl"));
        return requestDatas ;
    }

    /**
     * Returns true only when a reply arrives and saveRetAccessToken stores a token from it; HTTP,
     * parse and IO failures are printed and give false.
     */
    public boolean parserAccessToken(String code) {
        Map<String, String>  params = retAccessTokenParams();
        params.put("code", code);
        try {
            String response = mHttpWrapper.getJSON(TENCENT_WEIBO_GET_ACCESS_TOKEN_CGI, params, String.class);

            LogUtil.error("yjt"," tencentweibo parserAccessToken response received = "+(response != null));
            if (response != null) {
                return saveRetAccessToken(response);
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

    //	返回格式: access_token=...&expires_in=...
    private boolean saveRetAccessToken(String response) {
        LogUtil.error(TAG, " saveRetAccessToken");
        Map<String, String> values = null;
        // Splits on & and then on =, keeping the first two pieces of each pair:
        // "access_token=abc&expires_in=3600" gives access_token → abc and expires_in → 3600. A
        // pair like "flag" or "key=" splits into one piece and is skipped, and "a=b=c" is stored
        // as a → b.
        String[] pairs = response.split("&");
        if (pairs.length > 0) {
            values = new HashMap<String, String>();
            for (int i= 0; i < pairs.length; i++) {
                if (pairs[i].split("=").length > 1) {
                    values.put(pairs[i].split("=")[0], pairs[i].split("=")[1]);
                }
            }
        }
        //解析结果，保存到数据库中
        if (values != null) {
            // A reply without access_token, e.g. an error message, stores nothing and returns
            // false.
            if (TextUtils.isEmpty(values.get(ACCESS_TOKEN))) {
                return false;
            }
            try {
                TencentReturnTokenEntiy saveEntity = new TencentReturnTokenEntiy();
                // Other keys missing from the response are stored as null; an exception while
                // building or saving returns false.
                saveEntity.setAccess_token(values.get(ACCESS_TOKEN));
                saveEntity.setExpires_in(values.get(EXPIRES_IN));
                saveEntity.setOpenId(values.get(OPENID));
                saveEntity.setRefresh_token(values.get(REFRESH_TOKEN));
                saveEntity.setName(values.get(NAME));
                saveEntity.setNick(values.get(NICK));

                // TencentDB keeps the entity; its token and openid are read back by
                // retShareCommonParams for every later share.
                TencentDB.getInstance(mContext).saveAuthData(saveEntity);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // Returns true once the token was saved without an exception.
        return true;
    }

    /**
     * Null params give false. When more than one is set, the image URL wins over a local path, and
     * a local path wins over plain text.
     */
    public boolean sendGetShareDatas(PlatformParams shareDatas) {
        boolean isShared = false;
        if (shareDatas != null) {
            if (!TextUtils.isEmpty(shareDatas.getShareimageUrl())) {
                //webSite 带网络图片 内容的转发
                isShared = sendTextWithUrl(shareDatas);
            } else if (!TextUtils.isEmpty(shareDatas.getShareimagePath())) {
                //本地的图片内容的转发
                isShared = sendTextWithImagePath(shareDatas);
            } else {
                //无图片内容的转发
                isShared = sendTextWeibo(shareDatas);
            }
        }
        return isShared;
    }

    private boolean sendTextWithImagePath(PlatformParams shareDatas) {
        HashMap<String, String> params = retShareCommonParams();
        params.put(CONTENT, shareDatas.getShareContent());
        HashMap<String, File> uploadPic = null;
        //添加图片
        File imageFile = new File(shareDatas.getShareimagePath());
        // A missing file ends the share with false instead of falling back to text.
        if (!imageFile.exists()) {
            // 图片文件不存在
            return false;
        }
        if (shareDatas.getShareimagePath() != null) {
            // Gets back the path of a compressed copy; an empty result falls back to a text-only
            // share rather than failing.
            String compressedFile = BitmapHelper.compressBitmap(shareDatas.getShareimagePath(), TENCENT_WEIBO_SHARE_MAX_SIZE);
            if (TextUtils.isEmpty(compressedFile)) {
                return sendTextWeibo(shareDatas);
            }
            uploadPic = new HashMap<String, File>();
            // The file is uploaded under the "pic" field name.
            uploadPic.put(PIC, new File(compressedFile));
        }
        try {
            // Success needs a JSON reply whose "ret" is 0; any other reply, a JSON error or an
            // HTTP/IO failure returns false.
            String ret = mHttpWrapper.uploadFile(null, TENCENT_WEIBO_SHARE_TEXT_WITH_NATIVE_CGI, params, uploadPic, String.class);
            try {
                JSONObject retJson = new JSONObject(ret);
                if (retJson.has("ret") && retJson.getInt("ret") == 0) {
                    return true;
                } else {
                    // On a token error code this clears stored auth and shows a toast; the share
                    // reports false in both branches.
                    if (!isAccessTokenValid(retJson)) {
                        return false;
                    }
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


    private boolean sendTextWithUrl(PlatformParams shareDatas) {
        HashMap<String, String> params = retShareCommonParams();
        params.put(CONTENT, shareDatas.getShareContent());
        // The image is sent by its address in pic_url, so no file is uploaded.
        params.put(URL_PIC, shareDatas.getShareimageUrl());
        try {
            String ret = mHttpWrapper.post(TENCENT_WEIBO_SHARE_TEXT_WITH_URL_CGI, params, String.class);
            try {
                JSONObject retJson = new JSONObject(ret);
                if (retJson.has("ret") && retJson.getInt("ret") == 0) {
                    return true;
                } else  {
                    if (!isAccessTokenValid(retJson)) {
                        return false;
                    }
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

    /**
     *分享纯文本内容
     */
    private boolean sendTextWeibo(PlatformParams shareDatas) {
        HashMap<String, String> params = retShareCommonParams();
        params.put(CONTENT, shareDatas.getShareContent());
        try {
            // Same reply handling as the image shares: only "ret" equal to 0 counts as shared.
            String ret = mHttpWrapper.post(TENCENT_WEIBO_SHARE_TEXT_CGI, params, String.class);
            try {
                JSONObject retJson = new JSONObject(ret);
                if (retJson.has("ret") && retJson.getInt("ret") == 0) {
                    return true;
                } else  {
                    if (!isAccessTokenValid(retJson)) {
                        return false;
                    }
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

    private HashMap<String, String> retShareCommonParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The token and openid are read fresh for each share, so a token cleared by
        // isAccessTokenValid is already gone for the next call.
        params.put(ACCESS_TOKEN, TencentDB.getInstance(mContext).getAccessToken());
        params.put(APPKEY, ShareSDk.retEachPlatInfor().retTencertInfor().get("AppKey"));
        params.put(OPENID, TencentDB.getInstance(mContext).getOpenId());
        // clientip may be null when getLocalIpAddress finds no address.
        params.put(CLIENTIP, getLocalIpAddress());
        params.put(VERSION, VERSION_VALUE);
        params.put(SCOPE, SCOPE_VALUE);
        params.put(FORMAT, FORMAT_VALUE);
        return params;
    }

    /**
     * 获取本地ip
     * @return 本地ip
     */
    public String getLocalIpAddress() {
        // Returns the first non-loopback address in interface enumeration order, which may be IPv4
        // or IPv6. Returns null when there is none or when listing interfaces throws
        // SocketException.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }

    /**
     * 判断分享返回结果
     * @return true表示继续分享，false,需要重新授权
     */
    private boolean isAccessTokenValid(JSONObject retJson) {
        //access_token过期或无效时,则同样，需要重新认证: / cgi-bin/oauth2/authorize/
        if (retJson.has("errcode")) {
            try {
                // Only errcode 37 or 38 clears TencentDB, shows the toast and returns false; other
                // errcodes, or a reply without an errcode, return true.
                if (retJson.getInt("errcode") == 37 || retJson.getInt("errcode") == 38) {
                    TencentDB.getInstance(mContext).clearDatas();
                    ToastUtil.getInstance(mContext).makeText(R.string.dorrevik_sharesdk_access_token_out_date);
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
