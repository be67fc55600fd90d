/*
 * Renren code flow. It builds the authorize URL from RenRenNShareSDKApi's address and parameters
 * plus x_renew=true, and reads the code from the redirect's "code" query parameter. The code goes
 * to RenRenNShareSDKApi.parserAccessToken for the token exchange.
 */
package com.dorrevik.sharesdk.authority;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.sharesdk.api.RenRenNShareSDKApi;
import com.dorrevik.sharesdk.renren.authority.params.RenRenAuhtParams;
import com.dorrevik.sharesdk.utils.CommonLoadToolsUtils;

import java.util.Map;

public class RenrenAuthPlatform extends AbsAuthorityPlatform{
    public RenrenAuthPlatform(Context context) {
        super(context);
    }

    @Override
    public String getAuthorityUrl() {
        String cgi = RenRenNShareSDKApi.getInstance(context).retAuthorityCgi();
        RenRenAuhtParams renrenParams = RenRenNShareSDKApi.getInstance(context).retAuthparams();
        Map<String, String> datas = renrenParams.getAuthParams();
        // x_renew is added to the map from getAuthParams before the map is joined to the address.
        datas.put("x_renew", "true");
        return CommonLoadToolsUtils.retGetMthDatas(cgi, datas);
    }

    @Override
    protected boolean getAccessToken() {
        return RenRenNShareSDKApi.getInstance(context).parserAccessToken(mCodeParam);
    }

    @Override
    protected String parseTheCodeParam(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // getQueryParameter returns null when "code" is absent, and saveAccessCodeParam treats
            // that as no code.
            return uri.getQueryParameter("code");
        }
        return null;
    }
}
