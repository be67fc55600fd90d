/*
 * Holds the parameters of a Sina token request (app key, redirect URI, secret, grant type and the
 * code returned by authorization) in one map keyed by the names in tokenNodes, which getParams()
 * hands to the caller. Setters ignore null except setGrantType, so unset keys stay absent from the
 * map.
 */
package com.dorrevik.sharesdk.sina.authority.params;

import java.util.HashMap;

public class SinaAuthGetTokenParams {

    /**
     * Index order ties each accessor to its key; for example, getSecretCode reads index 2,
     * client_secret.
     */
    private static final String[] tokenNodes =
        { "client_id", "redirect_uri", "client_secret", "grant_type", "code" };

    private HashMap<String, String> tokenParams = null;

    public SinaAuthGetTokenParams() {
        if (tokenParams != null) {
            tokenParams.clear();
        } else {
            tokenParams = new HashMap<String, String>();
        }
    }

    public String getAppKey() {
        return tokenParams.get(tokenNodes[0]);
    }

    public void setAppKey(String appKey) {
        if (appKey != null)
            tokenParams.put(tokenNodes[0], appKey);
    }

    public String getRedirectUri() {
        return tokenParams.get(tokenNodes[1]);
    }

    public void setRedirectUri(String redirectUri) {
        if (redirectUri != null)
            tokenParams.put(tokenNodes[1], redirectUri);
    }

    public String getSecretCode() {
        return tokenParams.get(tokenNodes[2]);
    }

    public void setSecretCode(String secretCode) {
        if (secretCode != null)
            tokenParams.put(tokenNodes[2], secretCode);
    }

    public String getGrantType() {
        return tokenParams.get(tokenNodes[3]);
    }

    /**
     * A null grant type is not skipped: it stores authorization_code, so setGrantType(null) is how
     * a caller picks the default.
     */
    public void setGrantType(String grantType) {
        if (grantType != null)
            tokenParams.put(tokenNodes[3], grantType);
        else
            tokenParams.put(tokenNodes[3], "authorization_code");
    }

    public String getResponseCode() {
        return tokenParams.get(tokenNodes[4]);
    }

    public void setResponseCode(String responseCode) {
        if (responseCode != null)
            tokenParams.put(tokenNodes[4], responseCode);
    }

    String appKey;

    String secretCode;

    String redirectUri;

    String grantType;

    String responseCode;

    /**
     * 取出授权用的参数
     */
    public HashMap<String, String> getParams() {
        // Returns the live map, so values set after this call are visible to whoever holds it.
        return tokenParams;
    }
}
