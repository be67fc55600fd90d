/*
 * Runs the account login screen. The saved accounts from AccountHelper fill an autocomplete name
 * field, and a login tap passes LoginHelper the name plus either the typed password or the saved
 * encrypted string. Text watchers on both fields keep encryptedStr in step with the user's edits
 * and restyle the login button. When the intent asks for a share-page login, no layout is shown
 * and LoginHelper starts at once. A successful return from RegisterActivity completes the login
 * through LoginHelper and closes this screen.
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
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.login.LoginHelper;
import com.dorrevik.h5game.util.ProgressHelper;
import com.dorrevik.h5game.widget.ArrayAdapter;
import com.dorrevik.h5game.widget.DeleteTextWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for clicks, dropdown picks, editor actions, text changes and
 * focus changes, so each callback first checks which view fired it.
 */
public class DorrevikLoginActivity extends Activity implements OnClickListener, OnItemClickListener,
		OnEditorActionListener, TextWatcher, OnFocusChangeListener {

	private AutoCompleteTextView name_actv;
	private EditText password_et;
	private View login_v, forgetPassword_v, register_v;
	private ProgressHelper progressHelper;
	private List<UserTO> mUsers;
	private LoginHelper loginHelper;
	public static final int MESSAGE_LOGIN = 1001;
	public static final int MESSAGE_SELECT_ACCOUNT = 1002;
	public static final int MESSAGE_QUICK_REGISTER = 1003;
	public static final String ACTION = "ACTION";
	public static final int ACTION_LOGIN_TO_USER_CENTER = 2000;
	public static final int ACTION_LOGIN_THEN_RETURN = 2010;
	public static final int ACTION_LOGIN_AUTOLOGIN = 2011;
	public static final String RESULT_DATA = "RESULT_DATA";
	public static final String IS_SHARE_LOGIN = "IS_SHARE_LOGIN";
	/**
	 * Static, so it is shared by every instance of the activity; each onCreate overwrites it from
	 * the ACTION extra, and it is 0 when that extra is absent.
	 */
	private static int action = 0;
	/** 是否是来自分享页登录设置的参数 */
	private boolean isFirstShareLogin;
	/**
	 * 该字段标识只要被填充了，断定本机密码是 “********” 占位符，如果直接使用密码框里面的 ******** 无效！<br>
	 * 执行登录的时候就判断是预留的输入密码还是直接输入密码，如果被填充了，使用本字段，否则直接通过控件取密码
	 */
	private String encryptedStr = null;
	private View tipLin;
	private View iconsLin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		action = getIntent().getIntExtra(ACTION, 0);
		isFirstShareLogin = getIntent().getBooleanExtra(IS_SHARE_LOGIN, false);
		// This branch skips setContentView and initViews, so every view field stays null and only
		// the LoginHelper path runs.
		if (isFirstShareLogin) { // 如果是分享页，直接登录
			loginHelper = new LoginHelper(DorrevikLoginActivity.this, 1, action);
			loginHelper.login();
		} else {
			setContentView(R.layout.dcn_login);
			initViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset on each resume so that the first focus gain afterwards does not pop the dropdown
		// open; see onFocusChange.
		isShowNameList = false;
	}

	private void initViews() {
		// 从AccountShare的Setting获取所有用户的list
		mUsers = AccountHelper.getAllUserList(DorrevikLoginActivity.this);
		tipLin = findViewById(R.id.tip_lin);
		iconsLin = findViewById(R.id.icons_lin);
		tipLin.setVisibility(View.GONE); // 默认隐藏
		iconsLin.setVisibility(View.GONE); // 默认隐藏

		name_actv = (AutoCompleteTextView) findViewById(R.id.dcn_name);
		password_et = (EditText) findViewById(R.id.dcn_password);
		login_v = findViewById(R.id.dcn_login);
		forgetPassword_v = findViewById(R.id.dcn_forget_password);
		name_actv.setOnEditorActionListener(this);
		password_et.setOnEditorActionListener(this);

		name_actv.addTextChangedListener(new DeleteTextWatcher(name_actv, findViewById(R.id.dcn_delete_name), password_et, findViewById(R.id.dcn_delete_password)));
		// Any edit to the name drops the saved encrypted string and empties the password, so a
		// remembered password is not kept for a different name.
		name_actv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				encryptedStr = null; // 用户名改变，置为空，标识重新输入密码
				password_et.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		password_et.addTextChangedListener(new DeleteTextWatcher(password_et, findViewById(R.id.dcn_delete_password)));
		name_actv.addTextChangedListener(this);
		password_et.addTextChangedListener(this);
		name_actv.setOnClickListener(this);
		name_actv.setOnFocusChangeListener(this);

		// 设置默认显示最近一次登录的用户名、密码
		if(mUsers != null && mUsers.size() > 0 && mUsers.get(0) != null) {
			// Order matters here. Setting the name fires the watcher above, which nulls
			// encryptedStr and clears the password, so the placeholder and encryptedStr are filled
			// in after it. The password watcher that nulls encryptedStr is only added further
			// down, so this placeholder leaves encryptedStr intact.
			name_actv.setText(mUsers.get(0).getUserName());
			password_et.setText("********");
			encryptedStr = mUsers.get(0).getEncryptedStr();
		}

		// Each account shows as its login string, or as its user name when the login string is
		// empty; accounts with both empty are left out. For example, an empty login string with
		// user name "p1" lists "p1", while login string "L9" lists "L9".
		ArrayList<String> names = new ArrayList<String>(mUsers.size());
		for (int i = 0; i < mUsers.size(); i++) {
			if (TextUtils.isEmpty(mUsers.get(i).getLoginStr()) && !TextUtils.isEmpty(mUsers.get(i).getUserName())) {
				names.add(mUsers.get(i).getUserName());
			} else if (!TextUtils.isEmpty(mUsers.get(i).getLoginStr())) {
				names.add(mUsers.get(i).getLoginStr());
			}
		}
		ArrayAdapter adapter = new NameAdapter(DorrevikLoginActivity.this, R.layout.dcn_select_account_item, R.id.dcn_name, names);
		name_actv.setAdapter(adapter);
		name_actv.setOnItemClickListener(this);
		// 光标置于末尾
		name_actv.setSelection(name_actv.getText().length());

		// 当用户选择后，密码置为********
		name_actv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The placeholder is set first because this setText fires the password watcher,
				// which nulls encryptedStr; the picked account's encrypted string is read
				// afterwards so that it is kept.
				password_et.setText("********");
				// 强制隐藏Android输入法窗口    
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(name_actv.getWindowToken(), 0);
				encryptedStr = userShownAs(parent.getItemAtPosition(position)).getEncryptedStr(); // 获取选择的用户的加密密码
				// This listener replaces the activity as the item listener, so it calls the
				// activity's onItemClick itself to move focus to the password field.
				DorrevikLoginActivity.this.onItemClick(parent, view, position, id);
			}
		});

		login_v.setOnClickListener(this);
		forgetPassword_v.setOnClickListener(this);
		register_v = findViewById(R.id.dcn_register);
		register_v.setOnClickListener(this);

		// Any later change to the password, whether typed or set, nulls encryptedStr, so the next
		// login sends the field text.
		password_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				encryptedStr = null; // 密码重新输入之后，置为空，标识已经重置过密码
			}
		});
		initThirdPartLogin();
	}

	private void initThirdPartLogin() {
		findViewById(R.id.login_with_qq).setOnClickListener(this);
		findViewById(R.id.login_with_wx).setOnClickListener(this);
	}

	private boolean isShowNameList;

	@Override
	public void onClick(View v) {
		// A tap that Util.isFastDoubleClick reports is dropped before any branch runs.
		if(Util.isFastDoubleClick()) {
			return;
		}
		if (v == login_v) {
			String name = name_actv.getText().toString();
			// password stays null while encryptedStr holds a saved value, so LoginHelper gets
			// either the typed text or the encrypted string, never both.
			String password = null;
			if (TextUtils.isEmpty(encryptedStr)) { // 标识密码框被改动过，直接取密码
				password = password_et.getText().toString();
			}
			loginHelper = new LoginHelper(DorrevikLoginActivity.this,
					0, action, name, password, encryptedStr);
			loginHelper.login();
		} else if (v == name_actv) {
			if (name_actv.getText().length() == 0) {
				name_actv.showDropDown();
			}
		} else if (v == forgetPassword_v) {
			// 找回密码
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra(WebActivity.EXTRA_TITLE, getResources().getString(R.string.dcn_retrieve_password));
			intent.putExtra(WebActivity.EXTRA_URL, "http://oauth.example/auth/goFindPwdWay.html?display=wap");
			startActivity(intent);
		} else if (v == register_v) {
			// 注册
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent, ACTION_LOGIN_TO_USER_CENTER);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) { // 实名认证用户取消实名认证
			if (requestCode == ACTION_LOGIN_TO_USER_CENTER) {
				// loginHelper is null when no login ran in this instance, for example after going
				// straight to Register, so a bare helper is built first.
				if (loginHelper == null) {
					loginHelper = new LoginHelper(DorrevikLoginActivity.this,
							0);
				}
				loginHelper.onRealNameProveCanceled();
			}
		} else if (requestCode == ACTION_LOGIN_TO_USER_CENTER
				&& resultCode == Activity.RESULT_OK) {
			if (loginHelper == null) {
				loginHelper = new LoginHelper(DorrevikLoginActivity.this,
						0);
			}
			// A successful return completes the login with the account that AccountManager now
			// holds, and then closes this screen with RESULT_OK.
			loginHelper.setAction(LoginActivity.ACTION_LOGIN_3ICON);
			loginHelper.onLoginSucceed(AccountManager.getUser(this));
			this.setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/* 当下拉框的item点击后直接自动跳到密码输入框 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		password_et.requestFocus();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Enter on the name field moves to the password field; on the password field it logs in.
		// Returning false leaves the default key handling in place.
		if (v == name_actv) {
			password_et.requestFocus();
		} else if (v == password_et) {
			String name = name_actv.getText().toString();
			String password = password_et.getText().toString();
			loginHelper = new LoginHelper(DorrevikLoginActivity.this,
					0, action, name, password, encryptedStr);
			loginHelper.login();
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both fields share this check. The button looks enabled only when the name has at least 2
		// characters and the password at least 6: "ab" with "12345" gets the disabled style, "ab"
		// with "123456" the normal one, and the 8-character placeholder counts as long enough.
		// Only the background changes; the click listener stays set.
		if(name_actv.getText().length() < 2 || password_et.getText().length() < 6) {
			login_v.setBackgroundDrawable(getResources().getDrawable(R.drawable.dcn_login_btn_disable_selector));
		} else {
			login_v.setBackgroundDrawable(getResources().getDrawable(R.drawable.dcn_login_btn_selector));
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == name_actv) {// 如果焦点在帐号编辑框中
			if (hasFocus) {// 获得焦点
				// The first focus gain after onResume skips the dropdown, and later gains show it.
				if (isShowNameList) {
					name_actv.showDropDown();
				}
				isShowNameList = true;
			}
		}
	}
	
	/** The saved account the list shows as this name: its login string, or else its user name. */
	private UserTO userShownAs(Object name) {
		// A linear search in list order, so when two accounts show the same name, the first one
		// wins; the result is null when nothing matches.
		for (UserTO user : mUsers) {
			if (name.equals(TextUtils.isEmpty(user.getLoginStr()) ? user.getUserName() : user.getLoginStr())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * 帐号下拉列表的适配器，每项带有删除按钮。
	 */
	private class NameAdapter extends ArrayAdapter implements OnClickListener {

		public NameAdapter(Context context, int resource, int textViewResourceId, List objects) {
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * 在这个方法中给删除按钮设置点击监听，并记录对应的位置
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// 监听删除按钮，删除本地对应帐号
			View delete = view.findViewById(R.id.delete);
			// Rows are recycled, so the position tag is rewritten on every bind to match the row
			// now shown.
			delete.setOnClickListener(this);
			delete.setTag(position);
			return view;
		}

		/**
		 * 删除帐号的点击事件。
		 * 1、删除AutoCompactTextView对应帐号 
		 * 2、删除Setting本地对应的帐户信息
		 */
		@Override
		public void onClick(View v) {
			// The account is found by the name shown in the row (the list may be filtered). The
			// removed name is rebuilt by the same rule used to build the list, login string or else
			// user name, and then the account is deleted locally by mid.
			int position = (Integer) v.getTag();
			// The account is looked up before the list changes, because after removeItem the same
			// position may hold another name.
			UserTO user = userShownAs(this.getItem(position));
			removeItem(this.getItem(position));
			// Removing it from mUsers stops userShownAs from matching the deleted account on a
			// later pick.
			mUsers.remove(user);
			String accountName = user.getLoginStr();
			if (TextUtils.isEmpty(accountName)) {
				accountName = user.getUserName();
			}
			this.remove(accountName);
			AccountHelper.deleteUser(user.getMid());
		}
	}

}
