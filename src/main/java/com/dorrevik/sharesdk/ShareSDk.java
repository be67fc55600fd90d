/*
 * Acts as a static entry point. initial stores a context and obtains the platform-share and config
 * objects, which later calls read. share opens ShareSDKMainUI with the params, and
 * setShareCompleted forwards a listener. destroy drops two of the three references.
 */
package com.dorrevik.sharesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorrevik.sharesdk.api.ConfigParserApi;
import com.dorrevik.sharesdk.platforms.PlatformsShare;
import com.dorrevik.sharesdk.ui.ShareSDKMainUI;
import com.dorrevik.sharesdk.utils.LogUtil;

public class ShareSDk {

	private final static String TAG = ShareSDk.class.getName();
	/**
	 * Static state is shared by all callers, and each call to initial overwrites it.
	 */
	private static Context mContext = null;
	private static PlatformsShare mPlatformShare = null;
	private static ConfigParserApi configParser = null;

	/**
	 * Must run before share(). Without it mContext is null and share() throws.
	 */
	public static void initial(Context context) {
		mContext = context;
		mPlatformShare = PlatformsShare.retPlatForms(context);
		configParser = ConfigParserApi.retConfigInstance(context);
		LogUtil.error(TAG, "initlal(Actitivity)");
	}

	public static void share(PlatformParams shareParams) {
		LogUtil.error(TAG, "share(PlatformParams)");
		Intent startMainUIIntent = new Intent(mContext, ShareSDKMainUI.class);
		Bundle bd = new Bundle();
		// The params are serialized whole into the Intent under the key "share_object".
		bd.putSerializable("share_object", shareParams);
		startMainUIIntent.putExtras(bd);
		// NEW_TASK lets startActivity work when mContext is not an Activity, such as an
		// application context.
		startMainUIIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(startMainUIIntent);
	}

	/**
	 * Returns null before initial or after destroy; the same holds for retEachPlatInfor.
	 */
	public static PlatformsShare retOverAllPlatformsInstance() {
		return mPlatformShare;
	}

	public static ConfigParserApi retEachPlatInfor() {
		return configParser;
	}

	/**
	 * 分享结束事件回调接口
	 * 
	 * @param listener
	 */
	public static void setShareCompleted(ShareListener listener) {
		// Before initial or after destroy the listener is silently dropped, so it must be set
		// after initial.
		if (mPlatformShare != null) {
			mPlatformShare.setShareListener(listener);
		}
	}

	/**
	 * 释放资源，一般在onDestroy()中
	 */
	public static void destroy() {
		// mContext is kept. Call initial() again to restore the other two.
		mPlatformShare = null;
		configParser = null;
	}
}
