/*
 * Receives text from a WebView's JavaScript bridge, keeps the last brace-delimited block in it as
 * the authorization result, and tells the listener whether any block was found. setFinishedAuth
 * must be called before the page calls parserWebViewRetJSON, because the listener is called
 * directly.
 */
package com.dorrevik.sharesdk.sina.authority.params;

import android.webkit.JavascriptInterface;

import com.dorrevik.sharesdk.utils.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthResultHandler {

    private static final String TAG = AuthResultHandler.class.getName();

    /**
     * 匹配{任意字符}
     */
    private static final String RESULTPATTERN = "\\{.+\\}";

    private AuthFinsdAuthListener finishAuthListener = null;

    public interface AuthFinsdAuthListener {
        public void setOnstate(boolean ret);
    }

    private String retDatas = null;

    @JavascriptInterface
    public void parserWebViewRetJSON(String datas) {
        LogUtil.error(TAG, " parserWebViewRetJSON datas = " + datas);
        boolean isFound = false;
        Pattern pattern = Pattern.compile(RESULTPATTERN);
        Matcher matcher = pattern.matcher(datas);
        // When several lines hold a block, each match overwrites retDatas, so the last one wins.
        while (matcher.find()) {
            isFound = true;
            setRetDatas(matcher.group(0));
        }
        finishAuthListener.setOnstate(isFound);
    }

    public String getRetDatas() {
        return retDatas;
    }

    public void setRetDatas(String retDatas) {
        this.retDatas = retDatas;
    }

    public void setFinishedAuth(AuthFinsdAuthListener listener) {
        finishAuthListener = listener;
    }
}
