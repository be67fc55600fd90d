/*
 * Tencent Weibo code flow. It builds the authorize URL from TencentWeiboShareSDKAPi's address and
 * parameters and takes the code from the redirect's "code" query parameter.
 * TencentWeiboShareSDKAPi.parserAccessToken then exchanges the code and stores the token.
 */
package com.dorrevik.sharesdk.authority;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.sharesdk.api.TencentWeiboShareSDKAPi;
import com.dorrevik.sharesdk.tencent.authority.params.TencentAuthParams;
import com.dorrevik.sharesdk.utils.CommonLoadToolsUtils;
import com.dorrevik.sharesdk.utils.LogUtil;

import java.util.Map;

/**
 * 腾讯微博认证
 */
public class TencentWeiboAuthPlatform extends AbsAuthorityPlatform {
    public TencentWeiboAuthPlatform(Context context) {
        super(context);
    }


    @Override
    public String getAuthorityUrl() {
        String cgi = TencentWeiboShareSDKAPi.getInstance(context).retAuthorityCgi();
        // retAuthparams returns null when ShareSDk holds no Tencent info, so that info must be set
        // before this method is called.
        TencentAuthParams tencentParams = TencentWeiboShareSDKAPi.getInstance(context).retAuthparams();
        Map<String, String> datas = tencentParams.getAuthParams();
        return CommonLoadToolsUtils.retGetMthDatas(cgi, datas);
    }

    @Override
    protected boolean getAccessToken() {
        LogUtil.error("yjt" , " TencentWeiboAuthPlatform getAccessToken  !!! hasCode "+ !TextUtils.isEmpty(mCodeParam));
        // True only when the reply carried an access_token and TencentDB saved it without an
        // exception.
        return TencentWeiboShareSDKAPi.getInstance(context).parserAccessToken(mCodeParam);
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
