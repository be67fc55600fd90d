/*
 * Collects a real name and an ID card number and checks them locally. For third-party login it
 * hands them back in an IdCardEvent; otherwise it submits them to the real-name URL. initValues
 * reads the intent extras, and initViews, the menu and onResume use them to pick the tips, the
 * skip item and a failure toast. The submit runs on a worker thread and posts its outcome to
 * H5GameApplication's handler. There, success finishes the screen and failure keeps the form open
 * for another try.
 */
package com.dorrevik.h5game.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.accountshare.core.Util;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.UrlHelper;
import com.dorrevik.h5game.eventbus.event.IdCardEvent;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.util.ProgressHelper;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.util.Utils;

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
 * This is the real-name form. For third-party login or mAction ACTION_LOGIN_AUTOLOGIN, the
 * outcome goes out as an IdCardEvent on EventBus; otherwise it is returned as the activity result.
 */
public class IdCardActivity extends BaseActivity implements OnClickListener {

	private EditText etIdCard;
	private EditText etRealName;
	private ProgressHelper mProgressHelper;
	private int mUserOperation;
	private int mUserStatus;
	private Context mContext;
	private boolean mThirdPartLogin;
	private int mThirdPartLoginCode;
	private String mThirdPartLoginMsg = "";
	private int mAction;
	public static final String KEY_USER_STATUS = "userStatus";
	public static final String KEY_OPERATION = "operation";
	public static final String KEY_THIRD_PART_LOGIN = "thirdPartLogin";
	public static final String KEY_THIRD_PART_LOGIN_CODE = "thirdPartLoginCode";
	public static final String KEY_THIRD_PART_LOGIN_MSG = "thirdPartLoginMsg";
	public static final String KEY_ACTION = "action";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.idcard_layout);
		mContext = this;
		// initValues must run before initViews, because initViews reads mUserOperation and
		// mThirdPartLoginMsg.
		initValues();
		initViews();
		setTitle(R.string.real_name_authentication);
	}

	private void initViews() {
		findViewById(R.id.ll_id_card).setVisibility(View.VISIBLE);
		TextView tipsText = (TextView) findViewById(R.id.real_name_authentication_prompt);
		etRealName = (EditText) findViewById(R.id.et_real_name);
		etIdCard = (EditText) findViewById(R.id.et_id_card);
		View btnComplete = findViewById(R.id.dcn_complete);
		btnComplete.setOnClickListener(this);
		String tips = getString(R.string.real_name_authentication_fail_tips);
		// The tips turn orange when the operation extra is 0 (it is -1 when absent) or when a
		// non-empty third-party message appears inside the tips text.
		if (mUserOperation == 0
				|| (!TextUtils.isEmpty(mThirdPartLoginMsg) && tips
						.contains(mThirdPartLoginMsg))) {
			tipsText.setText(tips);
			tipsText.setTextColor(getResources().getColor(
					R.color.app_main_orange));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The skip item appears only when the status extra is 2 or the third-party code extra is
		// 3050; otherwise the menu stays empty.
		if (mUserStatus == 2 || mThirdPartLoginCode == 3050) {
			getMenuInflater().inflate(R.menu.menu_skip_over, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_skip_over) {
			if (mThirdPartLogin || mAction == LoginActivity.ACTION_LOGIN_AUTOLOGIN) {
				// Skipping sends nothing to the server. The event's last argument is 1 here and 0
				// on every other path in this class, so a skip posts a different value from a
				// submit or a back press.
				EventBus.getDefault().post(
						new IdCardEvent(Activity.RESULT_OK, "", "", 1));
			} else {
				// 不需要提交，所以直接返回成功，结束该页面即可
				setResult(Activity.RESULT_OK);
			}
			finish();
		} else {
			return false;
		}
		return true;
	}

	private void initValues() {
		mUserStatus = getIntent().getIntExtra(KEY_USER_STATUS, 0);
		mUserOperation = getIntent().getIntExtra(KEY_OPERATION, -1);
		mThirdPartLogin = getIntent().getBooleanExtra(KEY_THIRD_PART_LOGIN,
				false);
		mThirdPartLoginCode = getIntent().getIntExtra(
				KEY_THIRD_PART_LOGIN_CODE, 0);
		// getStringExtra gives null when the extra is absent, which replaces the "" default, so
		// the later reads check it with TextUtils.
		mThirdPartLoginMsg = getIntent().getStringExtra(
				KEY_THIRD_PART_LOGIN_MSG);
		mAction = getIntent().getIntExtra(KEY_ACTION, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dcn_complete:
			doComplete();
			break;
		}
	}

	private void doComplete() {
		String realName, idCard;
		realName = etRealName.getText().toString();
		if (TextUtils.isEmpty(realName)) {
			Util.showToast(this,
					getString(R.string.dcn_register_real_name_hint));
			return;
		}
		idCard = etIdCard.getText().toString();
		// The ID number must be non-empty and pass Utils.isIdCard before anything is sent or
		// posted.
		if (TextUtils.isEmpty(idCard) || !Utils.isIdCard(idCard)) {
			Util.showToast(this, getString(R.string.dcn_register_id_card_toast));
			return;
		}
		// For third-party login the entered values travel in the event, and no request is made
		// here.
		if (mThirdPartLogin) {
			EventBus.getDefault().post(
					new IdCardEvent(Activity.RESULT_OK, idCard, realName, 0));
			finish();
		} else {
			submitIdCard(realName, idCard);
		}
	}

	private void submitIdCard(final String realName, final String idCard) {
		if (mProgressHelper == null) {
			mProgressHelper = new ProgressHelper(this);
		}
		mProgressHelper.showProgress(getString(R.string.comment_state_sending));
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String mid = AccountManager.getMid(mContext);
					// mid, realName and idCard go as a URL-encoded GET query.
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					nameValuePair.add(new BasicNameValuePair("mid", mid));
					nameValuePair.add(new BasicNameValuePair("realName",
							realName));
					nameValuePair.add(new BasicNameValuePair("idCard", idCard));
					URI uri = new URI(
							UrlHelper.getConfigRealNameSubmitUrl()
									+ "?"
									+ URLEncodedUtils.format(nameValuePair,
											"utf-8"));
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet request = new HttpGet(uri);
					HttpResponse response = httpClient.execute(request);
					// 请求和响应都成功了
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = response.getEntity().getContent();
						StringBuffer sb = new StringBuffer();
						int len = -1;
						byte[] buffer = new byte[1024 * 2];
						while ((len = is.read(buffer)) != -1) {
							String chunk = new String(buffer, 0, len);
							sb.append(chunk);
						}
						if (!TextUtils.isEmpty(sb)) {
							JSONObject json = new JSONObject(sb.toString());
							final int code = json.getInt("code");
							// The outcome goes through H5GameApplication's handler, because it
							// finishes the activity, sets the result and shows toasts.
							H5GameApplication.getHandler().post(new Runnable() {

								@Override
								public void run() {
									// Only JSON code 200 counts as verified. With
									// ACTION_LOGIN_AUTOLOGIN the success goes out as an event,
									// otherwise as RESULT_OK. Any other code sets RESULT_CANCELED
									// but keeps the form open, so a corrected entry can be
									// resubmitted and a later success replaces that result.
									if (code == 200) {
										if (mAction == LoginActivity.ACTION_LOGIN_AUTOLOGIN) {
											EventBus.getDefault().post(
													new IdCardEvent(
															Activity.RESULT_OK,
															"",
															"",
															0));
										} else {
											setResult(Activity.RESULT_OK);
										}
										finish();
									} else {
										setResult(Activity.RESULT_CANCELED);
										ToastUtil.getInstance(mContext)
												.makeText(R.string.idcard_wrong);
										mProgressHelper.dismissProgress();
									}
								}
							});
						} else {
							// An empty body becomes an IOException, so it lands in the same catch
							// as network failures.
							throw new IOException("empty reply");
						}
					} else {
						// A non-200 HTTP status shows the error and dismisses the progress, but
						// sets no result.
						H5GameApplication.getHandler().post(new Runnable() {

							@Override
							public void run() {
								ToastUtil.getInstance(mContext).makeText(
										R.string.idcard_wrong);
								mProgressHelper.dismissProgress();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					H5GameApplication.getHandler().post(new Runnable() {

						@Override
						public void run() {
							mProgressHelper.dismissProgress();
							ToastUtil.getInstance(mContext).makeText(
									R.string.idcard_wrong);
						}
					});
				}

			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// The cancel is reported before super.onBackPressed finishes the activity, through the
		// same channel the skip item uses.
		if (mThirdPartLogin || mAction == LoginActivity.ACTION_LOGIN_AUTOLOGIN) {
			EventBus.getDefault()
					.post(new IdCardEvent(Activity.RESULT_CANCELED, "", "", 0));
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		String failMsg = getString(R.string.real_name_authentication_commit_fail);
		// This runs on every resume, so the commit-failure toast shows again each time the screen
		// returns while that message was passed in.
		if (!TextUtils.isEmpty(mThirdPartLoginMsg)
				&& TextUtils.equals(failMsg, mThirdPartLoginMsg)) {
			ToastUtil.getInstance(mContext).makeText(failMsg);
		}
	}
}
