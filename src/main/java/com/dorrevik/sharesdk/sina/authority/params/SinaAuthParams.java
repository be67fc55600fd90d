/*
 * Holds the query parameters of a Sina authorization request in one map keyed by the names in
 * authority, filled through the setters and read back as a whole by getAuthParams(). Setters skip
 * null, so a key is either absent or non-null, and the returned map contains only the keys
 * actually set.
 */
package com.dorrevik.sharesdk.sina.authority.params;

import java.util.HashMap;

public class SinaAuthParams {

	/**
	 * There are seven keys, one per accessor pair by index; forcelogin is index 5 and language is
	 * index 6.
	 */
	private static final String[] authority = { "client_id", "redirect_uri",
			"scope", "state", "display", "forcelogin", "language" };

	private HashMap<String, String> authParams = null;

	public SinaAuthParams() {
		// The field starts null, so every new instance takes the else branch and gets its own
		// empty map.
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

	public String getState() {
		return authParams.get(authority[3]);
	}

	public void setState(String state) {
		if (state != null)
			authParams.put(authority[3], state);
	}

	public String getDisplay() {
		return authParams.get(authority[4]);
	}

	public void setDisplay(String display) {
		if (display != null)
			authParams.put(authority[4], display);
	}

	public String getForcelogin() {
		return authParams.get(authority[5]);
	}

	public void setForcelogin(String forcelogin) {
		if (forcelogin != null)
			authParams.put(authority[5], forcelogin);
	}

	public String getLanguage() {
		return authParams.get(authority[6]);
	}

	public void setLanguage(String language) {
		if (language != null)
			authParams.put(authority[6], language);
	}

	

	/**
	 * 取出授权用的参数
	 */
	public HashMap<String, String> getAuthParams() {
		// Returns the field itself rather than a copy.
		return authParams;
	}

}
