/*
 * Fans one share request out to the chosen platforms and reports each result on the thread that
 * created the handler. platformShare records the payload and how many results to wait for, starts
 * a share only for Sina Weibo, and counts every other platform as already done. Each result comes
 * back through mShareStateListener, which writes the outcome and platform name into the shared
 * Bundle and posts it to shareResultHandler. That handler informs the static ShareListener, shows
 * a toast and, once the count reaches zero, deletes the temporary share image file.
 */
package com.dorrevik.sharesdk.platforms;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareListener;
import com.dorrevik.sharesdk.authority.AuthPlatformType;
import com.dorrevik.sharesdk.qzone.QZonePlatforms;
import com.dorrevik.sharesdk.utils.BitmapHelper;
import com.dorrevik.sharesdk.utils.LogUtil;

import java.util.List;

/**
 * <li>Description:支持比较多的平台分享到第三方平台的接口</li>
 */
public class PlatformsShare {
	// 微博平台
	private SinaWeiboPlatforms mSinaShareInstance = null;
	// 腾讯平台
	private TencentWeiboPlatforms mTencentWeiboShareInstance = null;
	// 人人平台
	private RenRenNetPlatforms mRenRNShareInstance = null;

	// qq空间类型
	private QZonePlatforms mQZonePlatforms;

	// 一次分享弹出几个框
	private int mPlatformSize;
	private Context mContext;

	private static final String TAG = PlatformsShare.class.getName();
	private static final String SHARE_RESULT = "share_result";

	private static PlatformsShare mPlatFormsInstance = null;

	/**
	 * Static, so one listener serves every instance. It may be null: the result toast is shown
	 * without it.
	 */
	private static ShareListener shareListener;

	private Bundle mShareDatas;

	/**
	 * Only the Sina and RenRen wrappers are built here. mTencentWeiboShareInstance keeps its null
	 * initializer, so retTencentPlatform returns null.
	 */
	private PlatformsShare(Context context) {
		this.mContext = context;

		if (mSinaShareInstance == null) {
			mSinaShareInstance = new SinaWeiboPlatforms(context);
		}
		if (mRenRNShareInstance == null) {
			mRenRNShareInstance = new RenRenNetPlatforms(context);
		}
		mQZonePlatforms = new QZonePlatforms(context);
	}

	/**
	 * Creates the shared instance on the first call with that call's context, then returns the
	 * same one.
	 */
	public static PlatformsShare retPlatForms(Context context) {
		if (mPlatFormsInstance == null)
			mPlatFormsInstance = new PlatformsShare(context);
		return mPlatFormsInstance;
	}

	/**
	 * 新浪微博接口对象
	 * 
	 * @return
	 */
	public SinaWeiboPlatforms retSinaPlatform() {
		return mSinaShareInstance;
	}

	/**
	 * 腾讯微博接口
	 * 
	 * @return
	 */
	public TencentWeiboPlatforms retTencentPlatform() {
		return mTencentWeiboShareInstance;
	}

	/**
	 * 人人网的接口
	 * 
	 * @return
	 */
	public RenRenNetPlatforms retRenRNPlatform() {
		return mRenRNShareInstance;
	}

	/**
	 * 分享到选中的第三方平台
	 * 
	 * @param datas
	 * @param chooseds
	 */
	public void platformShare(Bundle datas, List<AuthPlatformType> chooseds) {
		if (datas == null) {
			LogUtil.error(TAG, "no share Datas");
			return;
		}
		if (chooseds == null || chooseds.isEmpty()) {
			LogUtil.error(TAG, "no choosed Platforms");
			return;
		}

		mShareDatas = datas;
		// Counts the results still expected. Each skipped platform below subtracts one, and so
		// does each result in shareResultHandler. For example, choosing Sina and RenRen leaves 1
		// to wait for.
		mPlatformSize = chooseds.size();
		for (AuthPlatformType item : chooseds) {
			switch (item) {
			case SINAWEIBO:
				if (mSinaShareInstance != null) {
					// The result arrives as a Handler message. When this runs on the thread that
					// owns the Sina handler, that message cannot be handled before this method
					// returns, so the listener set next is in place in time.
					mSinaShareInstance.shareApi(datas);
					mSinaShareInstance
							.setOnShareStateListener(mShareStateListener);
				}
				break;

			default:
				// No result comes for this platform, so it is not waited for.
				mPlatformSize--;
				break;
			}
		}
	}

	/**
	 * The caller's Bundle is reused as message data, so the result and platform name are written
	 * into the same Bundle passed to platformShare.
	 */
	private ShareStateListener mShareStateListener = new ShareStateListener() {

		@Override
		public void onShareState(boolean isSuccess,
				AuthPlatformType authPlatformType) {
			Message msg = shareResultHandler.obtainMessage();
			mShareDatas.putBoolean(SHARE_RESULT, isSuccess);
			mShareDatas.putString("SHARE_PLATFORM_TYPE",
					authPlatformType.getPlatformName(mContext));
			msg.setData(mShareDatas);
			shareResultHandler.sendMessage(msg);
		}

	};

	/**
	 * Bound to the looper of the thread that constructs this object. The callback returns false,
	 * so the Handler's own handleMessage also receives the message.
	 */
	private Handler shareResultHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			boolean isSuccess = bundle.getBoolean(SHARE_RESULT);

			PlatformParams params = (PlatformParams) bundle
					.getSerializable("share_object");
			String shareType = "";
			// Only the Sina Weibo platform name maps to a type tag. Any other name reports an
			// empty shareType.
			if (bundle.getString("SHARE_PLATFORM_TYPE").equals(
					AuthPlatformType.SINAWEIBO.getPlatformName(mContext))) {
				shareType = "SINA_WEIBO";
			}
			if (shareListener != null) {
				shareListener.onShareCompletedListerner(isSuccess,
						params == null ? null : params.getShareResourceName(), shareType);
			}

			String platform = bundle.getString("SHARE_PLATFORM_TYPE");
			String shareResultString;

			Resources resources = mContext.getResources();

			if (isSuccess) {
				// The platform-specific text is used when a platform name is present, and the
				// generic text otherwise.
				if (TextUtils.isEmpty(platform)) {
					shareResultString = resources
							.getString(R.string.dorrevik_sharesdk_share_successful);
				} else {
					shareResultString = resources.getString(
							R.string.dorrevik_sharesdk_share_successful_platform,
							platform);
				}

			} else {
				if (TextUtils.isEmpty(platform)) {
					shareResultString = resources
							.getString(R.string.dorrevik_sharesdk_share_failed);
				} else {
					shareResultString = resources.getString(
							R.string.dorrevik_sharesdk_share_failed_platform,
							platform);
				}
			}

			Toast.makeText(mContext, shareResultString, Toast.LENGTH_SHORT)
					.show();

			// The temporary image is deleted only once the count drops to zero. With two pending
			// results, it is removed on the second.
			mPlatformSize = mPlatformSize - 1;
			if (mPlatformSize <= 0) {
				LogUtil.error("yjt",
						" shareResultHandler 分享回调 ： 删除零时文件 ！！！");

				// 删除用户由bitmap 生成的图片
				BitmapHelper.getShareTempFile()
						.delete();
			}
			return false;
		}

	});

	public void setShareListener(ShareListener listener) {
		PlatformsShare.shareListener = listener;
	}

	public ShareListener getShareListener() {
		return PlatformsShare.shareListener;
	}

}
