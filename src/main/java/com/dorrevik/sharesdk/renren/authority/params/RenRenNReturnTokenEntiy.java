/*
 * Holds a RenRen token reply as a mutable bean with getters and setters and no validation. Fields
 * stay null or 0 until set, and expiresIn is a lifetime in seconds, not an absolute time.
 */
package com.dorrevik.sharesdk.renren.authority.params;

/**
 * 人人网 token 接口的返回数据
 */
public class RenRenNReturnTokenEntiy {
	private String accessToken;
	// 秒
	private int expiresIn;
	private String tokenType;
	private String refreshToken;
	// 用户信息的JSON文本
	private String user;
	private String scope;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
