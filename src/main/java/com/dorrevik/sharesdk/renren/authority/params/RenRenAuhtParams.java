/*
 * Collects the query parameters of a Renren authorization request in one map, keyed by the names
 * in authority. A caller fills it through the setters and passes getAuthParams() to whatever
 * builds the request. Each setter ignores null, so a key is either absent or holds a non-null
 * value, and a getter returns null for any value never set.
 */
package com.dorrevik.sharesdk.renren.authority.params;

import java.util.HashMap;

public class RenRenAuhtParams {

    /**
     * Each getter and setter pair uses one fixed index, so reordering this array changes which key
     * a method writes; for example, index 3 is response_type.
     */
    private static final String[] authority =
        { "client_id", "redirect_uri", "scope", "response_type", "display" };

    private HashMap<String, String> authParams = null;

    public RenRenAuhtParams() {
        if (authParams != null) {
            authParams.clear();
        } else {
            authParams = new HashMap<String, String>();
        }
    }

    public String getAppKey() {
        return authParams.get(authority[0]);
    }

    public void setAppKey(String appKey) {
        if (appKey != null)
            authParams.put(authority[0], appKey);
    }

    public String getRedirectUrl() {
        return authParams.get(authority[1]);
    }

    public void setRedirectUrl(String redirectUrl) {
        if (redirectUrl != null)
            authParams.put(authority[1], redirectUrl);
    }

    public String getScope() {
        return authParams.get(authority[2]);
    }

    public void setScope(String scope) {
        if (scope != null)
            authParams.put(authority[2], scope);
    }

    public String getResponseType() {
        return authParams.get(authority[3]);
    }

    public void setResponseType(String responseType) {
        if (responseType != null)
            authParams.put(authority[3], responseType);
    }

    public String getDisplay() {
        return authParams.get(authority[4]);
    }

    public void setDisplay(String display) {
        if (display != null)
            authParams.put(authority[4], display);
    }


    /**
     * 取出授权用的参数
     */
    public HashMap<String, String> getAuthParams() {
        // Returns the field itself, so later setter calls show up in a map already handed out.
        return authParams;
    }

}
