/*
 * Stand-in for the WeChat SDK's WXWebpageObject: a web page link inside a WXMediaMessage.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
