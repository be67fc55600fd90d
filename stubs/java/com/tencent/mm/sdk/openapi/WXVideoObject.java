/*
 * Stand-in for the WeChat SDK's WXVideoObject: a video link inside a WXMediaMessage.
 */
package com.tencent.mm.sdk.openapi;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;
}
