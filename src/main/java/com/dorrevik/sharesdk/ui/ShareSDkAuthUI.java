/*
 * Runs a platform's web authorization in a WebView and then either reports the outcome or moves on
 * to sharing. The platform type comes from the SHARE_PLATFORM_TYPE extra as an AuthPlatformType
 * name, and AuthorityUtil builds the matching platform object. That object's listener routes
 * success or failure into finishedAuth. Each finished page URL is offered to the platform's
 * saveAccessCodeParam; once it returns true, the page is hidden, the progress bar is shown and the
 * platform's auth task starts. finishedAuth then either returns the result to the caller and
 * closes, or on success opens ShareSDKCommonUI with the original extras.
 */
package com.dorrevik.sharesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.authority.AbsAuthorityPlatform;
import com.dorrevik.sharesdk.authority.AuthPlatformType;
import com.dorrevik.sharesdk.authority.AuthorityUtil;
import com.dorrevik.sharesdk.utils.LogUtil;
import com.dorrevik.sharesdk.utils.ToastUtil;

/**
 * 授权界面<br/>
 * 主要的功能是完成授权页面的登陆<br/>
 * 
 */
public class ShareSDkAuthUI extends Activity {
    private static final String TAG = "ShareSDkAuthUI";
    private WebView authPage = null;
    private Bundle shareDatas = null;
    private String[] platforms = null;
    private boolean isShareAfterAuth = false;// 为 false 时只返回授权结果，为 true 时授权成功后进入分享界面
    private ProgressBar loadingBar = null;
    private AuthPlatformType mPlatformType;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        platforms = getResources()
                .getStringArray(R.array.dorrevik_sharesdk_all_platforms);
        setContentView(R.layout.dorrevik_sharesdk_authoritypage_layout);
        initialView();
    }

    @Override
    protected void onDestroy() {
        authPage.clearHistory();
        super.onDestroy();
    }

    private void initialView() {
        authPage = (WebView) findViewById(R.id.dorrevik_sharesdk_authority_page);
        loadingBar = (ProgressBar) findViewById(R.id.authority_progress);
        initialDatas();
    }

    private void initialDatas() {
        // 处理返回来的数据，判断是执行授权还是获取信息
        Intent intent = getIntent();
        shareDatas = getIntent().getExtras();
        // When the extra is absent the default true applies, so a caller such as ShareSDKMainUI,
        // which never sets it, gets the share editor after success rather than a returned result.
        isShareAfterAuth = getIntent().getBooleanExtra(
                "just_ask_authority", true);
        final String authPlatformName = intent.getStringExtra("SHARE_PLATFORM_TYPE");
        // valueOf throws if the extra is missing or is not exactly the name of an enum constant,
        // so callers must pass a constant name.
        mPlatformType = AuthPlatformType.valueOf(authPlatformName);
        //创建授权平台并设置授权结果监听
        final AbsAuthorityPlatform authorityPlatform = AuthorityUtil.createAuthPlatform(mContext, mPlatformType);
        // The listener is set before loading begins, so it is in place by the time startAuthTask
        // can run.
        authorityPlatform.setAuthResultListener(new AbsAuthorityPlatform.AuthorityResultListener() {
            @Override
            public void onSuccess() {
                finishedAuth(true, mPlatformType);
            }
            
            @Override
            public void onFailure(String errorMsg) {
                finishedAuth(false, mPlatformType);
            }
        });
        requestAuthority(authorityPlatform, authorityPlatform.getAuthorityUrl());
    }

    /**
     * 去掉查询参数和片段，避免授权码写入日志
     */
    private static String stripUrlParams(String url) {
        if (url == null) {
            return null;
        }
        // Example: a URL with path /callback, a query code=X and a fragment comes back with only
        // its scheme, host and path.
        return Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString();
    }

    /**
     * 授权页面信息
     * 
     * @param authorityPlatform
     *            授权平台
     * @param requestUrl
     *            授权页面地址
     */
    private void requestAuthority(final AbsAuthorityPlatform authorityPlatform, final String requestUrl) {
        LogUtil.error(TAG, " requestAuthority Mixed URL = " + requestUrl);
        authPage.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.error(TAG, " shouldOverrideUrlLoading url = " + stripUrlParams(url));
                if (!TextUtils.isEmpty(url)) {
                    // Returning true stops the WebView from loading this custom-scheme link. Every
                    // other non-empty URL is first offered to saveAccessCodeParam, whose result is
                    // ignored here, and then gets the default handling.
                    if ("wtloginmqq".equals(Uri.parse(url).getScheme())) {
                        return true;
                    }
                    authorityPlatform.saveAccessCodeParam(url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.error(TAG, " onPageFinished url = " + stripUrlParams(url));
                // A true result counts only here: the page is hidden and the progress bar shown
                // while startAuthTask runs.
                if (authorityPlatform.saveAccessCodeParam(url)) {
                    authPage.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                    authorityPlatform.startAuthTask();
                }
            }
        });

        // The client is set and JavaScript enabled before loadUrl, so the first page already goes
        // through these callbacks.
        authPage.getSettings().setJavaScriptEnabled(true);
        authPage.loadUrl(requestUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Loading is stopped and the cancel toast shown only for the back key while the page has
        // history. The key is always passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && authPage.canGoBack()) {
            if (authPage != null) {
                authPage.stopLoading();
            }
            ToastUtil.getInstance(this)
                    .makeText(R.string.dorrevik_sharesdk_cancel_share);
        }
        return super.onKeyDown(keyCode, event);
    }

    /***
     * 授权完成后<br/>
     * 返回授权结果，或进入分享界面<br/>
     * 
     * @param isSuccessful
     *            是否授权成功
     */
    private void finishedAuth(boolean isSuccessful, AuthPlatformType pType) {
        if (!isShareAfterAuth) {
            // In result-only mode RESULT_OK is set even on failure; the outcome travels in
            // just_ret_autority_result alongside the platform type, and a toast also reports it.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("SHARE_PLATFORM_TYPE",
                    pType.toString());
            resultIntent.putExtra("just_ret_autority_result",
                    isSuccessful);

            if (isSuccessful) {
                ToastUtil.getInstance(ShareSDkAuthUI.this).makeText(
                        R.string.dorrevik_sharesdk_authority_successed);
            } else {
                ToastUtil.getInstance(ShareSDkAuthUI.this).makeText(
                        R.string.dorrevik_sharesdk_authority_failure);
            }

            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            if (isSuccessful) {
                Intent intent = new Intent(ShareSDkAuthUI.this,
                        ShareSDKCommonUI.class);
                intent.putExtra("SHARE_PLATFORM_TYPE", pType.toString());
                // Forwards every extra this screen was started with, so the share content reaches
                // ShareSDKCommonUI.
                intent.putExtras(shareDatas);
                startActivity(intent);
                finish();
            } else {
                // On failure in share mode nothing is returned to the caller; the toast is the
                // only report before closing.
                ToastUtil.getInstance(ShareSDkAuthUI.this).makeText(
                        R.string.dorrevik_sharesdk_authority_failure);
                finish();
            }
        }

    }

}
