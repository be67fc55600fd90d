/*
 * Stand-in for the WeChat SDK's GetMessageFromWX: WeChat asks the app for a message to send.
 * The request (type 3) carries no message. Extra keys: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

public final class GetMessageFromWX {
    public static class Req extends BaseReq {
        @Override
        public int getType() {
            return 3;
        }
    }
}
