/*
 * Holds the signed-in user as process-wide static state and keeps it in step with local
 * preferences. setUser stores a user, derives its avatar address from its mid, marks the session
 * logged in when its token is non-empty, and persists it; restoreStateFromLocal reloads that
 * object and treats one without a token as logged out. logout clears the flags, sends the token to
 * the server on a background thread, removes the stored object and the "token" preference, then
 * nulls the user, so the getters fall back to null, "" or 0. getHeadIcon starts an asynchronous
 * avatar load and broadcasts ACTION_AVATAR_CHANGED when the loader answers.
 */
package com.dorrevik.h5game.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dorrevik.accountshare.UriHelper;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.accountshare.core.Util;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.util.BitmapBinder;
import com.dorrevik.h5game.util.CroppedRoundDecorator;
import com.dorrevik.h5game.util.PreferenceUtil;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AccountManager {
	/**
	 * Starts as an empty UserTO rather than null, but logout sets it to null, which is why the
	 * accessors check for null.
	 */
	private static UserTO mUser = new UserTO();
	
	private static boolean isLogin;
	/**
	 * Becomes true only once a remote avatar bitmap has arrived; logout and destroy reset it so
	 * the next getHeadIcon call loads the avatar again.
	 */
	private static boolean isAvatarAlready=false;
    private static Bitmap headIcon;
    public static final int AVATAR_SIZE=200;
    /**
     * Cached in memory: while true, isFirstLogin rereads the preference, and once false it stays
     * false without further reads.
     */
    private static boolean firstLogin=true;
	
	/**
	 * 是否已登陆
	 * @return
	 */
	public static boolean isLogin(Context context) {
		return isLogin;
	}
	
	/**
	 * 注销
	 */
	public static void logout(Context context) {
		isLogin = false;
		isAvatarAlready=false;
		// After an earlier logout mUser is null, so no server call is made.
		if(mUser!=null){
			String token =mUser.getToken();
			logoutToken(token);
		}
		
		clearStateFromLocal();
		PreferenceUtil.getInstance(context).remove("token");
		// Nulled only after storage is cleared, so later getters return their empty defaults.
		mUser=null;
	}

	/**
	 * 通知服务端注销
	 * @param token
	 */
	private static void logoutToken(final String token) {
		// The request runs off the caller's thread, and any failure is only printed, so the local
		// logout proceeds whether or not the server is reached.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
						String logoutUrl = UriHelper.getLogoutUri(token);			
						URI url = new URI(logoutUrl);
						HttpClient client = new DefaultHttpClient();
						HttpGet get = new HttpGet(url);
						HttpResponse response = client.execute(get);
						// Only an HTTP 200 response has its body read.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							InputStream inStream = response.getEntity().getContent();
							StringBuffer outBuffer = new StringBuffer();
							byte[] b = new byte[2048];
							while (inStream.read(b) != -1) {
								String chunk = new String(b);
								outBuffer.append(chunk);
							}
						}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * 获取用户名
	 * @param context
	 * @return
	 */
	public static String getUserName(Context context) {
		return mUser == null ? null : mUser.getUserName();
	}
	/**
	 * 获取用户昵称
	 * @param context
	 * @return
	 */
	public static String getNickname(Context context) {
		return mUser == null ? null : mUser.getNickName();
	}
	
	/**
	 * 修改用户昵称
	 * @param nickname
	 */
	public static void setNickname(String nickname) {
		if(mUser!=null){
			mUser.setNickName(nickname);
		}
	}
	
	
	/**
	 * 修改任务提示信息
	 * @param number
	 */
	public static void setTaskNumber(int number) {
		if(mUser!=null){
			mUser.setMissionCount(number);
		}
	}
	
	
	/**
	 * 获取token
	 * @param context
	 * @return
	 */
	public static String getToken(Context context) {
		return mUser != null ? mUser.getToken() : "";
	}
	/**
	 * 获取mid
	 * @param context
	 * @return
	 */
	public static String getMid(Context context) {
		// A mid of zero or less counts as absent: mid 0 gives "", mid 42 gives "42".
		return mUser!=null && mUser.getMid()>0? String.valueOf(mUser.getMid()) : "";
	}
	
	public static long getMid(){
		return mUser!=null? mUser.getMid() : 0;
	}

	/**
	 * 获取头像
	 * @param context
	 * @return
	 */
	public static String getIcon(Context context) {
		return mUser == null ? null : mUser.getIcon();
	}
	
	/**
	 * 获取手机号
	 * @param context
	 * @return
	 */
	public static String getPhone(Context context) {
		return mUser == null ? null : mUser.getPhoneNum();
	}

	/**
	 * 获取用户信息
	 * @param context
	 * @return
	 */
	public static UserTO getUser(Context context) {
		return mUser;
	}
	
	public static void setUser(UserTO user) {
		mUser = user;
		// user must not be null because it is dereferenced here; the icon it arrived with is
		// replaced by the address built from its mid.
		mUser.setIcon(UriHelper.getAvatarUri(String.valueOf(user.getMid())));
		// An empty token leaves isLogin as it was.
		if (!TextUtils.isEmpty(mUser.getToken())) {
			isLogin = true;
		}
		
		saveStateToLocal();
	}
	
	private static void saveStateToLocal() {
		PreferenceUtil.getInstance(H5GameApplication.get()).saveSimpleObject(mUser);
	}
	
	public static void restoreStateFromLocal() {
		mUser = (UserTO) PreferenceUtil.getInstance(H5GameApplication.get()).getSimpleObject(UserTO.class);
		if (mUser == null || TextUtils.isEmpty(mUser.getToken())) {
			mUser = null;
			isLogin = false;
		} else {
			isLogin = true;
		}
	}
	
	public static void clearStateFromLocal() {
		PreferenceUtil.getInstance(H5GameApplication.get()).removeSimpleObject(UserTO.class);
	}
	
	public static String getRefreshToken(Context context) {
		// Read from the "token" preference, which logout removes; this is separate from the token
		// held in mUser.
		return PreferenceUtil.getInstance(context).getString("token", null);
	}
	/**
	 * 是否首次登录
	 * @param context
	 * @return
	 */
	public static boolean isFirstLogin(Context context) {
		if (firstLogin) {
		  // Defaults to true when the "first_login" preference is absent.
		  firstLogin = PreferenceUtil.getInstance(context).getBoolean("first_login", true);
		}
		return firstLogin;
	}
	public static void setFirstLogin(boolean firstLogin) {
		// Changes only the in-memory flag; the "first_login" preference is not written here.
		AccountManager.firstLogin = firstLogin;
	}
	
	/**
	 * 销毁
	 */
	public static void destroy() {
		// Unlike logout, this keeps mUser, the stored user and the server session.
		isLogin = false;
		isAvatarAlready=false;
	}
	
	public static void login() {
	}
	
	public static Bitmap getHeadIcon(final Context context){
		return getHeadIcon(context, R.mipmap.account_head_default);
	}
	public static Bitmap getHeadIcon(final Context context,int resourceID){
		// When logged out, the given drawable resource is returned and nothing is loaded.
		if(!isLogin)
		{
			 BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(resourceID);
	         return bd.getBitmap();
		}else{
		// The default bitmap is returned at once and replaced when the load finishes; if the load
		// fails, the flag stays false and the next call requests the avatar again.
		if(!isAvatarAlready){
		 BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(resourceID);
         headIcon=bd.getBitmap();
		ImageLoader imgloader=BitmapBinder.getImageLoader(context);		
		String avatarUri=UriHelper.getAvatarUri(getMid(context));
		if(!TextUtils.isEmpty(avatarUri))
		{
		imgloader.get(avatarUri, new ImageLoader.ImageListener() {
			
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// An empty response keeps the current bitmap, but the broadcast is still sent.
				if(response!=null&&response.getBitmap()!=null){
				headIcon=response.getBitmap();
				isAvatarAlready=true;
				}
				
				Intent intent = new Intent("ACTION_AVATAR_CHANGED");
				//通知头像已更新
				context.sendBroadcast(intent);
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		},AVATAR_SIZE, AVATAR_SIZE, CroppedRoundDecorator.getInstance(context));
		} 
		  
		}
		
		
		// Falls back to the resource when headIcon is null, for example after setHeadIcon(null).
		return headIcon!=null?headIcon:((BitmapDrawable) context.getResources().getDrawable(resourceID)).getBitmap();
		}
	}
	
	public static void setHeadIcon(Bitmap icon){
		headIcon=icon;
	}
	
	public static String getSignature(){
		return mUser == null ? null : mUser.getSignature();
	}
	
	public static void setSignature(String signature){
		if(mUser!=null)
		mUser.setSignature(signature);
	}
	public static int getLevel(){
		return mUser == null ? 0 : mUser.getLevel();
	}
	
   public static boolean isUserProtected(){
	   return mUser == null ? false : mUser.isProtected();
   }
   
   public static void setUserProtected(boolean isProtected){
	 if(mUser != null)
	  mUser.setProtected(isProtected);
   }
	
	/**
	 * 返回Boolean，表示是否出错
	 * @param context
	 * @param user
	 * @param loginErr
	 * @return
	 */
	public static boolean checkError(final Context context, UserTO user, boolean loginErr) {
		// Returns true for a null user or one reporting an error, choosing the message by case:
		// code 110 gives the username/password text, otherwise the server message is shown, or a
		// generic one when it is empty.
		boolean err = false;
		if (user == null) {
			err = true;
			showErrorMsg(context, null);
		} else if (user.hasError()){
			err = true;
			if (user.getErrorCode() == 110) {
				showErrorMsg(context, context.getString(R.string.username_or_password_error));
			} else {
				if (!TextUtils.isEmpty(user.getErrorMsg())) {
					// showErrorMsg adds another space, so a server message appears with two
					// leading spaces.
					showErrorMsg(context, " " + user.getErrorMsg());
				} else {
					showErrorMsg(context, null);
				}
			}
		}
		
		return err;
	}
	
	/**
	 * With no message, the toast depends on connectivity: the login-failed text when a network is
	 * connected, otherwise a prompt to check the network.
	 */
	private static void showErrorMsg(Context context, String msg) {
		if (!TextUtils.isEmpty(msg)) {
			Util.showToast(context, " " + msg);
		} else {
			if (Util.hasConnectedNetwork(context)) {
				Util.showToast(context, context.getString(R.string.dcn_login_failed));
			} else {
				Util.showToast(context, context.getString(R.string.check_network));
			}
		}
	}
}
