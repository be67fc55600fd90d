/*
 * Stand-in for the WeChat SDK's WXMediaMessage. It travels as Intent extras (_wx_msg_*, see
 * WXAPIFactory).
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMediaMessage {
    /** Common type of the media objects (text, image, video, web page, app extend). */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * No limit on thumbData size or on title and description length here, unlike the WeChat SDK,
     * whose checkArgs rejects such a message.
     */
    void toBundle(Bundle b) {
        b.putString("_wx_msg_title", title);
        b.putString("_wx_msg_description", description);
        b.putByteArray("_wx_msg_thumb", thumbData);
        if (mediaObject instanceof WXTextObject) {
            b.putInt("_wx_msg_object", 1);
            b.putString("_wx_msg_text", ((WXTextObject) mediaObject).text);
        } else if (mediaObject instanceof WXImageObject) {
            b.putInt("_wx_msg_object", 2);
            b.putString("_wx_msg_image_path", ((WXImageObject) mediaObject).imagePath);
        } else if (mediaObject instanceof WXVideoObject) {
            b.putInt("_wx_msg_object", 4);
            b.putString("_wx_msg_video_url", ((WXVideoObject) mediaObject).videoUrl);
        } else if (mediaObject instanceof WXWebpageObject) {
            b.putInt("_wx_msg_object", 5);
            b.putString("_wx_msg_webpage_url", ((WXWebpageObject) mediaObject).webpageUrl);
        } else if (mediaObject instanceof WXAppExtendObject) {
            b.putInt("_wx_msg_object", 7);
            b.putString("_wx_msg_ext_info", ((WXAppExtendObject) mediaObject).extInfo);
        }
    }

    /** null when the extras carry no message. */
    static WXMediaMessage fromBundle(Bundle b) {
        if (!b.containsKey("_wx_msg_object") && !b.containsKey("_wx_msg_title")) {
            return null;
        }
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = b.getString("_wx_msg_title");
        msg.description = b.getString("_wx_msg_description");
        msg.thumbData = b.getByteArray("_wx_msg_thumb");
        switch (b.getInt("_wx_msg_object")) {
        case 1:
            WXTextObject text = new WXTextObject();
            text.text = b.getString("_wx_msg_text");
            msg.mediaObject = text;
            break;
        case 2:
            WXImageObject image = new WXImageObject();
            image.setImagePath(b.getString("_wx_msg_image_path"));
            msg.mediaObject = image;
            break;
        case 4:
            WXVideoObject video = new WXVideoObject();
            video.videoUrl = b.getString("_wx_msg_video_url");
            msg.mediaObject = video;
            break;
        case 5:
            WXWebpageObject page = new WXWebpageObject();
            page.webpageUrl = b.getString("_wx_msg_webpage_url");
            msg.mediaObject = page;
            break;
        case 7:
            WXAppExtendObject ext = new WXAppExtendObject();
            ext.extInfo = b.getString("_wx_msg_ext_info");
            msg.mediaObject = ext;
            break;
        default:
            break;
        }
        return msg;
    }
}
