/*
 * Keeps a Sina Weibo token, user id, expiry and display name in a private SharedPreferences file
 * behind one lazily created instance. saveAuthData stores the token fields and an absolute expiry
 * time, and setUserName stores the name separately. isSuccessAuth checks the expiry and erases
 * everything once it has passed. saveThirdLoginData replaces all stored data by clearing first and
 * then going through those same two save paths.
 */
package com.dorrevik.sharesdk.platform.datas;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorrevik.sharesdk.sina.authority.params.SinaReturnTokenEntity;
import com.dorrevik.sharesdk.utils.LogUtil;

public class SinaWeiboDB {
	private static SinaWeiboDB mInstance;
	private SharedPreferences sp;
	private SharedPreferences.Editor ed;

	private SinaWeiboDB(Context context) {
		init(context);
	}

	private void init(Context context) {
		if (sp == null || ed == null) {
			try {
				sp = context.getSharedPreferences(
						"sina_sdk_autho_token",
						Context.MODE_PRIVATE);
				ed = sp.edit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取单例
	 * 
	 * @param context
	 * @return
	 */
	synchronized public static SinaWeiboDB getInstance(Context context) {
		if (mInstance == null)
			mInstance = new SinaWeiboDB(context);
		return mInstance;
	}

	public boolean isSuccessAuth() {
		boolean isAuth = false;
		// 授权已过期则清空存储的数据
		if (sp.getLong("sina_life_cycle", 0) < System.currentTimeMillis()) {
			clear();
		} else if (!TextUtils.isEmpty(getAccessToken())) {
			isAuth = true;
		}
		return isAuth;
	}

	/**
	 * 将授权成功的数据存到手机中
	 * 
	 * @param entity
	 */
	public void saveAuthData(SinaReturnTokenEntity entity) {
		String accessToken = entity.getAccessToken();
		// Whitespace-only values count as empty and are skipped, which leaves any earlier stored
		// value in place.
		if (!TextUtils.isEmpty(accessToken.trim()))
			ed.putString("sina_access_token", accessToken);
		String uid = entity.getUid();
		if (!TextUtils.isEmpty(uid.trim()))
			ed.putString("sina_uid", uid);
		long expiresIn = entity.getExpiresIn();
		if (expiresIn > 0) {
			ed.putLong("sina_expires_in", expiresIn);
			// This is the absolute expiry read back by isSuccessAuth. For example, expiresIn 86400
			// stores now + 86,400,000 ms.
			long lifeCycle = System.currentTimeMillis() + expiresIn * 1000l;
			ed.putLong("sina_life_cycle", lifeCycle);
		}
		ed.commit();
	}

	/**
	 * 获取新浪当前授权的Access_Token
	 * 
	 * @return
	 */
	public String getAccessToken() {
		return sp.getString("sina_access_token", "");
	}

	/**
	 * 获取产生出的用户名称
	 * 
	 * @return
	 */
	public String getUserName() {
		return sp.getString("sina_user_title", "");
	}

	/**
	 * 设置用户名
	 * 
	 * @param value
	 */
	public void setUserName(String value) {
		ed.putString("sina_user_title", value);
		ed.commit();
	}

	/**
	 * 清除数据
	 */
	public void clear() {
		ed.clear();
		ed.commit();
	}

	/**
	 * 添加第三方登陆授权数据
	 * 
	 * @param userName
	 * @param accessToken
	 * @param openId
	 * @param expiresIn
	 */
	public void saveThirdLoginData(String userName, String accessToken,
			String openId, long expiresIn) {
		LogUtil.error("yjt", "SinaWeiBoDB saveThirdLoginData expiresIn="
				+ expiresIn);
		// Clearing first drops everything from an earlier login, including the user name, which
		// setUserName then writes back.
		clear();
		SinaReturnTokenEntity sinaTokenEntity = new SinaReturnTokenEntity();
		sinaTokenEntity.setAccessToken(accessToken);
		sinaTokenEntity.setExpiresIn(expiresIn);
		sinaTokenEntity.setUid(openId);
		saveAuthData(sinaTokenEntity);
		setUserName(userName);
	}
}
