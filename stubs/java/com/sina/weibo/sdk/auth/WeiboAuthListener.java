/*
 * Stand-in for the Sina Weibo SDK's WeiboAuthListener: the outcome of an SSO authorization.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    /** values: the extras of the result Intent (access_token, uid, expires_in, ...). */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
