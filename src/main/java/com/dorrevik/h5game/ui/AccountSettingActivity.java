/*
 * Shows the signed-in user's account profile and routes each entry to the screen or web page that
 * edits it. onCreate loads the cached user, builds the views, rebuilds and saves the set of
 * modify-info URLs, and fills the views from the cached data. onResume redraws the avatar and
 * fetches member details on a background thread. The thread posts the parsed reply to the
 * application handler so the views change on the main thread. Clicks open the avatar or nickname
 * editor, the signature editor (whose result returns through onActivityResult), or a web page
 * built from modifyUrl and the user's token.
 */
package com.dorrevik.h5game.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorrevik.accountshare.Member;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.UrlHelper;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.to.ModifyUserInfoUrlTO;
import com.dorrevik.h5game.util.ActivityHelper;
import com.dorrevik.h5game.util.AppUtil;
import com.dorrevik.h5game.util.BitmapBinder;
import com.dorrevik.h5game.util.PreferenceUtil;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.widget.DGImageView;

import java.io.ByteArrayOutputStream;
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

public class AccountSettingActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "ShareAuthActivity";
	
	private TextView ctvSw;
	private TextView ctvSw_state;
	private TextView ctvRr;
	private TextView ctvRr_state;
	private TextView nickName_tv;
	private TextView mid_tv;
	private TextView userName_tv;
	private Context mContext;
	private UserTO userTO;
	private TextView sexText;
	private TextView birthDayText;
	private TextView locationText;
	private TextView hobbyText;
	/**
	 * Holds the four modify-info URLs; after onCreate it is the object built in
	 * initModifyUserInfoUrls, not the one read from preferences.
	 */
	private ModifyUserInfoUrlTO modifyUserInfoUrlTO;
	/**
	 * Holds the city-address URL, and toModifyWeb uses it as the base page for every profile
	 * field.
	 */
	private String modifyUrl = "";
	private DGImageView headIcon_div;
	
	//个人签名
	private TextView mSignature;

	private static final int AUTHORITY_REQUEST_CODE = 1122;
	
	//编辑个人签名的Request Code
	private static final int EDIT_SIGNATURE_REQUEST_CODE = 1123;
	
	private int currentAuthPlatform;
	/**
	 * Every modify-info URL in initModifyUserInfoUrls starts with this base.
	 */
	private String flagBaseUrl = "https://i.example";
	private String testLoginUrl = "http://203.0.113.1:7011";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_setting);
		mContext = this;
		userTO = AccountManager.getUser(AccountSettingActivity.this);
		// Any stored URL object is read first, but initModifyUserInfoUrls below replaces both it
		// and modifyUrl.
		modifyUserInfoUrlTO = (ModifyUserInfoUrlTO) PreferenceUtil.getInstance(
				AccountSettingActivity.this).getSimpleObject(
				ModifyUserInfoUrlTO.class);
		if (modifyUserInfoUrlTO != null) {
			modifyUrl = modifyUserInfoUrlTO.getCityAddress();
		}
		
		setTitle(R.string.account_setting);
		// Must run before updateUserInfoView, which writes into the TextViews found here.
		initViews();
		initModifyUserInfoUrls();
		updateUserInfoView(userTO);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (userTO!=null&&!TextUtils.isEmpty(userTO.getIcon())) {
			// The cache is cleared before binding so that an avatar changed in the edit screen
			// shows when the user returns.
			headIcon_div.clearCache();
			BitmapBinder.bindRoundPercentImage(this,headIcon_div,
			userTO.getIcon(), 0, 0.5f);
		}
		// The fetch runs on each resume, so edits made in the web pages or editors are picked up
		// when the user comes back.
		getUserMemberInfo(this);
	}
	
	/**
	 * 获取用户详细信息资料
	 * @param context
	 */
	private void getUserMemberInfo(final Context context) {
		userTO = AccountManager.getUser(context);
		final String accountUserInfoUri = UrlHelper.getAccountUserInfoUri();
		// The request runs off the main thread, and all view updates are posted back through
		// H5GameApplication.getHandler().
		new Thread(new Runnable() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("mid",String.valueOf(AccountManager.getMid(mContext))));
					params.add(new BasicNameValuePair("token",AccountManager.getToken(mContext)));
					params.add(new BasicNameValuePair("userId",String.valueOf(userTO.getMid())));
					HttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(accountUserInfoUri + "?"
							+ URLEncodedUtils.format(params, "utf-8"));
					HttpGet get = new HttpGet(uri);
					HttpResponse response = httpClient.execute(get);
					// Any HTTP status other than 200 gives no UI feedback; the client is still
					// shut down below.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream in = response.getEntity().getContent();
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						byte[] b = new byte[2048];
						int byteCount = 0;
						// The body is copied in 2048-byte chunks until read returns -1 at end of
						// stream.
						while ((byteCount = in.read(b)) != -1) {
							buffer.write(b, 0, byteCount);
						}
						// An empty body posts nothing, so the screen keeps showing what it had.
						if (buffer.size() > 0) {
							final JSONObject object = new JSONObject(buffer.toString("UTF-8"));
							
							final int code = object.getInt("code");
							final String msg = object.getString("msg");;
							H5GameApplication.getHandler().post(new Runnable() {
								
								@Override
								public void run() {
									// Code 200 stores the parsed member and refreshes the fields.
									// Code 403 shows the token-error dialog, and 110 shows the
									// username/password toast. Any other code shows the server
									// msg, or the default failure text when msg is empty.
									if (code == 200) {
										userTO.setMember(convert2Member(object));
										updateUserMemberInfo(AccountManager.getUser(context));
									} else if (code == 403) {
										AppUtil.showTokenErrorDialog(AccountSettingActivity.this);
									}else if (code == 110) {
										ToastUtil.getInstance(context).makeText(R.string.username_or_password_error);;
									} 
									else {
										String message = TextUtils.isEmpty(msg) ? getString(R.string.failed_update_userinfo):msg;
										ToastUtil.getInstance(AccountSettingActivity.this).makeText(message);
									}
								}
							});
						}
					}
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					// Network, URI and JSON errors are only printed, so the screen stays
					// unchanged.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Reads each field from the reply's nested "member" object in turn, with "quote" supplying the
	 * signature. A missing key or wrong type stops at that field, leaving it and later fields at
	 * Member's defaults, and the partly filled member is still returned.
	 */
	private Member convert2Member(JSONObject jsonObject) {
		Member member = new Member();
		try {
			member.setAreaId(jsonObject.getJSONObject("member").getInt("areaId"));
			member.setBirthday(jsonObject.getJSONObject("member").getString("birthday"));
			member.setCity(jsonObject.getJSONObject("member").getString("city"));
			member.setGender(jsonObject.getJSONObject("member").getInt("gender"));
			member.setHobby(jsonObject.getJSONObject("member").getString("hobby"));
			member.setLevel(jsonObject.getJSONObject("member").getInt("level"));
			member.setLevelName(jsonObject.getJSONObject("member").getString("levelName"));
			member.setNickName(jsonObject.getJSONObject("member").getString("nickName"));
			member.setSignature(jsonObject.getJSONObject("member").getString("quote"));
			member.setUserName(jsonObject.getJSONObject("member").getString("userName"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return member;
	}
	
	private void updateUserMemberInfo(UserTO userTO) {
		// Gender 1 shows the man label; any other value, including 0, shows the woman label.
		if (userTO.getGender() == 1) {
			sexText.setText(getString(R.string.man));
		} else {
			sexText.setText(getString(R.string.woman));
		}
		birthDayText.setText(userTO.getBirthday());
		locationText.setText(userTO.getCity());
		hobbyText.setText(userTO.getHobby());
		nickName_tv.setText(userTO.getNickName());
		mSignature.setText(userTO.getSignature());
	}
	
	private void initModifyUserInfoUrls() {
		modifyUserInfoUrlTO = new ModifyUserInfoUrlTO();
		modifyUserInfoUrlTO
				.setBirthday(flagBaseUrl + "/member/birthday?view=5&djca=2");
		modifyUserInfoUrlTO.setCityAddress(flagBaseUrl
				+ "/member/edit_profile?view=6&djca=2");
		modifyUserInfoUrlTO.setGender(flagBaseUrl
				+ "/member/gender?view=4&djca=2");
		modifyUserInfoUrlTO.setInterest(flagBaseUrl
				+ "/member/interest?view=1&djca=2");

		// Both checks always pass here because the object was just created above.
		if (modifyUserInfoUrlTO != null) {
			modifyUrl = modifyUserInfoUrlTO.getCityAddress();
		}
		if (modifyUserInfoUrlTO != null) {
			PreferenceUtil.getInstance(AccountSettingActivity.this)
					.saveSimpleObject(modifyUserInfoUrlTO);
		}
	}
	
	private void initViews() {
		sexText = (TextView) findViewById(R.id.info_sex);
		sexText.setOnClickListener(this);
		birthDayText = (TextView) findViewById(R.id.info_birth_day);
		birthDayText.setOnClickListener(this);
		locationText = (TextView) findViewById(R.id.info_location);
		locationText.setOnClickListener(this);
		hobbyText = (TextView) findViewById(R.id.info_hobby);
		hobbyText.setOnClickListener(this);
		nickName_tv = (TextView) findViewById(R.id.nickname);
		mid_tv = (TextView) findViewById(R.id.mid);
		userName_tv = (TextView) findViewById(R.id.username);
		headIcon_div = (DGImageView) findViewById(R.id.head_icon);
		findViewById(R.id.head_edit).setOnClickListener(this);
		findViewById(R.id.ll_nickname).setOnClickListener(this);
		mSignature = (TextView) findViewById(R.id.signature);
		findViewById(R.id.signature_layout).setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so pressing it does nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void toModifyWeb(String title) {
		StringBuilder modifyInfoUrl = new StringBuilder();
		// The app id and the user's token are added as oa_appid and oa_at after "&", which relies
		// on modifyUrl already having a query string. The result is modifyUrl followed by
		// "&oa_appid=…&oa_at=<token>".
		modifyInfoUrl.append(modifyUrl).append("&").append("oa_appid")
				.append("=").append("YOUR_OA_APP_ID").append("&").append("oa_at")
				.append("=").append(userTO.getToken());
		ActivityHelper.toWebActivity(this, title, modifyInfoUrl.toString(),
				false, false);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Avatar and nickname share one editor and are not started for a result; the avatar is
		// refreshed in onResume.
		case R.id.head_edit:
		case R.id.ll_nickname:
			Intent intent = new Intent(AccountSettingActivity.this,
					AccountSettingEditHeadActivity.class);
			startActivity(intent);
			break;
		case R.id.signature_layout:
			Intent signatureIntent = new Intent(AccountSettingActivity.this, EditSignatureActivity.class);
			startActivityForResult(signatureIntent, EDIT_SIGNATURE_REQUEST_CODE);
			break;
		// The sex, birthday, location and hobby entries all open the same page, built from
		// modifyUrl, under the same title.
		case R.id.info_sex:
			if (modifyUserInfoUrlTO != null) {
				toModifyWeb(getString(R.string.modify_info));
			}
			break;
		case R.id.info_birth_day:
			if (modifyUserInfoUrlTO != null) {
				toModifyWeb(getString(R.string.modify_info));
			}
			break;
		case R.id.info_location:
			if (modifyUserInfoUrlTO != null) {
				toModifyWeb(getString(R.string.modify_info));
			}

			break;
		case R.id.info_hobby:
			if (modifyUserInfoUrlTO != null) {
				toModifyWeb(getString(R.string.modify_info));
			}
			break;

		default:
			break;
		}
	}

	@Override
	//重写该方法，接收编辑签名界面被销毁时发过来的信息
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, whatever the request code.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == EDIT_SIGNATURE_REQUEST_CODE) {
				String signature = data.getStringExtra(EditSignatureActivity.KEY_EDIT_SIGNATURE);
				// A null extra leaves the signature unchanged. An empty string shows the default
				// placeholder in grey, but the empty value is still saved through
				// AccountManager.setSignature.
				if (signature != null) {
					boolean isEmpty = TextUtils.isEmpty(signature);
					if (isEmpty) {
						mSignature.setTextColor(getResources().getColor(R.color.text_grey));
					} else {
						mSignature.setTextColor(getResources().getColor(R.color.dcn_light_black));
					}
					
					mSignature.setText(isEmpty ? getString(R.string.account_info_default_signature) : signature);
					AccountManager.setSignature(signature);
				}
			} else if (requestCode == LoginActivity.ACTION_LOGIN_THEN_RETURN) {
				userTO = AccountManager.getUser(this);
				updateUserInfoView(userTO);
			}
		}
	}

	/**
	 * 更新账户信息自己
	 * @param user
	 */
	private void updateUserInfoView(UserTO user) {
		// The mid is converted to text by string concatenation; the user must be non-null, because
		// every field read here dereferences it.
		mid_tv.setText(""+user.getMid());
		userName_tv.setText(user.getUserName());
		
		updateUserMemberInfo(user);
	}

	
}
