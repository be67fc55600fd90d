/*
 * Shares content to QQ chats and Qzone through the Tencent SDK from a single process-wide
 * instance. Each share call records the PlatformParams and a type flag (0 for QQ, 1 for Qzone),
 * builds a Bundle of request keys and hands it to Tencent with one shared callback. When the
 * callback completes, it fetches the current ShareListener from PlatformsShare and reports success
 * with the resource name and a platform label chosen from the flag. The data and flag from the
 * last share call therefore decide what is reported. Errors only show a toast and cancels do
 * nothing, so the listener hears of neither.
 */
package com.dorrevik.sharesdk.utils;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareListener;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.platforms.PlatformsShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class QQShareHelper {

	/**
	 * One callback object serves both share kinds; it reads mActivity, mDatas and type when it
	 * fires, not when it was made.
	 */
	private IUiListener mShareCallback;

	private Tencent mTencent;
	private PlatformParams mDatas;
	private static QQShareHelper mInstance;
	/**
	 * 0: QQ, 1: QQ_SPACE
	 */
	private int type = 0;

	private Activity mActivity;

	/**
	 * Static, so every instance sees it; onComplete replaces it with PlatformsShare's current
	 * listener before each report.
	 */
	private static ShareListener shareListener;

	private QQShareHelper(final Activity activity) {
		mActivity = activity;
		// The QQ app id comes from the AppKey entry of the parsed platform config; the Tencent
		// client is built once, with the application context, and kept for the instance's
		// lifetime.
		String appId = ShareSDk.retEachPlatInfor().getQQPlatInfo()
				.get("AppKey");
		mTencent = Tencent.createInstance(appId,
				mActivity.getApplicationContext());

		mShareCallback = new IUiListener() {

			@Override
			public void onError(UiError error) {
				ToastUtil
						.getInstance(mActivity)
						.makeText(R.string.dorrevik_sharesdk_share_failed);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onComplete(Object response) {
				// 设置分享接口
				PlatformsShare platformsShare = PlatformsShare
						.retPlatForms(mActivity);
				setListenerShareState(platformsShare.getShareListener());
				if (null != shareListener && null != mDatas) {
					shareListener.onShareCompletedListerner(true,
							mDatas.getShareResourceName(),
							type == 1 ? "QQ_SPACE" : "QQ");
				}
			}
		};
	}

	/**
	 * One instance for the life of the process; each call hands it the calling Activity, which
	 * the next share, its toasts and its result use.
	 */
	public static synchronized QQShareHelper getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new QQShareHelper(activity);
		}
		mInstance.mActivity = activity;
		return mInstance;
	}

	/**
	 * 分享给QQ好友
	 * 
	 * @param datas
	 */
	public void shareToQQ(PlatformParams datas) {
		final String shareType = datas.getShareType();
		final Bundle params = new Bundle();
		mDatas = datas;
		type = 0;
		// Image-only shares require an existing local file; otherwise a toast is shown and no
		// request is sent, so the callback never fires.
		if (shareType.equals("share_type_bitmap")) {
			// 纯图片分享
			params.putInt("req_type", 5);
			String imgPath = datas.getShareimagePath();
			if (TextUtils.isEmpty(imgPath)) {
				ToastUtil
						.getInstance(mActivity)
						.makeText(
								R.string.dorrevik_sharesdk_share_no_local_image);
				return;
			}
			File file = new File(imgPath);
			if (!file.exists()) {
				ToastUtil
						.getInstance(mActivity)
						.makeText(
								R.string.dorrevik_sharesdk_share_no_local_image);
				return;
			}
			params.putString("imageLocalUrl", imgPath);
		} else {
			// 图文分享
			params.putInt("req_type", 1);
			params.putString("title", datas.getShareTitle());
			params.putString("summary",
					datas.getShareContent());
			params.putString("targetUrl",
					datas.getShareWxLinkUrl());
			// Image fallback order: the local path if that file exists, else the image URL, else
			// the fixed default icon URL.
			String image = datas.getShareimagePath();
			if (!TextUtils.isEmpty(image)) {
				File file = new File(image);
				if (!file.exists()) {
					image = datas.getShareimageUrl();
				}
			} else {
				image = datas.getShareimageUrl();
			}

			if (TextUtils.isEmpty(image)) {
				image = "http://img.android.example/android/new/game_image/74/374/icon.png";
			}
			params.putString("imageUrl", image);
		}
		// appName is the label of the host application, read through the current Activity's
		// PackageManager.
		params.putString("appName", mActivity
				.getApplicationInfo().loadLabel(mActivity.getPackageManager())
				.toString());
		// extraFlag starts at 0 and has 2 ORed in, so cflag is 2 on every call.
		int extraFlag = 0x00;
		extraFlag |= 2;
		params.putInt("cflag", extraFlag);
		mTencent.shareToQQ(mActivity, params, mShareCallback);
	}

	/**
	 * 分享到QQ空间
	 * 
	 * @param datas
	 */
	public void shareToQzone(PlatformParams datas) {
		Bundle params = new Bundle();
		mDatas = datas;
		type = 1;
		params.putInt("req_type", 1);
		// Empty title and link are replaced by a string resource and a fixed URL, so both keys are
		// always filled for Qzone.
		if(TextUtils.isEmpty(datas.getShareTitle())) {
		    params.putString("title", mActivity.getString(R.string.dorrevik_sharesdk_title_dangle));
		} else {
		    params.putString("title", datas.getShareTitle());
		}
		if(TextUtils.isEmpty(datas.getShareWxLinkUrl())) {
		    params.putString("targetUrl", "http://app.example");
		} else {
		    params.putString("targetUrl", datas.getShareWxLinkUrl());
		}
		
		params.putString("summary", datas.getShareContent());
		String image = datas.getShareimagePath();
		if (!TextUtils.isEmpty(image)) {
			File file = new File(image);
			if (!file.exists()) {
				image = datas.getShareimageUrl();
			} else {
				// An existing local file is renamed with the current milliseconds before .jpg,
				// e.g. /s/a.jpg becomes /s/a<millis>.jpg; replace drops every .jpg in the absolute
				// path, not only the last one.
				File renamedFile = new File(file.getAbsolutePath().replace(".jpg", "")
						+ System.currentTimeMillis() + ".jpg");
				file.renameTo(renamedFile);
				image = renamedFile.getAbsolutePath();
			}
		} else {
			image = datas.getShareimageUrl();
		}
		if (TextUtils.isEmpty(image)) {
			image = "http://img.android.example/android/new/game_image/74/374/icon.png";
		}

		// Qzone takes imageUrl as a list; here it always holds exactly the one chosen image.
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(image);
		params.putStringArrayList("imageUrl", imageUrls);
		mTencent.shareToQzone(mActivity, params, mShareCallback);
	}

	public void setListenerShareState(ShareListener listener) {
		shareListener = listener;
	}
}
