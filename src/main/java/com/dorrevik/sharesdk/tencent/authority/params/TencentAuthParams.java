/*
 * Holds the query parameters of a Tencent authorization request (app key, redirect URL, response
 * type and forced login) in one map keyed by the names in authority. Setters skip null, so
 * getAuthParams() holds only keys that were set, and each getter returns null for a key never set.
 */
package com.dorrevik.sharesdk.tencent.authority.params;

import java.util.HashMap;

public class TencentAuthParams {

	/**
	 * Accessors index this array by position; for example, setforceLogin writes index 3.
	 */
	private static final String[] authority = { "client_id", "redirect_uri",
			"response_type","forcelogin"};

	private HashMap<String, String> authParams = null;

	public TencentAuthParams() {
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

	public String getResponseType() {
		return authParams.get(authority[2]);
	}

	public void setResponseType(String responseType) {
		if (responseType != null)
			authParams.put(authority[2], responseType);
	}

	public String getforceLogin() {
		return authParams.get(authority[3]);
	}

	public void setforceLogin(String forceLogin) {
		if (forceLogin != null)
			authParams.put(authority[3], forceLogin);
	}

	/**
	 * 取出授权用的参数
	 */
	public HashMap<String, String> getAuthParams() {
		return authParams;
	}
}
