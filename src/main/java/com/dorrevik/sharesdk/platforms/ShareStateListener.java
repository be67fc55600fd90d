/*
 * Reports one platform's share outcome; type tells which platform the result belongs to.
 */
package com.dorrevik.sharesdk.platforms;

import com.dorrevik.sharesdk.authority.AuthPlatformType;

/**
 * 单个平台分享结束后的回调
 */
public interface ShareStateListener {
	void onShareState(boolean isSuccess, AuthPlatformType type);
}
