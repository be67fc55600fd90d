/*
 * Holds a Tencent Weibo token reply as a mutable bean. Field names mix snake_case and camelCase,
 * which any mapping from the reply must match exactly.
 */
package com.dorrevik.sharesdk.tencent.authority.params;

/**
 * 腾讯微博 access_token 接口的返回数据
 */
public class TencentReturnTokenEntiy {
	private String access_token;
	// 秒
	private String expires_in;
	private String openId;
	private String refresh_token;
	private String name;
	private String nick;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
}
