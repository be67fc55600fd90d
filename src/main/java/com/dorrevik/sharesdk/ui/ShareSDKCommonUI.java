/*
 * Shows the share editor: prefilled text with a length limit, an optional preview image, and a row
 * of platform icons the user toggles before committing. onCreate reads the platform name and a
 * serializable PlatformParams from the intent, builds the icon row with only the launching
 * platform selected, then fills in the text and image. Picking a platform that is not yet
 * authorized opens ShareSDkAuthUI and selects it when the result reports success. Commit hands the
 * intent extras and the selected list to ShareSDk; if the image is still downloading, it waits
 * behind a dialog and the download handler resumes the share.
 */
package com.dorrevik.sharesdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.sharesdk.PlatformParams;
import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.ShareSDk;
import com.dorrevik.sharesdk.api.CommonAuthStateAPi;
import com.dorrevik.sharesdk.authority.AuthPlatformType;
import com.dorrevik.sharesdk.utils.BitmapHelper;
import com.dorrevik.sharesdk.utils.LogUtil;
import com.dorrevik.sharesdk.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareSDKCommonUI extends Activity implements View.OnClickListener {

    /**
     * Limit in calculateLength units, where ASCII counts as half, so 140 allows up to 280 ASCII
     * characters or 140 wider ones.
     */
    private static final int MAX_COUNT = 140;

    /**
     * Fallback decode size in pixels, used when the preview view has no measured size yet.
     */
    private static final int DEFAULT_IMG_WH = 200;

    private final int UPDATE_IMAGE = 1626;

    private static final int REQUEST_CODE = 110;// 开启跳转ShareSDkAuthUI

    private Dialog mDialog;

    private EditText shareContent = null;

    private LinearLayout shareItemContainer = null;

    private TextView cancelShareBtn = null;

    private TextView commitShareBtn = null;

    private Bundle shareDatas = null;

    private AuthPlatformType mCurrentPlatform;

    private ImageView mShareImage;

    private PlatformParams mParams;

    /**
     * Icon whose platform is waiting on the auth screen; onActivityResult restyles this view, so
     * only one auth request is tracked at a time.
     */
    private View authorityView = null;

    private List<AuthPlatformType> mAllPlatform = new ArrayList<AuthPlatformType>();

    /**
     * Platforms to share to, in the order picked; created in initSelectPlatforms, which must run
     * before any icon or commit click.
     */
    private List<AuthPlatformType> selectedPlatforms;

    private int[] shareState =
        new int[]
            { R.drawable.dorrevik_sharesdk_share_common_sina_weibo_n,
                R.drawable.dorrevik_sharesdk_share_common_sina_weibo_s,
                R.drawable.dorrevik_sharesdk_share_common_tencent_weibo_n,
                R.drawable.dorrevik_sharesdk_share_common_tencent_weibo_s,
                R.drawable.dorrevik_sharesdk_share_common_renren_n,
                R.drawable.dorrevik_sharesdk_share_common_renren_s };

    /**
     * One listener is shared by all platform icons; the platform is told apart by the view's tag.
     */
    private View.OnClickListener shareIconOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            shareFactory(v);
        }
    };

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dorrevik_sharesdk_share_common_layout);

        // valueOf throws if the extra is missing or is not the name of an AuthPlatformType
        // constant.
        String authPlatformName = getIntent().getStringExtra("SHARE_PLATFORM_TYPE");
        mCurrentPlatform = AuthPlatformType.valueOf(authPlatformName);
        shareDatas = getIntent().getExtras();

        // Views must be looked up first, since both following steps write into them.
        initialView();
        initSelectPlatforms();
        initialDatas();
    }

    private void initialView() {
        shareContent = (EditText) this.findViewById(R.id.dorrevik_sharesdk_sharecontent);
        shareItemContainer = (LinearLayout) this.findViewById(R.id.dorrevik_sharesdk_container);
        cancelShareBtn = (TextView) this.findViewById(R.id.dorrevik_sharesdk_cancel_share);
        commitShareBtn = (TextView) this.findViewById(R.id.dorrevik_sharesdk_commit_share);
        mShareImage = (ImageView) findViewById(R.id.share_image);
        cancelShareBtn.setOnClickListener(this);
        commitShareBtn.setOnClickListener(this);
    }

    private void initialDatas() {
        mParams = (PlatformParams) shareDatas.getSerializable("share_object");
        String shareText =
            mParams.getShareTitle() + mParams.getShareWxLinkUrl()
                + getString(R.string.dorrevik_sharesdk_sina_title_tag);

        shareContent.setText(shareText);
        shareContent.setSelection(shareText.length());
        shareContent.addTextChangedListener(mTextWatcher);
        // setText ran before the watcher was attached, so overlong prefilled text is not trimmed
        // yet; appending a space fires mTextWatcher, which cuts the text back to MAX_COUNT.
        if (calculateLength(shareText) > MAX_COUNT) {
            shareContent.append(" ");
        }
        String filePath = mParams.getShareimagePath();
        // For Sina, a Sina-specific image wins over the general one only if its file exists, and
        // it is written back into mParams so share() sends the same file.
        if (mCurrentPlatform == AuthPlatformType.SINAWEIBO
            && !TextUtils.isEmpty(mParams.getShareSinaImgPath())) {
            String sinaPath = mParams.getShareSinaImgPath();
            File file = new File(sinaPath);
            if (file.exists()) {
                filePath = sinaPath;
                mParams.setShareimagePath(sinaPath);
            }
        }
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {

            int width;
            int height;
            // During onCreate the view has not been measured, so both sizes are 0 and the
            // 200-pixel default applies.
            width = mShareImage.getWidth();
            height = mShareImage.getHeight();
            if (width == 0 || height == 0) {
                width = DEFAULT_IMG_WH;
                height = DEFAULT_IMG_WH;
            }
            mShareImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromFile(filePath, width,
                height));
        } else {
            // With no local file, fall back to downloading the URL; with neither, hide the
            // preview, which lets share() proceed without an image.
            final String imageUrl = mParams.getShareimageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                downloadImage(imageUrl);
            } else {
                mShareImage.setVisibility(View.GONE);
            }
        }
    }

    private void downloadImage(final String imageUrl) {
        LogUtil.error("sharesdk", " downloadImage imageUrl " + imageUrl);
        // Built on the thread that calls downloadImage (the main thread from onCreate), so
        // handleMessage runs there and may touch views.
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Drops results that arrive once the activity is finishing.
                    if (msg.what == UPDATE_IMAGE && !isFinishing() && mShareImage != null) {
                        // No file: the download failed and the share goes without the picture.
                        String filePath = msg.obj == null ? null : msg.obj.toString();
                        if (filePath == null) {
                            mShareImage.setVisibility(View.GONE);
                        } else {
                            mParams.setShareimagePath(filePath);
                        }
                        // A showing dialog means commit was pressed while waiting, so dismiss it
                        // and call share again; it now passes because either the path is set or
                        // the preview is hidden.
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                            share();
                        } else if (filePath != null) {
                            int width, height;
                            width = mShareImage.getWidth();
                            height = mShareImage.getHeight();
                            if (width == 0 || height == 0) {
                                width = DEFAULT_IMG_WH;
                                height = DEFAULT_IMG_WH;
                            }
                            mShareImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromFile(
                                filePath, width, height));
                        }
                    }
                };
            };
        }
        // The download runs off the main thread and reports back through mHandler, with obj
        // holding the file path, or null when no file came back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filePath = BitmapHelper.downloadImage(ShareSDKCommonUI.this, imageUrl);
                if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                    mHandler.obtainMessage(UPDATE_IMAGE, filePath).sendToTarget();
                } else {
                    mHandler.obtainMessage(UPDATE_IMAGE).sendToTarget();
                }
            }
        }).start();
    }

    private void initSelectPlatforms() {
        // 设置选项
        selectedPlatforms = new ArrayList<AuthPlatformType>();

        for (AuthPlatformType platformType : AuthPlatformType.values()) {
            // Only constants with both a normal and a selected icon get a view; the launching
            // platform starts selected without an authorization check.
            if (platformType.getNormalResId() > 0 && platformType.getSelectResId() > 0) {
                mAllPlatform.add(platformType);
                ImageView imageView = new ImageView(getApplicationContext());
                if (platformType == mCurrentPlatform) {
                    selectedPlatforms.add(platformType);
                    imageView.setBackgroundResource(platformType.getSelectResId());
                } else {
                    imageView.setBackgroundResource(platformType.getNormalResId());

                }
                LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels, not density-scaled.
                lp.setMargins(20, 0, 20, 0);

                imageView.setLayoutParams(lp);
                // shareFactory reads this tag to know which platform the icon stands for.
                imageView.setTag(platformType);
                imageView.setClickable(true);
                imageView.setOnClickListener(shareIconOnClickListener);
                shareItemContainer.addView(imageView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int clickID = v.getId();
        if (clickID == R.id.dorrevik_sharesdk_cancel_share) {
            ToastUtil.getInstance(getApplicationContext()).makeText(
                R.string.dorrevik_sharesdk_touch_cancel_share);
            onBackPressed();
        } else if (clickID == R.id.dorrevik_sharesdk_commit_share) {
            // An empty selection only shows a toast and keeps the editor open.
            if (selectedPlatforms.isEmpty()) {
                ToastUtil.getInstance(getApplicationContext()).makeText(
                    R.string.dorrevik_sharesdk_without_platforms);
            } else {
                share();
            }
        }
    }

    private void share() {
        // Goes ahead when an image path is known or the preview is hidden (no image, or the
        // download failed); otherwise the image is still downloading, so it shows the dialog and
        // waits for the handler to call share again.
        if (!TextUtils.isEmpty(mParams.getShareimagePath()) || mShareImage.getVisibility() != View.VISIBLE) {
            String shareText = shareContent.getText().toString();
            // Empty text is replaced by a default comment plus a link, so a share is never sent
            // with blank content.
            if (TextUtils.isEmpty(shareText)) {
                shareText = getString(R.string.dorrevik_sharesdk_default_comment) + "http://app.share.example";
            }
            mParams.setShareContent(shareText);
            // Passes the original extras bundle and the current selection, then closes the editor
            // right after handing off.
            ShareSDk.retOverAllPlatformsInstance().platformShare(shareDatas, selectedPlatforms);
            finish();
        } else {
            showProgressDialog();
        }
    }

    private void showProgressDialog() {
        if (mDialog == null) {
            // Created once and reused; back can cancel it, but touching outside cannot.
            mDialog = new WaitingDialog(this);
            mDialog.setContentView(R.layout.sharesdk_waiting_progress);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    private void shareFactory(View currentChild) {
        AuthPlatformType platformType = (AuthPlatformType) currentChild.getTag();
        // Tapping a selected icon deselects it at once; tapping an unselected one goes through the
        // authorization check first.
        if (selectedPlatforms.contains(platformType)) {
            selectedPlatforms.remove(platformType);
            currentChild.setBackgroundResource(platformType.getNormalResId());
        } else {
            askShareAuthority(currentChild, platformType);
        }
    }

    /**
     * 
     * @param selectedView 选中的View
     * @param platformType 平台
     */
    private void askShareAuthority(View selectedView, AuthPlatformType platformType) {
        // Already authorized: select immediately. Otherwise remember the icon so onActivityResult
        // can restyle it once the auth screen returns.
        if (CommonAuthStateAPi.getInstance(this).isAuthed(platformType)) {
            selectedView.setBackgroundResource(platformType.getSelectResId());
            selectedPlatforms.add(platformType);
        } else {
            authorityView = selectedView;
            askAuthority(platformType);
        }
    }

    /**
     * 
     * @param pType 平台
     */
    private void askAuthority(AuthPlatformType pType) {
        Intent jumpIntent = new Intent(this, ShareSDkAuthUI.class);
        jumpIntent.putExtra("just_ask_authority", false);
        jumpIntent.putExtras(shareDatas);
        // Set after putExtras because shareDatas already carries the launching platform under this
        // key, and this later put replaces it with pType.
        jumpIntent.putExtra("SHARE_PLATFORM_TYPE", pType.toString());
        startActivityForResult(jumpIntent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for this request code is handled; a cancelled auth screen leaves the
        // icon as it was, which is still unselected.
        if (RESULT_OK == resultCode) {
            if (REQUEST_CODE == requestCode) {
                boolean isSuccess =
                    data.getBooleanExtra("just_ret_autority_result", false);
                String authPlatformName = data.getStringExtra("SHARE_PLATFORM_TYPE");
                // The platform is taken from the result extras, not from authorityView's tag.
                AuthPlatformType platformType = AuthPlatformType.valueOf(authPlatformName);
                if (isSuccess) {
                    selectedPlatforms.add(platformType);
                    authorityView.setBackgroundResource(platformType.getSelectResId());
                } else {
                    authorityView.setBackgroundResource(platformType.getNormalResId());
                }
            }
        }
    }

    /**
     * Counts characters 1 to 126 as half and anything else, including non-ASCII such as CJK, as
     * one. For example, "ab" plus one CJK character gives 0.5 + 0.5 + 1 = 2. Math.round rounds
     * halves up, so "abc" gives 1.5, which becomes 2.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int charCode = c.charAt(i);
            if (charCode > 0 && charCode < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return Math.round(len);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        private int editStart;

        private int editEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The cursor position is read first so the trimming below removes text just before it,
            // where the user was typing.
            editStart = shareContent.getSelectionStart();
            editEnd = shareContent.getSelectionEnd();
            // The watcher is detached during the deletes so its own edits do not re-enter
            // afterTextChanged.
            shareContent.removeTextChangedListener(mTextWatcher);
            // Each pass removes the character before the cursor and moves the cursor back one. For
            // example, typing two ASCII characters at the end of text already counting 140 gives
            // 141, so one pass removes the last one and the count returns to 140.
            while (calculateLength(s.toString()) > MAX_COUNT) {
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // The cursor is put back at the point where deleting stopped, and the watcher is
            // reattached so later typing is limited again.
            shareContent.setSelection(editStart);
            shareContent.addTextChangedListener(mTextWatcher);
        };
    };
}
