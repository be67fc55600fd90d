/*
 * Shows the About screen. onCreate binds the menu rows. onStart compares the installed version
 * code with a stored "NEWER_VERSIONCODE_ONLINE" preference to decide how the update row looks and
 * whether it reacts to clicks. onClick dispatches by view id: the website row opens a browser only
 * if some activity can handle the URL. The WeChat and QQ rows copy text to the clipboard and
 * launch that app, or show a toast when the app is not installed. The menu key is consumed here.
 */
package com.dorrevik.h5game.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.util.AppUtil;
import com.dorrevik.h5game.util.PreferenceUtil;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.util.UpdateUtil;
import com.dorrevik.h5game.util.Utils;
import com.dorrevik.h5game.widget.DiscoveryMenuItem;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "AboutActivity";
    private static final String PACKAGE_WECHAT = "com.tencent.mm";
    private static final String PACKAGE_QQ = "com.tencent.mobileqq";
    private static final String VERNAME = "1.0";
    private Context mContext;
    private TextView mQQGroup1;

    private DiscoveryMenuItem mOfficialIpItem;
    private DiscoveryMenuItem mCheckUpdateItem;
    private DiscoveryMenuItem mWechatItem;

    private int mClickCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about);

        mContext = this;

        mToolbar.setBackgroundColor(getResources().getColor(R.color.about_actionbar_bg));
        mCheckUpdateItem = (DiscoveryMenuItem) findViewById(R.id.about_check_update);
        mOfficialIpItem = (DiscoveryMenuItem) findViewById(R.id.about_official_ip);
        mOfficialIpItem.setOnClickListener(this);
        // The site URL travels as the view's tag and is read back and cast to String in onClick.
        mOfficialIpItem.setTag(getString(R.string.about_digua_url));
        mWechatItem = (DiscoveryMenuItem) findViewById(R.id.about_wechat);
        mWechatItem.setOnClickListener(this);
        mWechatItem.setContent(getString(R.string.about_dorrevik_wechat_number));
        mWechatItem.showArrow(false);
        mQQGroup1 = (TextView) findViewById(R.id.about_qqgroup_1);
        mQQGroup1.setOnClickListener(this);
        // The title shows the version name rather than a fixed string.
        setTitle(H5GameApplication.get().getVersionName());
    }


    @Override
    protected void onStart() {
        super.onStart();

        int myVerCode = AppUtil.getVersionCode(this, getPackageName());
        // The preference defaults to the installed code, so with nothing stored the two are equal
        // and the "latest" branch runs. Example: installed 12 and stored 15 gives 12 < 15, which
        // shows the notice and attaches the click listener; stored 12 shows "latest" with no
        // arrow.
        int versionCode = PreferenceUtil.getInstance(this).getInt("NEWER_VERSIONCODE_ONLINE", myVerCode);

        if(myVerCode < versionCode) {
            mCheckUpdateItem.setContent(getString(R.string.current_version, H5GameApplication.get().getVersionName()));
            mCheckUpdateItem.setNotice(getString(R.string.app_upgrade_new_version));
            // The update row gets a click listener only in this branch.
            mCheckUpdateItem.setOnClickListener(this);
        } else {
            mCheckUpdateItem.setContent(getString(R.string.latest_version, H5GameApplication.get().getVersionName()));
            mCheckUpdateItem.showArrow(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the menu key is consumed here; every other key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                handled = true;
                break;
        }
        return handled ? handled : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 版本更新
            case R.id.about_check_update:
                // A fast repeated tap is ignored, so only one update check starts.
                if (Utils.isFastDoubleClick()) {
                    break;
                }
                UpdateUtil.checkUpdate(this, 500L, true);
                break;
            // 官网
            case R.id.about_official_ip:
                String url = (String) v.getTag();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                // The intent starts only if some activity resolves it; otherwise the tap does
                // nothing.
                if(Utils.isIntentAvailable(this, intent)) {
                    startActivity(intent);
                }
                break;
            // 公众号
            case R.id.about_wechat:
                // getLaunchIntentForPackage returns null when the package is not installed, which
                // selects the toast branch.
                Intent wechat = getPackageManager().getLaunchIntentForPackage(PACKAGE_WECHAT);
                if (null != wechat) {
                    // The number is copied before WeChat is launched, so it is already on the
                    // clipboard when WeChat opens.
                    Utils.copyToClipboard(getString(R.string.about_dorrevik_wechat_number));
                    ToastUtil.getInstance(mContext).makeText(R.string.wechat_has_copy);
                    wechat.setAction(Intent.ACTION_MAIN);
                    wechat.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(wechat);
                } else {
                    ToastUtil.getInstance(mContext).makeText(R.string.wechat_not_install);
                }
                break;
            // QQ群1
            case R.id.about_qqgroup_1:
                // The copied text is whatever the tapped TextView shows, so changing the group
                // number in the layout changes what gets copied.
                TextView view = (TextView)v;
                Intent qqintent = getPackageManager().getLaunchIntentForPackage(PACKAGE_QQ);
                if (null != qqintent) {
                    Utils.copyToClipboard(view.getText().toString());
                    ToastUtil.getInstance(mContext).makeText(R.string.qq_has_copy);
                    qqintent.setAction(Intent.ACTION_MAIN);
                    qqintent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(qqintent);
                } else {
                    ToastUtil.getInstance(mContext).makeText(R.string.qq_not_install);
                }
                break;
        }
    }
}
