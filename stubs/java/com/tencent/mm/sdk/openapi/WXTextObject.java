/*
 * Stand-in for the WeChat SDK's WXTextObject: a text message inside a WXMediaMessage.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
