/*
 * Runs a two-step phone registration screen. The user enters a phone number, an SMS code and a
 * password, may then pass through a real-name step, and the activity sends everything as HTTP GET
 * requests on worker threads. Results are posted back through the application's handler, where the
 * UI is updated. On create, a real-name configuration request decides whether the next-step button
 * (leading to the name and ID card layout) or the direct register button is shown, and whether a
 * skip menu can appear. Getting a code first checks the phone and only then requests the SMS. A
 * successful registration fills mUser, fetches the profile, stores the user in AccountManager and
 * finishes with RESULT_OK.
 */
package com.dorrevik.h5game.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.accountshare.Member;
import com.dorrevik.accountshare.UriHelper;
import com.dorrevik.accountshare.UserTO;
import com.dorrevik.accountshare.core.Util;
import com.dorrevik.db.DatabaseUtil;
import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.UrlHelper;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.login.GetCodeCountdown;
import com.dorrevik.h5game.util.Utils;
import com.dorrevik.h5game.verify.VerifyDialog;
import com.dorrevik.h5game.widget.DeleteTextWatcher;
import com.dorrevik.h5game.widget.LoadingDialog;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 注册
 */
@SuppressWarnings("deprecation")
public class RegisterActivity extends BaseActivity
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  /**
   * Root of the phone form: the phone-step widgets are looked up inside it, and switchView
   * compares against it to choose the title.
   */
  private View contentRegisterByPhone;
  private EditText registerByPhonePhone_et;// 手机号
  private EditText registerByPhoneCode_et;// 验证码
  private EditText registerByPhonePwd;// 密码
  private TextView registerByPhoneGetCode_tv;// 获取短信验证码
  /**
   * Register button: clicks call registerByPhone(true), and its visibility is toggled both by the
   * step switches and by the real-name configuration reply.
   */
  private View registerByPhoneButton_v;

  /**
   * Created lazily by showProgress and reused for every request; it is made non-cancelable, so it
   * stays up until a posted runnable dismisses it.
   */
  private LoadingDialog mProgress;
  private CheckBox showPhonePassword_cb;
  /**
   * The content view switchView last showed; it is null until the first switchView call in
   * onCreate, which therefore takes the branch without animation.
   */
  private View mCurrentContent;

  private EditText etRealName, etIdCard; //真实姓名, 身份证
  /**
   * Both layouts fill the same area and only one is visible at a time; toNextStepLayout and
   * toFirstStepLayout swap them.
   */
  private View idCardLayout, phoneLayout; //实名制布局, 手机布局
  private View btnNextStep; //下一步按钮
  private CheckBox agreement_chk;

  /**
   * Set true only by toNextStepLayout and false only by toFirstStepLayout; onCreateOptionsMenu and
   * onBackPressed read it.
   */
  private boolean mInIdCardLayout; //是否在实名制布局
  /**
   * Only ever set true, when the configuration reports status 2; nothing resets it.
   */
  private boolean showSkipOverMenu; //是否显示跳过menu
  /**
   * Written on the configuration worker thread and false until that reply arrives, so a register
   * click before then skips the name and ID card checks.
   */
  private boolean requireIdCard; //是否需要绑定身份证，由实名制配置决定
  private Context mContext;
  private String mVcode;
  /**
   * Created on the registration worker thread only when the server answers code 200, then
   * completed by getUserInfo and onGetUserInfoSuccess; null before that.
   */
  private UserTO mUser;

  private VerifyDialog verifyDialog;

  boolean isReady = false;
  boolean isFailed = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before initViews, because every findViewById there resolves against this layout.
    setContentView(R.layout.dcn_register_main);
    mContext = this;

    initViews();
    // mCurrentContent is still null here, so switchView only records and shows the phone form.
    switchView(contentRegisterByPhone);//默认显示手机注册

    // Asynchronous; until the reply is handled, button visibility follows the layout's defaults.
    getRealNameConfig();
  }

  /**
   * 手机号注册页头部右侧的菜单
   * @param menu
   * @return
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // invalidateOptionsMenu after each step switch rebuilds the menu, so the skip item exists only
    // on the real-name step and only when the configuration allowed skipping.
    if (mInIdCardLayout && showSkipOverMenu) {
      getMenuInflater().inflate(R.menu.menu_skip_over, menu);
    }
    // Returning true keeps the menu shown even when nothing was inflated.
    return true;
  }

  /**
   * 手机号注册页头部右侧的菜单的点击监听
   * @param item
   * @return
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    if (item.getItemId() == R.id.menu_skip_over) {
      // Skipping passes false, which bypasses the name and ID card checks but still sends whatever
      // those fields hold, possibly empty strings.
      registerByPhone(false);
      result = true;
    }
    // Items other than skip return false and are not handled here.
    return result;
  }

  private void initViews() {
    // register by phone
    contentRegisterByPhone = findViewById(R.id.dcn_content_register_by_phone);
    // Each DeleteTextWatcher is paired with its field and the clear-button view next to it.
    registerByPhonePhone_et = (EditText) contentRegisterByPhone.findViewById(R.id.dcn_phone_number);
    registerByPhonePhone_et.addTextChangedListener(
        new DeleteTextWatcher(registerByPhonePhone_et,
                              contentRegisterByPhone.findViewById(R.id.dcn_delete_phone_number)));
    // The verification-code field is found by the id dcn_password; the real password field is
    // et_pwd below.
    registerByPhoneCode_et = (EditText) contentRegisterByPhone.findViewById(R.id.dcn_password);
    registerByPhoneCode_et.addTextChangedListener(
        new DeleteTextWatcher(registerByPhoneCode_et,
                              contentRegisterByPhone.findViewById(R.id.dcn_delete_code)));
    registerByPhoneGetCode_tv =
        (TextView) contentRegisterByPhone.findViewById(R.id.dcn_get_password);
    registerByPhoneGetCode_tv.setOnClickListener(this);
    registerByPhoneButton_v = contentRegisterByPhone.findViewById(R.id.dcn_complete);
    registerByPhoneButton_v.setOnClickListener(this);
    showPhonePassword_cb =
        (CheckBox) contentRegisterByPhone.findViewById(R.id.dcn_show_phone_password);
    showPhonePassword_cb.setOnCheckedChangeListener(this);
    registerByPhonePwd = (EditText) contentRegisterByPhone.findViewById(R.id.et_pwd);
    registerByPhonePwd.addTextChangedListener(
        new DeleteTextWatcher(registerByPhonePwd,
                              contentRegisterByPhone.findViewById(R.id.dcn_delete_phone_password)));

    //fill user id card
    phoneLayout = findViewById(R.id.ll_phone);
    // These views are looked up on the whole activity, not inside contentRegisterByPhone.
    idCardLayout = findViewById(R.id.ll_id_card);

    etRealName = (EditText) findViewById(R.id.et_real_name);
    etIdCard = (EditText) findViewById(R.id.et_id_card);
    btnNextStep = findViewById(R.id.dcn_next_step);
    btnNextStep.setOnClickListener(this);
    agreement_chk = (CheckBox) findViewById(R.id.chk_agreement);
    // Must run after agreement_chk is assigned above.
    setAgreementText();
  }

  private void setAgreementText() {
    // Without LinkMovementMethod, touches on the spans inside the checkbox text would never reach
    // their onClick.
    agreement_chk.setMovementMethod(LinkMovementMethod.getInstance());
    // The cast relies on Html.fromHtml returning a SpannableStringBuilder, which lets the spans be
    // swapped in place below.
    SpannableStringBuilder ssb =
        (SpannableStringBuilder) Html.fromHtml(getString(R.string.dcn_register_agreement));
    // Every link in the agreement text is replaced by a CustomURLSpan over the same start and end,
    // so a tap goes to onURLSpanClickListener instead of the default URL handling.
    URLSpan[] urlspans = ssb.getSpans(0, ssb.length(), URLSpan.class);
    for (URLSpan span : urlspans) {
      int start = ssb.getSpanStart(span);
      int end = ssb.getSpanEnd(span);
      ssb.removeSpan(span);
      URLSpan customSpan = new CustomURLSpan(span.getURL(), onURLSpanClickListener);
      // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either edge.
      ssb.setSpan(customSpan, start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    agreement_chk.setText(ssb);
  }

  /**
   * Whatever link was tapped, this opens WebActivity on one fixed agreement page, titled with the
   * register title string.
   */
  private OnURLSpanClickListener onURLSpanClickListener = new OnURLSpanClickListener() {

    @Override
    public void onSpanClick(String url) {
      // After 200 ms the checkbox is forced checked, so opening the agreement counts as accepting
      // it; the delay lets the current click finish first.
      agreement_chk.postDelayed(new Runnable() {

        @Override
        public void run() {
          agreement_chk.setChecked(true);
        }
      }, 200);
      Intent intent = new Intent(mContext, WebActivity.class);
      intent.putExtra(WebActivity.EXTRA_TITLE,
                      getResources().getString(R.string.dcn_register_title));
      intent.putExtra(WebActivity.EXTRA_URL, "https://oauth.register.example/auth/protocol/app.html");
      startActivity(intent);
    }
  };

  /**
   * Shows a content view. The first call just makes it visible; later calls with a different view
   * hide the keyboard, slide the old view out to the left and the new one in from the right.
   */
  public void switchView(View contentView) {
    if (contentView == contentRegisterByPhone) {
      // Only the phone form sets a title here; the menu depends on the step layout instead.
      setTitle(R.string.dcn_register_by_phone);
      //头部右侧菜单通过判断布局来设置是否显示
    }

    // Passing the view that is already current falls into the else branch and only sets it visible
    // again.
    if (mCurrentContent != null && mCurrentContent != contentView) {
      // hide soft input
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      // The window may have no focused view; the keyboard is hidden only when it is active and a
      // focused view supplies the token.
      if (imm.isActive() && getWindow().getCurrentFocus() != null) {
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
      }

      mCurrentContent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dcn_to_left));
      mCurrentContent.setVisibility(View.GONE);

      contentView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dcn_from_right));
      contentView.setVisibility(View.VISIBLE);

      mCurrentContent = contentView;
    } else {
      mCurrentContent = contentView;
      contentView.setVisibility(View.VISIBLE);
    }

  }

  @Override
  public void onClick(View v) {
    // Getting a code does not request the SMS directly: checkAccountValid with account type "2"
    // runs first and calls registerByPhoneGetVerificationCode only on code 200.
    if (v == registerByPhoneGetCode_tv) {
      checkAccountValid("2");
    } else if (v == registerByPhoneButton_v) {
      // true means the name and ID card checks apply when the configuration requires them.
      registerByPhone(true);
    } else if (v == btnNextStep) {
      // Validates the phone step and, if it passes, swaps to the real-name layout.
      toNextStepLayout();
    }
  }

  /**
   * 设置为第一布局（手机号获取验证码布局）
   */
  private void toFirstStepLayout() {
    //同样的代码在toNextStepLayout中已经解释过
    idCardLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dcn_to_right));
    // Mirror of toNextStepLayout: the ID layout slides out to the right and the phone layout comes
    // in from the left.
    idCardLayout.setVisibility(View.GONE);

    phoneLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dcn_from_left));
    phoneLayout.setVisibility(View.VISIBLE);

    //注册按钮消失
    registerByPhoneButton_v.setVisibility(View.GONE);

    //显示下一步按钮
    btnNextStep.setVisibility(View.VISIBLE);

    //显示同意协议选择框
    agreement_chk.setVisibility(View.VISIBLE);

    // Restores the phone title and clears the flag, so the rebuilt menu drops the skip item and
    // back leaves the screen again.
    setTitle(R.string.dcn_register_by_phone);
    mInIdCardLayout = false;

    //触发菜单的更新
    invalidateOptionsMenu();
  }

  /**
   * 跳转到实名制布局
   */
  private void toNextStepLayout() {
    // Checks the agreement, then the network, then the same phone, code and password rules
    // registerByPhone applies, so the real-name step is reached only with input the final submit
    // would accept.
    if (!agreement_chk.isChecked()) {
      Util.showToast(mContext, getString(R.string.dcn_register_agreement_toast));
      return;
    }

    if (!Util.checkNet(mContext)) {
      return;
    }

    String phoneNum = registerByPhonePhone_et.getText().toString();
    if (TextUtils.isEmpty(phoneNum) || !Util.isPhone(phoneNum)) {
      Util.showToastLong(mContext, mContext.getString(R.string.dcn_wrong_phone_num_warning));
      return;
    }

    String verifyCode = registerByPhoneCode_et.getText().toString();
    if (TextUtils.isEmpty(verifyCode)) {
      Util.showToast(mContext, mContext.getString(R.string.dcn_no_code_warning));
      return;
    }

    // Exactly six ASCII digits: "123456" passes, while "12345" or "12a456" show the wrong-code
    // toast.
    if (!verifyCode.matches("^[0-9]{6}$")) {
      Util.showToastLong(mContext, mContext.getString(R.string.dcn_wrong_code_warning));
      return;
    }

    // Trimmed before measuring: "  abc12 " becomes "abc12", length 5, and is rejected.
    String password = this.registerByPhonePwd.getText().toString().trim();
    if (password.length() < 6) {
      Util.showToastLong(mContext, mContext.getString(R.string.dcn_password_length_warning));
      return;
    }

    //隐藏软键盘
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // getCurrentFocus may be null, so the keyboard is hidden only when a focused view exists.
    if (imm.isActive() && getWindow().getCurrentFocus() != null) {
      imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
                                  InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //因为布局是被相同的手机布局覆盖, 所以页面的切换就 移动手机布局消失, 显示实名制布局
    //伴随切换动画
    phoneLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dcn_to_left));
    // The two layouts overlap, so hiding the phone layout is what reveals the ID layout; after
    // this the register button replaces next-step and the agreement box is hidden.
    phoneLayout.setVisibility(View.GONE);
    idCardLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.dcn_from_right));
    idCardLayout.setVisibility(View.VISIBLE);

    //输入信息注册按钮显示，
    registerByPhoneButton_v.setVisibility(View.VISIBLE);

    //下一步按钮
    btnNextStep.setVisibility(View.GONE);

    //同意厂商协议
    agreement_chk.setVisibility(View.GONE);

    //更新标题
    setTitle(R.string.dcn_register_id_card_title);

    //标记显示实名制布局
    mInIdCardLayout = true;

    //更新菜单
    invalidateOptionsMenu();
  }

  /**
   * 点击获取验证码按钮
   */
  private void registerByPhoneGetVerificationCode() {
    // Util.isFastDoubleClick drops repeated taps; this runs only from checkAccountValid's success
    // callback.
    if (!Util.checkNet(mContext) || Util.isFastDoubleClick()) {
      return;
    }

    // The phone number is read and checked again, now with separate toasts for empty and malformed
    // input.
    String phoneNum = registerByPhonePhone_et.getText().toString();
    if (TextUtils.isEmpty(phoneNum)) {
      Util.showToast(mContext, mContext.getString(R.string.dcn_no_phone_num_warning));
      return;
    }
    if (!Util.isPhone(phoneNum)) {
      Util.showToast(mContext, mContext.getString(R.string.dcn_wrong_phone_num_warning));
      return;
    }

    // Every path of the worker thread posts dismissProgress, so the dialog closes on success,
    // server error and exception alike.
    showProgress(mContext.getString(R.string.dcn_sending_code_progress));


    // These device and app values go both into the signature and, through appendCommonParams, into
    // the query string.
    final String version = H5GameApplication.get().getVersionCode();//游戏的版本号
    final String cid = Utils.getChn(mContext);//渠道
    final String ss = H5GameApplication.get().getSS();//		屏幕尺寸
    final String pf = "1";
    final String appid = "6566";
    final String sov = DatabaseUtil.getVersion();//android系统版本号
    final String di = DatabaseUtil.getDeviceInfo(mContext);
    final String sinfo = DatabaseUtil.getSinfo(mContext);
    // The signature covers the common values, the phone and SMS_TYPE_REGISTER, and is embedded in
    // the SMS URI.
    String parsig = DatabaseUtil.signParam(version, cid, ss, pf, appid, sov, di, sinfo, phoneNum,
                                           SMS_TYPE_REGISTER);
    String smsUri = UriHelper.getRegisterSMSUri(phoneNum, parsig);
    Uri.Builder builder = Uri.parse(smsUri).buildUpon();
    UriHelper.appendCommonParams(mContext, builder, cid, version, ss);
    final String url = builder.toString();

    // Network calls run on a new thread with their own DefaultHttpClient; the result reaches the
    // UI only through the posted runnables.
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          HttpClient client = new DefaultHttpClient();
          HttpGet get = new HttpGet(url);

          HttpResponse response = client.execute(get);
          // A non-200 status is turned into an IOException, so it shares the catch block with
          // network and JSON errors and shows the generic send-failed toast.
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStream in = response.getEntity().getContent();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] out = new byte[2048];
            int len;
            // Reads the whole body into memory in 2048-byte chunks until read returns -1.
            while ((len = in.read(out)) != -1) {
              buffer.write(out, 0, len);
            }
            // An empty body is also treated as a failure.
            if (buffer.size() > 0) {
              JSONObject object;
              // getInt and getString throw when code or msg is missing, which also lands in the
              // catch block.
              object = new JSONObject(buffer.toString("UTF-8"));
              final int code = object.getInt("code");
              final String msg = object.getString("msg");
              H5GameApplication.getHandler().post(new Runnable() {

                @Override
                public void run() {
                  dismissProgress();
                  if (code == 200) {
                    Util.showToast(mContext, mContext.getString(R.string.dcn_send_code_success));
                    // The countdown on the get-code text view starts only after the server reports
                    // 200.
                    new GetCodeCountdown(RegisterActivity.this, registerByPhoneGetCode_tv).start();
                  } else {
                    // The server's message is shown when non-empty; otherwise the generic
                    // send-failed text is used.
                    if (!TextUtils.isEmpty(msg)) {
                      Util.showToast(mContext, msg);
                    } else {
                      Util.showToast(mContext, mContext.getString(R.string.dcn_send_code_failed));
                    }
                  }
                }
              });
            } else {
              throw new IOException("empty reply");
            }

          } else {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Common failure path: closes the dialog and shows the send-failed toast.
          H5GameApplication.get().getHandler().post(new Runnable() {

            @Override
            public void run() {
              dismissProgress();
              Util.showToast(mContext, mContext.getString(R.string.dcn_send_code_failed));

            }
          });
        }

      }
    }).start();
  }


  /**
   * Passed to signParam for the SMS request.
   */
  private static final String SMS_TYPE_REGISTER = "1";

  /**
   *
   * @param idCardStep 是身份证认证步，用于标记是不是在设置身份证那里
   */
  private void registerByPhone(boolean idCardStep) {

    if (!Util.checkNet(mContext)) {// 先判断网络连接
      return;
    }
    String phoneNum = this.registerByPhonePhone_et.getText().toString();
    if (TextUtils.isEmpty(phoneNum) || !Util.isPhone(phoneNum)) {
      Util.showToastLong(mContext, mContext.getString(R.string.dcn_wrong_phone_num_warning));
      return;
    }
    String verifyCode = this.registerByPhoneCode_et.getText().toString();
    if (TextUtils.isEmpty(verifyCode)) {
      Util.showToast(mContext, mContext.getString(R.string.dcn_no_code_warning));
      return;
    }
    if (!verifyCode.matches("^[0-9]{6}$")) {
      Util.showToastLong(mContext, mContext.getString(R.string.dcn_wrong_code_warning));
      return;
    }
    String password = this.registerByPhonePwd.getText().toString().trim();
    if (password.length() < 6) {
      Util.showToastLong(mContext, mContext.getString(R.string.dcn_password_length_warning));
      return;
    }

    String realName = etRealName.getText().toString();
    // Name and ID card are enforced only when both idCardStep and requireIdCard hold; skipping
    // with empty fields passes and sends empty realName and IdCard.
    if (idCardStep && requireIdCard && TextUtils.isEmpty(realName)) {
      Util.showToast(mContext, getString(R.string.dcn_register_real_name_hint));
      return;
    }
    String idCard = etIdCard.getText().toString();
    if (idCardStep && requireIdCard && (TextUtils.isEmpty(idCard) || !Utils.isIdCard(idCard))) {
      Util.showToast(mContext, getString(R.string.dcn_register_id_card_toast));
      return;
    }

    // Checked last; on the real-name step the checkbox is hidden but keeps the state set on the
    // phone step.
    if (!agreement_chk.isChecked()) {
      Util.showToast(mContext, getString(R.string.dcn_register_agreement_toast));
      return;
    }

    showProgress(mContext.getString(R.string.dcn_registering_progress));


    final String version = H5GameApplication.get().getVersionCode();//游戏的版本号
    final String cid = Utils.getChn(mContext);//渠道
    final String ss = H5GameApplication.get().getSS();//		屏幕尺寸
    final String pf = "1";
    final String appid = "6566";
    final String sov = DatabaseUtil.getVersion();//android系统版本号
    final String di = DatabaseUtil.getDeviceInfo(mContext);
    final String sinfo = DatabaseUtil.getSinfo(mContext);
    // The signature covers the phone, code and password, but not the name or ID card appended
    // below.
    String parsig = DatabaseUtil.signParam(version, cid, ss, pf, appid, sov, di, sinfo, phoneNum,
                                           verifyCode, password);
    String registerByPhoneUri = UriHelper.getRegisterByPhoneUri(phoneNum, password, verifyCode,
                                                                parsig);


    Uri.Builder builder = Uri.parse(registerByPhoneUri).buildUpon();
    UriHelper.appendCommonParams(mContext, builder, cid, version, ss);
    // Appended after the common parameters and outside the signature.
    builder.appendQueryParameter("realName", realName);
    builder.appendQueryParameter("IdCard", idCard);
    final String url = builder.toString();

    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          HttpClient client = new DefaultHttpClient();
          HttpGet get = new HttpGet(url);
          // Adds a request header named "HEAD" holding a Gson-serialized map with versionCode 822.
          Gson gson = new Gson();
          Map<String, Object> map = new HashMap<>();
          map.put("versionCode", 822);
          get.setHeader("HEAD", gson.toJson(map));
          HttpResponse response = client.execute(get);
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStream in = response.getEntity().getContent();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] out = new byte[2048];
            int len;
            while ((len = in.read(out)) != -1) {
              buffer.write(out, 0, len);
            }
            if (buffer.size() > 0) {
              JSONObject object;
              object = new JSONObject(buffer.toString("UTF-8"));
              final int code = object.getInt("code");
              final String msg = object.getString("msg");
              // mUser is filled on the worker thread before the post, so the posted runnable and
              // getUserInfo find it set. A missing field throws into the catch block and shows the
              // failure toast even though code was 200.
              if (code == 200) {
                mUser = new UserTO();
                mUser.setErrorCode(code);

                mUser.setScoreCode(object.getInt("score_code"));
                mUser.setMid(object.getLong("mid"));
                mUser.setEncryptedStr(object.getString("emi"));
                // Empty Member; getUserInfo replaces it with the profile's member data.
                mUser.setMember(new Member());
                mUser.setRefreshToken(object.getString("refresh_token"));
                mUser.setToken(object.getString("access_token"));
                mUser.setUmid(object.getString("umid"));
              }
              H5GameApplication.getHandler().post(new Runnable() {

                @Override
                public void run() {
                  dismissProgress();
                  if (code == 200) {
                    // The dialog is closed first; getUserInfo then runs without one.
                    getUserInfo();
                  } else {
                    if (!TextUtils.isEmpty(msg)) {
                      Util.showToast(mContext, msg);
                    } else {
                      // A failed registration with no message reuses the send-failed string.
                      Util.showToast(mContext, mContext.getString(R.string.dcn_send_code_failed));
                    }
                  }
                }
              });
            } else {
              throw new IOException("empty reply");
            }

          } else {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
          }
        } catch (Exception e) {
          e.printStackTrace();
          H5GameApplication.get().getHandler().post(new Runnable() {

            @Override
            public void run() {
              dismissProgress();
              Util.showToast(mContext, mContext.getString(R.string.dcn_send_code_failed));
            }
          });
        }

      }
    }).start();
  }

  /**
   * Fetches the profile for mUser: mid is sent both as mid and userId, together with the access
   * token and the useaccessOption flag.
   */
  private void getUserInfo() {
    final String url = UrlHelper.getAccountUserInfoUri();
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          List<NameValuePair> params = new ArrayList<NameValuePair>();
          params.add(new BasicNameValuePair("mid", String.valueOf(mUser.getMid())));
          params.add(new BasicNameValuePair("userId", String.valueOf(mUser.getMid())));
          params.add(new BasicNameValuePair("token", mUser.getToken()));
          params.add(new BasicNameValuePair("useaccessOption", String.valueOf(Utils.hasUseaccessOption(
              mContext))));
          // URLEncodedUtils.format joins the pairs with & and form-encodes them; mid 42 and token
          // "a b" give "mid=42&userId=42&token=a+b&useaccessOption=true".
          URI uri = new URI(url + "?" + URLEncodedUtils.format(params, "utf-8"));

          HttpClient client = new DefaultHttpClient();
          HttpGet get = new HttpGet(uri);
          HttpResponse response = client.execute(get);
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStream in = response.getEntity().getContent();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] out = new byte[2048];
            int len;
            while ((len = in.read(out)) != -1) {
              buffer.write(out, 0, len);
            }
            if (buffer.size() > 0) {
              JSONObject object;
              object = new JSONObject(buffer.toString("UTF-8"));
              final int code = object.getInt("code");
              H5GameApplication.get().getHandler().post(new Runnable() {

                @Override
                public void run() {
                  if (code == 200) {
                    // The JSON is parsed on the worker thread, but the conversion to UserTO runs
                    // in the posted runnable.
                    UserTO userInfo = convertJsonObject2InfoUserTO(object);
                    if (userInfo != null) {
                      // checkError shows its own toast and closes the dialog when it reports an
                      // error, so this path just stops.
                      if (checkError(userInfo)) {
                        return;
                      }
                      // Only the member data is taken from the profile before completing the
                      // registration.
                      mUser.setMember(userInfo.getMember());
                      onGetUserInfoSuccess(mUser);
                    }
                  } else {
                    dismissProgress();
                    // A non-200 profile code shows the login-failed toast, and Util.checkNet is
                    // called again.
                    Util.showToast(mContext, getString(R.string.dcn_login_failed));
                    Util.checkNet(mContext);
                  }
                }
              });
            } else {
              throw new IOException("empty reply");
            }
          } else {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
          }

        } catch (Exception e) {
          e.printStackTrace();
          H5GameApplication.get().getHandler().post(new Runnable() {

            @Override
            public void run() {
              Util.showToast(mContext, getString(R.string.dcn_login_failed));
            }
          });
        }

      }
    }).start();
  }

  /**
   * The last step of the chain: the user is stored in AccountManager and RESULT_OK is set, so the
   * caller sees success only after both requests succeeded.
   */
  private void onGetUserInfoSuccess(UserTO userInfo) {
    mUser.setPhoneNum(userInfo.getPhoneNum());
    mUser.setNickName(userInfo.getNickName());
    mUser.setUserName(userInfo.getUserName());
    mUser.setIcon(userInfo.getIcon());
    dismissProgress();
    Util.showToast(mContext,mContext.getString(R.string.dcn_register_success));
    AccountManager.setUser(mUser);
    setResult(RESULT_OK);
    finish();
  }


  public void updateClientId(final boolean isLogin) {
  }

  /**
   * Asks the server about the phone before any SMS is sent; only code 200 continues to
   * registerByPhoneGetVerificationCode.
   */
  private void checkAccountValid(String accountType) {

    if (!Util.checkNet(mContext)) {
      return;
    }
    final String phoneNum = this.registerByPhonePhone_et.getText().toString();
    if (TextUtils.isEmpty(phoneNum) || !Util.isPhone(phoneNum)) {
      Util.showToastLong(mContext, mContext.getString(R.string.dcn_wrong_phone_num_warning));
      return;
    }
    showProgress(mContext.getString(R.string.dcn_register_check_phone));
    final String version = H5GameApplication.get().getVersionCode();//游戏的版本号
    final String cid = Utils.getChn(mContext);//渠道
    final String ss = H5GameApplication.get().getSS();//		屏幕尺寸
    // cid and channelId both come from Utils.getChn, so the same value is passed twice.
    final String channelId = Utils.getChn(mContext);
    final String url = UriHelper.getAccountCheckUri(this, phoneNum, accountType, version, cid, ss,
                                                    channelId);
    new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          HttpClient client = new DefaultHttpClient();
          HttpGet get = new HttpGet(url);

          HttpResponse response = client.execute(get);

          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            InputStream in = response.getEntity().getContent();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] out = new byte[2048];
            int len;
            while ((len = in.read(out)) != -1) {
              buffer.write(out, 0, len);
            }
            if (buffer.size() > 0) {
              JSONObject object;
              object = new JSONObject(buffer.toString("UTF-8"));
              final int code = object.getInt("code");
              final String msg = object.getString("msg");
              H5GameApplication.getHandler().post(new Runnable() {

                @Override
                public void run() {
                  // Closed here, and registerByPhoneGetVerificationCode opens its own progress
                  // dialog again.
                  dismissProgress();
                  if (code == 200) {
                    registerByPhoneGetVerificationCode();
                    return;

                  } else {
                    // The server's message is shown as it is, even when empty.
                    Util.showToast(mContext, msg);
                    Util.checkNet(mContext);

                  }
                }
              });
            } else {
              throw new IOException("empty reply");
            }
          } else {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
          }
        } catch (Exception e) {
          e.printStackTrace();
          H5GameApplication.get().getHandler().post(new Runnable() {

            @Override
            public void run() {
              dismissProgress();
              Util.showToast(mContext, mContext.getString(R.string.dcn_send_code_failed));

            }
          });
        }

      }
    }).start();

  }

  /**
   * Returns true for a null user (without a toast) or when errorMsg is non-null and the code is
   * not 200. For example, errorMsg null with code 500 returns false.
   */
  private boolean checkError(UserTO user) {
    boolean isError = true;
    if (user != null) {
      if (user.getErrorMsg() != null && user.getErrorCode() != 200) {
        // Code 110 gets the username-or-password text instead of the server message.
        if (user.getErrorCode() == 110) {
          Util.showToast(this, getString(R.string.username_or_password_error));
        } else if (!TextUtils.isEmpty(user.getErrorMsg())) {
          // The server message is shown with a leading space.
          Util.showToast(this, " " + user.getErrorMsg());

        } else {
          Util.showToast(this, getString(R.string.dcn_login_failed));
          Util.checkNet(this);
        }

        dismissProgress();
      } else {
        isError = false;
      }
    }

    return isError;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (buttonView == showPhonePassword_cb) {
      // The selection is saved and restored, so the cursor stays where it was when the text
      // switches between shown and masked.
      int start = this.registerByPhonePwd.getSelectionStart();
      int end = this.registerByPhonePwd.getSelectionEnd();
      if (isChecked) {
        // Checked shows the password as plain text; unchecked masks it.
        this.registerByPhonePwd.setTransformationMethod(HideReturnsTransformationMethod
                                                            .getInstance());
      } else {
        this.registerByPhonePwd.setTransformationMethod(PasswordTransformationMethod
                                                            .getInstance());
      }
      this.registerByPhonePwd.setSelection(start, end);
    } 
  }

  /**
   * One dialog is reused for every request; a new text replaces the old one, and show is skipped
   * when it is already visible, as when the phone check hands over to the SMS request.
   */
  private void showProgress(String text) {
    if (mProgress == null) {
      mProgress = new LoadingDialog(this);
      mProgress.setCancelable(false);
    }
    mProgress.setText(text);
    if (!mProgress.isShowing()) {
      mProgress.show();
    }
  }

  /**
   * Does nothing when the dialog was never created or is already hidden.
   */
  public void dismissProgress() {
    if (mProgress != null && mProgress.isShowing()) {
      mProgress.dismiss();
    }
  }

  @Override
  public void onBackPressed() {
    // On the real-name step, back returns to the phone step after 100 ms instead of leaving;
    // otherwise the default back handling runs.
    if (mInIdCardLayout) {//如果处于实名制布局界面, 点击返回就切到获取验证码界面
      H5GameApplication.get().getHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          toFirstStepLayout();
        }
      }, 100);
    }else {
      super.onBackPressed();
    }

  }
  
  /**
   * Fields are copied in order from the nested member object. A missing or mistyped field throws
   * and is caught, so the partly filled user is returned; the result is never null.
   */
  private UserTO convertJsonObject2InfoUserTO(JSONObject json) {

    UserTO user = new UserTO();
    try {

      JSONObject memberJson = json.getJSONObject("member");
      user.setAreaId(memberJson.getInt("areaId"));
      user.setBirthday(memberJson.getString("birthday"));
      user.setCity(memberJson.getString("city"));
      user.setGender(memberJson.getInt("gender"));
      Member member = new Member();
      member.setHobby(memberJson.getString("hobby"));
      member.setGoldCount(memberJson.getInt("money"));
      member.setSignature(memberJson.getString("quote"));
      user.setMember(member);
      // The error code comes from the top-level code, while every other field comes from the
      // member object.
      user.setErrorCode(json.getInt("code"));
      user.setMid(memberJson.getLong("mid"));
      user.setLevel(memberJson.getInt("level"));
      user.setLevelName(memberJson.getString("levelName"));
      user.setNickName(memberJson.getString("nickName"));
      user.setPhoneNum(memberJson.getString("phone"));
      user.setScore(memberJson.getInt("score"));
      user.setUserName(memberJson.getString("userName"));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return user;
  }

  /**
   * 获取实名制配置
   */
  private void getRealNameConfig() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          List<NameValuePair> params = new ArrayList<NameValuePair>();
          // 2 + "" gives the string "2".
          String type = 2 + "";
          params.add(new BasicNameValuePair("type", type));
          URI uri = new URI(UrlHelper.getIdCheckUrl() + "?" + URLEncodedUtils.format(params, "utf-8"));

          HttpClient client = new DefaultHttpClient();
          HttpGet get = new HttpGet(uri);
          HttpResponse response = client.execute(get);
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            InputStream in = response.getEntity().getContent();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] out = new byte[2048];
            int len;
            while ((len = in.read(out)) != -1) {
              buffer.write(out, 0, len);
            }
            if (buffer.size() > 0) {
              JSONObject object = new JSONObject(buffer.toString("UTF-8"));
              final int realNameStatus = object.getInt("realNameStatus");
              // 2: 必须实名但可跳过, 1: 必须实名, 3: 不需要实名
              if (2 == realNameStatus) {
                showSkipOverMenu = true;
                requireIdCard = true;
              } else if (1 == realNameStatus) {
                requireIdCard = true;
              } else if (3 == realNameStatus) {
                requireIdCard = false;
              }

              // When required, next-step is shown and register hidden; otherwise register is shown
              // directly and the ID step is never reached.
              H5GameApplication.get().getHandler().post(new Runnable() {

                @Override
                public void run() {
                  if (requireIdCard) {
                    //需要显示下一步按钮, 实名制布局的注册按钮隐藏
                    btnNextStep.setVisibility(View.VISIBLE);
                    registerByPhoneButton_v.setVisibility(View.GONE);
                  } else {
                    //需要显示注册按钮, 实名制布局的下一步按钮隐藏
                    registerByPhoneButton_v.setVisibility(View.VISIBLE);
                    btnNextStep.setVisibility(View.GONE);
                  }
                }
              });
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          // On failure only the dialog is closed; requireIdCard stays false and the buttons keep
          // their layout defaults.
          H5GameApplication.get().getHandler().post(new Runnable() {
            @Override
            public void run() {
              dismissProgress();
            }
          });

        }
      }
    }).start();
  }

  /**
   * Callback through which CustomURLSpan reports taps to the activity.
   */
  public interface OnURLSpanClickListener {
    public void onSpanClick(String url);
  }

  /**
   * Routes link taps to the listener, falling back to the default URLSpan click when none is set.
   */
  public static class CustomURLSpan extends URLSpan {

    OnURLSpanClickListener mOnURLSpanClickListener;

    public CustomURLSpan(String url, OnURLSpanClickListener onURLSpanClickListener) {
      super(url);
      mOnURLSpanClickListener = onURLSpanClickListener;
    }

    @Override
    public void onClick(View widget) {
      if (mOnURLSpanClickListener != null) {
        mOnURLSpanClickListener.onSpanClick(getURL());
      } else {
        super.onClick(widget);
      }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      super.updateDrawState(ds);
      // Draws the link in a fixed ARGB color with no underline, after the parent's styling.
      ds.setColor(0xFFFF5F00);
      ds.setUnderlineText(false);
    }

  }
}
