/*
 * Shows HTML update notes in a WebView inside a dialog with an update button. newInstance stores
 * the text and a force flag as arguments. The listener for the update button must be given through
 * setUpdateButton before the view is created, because initView copies it to the button once. In
 * force mode the close icon is hidden and the dialog cannot be cancelled. The WebView height is
 * set to 100dp in landscape or 200dp in portrait, both on pre-draw and on configuration change. If
 * building the WebView throws, the message is kept and onStart dismisses the dialog.
 */
package com.dorrevik.h5game.fragment;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.util.ScreenUtil;
import com.dorrevik.h5game.widget.DGWebView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UpdateAppDialogFragment extends DialogFragment {

    private DGWebView mWebView;
    private String mWebViewText = "";
    private static final String WEBVIEW_TEXT = "WEBVIEW_TEXT";
    private static final String DIALOG_FORCE = "DIALOG_FORCE";
    private Button mUpdateButton;
    private ImageView mImgCancel;
    private View.OnClickListener listener;
    private boolean mForceDialog = false;
    private LinearLayout mLinearLayout;
    private View rootView;
    private LinearLayout.LayoutParams params;
    /**
     * An empty value means the WebView was built without an exception; onStart checks this to
     * decide on dismissal.
     */
    private String mWebViewExceptionText = "";

    public static UpdateAppDialogFragment newInstance(String webViewText, boolean dialogForce) {
        UpdateAppDialogFragment fragment = new UpdateAppDialogFragment();
        // STYLE_NO_FRAME drops the default dialog frame, so update_dialog supplies all visible
        // chrome.
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        Bundle bundle = new Bundle();
        bundle.putString(WEBVIEW_TEXT, webViewText);
        bundle.putBoolean(DIALOG_FORCE, dialogForce);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and reused when onCreateView is called again. A reused view
        // must first leave its old parent, or adding it to the new container throws
        // IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.update_dialog, null);
            initView(rootView);
        }
        ViewGroup parentView = (ViewGroup) rootView.getParent();
        if (parentView != null) {
            parentView.removeView(rootView);
        }
        return rootView;
    }

    private void initView(View view) {
        mUpdateButton = (Button) view.findViewById(R.id.update_app_now_but);
        mImgCancel = (ImageView) view.findViewById(R.id.update_head_close);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.webView_parent);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing text argument gives null; loading is then skipped, and the empty check in
            // onPreDraw treats null as empty.
            mWebViewText = getArguments().getString(WEBVIEW_TEXT);
            mForceDialog = getArguments().getBoolean(DIALOG_FORCE);
        }

        try {
            mWebView = new DGWebView(getActivity());
            mWebView.setScrollContainer(true);
            mWebView.getSettings().setSupportZoom(false);
            mWebView.setBackgroundColor(Color.WHITE);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.getSettings().setJavaScriptEnabled(true);//支持javascript
            mWebView.getSettings().setDefaultFontSize(14);

            if (mWebViewText != null) {
                mWebView.loadDataWithBaseURL(null, mWebViewText, "text/html", "utf-8", null);
            }
            // The field is read once here, so a listener set after view creation never reaches the
            // button; setUpdateButton also ignores null, so a listener cannot be cleared.
            mUpdateButton.setOnClickListener(listener);

            // In force mode back and outside touches do not close the dialog, and with the close
            // icon gone the user has no way to close it from this class.
            setCancelable(!mForceDialog);
            mImgCancel.setVisibility(mForceDialog ? View.GONE : View.VISIBLE);
            mImgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // addView with no params gives the WebView default LinearLayout.LayoutParams, which
            // makes the casts in onPreDraw and onConfigurationChanged valid.
            mLinearLayout.addView(mWebView);


            ViewTreeObserver observer = mWebView.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The app-wide port-mode flag picks the height, and dip2px turns dp into
                    // pixels for the current screen.
                    if (!H5GameApplication.get().isPortMode()) {
                        params = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
                        params.height = ScreenUtil.dip2px(getActivity(), 100f);
                    } else {
                        params = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
                        params.height = ScreenUtil.dip2px(getActivity(), 200f);
                    }
                    // Returning false cancels every draw pass until the page reports a content
                    // height above 0 (with no text, nothing will load: only this pass). Then the
                    // listener removes itself.
                    if (TextUtils.isEmpty(mWebViewText) || mWebView.getContentHeight() > 0) {
                        mWebView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            // Any exception part-way leaves the remaining setup undone, such as the listeners or
            // the addView, depending on where it was thrown.
            mWebViewExceptionText = e.toString();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // A transparent window background lets the layout's own shape show instead of the
            // theme's dialog background.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Closes the dialog when building the WebView failed, e.g. while loading its Chromium library.
        if (!TextUtils.isEmpty(mWebViewExceptionText)) {
            dismiss();
        }
    }

    public void setUpdateButton(View.OnClickListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the height unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
            params.height = ScreenUtil.dip2px(getActivity(), 100f);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
            params.height = ScreenUtil.dip2px(getActivity(), 200f);
        }
    }
}
