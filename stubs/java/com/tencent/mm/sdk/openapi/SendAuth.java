/*
 * Stand-in for the WeChat SDK's SendAuth: the login request and its answer (type 1).
 * Extra keys: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public final class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }

        @Override
        void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString(WXAPIFactory.KEY_AUTH_SCOPE, scope);
            b.putString(WXAPIFactory.KEY_AUTH_STATE, state);
        }
    }

    public static class Resp extends BaseResp {
        /** The authorization code. */
        public String token;
        public String state;

        @Override
        public int getType() {
            return 1;
        }

        @Override
        void fromBundle(Bundle b) {
            super.fromBundle(b);
            token = b.getString(WXAPIFactory.KEY_AUTH_TOKEN);
            state = b.getString(WXAPIFactory.KEY_AUTH_STATE);
        }
    }
}
