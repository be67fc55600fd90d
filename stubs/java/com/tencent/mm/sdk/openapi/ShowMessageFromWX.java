/*
 * Stand-in for the WeChat SDK's ShowMessageFromWX: WeChat hands a message to the app.
 * Requests of type 4 decode to this class; getType() reports the type delivered.
 * Extra keys: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class ShowMessageFromWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        private int type = 4;

        @Override
        public int getType() {
            return type;
        }

        @Override
        void fromBundle(Bundle b) {
            super.fromBundle(b);
            type = b.getInt(WXAPIFactory.KEY_REQ_TYPE, 4);
            message = WXMediaMessage.fromBundle(b);
        }
    }
}
