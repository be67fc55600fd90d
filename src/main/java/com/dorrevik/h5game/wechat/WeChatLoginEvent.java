/*
 * A plain mutable holder routed through EventBus; WeChatLoginHelper reads only code and
 * unregisters on receipt.
 */
package com.dorrevik.h5game.wechat;

/**
 * Posted on EventBus by wxapi.WXEntryActivity when WeChat answers a login request. code is the
 * authorization code, or null when the login failed or was cancelled.
 */
public class WeChatLoginEvent {
    public String code;

    public WeChatLoginEvent() {
    }
}
