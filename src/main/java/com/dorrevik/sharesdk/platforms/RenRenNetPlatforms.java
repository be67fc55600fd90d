/*
 * Thin RenRen wrapper over the RenRenNDB singleton. Checking authorisation, reading the stored
 * user name and unbinding all go through that store, using the context given at construction.
 * Because the store is a singleton, every instance sees the same data whatever context it holds.
 */
package com.dorrevik.sharesdk.platforms;

import android.content.Context;

import com.dorrevik.sharesdk.platform.datas.RenRenNDB;

/**
 * <li>Description:人人网的第三方连接</li>
 */
public class RenRenNetPlatforms {

	private static final String STATE = "STATE";

	// 获取上下文
	private Context context = null;
	// 定义当前Platform所用的线程
	private Thread shareThread = null;
	private boolean islocked = false;

	// 用来接受其他类调用（非handler）来传递分享成功与否的
	private ShareStateListener stateListener = null;

	/**
	 * 传递上下文
	 * 
	 * @param context
	 */
	public RenRenNetPlatforms(Context context) {
		this.context = context;
	}

	/**
	 * 判断人人网是否授权
	 * 
	 * @return
	 */
	public boolean renrenNetAuth() {
		// True only while the stored expiry is in the future and a token exists. An expired entry
		// is left in place.
		return RenRenNDB.getInstance(context).isSuccessAuth();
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
	 * 获取人人网当前登陆的用户名称
	 * 
	 * @return
	 */
	public String getUserName() {
		// Null when no user JSON is stored or the JSON has no name field.
		return RenRenNDB.getInstance(context).getUserName();
	}

	/*
	 * 人人网取消授权
	 */
	public void unBand() {
		// Removes every stored RenRen value, so renrenNetAuth returns false afterwards.
		RenRenNDB.getInstance(context).clearDatas();
	}
}
