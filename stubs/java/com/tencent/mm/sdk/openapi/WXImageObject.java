/*
 * Stand-in for the WeChat SDK's WXImageObject: a local image file inside a WXMediaMessage.
 */
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
