/*
 * Settings screen that shows the cache size from CacheUtil. Its one click target clears the cache,
 * refreshes the size and confirms with a toast.
 */
package com.dorrevik.h5game.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrevik.h5game.R;
import com.dorrevik.h5game.util.CacheUtil;
import com.dorrevik.h5game.util.ToastUtil;

/**
 * 设置：显示缓存大小，点击清除缓存
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private CacheUtil mCacheUtil;
	private TextView mCacheSizeTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setTitle(R.string.setting_title);
		mCacheUtil = new CacheUtil(this);
		mCacheSizeTxt = (TextView) findViewById(R.id.setting_cache_size);
		mCacheSizeTxt.setText(mCacheUtil.getCacheSizeString());
		// Only the clear-cache view is registered, so onClick does not need to check which view
		// was tapped.
		findViewById(R.id.setting_clear_cache).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		mCacheUtil.clearAllCache();
		// The size is read again after clearAllCache returns, so the label shows what is left.
		mCacheSizeTxt.setText(mCacheUtil.getCacheSizeString());
		ToastUtil.getInstance(this).makeText(R.string.clear_cache_done);
	}
}
