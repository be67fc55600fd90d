/*
 * Stand-in for the WeChat SDK's WXAppExtendObject: an app-extend message inside a WXMediaMessage.
 */
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
