/*
 * Implementations receive one flag; true means the authorization result was parsed.
 */
package com.dorrevik.sharesdk.api;

/**
 * 解析授权结果后的回调
 */
public interface ParserAccessTokenListener {
	void onState(boolean isOK);
}
