/*
 * Shows the share targets as a list and sends the user on to the screen or helper that handles the
 * tapped one. On create, the starting intent's extras are kept as the share data. The platform
 * list is fetched from ShareSDk, sorted by PlatformsOrderCmp and handed to ShareSDKUIAdapter, and
 * a reference array of platform names is fetched alongside it. A tap maps the row's platform name
 * to a branch by comparing it with fixed positions of that array. Every branch that starts another
 * screen or share call then finishes this activity, except when the wxapi entry class cannot be
 * loaded.
 */
package com.dorrevik.sharesdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.api.CommonAuthStateAPi;
import com.dorrevik.sharesdk.api.MoreShareApi;
import com.dorrevik.sharesdk.authority.AuthPlatformType;
import com.dorrevik.sharesdk.platforms.OrderedPlatForms;
import com.dorrevik.sharesdk.utils.LogUtil;
import com.dorrevik.sharesdk.utils.QQShareHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 分享平台选择界面<br/>
 * 
 */
public class ShareSDKMainUI extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = ShareSDKMainUI.class.getName();
    /**
     * Holds the sorted rows; the adapter is given this same list, so a clicked position indexes
     * straight into it.
     */
    List<OrderedPlatForms> platformslist = null;
    private ListView shareItemList = null;
    private ShareSDKUIAdapter adapter = null;
    /**
     * Extras of the starting intent; they may be null, as the log in onCreate checks, and they are
     * forwarded whole to the next screen.
     */
    private Bundle shareDatas = null;
    /**
     * Reference names from ShareSDk; choosePlatforms relies on the fixed meaning of indices 0 and
     * 3 to 6.
     */
    private String[] platforms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dorrevik_sharesdk_share_mainui_page_layout);

        shareDatas = getIntent().getExtras();
        initialView();

        LogUtil.error(TAG, "share Datas is not null = " + (shareDatas != null ? "true" : "false"));
    }

    private void initialView() {
        initialDatas();
        shareItemList = (ListView) findViewById(R.id.dorrevik_sharesdk_contanier);
        adapter = new ShareSDKUIAdapter(getApplicationContext(), platformslist);
        shareItemList.setAdapter(adapter);
        shareItemList.setOnItemClickListener(this);
    }

    private void initialDatas() {
        if (platformslist != null) {
            platformslist.clear();
        }
        platformslist = ShareSDk.retEachPlatInfor().retDisOrderList();
        // The sort happens in place, so the adapter shows the rows in the comparator's order.
        Collections.sort(platformslist, new PlatformsOrderCmp());

        platforms = ShareSDk.retEachPlatInfor().retPlatformsNodes();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        choosePlatforms(position);
    }

    private void choosePlatforms(final int position) {
        // Only indices 0, 3, 4, 5 and 6 are matched; a name equal to any other entry, such as
        // index 1 or 2, falls through to the last branch and the common share.
        final String platformName = platformslist.get(position).getPlatFormsName();
        AuthPlatformType pType = null;

        if (platformName.equals(platforms[0])) {
            // Only this branch sets pType, so only it goes through jumpCommonShare's authorization
            // check.
            pType = AuthPlatformType.SINAWEIBO;
        } else if (platformName.equals(platforms[3])) {
            // The number passed is the only difference between these two branches; the receiving
            // screen gets it as the "position" extra.
            startMicroShare(0);
        } else if (platformName.equals(platforms[4])) {
            startMicroShare(1);
        } else if (platformName.equals(platforms[5])) {
            // The share content is expected as a Serializable PlatformParams under the key
            // share_object.
            final PlatformParams params = (PlatformParams) shareDatas.getSerializable("share_object");
            QQShareHelper.getInstance(ShareSDKMainUI.this).shareToQQ(params);
            finish();
        } else if (platformName.equals(platforms[6])) {
            final PlatformParams params = (PlatformParams) shareDatas.getSerializable("share_object");
            QQShareHelper.getInstance(ShareSDKMainUI.this).shareToQzone(params);
            finish();
        } else {
            //其他支持第三方平台
            final PlatformParams params = (PlatformParams) shareDatas.getSerializable("share_object");
            MoreShareApi.commonShare(params, ShareSDKMainUI.this);
            finish();
        }

        if (pType != null) {
            jumpCommonShare(pType);
        }

    }

    /***
     * @param sharePlatform 作为 "position" 传给微信分享界面的值
     */
    private void startMicroShare(int sharePlatform) {
        LogUtil.error("yjt", "startMicroShare position = " + sharePlatform);
        // The entry screen is looked up by name under the host app's package, so it resolves only
        // if the app contains that class; on ClassNotFoundException the error is logged and this
        // screen stays open.
        String classPath = this.getApplicationContext().getPackageName() + ".wxapi.WXEntryActivity";
        try {
            Intent jumpIntent = new Intent(this, Class.forName(classPath));
            jumpIntent.putExtra("position", sharePlatform);
            jumpIntent.putExtras(shareDatas);
            startActivity(jumpIntent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            LogUtil.error(TAG, "MicroChat notFoundClass = " + e);
        }
    }

    private void jumpCommonShare(AuthPlatformType pType) {
        Intent jumpIntent = null;
        // An authorized platform goes straight to the share editor; otherwise ShareSDkAuthUI opens
        // with the same extras. Since no just_ask_authority extra is set, that screen moves on to
        // the share editor after a successful authorization.
        if (CommonAuthStateAPi.getInstance(this).isAuthed(pType)) {
            jumpIntent = new Intent(this, ShareSDKCommonUI.class);
            jumpIntent.putExtra("SHARE_PLATFORM_TYPE", pType.toString());
            jumpIntent.putExtras(shareDatas);
        } else {
            jumpIntent = new Intent(this, ShareSDkAuthUI.class);
            jumpIntent.putExtra("SHARE_PLATFORM_TYPE", pType.toString());
            jumpIntent.putExtras(shareDatas);
        }

        startActivity(jumpIntent);
        finish();
    }

    public class PlatformsOrderCmp implements Comparator<OrderedPlatForms> {
        @Override
        public int compare(OrderedPlatForms lhs, OrderedPlatForms rhs) {
            int orderFlag = 0;

            try {
                int lOid = Integer.parseInt(lhs.getOrderId());
                int rOid = Integer.parseInt(rhs.getOrderId());
                // When both order ids are numeric they sort ascending by value, so "2" comes
                // before "10" (2 - 10 = -8), whereas a text comparison would put "10" first.
                orderFlag = lOid - rOid;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // If either id is not a number, the ids are compared as text, and ties are broken
                // by the lower-cased platform name.
                orderFlag = lhs.getOrderId().compareTo(rhs.getOrderId());
                if (orderFlag == 0) {
                    orderFlag = lhs.getPlatFormsName().toLowerCase(Locale.CHINA)
                            .compareTo(rhs.getPlatFormsName().toLowerCase());
                }
            }

            return orderFlag;
        }
    }
}
