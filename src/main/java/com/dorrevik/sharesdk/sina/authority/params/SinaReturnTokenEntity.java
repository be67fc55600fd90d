/*
 * Holds a Sina Weibo token reply as a mutable bean. expiresIn is a lifetime in seconds and stays 0
 * until set.
 */
package com.dorrevik.sharesdk.sina.authority.params;

/**
 * 新浪微博 access_token 接口的返回数据
 */
public class SinaReturnTokenEntity {
	private String accessToken;
	// 秒
	private long expiresIn;
	private String uid;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
