/*
 * Shows a web page or H5 game in one WebView, configured by intent extras for fullscreen, a hidden
 * action bar, a title, the URL and cookie clearing. The start URL and every later link go through
 * the same host check: the portal host gets token query parameters, request headers and the
 * "AndroidClient" JavaScript bridge, while other hosts load bare. The bridge can call doLogin,
 * which shows a cached dialog and starts LoginActivity. onActivityResult then rebuilds the headers
 * and reloads the saved referUrl, or finishes the activity. In game mode a floating menu reuses
 * url, mHeader and the icon captured by the chrome client, and a shortcut broadcast receiver lives
 * from onCreate to onDestroy.
 */
package com.dorrevik.h5game.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.dorrevik.accountshare.AccountHelper;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.floatmenu.FloatManager;
import com.dorrevik.h5game.floatmenu.FloatManager.OnLoadSuccessed;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.util.ActivityHelper;
import com.dorrevik.h5game.util.ApiContext;
import com.dorrevik.h5game.util.BitmapBinder;
import com.dorrevik.h5game.util.CommonUtil;
import com.dorrevik.h5game.util.FileUtil;
import com.dorrevik.h5game.util.ForumJsInterface;
import com.dorrevik.h5game.util.ForumJsInterface.JsLoginActor;
import com.dorrevik.h5game.widget.DLAlertDialog;
import com.dorrevik.h5game.widget.LoadingView;
import com.dorrevik.libcore.util.NetworkUtil;
import com.dorrevik.libcore.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements JsLoginActor so the bridge created here can request a login, and OnLoadSuccessed so
 * the floating menu can report when its views are ready to take click listeners.
 */
public class WebActivity extends BaseActivity implements JsLoginActor, OnLoadSuccessed {
    /**
     * When both hide extras are true, isH5Game holds and the back key acts as an exit key. If the
     * current URL also passes ActivityHelper.isH5Game, isGame holds and the floating menu is used.
     */
    public static final String EXTRA_HIDE_STATUSBAR = "_statusbar";
    public static final String EXTRA_HIDE_ACTIONBAR = "_actionbar";
    public static final String EXTRA_TITLE = "_title";
    public static final String EXTRA_URL = "_url";
    public static final String EXTRA_CLEAN_COOKIE = "clean_cookie";
    /**
     * onActivityResult switches on this value alongside the LoginActivity action codes, so it has
     * to differ from them as a case label.
     */
    private static final int FILECHOOSER_REQUESTCODE = 0x34d0;
    public static final int HOME_PAGE_REQUESTCODE = 3000;

    private WebView mWebView;
    /**
     * mUrl is the raw extra, and getHeader always passes it to ApiContext. url is the start URL
     * after token parameters may have been added, and it is what refresh and the offline retry
     * reload.
     */
    private String mUrl, mTitle;
    private String url;
    /**
     * referUrl is the page shown when login was requested and is reloaded after a successful
     * login. nowURL follows navigation and feeds isGame.
     */
    private String referUrl, nowURL;
    private LoadingView mLoadingView;

    // for android < 5.0 webview
    private ValueCallback<Uri> mUploadFile;
    // for android 5.0 webview
    private ValueCallback<Uri[]> mUploadFileLOLLIPOP;

    // request headers sent to the portal's own pages
    private HashMap<String, String> mHeader = new HashMap<String, String>();
    /**
     * Set to this activity in setupViews; registerShortcutReceiver and the WebViewClient depend on
     * it, so setupViews must run first.
     */
    private Context context;

    /**
     * Each dialog is built once on first use and then reused, so repeated login requests never
     * stack copies; show is skipped while it is already visible.
     */
    private DLAlertDialog noLoginDialog, otherAccountDialog;

    /**
     * Created only while isGame holds, either at startup or when a game URL is navigated to; it
     * stays null otherwise, so every use checks it.
     */
    private FloatManager manager;

    private ShortcutReceiver receiver;
    /**
     * Latest favicon or touch icon reported by the page; the shortcut button needs it non-null.
     */
    private Bitmap gameIcon;
    /**
     * Becomes true after a successful login result; from then on doLogin ignores every request for
     * this activity instance.
     */
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // so this runs first.
        checkStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        setupViews();
        setupFloatViews();
        // Runs after setupViews because it registers through the context field set there.
        registerShortcutReceiver();
    }

    /**
     * Creates the menu at most once; calls made after the manager exists, or while isGame is
     * false, do nothing.
     */
    private void setupFloatViews() {
        if (isGame()) {
            if (manager == null) {
                manager = new FloatManager(this);
                manager.createView();
                manager.setOnLoadFinishListener(this);
            }
        }
    }

    @Override
    public void onLoadFinish() {
        // FloatManager calls this once its views are loaded; only then are the three button
        // listeners attached, and only in H5 game mode.
        if (isH5Game() && manager != null) {
            manager.setOnBackClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    manager.closeMenu();
                    // RESULT_OK tells the caller the game was closed from the menu rather than
                    // with the back key.
                    setResult(RESULT_OK);
                    finish();
                }
            });

            manager.setOnRefreshClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    manager.closeMenu();
                    // Refresh reloads the start url with the saved headers, not the page currently
                    // shown.
                    mWebView.loadUrl(url, mHeader);
                }
            });

            manager.setOnShortCutClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    manager.closeMenu();
                    // The icon stays null if the page never reported a favicon or touch icon, and
                    // then a failure snackbar is shown instead.
                    if (gameIcon != null) {
                        CommonUtil.createShortCut(WebActivity.this, mTitle, url, gameIcon);
                    } else {
                        CommonUtil.showSnackBar(WebActivity.this, getResources().getString(R.string.floatmenu_shortcut_snackbar_failed));
                    }
                }
            });
        }
    }

    private void checkStatusBar() {
        // Fullscreen applies only when the extra is true; the default false leaves the window
        // decor as it is.
        if (getIntent().getBooleanExtra(EXTRA_HIDE_STATUSBAR, false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupViews() {
        context = this;
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        // Passes mTitle itself, so a missing extra sets a null title until onReceivedTitle
        // supplies the page title.
        setWebViewTitle(mTitle);

        mUrl = getIntent().getStringExtra(EXTRA_URL);
        // Seeds nowURL with the start URL so isGame has a value before any navigation happens.
        nowURL = mUrl;
        mLoadingView = (LoadingView) findViewById(R.id.progress);
        // WebChromeClient reports progress from 0 to 100, matching this maximum.
        mLoadingView.getProgressBar().setMax(100);

        mWebView = (WebView) findViewById(R.id.webview);

        if (getIntent().getBooleanExtra(EXTRA_CLEAN_COOKIE, false)) {
            // Cookies are cleared before the first load, so the first page request carries no
            // stored cookies.
            cleanCookie();
        }

        if (getIntent().getBooleanExtra(EXTRA_HIDE_ACTIONBAR, false)) {
            getSupportActionBar().hide();
        }

        // configure webview
        WebSettings setting = mWebView.getSettings();
        // use javascript
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setUseWideViewPort(true); // support viewPort
        setting.setLoadWithOverviewMode(true); // zoom image to fit

        // 支持网页存储
        setting.setDatabaseEnabled(true);
        // 启用地理定位
        setting.setGeolocationEnabled(true);
        // 设置定位的数据库路径
        String dir = getDir("database", Context.MODE_PRIVATE).getPath();
        // Web database and geolocation data share one private app directory.
        setting.setDatabasePath(dir);
        setting.setGeolocationDatabasePath(dir);

        setting.setAppCacheEnabled(true);
        String appCacheDir = getDir("cache", Context.MODE_PRIVATE).getPath();
        setting.setAppCachePath(appCacheDir);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 1024 * 1024 * 16 = 16,777,216 bytes, a 16 MiB cap for the app cache.
        setting.setAppCacheMaxSize(1024 * 1024 * 16);
        setting.setAllowFileAccess(true);
        setting.setRenderPriority(RenderPriority.HIGH);
        // apply the webChromeClient for callback
        mWebView.setWebChromeClient(mClient);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView does not load the URL itself; this method loads
                // it or hands it off. An empty URL returns true and loads nothing, while an
                // exception returns false so the WebView loads the URL normally.
                boolean ret = true;
                // Updated before any load so that isGame, called through setupFloatViews, already
                // sees the target URL.
                nowURL = url;
                if (!TextUtils.isEmpty(url)) {
                    try {
                        Uri uri = Uri.parse(url);
                        // Any scheme other than http, https and the third one listed goes to an
                        // external app through ACTION_VIEW; for example "tel:123" opens a dialer
                        // if one is installed. If no activity resolves, the link is dropped
                        // without notice.
                        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()) && !"mqqopensdkapi".equals(uri.getScheme())) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            ComponentName cn = intent.resolveActivity(context.getPackageManager());
                            if (cn != null) {
                                startActivity(intent);
                            }
                        } else {
                            String host = uri.getHost();
                            // Following a link into a game creates the floating menu when the hide
                            // extras are set, even if the start page was not a game.
                            if (ActivityHelper.isH5Game(url)) {
                                setupFloatViews();
                            }
                            // Matches the portal host itself or any subdomain. The leading dot in
                            // the suffix check keeps hosts that only share the trailing letters
                            // from matching.
                            if (host != null && (host.equals("gameportal.example") || host.endsWith(".gameportal.example"))) {
                                // The bridge is added again on every portal navigation and the
                                // page reloads with token parameters. mHeader is empty here unless
                                // the start URL qualified or a login succeeded, since only those
                                // paths fill it.
                                view.addJavascriptInterface(new ForumJsInterface(WebActivity.this, WebActivity.this), "AndroidClient");
                                view.loadUrl(getUrlWithToken(url), mHeader);
                            } else {
                                // Every other http or https host loads without the bridge name and
                                // without mHeader.
                                view.removeJavascriptInterface("AndroidClient");
                                view.loadUrl(url);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret = false;
                    }
                }

                return ret;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!TextUtils.isEmpty(url)) {
                    // Keeps nowURL in step with loads that bypass shouldOverrideUrlLoading, such
                    // as the first loadUrl.
                    nowURL = url;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Uri uri = Uri.parse(url);
                // getQueryParameter throws on opaque URIs such as "mailto:x", so those get null. A
                // missing parameter also gives null and leaves the orientation unchanged.
                String orientation = uri.isHierarchical() ? uri.getQueryParameter("direction") : null;
                setOrientation(orientation);
            }
        });

        Uri uri = Uri.parse(mUrl);
        String host = uri.getHost();
        url = mUrl;
        if (url.startsWith("file:///") || (host != null && (host.equals("gameportal.example") || host.endsWith(".gameportal.example")))) {
            url = getUrlWithToken(url);
            mHeader.clear();
            mHeader.putAll(getHeader());
            ForumJsInterface js = new ForumJsInterface(this, this);
            mWebView.addJavascriptInterface(js, "AndroidClient");
        }
        mWebView.loadUrl(url, mHeader);
        // Runs after loadUrl has started; when offline it hides the WebView and its retry button
        // reloads url.
        checkNetwork();
    }

    /**
     * Sends the token under both header names only when a user with a non-empty token exists.
     * ApiContext headers for mUrl are merged last, so on a key clash their value wins.
     */
    private Map<String, String> getHeader() {
        Map<String, String> map = new HashMap<String, String>();
        UserTO user = AccountManager.getUser(this);
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            map.put("oa_at", user.getToken());
            map.put("Auth-Access-Token", user.getToken());
        }
        ApiContext apiContext = ApiContext.create(getApplicationContext());
        map.putAll(apiContext.getWebHeaders(mUrl));
        return map;
    }

    private String getUrlWithToken(String uri) {
        Uri u = appendQueryParameter(Uri.parse(uri), "oa_appid", "YOUR_APP_ID");
        u = appendQueryParameter(u, "mobile", String.valueOf(2));
        u = appendQueryParameter(u, "_f", "sdk");
        return u.toString();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Uri appendQueryParameter(Uri url, String param, String newValue) {
        if (!Utils.hasHoneycomb()) {
            Builder builder = url.buildUpon();
            return builder.appendQueryParameter(param, newValue).build();
        }

        Set<String> paramNames = new LinkedHashSet<String>(url.getQueryParameterNames());
        Builder builder = url.buildUpon();
        if (!paramNames.contains(param)) {
            return builder.appendQueryParameter(param, newValue).build();
        }

        // Rebuilds the whole query to replace one value. getQueryParameter returns only the first
        // value, so "a=1&a=2" comes back as "a=1".
        builder.clearQuery();
        for (String paramName : paramNames) {
            String value = paramName.equals(param) ? newValue : url.getQueryParameter(paramName);
            builder.appendQueryParameter(paramName, value);
        }

        return builder.build();
    }

    private void setWebViewTitle(String title) {
        // A non-empty mTitle always wins. onReceivedTitle stores the page title in mTitle before
        // calling this, so the page title appears once it is received.
        if (TextUtils.isEmpty(mTitle)) {
            setTitle(title);
        } else {
            setTitle(mTitle);
        }
    }

    /**
     * Checked only at startup; once connected, onProgressChanged makes the WebView visible again.
     */
    private void checkNetwork() {
        if (!NetworkUtil.isNetworkConnected(this)) {
            mWebView.setVisibility(View.GONE);
            mLoadingView.showLoadNoNetwork();
            mLoadingView.setBtnOnClick(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mWebView.loadUrl(url, mHeader);
                }
            });
        }
    }

    private WebChromeClient mClient = new WebChromeClient() {
        // for android < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "image/*", "Filedata");
        }

        // for android 3.0--4.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, "Filedata");
        }

        // for android 4.1+
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // A still-pending callback is answered with null first so the earlier upload request
            // does not stay open; the newest request then replaces it.
            if (mUploadFile != null) {
                mUploadFile.onReceiveValue(null);
            }
            mUploadFile = uploadMsg;
            showFileChooser();
        }

        // for android 5.0+
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (mUploadFileLOLLIPOP != null) {
                mUploadFileLOLLIPOP.onReceiveValue(null);
            }
            mUploadFileLOLLIPOP = filePathCallback;
            showFileChooser();
            // True tells the WebView that the result will arrive later through filePathCallback.
            return true;
        }

        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Ignored while offline so the no-network view stays up, and ignored after onDestroy
            // has nulled mWebView.
            if (!NetworkUtil.isNetworkConnected(context)) {
                return;
            }
            if (mWebView == null) {
                return;
            }
            mWebView.setVisibility(View.VISIBLE);
            mLoadingView.showLoading();
            mLoadingView.getProgressBar().setProgress(newProgress);
            // For example, 60 keeps the bar visible and 100 hides it.
            mLoadingView.getProgressBar().setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The page title replaces mTitle, so the title extra shows only until the first page
            // title arrives.
            mTitle = title;
            setWebViewTitle(title);
        }

        public void onReceivedIcon(WebView view, android.graphics.Bitmap icon) {
            super.onReceivedIcon(view, icon);
            gameIcon = icon;
        };

        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
            // Loads the touch icon at 100x100. Errors are ignored and leave the previous icon.
            BitmapBinder.bindImage(WebActivity.this, url, 100, 100, -1, new ImageListener() {

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // A null response or bitmap keeps whatever icon was stored before.
                    Bitmap bitmap = response == null ? null : response.getBitmap();
                    if (bitmap != null) {
                        gameIcon = bitmap;
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, true, false);
        }

    };

    private void showFileChooser() {
        // Always asks for images, whatever accept type the page passed.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_REQUESTCODE);
    }

    @SuppressWarnings("deprecation")
    private void cleanCookie() {
        // clean cookie
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Time of the previous back press in H5 game mode; it starts at 0, so the first press is never
     * treated as a double press.
     */
    private long lastExitTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isH5Game()) {
                    // a second back press within 2 seconds exits, otherwise ask after a short delay
                    long now = System.currentTimeMillis();
                    // For example, a press at T and another at T+300 finish the activity, and the
                    // dialog scheduled for T+500 sees isFinished and is skipped. A single press
                    // shows the exit dialog after 500 ms.
                    if (now - lastExitTime < 2000 && mWebView != null) {
                        finish();
                        isFinished = true;
                    } else {
                        lastExitTime = now;
                        H5GameApplication.get().getHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (!isFinished) {
                                    showExitDialog();
                                }
                            }
                        }, 500);
                    }
                    // In H5 game mode the back key never walks WebView history.
                    return true;
                }
                // Elsewhere back goes through WebView history first, and default handling runs
                // only when there is nothing left to go back to.
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Set only by a double back press and never reset.
     */
    private boolean isFinished = false;

    private void showExitDialog() {
        // A new dialog for every call: yes finishes the activity, while no or cancel only
        // dismisses it.
        final DLAlertDialog dialog = new DLAlertDialog(this);
        if (dialog != null && !dialog.isShowing()) {
            dialog.setTitle(R.string.exit_dialog_title);
            dialog.setPositiveButton(R.string.share_login_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            });
            dialog.setNegativeButton(R.string.share_login_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Cookies are cleared on every destroy, so a login made in this WebView does not carry
        // over to the next instance.
        cleanCookie();
        unregisterShortcutReceiver();
        if (manager != null) {
            manager.removeView();
        }
        if (mWebView != null) {
            mWebView.removeAllViews();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
            // A null value marks the activity as torn down; posted runnables and chrome callbacks
            // check it.
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void doLogin() {
        // JavaScript interface calls arrive on a WebView background thread, so the dialog work is
        // posted to the UI thread.
        mWebView.post(new Runnable() {

            @Override
            public void run() {
                if (mWebView == null || isLogin) {
                    return;
                }
                // Saved so a successful login result can reload the page that asked for it.
                referUrl = mWebView.getUrl();
                UserTO user = AccountHelper.getLatestUser(WebActivity.this);
                // A stored shared account on a first login gets the offer-account dialog; every
                // other case gets the plain need-login dialog.
                if ((user != null && AccountManager.isFirstLogin(WebActivity.this))) {
                    if (otherAccountDialog == null) {
                        otherAccountDialog = new DLAlertDialog(WebActivity.this);
                        otherAccountDialog.setTitle(R.string.hint_title);
                        otherAccountDialog.setMessage(getString(R.string.share_login_content, user.getUserName()));
                        otherAccountDialog.setPositiveButton(R.string.share_login_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent rIntent = new Intent(WebActivity.this, LoginActivity.class);
                                // Login style 1 selects ACTION_LOGIN_3ICON. The chosen action
                                // doubles as the request code, and both codes are handled the same
                                // way in onActivityResult.
                                int action = H5GameApplication.get().getLoginStyle() == 1 ? LoginActivity.ACTION_LOGIN_3ICON : LoginActivity.ACTION_LOGIN_THEN_RETURN;
                                rIntent.putExtra(LoginActivity.ACTION, action);
                                rIntent.putExtra(LoginActivity.IS_SHARE_LOGIN, true);
                                startActivityForResult(rIntent, action);
                            }
                        });
                        otherAccountDialog.setNegativeButton(R.string.share_login_no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent rIntent = new Intent(WebActivity.this, LoginActivity.class);
                                rIntent.putExtra(LoginActivity.ACTION, H5GameApplication.get().getLoginStyle() == 1 ? LoginActivity.ACTION_LOGIN_3ICON : LoginActivity.ACTION_LOGIN_THEN_RETURN);
                                // The action extra follows the login style, but the request code
                                // is always ACTION_LOGIN_THEN_RETURN and no share flag is set.
                                startActivityForResult(rIntent, LoginActivity.ACTION_LOGIN_THEN_RETURN);
                            }
                        });
                        otherAccountDialog.setOnCancelListener(new OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without choosing finishes the activity,
                                // because the page needs a login.
                                finish();
                            }
                        });
                    }
                    if (!otherAccountDialog.isShowing()) {
                        otherAccountDialog.show();
                    }
                } else {
                    if (noLoginDialog == null) {
                        noLoginDialog = new DLAlertDialog(WebActivity.this);
                        noLoginDialog.setTitle(R.string.need_login_title);
                        noLoginDialog.setMessage(R.string.need_login_content);
                        noLoginDialog.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent rIntent = new Intent(WebActivity.this, LoginActivity.class);
                                int action = H5GameApplication.get().getLoginStyle() == 1 ? LoginActivity.ACTION_LOGIN_3ICON : LoginActivity.ACTION_LOGIN_THEN_RETURN;
                                rIntent.putExtra(LoginActivity.ACTION, action);
                                startActivityForResult(rIntent, action);
                            }
                        });
                        noLoginDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                noLoginDialog.cancel();
                                finish();
                            }
                        });
                        noLoginDialog.setOnCancelListener(new OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                    if (!noLoginDialog.isShowing()) {
                        noLoginDialog.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UserTO user;
        switch (requestCode) {
            case LoginActivity.ACTION_LOGIN_3ICON:
                // Only RESULT_OK with a saved referUrl reloads the page; any other result finishes
                // the activity. If no user is stored after RESULT_OK, nothing happens.
                if (resultCode == RESULT_OK && !TextUtils.isEmpty(referUrl)) {
                    user = AccountManager.getUser(this);
                    if (user != null) {
                        isLogin = true;
                        mHeader.clear();
                        // Headers are rebuilt so that getHeader picks up the new token, then
                        // referUrl reloads with token parameters.
                        mHeader.putAll(getHeader());
                        mWebView.loadUrl(getUrlWithToken(referUrl), mHeader);
                    }
                } else {
                    finish();
                }
                break;
            case LoginActivity.ACTION_LOGIN_THEN_RETURN:
                if (resultCode == RESULT_OK && !TextUtils.isEmpty(referUrl)) {
                    user = AccountManager.getUser(this);
                    if (user != null) {
                        isLogin = true;
                        mHeader.clear();
                        mHeader.putAll(getHeader());
                        mWebView.loadUrl(getUrlWithToken(referUrl), mHeader);
                    }
                } else {
                    finish();
                }
                break;
            case FILECHOOSER_REQUESTCODE:
                // A cancelled pick gives null, which is still delivered so the WebView's chooser
                // is not left waiting.
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                if (result != null) {
                    String path = FileUtil.getPath(this, result);
                    // The picked content URI is turned into a file path by FileUtil and passed on
                    // as a file URI.
                    result = Uri.fromFile(new File(path));
                }
                // Only one callback is expected to be pending; each is cleared after delivery so
                // the next request starts fresh.
                if (mUploadFile != null) {
                    mUploadFile.onReceiveValue(result);
                    mUploadFile = null;
                } else if (mUploadFileLOLLIPOP != null) {
                    // The array callback takes null to mean nothing was chosen.
                    Uri results[] = null;
                    if (result != null) {
                        results = new Uri[] { result };
                    }
                    mUploadFileLOLLIPOP.onReceiveValue(results);
                    mUploadFileLOLLIPOP = null;
                }
                break;
        }
    }

    private boolean isGame() {
        // Depends on nowURL, so the result changes as the user navigates, while the two extras
        // stay fixed.
        return getIntent().getBooleanExtra(EXTRA_HIDE_STATUSBAR, false) && getIntent().getBooleanExtra(EXTRA_HIDE_ACTIONBAR, false) && ActivityHelper.isH5Game(nowURL);
    }

    private boolean isH5Game() {
        // Reads only the two extras, so the result is fixed for the life of the activity.
        return getIntent().getBooleanExtra(EXTRA_HIDE_STATUSBAR, false) && getIntent().getBooleanExtra(EXTRA_HIDE_ACTIONBAR, false);
    }

    private void setOrientation(String orientation) {
        // Values "1" and "2" select portrait and "0" selects landscape; for example "?direction=0"
        // gives landscape. Any other value, or none, leaves the orientation as it is.
        if (!TextUtils.isEmpty(orientation)) {
            if (orientation.equals("1")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation.equals("0")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation.equals("2")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

        // Reloads on every change to landscape or portrait while isGame holds; other pages keep
        // their state.
        if ((isLandscape || isPortrait) && isGame() && mWebView != null) {
            mWebView.reload();
        }
    }

    private void registerShortcutReceiver() {
        receiver = new ShortcutReceiver();
        IntentFilter filter = new IntentFilter();
        // Listens for the launcher's install-shortcut broadcast so the user sees a confirmation
        // snackbar.
        filter.addAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.registerReceiver(receiver, filter);
    }

    private void unregisterShortcutReceiver() {
        // receiver is never cleared after this, so the check only guards against a receiver that
        // was never registered.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    private class ShortcutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action shows the snackbar, whichever app sent it.
            CommonUtil.showSnackBar(WebActivity.this, getResources().getString(R.string.floatmenu_shortcut_snackbar));
        }
    };
}
