/*
 * Shows the login screen in one of two layouts chosen by the application's login style, or, for a
 * share login, skips any layout and hands straight to a LoginHelper. In the account form, saved
 * accounts fill the name drop-down, and picking or prefilling one stores its encrypted credential
 * in encryptedStr behind a masked password. Any later edit to the name or password clears that
 * credential, so typed text is sent instead. The login button, the keyboard action and the QQ and
 * WeChat buttons each build or reuse a helper. Results from launched screens come back through
 * onActivityResult, which either finishes this activity or forwards them to those helpers.
 */
package com.dorrevik.h5game.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dorrevik.accountshare.AccountHelper;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.accountshare.core.Util;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.login.LoginHelper;
import com.dorrevik.h5game.qq.QQLoginHelper;
import com.dorrevik.h5game.qq.QQUtil;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.wechat.WeChatLoginHelper;
import com.dorrevik.h5game.widget.ArrayAdapter;
import com.dorrevik.h5game.widget.DeleteTextWatcher;
import com.dorrevik.libcore.util.NetworkUtil;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnEditorActionListener, TextWatcher,
		OnFocusChangeListener {

	/**
	 * Static, so it is shared by every instance and overwritten by each onCreate; it is passed on
	 * to every LoginHelper built here.
	 */
	private static int action = 0;

	public static final String ACTION = "ACTION";
	public static final int ACTION_LOGIN_TO_USER_CENTER = 2000;
	public static final int ACTION_LOGIN_THEN_RETURN = 2010;
	public static final int ACTION_LOGIN_3ICON = 2001;
	public static final int ACTION_LOGIN_AUTOLOGIN = 2011;
	public static final String IS_SHARE_LOGIN = "IS_SHARE_LOGIN";
	private AutoCompleteTextView name_actv;
	private EditText password_et;
	private View forgetPassword_v;
	private View register_v;
	private List<UserTO> mUsers;
	/**
	 * When non-empty, login sends this saved credential instead of the typed password.
	 */
	private String encryptedStr = null;
	/**
	 * Reset in onResume so that the first focus after resuming does not pop the name list open;
	 * see onFocusChange.
	 */
	private boolean isShowNameList = false;

	private LoginHelper loginHelper;
	private QQLoginHelper qqLoginHelper;
	private WeChatLoginHelper weChatLoginHelper;
	private boolean isFirstShareLogin;
	private View login_v;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		action = getIntent().getIntExtra(ACTION, 0);
		isFirstShareLogin = getIntent().getBooleanExtra(IS_SHARE_LOGIN, false);
		// A share login never calls setContentView, so none of the view fields are set. A login
		// style other than 1 or 2 likewise leaves the screen without a layout.
		if (isFirstShareLogin) {
			loginHelper = new LoginHelper(this, 1, action);
			loginHelper.login();
		} else {
			if (H5GameApplication.get().getLoginStyle() == 2) {
				setContentView(R.layout.dcn_login);
				initViews();
			} else if (H5GameApplication.get().getLoginStyle() == 1) {
				setContentView(R.layout.dcn_login_2);
				initViews2();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		isShowNameList = false;
	}

	private void initViews2() {
		findViewById(R.id.login_with_qq).setOnClickListener(this);
		findViewById(R.id.login_with_dorrevik).setOnClickListener(this);
		findViewById(R.id.login_with_wx).setOnClickListener(this);
	}

	private void initViews() {
		mUsers = AccountHelper.getAllUserList(this);

		name_actv = (AutoCompleteTextView) findViewById(R.id.dcn_name);
		password_et = (EditText) findViewById(R.id.dcn_password);

		login_v = findViewById(R.id.dcn_login);

		forgetPassword_v = findViewById(R.id.dcn_forget_password);

		name_actv.setOnEditorActionListener(this);
		password_et.setOnEditorActionListener(this);

		name_actv.addTextChangedListener(new DeleteTextWatcher(name_actv,
				findViewById(R.id.dcn_delete_name), password_et,
				findViewById(R.id.dcn_delete_password)));
		// Changing the name invalidates whatever credential and password belonged to the previous
		// name.
		name_actv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				encryptedStr = null;
				password_et.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		password_et.addTextChangedListener(new DeleteTextWatcher(password_et,
				findViewById(R.id.dcn_delete_password)));
		name_actv.addTextChangedListener(this);
		password_et.addTextChangedListener(this);

		name_actv.setOnClickListener(this);

		name_actv.setOnFocusChangeListener(this);

		// Prefill the most recent saved account. This runs before the password watcher that clears
		// encryptedStr is added below, so setting the placeholder here does not wipe the
		// credential stored on the next line.
		if (mUsers != null) {
			if (mUsers.size() > 0) {
				if (mUsers.get(0) != null) {
					name_actv.setText(mUsers.get(0).getUserName());
					password_et.setText("********");
					encryptedStr = mUsers.get(0).getEncryptedStr();

				}
			}
		}
		// Each account appears under its login string if that is non-empty, or else its user name;
		// an account with both empty is left out. userShownAs reverses this same rule.
		ArrayList<String> names = new ArrayList<String>(mUsers.size());
		for (int i = 0; i < mUsers.size(); i++) {
			if (TextUtils.isEmpty(mUsers.get(i).getLoginStr())
					&& !TextUtils.isEmpty(mUsers.get(i).getUserName())) {
				names.add(mUsers.get(i).getUserName());
			} else if (!TextUtils.isEmpty(mUsers.get(i).getLoginStr())) {
				names.add(mUsers.get(i).getLoginStr());
			}
		}
		ArrayAdapter adapter = new NameAdapter(this,
				R.layout.dcn_select_account_item, R.id.dcn_name, names);

		name_actv.setAdapter(adapter);
		name_actv.setOnItemClickListener(this);
		name_actv.setSelection(name_actv.getText().length());
		name_actv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The placeholder fires the password watcher, which clears encryptedStr, so the
				// picked account's credential is read only after this line.
				password_et.setText("********");

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(name_actv.getWindowToken(), 0);

				// Calls the activity's own onItemClick afterwards so that focus moves to the
				// password field.
				encryptedStr = userShownAs(parent.getItemAtPosition(position)).getEncryptedStr();
				LoginActivity.this.onItemClick(parent, view, position, id);

			}
		});
		login_v.setOnClickListener(this);
		forgetPassword_v.setOnClickListener(this);

		register_v = findViewById(R.id.dcn_register);
		register_v.setOnClickListener(this);
		// Any password edit, including the masked placeholder, means the saved credential no
		// longer applies.
		password_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				encryptedStr = null;
			}
		});

		initThirdPartLogin();

	}

	/**
	 * Both buttons are routed through the same id switch in onClick.
	 */
	private void initThirdPartLogin() {

		findViewById(R.id.login_with_qq).setOnClickListener(this);
		findViewById(R.id.login_with_wx).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Taps that Util.isFastDoubleClick reports as too quick are dropped.
		if (!Util.isFastDoubleClick()) {
			if (v == login_v) {
				String name = name_actv.getText().toString();
				String password = null;
				// With a saved credential, the password is sent as null and the credential is used
				// in its place.
				if (TextUtils.isEmpty(encryptedStr)) {
					password = password_et.getText().toString();
				}
				loginHelper = new LoginHelper(this, 0,
						action, name, password, encryptedStr);
				loginHelper.login();
			} else if (v == name_actv) {
				if (name_actv.getText().length() == 0) {
					name_actv.showDropDown();
				}
			} else if (v == forgetPassword_v) {
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra(WebActivity.EXTRA_TITLE, getResources()
						.getString(R.string.dcn_retrieve_password));
				intent.putExtra(WebActivity.EXTRA_URL,
						"http://oauth.example/auth/goFindPwdWay.html?display=wap");
				startActivity(intent);
			} else if (v == register_v) {
				Intent intent = new Intent(this, RegisterActivity.class);
				// The request code matches the ACTION_LOGIN_TO_USER_CENTER branch in
				// onActivityResult, which completes the login after registering.
				startActivityForResult(intent,
						ACTION_LOGIN_TO_USER_CENTER);
			} else {
				switch (v.getId()) {
				case R.id.login_with_wx:
					if (weChatLoginHelper == null) {
						weChatLoginHelper = new WeChatLoginHelper(this,
								ACTION_LOGIN_THEN_RETURN);
					}
					weChatLoginHelper.loginWithWeChat();
					break;
				case R.id.login_with_qq:
					if (qqLoginHelper == null) {
						qqLoginHelper = new QQLoginHelper(this,
								ACTION_LOGIN_THEN_RETURN);
					}
					// Only QQ login checks connectivity first; without a connection it shows a
					// toast instead.
					if (NetworkUtil.isNetworkConnected(this)) {
						qqLoginHelper.loginWithQQ();
					} else {
						ToastUtil.getInstance(this).makeText(
								R.string.check_network);
					}
					break;
				case R.id.login_with_dorrevik:
					Intent intent = new Intent();
					intent.setClass(this, DorrevikLoginActivity.class);
					intent.putExtra(ACTION, ACTION_LOGIN_3ICON);
					startActivityForResult(intent, ACTION_LOGIN_3ICON);
					break;
				default:
					break;
				}
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A cancel from any launched screen dismisses the QQ loading indicator. A cancelled
		// register screen also tells an existing helper that real-name proof was cancelled.
		if (resultCode == RESULT_CANCELED) {
			QQUtil.dismissLoading();
			if (requestCode == ACTION_LOGIN_TO_USER_CENTER
					&& loginHelper != null) {
				loginHelper.onRealNameProveCanceled();
			}
		} else {
			if (requestCode == ACTION_LOGIN_TO_USER_CENTER
					&& resultCode == RESULT_OK) {
				// A helper may not exist yet if registration was opened before any login attempt.
				if (loginHelper == null) {
					loginHelper = new LoginHelper(this, 0);
				}
				loginHelper.onLoginSucceed(AccountManager.getUser(this));
			} else if (requestCode == ACTION_LOGIN_3ICON
					&& resultCode == RESULT_OK) {
				setResult(resultCode);
				finish();
			}
			// QQ 登录结果
			if (qqLoginHelper != null && requestCode == 10100
					&& resultCode == 10101) {
				QQUtil.showLoading(this);
				Tencent.handleResultData(data, qqLoginHelper.getLoginListener());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		password_et.requestFocus();

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == name_actv) {
			password_et.requestFocus();

		} else if (v == password_et) {
			String name = name_actv.getText().toString();
			String password = password_et.getText().toString();
			loginHelper = new LoginHelper(this,
					0, action, name, password,
					encryptedStr);
			loginHelper.login();
		}
		return false;
	}

	/** The saved account the list shows as this name: its login string, or else its user name. */
	private UserTO userShownAs(Object name) {
		for (UserTO user : mUsers) {
			if (name.equals(TextUtils.isEmpty(user.getLoginStr()) ? user.getUserName() : user.getLoginStr())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Adds a delete button to each drop-down row, which removes that saved account both from the
	 * list and from storage.
	 */
	private class NameAdapter extends ArrayAdapter implements OnClickListener {

		public NameAdapter(Context context, int resource,
				int textViewResourceId, List objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			View delete = view.findViewById(R.id.delete);
			delete.setOnClickListener(this);
			// The row position is stored in the tag so the one shared click handler knows which
			// row was tapped.
			delete.setTag(position);
			return view;
		}

		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag();
			// The account is looked up by the row's text before the item is removed, because the
			// lookup depends on that text.
			UserTO user = userShownAs(getItem(position));
			removeItem(getItem(position));
			mUsers.remove(user);
			String name = user.getLoginStr();
			if (TextUtils.isEmpty(name)) {
				name = user.getUserName();
			}
			remove(name);
			// The stored account is deleted by its mid, not by its displayed name.
			AccountHelper.deleteUser(user.getMid());

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// The button gets its enabled look at 2 or more name characters and 6 or more password
		// characters; for example, "ab" with the eight-character placeholder qualifies. Only the
		// background changes, and clicks are still handled either way.
		if (name_actv.getText().length() >= 2
				&& password_et.getText().length() >= 6) {
			login_v.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.dcn_login_btn_selector));
		} else {
			login_v.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.dcn_login_btn_disable_selector));
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == name_actv && hasFocus) {
			// The list opens on the second and later focus gains after a resume, but not on the
			// first.
			if (isShowNameList) {
				name_actv.showDropDown();

			}
			isShowNameList = true;
		}
	}
}
