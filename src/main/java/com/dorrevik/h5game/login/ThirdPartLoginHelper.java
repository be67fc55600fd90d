/*
 * Runs a two-step account login against a server URL that carries a query string, and on success
 * stores the user and closes the calling activity. login fetches the URL on a background thread
 * and hands the parsed JSON to the main thread. There the reply either opens the ID-card screen,
 * shows a verification-code dialog, or becomes a UserTO whose profile getUserInfo then fetches.
 * Both retry paths rebuild the request from the original host path and query plus their extra
 * parameters, then call login again. The shared mLogining flag blocks a second concurrent login,
 * and the posted login handler, mFailed and the profile success path all return early once it has
 * been cleared.
 */
package com.dorrevik.h5game.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevik.accountshare.AccountHelper;
import com.dorrevik.accountshare.Member;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.accountshare.core.Util;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.constant.UrlHelper;
import com.dorrevik.h5game.eventbus.event.IdCardEvent;
import com.dorrevik.h5game.qq.QQUtil;
import com.dorrevik.h5game.ui.IdCardActivity;
import com.dorrevik.h5game.ui.LoginActivity;
import com.dorrevik.h5game.util.PreferenceUtil;
import com.dorrevik.h5game.util.ProgressHelper;
import com.dorrevik.h5game.util.StackManager;
import com.dorrevik.h5game.util.Utils;
import com.dorrevik.h5game.verify.VerifyDialog;
import com.dorrevik.h5game.verify.VerifyLayout;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Acts as its own dialog cancel listener, so cancelling ends the login state; its state ties it to
 * one Activity and one base URL, both fixed in the constructor.
 */
public class ThirdPartLoginHelper implements DialogInterface.OnCancelListener{

    /**
     * Current request URL: it starts as the constructor argument and is replaced by each ID-card
     * or verification retry, which rebuild it from mHostPath and mOrigQuery rather than appending
     * to it.
     */
    private String mUri;

    /**
     * Reply codes 3049 and 3050 both send the user to IdCardActivity, and the code itself is
     * passed on as the thirdPartLoginCode extra.
     */
    public static final int CODE_MUST_IDCARD = 3049;

    public static final int CODE_OPTIONAL_IDCARD = 3050;
    
    private static final int CODE_NEED_IDCARD = 3049;

    /**
     * True from login() until it is cleared; it stops a second concurrent request and lets late
     * callbacks see that the attempt was cancelled or has ended.
     */
    private boolean mLogining;

    /** A failed login or profile request, on the main thread: the error shown, the loading gone. */
    private final Runnable mFailed = new Runnable() {
        @Override
        public void run() {
            // A cancel or an earlier error has already cleared mLogining, so a late network
            // failure shows no toast.
            if(!mLogining){
                return ;
            }
            showErrorMsg(null);
            dismissProgress();
        }
    };

    private int mAction;

    private Activity mActivity;

    private ProgressHelper mProgressHelper;

    private boolean isFirstTimeNeedIdCard = true;

    /**
     * The user being logged in: set by convertJsonObject2UserTO, given its Member by the profile
     * reply, then saved by onLoginSucceed.
     */
    private UserTO mUser;

    /**
     * The URL before and after its first '?', kept from the constructor so every retry starts from
     * the original query.
     */
    private String mHostPath;

    private String mOrigQuery;

    /**
     * Written on the network thread when the reply code is 2001 and read on the main thread to
     * load the dialog.
     */
    private String mVcodeUrl = "";
    
    private VerifyDialog mVerifyDialog;
    
    boolean isFailed = false;
    
    /**
     * Last accepted ID-card result, sent again with any later verification-code retry; it is
     * cleared when the ID-card screen is cancelled.
     */
    private IdCardEvent mIdCardEvent;
    
    /**
     * Preference key under which saveRefreshToken stores the refresh token.
     */
    private static final String KEY_USER_REFRESH_TOKEN = "token";
    
    private static final String KEY_FIRST_LOGIN = "first_login";

    /**
     * uri must contain '?', otherwise split[1] throws ArrayIndexOutOfBoundsException. For example
     * "host/login?x=1" gives mHostPath "host/login" and mOrigQuery "x=1". With a second '?', as in
     * "a?b?c", mOrigQuery is only "b".
     */
    public ThirdPartLoginHelper(Activity activity,String uri,int action) {
        mActivity = activity;
        mAction = action;
        mUri = uri;
        String[] split = mUri.split("\\?");
        mHostPath = split[0];
        mOrigQuery = split[1];
    }

    /**
     * Returns at once while a login is running; the retry paths clear mLogining first so that
     * their call goes through.
     */
    public void login() {
        if(mLogining)
            return;
        mLogining = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // All network work runs here, off the main thread, and every outcome,
                    // including an exception, is posted back through the application handler.
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(mUri);
                    Gson gson = new Gson();
                    Map<String, Object> headMap = new HashMap<String, Object>();
                    headMap.put("versionCode", 822);
                    headMap.put("appid", "YOUR_APP_ID");
                    // The version and app id are sent together as JSON in a single request header
                    // named HEAD.
                    httpGet.setHeader("HEAD", gson.toJson(headMap));
                    HttpResponse loginResponse = httpClient.execute(httpGet);
                    int responseCode = loginResponse.getStatusLine()
                            .getStatusCode();
                    if (responseCode == HttpStatus.SC_OK) {
                        InputStream inputStream = loginResponse.getEntity()
                                .getContent();
                        StringBuffer buf = new StringBuffer();
                        byte[] b = new byte[2048];
                        int len;
                        // Each chunk of up to 2048 bytes is decoded on its own with the default
                        // charset and appended to the buffer.
                        while ((len = inputStream.read(b)) != -1) {
                            String str = new String(b, 0, len);
                            buf.append(str);
                        }
                        // An empty body is handled like an HTTP error: the IOException below lands
                        // in the catch block, which posts mFailed.
                        if (!TextUtils.isEmpty(buf)) {
                            final JSONObject object = new JSONObject(buf.toString());
                            // getInt and getString throw JSONException if code or msg is missing,
                            // and that too ends in mFailed.
                            final int code = object.getInt("code");
                            final String msg = object.getString("msg");
                            // 2001: the server asks for a verification code
                            if(code == 2001){
                                mVcodeUrl = object.getString("vcode_url");
                            }
                            H5GameApplication.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The user may have cancelled while the request ran, in which
                                    // case the reply is ignored.
                                    if(!mLogining){
                                        return ;
                                    }
                                    if (CODE_OPTIONAL_IDCARD == code || CODE_MUST_IDCARD == code) {
                                        // Checking first keeps the same subscriber from being
                                        // registered twice; onEventMainThread unregisters it when
                                        // the result arrives.
                                        if(!EventBus.getDefault().isRegistered(ThirdPartLoginHelper.this)){
                                            EventBus.getDefault().register(ThirdPartLoginHelper.this);
                                        }
                                        Intent i = new Intent(mActivity,IdCardActivity.class);
                                        i.putExtra("thirdPartLogin", true);
                                        i.putExtra("thirdPartLoginCode", code);
                                        i.putExtra("thirdPartLoginMsg", msg);
                                        mActivity.startActivity(i);
                                    }else{
                                        // Any dialog left from an earlier 2001 reply is closed
                                        // before a new reply is handled.
                                        if (mVerifyDialog != null) {
                                            mVerifyDialog.dismiss();
                                        }
                                        if(code == 2001){
                                            // The dialog is built on the activity that
                                            // StackManager reports as current, which need not be
                                            // mActivity.
                                            mVerifyDialog = new VerifyDialog(StackManager.getCurrentActivity(), mVcodeUrl);
                                            mVerifyDialog.setOnSubmitListener(new VerifyLayout.IOnSubmitListener() {
                                                @Override
                                                public void onSubmit(String vcode) {
                                                    // Rebuilt from the original query, so with
                                                    // mOrigQuery "a=1" and code "ab12" the query becomes
                                                    // a=1&vcode=ab12, followed by realName, IdCard and
                                                    // realInfoOptional when an ID-card result was kept;
                                                    // old vcode values never pile up.
                                                    Uri.Builder builder = Uri.parse(mHostPath + "?" + mOrigQuery).buildUpon();
                                                    builder.appendQueryParameter("vcode", vcode);
                                                    if (mIdCardEvent != null) {
                                                        builder.appendQueryParameter("realName", mIdCardEvent.realName);
                                                        builder.appendQueryParameter("IdCard", mIdCardEvent.idCard);
                                                        builder.appendQueryParameter("realInfoOptional", String.valueOf(mIdCardEvent.realInfoOptional));
                                                    }
                                                    mUri = builder.toString();
                                                    // Clears the guard so that the nested login() is not
                                                    // rejected as a duplicate.
                                                    mLogining = false;
                                                    login();
                                                }
                                            });
                                            mVerifyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    // Cancelling the dialog ends the attempt and makes
                                                    // no retry.
                                                    dismissProgress();
                                                }
                                            });
                                            showErrorMsg(msg);
                                            mVerifyDialog.show();
                                        }else{
                                            // Any other code, success or not, is parsed as a login
                                            // reply; the conversion also stores the user in mUser,
                                            // and checkTokenError decides from UserTO.hasError
                                            // whether the profile is fetched.
                                            final UserTO userTO = convertJsonObject2UserTO(object);
                                            if (!checkTokenError(userTO)) {
                                                mUser = userTO;
                                                getUserInfo();
                                            } else {
                                                dismissProgress();
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            throw new IOException("empty reply");
                        }
                    } else {
                        throw new IOException("HTTP " + responseCode);
                    }
                } catch (Exception e) {
                    H5GameApplication.getHandler().post(mFailed);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Finishes a login with the user already held in mUser.
     */
    public void onLoginSucceed() {
        onLoginSucceed(null);
    }

    /**
     * A non-null userTO replaces mUser; with null, mUser must already be set or checkTokenError
     * reports an error. On success the user is stamped with the current time and published to
     * AccountManager. The refresh token and first-login flag are then saved, the user is stored
     * through AccountHelper, and the activity is finished. dismissProgress runs either way.
     */
    public void onLoginSucceed(final UserTO userTO) {
        if(userTO != null){
            mUser = userTO;
        }
        if(!checkTokenError(mUser)){
            // Only callers that asked to return get RESULT_OK, and it is set before finish() so
            // that it goes back with the result.
            if (mAction == LoginActivity.ACTION_LOGIN_THEN_RETURN) {
                mActivity.setResult(Activity.RESULT_OK);
            }
            H5GameApplication.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showWaiting();
                }
            });
            mUser.setLastLoginTime(System.currentTimeMillis());
            
            AccountManager.setUser(mUser);
            saveRefreshToken(mUser.getRefreshToken());
            
            AccountHelper.saveUser(mActivity, mUser);
            mActivity.finish();
        }
        dismissProgress();
    }

    /**
     * Second step: fetches the profile for mUser using its mid and access token, again on a
     * background thread, and on success copies only the Member into mUser before calling
     * onLoginSucceed.
     */
    private void getUserInfo() {
        final String urlStr = UrlHelper.getAccountUserInfoUri();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // The same mid is sent as both mid and userId.
                    params.add(new BasicNameValuePair("mid", String.valueOf(mUser.getMid())));
                    params.add(new BasicNameValuePair("userId", String.valueOf(mUser.getMid())));
                    params.add(new BasicNameValuePair("token", mUser.getToken()));
                    params.add(new BasicNameValuePair("useaccessOption", String.valueOf(Utils
                            .hasUseaccessOption(mActivity))));
                    // Names and values are encoded as UTF-8, so a token that contains '&' or '='
                    // cannot split the query.
                    String query = URLEncodedUtils.format(params, "utf-8");
                    URI uri = new URI(urlStr + "?" + query);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(uri);
                    HttpResponse response = httpClient.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        InputStream inputStream = response.getEntity().getContent();
                        StringBuffer buf = new StringBuffer();
                        byte[] b = new byte[2048];
                        int len;
                        while ((len = inputStream.read(b)) != -1) {
                            String str = new String(b, 0, len);
                            buf.append(str);
                        }
                        if (!TextUtils.isEmpty(buf)) {
                            final JSONObject object = new JSONObject(buf.toString());
                            final int code = object.getInt("code");
                            final String msg = object.getString("msg");
                            H5GameApplication.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the success path checks mLogining; an error code is
                                    // still shown as a toast after a cancel.
                                    if(code == Constant.REQUEST_SUCCESS){
                                        if(!mLogining){
                                            return ;
                                        }
                                        UserTO user = convertJsonObject2InfoUserTO(object);
                                        // Passing false makes a profile whose code UserTO counts
                                        // as an error fail too; checkError has then already shown
                                        // the toast and dismissed the loading.
                                        if (!checkError(user, false)) {
                                            // Only the Member is taken from the profile reply, so
                                            // the login tokens in mUser stay as they were.
                                            mUser.setMember(user.getMember());
                                            if (!isFailed) {
                                                onLoginSucceed();
                                                dismissProgress();
                                            } else {
                                                showErrorMsg(null);
                                            }
                                        }
                                    }else{
                                        showErrorMsg(msg);
                                    }
                                    dismissProgress();
                                }
                            });
                        } else {
                            throw new IOException("empty reply");
                        }
                    } else {
                        throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
                    }
                } catch (Exception e) {
                    H5GameApplication.getHandler().post(mFailed);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Touches only preferences and AccountManager: the refresh token goes under the token key, and
     * first_login is set false both in preferences and in AccountManager.
     */
    private static void saveRefreshToken(String refreshToken){
        PreferenceUtil.getInstance(H5GameApplication.get()).saveString(KEY_USER_REFRESH_TOKEN, refreshToken);
        PreferenceUtil.getInstance(H5GameApplication.get()).saveBoolean(KEY_FIRST_LOGIN, false);
        AccountManager.setFirstLogin(false);
    }

    /**
     * Returns true and ends the attempt for a null user, or for a user whose hasError is true
     * unless ignoreErrorCode is set. Error code 110 shows the username-or-password string. Any
     * other code shows the server message with a leading space, or no toast if that message is
     * empty.
     */
    public boolean checkError(UserTO userTO, boolean ignoreErrorCode) {
        boolean error = false;
        if (userTO == null) {
            showErrorMsg(null);
            error = true;
            dismissProgress();
        } else if (!ignoreErrorCode && userTO.hasError()) {
            switch (userTO.getErrorCode()) {
            case 110:
                showErrorMsg(mActivity.getString(R.string.username_or_password_error));
                break;
            default:
                if (!TextUtils.isEmpty(userTO.getErrorMsg())) {
                    showErrorMsg(" " + userTO.getErrorMsg());
                }
            }
            error = true;
            dismissProgress();
        }
        return error;
    }

    /**
     * Like checkError but without the ignore switch or the 110 case: a null user gets the generic
     * message, and any other error passes getErrorMsg on as is, which showErrorMsg replaces with
     * the generic or network text when it is empty.
     */
    public boolean checkTokenError(UserTO userTO) {
        boolean error = false;

        if (userTO == null) {
            showErrorMsg(null);
            error = true;
            dismissProgress();
        } else if (userTO.hasError()) {
            showErrorMsg(userTO.getErrorMsg());
            error = true;
            dismissProgress();
        }
        return error;
    }

    /**
     * Clearing mLogining both allows a new login and marks any pending callbacks as stale.
     */
    private void dismissProgress(){
        mLogining = false;
        QQUtil.dismissLoading();
    }

    /**
     * A non-empty msg is shown with a leading space; null or empty falls back to login-failed when
     * a network is connected, otherwise to a check-network hint.
     */
    private void showErrorMsg(String msg) {
    	if(!TextUtils.isEmpty(msg)){
    		Util.showToast(mActivity, " " + msg);
    	} else if (Util.hasConnectedNetwork(mActivity)) {
    		Util.showToast(mActivity, mActivity.getString(R.string.dcn_login_failed));
    	} else {
    		Util.showToast(mActivity, mActivity.getString(R.string.check_network));
    	}
    }

    /**
     * The ProgressHelper is created on first use and reused afterwards.
     */
    private void showWaiting() {
        if (mProgressHelper == null) {
            mProgressHelper = new ProgressHelper(mActivity);
        }
        mProgressHelper.showProgress(mActivity.getString(R.string.dcn_loading_progress));
    }

    /**
     * Cancelling any dialog that uses this helper as its listener ends the attempt.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dismissProgress();
    }

    /**
     * Fills a new UserTO and also assigns it to mUser, with the reply code as its error code. Keys
     * are read in order, and a missing or mistyped key stops parsing there: if umid were missing,
     * score code, mid, emi and the error code would be set but neither token.
     */
    private UserTO convertJsonObject2UserTO(JSONObject obj) {
        mUser = new UserTO();
        try {
            mUser.setScoreCode(obj.getInt("score_code"));
            mUser.setMid(obj.getLong("mid"));
            mUser.setEncryptedStr(obj.getString("emi"));
            mUser.setErrorCode(obj.getInt("code"));
            mUser.setUmid(obj.getString("umid"));
            mUser.setToken(obj.getString("access_token"));
            mUser.setRefreshToken(obj.getString("refresh_token"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mUser;
    }
    
    /**
     * Reads the profile from the nested member object. A parse failure returns a partly filled
     * user, and if member itself is missing the user has no Member and no error code.
     */
    private UserTO convertJsonObject2InfoUserTO(JSONObject obj) {
        // A local user, not the field, so profile parsing leaves the login user untouched.
        UserTO user = new UserTO();
        try {
            JSONObject memberJson = obj.getJSONObject("member");
            user.setAreaId(memberJson.getInt("areaId"));
            user.setBirthday(memberJson.getString("birthday"));
            user.setCity(memberJson.getString("city"));
            user.setGender(memberJson.getInt("gender"));
            Member member = new Member();
            member.setHobby(memberJson.getString("hobby"));
            member.setGoldCount(memberJson.getInt("money"));
            member.setSignature(memberJson.getString("quote"));
            user.setMember(member);
            user.setErrorCode(obj.getInt("code"));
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
     * Called by EventBus on the main thread with the ID-card result, and unregistering first means
     * one event is handled per registration. A cancel ends the attempt and forgets earlier ID-card
     * data. Otherwise the request is rebuilt from the original query with realName, IdCard and
     * realInfoOptional, the event is kept for later verification retries, and login runs again.
     */
    public void onEventMainThread(IdCardEvent  event){
        EventBus.getDefault().unregister(this);
        if (event.result == Activity.RESULT_CANCELED) {
            dismissProgress();
            mIdCardEvent = null;
        }else{
            Uri.Builder builder = Uri.parse(mHostPath + "?" + mOrigQuery).buildUpon();
            builder.appendQueryParameter("realName", event.realName);
            builder.appendQueryParameter("IdCard", event.idCard);
            builder.appendQueryParameter("realInfoOptional", String.valueOf(event.realInfoOptional));
            mUri = builder.toString();
            mLogining = false;
            mIdCardEvent = event;
            login();
        }
    }
    
}
