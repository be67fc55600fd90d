/*
 * Runs Sina Weibo sharing on a worker thread and hands the outcome back through a Handler to a
 * ShareStateListener. It also wraps SinaWeiboDB for auth status, user name and unbinding. shareApi
 * is gated by islocked, so a call made while a share is running returns without doing anything,
 * and the worker clears the flag when done. sinaBandAuth launches the authorisation screen for a
 * result.
 */
package com.dorrevik.sharesdk.platforms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.api.SinaWeiboShareSDKApi;
import com.dorrevik.sharesdk.authority.AuthPlatformType;
import com.dorrevik.sharesdk.platform.datas.SinaWeiboDB;
import com.dorrevik.sharesdk.ui.ShareSDkAuthUI;

/**
 * <li>Description: 新浪</li>
 */
public class SinaWeiboPlatforms {
	// 获取上下文
	private Context context = null;
	// 定义当前Platform所用的线程
	private Thread shareThread = null;
	private boolean islocked = false;
	private static final String STATE = "STATE";
	// 用来接受其他类调用（非handler）来传递分享成功与否的
	private ShareStateListener stateListener = null;

	// 异步
	private Handler stateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created on the constructing thread's looper, so the listener runs on that thread.
			// stateListener is dereferenced without a check, so setOnShareStateListener must be
			// called before a result arrives.
			Bundle bd = msg.getData();
			stateListener.onShareState(bd.getBoolean(STATE),
					AuthPlatformType.SINAWEIBO);
			super.handleMessage(msg);
		}
	};

	/**
	 * 传递上下文
	 * 
	 * @param context
	 */
	public SinaWeiboPlatforms(Context context) {
		this.context = context;
	}

	/**
	 * 判断新浪当前是不是已经授权
	 * 
	 * @return 布尔类型 true 已经 false 没有
	 */
	public boolean sinaAuth() {
		return SinaWeiboDB.getInstance(context).isSuccessAuth();
	}

	/**
	 * 新浪开始分享
	 * 
	 * @param sharedatas
	 *            分享数据，其中 share_object 为 PlatformParams 对象
	 */
	public void shareApi(Bundle sharedatas) {
		// Read before the lock check, so a missing share_object passes null to startShare.
		final PlatformParams params = (PlatformParams) sharedatas
				.getSerializable("share_object");
		// While a share is in progress, a new request is dropped and no result is sent for it.
		if (!islocked) {
			islocked = true;
			try {
				shareThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// The share call blocks on this worker thread, off the caller's thread.
						// Its boolean outcome is packed under STATE for stateHandler.
						boolean isShared = SinaWeiboShareSDKApi.getInstance(context)
								.startShare(params);
						Message msg = Message.obtain();
						if (msg == null)
							msg = new Message();
						Bundle bd = new Bundle();
						bd.putBoolean(STATE, isShared);
						msg.setData(bd);
						stateHandler.sendMessage(msg);
						// Unlocked only after the result is posted, so a new share can start once
						// this one has reported.
						islocked = false;
					}
				});
				shareThread.start();
			} catch (Exception e) {
				Message msg = Message.obtain();
				Bundle bd = new Bundle();
				bd.putBoolean(STATE, false);
				stateHandler.sendMessage(msg);
				islocked = false;
			} finally {
				if (shareThread != null) {
					// Dropping the reference does not stop a thread that has already started. It
					// runs to completion.
					shareThread = null;
				}
			}
		}
	}

	/**
	 * 非处理Handler接受回调函数的接口
	 * 
	 * @param listener
	 */
	public void setOnShareStateListener(ShareStateListener listener) {
		stateListener = listener;
	}

	/**
	 * 新浪授权
	 * 
	 * @param activity
	 */
	public void sinaBandAuth(Activity activity, int requestCode) {
		// The extras carry a false just_ask_authority flag and the platform name for
		// ShareSDkAuthUI. The caller receives the outcome in onActivityResult under requestCode.
		Intent jumpIntent = new Intent(activity, ShareSDkAuthUI.class);
		jumpIntent.putExtra("just_ask_authority", false);
		jumpIntent.putExtra("SHARE_PLATFORM_TYPE",
				AuthPlatformType.SINAWEIBO.toString());
		activity.startActivityForResult(jumpIntent, requestCode);
	}

	/**
	 * 获取新浪当前登录的用户名称
	 * 
	 * @return
	 */
	public String getUserName() {
		return SinaWeiboDB.getInstance(context).getUserName();
	}

	/**
	 * 新浪取消授权
	 */
	public void unBand() {
		// Clears the whole Sina store, including the user name, so sinaAuth returns false
		// afterwards.
		SinaWeiboDB.getInstance(context).clear();
	}
}
