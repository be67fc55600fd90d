/*
 * Edits the user's profile signature and sends it to the account server. onCreate shows the
 * current signature from AccountManager. finished, the done handler, closes without a request when
 * nothing changed; otherwise it calls changeSignature. That method sends the request on a worker
 * thread and, on success, returns the new text under KEY_EDIT_SIGNATURE and closes the screen. One
 * LoadingDialog is shown while the request runs.
 */
package com.dorrevik.h5game.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dorrevik.h5game.R;
import com.dorrevik.h5game.constant.UrlHelper;
import com.dorrevik.h5game.login.AccountManager;
import com.dorrevik.h5game.util.AppUtil;
import com.dorrevik.h5game.util.ToastUtil;
import com.dorrevik.h5game.widget.LoadingDialog;
import com.dorrevik.libcore.util.NetworkUtil;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 编辑个人签名
 */
public class EditSignatureActivity extends BaseActivity {

	private EditText mNewSignature;
	private LoadingDialog mProgress;
	private Context mContext;
	private String mOriginalSignature;
	public static final String KEY_EDIT_SIGNATURE = "KEY_EDIT_SIGNATURE";//修改签名的String键值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_edit_signature);
		mContext = this;
		setTitle(R.string.account_info_signature_edit);
		mNewSignature = (EditText) findViewById(R.id.signature_editview);
		initOriginalSignature();
	}

	private void initOriginalSignature() {
		mOriginalSignature = AccountManager.getSignature();
		// 获得当前签名预先显示它们
		if (!TextUtils.isEmpty(mOriginalSignature)) {
			mNewSignature.setText(mOriginalSignature);
			mNewSignature.setSelection(mOriginalSignature.length());// 将光标置于末尾
		}
	}

	/**
	 * 完成签名编辑后的操作
	 * 
	 * @param v
	 */
	public void finished(View v) {
		// The network is checked before the comparison, so with no network even an unchanged
		// signature keeps the screen open.
		if (!NetworkUtil.isNetworkConnected(this)) {// 网络不可用
			ToastUtil.getInstance(this).makeText(R.string.check_network);
			return;
		}
		String newStr = mNewSignature.getText().toString();
		// Unchanged text closes the screen without a request and without setting a result. An
		// empty field with no saved signature still counts as a change, because "" does not equal
		// null.
		if (newStr == null || newStr.equals(mOriginalSignature)) {// 未做修改，或新签名为null
			finish();
			return;
		}
		changeSignature(newStr);
	}

	/**
	 * 提交新签名到服务器
	 * 
	 * @param newStr
	 */
	private void changeSignature(final String newStr) {
		final String requestUrl = UrlHelper.getAccountChangeNicknameAndSignatureUri();
		showProgress(getString(R.string.operating_wait));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
					// mid, token and the new text go as URL-encoded query parameters on the POST,
					// which has no request body.
					nameValuePair.add(new BasicNameValuePair("mid", AccountManager.getMid(mContext)));
					nameValuePair.add(new BasicNameValuePair("token", AccountManager.getToken(mContext)));
					nameValuePair.add(new BasicNameValuePair("quote", newStr));
					HttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(requestUrl + "?"+ URLEncodedUtils.format(nameValuePair, "utf-8"));
					HttpPost request = new HttpPost(uri);
					HttpResponse response = httpClient.execute(request);
					// 请求和响应都成功了
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = response.getEntity().getContent();
						StringBuffer sb = new StringBuffer();
						int len = -1;
						byte[] buffer = new byte[1024 * 2];
						// Reads the whole body in 2 KB chunks until read returns -1.
						while ((len = is.read(buffer)) != -1) {
							String chunk = new String(buffer, 0, len);
							sb.append(chunk);
						}
						if (!TextUtils.isEmpty(sb)) {
							JSONObject json = new JSONObject(sb.toString());
							int code = json.getInt("code");
							String msg = json.getString("msg");
							// The JSON code is compared with HTTP status values: 200 means the
							// signature was saved, 403 opens the token-error dialog, and any other
							// code shows the server's msg, or the no-connection text when msg is
							// empty.
							if (code == HttpStatus.SC_OK) {
								Intent intent = new Intent();
		                        intent.putExtra(KEY_EDIT_SIGNATURE, newStr);
								EditSignatureActivity.this.setResult(RESULT_OK, intent);
								EditSignatureActivity.this.finish();
							} else if (code == HttpStatus.SC_FORBIDDEN){
								AppUtil.showTokenErrorDialog(EditSignatureActivity.this);
							} else {
								if (TextUtils.isEmpty(msg)) {
									msg = getString(R.string.no_connection);
								}
								ToastUtil.getInstance(EditSignatureActivity
										.this).makeText(msg);
							}
							dismissProgress();
						} else {
							// An empty body or a non-200 HTTP status becomes an IOException, so
							// the catch below shows the same no-connection toast and dismisses the
							// progress dialog.
							throw new IOException("empty reply");
						}
					} else {
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.getInstance(EditSignatureActivity.this).makeText(R.string.no_connection);
					dismissProgress();
				}
			}
		}).start();
	}

	private void showProgress(String msg) {
		// The dialog is created once and reused; later calls only update its text and show it if
		// it is hidden.
		if (mProgress == null) {
			mProgress = new LoadingDialog(this);
		}
		mProgress.setText(msg);
		if (!mProgress.isShowing()) {
			mProgress.show();
		}
	}

	public void dismissProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}
}
