package com.dorrevik.sharesdk.api;

import android.app.Activity;

import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.authority.AuthPlatformType;

/**
 * 公用授权请求Api类，如果分享内添加了新平台，在此类此方法里添加授权判断
 *
 */
public class CommonAuthStateAPi {
    private static CommonAuthStateAPi commAuthStateInstance = null;
    private String[] platforms = null;
    private Activity activity = null;

    public CommonAuthStateAPi(Activity activity) {
        platforms = activity.getResources().getStringArray(R.array.dorrevik_sharesdk_all_platforms);
        this.activity = activity;
    }

    /**
     * Created once from the first Activity passed; later calls return that same instance and
     * ignore their argument.
     */
    public static CommonAuthStateAPi getInstance(Activity activity) {
        if (commAuthStateInstance == null) {
            commAuthStateInstance = new CommonAuthStateAPi(activity);
        }
        return commAuthStateInstance;
    }

    /**
     * 判断所输入的平台是否以授权
     * @param position 需要判断授权的平台获得在平台列表里的位置
     * @return true 以授权，false 没授权
     */
    public boolean isAuthed(int position) {
        // position indexes the all-platforms string array, so it must be within its bounds. Only
        // SinaWeibo and RenRenNet can give true; every other name returns false.
        String platformName = platforms[position];
        boolean isAuthFlag = false;
        if (platformName.equals("SinaWeibo")) {
            isAuthFlag = ShareSDk.retOverAllPlatformsInstance().retSinaPlatform().sinaAuth();
        } else if (platformName.equals("TencentWeibo")) {
            // Tencent Weibo is always reported as not authorized
        } else if (platformName.equals("RenRenNet")) {
            isAuthFlag = ShareSDk.retOverAllPlatformsInstance().retRenRNPlatform().renrenNetAuth();
        }
        return isAuthFlag;
    }

    /**
     * 方法重载，判断所输入的平台是否以授权(平台参数使用枚举定义)
     * @param pType 平台类型
     * @return true 以授权，false 没授权
     */
    public boolean isAuthed(AuthPlatformType pType) {
        boolean isAuthFlag = false;
        // A null pType throws NullPointerException here. Every type other than SINAWEIBO returns
        // false.
        switch (pType) {
            case SINAWEIBO:
                isAuthFlag = ShareSDk.retOverAllPlatformsInstance().retSinaPlatform().sinaAuth();
                break;
            default:
                break;
        }

        return isAuthFlag;
    }
}
