/*
 * Builds a themed alert dialog with an optional title, message, custom content view and up to
 * three text buttons. Callers set text, icon, content and listeners first, and those values wait
 * in fields until onCreate inflates dl_alert_dialog and sizes the window. setupViews then copies
 * them onto the views and hides each part whose text is empty. Title, message and icon setters
 * also update the views directly once they exist, while button setters only store values for
 * setupViews. Button clicks come back through onClick, which forwards to the stored
 * DialogInterface listener and may dismiss.
 */
package com.dorrevik.h5game.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.h5game.R;

public class DLAlertDialog extends Dialog implements View.OnClickListener{
	private TextView mTitleTxt, mMessageTxt, mNegativeBtn, mNeutralBtn, mPositiveBtn;
	private LinearLayout mContentLayout;
	private View mBtnsLayout;
	private CharSequence title, message,  negativeText, neutralText, positiveText;
	/**
	 * Defaults to true, so negative and positive clicks close the dialog unless
	 * setDismissAfterClick(false) is called.
	 */
	private boolean mDismissAfterClick = true;
	/**
	 * Both line spacing values start at -1 as a not-set marker; setupViews applies spacing only
	 * when setMessageLineSpace has raised each one above -1.
	 */
	private int lineSpaceAddValue = -1;
	private float lineSpaceMultValue = -1;

	public DLAlertDialog(Context context) {
		super(context, R.style.dialog);
	}

	public DLAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.dl_alert_dialog);
		//设置dialog宽度
		WindowManager.LayoutParams params=this.getWindow().getAttributes();
		Display  display=this.getWindow().getWindowManager().getDefaultDisplay();
		int widthScreen=display.getWidth();
		int heightScreen=display.getHeight();
		// Width is 90% of the shorter screen side, so it is the same in portrait and landscape: on
		// a 1080 by 1920 display the shorter side is 1080 and the dialog is 972 pixels wide.
		// Height keeps whatever the window attributes already hold.
		params.width=(int) (Math.min(widthScreen, heightScreen)*0.90);
		this.getWindow().setAttributes(params);
		// This must run after the layout is set above, because setupViews looks up that layout's
		// views.
		setupViews();
	}

	private void setupViews() {
		mTitleTxt = (TextView) findViewById(R.id.title);
		mContentLayout = (LinearLayout) findViewById(R.id.content);
		mNegativeBtn = (TextView) findViewById(R.id.negative_button);
		mNegativeBtn.setOnClickListener(this);
		mNeutralBtn = (TextView) findViewById(R.id.neutral_button);
		mNeutralBtn.setOnClickListener(this);
		mPositiveBtn = (TextView) findViewById(R.id.positive_button);
		mPositiveBtn.setOnClickListener(this);
		
		mMessageTxt = (TextView) findViewById(R.id.message);
		mBtnsLayout = findViewById(R.id.buttons_layout);
		
		// An empty or null title hides the whole title row, so an icon from setIcon shows only
		// when a title is also set.
		if (TextUtils.isEmpty(title)) {
			mTitleTxt.setVisibility(View.GONE);
		} else {
			mTitleTxt.setText(title);
			// With the default iconResId of 0, no left drawable is drawn.
			mTitleTxt.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		}
		
		if (TextUtils.isEmpty(message)) {
			mMessageTxt.setVisibility(View.GONE);
		} else {
			mMessageTxt.setVisibility(View.VISIBLE);
			mMessageTxt.setText(message);
		}

		
		// Example: setMessageLineSpace(4, 1.2f) adds 4 and multiplies by 1.2. Leaving either value
		// at -1 or lower keeps the layout's own spacing.
		if (lineSpaceAddValue > -1 && lineSpaceMultValue > -1) {
			mMessageTxt.setLineSpacing(lineSpaceAddValue, lineSpaceMultValue);
		}
		
		if (contentView != null) {
			// Without stored layout params, the view is added with the content layout's default
			// params.
			if (layoutParams == null) {
				mContentLayout.addView(contentView);
			} else {
				mContentLayout.addView(contentView, layoutParams);
			}
		}
		
		// When no button has text, the whole button bar is hidden; otherwise each button shows
		// only if its own text is non-empty.
		if (TextUtils.isEmpty(neutralText) && TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
			mBtnsLayout.setVisibility(View.GONE);
		} else {
			if (TextUtils.isEmpty(negativeText)) {
				mNegativeBtn.setVisibility(View.GONE);
			} else {
				mNegativeBtn.setVisibility(View.VISIBLE);
				mNegativeBtn.setText(negativeText);
			}
			
			if (TextUtils.isEmpty(neutralText)) {
				mNeutralBtn.setVisibility(View.GONE);
			} else {
				mNeutralBtn.setVisibility(View.VISIBLE);
				mNeutralBtn.setText(neutralText);
			}
			
			if (TextUtils.isEmpty(positiveText)) {
				mPositiveBtn.setVisibility(View.GONE);
			} else {
				mPositiveBtn.setVisibility(View.VISIBLE);
				mPositiveBtn.setText(positiveText);
			}
		}
	}
	
	/**
	 * Custom content is held here until setupViews adds it to the content layout, so it must be
	 * set before the dialog is first shown.
	 */
	private View contentView;
	private ViewGroup.LayoutParams layoutParams;
	
	/**
	 * This overrides Dialog.setContentView so that a layout id fills the custom content area
	 * instead of replacing the dialog layout, which onCreate sets through super. The top gap
	 * depends on message at call time, so call setMessage first: with a message the view gets
	 * dialog_content_top_space on top, otherwise no top padding. Inflating with a null parent
	 * drops the layout root's own layout params.
	 */
	public final void setContentView(int layoutResID) {
		contentView = LayoutInflater.from(getContext()).inflate(layoutResID, null);
		int topPadding = TextUtils.isEmpty(message) ? 0 : contentView.getResources().getDimensionPixelSize(R.dimen.dialog_content_top_space);
		contentView.setPadding(0, topPadding, 0, 0);
	}
	
	/**
	 * Uses the same padding rule as the layout id overload; the view's left, right and bottom
	 * padding are set to zero.
	 */
	public void setContentView(View contentView) {
		int topPadding = TextUtils.isEmpty(message) ? 0 : contentView.getResources().getDimensionPixelSize(R.dimen.dialog_content_top_space);
		contentView.setPadding(0, topPadding, 0, 0);
		this.contentView = contentView;
	}
	
	/**
	 * Also stores params, which setupViews passes to addView.
	 */
	public void setContentView(View contentView, ViewGroup.LayoutParams params) {
		int topPadding = TextUtils.isEmpty(message) ? 0 : contentView.getResources().getDimensionPixelSize(R.dimen.dialog_content_top_space);
		contentView.setPadding(0, topPadding, 0, 0);
		this.contentView = contentView;
		this.layoutParams = params;
	}
	
	private int iconResId;
	/**
	 * Stores the id for setupViews and, once the views exist, applies it at once as the title's
	 * left drawable.
	 */
	public void setIcon(int resId) {
		iconResId = resId;
		if (mTitleTxt != null) {
			mTitleTxt.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		}
	}
	
	public void setMessage(int resId) {
		setMessage(getContext().getString(resId));
	}
	
	/**
	 * Only stores the values; they take effect in setupViews, so this must be called before the
	 * dialog is first shown.
	 */
	public void setMessageLineSpace(int addValue, float multValue) {
		lineSpaceAddValue = addValue;
		lineSpaceMultValue = multValue;
	}
	
	/**
	 * Before onCreate only the field is set. Afterwards the text view is updated too, but its
	 * visibility stays as setupViews left it, so a message view hidden for empty text stays
	 * hidden.
	 */
	public void setMessage(CharSequence text) {
		message = text;
		if (mMessageTxt != null) {
			mMessageTxt.setText(message);
		}
	}
	
	@Override
	public void setTitle(int resId) {
		setTitle(getContext().getString(resId));
	}
	
	/**
	 * Follows the same pattern as setMessage: the title view's visibility is not changed here.
	 */
	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		if (mTitleTxt != null) {
			mTitleTxt.setText(this.title);
		}
	}
	
	/**
	 * Listeners may be null; onClick then only handles dismissal.
	 */
	private DialogInterface.OnClickListener mNegativeClickListener, mNeutralClickListener, mPositiveClickListener;
	/**
	 * Button setters only store text and listener. setupViews reads them, so they must be called
	 * before the dialog is first shown.
	 */
	public void setNegativeButton(CharSequence negativeText, DialogInterface.OnClickListener listener) {
		this.negativeText = negativeText;
		mNegativeClickListener = listener;
	}
	
	public void setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
		this.negativeText = getContext().getText(resId);
		mNegativeClickListener = listener;
	}
	
	public void setNeutralButton(CharSequence neutralText, DialogInterface.OnClickListener listener) {
		this.neutralText = neutralText;
		mNeutralClickListener = listener;
	}
	
	public void setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
		this.neutralText = getContext().getText(resId);
		mNeutralClickListener = listener;
	}
	
	public void setPositiveButton(CharSequence positiveText, DialogInterface.OnClickListener listener) {
		this.positiveText = positiveText;
		mPositiveClickListener = listener;
	}
	
	public void setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
		this.positiveText = getContext().getText(resId);
		mPositiveClickListener = listener;
	}
	
	/**
	 * 设置点击事件后是否关闭窗口
	 * <p>默认是关闭
	 */
	public void setDismissAfterClick(boolean dismiss) {
		mDismissAfterClick = dismiss;
	}

	
	/**
	 * Dispatches by view id. The listener gets this dialog and the matching DialogInterface button
	 * constant before any dismiss.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.negative_button :
				if (mNegativeClickListener != null) {
					mNegativeClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
				}
				if (mDismissAfterClick) {
					dismiss();
				}
				break;
			// The neutral button only notifies its listener and never dismisses, whatever
			// mDismissAfterClick holds.
			case R.id.neutral_button :
				if (mNeutralClickListener != null) {
					mNeutralClickListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
				}
				break;
			case R.id.positive_button :
				if (mPositiveClickListener != null) {
					mPositiveClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
				}
				if (mDismissAfterClick) {
					dismiss();
				}
				break;
		}
	}

	/**
	 * 更新确定按钮的文字及可用状态（仅在视图已创建后生效）
	 */
	public void setPositiveButton(int resId, boolean isEnable) {
		// The listener set earlier is kept; only the text and enabled state change.
		if (mPositiveBtn != null) {
			this.positiveText = getContext().getText(resId);
			mPositiveBtn.setText(positiveText);
			mPositiveBtn.setEnabled(isEnable);
		}
	}

}
