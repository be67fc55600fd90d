/*
 * Builds request addresses for the account server's login, registration, token, password, avatar,
 * social-login, binding and library-version endpoints. Most builders parse a constant path and add
 * query parameters with Uri.Builder, which percent-encodes each value. The refresh, logout,
 * change-password and avatar builders concatenate strings by hand instead. Login, registration and
 * account check share one pattern: DatabaseUtil.signParam computes a par_sig over version,
 * channel, ss, PF, APP_ID, library version, device info, sinfo and the request payload, and
 * appendCommonParams then adds the common fields. The social-login, SMS and bind builders receive
 * par_sig already computed by the caller.
 */
package com.dorrevik.accountshare;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dorrevik.accountshare.core.MD5Util;
import com.dorrevik.accountshare.core.Util;
import com.dorrevik.db.DatabaseUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UriHelper {

	public static final String  ACCOUNT_TYPE_NAME = "1";
	public static final String  ACCOUNT_TYPE_PHONE = "2";
	public static final String  ACCOUNT_TYPE_EMAIL = "3";
	public static final String 	APP_F = "sdk";
	public static final String 	APP_ID =	"YOUR_APP_ID";	
	public static final String 	APP_KEY =	"YOUR_APP_KEY";	
	/**
	 * Computed once at class initialization with Util.md5 over APP_ID and APP_KEY joined by a
	 * pipe. It is reused by every builder that sends a sig parameter, except change-password.
	 */
	public static final String 	SIG =	Util.md5(APP_ID + "|" + APP_KEY);	
	public static final String 	PF =	"1";

	/** 检查账号是否可用 */
	public static final String CHECK_ACCOUNT_VALID = "http://oauth.example/auth2/api/user/checkRegAccountValid";
	/** 获取手机验证码 */
	public static final String REGISTER_SEND_SMS = "http://oauth.example/auth2/api/common/sendSms";
	/** 根据手机验证码注册账号 */
	public static final String REGISTER_BY_PHONE = "http://oauth.example/auth2/api/user/verifyRegisterAccount";
	public static final int APP_MOBILE = 2;
	/** 接口路径 */
	private static String api = "https://connect.example/";
	private static final String BASE_URL = "http://oauth.example/auth2";	

	private static final String LOGIN_URL = BASE_URL + "/api/user/login";
	private static final String REGISTER_URL = BASE_URL + "/api/user/regByUsername";
	/**
	 * These paths end in '?' because their builders append "name=value" pairs directly, without
	 * Uri.Builder.
	 */
	private static final String REFRESH_TOKEN_URL = BASE_URL + "/refresh_token?";
	private static final String LOGOUT_URL = BASE_URL + "/del_token?";
	private static final String QQ_LOGIN_URL = BASE_URL + "/oauth/qq/callback";
	private static final String WX_LOGIN_URL = BASE_URL + "/oauth/wx/callback";
	private static final String SINA_LOGIN_URL = BASE_URL + "/oauth/sina/callback";
	private static final String USER_INFO_URL = BASE_URL + "/user/member_info?";
	private static final String MODIFYPASSWORD = "modifyPassword";
	private static final String CHANGE_PASSWORD_URL = BASE_URL + "/user/" + MODIFYPASSWORD + "?";
	private static final String CHECK_SO_VERSION_URL = BASE_URL + "/api/common/getso";

	private static final String CHECK_BIND_WECHAT_URL = BASE_URL + "/oauth/wx/checkExsit";
	private static final String BIND_WECHAT_URL = BASE_URL + "/oauth/wx/bind";

	private static String parameters;

	/**
	 * 登录
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @return String
	 */
	public static String getLoginUri(Context context, String username, String password,
			String emi, String channelId, String version, String ss, String vcode) {
		Uri uri = Uri.parse(LOGIN_URL);
		Uri.Builder builder = uri.buildUpon();
		// vcode is added only when non-empty, so the parameter is left out rather than sent blank.
		if(!TextUtils.isEmpty(vcode)) {
			builder.appendQueryParameter("vcode", vcode);
		}
		
		String hashpwd = "";
		// An empty or null password leaves hashpwd as the empty string rather than the hash of "".
		// The info payload then holds "username&&emi".
		if(!TextUtils.isEmpty(password)) {
			hashpwd = sha256Hex(password);
		}
		
		// String concatenation turns a null username or emi into the text "null" inside the
		// payload.
		String info = DatabaseUtil.sdkEncrypt(username + "&" + hashpwd + "&" + emi);
		
		builder.appendQueryParameter("info", info);
		// These values are fetched again inside appendCommonParams, so the signed copies and the
		// sent copies come from separate calls.
		String di = DatabaseUtil.getDeviceInfo(context);
		String sov = DatabaseUtil.getSoVersion();
		String sinfo = DatabaseUtil.getSinfo(context);
		String parsig = DatabaseUtil.signParam(version, channelId, ss, PF, APP_ID, sov, di, sinfo, info);
		builder.appendQueryParameter("par_sig", parsig);
		appendCommonParams(context, builder, channelId, version, ss);
		return builder.toString();
	}

	/**
	 * Appends the fields shared by the signed requests: the caller's channel, version and ss, the
	 * fixed PF, APP_ID and SIG, the DatabaseUtil library version, device info and sinfo, and a
	 * fixed server_id of "1".
	 */
	public static final void appendCommonParams(Context context, Uri.Builder builder, String channelId,
			String version, String ss) {
		builder.appendQueryParameter("cid", channelId);
		builder.appendQueryParameter("version", version);
		builder.appendQueryParameter("ss", ss);
		builder.appendQueryParameter("pf", PF);
		builder.appendQueryParameter("appid", APP_ID);
		builder.appendQueryParameter("sig", SIG);
		String sov = DatabaseUtil.getSoVersion();
		builder.appendQueryParameter("sov", sov);
		String di = DatabaseUtil.getDeviceInfo(context);
		builder.appendQueryParameter("di", di);		
		String sinfo = DatabaseUtil.getSinfo(context);
		builder.appendQueryParameter("sinfo", sinfo);
		builder.appendQueryParameter("server_id", "1");
	}

	private static byte[] getHash(String text) {
		byte[] hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			// getBytes uses the platform default charset, which is UTF-8 on Android. If SHA-256 is
			// unavailable, the result is a single zero byte instead of a 32-byte digest.
			hash = digest.digest(text.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			hash = new byte[1];
		}

		return hash;

	}

	private static String sha256Hex(String text) {
		byte[] hash = getHash(text);
		// The width is twice the byte count, so leading zeros survive. A 32-byte digest uses
		// "%064X" and yields 64 uppercase hex digits. The one-byte fallback gives "%02X" and "00".
		// The sign argument 1 keeps BigInteger from reading a high first byte as negative.
		return String.format("%0" + (hash.length * 2) + "X", new BigInteger(1, hash));
	}

	/**
	 * 注册
	 * 
	 * @param username
	 *            新用户名
	 * @param password
	 *            密码
	 * @return String
	 */
	public static String getRegisterUri(Context context, String username, String password,
			String channelId, String version, String cid, String ss) {
		Uri uri = Uri.parse(REGISTER_URL);
		Uri.Builder builder = uri.buildUpon();

		// The password is joined raw here, not hashed as in getLoginUri. MD5Util.encode produces
		// account_sig over the name and password concatenated together.
		String account_sig = MD5Util.encode(username + password, true);
		String info = DatabaseUtil.sdkEncrypt(username + "&" + password + "&" + account_sig);
		builder.appendQueryParameter("info", info);

		String sov = DatabaseUtil.getSoVersion();
		String di = DatabaseUtil.getDeviceInfo(context);
		String sinfo = DatabaseUtil.getSinfo(context);
		// The signature takes cid, while appendCommonParams sends channelId as the cid parameter.
		String parsig = DatabaseUtil.signParam(version, cid, ss, PF, APP_ID, sov, di, sinfo, info);
		builder.appendQueryParameter("par_sig", parsig);
		appendCommonParams(context, builder, channelId, version, ss);
		return builder.toString();
	}

	/**
	 * 刷新token
	 */
	public static String getRefreshTokenUri(String refreshToken) {
		// APP_ID, SIG and the token are appended without URL encoding, so the token must already
		// be URL-safe: a '&' or '=' in it would split the query.
		StringBuilder builder = new StringBuilder(REFRESH_TOKEN_URL);
		builder.append("appid=").append(APP_ID);
		builder.append("&sig=").append(SIG);
		builder.append("&refresh_token=").append(refreshToken);
		return builder.toString();
	}

	/**
	 * 注销
	 */
	public static String getLogoutUri(String accessToken) {
		StringBuilder builder = new StringBuilder(LOGOUT_URL);
		builder.append("appid=").append(APP_ID);
		builder.append("&sig=").append(SIG);
		builder.append("&access_token=").append(accessToken);
		return builder.toString();
	}

	/**
	 * 修改密码
	 */
	public static String getChangePasswordUri(String mid, String token, String oldPwd,
			String newPwd) {
		// Uses its own sig, Util.md5 of token and APP_KEY joined by a pipe, instead of the
		// class-wide SIG. Only the password fields pass through Uri.encode, and the new password
		// is sent twice, as password and rePass.
		StringBuffer buffer = new StringBuffer(CHANGE_PASSWORD_URL);
		buffer.append("app_id=").append(APP_ID);
		buffer.append("&").append("mid=").append(mid);
		buffer.append("&").append("token=").append(token);
		buffer.append("&").append("sig=").append(Util.md5(token +"|" + APP_KEY));
		buffer.append("&").append("oldPassword=").append(Uri.encode(oldPwd));
		buffer.append("&").append("password=").append(Uri.encode(newPwd));
		buffer.append("&").append("rePass=").append(Uri.encode(newPwd));
		// Adds the platform, channel and key tail from getParameters, which needs no leading '&'
		// of its own.
		buffer.append("&").append(getParameters());
		 
		return buffer.toString();
	}

	/**
	 * 查看大头像
	 */
	public static String getAvatarUri(String mid) {
		// The size is fixed to large. mid is appended without encoding.
		StringBuilder url = new StringBuilder(
				"http://tools.example/userhead/get?");
		url.append("mid=").append(mid);
		url.append("&").append("size=large");
		return url.toString();
	}

	public static String getParameters() {
		// Returns the cached string whenever parameters is set. Otherwise it rebuilds the fixed
		// three-field query, with APP_KEY as key, on every call.
		if (parameters != null) {
			return parameters;
		} else {
			StringBuffer buffer = new StringBuffer();
			buffer.append("platform=").append("android").append("&");
			buffer.append("channel=").append("dj").append("&");
			buffer.append("key=").append(APP_KEY);
			return buffer.toString();
		}
	}
	
	public static String getWxLoginUri(Context context, String version, String openid, String unionId, String nick, 
			String gender,String par_sig, String accesstoken){
		Uri uri = Uri.parse(WX_LOGIN_URL);
		Uri.Builder builder = uri.buildUpon();
		// Unlike the signed builders, this sends only the social-account fields and the caller's
		// par_sig, with no common parameters.
		builder.appendQueryParameter("openid", openid);
		builder.appendQueryParameter("unionid", unionId);
		builder.appendQueryParameter("nick", nick);
		builder.appendQueryParameter("gender", gender);
		builder.appendQueryParameter("par_sig", par_sig);
		builder.appendQueryParameter("access_token", accesstoken);
		return builder.toString();
	}
	
	public static String getQQLoginUri(Context context, String version, String openid, String nick,
			String gender, String par_sig, String access_token){
		Uri uri = Uri.parse(QQ_LOGIN_URL);
		Uri.Builder builder = uri.buildUpon();		
		builder.appendQueryParameter("openid", openid);
		builder.appendQueryParameter("nick", nick);
		builder.appendQueryParameter("gender", gender);
		builder.appendQueryParameter("par_sig", par_sig);
		builder.appendQueryParameter("access_token", access_token);
		// Only the QQ callback sends is_unionid, always as "1".
		builder.appendQueryParameter("is_unionid", "1");
		return builder.toString();
	}
	
	public static String getSinaLoginUri(Context context, String version, String openid, String nick,
			String gender, String par_sig){
		Uri uri = Uri.parse(SINA_LOGIN_URL);
		Uri.Builder builder = uri.buildUpon();		
		builder.appendQueryParameter("openid", openid);
		builder.appendQueryParameter("nick", nick);
		builder.appendQueryParameter("gender", gender);
		builder.appendQueryParameter("par_sig", par_sig);
		// Only the Sina callback of the three sends the version argument.
		builder.appendQueryParameter("version",  version);
		return builder.toString();
	}
	
	public static String getRegisterSMSUri(String phone, String par_sig){
		Uri uri = Uri.parse(REGISTER_SEND_SMS);
		Uri.Builder builder = uri.buildUpon();		
		builder.appendQueryParameter("phone", phone);
		// action is always "1" for this request. The phone number and par_sig come from the
		// caller.
		builder.appendQueryParameter("action", "1");
		builder.appendQueryParameter("par_sig", par_sig);
		return builder.toString();
	}
	
	public static String getRegisterByPhoneUri(String phone, String pwd, String vcode, String par_sig){
		Uri uri = Uri.parse(REGISTER_BY_PHONE);
		Uri.Builder builder = uri.buildUpon();		
		// All four values come from the caller unchanged, and Uri.Builder encodes them.
		builder.appendQueryParameter("phone", phone);
		builder.appendQueryParameter("pwd", pwd);
		builder.appendQueryParameter("vcode", vcode);
		builder.appendQueryParameter("par_sig", par_sig);
		return builder.toString();
	}
	
	public static String getAccountCheckUri(Context context, String account, String accounttype,
			String version, String cid, String ss, String channelId) {
		Uri uri = Uri.parse(CHECK_ACCOUNT_VALID);
		Uri.Builder builder = uri.buildUpon();

		builder.appendQueryParameter("account", account);
		builder.appendQueryParameter("account_type", accounttype);

		String sov = DatabaseUtil.getSoVersion();
		String di = DatabaseUtil.getDeviceInfo(context);
		String sinfo = DatabaseUtil.getSinfo(context);
		// Here the signed payload is the account and its type, passed as two trailing arguments,
		// instead of one encrypted info value.
		String parsig = DatabaseUtil.signParam(version, cid, ss, PF, APP_ID, sov, di, sinfo, account, accounttype);
		builder.appendQueryParameter("par_sig", parsig);
		appendCommonParams(context, builder, channelId, version, ss);
		return builder.toString();
	}
	
	public static String getCheckSoVersionUrl(Context context, String channelId, String ss) {
		Uri uri = Uri.parse(CHECK_SO_VERSION_URL);
		Uri.Builder builder = uri.buildUpon();
		// This request carries SIG but no par_sig and no device fields. It needs only the channel,
		// ss and the CPU family.
		builder.appendQueryParameter("cid", channelId);
		builder.appendQueryParameter("pf", PF);
		builder.appendQueryParameter("appid", APP_ID);
		builder.appendQueryParameter("sig", SIG);
		builder.appendQueryParameter("ss", ss);
		String cpuType;
		// Build.CPU_ABI is lower-cased before matching. "x86_64" contains "x86" and sends type
		// x86. "arm64-v8a" or a null ABI (treated as "") falls through to arm.
		if(Build.CPU_ABI == null) {
			cpuType  = "";
		} else {
			cpuType = Build.CPU_ABI.toLowerCase();
		}
		if(cpuType.contains("x86") || cpuType.contains("x64")) {
			builder.appendQueryParameter("type", "x86");
		} else {
			builder.appendQueryParameter("type", "arm");
		}
		return builder.toString();
	}
	
	public static String getCheckBindWechatUrl(Context context, String mid, String access_token, String par_sig) {
		Uri uri = Uri.parse(CHECK_BIND_WECHAT_URL);
		Uri.Builder builder = uri.buildUpon();
		// The account id, token and caller-computed par_sig are sent as they are, with no common
		// parameters.
		builder.appendQueryParameter("mid", mid);
		builder.appendQueryParameter("access_token", access_token);
		builder.appendQueryParameter("par_sig", par_sig);
		return builder.toString();
	}
	
	public static String getBindWechatUrl(Context context, String mid, String access_token, String open_id, String union_id, String nick_name, String par_sig) {
		Uri uri = Uri.parse(BIND_WECHAT_URL);
		Uri.Builder builder = uri.buildUpon();
		// Sends the account id and token together with the WeChat open id, union id and nickname
		// being bound.
		builder.appendQueryParameter("mid", mid);
		builder.appendQueryParameter("access_token", access_token);
		builder.appendQueryParameter("open_id", open_id);
		builder.appendQueryParameter("union_id", union_id);
		builder.appendQueryParameter("nick_name", nick_name);
		builder.appendQueryParameter("par_sig", par_sig);
		return builder.toString();
	}
}
