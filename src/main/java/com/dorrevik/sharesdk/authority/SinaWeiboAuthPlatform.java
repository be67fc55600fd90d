/*
 * Sina Weibo code flow. The authorize URL comes from SinaWeiboShareSDKApi, and the code from the
 * redirect's "code" query parameter. Unlike the Renren and Tencent flows, the token exchange is
 * posted here, and the reply goes to SinaWeiboShareSDKApi.saveRetsults to be stored.
 */
package com.dorrevik.sharesdk.authority;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.sharesdk.api.SinaWeiboShareSDKApi;
import com.dorrevik.sharesdk.http.HttpWrapper;
import com.dorrevik.sharesdk.sina.authority.params.SinaAuthParams;
import com.dorrevik.sharesdk.utils.CommonLoadToolsUtils;

import java.io.IOException;
import java.util.Map;

/**
 * 新浪微博认证
 */
public class SinaWeiboAuthPlatform extends AbsAuthorityPlatform {

    public SinaWeiboAuthPlatform(Context context) {
        super(context);
    }

    @Override
    public String getAuthorityUrl() {
        String cgi = SinaWeiboShareSDKApi.getInstance(context).retAuthCGI();
        SinaAuthParams sinaParams = SinaWeiboShareSDKApi.getInstance(context).retAuthParams();
        Map<String, String> params = sinaParams.getAuthParams();
        return CommonLoadToolsUtils.retGetMthDatas(cgi, params);
    }

    @Override
    protected boolean getAccessToken() {
        // Stays false when the post throws IOException; otherwise saveRetsults decides whether the
        // reply counts as saved.
        boolean isSaved = false;
        try {
            String response = HttpWrapper.getInstance(context).post(getAccessTokenUrl(context), getAccessTokenParams(context), String.class);
            isSaved = SinaWeiboShareSDKApi.getInstance(context).saveRetsults(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSaved;
    }

    private String getAccessTokenUrl(Context context) {
        return SinaWeiboShareSDKApi.getInstance(context).retReqAccessTokenCGI();
    }

    private Map<String, String> getAccessTokenParams(Context context) {
        Map<String, String> datas = SinaWeiboShareSDKApi.getInstance(context).retAuthAccessToken();
        // mCodeParam holds whatever saveAccessCodeParam last stored, or null if it stored nothing.
        datas.put("code", mCodeParam);
        return datas;
    }

    @Override
    protected String parseTheCodeParam(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            return uri.getQueryParameter("code");
        }
        return null;
    }
}
