/*
 * Persists a RenRen OAuth token response in a private SharedPreferences file and reports whether
 * it is still usable. A single process-wide instance is created by getInstance with the first
 * context passed in. saveAuthData writes each non-empty field plus an absolute expiry time.
 * isSuccessAuth compares that expiry with the clock and checks for a token, getUserName parses the
 * stored user JSON, and clearDatas wipes the whole file.
 */
package com.dorrevik.sharesdk.platform.datas;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorrevik.sharesdk.renren.authority.params.RenRenNReturnTokenEntiy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <li>Description: 人人授权成功存储到手机的数据</li>
 */
public class RenRenNDB {

	private static RenRenNDB mInstance;
	/**
	 * Set together by init. If getSharedPreferences throws, both fields remain null.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor ed;

	private RenRenNDB(Context context) {
		init(context);
	}

	private void init(Context context) {
		if (sp == null || ed == null) {
			try {
				sp = context.getSharedPreferences(
						"renren_sdk_autho_token",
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
	synchronized public static RenRenNDB getInstance(Context context) {
		// Synchronized so the check and the creation happen as one step. Only the first call's
		// context is kept, and later callers get the same instance whatever context they pass.
		if (mInstance == null)
			mInstance = new RenRenNDB(context);
		return mInstance;
	}

	/**
	 * 存储数据
	 * 
	 * @param entity
	 */
	public void saveAuthData(RenRenNReturnTokenEntiy entity) {
		// Each field is written only when present, so a response lacking a field keeps the value
		// stored by an earlier save instead of erasing it.
		String tokenType = entity.getTokenType();
		if (!TextUtils.isEmpty(tokenType))
			ed.putString("reren_token_type", tokenType);

		int expiresIn = entity.getExpiresIn();
		if (expiresIn > 0) {
			ed.putInt("reren_expirs_in", expiresIn);
			// Expiry is stored as absolute epoch millis. The long literal makes the product
			// 64-bit: expiresIn 2592000 adds 2,592,000,000 ms, which is beyond the int range.
			long lifeCycle = System.currentTimeMillis() + expiresIn * 1000l;
			ed.putLong("renren_authority_time", lifeCycle);
		}

		String refreshToken = entity.getRefreshToken();
		if (!TextUtils.isEmpty(refreshToken))
			ed.putString("reren_refresh_token", refreshToken);

		String user = entity.getUser();
		if (!TextUtils.isEmpty(user))
			ed.putString("reren_user", user);

		String token = entity.getAccessToken();
		if (!TextUtils.isEmpty(token))
			ed.putString("reren_access_token", token);

		String scope = entity.getScope();
		if (!TextUtils.isEmpty(scope))
			ed.putString("reren__scope", scope);
		// All puts above are written together in one synchronous commit.
		ed.commit();
	}

	/**
	 * 获取当前授权的Access_Token
	 * 
	 * @return
	 */
	public String getAccessToken() {
		return getString("reren_access_token", "");
	}

	/**
	 * 是否授权成功
	 * 
	 * @return
	 */
	public boolean isSuccessAuth() {
		// Returns false when the stored expiry is in the past (it reads as 0 if never saved) or
		// the token is empty, and true only when both checks pass. Nothing is cleared here on
		// expiry.
		return getLong("renren_authority_time", 0) < System
				.currentTimeMillis() ? false : TextUtils
				.isEmpty(getAccessToken()) ? false : true;
	}

	/**
	 * 获取用户名，用户信息为 JSON，取其中的 name 字段
	 * 
	 * @return
	 */
	public String getUserName() {
		String userName = null;
		// When no user is stored, the default fails to parse and the method returns null. It also
		// returns null when the JSON has no name field.
		String userInfo = getString("reren_user", "");
		try {
			JSONObject user = new JSONObject(userInfo);
			if (user.has("name"))
				userName = user.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
			userName = null;
		}
		return userName;
	}

	private String getString(String key, String defaultString) {
		return sp.getString(key, defaultString);
	}

	private long getLong(String key, long defaultLong) {
		return sp.getLong(key, defaultLong);
	}

	/**
	 * 清空所有数据
	 */
	public void clearDatas() {
		ed.clear();
		ed.commit();
	}
}
