/*
 * Lets the signed-in user change their nickname and avatar. onResume fills the name field and
 * round head icon from AccountManager and registers a receiver that redraws the icon on login or
 * avatar broadcasts; onPause unregisters it. Tapping the edit icon shows AvatarPickerPopup, whose
 * two options start AvatarPickerActivity with request codes 10001 or 10002. onActivityResult hands
 * the returned cropped-file path to changeHeadIcon, which uploads it on a worker thread and posts
 * the outcome to the application handler. Tapping finish sends the nickname through changeNickname
 * only when it differs from the stored one; otherwise the screen just closes.
 */
package com.dorrevik.h5game.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.BroadcastConstant;
import com.dorrevik.h5game.constant.UrlHelper;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.util.AppUtil;
import com.dorrevik.h5game.util.BitmapBinder;
import com.dorrevik.h5game.util.CroppedRoundDecorator;
import com.dorrevik.h5game.util.ImageUtil;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.widget.DGImageView;
import com.dorrevik.h5game.widget.DeleteTextWatcher;
import com.dorrevik.h5game.widget.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AccountSettingEditHeadActivity extends BaseActivity implements
        View.OnClickListener {

    private EditText nameEdit;
    private BroadcastReceiver mReceiver;
    private LoadingDialog mProgress;
    /**
     * Holds this activity so the worker-thread runnables can pass a Context to AccountManager
     * without naming the outer class.
     */
    private Context mContext;
    /**
     * A new popup is built on each tap of the edit icon; this field only keeps the latest one.
     */
    private AvatarPickerPopup avatarPickerPopup;

    private DGImageView mHeadIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // setTitle works before setContentView because BaseActivity.onCreate has already inflated
        // the title view; setContentView then places this layout inside BaseActivity's content
        // container.
        setTitle(R.string.account_head_edit_title);
        setContentView(R.layout.account_head_edit);

        mHeadIcon = (DGImageView) findViewById(R.id.head_icon);

        findViewById(R.id.edit_icon).setOnClickListener(this);
        findViewById(R.id.finish).setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.name_edit);
        nameEdit.addTextChangedListener(new DeleteTextWatcher(nameEdit,
                findViewById(R.id.dcn_delete_name)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so the receiver is live only
        // while this screen is in front.
        registerReceiver();
        // Reloaded on every resume, so values changed while the screen was away are shown again.
        nameEdit.setText(AccountManager.getNickname(this));
        mHeadIcon.setImageBitmap(AccountManager.getHeadIcon(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_icon) {
            avatarPickerPopup = new AvatarPickerPopup(this);
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            avatarPickerPopup.showAtLocation(decor, Gravity.BOTTOM, 0, 0);
        } else if (id == R.id.finish) {
            String newNickname = nameEdit.getText().toString();
            // The untrimmed field text is compared with the stored nickname. Unchanged text closes
            // the screen without a request; blank input is rejected later in changeNickname.
            if (!newNickname.equals(AccountManager.getNickname(this))) {
                changeNickname(newNickname);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled pick returns before data is read, so its extras are never touched.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            // Both codes are the ones AvatarPickerPopup.onClick uses for picking from the gallery
            // (10001) and the camera (10002). Either way the picker returns the cropped image path
            // under "CropperPhotoPath".
            case 10001:
            case 10002:
                final String strFile = data.getStringExtra("CropperPhotoPath");
                changeHeadIcon(strFile);
                break;
            default:
                break;
        }
    }

    /**
     * Creates one non-cancelable dialog lazily and reuses it. When it is already showing, a later
     * call only replaces its text.
     */
    private void showProgress(String msg) {
        if (mProgress == null) {
            mProgress = new LoadingDialog(this);
            mProgress.setCancelable(false);
        }
        mProgress.setText(msg);
        if (!mProgress.isShowing()) {
            mProgress.show();
        }
    }

    /**
     * Does nothing when no dialog was ever created or it is already hidden, so every result path
     * can call it unconditionally.
     */
    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * Runs the upload on a plain Thread because Android forbids network calls on the main thread.
     * All view, toast and dialog work is posted back through H5GameApplication.getHandler(). Every
     * path, success or failure, ends in dismissProgress.
     */
    private void changeHeadIcon(final String localPath) {
        final String url = UrlHelper.getUploadAvatarUri();
        showProgress(getResources().getString(
                R.string.account_head_icon_uploading));
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // mid and access_token travel in the query string. The multipart body carries
                    // only the image, as part "file" with type image/jpeg.
                    params.add(new BasicNameValuePair("mid", String
                            .valueOf(AccountManager.getMid(mContext))));
                    params.add(new BasicNameValuePair("access_token",
                            AccountManager.getToken(mContext)));
                    final FileBody fileBody = new FileBody(new File(localPath),
                            "image/jpeg");
                    MultipartEntity entity = new MultipartEntity();
                    entity.addPart("file", fileBody);
                    // URLEncodedUtils.format percent-encodes and joins the pairs, giving for
                    // example url?mid=42&access_token=abc.
                    URI uri = new URI(url + "?"
                            + URLEncodedUtils.format(params, "utf-8"));
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(uri);
                    httpPost.setEntity(entity);
                    HttpResponse resp = httpClient.execute(httpPost);
                    int httpCode = resp.getStatusLine().getStatusCode();
                    // Only HTTP 200 is read. Any other status is thrown as an IOException so the
                    // catch block shows the generic failure toast.
                    if (httpCode == HttpStatus.SC_OK) {
                        InputStream is = resp.getEntity().getContent();
                        // Reads the body in 2048-byte chunks; each chunk becomes a String with the
                        // platform default charset before it is appended.
                        byte[] buffer = new byte[2048];
                        StringBuffer result = new StringBuffer();
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            String chunk = new String(buffer, 0, len);
                            result.append(chunk);
                        }
                        // An empty body counts as a failure and goes to the catch block like any
                        // other error.
                        if (!TextUtils.isEmpty(result)) {
                            final JSONObject obj = new JSONObject(
                                    result.toString());
                            // getInt and getString throw JSONException when a key is missing,
                            // which also lands in the catch. This endpoint's message key is
                            // "errorInfo", while the nickname endpoint uses "msg".
                            final int code = obj.getInt("code");
                            final String msg = obj.getString("errorInfo");
                            H5GameApplication.getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    // The JSON code is checked apart from the HTTP status: 200 is
                                    // success, 403 opens the token error dialog, and anything else
                                    // shows the server message or, when it is empty, the default
                                    // failure text.
                                    if (code == 200) {
                                        // On success the image is read again from the local file
                                        // and round-cropped. It is shown, stored in AccountManager
                                        // and announced with ACTION_AVATAR_CHANGED. This
                                        // activity's own receiver also gets that broadcast and
                                        // redraws the icon from AccountManager.
                                        Bitmap bmp = ImageUtil
                                                .readBitMap(localPath);
                                        bmp = CroppedRoundDecorator
                                                .getCroppedRoundBitmap(bmp);
                                        mHeadIcon.setImageBitmap(bmp);
                                        AccountManager.setHeadIcon(bmp);
                                        // Runs before the broadcast, so anything reloading the
                                        // avatar URL in response does not reuse the old cached
                                        // image.
                                        clearAvatarDiskCache();
                                        Intent intent = new Intent(
                                                BroadcastConstant.ACTION_AVATAR_CHANGED);
                                        sendBroadcast(intent);
                                        ToastUtil.getInstance(
                                                AccountSettingEditHeadActivity.this)
                                                .makeText(
                                                        R.string.account_head_icon_change_success);
                                    } else if (code == 403) {
                                        AppUtil.showTokenErrorDialog(AccountSettingEditHeadActivity.this);
                                    } else {
                                        String tips = TextUtils.isEmpty(msg) ? getString(R.string.account_head_icon_change_fail)
                                                : msg;
                                        ToastUtil.getInstance(
                                                AccountSettingEditHeadActivity.this)
                                                .makeText(tips);
                                    }
                                    dismissProgress();
                                }
                            });
                        } else {
                            throw new IOException("empty reply");
                        }
                    } else {
                        throw new IOException("HTTP " + httpCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    H5GameApplication.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            ToastUtil.getInstance(
                                    AccountSettingEditHeadActivity.this)
                                    .makeText(
                                            R.string.account_head_icon_change_fail);
                            dismissProgress();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Requests the avatar URL for the current mid from the app's ImageLoader, at 200x200 with the
     * CroppedRoundDecorator, and calls clearCache on the container it returns. Both listener
     * callbacks are empty because only that container is used.
     */
    private void clearAvatarDiskCache() {
        ImageLoader imageLoader = BitmapBinder.getImageLoader(this);
        final String avatarUrl = UrlHelper.getAvatarUri(AccountManager
                .getMid(this));
        ImageLoader.ImageContainer imageContainer = imageLoader.get(avatarUrl,
                new ImageLoader.ImageListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    }
                }, 200, 200, CroppedRoundDecorator.getInstance(this));
        imageContainer.clearCache();
    }

    private void changeNickname(final String nickname) {
        // Trimming only drives this check: "   " is refused with a toast and no request, while "
        // Bob " is sent with its spaces kept.
        if (TextUtils.isEmpty(nickname.trim())) {
            ToastUtil.getInstance(this).makeText(
                    R.string.account_nickname_can_not_be_null);
        } else {
            showProgress(getResources().getString(
                    R.string.account_nickname_changing));
            final String url = UrlHelper.getAccountChangeNicknameAndSignatureUri();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("mid", String
                                .valueOf(AccountManager.getMid(mContext))));
                        // This endpoint takes the token under "token", the upload under
                        // "access_token". All three values go in the query string and the POST has
                        // no body.
                        params.add(new BasicNameValuePair("token",
                                AccountManager.getToken(mContext)));
                        params.add(new BasicNameValuePair("nick_name", nickname));
                        HttpClient httpClient = new DefaultHttpClient();
                        URI uri = new URI(url + "?"
                                + URLEncodedUtils.format(params, "utf-8"));
                        HttpPost httpPost = new HttpPost(uri);
                        HttpResponse resp = httpClient.execute(httpPost);
                        int httpCode = resp.getStatusLine().getStatusCode();
                        if (httpCode == HttpStatus.SC_OK) {
                            InputStream is = resp.getEntity().getContent();
                            byte[] buffer = new byte[2048];
                            StringBuffer result = new StringBuffer();
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                String chunk = new String(buffer, 0, len);
                                result.append(chunk);
                            }
                            if (!TextUtils.isEmpty(result)) {
                                final JSONObject obj = new JSONObject(
                                        result.toString());
                                final int code = obj.getInt("code");
                                // Reads "msg" as the error text; a missing key raises
                                // JSONException and falls into the catch.
                                final String msg = obj.getString("msg");

                                H5GameApplication.getHandler().post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                if (code == 200) {
                                                    ToastUtil
                                                            .getInstance(
                                                                    AccountSettingEditHeadActivity.this)
                                                            .makeText(
                                                                    R.string.account_nickname_change_success);
                                                    // The nickname is stored locally only after the
                                                    // server returns code 200. The screen then closes,
                                                    // so the next onResume elsewhere sees the new value.
                                                    AccountManager
                                                            .setNickname(nickname);
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            finish();
                                                        }
                                                    });
                                                } else if (code == 403) {
                                                    AppUtil.showTokenErrorDialog(AccountSettingEditHeadActivity.this);
                                                } else {
                                                    String tips = TextUtils.isEmpty(msg) ? getString(R.string.account_nickname_change_fail)
                                                            : msg;
                                                    ToastUtil
                                                            .getInstance(
                                                                    AccountSettingEditHeadActivity.this)
                                                            .makeText(tips);
                                                }
                                                // Runs in every branch, including success, where
                                                // finish has already been scheduled.
                                                dismissProgress();
                                            }
                                        });
                            } else {
                                throw new IOException("empty reply");
                            }
                        } else {
                            throw new IOException("HTTP " + httpCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        H5GameApplication.getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                ToastUtil.getInstance(
                                        AccountSettingEditHeadActivity.this)
                                        .makeText(
                                                R.string.account_nickname_change_fail);
                                dismissProgress();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void registerReceiver() {
        // The null check prevents a second registration. unregisterReceiver resets the field, so
        // each onResume after an onPause registers a fresh receiver.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Plain action strings, not package-qualified; they must match the strings
                    // used when sending, as with ACTION_AVATAR_CHANGED in changeHeadIcon.
                    if (BroadcastConstant.ACTION_LOGIN_STATE_CHANGED
                            .equals(action)
                            || BroadcastConstant.ACTION_AVATAR_CHANGED
                            .equals(action)) {
                        // When logged in, the icon comes from AccountManager with
                        // account_head_default as fallback; when logged out, the default image is
                        // shown directly.
                        if (mHeadIcon != null) {
                            if (AccountManager.isLogin(context)) {
                                mHeadIcon
                                        .setImageBitmap(AccountManager
                                                .getHeadIcon(context,
                                                        R.mipmap.account_head_default));
                            } else {
                                mHeadIcon
                                        .setImageResource(R.mipmap.account_head_default);
                            }
                        }
                    }
                }

            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(BroadcastConstant.ACTION_LOGIN_STATE_CHANGED);
            filter.addAction(BroadcastConstant.ACTION_AVATAR_CHANGED);
            registerReceiver(mReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered; the null check and reset keep each unregister paired with one register.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Full-screen, focusable popup with a translucent backdrop and the two avatar-source buttons.
     * Its content slides in from the bottom on show and slides out before the window really
     * closes.
     */
    class AvatarPickerPopup extends PopupWindow implements
            View.OnClickListener {
        private View mContentView;
        private View mPickFromLocalView;
        private View mPickFromCameraView;
        private Context mContext;

        AvatarPickerPopup(Context context) {
            super(context);
            mContext = context;
            this.mContentView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.avatar_pick_popup, null);
            mPickFromLocalView = mContentView
                    .findViewById(R.id.tvButtonLocalPhoto);
            mPickFromCameraView = mContentView
                    .findViewById(R.id.tvButtonTakePhoto);
            mPickFromLocalView.setOnClickListener(this);
            mPickFromCameraView.setOnClickListener(this);
            // A tap on the backdrop, outside the buttons, reaches mContentView and closes the
            // popup.
            mContentView.setOnClickListener(this);
            mContentView.findViewById(R.id.cancel).setOnClickListener(this);
            setContentView(this.mContentView);

            // MATCH_PARENT in both directions lets the translucent background cover the whole
            // screen, so taps outside the buttons hit the content view.
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setFocusable(true);
            setAnimationStyle(R.style.popup_style);
            ColorDrawable dw = new ColorDrawable(context.getResources()
                    .getColor(R.color.translucence));
            setBackgroundDrawable(dw);
        }

        /**
         * Animation listener with empty callbacks and an optional position that defaults to -1;
         * dismissPopup subclasses it to act only when the animation ends.
         */
        class DismissAnimationListener implements
                Animation.AnimationListener {
            private int position = -1;

            public DismissAnimationListener() {
            }

            public DismissAnimationListener(int position) {
                this.position = position;
            }

            public int getPosition() {
                return position;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        }

        /**
         * 加入消失动画
         */
        public void dismissPopup() {
            // Fill-after keeps the content at its final slid-out frame, so it does not jump back
            // into view before the window is removed.
            Animation dismissAnim = AnimationUtils.loadAnimation(mContext,
                    R.anim.to_bottom);
            this.mContentView.clearAnimation();
            dismissAnim.setFillAfter(true);
            // When the slide ends, the real PopupWindow.dismiss is posted through a new Handler on
            // the current thread. AvatarPickerPopup.super.dismiss skips the override below, which
            // would otherwise restart the animation and never close.
            dismissAnim.setAnimationListener(new DismissAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            AvatarPickerPopup.super.dismiss();
                        }
                    });
                }
            });
            this.mContentView.setAnimation(dismissAnim);
        }

        /**
         * Every dismissal, including the popup's own click handling, goes through the slide-out
         * animation first.
         */
        @Override
        public void dismiss() {
            dismissPopup();
        }

        @Override
        public void showAsDropDown(View anchor, int xoff, int yoff) {
            super.showAsDropDown(anchor, xoff, yoff);
            startShowAnimation();
        }

        /**
         * The base class shows the window first, then the content starts its from_bottom slide.
         */
        @Override
        public void showAtLocation(View parent, int gravity, int x, int y) {
            super.showAtLocation(parent, gravity, x, y);
            startShowAnimation();
        }

        private void startShowAnimation() {
            mContentView.clearAnimation();
            Animation bottomAnim = AnimationUtils.loadAnimation(mContext, R.anim.from_bottom);
            bottomAnim.setFillAfter(true);
            mContentView.setAnimation(bottomAnim);
        }

        @Override
        public void onClick(View v) {
            // Each click closes the popup before acting. The two picker buttons launch
            // AvatarPickerActivity with PickWay "PICK" and code 10001, or "TAKE" and code 10002,
            // matching onActivityResult.
            dismiss();
            if (v == mPickFromLocalView) {
                final Intent pickLocalPictureIntent = new Intent(AccountSettingEditHeadActivity.this, AvatarPickerActivity.class);
                pickLocalPictureIntent.putExtra("PickWay", "PICK");
                startActivityForResult(pickLocalPictureIntent, 10001);
            } else if (v == mPickFromCameraView) {
                final Intent pickFromCameraIntent = new Intent(AccountSettingEditHeadActivity.this, AvatarPickerActivity.class);
                pickFromCameraIntent.putExtra("PickWay", "TAKE");
                startActivityForResult(pickFromCameraIntent, 10002);
            } else if (v == mContentView || v.getId() == R.id.cancel) {
                dismiss();
            }
        }
    }

}
