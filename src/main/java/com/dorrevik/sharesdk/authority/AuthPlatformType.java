/*
 * Lists the platforms offered for authorization. Each one carries drawable ids for the button's
 * normal and selected states and a string id for its name. SINAWEIBO has real resources, while
 * WECHAT and FRIENDS_CIRCLES hold 0 for all three ids.
 */
package com.dorrevik.sharesdk.authority;

import android.content.Context;

import com.dorrevik.sharesdk.R;

public enum AuthPlatformType {
    SINAWEIBO(R.drawable.dorrevik_sharesdk_share_common_sina_weibo_n, R.drawable.dorrevik_sharesdk_share_common_sina_weibo_s, R.string.dorrevik_sharesdk_sina_weibo_title),
    WECHAT(0, 0, 0), //微信
    FRIENDS_CIRCLES(0, 0, 0);//朋友圈

    private int normalResId; //按钮正常状态的资源
    private int selectResId; //按钮按下或可用状态的资源
    private int nameResId; //平台名称的资源id

    private AuthPlatformType(int normalResId, int selectResId, int nameResId) {
        this.normalResId = normalResId;
        this.selectResId = selectResId;
        this.nameResId = nameResId;
    }

    public int getNormalResId() {
        return normalResId;
    }

    public int getSelectResId() {
        return selectResId;
    }

    /**
     * Looks up the name in resources on each call, which is why it needs a Context.
     */
    public String getPlatformName(Context context) {
        return context.getResources().getString(nameResId);
    }
}
