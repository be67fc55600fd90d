/*
 * Maps an AuthPlatformType to its AbsAuthorityPlatform; only SINAWEIBO is mapped, and any other
 * type returns null.
 */
package com.dorrevik.sharesdk.authority;

import android.content.Context;

public class AuthorityUtil {

    public static AbsAuthorityPlatform createAuthPlatform(Context context, AuthPlatformType pType) {
        AbsAuthorityPlatform platform = null;
        switch (pType) {
            case SINAWEIBO:
                platform = new SinaWeiboAuthPlatform(context);
                break;
        }
        return platform;
    }
}
