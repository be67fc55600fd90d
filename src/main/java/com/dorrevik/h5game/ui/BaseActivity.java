/*
 * Gives every screen a shared frame: a toolbar with a custom title view, and a content container
 * into which the setContentView overrides inflate or add the subclass layout. Subclasses therefore
 * call super.onCreate before setContentView or setTitle, because both need views created here. It
 * records whether the screen is between onStart and onStop and whether onDestroy has run. On
 * Lollipop and later it colors the status bar, and on resume it pads the toolbar by the status bar
 * height.
 */
package com.dorrevik.h5game.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.util.LOG;
import com.dorrevik.h5game.util.ScreenUtil;
import com.dorrevik.libcore.util.Utils;

public class BaseActivity extends AppCompatActivity {
	private static final String TAG = "BaseActivity";

	private ViewGroup mContentView;
	protected TextView title, subTitle;

	protected Toolbar mToolbar;

	private ImageView mBackImg;
	
	private boolean isShow = false;

	private boolean mDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the AppCompatActivity version, because this class's own override adds into
		// mContentView, which is still null at this point.
		super.setContentView(R.layout.base_activity_layout);

		initViews();
	}

	private void initViews() {
		mContentView = (ViewGroup) this.findViewById(R.id.content_view);
		initToolbar();
	}
	

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initToolbar() {

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		// The built-in title is hidden; the custom view inflated below shows the title and
		// subtitle instead.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		if (actionBar != null) {
			final View actionBarView = LayoutInflater.from(BaseActivity.this)
					.inflate(R.layout.action_bar_title_item, null);
			
			// A tap anywhere on the custom title view, not only the back image, triggers
			// onBackPressed.
			actionBarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					BaseActivity.this.onBackPressed();
				}
			});
					
			this.title = (TextView) actionBarView
					.findViewById(R.id.abs__action_bar_title);
			this.subTitle = (TextView) actionBarView
					.findViewById(R.id.abs__action_bar_subtitle);
			// 不用用到二级
			this.subTitle.setVisibility(View.GONE);
			mBackImg = (ImageView) actionBarView.findViewById(R.id.abs__up);
			actionBar.setCustomView(actionBarView);
		}

		setStatusBarColor(getResources().getColor(R.color.app_status_color));
	}
	
	/**
	 * 使Toolbar覆盖在状态栏上
	 */
	protected void setToolbarOverLayMode(){
		// Sets new RelativeLayout params with no positioning rules, so the content fills the
		// parent and the toolbar draws over it.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mContentView.setLayoutParams(params);
	}

	@Override
	protected void onStop() {
		super.onStop();
		isShow = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		isShow = true;
	}

	@Override
	protected void onPause() {
		LOG.luofan(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setStatusBarOverLay();

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setStatusBarOverLay() {
		// When the height is not yet known, ScreenUtil is asked for it, and the static field is
		// then read again below.
		if (H5GameApplication.STATUSBAR_HEIGHT <= 0) {
			ScreenUtil.getStatusBarHeight(this);
		}
		// add statusPaddingTop, 仅 Lollipop 以上处理
		if (Utils.hasLollipop()
				&& H5GameApplication.STATUSBAR_HEIGHT > 0
				&& mToolbar.getPaddingTop() == 0) {
			final Window window = getWindow();
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// ToolBar 设置paddingTop
			mToolbar.setPadding(0, H5GameApplication.STATUSBAR_HEIGHT, 0, 0);

		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 界面是否正在前台显示
	 */
	protected boolean isShowing() {
		return this.isShow;
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onDestroy() {
		LOG.luofan(TAG, "onDestroy");
		// Set before super.onDestroy so that callbacks still arriving later can check
		// hasDestroyed.
		mDestroyed = true;
		super.onDestroy();
	}

	public boolean hasDestroyed() {
		return mDestroyed;
	}

	@Override
	public void setTitle(CharSequence str) {
		if (this.title != null) {
			this.title.setText(str);
			this.title.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setTitle(int resId) {
		if (this.title != null) {
			this.title.setText(resId);
			this.title.setVisibility(View.VISIBLE);
		}
	}

	public void setSubTitle(String str) {
		if (this.subTitle != null) {
			this.subTitle.setText(str);
			this.subTitle.setVisibility(View.VISIBLE);
		}
	}

	public void setSubTitle(int resId) {
		if (this.subTitle != null) {
			this.subTitle.setText(resId);
			this.subTitle.setVisibility(View.VISIBLE);
		}
	}
	
	public void setCloseIcon(int srcId){
		if(mBackImg != null){
			mBackImg.setImageResource(srcId);
		}
	}
	
	public void setCloseIconVisible(int visible){
		if(mBackImg != null){
			mBackImg.setVisibility(visible);
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflating with mContentView as root attaches the subclass layout inside the shared frame
		// instead of replacing it.
		this.getLayoutInflater().inflate(layoutResID, this.mContentView);
	}
	
	@Override
	public void setContentView(View view) {
		this.mContentView.addView(view);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		this.mContentView.addView(view, params);
	}

	

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarColor(int statusColor) {
		if (Utils.hasLollipop()) {
			Window window = getWindow();
			// 清除透明状态栏标志
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// 状态栏颜色可设置
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// 设置状态栏背景颜色
			window.setStatusBarColor(statusColor);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
	
	
	/** 窗口焦点变化时获取状态栏高度 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ScreenUtil.getStatusBarHeight(this);
	}
}
