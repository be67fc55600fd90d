package com.dorrevik.h5game.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dorrevik.accountshare.AccountHelper;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.constant.UrlHelper;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.ui.LoginActivity;
import com.dorrevik.h5game.ui.WebActivity;
import com.dorrevik.h5game.util.ActivityHelper;
import com.dorrevik.h5game.util.ApiContext;
import com.dorrevik.h5game.util.ForumJsInterface;
import com.dorrevik.h5game.util.Utils;
import com.dorrevik.libcore.util.NetworkUtil;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements JsLoginActor so that the ForumJsInterface it creates can trigger doLogin on this
 * view.
 */
public class CommonWebView extends FrameLayout implements
        ForumJsInterface.JsLoginActor {

    private WebView mWebView;
    private LoadingView mLoadingView;
    private Context mContext;
    /**
     * The URL last passed to loadWebUrl; it is reused when the WebView has no current URL and is
     * what getHeader sends to ApiContext.
     */
    private String mUrl;

    private SwipeRefreshLayout swipeLayout;

    /**
     * Headers for own pages, refilled from getHeader on each own-page load or login return and
     * reused for own-host link clicks, so link clicks carry the headers from the last refill.
     */
    private HashMap<String, String> mHeader = new HashMap<String, String>();

    private DLAlertDialog noLoginDialog;

    private DLAlertDialog otherAccountDialog;

    /**
     * The page that was showing when doLogin found the user logged out; it is reloaded after a
     * successful login.
     */
    private String referUrl;

    /**
     * Needed for the dialogs and for starting activities; while it is null, doLogin does nothing.
     */
    private Activity mActivity;

    /**
     * Reports progress only while connected, which also makes the WebView visible again after
     * checkNetwork hid it; the bar hides once progress reaches 100.
     */
    private WebChromeClient mClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (NetworkUtil.isNetworkConnected(getContext())) {
                mWebView.setVisibility(View.VISIBLE);
                mLoadingView.showLoading();
                mLoadingView.getProgressBar().setProgress(newProgress);
                mLoadingView.getProgressBar().setVisibility(
                        newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        }
    };

    public CommonWebView(Context context) {
        super(context);
        initResources(context);
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
    }

    public CommonWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources(context);
    }

    private void initResources(Context context) {
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.common_webview, this);

        mWebView = (WebView) v.findViewById(R.id.webview);
        mLoadingView = (LoadingView) v.findViewById(R.id.progress);

        mLoadingView.getProgressBar().setMax(100);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheMaxSize(16 * 1024 * 1024);

        //file scheme
        settings.setAllowFileAccess(true);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        //下拉刷新
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // Pull-to-refresh reloads through loadWebUrl so headers and the bridge are chosen again,
        // and stops the spinner at once instead of waiting for the page.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkNetwork();
                loadWebUrl(mWebView.getUrl());
                swipeLayout.setRefreshing(false);
            }
        });


        mWebView.requestFocus();
        mWebView.setWebChromeClient(mClient);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setDownloadListener(new WebViewDownLoadListener(context));
        mWebView.setOnKeyListener(new WebViewKeyListener());
        // Every link is handled here and true is always returned, so the WebView never follows a
        // link by itself; schemes other than http, https and mqqopensdkapi are dropped.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    // URLs chosen by ActivityHelper open in a new WebActivity; its result comes
                    // back under HOME_PAGE_REQUESTCODE, which onActivityResult handles.
                    if (ActivityHelper.jumpNewWebActivity(url)) {
                        ActivityHelper.toWebActivity(mActivity, "", url, true, true, WebActivity.HOME_PAGE_REQUESTCODE);
                    } else {
                        try {
                            Uri uri = Uri.parse(url);
                            if ("http".equals(uri.getScheme()) ||
                                    "https".equals(uri.getScheme()) ||
                                    "mqqopensdkapi".equals(uri.getScheme())) {

                                if ("mqqopensdkapi".equals(uri.getScheme())) {
                                    Utils.joinQQGroupWithUri(getContext(), uri);
                                } else {
                                    String host = uri.getHost();
                                    // An exact host or a "."-prefixed suffix is required, so
                                    // "m.gameportal.example" matches but "xgameportal.example"
                                    // does not.
                                    if (host != null && (host.equals("gameportal.example") || host.endsWith(".gameportal.example"))) {
                                        view.addJavascriptInterface(new ForumJsInterface(getContext(), CommonWebView.this), "AndroidClient");
                                        view.loadUrl(getUrlWithToken(url), mHeader);
                                    } else {
                                        removeJsInterface(view);
                                        view.loadUrl(url);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A URL that fails to parse is only logged; the click is still
                            // consumed.
                            e.printStackTrace();
                        }
                    }
                }

                return true;
            }

        });

        checkNetwork();
    }

    /**
     * Only reacts to a missing connection; it never restores the WebView itself, since mClient
     * does that on the next progress update.
     */
    private void checkNetwork() {
        if (!NetworkUtil.isNetworkConnected(getContext())) {
            mWebView.setVisibility(GONE);
            mLoadingView.showLoadNoNetwork();
            mLoadingView.setBtnOnClick(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The retry button reloads the current URL directly, without the own-page
                    // headers or query parameters.
                    mWebView.loadUrl(mWebView.getUrl());
                    swipeLayout.setRefreshing(false);
                }
            });
        }
    }

    public void loadWebUrl(String url) {
        // No page has loaded yet (getUrl() gives null): the page asked for last is loaded again.
        if (url == null) {
            url = mUrl;
        }
        // mUrl is set to the raw URL before any parameters are added, so getHeader passes
        // ApiContext the URL without them.
        mUrl = url;

        Uri uri = Uri.parse(mUrl);
        String host = uri.getHost();
        // Other hosts get no headers; mHeader keeps the own pages' token headers for their links.
        Map<String, String> header = new HashMap<String, String>();
        /**
         * 加载自有网页，拼接access token
         */
        if (url.startsWith("file:///") || (host != null && (host.equals("gameportal.example") || host.endsWith(".gameportal.example")))) {
            url = getUrlWithToken(url);
            // Cleared before refilling so headers from an earlier user, such as an old token, do
            // not remain.
            mHeader.clear();
            mHeader.putAll(getHeader());
            header = mHeader;
            ForumJsInterface jsInterface = new ForumJsInterface(getContext(), this);
            mWebView.addJavascriptInterface(jsInterface, "AndroidClient");
        } else {
            removeJsInterface(mWebView);
        }

        mWebView.loadUrl(url, header);

        // Checked after starting the load, so the no-network state wins over the load that was
        // just started.
        checkNetwork();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void removeJsInterface(WebView view) {
        // removeJavascriptInterface exists only from API 11, so on older releases the bridge stays
        // installed.
        if (com.dorrevik.libcore.util.Utils.hasHoneycomb()) {
            view.removeJavascriptInterface("AndroidClient");
        }
    }

    /**
     * clear cookie
     *
     * @param context
     */
    private void cleanCookie(Context context) {
        // CookieSyncManager.getInstance fails unless createInstance has been called first, hence
        // this order.
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history before the key goes to the normal handling.
        if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class WebViewDownLoadListener implements DownloadListener {
        private Context mContext;

        public WebViewDownLoadListener(Context context) {
            mContext = context;
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            startDownload(url, mContext);
        }
    }

    /**
     * Handles Back while the WebView has focus; only ACTION_DOWN is consumed, so key-up events
     * pass through.
     */
    private class WebViewKeyListener implements OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Every download is given the APK MIME type and saved as "file" in the app's external
     * Downloads directory; it runs only on Wi-Fi and shows a notification when done.
     */
    private void startDownload(String url, Context context) {
        DownloadManager dm = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalFilesDir(context,
                Environment.DIRECTORY_DOWNLOADS, "file");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        dm.enqueue(request);
    }

    /**
     * The user's token goes under both OA_AT and AUTH_TOKEN; without a user or token only
     * ApiContext's headers for mUrl are returned.
     */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<String, String>();
        UserTO user = AccountManager.getUser(getContext());
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            header.put(UrlHelper.OA_AT, user.getToken());
            header.put(UrlHelper.AUTH_TOKEN, user.getToken());
        }

        ApiContext apiContext = ApiContext.create(getContext());
        header.putAll(apiContext.getWebHeaders(mUrl));
        return header;
    }

    /**
     * Adds the app id, the mobile flag 2 and the "sdk" tag through appendQueryParameter, which
     * replaces an existing value, so calling this twice on a URL does not duplicate the
     * parameters.
     */
    private String getUrlWithToken(String url) {
        Uri uri = Uri.parse(url);
        uri = appendQueryParameter(uri, UrlHelper.OA_APPID, "6566");
        uri = appendQueryParameter(uri, UrlHelper.OA_APP_MOBILE, String.valueOf(2));
        uri = appendQueryParameter(uri, UrlHelper.OA_F, "sdk");
        return uri.toString();
    }

    /**
     * Before API 11, getQueryParameterNames is unavailable, so the key is simply appended even if
     * already present. From API 11 an existing key is replaced in place: "?a=1&b=2" with key a and
     * value 9 gives "?a=9&b=2", while key c gives "?a=1&b=2&c=9". Rebuilding keeps only the first
     * value of each other parameter.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Uri appendQueryParameter(Uri uri, String key, String newValue) {
        Uri result;
        if (!com.dorrevik.libcore.util.Utils.hasHoneycomb()) {
            Uri.Builder builder = uri.buildUpon();
            result = builder.appendQueryParameter(key, newValue).build();
        } else {
            Set<String> params = new LinkedHashSet<String>(uri.getQueryParameterNames());
            Uri.Builder newUri = uri.buildUpon();

            // If the key is not already in the query set
            if (!params.contains(key)) {
                result = newUri.appendQueryParameter(key, newValue).build();
            } else {
                // Create an empty query string
                newUri = newUri.clearQuery();

                // Iterate over the parameters
                for (String param : params) {
                    String value;
                    if (param.equals(key)) {
                        value = newValue;
                    } else {
                        value = uri.getQueryParameter(param);
                    }

                    newUri.appendQueryParameter(param, value);
                }

                result = newUri.build();
            }
        }
        return result;
    }

    @Override
    public void doLogin() {
        // Posting to the WebView runs the dialog work on the UI thread whatever thread calls
        // doLogin.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null && mActivity != null) {
                    boolean isLogin = AccountManager.isLogin(mContext);

                    if (!isLogin) {
                        UserTO currentUser = AccountHelper.getLatestUser(mActivity);
                        // Saved before any dialog is shown so onActivityResult knows which page to
                        // reload.
                        referUrl = mWebView.getUrl();

                        // A previous account on first login offers that account; otherwise the
                        // plain login prompt is shown.
                        if (currentUser != null && AccountManager.isFirstLogin(mActivity)) {//存在之前登录的账号
                            // Each dialog is built once and reused; the isShowing checks keep
                            // repeated calls from opening a second copy.
                            if (otherAccountDialog == null) {
                                otherAccountDialog = new DLAlertDialog(mActivity);
                                otherAccountDialog.setTitle(R.string.hint_title);
                                otherAccountDialog.setMessage(mContext.getString(R.string.share_login_content, currentUser.getUserName()));

                                otherAccountDialog.setPositiveButton(R.string.share_login_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //跳转登录页面，使用原账号登录
                                        Intent intent = new Intent(mActivity, LoginActivity.class);
                                        int loginAction = H5GameApplication.get().getLoginStyle() == Constant.LOGIN_3_ICON_STYLE ? LoginActivity.ACTION_LOGIN_3ICON : LoginActivity.ACTION_LOGIN_THEN_RETURN;
                                        intent.putExtra(LoginActivity.ACTION, loginAction);
                                        intent.putExtra(LoginActivity.IS_SHARE_LOGIN, true);
                                        mActivity.startActivityForResult(intent, loginAction);
                                    }
                                });

                                otherAccountDialog.setNegativeButton(R.string.share_login_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(mActivity, LoginActivity.class);
                                        int loginAction = H5GameApplication.get().getLoginStyle() == Constant.LOGIN_3_ICON_STYLE ? LoginActivity.ACTION_LOGIN_3ICON : LoginActivity.ACTION_LOGIN_THEN_RETURN;
                                        intent.putExtra(LoginActivity.ACTION, loginAction);
                                        // The request code here is always
                                        // ACTION_LOGIN_THEN_RETURN, even when the intent carries
                                        // the 3-icon action; onActivityResult handles both login
                                        // codes the same way.
                                        mActivity.startActivityForResult(intent, LoginActivity.ACTION_LOGIN_THEN_RETURN);
                                    }
                                });

                                otherAccountDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                    }
                                });
                            }

                            if (!otherAccountDialog.isShowing()) {
                                otherAccountDialog.show();
                            }

                        } else {
                            if (noLoginDialog == null) {
                                noLoginDialog = new DLAlertDialog(mActivity);
                                noLoginDialog.setTitle(R.string.need_login_title);
                                noLoginDialog.setMessage(R.string.need_login_content);

                                noLoginDialog.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(mActivity, LoginActivity.class);
                                        int action = H5GameApplication.get().getLoginStyle() == Constant.LOGIN_3_ICON_STYLE ? LoginActivity.ACTION_LOGIN_3ICON : LoginActivity.ACTION_LOGIN_THEN_RETURN;
                                        intent.putExtra(LoginActivity.ACTION, action);
                                        mActivity.startActivityForResult(intent, action);
                                    }
                                });
                                noLoginDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        noLoginDialog.cancel();
                                    }
                                });

                                noLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                    }
                                });
                            }

                            if (!noLoginDialog.isShowing()) {
                                noLoginDialog.show();
                            }
                        }
                    }
                }
            }
        });
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * The host activity must forward its results here. Both login codes reload referUrl with
     * freshly built headers, but only when login succeeded and a user is now stored.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        switch (requestCode) {
            case LoginActivity.ACTION_LOGIN_3ICON: {
                if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(referUrl)) {
                    //重新加载刚刚之前的页面
                    UserTO user = AccountManager.getUser(mActivity);
                    if (user != null) {
                        mHeader.clear();
                        mHeader.putAll(getHeader());
                        mWebView.loadUrl(getUrlWithToken(referUrl), mHeader);
                    }
                }
            }
            break;

            case LoginActivity.ACTION_LOGIN_THEN_RETURN: {
                if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(referUrl)) {
                    //重新加载刚刚之前的页面
                    UserTO user = AccountManager.getUser(mActivity);
                    if (user != null) {
                        mHeader.clear();
                        mHeader.putAll(getHeader());
                        mWebView.loadUrl(getUrlWithToken(referUrl), mHeader);
                    }
                }
            }
            break;

            case WebActivity.HOME_PAGE_REQUESTCODE: {
                if (resultCode == Activity.RESULT_OK && mWebView != null) {
                    // goBack is called once per history entry, e.g. 4 entries give 4 calls, moving
                    // the history back toward its first page.
                    WebBackForwardList list = mWebView.copyBackForwardList();
                    for (int i = 0; i < list.getSize(); i++) {
                        mWebView.goBack();
                    }
                }
            }
            break;
        }
    }

    public WebView getWebView() {
        return mWebView;
    }
}
