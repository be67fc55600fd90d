/*
 * Builds a loading dialog entirely in code. A RelativeLayout root holds a fixed-size panel with a
 * text label and either a small spinner beside it or a horizontal bar below it. The style passed
 * to the constructor picks the arrangement once in init; later calls only change padding, panel
 * size, text or progress.
 */
package com.dorrevik.h5game.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevik.accountshare.core.Util;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.util.ScreenUtil;

public class LoadingDialog extends Dialog {

	private Context mContext;
	private RelativeLayout mRootView;
	private LinearLayout mLayout;
	private TextView mTextView;
	private ProgressBar mProgressBar;

	public static final int STYLE_SMALL_PROGRESS = 0;
	public static final int STYLE_HORIZONTAL_PROGRESS = 1;

	public LoadingDialog(Context context) {
		super(context, R.style.dcn_dialog_waiting);
		init(context, STYLE_SMALL_PROGRESS);
	}

	public LoadingDialog(Context context, int style) {
		super(context, R.style.dcn_dialog_waiting);
		init(context, style);
	}

	public void init(Context context, int style) {
		mContext = context;
		// A context that is not an Activity gets the system alert window type instead of an
		// activity window.
		if(!(context instanceof Activity)) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		// A back press can cancel the dialog; touches outside cannot.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(true);
		mRootView = new RelativeLayout(context);
		this.setContentView(mRootView);
		// Panel size is 310 by 70, converted through Util.dpToPx.
		int w = Util.dpToPx(context, 310);
		int h = Util.dpToPx(context, 70);
		RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(w, h);
		mLayout = new LinearLayout(context);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setLayoutParams(panelParams);
		mRootView.addView(mLayout);

		LayoutInflater inflater = LayoutInflater.from(context);
		
		mTextView = new TextView(context);
		mTextView.setTextSize(Util.getTextSize(context, 20));
		mTextView.setTextColor(Color.WHITE);
		mTextView.setSingleLine();
		mTextView.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTextView.setLayoutParams(tlp);

		// Any other style value leaves the panel without children.
		switch (style) {
		case STYLE_SMALL_PROGRESS:
			mLayout.setOrientation(LinearLayout.HORIZONTAL);
			mLayout.setBackgroundResource(R.drawable.shape_loading_dialog_bg);
			int pw = ScreenUtil.dip2px(context, 30.0F);
			mProgressBar = (ProgressBar) inflater.inflate(R.layout.dcn_layout_progress, null);
			LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(pw, pw);
			mProgressBar.setLayoutParams(plp);
			mLayout.addView(mProgressBar);
			mLayout.addView(mTextView);
			break;
		case STYLE_HORIZONTAL_PROGRESS:
			mLayout.setOrientation(LinearLayout.VERTICAL);
			mLayout.setBackgroundResource(R.mipmap.dcn_bg_dialog);

			// The bar is 20 dp narrower than the 310 dp panel, so 290 dp, and the centred panel
			// leaves room on both sides. Its max of 100 makes setProgress a percentage.
			int barWidth = w - Util.dpToPx(context, 20);
			int barHeight = Util.dpToPx(context, 3);
			mProgressBar = (ProgressBar) inflater.inflate(R.layout.dcn_layout_horizontal_progress, null);
			LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(barWidth, barHeight);
			barParams.topMargin = Util.dpToPx(context, 10);
			mProgressBar.setLayoutParams(barParams);
			mProgressBar.setMax(100);

			mLayout.addView(mTextView);
			mLayout.addView(mProgressBar);
			break;
		}
	}

	public void setPadding(int left, int top, int right, int bottom) { 
		mRootView.setPadding(left, top, right, bottom);
	}

	/**
	 * 支付方式样式  面板宽度增大
	 */
	public void setPayType() {
		// Replaces the panel params with a wider 320 dp one; the horizontal bar keeps the width it
		// got in init.
		int w = Util.dpToPx(mContext, 320);
		int h = Util.dpToPx(mContext, 70);
		mLayout.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
	}

	public void setText(String text) {
		// Empty or null text is ignored and the previous text stays; otherwise four spaces pad
		// each side of the label.
		if (!TextUtils.isEmpty(text))
			mTextView.setText("    " + text + "    ");
	}

	public void setProgress(int progress) {
		// Negative values are ignored, and ProgressBar clamps values above its maximum.
		if (progress >= 0)
			mProgressBar.setProgress(progress);
	}
}
