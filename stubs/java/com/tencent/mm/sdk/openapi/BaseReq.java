/*
 * Stand-in for the WeChat SDK's BaseReq. Extra keys: see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    void toBundle(Bundle b) {
        b.putInt(WXAPIFactory.KEY_REQ_TYPE, getType());
        b.putString(WXAPIFactory.KEY_TRANSACTION, transaction);
    }

    void fromBundle(Bundle b) {
        transaction = b.getString(WXAPIFactory.KEY_TRANSACTION);
    }
}
