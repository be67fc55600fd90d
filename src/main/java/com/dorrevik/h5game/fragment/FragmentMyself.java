/*
 * Shows the "my" page: an account header with the nickname and avatar or a login prompt, and menu
 * entries that open about, settings, online customer service, my gifts and my games. updateView
 * reads the user from AccountManager when the view is built and again on every resume. It sets
 * isLogin, which onClick later uses to choose where the header leads. The gift and game URLs are
 * read from preferences when the view is built. The same values both hide empty entries and give
 * the page that each entry opens. onStart marks the about entry when the stored online version
 * code is newer than the installed one.
 */
package com.dorrevik.h5game.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.accountshare.UserTO;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.Constant;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.ui.AboutActivity;
import com.dorrevik.h5game.ui.AccountSettingActivity;
import com.dorrevik.h5game.ui.LoginActivity;
import com.dorrevik.h5game.ui.SettingActivity;
import com.dorrevik.h5game.util.ActivityHelper;
import com.dorrevik.h5game.util.AppUtil;
import com.dorrevik.h5game.util.BitmapBinder;
import com.dorrevik.h5game.util.PreferenceUtil;
import com.dorrevik.h5game.widget.DGImageView;
import com.dorrevik.h5game.widget.DiscoveryMenuItem;

public class FragmentMyself extends Fragment implements View.OnClickListener {

    private DiscoveryMenuItem btnAbout;
    private DiscoveryMenuItem btnCustomer;
    private DiscoveryMenuItem btnGame;
    private DiscoveryMenuItem btnGift;
    private DiscoveryMenuItem btnSettings;
    private TextView userName;
    private DGImageView icon;
    private UserTO mUser;
    private LinearLayout loginLayout;
    private boolean isLogin;
    private String gameUrl;
    private String giftUrl;
    private View viewGameLine, viewGiftLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With a null root, the layout attributes on the root element of myself_fragment are not
        // resolved against the container, so only its children's sizes take effect.
        View view = inflater.inflate(R.layout.myself_fragment, null);
        // initView must run first, because updateView skips all drawing while userName or icon is
        // null.
        initView(view);
        updateView();
        checkGameAndGift();// 检测我的游戏和礼包按钮的显隐
        return view;
    }

    private void initView(View view) {
        btnAbout = (DiscoveryMenuItem) view.findViewById(R.id.about);
        btnCustomer = (DiscoveryMenuItem) view.findViewById(R.id.customer);
        btnGame = (DiscoveryMenuItem) view.findViewById(R.id.my_game);
        viewGameLine = view.findViewById(R.id.my_game_view);
        btnGift = (DiscoveryMenuItem) view.findViewById(R.id.my_gift);
        viewGiftLine = view.findViewById(R.id.my_gift_view);
        btnSettings = (DiscoveryMenuItem) view.findViewById(R.id.my_settings);
        userName = (TextView) view.findViewById(R.id.iv_name);
        icon = (DGImageView) view.findViewById(R.id.iv_avatar);
        loginLayout = (LinearLayout) view.findViewById(R.id.login_lin);
        loginLayout.setOnClickListener(this);

        btnAbout.setOnClickListener(this);
        btnCustomer.setOnClickListener(this);
        btnGame.setOnClickListener(this);
        btnGift.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
    }

    /**
     * 检测我的游戏和礼包按钮的显隐
     */
    private void checkGameAndGift() {
        // An empty default means a key that was never stored reads as "", which hides that entry;
        // these same two fields are the URLs that onClick opens.
        gameUrl = PreferenceUtil.getInstance(getActivity()).getString(Constant.IS_GAME_URL_EXIST, "");
        giftUrl = PreferenceUtil.getInstance(getActivity()).getString(Constant.IS_GIFT_URL_EXIST, "");
        // Entries are only ever set to GONE here, never back to VISIBLE; a URL that appears later
        // shows only once a new view is inflated.
        if (TextUtils.isEmpty(giftUrl)) {
            btnGift.setVisibility(View.GONE);
            viewGiftLine.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(gameUrl)) {
            btnGame.setVisibility(View.GONE);
            viewGameLine.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        updateView();
        super.onResume();
    }

    /**
     * The null checks let this run without touching views when onCreateView has not run yet or the
     * fragment has lost its context; in that case only mUser and isLogin are refreshed.
     */
    public void updateView() {
        mUser = AccountManager.getUser(getActivity());
        // Logged in means a user exists with a non-zero mid; a stored user whose mid is 0 counts
        // as logged out, yet its icon is still loaded by the block below.
        if (mUser != null && mUser.getMid() != 0l) {
            isLogin = true;
        } else {
            isLogin = false;
        }
        if (userName != null && icon != null && getContext() != null) {
            if (isLogin) {
                userName.setText(mUser.getNickName());
                // Removes the button background that the logged-out branch sets, so the name shows
                // as plain text.
                userName.setBackground(null);
                BitmapBinder.bindRoundPercentImage(getContext(), icon, mUser.getIcon(), 0, 0.5f);
            } else {
                userName.setText(getResources().getString(R.string.login_register));
                userName.setBackgroundResource(R.drawable.shape_btn_normal);
                // For a logged-in user with an icon URL, the avatar is bound above and then bound
                // again after the cache is cleared.
                icon.setImageResource(R.mipmap.account_head_default);
            }
            // 若有头像地址，则更新
            if (mUser != null && !TextUtils.isEmpty(mUser.getIcon())) {
                icon.clearCache();// 每次都清除缓存，重新加载
                BitmapBinder.bindRoundPercentImage(getContext(), icon, mUser.getIcon(), 0, 0.5f);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Ids map to the views registered in initView; each case either starts an activity or
        // opens a web page through ActivityHelper.
        switch (view.getId()) {
            case R.id.about: // 关于
                intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.my_settings: // 设置
                intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.customer:// 在线客服
                ActivityHelper.toWebActivity(getActivity(),
                        getResources().getString(R.string.customer),
                        Constant.CUSTOMER_URL,
                        false, false);
                break;
            case R.id.my_gift:// 我的礼包
                // giftUrl comes from the last checkGameAndGift, and this entry is visible only
                // when that value was non-empty.
                ActivityHelper.toWebActivity(getActivity(), getResources()
                        .getString(R.string.menu_gift),
                        giftUrl, false, false);
                break;
            case R.id.my_game:// 我的游戏
                ActivityHelper.toWebActivity(getActivity(), getResources()
                        .getString(R.string.menu_game),
                        gameUrl, false, false);

                break;
            case R.id.login_lin:// 登陆/设置
                Intent intentLogin;
                // isLogin comes from the most recent updateView, so the target follows the state
                // from the last resume.
                intentLogin = new Intent(getActivity(), isLogin ? AccountSettingActivity.class : LoginActivity.class);
                startActivity(intentLogin);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored online version code defaults to the installed one, so a missing preference
        // gives no notice; for example, installed 12 and stored 13 shows the upgrade text. onStart
        // runs before onResume, and nothing here removes the notice.
        int myVerCode = AppUtil.getVersionCode(getActivity(), getActivity().getPackageName());
        int versionCode = PreferenceUtil.getInstance(getActivity()).getInt(
                Constant.NEWER_VERSIONCODE_ONLINE, myVerCode);
        if (myVerCode < versionCode) {
            btnAbout.setNotice(getString(R.string.app_upgrade_new_version));
            btnAbout.setOnClickListener(this);
        }
    }
}
