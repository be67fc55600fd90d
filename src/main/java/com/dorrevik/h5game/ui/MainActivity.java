/*
 * Runs the main screen. A splash view covers the screen until a Handler message three seconds
 * later hides it and shows the custom action bar. A radio-group tab bar switches between the home
 * and "myself" fragments. Startup runs in order: splash, tabs, action bar, a mobile-network
 * warning, an update check, then an optional web page taken from the intent extras. mCurpos
 * records the selected tab and, together with the account from AccountManager, decides whether the
 * "more" user-menu button is shown. Leaving the app takes two back presses within five seconds.
 */
package com.dorrevik.h5game.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevik.accountshare.UserTO;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.fragment.FragmentHome;
import com.dorrevik.h5game.fragment.FragmentMyself;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.util.ActivityHelper;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.util.UpdateUtil;
import com.dorrevik.h5game.widget.CommonWebView;
import com.dorrevik.h5game.widget.DLAlertDialog;
import com.dorrevik.libcore.util.NetworkUtil;

/**
 * 主页面
 * 
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener {
	/**
	 * Tab positions stored in mCurpos and passed to switchFragment.
	 */
	private static final int POS_HOME = 0;
	private static final int POS_USER = 1;
	private Handler mHandler;
	private ImageView mMore;
	private Context mContext;
	/** 先闪页面 */
	private View splashPage;
	private ActionBar actionBar;
	private RadioGroup mRadioGroup;

	// Fragment
	private Fragment mCurrentFragment;

	private FragmentHome mFragmentHome;

	private FragmentMyself mFragmentMyself;

	private int mCurpos = 0;
	/**
	 * Together with hasSendExit, implements the press-back-twice exit in onBackPressed.
	 */
	private long lastExitTime = 0;
	private boolean hasSendExit = false;
	private DLAlertDialog gprsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		mHandler = new Handler(new HandlerCallback());
		// Must run before any message can arrive, because handler message 1 touches splashPage.
		initSplashPage();
		initView();
		setCustomActionBar();
		checkNetwork();
		UpdateUtil.checkUpdate(this, 3 * 1000, false);
		checkIntent();

	}

	private void checkIntent() {
		// A web page opens only when both "_url" and "_title" are non-empty.
		if (getIntent().getExtras() != null) {
			String url = getIntent().getExtras().getString("_url");
			String title = getIntent().getExtras().getString("_title");
			if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
				ActivityHelper.toWebActivity(mContext, title, url, true, true);
			}
		}
	}

	/**
	 * 检查用户当前网络
	 */
	private void checkNetwork() {
		// The warning is shown only on a mobile data connection.
		if (NetworkUtil.isMobileNetwork(MainActivity.this)) {
			gprsDialog = new DLAlertDialog(MainActivity.this);
			gprsDialog.setTitle(R.string.hint_title);
			gprsDialog.setMessage(R.string.gprs_message_2);
			gprsDialog.setNegativeButton(R.string.settings,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(
									Settings.ACTION_SETTINGS);
							// The flag is needed because the settings screen is started from the
							// application context rather than from an activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							H5GameApplication.get().startActivity(intent);
						}
					});
			gprsDialog.setPositiveButton(R.string.resume,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							gprsDialog.dismiss();
						}
					});
			gprsDialog.show();
		}
	}

	private void setCustomActionBar() {
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View mActionBarView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout, null);
		TextView mTitle = (TextView) mActionBarView
				.findViewById(R.id.action_title);
		mTitle.setText(getResources().getString(R.string.app_name));
		mMore = (ImageView) mActionBarView.findViewById(R.id.action_more);
		mMore.setOnClickListener(this);
		actionBar = getSupportActionBar();
		actionBar.setCustomView(mActionBarView, lp);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// Hidden until the splash message shows it, so the bar never appears over the splash view.
		actionBar.hide();
	}

	/**
	 * 初始化现先页面
	 */
	private void initSplashPage() {
		splashPage = findViewById(R.id.slash_page);
		// Message 1 after 3000 ms; HandlerCallback handles it by hiding the splash.
		mHandler.sendEmptyMessageDelayed(1, 3000);
	}

	/**
	 * 初始化标签菜单和首页
	 */
	private void initView() {
		mRadioGroup = (RadioGroup) this.findViewById(R.id.tab_menu);
		mFragmentHome = new FragmentHome();
		mCurrentFragment = mFragmentHome;
		// The first home fragment is added without a tag; switchFragment still reuses it because
		// isAdded() is true.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content, mFragmentHome)
				.commitAllowingStateLoss();
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkID) {
						// An unknown id keeps the previous mCurpos, so the current tab is simply
						// shown again.
						switch (checkID) {
						case R.id.main_index_home:
							mCurpos = POS_HOME;
							break;
						case R.id.main_index_myself:
							mCurpos = POS_USER;
							break;
						}
						// switchFragment must run first, because it creates mFragmentMyself, which
						// updateView calls on the user tab.
						switchFragment(mCurpos);
						updateView();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateView();
	}

	private void updateView() {
		UserTO mUser = AccountManager.getUser(this);
		if (mMore != null) {
			if (AccountManager.isLogin(this)) {
				mUser = AccountManager.getUser(this);
			}
			// The "more" button appears only on the user tab with a logged-in account whose mid is
			// non-zero.
			if (mUser == null || mUser.getMid() == 0 || mCurpos == POS_HOME) {
				mMore.setVisibility(View.GONE);
			} else {
				mFragmentMyself.updateView();
				mMore.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_more:
			showPopupMenu();
			break;
		default:
			break;
		}
	}

	private void showPopupMenu() {
		PopupMenu popupMenu = new PopupMenu(this, mMore);
		popupMenu.getMenuInflater().inflate(R.menu.menu_user,
				popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(this);
		popupMenu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_security:
			ActivityHelper.toWebActivity(this, getResources().getString(
					R.string.menu_string_security),
					Constant.SECURITY_PAGE, false, false);
			break;
		case R.id.menu_logout:
			logout();
			break;
		default:
			break;
		}

		// Returning true marks every menu click as handled.
		return true;
	}

	/**
	 * 退出登录
	 */
	private void logout() {
		final DLAlertDialog dialog = new DLAlertDialog(this);
		dialog.setTitle(R.string.menu_string_logout);
		dialog.setMessage(R.string.logout_content);
		dialog.setPositiveButton(R.string.menu_string_logout,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						AccountManager.logout(MainActivity.this);
						updateView();
						mFragmentMyself.updateView();
						// Reloads the home web view at its current URL after logging out.
						CommonWebView mCommonWebView = mFragmentHome
								.getCommonWebView();
						mCommonWebView.loadWebUrl(mCommonWebView.getWebView()
								.getUrl());
						ToastUtil.getInstance(mContext).makeText(
								R.string.loginout_succed);
					}
				});
		dialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// Example: the first press at t=0 sets lastExitTime and shows the toast; a second press at
		// t=3000 is under 5000 ms and finishes. A gap of 5000 ms or more restarts the count.
		if ((now - lastExitTime) < 5000 && !hasSendExit) {
			hasSendExit = true;
			finish();
		} else {
			lastExitTime = now;
			hasSendExit = false;
			Toast.makeText(this, getString(R.string.pressed_again_to_exit), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Hides the current fragment and shows the target, or adds it under its class name as a tag
	 * after removing any fragment already holding that tag. Pending transactions are executed at
	 * once so the switch takes effect before updateView runs.
	 */
	private void switchFragment(int position) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (mCurrentFragment != null)
			transaction.hide(mCurrentFragment);
		switch (position) {
		case POS_HOME:
			if (mFragmentHome == null) {
				mFragmentHome = new FragmentHome();
			}
			if (mFragmentHome.isAdded()) {
				transaction.show(mFragmentHome);
			} else {
				String tag = FragmentHome.class.getSimpleName();
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment != null) {
					transaction.remove(fragment);
				}
				transaction.add(R.id.main_content, mFragmentHome, tag);
			}
			mCurrentFragment = mFragmentHome;
			break;
		case POS_USER:
			if (mFragmentMyself == null) {
				mFragmentMyself = new FragmentMyself();
			}
			if (mFragmentMyself.isAdded()) {
				transaction.show(mFragmentMyself);
			} else {
				String tag = FragmentMyself.class.getSimpleName();
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment != null) {
					transaction.remove(fragment);
				}
				transaction.add(R.id.main_content, mFragmentMyself, tag);
			}
			mCurrentFragment = mFragmentMyself;
			break;
		default:
			if (mFragmentHome == null) {
				if (mFragmentHome.isAdded()) {
					transaction.show(mFragmentHome);
				} else {
					String tag = FragmentHome.class.getSimpleName();
					Fragment fragment = fragmentManager.findFragmentByTag(tag);
					if (fragment != null) {
						transaction.remove(fragment);
					}
					transaction.add(R.id.main_content, mFragmentHome, tag);
				}
			}
			// Any other position falls back to making home the current fragment.
			mCurrentFragment = mFragmentHome;
			break;
		}
		transaction.commit();
		fragmentManager.executePendingTransactions();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to the home web view, whichever screen was launched.
		mFragmentHome.getCommonWebView().onActivityResult(requestCode,
				resultCode);
	}

	private class HandlerCallback implements android.os.Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				splashPage.setVisibility(View.GONE);
				if (actionBar != null) {
					actionBar.show();
				}
				break;
			}
			// Returning false lets the Handler go on to its own handleMessage.
			return false;
		}
	}
}
