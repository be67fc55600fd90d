/*
 * Stand-in for the WeChat SDK's BaseResp. Extra keys: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseResp {
    /**
     * Only ERR_OK is defined here; the WeChat SDK also names failure codes.
     */
    public static class ErrCode {
        public static final int ERR_OK = 0;
    }

    public int errCode;
    public String transaction;

    public abstract int getType();

    void fromBundle(Bundle b) {
        errCode = b.getInt(WXAPIFactory.KEY_ERR_CODE);
        transaction = b.getString(WXAPIFactory.KEY_TRANSACTION);
    }
}
