/*
 * Tencent Weibo counterpart of the Sina wrapper. shareApi runs TencentWeiboShareSDKAPi on a worker
 * thread gated by islocked and posts the outcome to stateHandler, and the remaining methods read
 * or clear TencentDB. stateHandler reads the message data and passes the message to the base
 * Handler without calling stateListener.
 */
package com.dorrevik.sharesdk.platforms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.api.TencentWeiboShareSDKAPi;
import com.dorrevik.sharesdk.platform.datas.TencentDB;

/**
 * <li>Description: 腾讯微博</li>
 */
public class TencentWeiboPlatforms {

	// 获取上下文
	private Context mContext = null;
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
			msg.getData();
			super.handleMessage(msg);
		}

	};

	/**
	 * 传递上下文
	 * 
	 * @param context
	 */
	public TencentWeiboPlatforms(Context context) {
		mContext = context;
	}

	/**
	 * 查询腾讯微博的授权
	 * 
	 * @return
	 */
	public boolean tencentAuth() {
		return TencentDB.getInstance(mContext).isSuccessAuth();
	}

	/**
	 * 腾讯微博开始分享
	 * 
	 * @param sharedatas
	 *            分享数据，其中 share_object 为 PlatformParams 对象
	 */
	public void shareApi(Bundle sharedatas) {
		// Read before the lock check, so a missing share_object passes null to sendGetShareDatas.
		final PlatformParams params = (PlatformParams) sharedatas
				.getSerializable("share_object");
		if (!islocked) {
			islocked = true;
			try {

				shareThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// The share call blocks on the worker thread, and its result is packed
						// under STATE.
						boolean isShared = TencentWeiboShareSDKAPi
								.getInstance(mContext).sendGetShareDatas(params);
						Message msg = Message.obtain();
						if (msg == null)
							msg = new Message();
						Bundle bd = new Bundle();
						bd.putBoolean(STATE, isShared);
						msg.setData(bd);
						stateHandler.sendMessage(msg);
						// Clears the lock once the result is posted, which allows the next share.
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
					// finally also runs after a successful start(), so the worker's interrupt flag
					// is set right after it begins. The interrupt does not stop the thread by
					// itself.
					shareThread.interrupt();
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
	 * 腾讯微博授权
	 * 
	 * @param activity
	 */
	public void tencentBandAuth(Activity activity, int requestCode) {
		if (!TencentDB.getInstance(activity).isSuccessAuth()) {
		}
	}

	/**
	 * 获取腾讯微博当前登录的用户
	 * 
	 * @return
	 */
	public String getUserName() {
		// Returns the nickname first, then the name, and null when neither is stored.
		return TencentDB.getInstance(mContext).getUserName();
	}

	/**
	 * 腾讯取消授权
	 */
	public void unBand() {
		// Wipes every Tencent value, so tencentAuth returns false afterwards.
		TencentDB.getInstance(mContext).clearDatas();
	}
}
