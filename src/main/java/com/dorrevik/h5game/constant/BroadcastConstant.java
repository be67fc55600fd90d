/*
 * Broadcast action names that signal login-state and avatar changes.
 */
package com.dorrevik.h5game.constant;

/**
 * 广播过滤器名及其他相关常量
 */
public interface BroadcastConstant {
	/**
	 * 用户登录状态变化
	 */
	String ACTION_LOGIN_STATE_CHANGED = "ACTION_LOGIN_STATE_CHANGED";
	
	String ACTION_AVATAR_CHANGED = "ACTION_AVATAR_CHANGED";
}
