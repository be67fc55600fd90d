/*
 * Builds the request URLs used by the account and SDK code and names the parameters those requests
 * carry. All members are static and keep no state. User-centre endpoints are appended to
 * Constant.BASE_USER_URL or Constant.BASE_URI. SDK endpoints are joined to Constant.PREFIX_GAME by
 * plain string concatenation.
 */
package com.dorrevik.h5game.constant;

import android.net.Uri;

import com.dorrevik.accountshare.UriHelper;

/**
 * 管理所有的URI地址。
 */
public class UrlHelper {
	/*
	 * 用户信息公用的请求参数
	 */
	public static final String PARAMS_TOKEN = "token";
	
	public static final String PARAMS_MID = "mid";
	
	public static final String OA_APPID = "oa_appid";
	
	public static final String AUTH_TOKEN = "Auth-Access-Token";
	
	public static final String OA_AT = "oa_at";
	
	public static final String PARAMS_DIRECTION = "direction";
	
	public static final String OA_F = "_f";
	
	public static final String OA_APP_MOBILE = "mobile";

	public static String getAvatarUri(String mid) {
		return UriHelper.getAvatarUri(mid);
	}
	
	public static String getAccountChangeNicknameAndSignatureUri() {
		Uri uri = Uri.withAppendedPath(Constant.BASE_USER_URL, "/api/member/update.json");
		return uri.toString();
	}
	
	public static String getUploadAvatarUri() {
		return "http://tools.service.gameportal.example/userhead/upload";
	}
	
	public static String getPublicUserInfoUri() {
		Uri uri = Uri.withAppendedPath(Constant.BASE_USER_URL, "/api/member/pub-info.json");
		return uri.toString();
	}
	
	public static String getAccountUserInfoUri() {
		Uri uri = Uri.withAppendedPath(Constant.BASE_USER_URL, "api/member/info.json");
		return uri.toString();
	}
	
	/**
	 * app的修改地址的URL
	 * @return
	 */
	public static String getModifyUserInfosUrl() {
		// The relative path is parsed and turned back into a string, then appended after the
		// trailing slash of BASE_URI's path.
		Uri url = Uri.withAppendedPath(Constant.BASE_URI, Uri.parse("user/getUserInfoModifyUrls").toString());
		return  url.toString();
	}
	
	/**
	 * 游戏SDK的检查更新URL
	 */
	public static String getUpdateUrl() {
		// PREFIX_GAME already ends with a slash, so the paths joined to it here start without one.
		return Constant.PREFIX_GAME + "api/sdk/checkUpdate";
	}
	
	public static String getIdCheckUrl() {
		return Constant.PREFIX_GAME + "tinyGame/checkRealName";
	}
	
	public static String getConfigRealNameSubmitUrl() {
		return Constant.PREFIX_GAME + "tinyGame/saveRealName";
	}
}
