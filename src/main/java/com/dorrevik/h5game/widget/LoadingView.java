/*
 * A vertical layout built entirely in code that toggles between two states: a progress bar, or a
 * no-connection message with a retry button. Both constructors go through the two-argument one,
 * which adds the three children and starts in the loading state. Callers drive progress through
 * getProgressBar and handle retry through setBtnOnClick.
 */
package com.dorrevik.h5game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevik.h5game.R;

/**
 * 网页加载进度条；无网络时显示提示文字和重试按钮
 */
public class LoadingView extends LinearLayout {
	private ProgressBar mProgressBar;
	private TextView mNoNetworkTxt;
	private Button mRetryBtn;

	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// The horizontal style gives a determinate bar, stretched to the full width below.
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mNoNetworkTxt = new TextView(context);
		mNoNetworkTxt.setText(R.string.no_connection);
		addView(mNoNetworkTxt);
		mRetryBtn = new Button(context);
		mRetryBtn.setText(R.string.retry);
		addView(mRetryBtn);
		showLoading();
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	/**
	 * Each state method sets all three visibilities, so the two can be called in any order.
	 */
	public void showLoading() {
		mProgressBar.setVisibility(VISIBLE);
		mNoNetworkTxt.setVisibility(GONE);
		mRetryBtn.setVisibility(GONE);
	}

	public void showLoadNoNetwork() {
		mProgressBar.setVisibility(GONE);
		mNoNetworkTxt.setVisibility(VISIBLE);
		mRetryBtn.setVisibility(VISIBLE);
	}

	/**
	 * 重试按钮的点击事件
	 */
	public void setBtnOnClick(OnClickListener listener) {
		mRetryBtn.setOnClickListener(listener);
	}
}
