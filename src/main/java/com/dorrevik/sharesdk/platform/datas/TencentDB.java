/*
 * Stores a Tencent Weibo token response in a private SharedPreferences file reached through one
 * lazily created instance. saveAuthData writes every field as given, plus an expiry time derived
 * from the string expires_in. isSuccessAuth treats a passed or missing expiry as logged out and
 * wipes the file, and getUserName prefers the nickname over the name. saveThirdLoginData turns
 * separate login values into a token entity and saves it over a cleared file.
 */
package com.dorrevik.sharesdk.platform.datas;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorrevik.sharesdk.tencent.authority.params.TencentReturnTokenEntiy;
import com.dorrevik.sharesdk.utils.LogUtil;

/**
 * <li>Description: 腾讯授权成功存储数据到手机文件中</li>
 */
public class TencentDB {
	private static TencentDB mInstance;
	private SharedPreferences sp;
	private SharedPreferences.Editor ed;

	private TencentDB(Context context) {
		init(context);
	}

	private void init(Context context) {
		if (sp == null || ed == null) {
			try {
				sp = context.getSharedPreferences(
						"tencent_sdk_autho_token", Context.MODE_PRIVATE);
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
	synchronized public static TencentDB getInstance(Context context) {
		if (mInstance == null)
			mInstance = new TencentDB(context);
		return mInstance;
	}

	/**
	 * 存储腾讯授权成功的数据
	 * 
	 * @param entity
	 */
	public void saveAuthData(TencentReturnTokenEntiy entity) {
		// Fields are written without an emptiness check. A null value removes the stored key and
		// an empty one overwrites it.
		ed.putString("tencent_access_token",
				entity.getAccess_token());
		String expiresIn = entity.getExpires_in();
		ed.putString("tencent_expires_in", expiresIn);
		try {
			// Only a decimal string yields an expiry. A null or non-numeric value throws, is
			// logged, and no life-cycle entry is written.
			int expiresTime = Integer.parseInt(expiresIn);
			// The key is spelled the same way in isSuccessAuth, which reads it back, so both must
			// change together. For example, 604800 seconds stores now + 604,800,000 ms.
			ed.putLong("tencet_life_cycle",
					System.currentTimeMillis() + expiresTime * 1000l);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		ed.putString("tencent_refresh_token",
				entity.getRefresh_token());
		ed.putString("tencent_openid", entity.getOpenId());
		ed.putString("tencent_name", entity.getName());
		ed.putString("tencent_nick", entity.getNick());
		ed.commit();
	}

	public String getAccessToken() {
		return getString("tencent_access_token", "");
	}

	public String getOpenId() {
		return getString("tencent_openid", "");
	}

	public boolean isSuccessAuth() {
		boolean isAuth = false;
		// 授权已过期则清空存储的数据
		if (sp.getLong("tencet_life_cycle", 0) < System.currentTimeMillis()) {
			clearDatas();
		} else if (!TextUtils.isEmpty(getAccessToken())) {
			isAuth = true;
		}
		return isAuth;
	}

	public String getUserName() {
		// The default is null, so a missing nickname falls back to name, and null is returned when
		// neither is stored.
		String userName = getString("tencent_nick", null);
		if (TextUtils.isEmpty(userName))
			userName = getString("tencent_name", null);
		return userName;
	}

	private String getString(String key, String defaultString) {
		return sp.getString(key, defaultString);
	}

	/**
	 * 清空所有的已经存储的信息
	 */
	public void clearDatas() {
		ed.clear();
		ed.commit();
	}

	/**
	 * 获取授权信息
	 * 
	 * @param userName
	 * @param nickName
	 * @param accessToken
	 * @param refreshToken
	 *            非必要
	 * @param expiresIn
	 *            long 类型 非必要
	 */
	public void saveThirdLoginData(String userName, String nickName,
			String accessToken, String refreshToken, long expiresIn,
			String openId) {
		LogUtil.error("yjt", "TencentDB saveThirdLoginData expiresIn="
				+ expiresIn);
		// Clearing first drops every key from an earlier login, including the life-cycle entry,
		// before the new values go in.
		clearDatas();
		TencentReturnTokenEntiy saveEntity = new TencentReturnTokenEntiy();
		saveEntity.setAccess_token(accessToken);
		// The long becomes a string here and is parsed back as an int in saveAuthData. A value
		// above Integer.MAX_VALUE fails that parse, so no expiry is stored.
		saveEntity.setExpires_in(String.valueOf(expiresIn));
		saveEntity.setOpenId(openId);
		saveEntity.setRefresh_token(refreshToken);
		saveEntity.setName(userName);
		saveEntity.setNick(nickName);
		saveAuthData(saveEntity);
	}
}
