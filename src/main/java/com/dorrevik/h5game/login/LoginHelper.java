/*
 * Runs a login flow for an Activity in one of three modes: typed credentials, the most recent
 * shared account, or a stored refresh token. login() builds the request URL, fetches it on a
 * background thread and posts the parsed JSON result to H5GameApplication's handler. On success
 * the reply becomes mUser and getUserInfo adds member data. getRealNameConfig then either opens
 * IdCardActivity or goes straight to onLoginSucceed(UserTO), which saves the user and refresh
 * token and finishes the activity. The mLogining and mAutoLogining flags are shared across
 * threads, block overlapping attempts and are cleared on every ending path, mostly through
 * dismissProgress or showErrorMsg.
 */
package com.dorrevik.h5game.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dorrevik.accountshare.AccountHelper;
import com.dorrevik.accountshare.Member;
import com.dorrevik.accountshare.UriHelper;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.accountshare.core.Util;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.constant.UrlHelper;
import com.dorrevik.h5game.eventbus.event.IdCardEvent;
import com.dorrevik.h5game.to.RealNameConfigTO;
import com.dorrevik.h5game.ui.IdCardActivity;
import com.dorrevik.h5game.ui.LoginActivity;
import com.dorrevik.h5game.util.PreferenceUtil;
import com.dorrevik.h5game.util.StackManager;
import com.dorrevik.h5game.util.Utils;
import com.dorrevik.h5game.verify.VerifyDialog;
import com.dorrevik.h5game.verify.VerifyLayout;
import com.dorrevik.h5game.widget.LoadingDialog;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements OnCancelListener so it can be the loading dialog's cancel listener, which routes a
 * back press on the dialog to onCancel.
 */
public class LoginHelper implements DialogInterface.OnCancelListener {
	private Activity mActivity;//从此Activity启动
	/**
	 * Application context taken from mActivity, used for toasts, strings and account storage calls
	 * that need no Activity.
	 */
	private Context mContext;
	
	/**
	 * Login modes for mType: they pick which URL login() builds, whether error toasts and the
	 * loading dialog appear, and whether dismissProgress also finishes LoginActivity.
	 */
	public static final int TYPE_NORMAL_LOGIN = 0;
	public static final int TYPE_FIRST_SHARE_LOGIN = 1;
	public static final int TYPE_AUTO_LOGIN = 2;
	private int mType;
	private String mUsername;
	private String mPassword;
	private String mEmi;
	/**
	 * Captcha text from the VerifyDialog; login() appends it once as the "vcode" parameter and
	 * then clears it, so the next attempt does not resend it.
	 */
	private String mVcode;

	/**
	 * Written on the worker thread when the reply code is 2001, then read by the runnable posted
	 * to the main thread.
	 */
	private String mVcodeUrl;
	
	/**
	 * True while an attempt is in flight; login() returns at once while it is set, and the posted
	 * reply handlers ignore their result once it is cleared, for example after the user cancels.
	 */
	private boolean mLogining;
	/**
	 * Separate guard for TYPE_AUTO_LOGIN so a second auto-login does not start while one runs;
	 * exposed through isAutoLogining.
	 */
	private boolean mAutoLogining;

	private LoadingDialog mProgress;
	private VerifyDialog verifyDialog;
	
	public static final String KEY_USER_REFRESH_TOKEN = "token";
	public static final String KEY_FIRST_LOGIN = "first_login";
	/**
	 * Replaced by each login reply, then given member data, and stored in onLoginSucceed;
	 * onRealNameProveCanceled clears it.
	 */
	private UserTO mUser;
	
	private boolean isReady  = false;
	/**
	 * Set when the user-info request returns a non-success code; login() resets it. While it is
	 * set, a later success in getUserInfo shows an error instead of finishing the login.
	 */
	private boolean isFailed = false;
	
	/**
	 * Compared with LoginActivity action constants to decide whether to set RESULT_OK and whether
	 * IdCardActivity gets the "action" extra plus an EventBus subscription.
	 */
	private int mAction;
	
	/**
	 * 
	 * @param activity 从此activity启动
	 * @param type 指定登录的方式
	 * @param action 登录请求参数
	 * @param username 用户名
	 * @param password 登录密码
	 * @param emi 与用户名配合，免密码登录
	 */
	public LoginHelper(Activity activity, int type, int action, String username, String password, String emi){
		mActivity = activity;
		// The application context is read from the activity here, so a null activity fails at
		// construction.
		mContext = mActivity.getApplicationContext();
		mType = type;
		mUsername = username;
		mPassword = password;
		mEmi = emi;
		mAction = action;
	}
	
	public LoginHelper(Activity activity, int type){
		// Shorter constructors pass action 0 and no credentials, which fits the share and auto
		// modes; TYPE_NORMAL_LOGIN built this way stops at the empty-username toast.
		this(activity, type, 0, null, null, null);
	}
	
	public LoginHelper(Activity activity, int type, int action){
		this(activity, type, action, null, null, null);
	}
	
	public void login() {
		if(mLogining){
			return;
		}
		// An open captcha dialog is closed before a new attempt, because the new reply may open a
		// fresh one.
		if(verifyDialog != null && verifyDialog.isShowing()){
			verifyDialog.dismiss();
			verifyDialog = null;
		}
		mLogining = true;
		isFailed = false;
		String url = null;
		
		// 取出登录请求所需的参数
		String channelId = Utils.getChn(mContext);
		String ss = H5GameApplication.get().getSS();
		String versionCode = H5GameApplication.get().getVersionCode();
		// 根据启动模式来获取不同类型的Url
		if(mType == TYPE_NORMAL_LOGIN){
			// Username is always required. The password is checked only when no emi is given,
			// because emi is sent in its place. Length must be between 6 and 16 inclusive, so
			// "abcde" is rejected and a 16-character password passes. Each failed check clears
			// mLogining so the user can retry.
			if (TextUtils.isEmpty(mUsername)) {
				Util.showToast(mContext, mContext.getString(R.string.dcn_no_name_warning));
				mLogining = false;
				return;
			} else if (TextUtils.isEmpty(mEmi)) {
				if (TextUtils.isEmpty(mPassword)) {
					Util.showToast(mContext, mContext.getString(R.string.dcn_no_password_warning));
					mLogining = false;
					return;
				} 
				if(mPassword.length() < 6 || mPassword.length() > 16){
					Util.showToast(mContext, mContext.getString(R.string.dcn_password_length_warning));
					mLogining = false;
					return;
				}
			}
			url = UriHelper.getLoginUri(mContext, mUsername, mPassword, mEmi, channelId, versionCode, ss, null);
		} else if (mType == TYPE_FIRST_SHARE_LOGIN){
			UserTO user = AccountHelper.getLatestUser(mContext);
			// Logs in the latest shared account with an empty password and its encrypted string in
			// the emi slot.
			url = UriHelper.getLoginUri(mContext, user.getUserName(), "", user.getEncryptedStr(), channelId, versionCode, ss, null);
		} else if(mType == TYPE_AUTO_LOGIN){
			if(mAutoLogining){
				return;
			}
			mAutoLogining = true;
			// With no stored refresh token the URL stays null, so the attempt ends silently below.
			String token = AccountManager.getRefreshToken(mContext);
			if(!TextUtils.isEmpty(token)){
				url = UriHelper.getRefreshTokenUri(token);
			} else {
				url = null;
			}
		}
		
		// No request is sent and no toast is shown; both guards are reset so a later login() can
		// run.
		if(url == null){

			mLogining = false;
			mAutoLogining = false;
		} else {
			// Example: a login URL ending in "?a=1" becomes "?a=1&vcode=abcd" when the user typed
			// "abcd".
			if(!TextUtils.isEmpty(mVcode)){
				Uri.Builder builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("vcode", mVcode);
				url = builder.toString();
				mVcode = null;
			}
			final String loginUrl = url;
			// The blocking HTTP GET runs off the main thread, and all UI work is posted back
			// through H5GameApplication.getHandler().
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 请求登录接口，读取服务器返回的json
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet(loginUrl);
						HttpResponse response = httpClient.execute(httpGet);
						InputStream in;
						// Only HTTP 200 is parsed. Other statuses and an empty body are turned
						// into IOExceptions so that one catch block handles every failure.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
						    in = response.getEntity().getContent();  
						    StringBuffer sb = new StringBuffer();
						    int read = 0;  
						    byte[] data = new byte[2048];
						    while( (read=in.read(data))!=-1 ){
						          String tempString = new String(data, 0, read);
						          sb.append(tempString);
						    }
						    if(!TextUtils.isEmpty(sb)){
						    	
						    	// 这里解析出来的json对象的有用的内容
						    	final JSONObject object = new JSONObject(sb.toString());
						    	// "code" and "msg" are required: a missing key makes getInt or
						    	// getString throw, and the catch then shows the generic error.
						    	final int code = object.getInt("code");
						    	final String msg;
						    	
						    	
							    	
								    	msg = object.getString("msg");
							    	
							    	// 需要验证码时保存验证码地址
							    	if(code == 2001){
							    		mVcodeUrl = object.getString("vcode_url");
							    	}
							    	
									H5GameApplication.getHandler().post(new Runnable() {
										
										@Override
										public void run() {
										    // 根据返回的code分别处理登录成功、需要验证码和其他错误
											if(code == Constant.REQUEST_SUCCESS){
												// 首先将网络连接返回的字符对象，将他封装成为自己的UseTO对象；
												UserTO userTO = convertJsonObject2UserTO(object);
												if(userTO != null){
													// 判断是否在处理UserTO的时候遇到了错误；
													if(!checkError(userTO, false)){
														mUser = userTO;
														// 如果前面的都没有错误的话；进入下面的getUserInfo函数
														getUserInfo();
													} else {
														if(mType == TYPE_FIRST_SHARE_LOGIN){
															dismissProgress();// 隐藏这个登录信息；
															// 结束当前的Activity；
				                                           mActivity.finish();
														}
													}
												}
											}else if(code == 2001){
													// 需要输入验证码
											    	if(!TextUtils.isEmpty(mVcodeUrl)){
											    		showVerify(mVcodeUrl, msg);
											    	} else {
											    		if(verifyDialog != null){
											    			verifyDialog.dismiss();
											    			verifyDialog = null;
											    		}
											    		if(!mLogining){
											    			
											    		}
											    	}
											    }else{
											    	// Any other code shows the server message unless
											    	// this is an auto-login, but only if the attempt was
											    	// not already cancelled.
											    	if(mLogining){
											    		if(mType != TYPE_AUTO_LOGIN){
											    			showErrorMsg(msg);
									                    }
											    		dismissProgress();
											    	}
											    }
										}
									});
						    } else {
						    	throw new IOException("empty reply");
						    }
						} else {
							throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
						}
						
					} catch (Exception e){
						e.printStackTrace();
						
						// Network, status and JSON failures all end here. showErrorMsg(null) picks
						// the "check network" or "login failed" text from current connectivity.
						H5GameApplication.getHandler().post(new Runnable() {
							

							
							@Override
							public void run() {
								
								if(mType != TYPE_AUTO_LOGIN){
					    			showErrorMsg(null);
			                    }
					    		dismissProgress();
							}
						});
						
					}
					
				}
			});
			
			thread.start();
			
			// The loading dialog appears after the thread starts, padded down by half the screen
			// height; auto-login shows no dialog.
			if(mType != TYPE_AUTO_LOGIN){
				showProgress(mActivity, mContext.getString(R.string.dcn_loading_progress), true);
			} else if(mType == TYPE_FIRST_SHARE_LOGIN){
				showProgress(mActivity, mContext.getString(R.string.dcn_loading_progress));
			}
		}
	}
	
	private void showVerify(String vcodeUrl, String msg){
		
		// Only one captcha dialog exists at a time, and none is shown for auto-login or without an
		// activity.
		if(verifyDialog != null){
			verifyDialog.dismiss();
			verifyDialog = null;
		}
		
		if(mActivity != null && mType != TYPE_AUTO_LOGIN){
			verifyDialog = new VerifyDialog(mActivity, vcodeUrl);
			verifyDialog.setOnSubmitListener(new VerifyLayout.IOnSubmitListener() {
				
				@Override
				public void onSubmit(String code) {
					// mLogining must be cleared before calling login(), or its guard returns at
					// once. The retry reuses the same credentials plus the code.
					mVcode = code;
					mLogining = false;
					login();
				}
			});
			// Cancelling the captcha ends the whole attempt and hides the loading dialog.
			verifyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mLogining = false;
					dismissProgress();
				}
			});
			Util.showToast(mContext, msg);
			verifyDialog.show();
		}
	}
	
	/**
	 * 登录成功的时候调用，保存当前用户并检查实名认证配置。
	 */
	public void onLoginSucceed(){
		
		// Runs on the main thread after the member data is merged. If mUser passes checkTokenError
		// it becomes the current account, and the real-name check then leads to
		// onLoginSucceed(UserTO).
		if(!checkTokenError(mUser)){

			AccountManager.setUser(mUser);

			getRealNameConfig();
		}
	}
	
	/**
	 * 登录成功的时候调用，主要用于存储Refresh Token，和保存最近登录的用户。
	 * @param user 登录成功的用户
	 */
	public void onLoginSucceed(UserTO user) {
		// Every caller in this class passes null, which keeps the current mUser.
		if(user != null){
			mUser = user;
		}
		if(!checkTokenError(mUser)){
			mUser.setLastLoginTime(System.currentTimeMillis());
			AccountManager.setUser(mUser);
			//保存刷新Token
			saveRefreshToken(mUser.getRefreshToken());
			// Auto-login does not save the user again to the shared account list; the other modes
			// do.
			if(mType != TYPE_AUTO_LOGIN){
				AccountHelper.saveUser(mContext, mUser);
			}
			// Only these two actions report RESULT_OK to the caller.
			if(mAction == LoginActivity.ACTION_LOGIN_THEN_RETURN || mAction == LoginActivity.ACTION_LOGIN_3ICON){
				mActivity.setResult(Activity.RESULT_OK);
			}
			mAutoLogining = false;
			mLogining = false;
			
			mActivity.finish();
		}
		//隐藏正在登录的mProgress
		H5GameApplication.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				dismissProgress();
			}
		});
	}
	
	/**
	 * 获取用户信息,相当于对基本的信息进行补充；
	 */
	private void getUserInfo(){
		//获取用户信息的URI
		final String urlStr = UrlHelper.getAccountUserInfoUri();
		// Second request after the login reply. It sends mid twice (as "mid" and "userId"), the
		// access token and the option flag, as a UTF-8 encoded query string.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 还是封装一些自己的数据放到URL里面的工作；
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("mid", String.valueOf(mUser.getMid())));
					params.add(new BasicNameValuePair("userId", String.valueOf(mUser.getMid())));
					params.add(new BasicNameValuePair("token", mUser.getToken()));
					params.add(new BasicNameValuePair("useaccessOption", String.valueOf(Utils.hasUseaccessOption(mContext))));  
					URI uri = new URI(urlStr+"?"+URLEncodedUtils.format(params, "utf-8"));
					HttpClient httpClient = new DefaultHttpClient();  
				    HttpGet httpGet = new HttpGet(uri);
					HttpResponse response = httpClient.execute(httpGet);
					InputStream in;
					
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
						
					    in = response.getEntity().getContent();  
					    StringBuffer sb = new StringBuffer();
					    int read = 0;  
					    byte[] data = new byte[2048];
					    while( (read=in.read(data))!=-1 ){
					          String tempString = new String(data, 0, read);
					          sb.append(tempString);
					    }
					    if(!TextUtils.isEmpty(sb)){//成功获取到用户信息 
					    	final JSONObject object = new JSONObject(sb.toString());
					    	final int code = object.getInt("code");
					    	
							H5GameApplication.getHandler().post(new Runnable() {
								
								@Override
								public void run() {
									if(code == Constant.REQUEST_SUCCESS){
										// The result is dropped if the attempt was cancelled while
										// the request ran.
										if(mLogining){
											UserTO user = convertJsonObject2InfoUserTO(object);
											if(user != null){
												if(!checkError(user, false)){
													// Only the member sub-object is copied onto mUser;
													// the other fields parsed into user are dropped.
													mUser.setMember(user.getMember());
													if(!isFailed){
														onLoginSucceed();
													} else {
														showErrorMsg(null);
													}
												} else {
											    	if(mType == TYPE_FIRST_SHARE_LOGIN){
											    		dismissProgress();//隐藏正在登录的mProgress
											    		mActivity.finish();
											    	}else if(mType == TYPE_AUTO_LOGIN){
											    		mAutoLogining = false;
								                    }
									            }
											}					
										}
										
									}else{
										// A non-success code marks the attempt failed, hides the
										// dialog, closes the activity in share mode and shows the
										// generic error.
										if(mLogining){
											dismissProgress();//隐藏正在登录的mProgress
											isFailed = true;
											if(mType == TYPE_FIRST_SHARE_LOGIN){
												dismissProgress();//隐藏正在登录的mProgress
									    		mActivity.finish();
									    	}
											showErrorMsg(null);
										}
									}
								}
							});
					    } else {
					    	throw new IOException("empty reply");
					    }
					} else {
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
					}
				} catch (Exception e){
					e.printStackTrace();
					H5GameApplication.getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							if(mType != TYPE_AUTO_LOGIN){
				    			showErrorMsg(null);
		                    }
				    		dismissProgress();
						}
					});
				}
			}
		});
		thread.start();
	}
	
	public boolean isAutoLogining() {
		return mAutoLogining;
	}
	
	/**
	 * Stores the refresh token used by the next auto-login, and marks first login as done both in
	 * preferences and in AccountManager.
	 */
	private static void saveRefreshToken(String token){
		PreferenceUtil.getInstance(H5GameApplication.get()).saveString(KEY_USER_REFRESH_TOKEN, token);
		PreferenceUtil.getInstance(H5GameApplication.get()).saveBoolean(KEY_FIRST_LOGIN,false);
		// 标记已不是首次登录
		AccountManager.setFirstLogin(false);
	}
	
	/**
	 * 检查UserTO是否有错
	 * @param userTO
	 * @return 是否有错
	 */
	public boolean checkError(UserTO userTO, boolean sso){
		// Returns true for a null user or one reporting an error. Both cases already show a toast
		// and hide the dialog, so callers only add mode-specific cleanup. Error code 110 maps to
		// the username/password message, 3035 to the relogin text with the server message, and
		// anything else to the server message or the generic text.
		boolean result = false;
		if(userTO == null){
			showErrorMsg(null);
			//隐藏正在登录的mProgress
			dismissProgress();
			result = true;
		}else if(userTO.hasError()){	
			if(userTO.getErrorCode() == 110){
				showErrorMsg(mContext.getString(R.string.username_or_password_error));
			}else if(userTO.getErrorCode() == 3035){
				showErrorMsg(mContext.getResources().getString(R.string.relogin, userTO.getErrorMsg()));
			} else if(!TextUtils.isEmpty(userTO.getErrorMsg())){
				showErrorMsg(" "+userTO.getErrorMsg());
			} else {
                showErrorMsg(null);
			}
			//隐藏正在登录的mProgress
			dismissProgress();
			result = true;
		}
		return result;
	}
	
	/**
	 * Like checkError, but it shows the server's message without mapping any code, and in the null
	 * case it posts the dismissal to the handler.
	 */
	public boolean checkTokenError(UserTO user){
		boolean result = false;
		if(user == null){
			showErrorMsg(null);
			//隐藏正在登录的mProgress
			H5GameApplication.getHandler().post(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
				}
			});
			result = true;
		}else if(user.hasError()){
			showErrorMsg(user.getErrorMsg());
			//隐藏正在登录的mProgress
			dismissProgress();
			result = true;
		}
		return result;
	}
	
	
	
	private void showProgress(Context context, String message, boolean padding){
		// One dialog is reused; it is created cancelable with this as its listener, so cancelling
		// it ends the attempt. Example: on a 1920-pixel-high screen the top padding is 960.
		if(mProgress == null){
			mProgress = new LoadingDialog(context);
			mProgress.setCancelable(true);
			mProgress.setOnCancelListener(this);
		}
		if(padding){
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int topPadding = metrics.heightPixels/2;
			mProgress.setPadding(0, topPadding, 0, 0);
		} else {
			mProgress.setPadding(0, 0, 0, 0);
		}
		mProgress.setText(message);
		if(!mProgress.isShowing()){
			mProgress.show();
		}
	}
	
	public void showProgress(Context context, String message){
		showProgress(context, message, false);
	}
	
	
	private void dismissProgress(){
		// Ends any attempt. The dismiss exception is swallowed and the reference dropped either
		// way, so the next showProgress builds a new dialog.
		mLogining = false;
		mAutoLogining = false;
		if(mProgress != null && mProgress.isShowing()){
			try {
				mProgress.dismiss();
			} catch (Exception e) {
			}
			mProgress = null;
		}
		Activity activity = StackManager.getCurrentActivity();
		// In every mode except normal, a LoginActivity on top and mActivity, if it is one, are
		// finished, so those flows never leave the login screen open.
		if((activity instanceof LoginActivity) && (mType != LoginHelper.TYPE_NORMAL_LOGIN)){
			activity.finish();
		}
		if((mActivity instanceof LoginActivity) && (mType != LoginHelper.TYPE_NORMAL_LOGIN)){
			mActivity.finish();
		}
	}
	
	/**
	 * 当登录服务器返回错误或者是并未联网的时候调用
	 * @param msg 用于toast提示的内容
	 */
	private void showErrorMsg(String msg){
		// Auto-login toasts only when started from LoginActivity, and then finishes it. Other
		// modes always toast through the application context. An empty message chooses "login
		// failed" or "check network" from connectivity.
		if(mType == TYPE_AUTO_LOGIN){
			if(mActivity instanceof LoginActivity){
				if (!TextUtils.isEmpty(msg)) {
					Util.showToast(mActivity, " " + msg);
	            } else {
					if(Util.hasConnectedNetwork(mActivity)){
						Util.showToast(mActivity,
								mContext.getString(R.string.dcn_login_failed));
					} else {
						Util.showToast(mActivity,
								mContext.getString(R.string.check_network));
					}
	            }
				mActivity.finish();
			}
			dismissProgress();
		} else {
			if (!TextUtils.isEmpty(msg)) {
				Util.showToast(mContext, " " + msg);
			} else {
				if (Util.hasConnectedNetwork(mContext)) {
					Util.showToast(mContext,
							mActivity.getString(R.string.dcn_login_failed));
				} else {
					Util.showToast(mContext,
							mContext.getString(R.string.check_network));
				}
			}
		}
		mAutoLogining = false;
		mLogining = false;
	}
	

	
	/**
	 * 用户取消了处理就会回调过来，这里进行拦截
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// dismissProgress already clears both flags; they are cleared again here.
		dismissProgress();
		mAutoLogining = false;
		mLogining = false;
	}
	
	/**
	 * 把服务器返回的结果转换成UserTO
	 * @param object
	 * @return
	 */
	private UserTO convertJsonObject2UserTO(JSONObject object){
		// Assigns mUser as a side effect and never returns null. A missing key stops parsing there
		// and leaves the later fields unset.
		mUser = new UserTO();
		try {
			
			mUser.setScoreCode(object.getInt("score_code"));
			mUser.setMid(object.getLong("mid"));
			mUser.setErrorCode(object.getInt("code"));
			mUser.setEncryptedStr(object.getString("emi"));
			mUser.setUmid(object.getString("umid"));
			mUser.setToken(object.getString("access_token"));
			mUser.setRefreshToken(object.getString("refresh_token"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mUser;
	}
	
	/**
	 * 把服务器返回的用户信息转换成UserTO
	 * @param objectInfo 服务器返回的json对象
	 * @return UserTO 对象
	 */
	private UserTO convertJsonObject2InfoUserTO(JSONObject objectInfo){
		// On a missing key the fields read so far stay set and the rest keep their defaults. The
		// server's "money" and "quote" map to goldCount and signature.
		UserTO user = new UserTO();
		try {
			
			JSONObject memberJson = objectInfo.getJSONObject("member");
			user.setAreaId(memberJson.getInt("areaId"));
			user.setBirthday(memberJson.getString("birthday"));
			user.setCity(memberJson.getString("city"));
			user.setGender(memberJson.getInt("gender"));
			Member member = new Member();
			member.setHobby(memberJson.getString("hobby"));
			member.setGoldCount(memberJson.getInt("money"));
			member.setSignature(memberJson.getString("quote"));
			user.setMember(member);
			user.setErrorCode(objectInfo.getInt("code"));
			user.setMid(memberJson.getLong("mid"));
			user.setLevel(memberJson.getInt("level"));
			user.setLevelName(memberJson.getString("levelName"));
			user.setNickName(memberJson.getString("nickName"));
			user.setPhoneNum(memberJson.getString("phone"));
			user.setScore(memberJson.getInt("score"));
			user.setUserName(memberJson.getString("userName"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * 设置此时的登录请求参数
	 * @param action
	 */
	public void setAction(int action){
		mAction = action;
	}
	
	/**
	 * 获取实名认证配置，需要时打开实名认证界面
	 */
	private void getRealNameConfig(){
		// Asks the ID-check service about the current mid with type "1". IdCardActivity opens only
		// when the status is NEED or MUST and the operation is FAILED or UNAUTHORIZED. Every other
		// outcome, including an empty body, an exception or a non-200 status, goes on to
		// onLoginSucceed(null), so this check never blocks login.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("mid", AccountManager.getMid(mActivity)));
					params.add(new BasicNameValuePair("type", "1"));
					URI uri = new URI(UrlHelper.getIdCheckUrl()+"?"+URLEncodedUtils.format(params, "utf-8"));
					
					HttpClient httpClient = new DefaultHttpClient();  
				    HttpGet httpGet = new HttpGet(uri);
					HttpResponse response = httpClient.execute(httpGet);
					InputStream in;
					
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
						
					    in = response.getEntity().getContent();  
					    StringBuffer sb = new StringBuffer();
					    int read = 0;  
					    byte[] data = new byte[2048];
					    while( (read=in.read(data))!=-1 ){
					          String tempString = new String(data, 0, read);
					          sb.append(tempString);
					    }
					    if(!TextUtils.isEmpty(sb)){
					    	JSONObject object = new JSONObject(sb.toString());
					    	
					    	int operation = object.getInt("realNameOperation");
						   	int realNameStatus = object.getInt("realNameStatus");
						   	if((RealNameConfigTO.USERSTATUS_NEED == realNameStatus || RealNameConfigTO.USERSTATUS_MUST == realNameStatus)
						   			&& (RealNameConfigTO.OPERATION_FAILED == operation || RealNameConfigTO.OPERATION_UNAUTHORIZED == operation)){
						   		Intent realNameIntent = new Intent(mContext, IdCardActivity.class);
						   		// For auto-login the helper subscribes for IdCardEvent to continue
						   		// in onEventMainThread; for other actions the result goes to
						   		// mActivity under request code ACTION_LOGIN_TO_USER_CENTER.
						   		if(mAction == LoginActivity.ACTION_LOGIN_AUTOLOGIN){
									realNameIntent.putExtra("action",mAction);
							    	if(!EventBus.getDefault().isRegistered(LoginHelper.this)) {
										EventBus.getDefault().register(LoginHelper.this);
									}
								}
						   		realNameIntent.putExtra("operation", operation);
						   		realNameIntent.putExtra("userStatus", realNameStatus);
						   		mActivity.startActivityForResult(realNameIntent,LoginActivity.ACTION_LOGIN_TO_USER_CENTER);
						   		// Skips onLoginSucceed, so the flags and dialog stay as they are
						   		// until the ID screen reports back.
						   		return;
						   	}
					    }
					    onLoginSucceed(null);
					} else {
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
					}
				} catch (Exception e){
					e.printStackTrace();
					onLoginSucceed(null);
				}
			}
		});
		thread.start();
	}
	
	public void onRealNameProveCanceled(){
		// Drops the user, logs the account out and ends the attempt, so a declined ID check leaves
		// no one logged in.
		mUser = null;
		mLogining = false;
		AccountManager.logout(mActivity);
		dismissProgress();
	}
	
	public void onEventMainThread(IdCardEvent event) {
		// Unregisters first, so one registration handles exactly one event. RESULT_CANCELED aborts
		// the login; any other result completes it.
		EventBus.getDefault().unregister(this);
		
		if(event.result == Activity.RESULT_CANCELED){
			onRealNameProveCanceled();
		} else {
			onLoginSucceed(null);
		}
		
	}
	
}
