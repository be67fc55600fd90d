/*
 * Stand-in for the WeChat SDK's SendMessageToWX: a share to chat or Moments and its answer
 * (type 2). Extra keys: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        void toBundle(Bundle b) {
            super.toBundle(b);
            b.putInt(WXAPIFactory.KEY_SCENE, scene);
            if (message != null) {
                message.toBundle(b);
            }
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return 2;
        }
    }
}
