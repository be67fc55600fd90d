/*
 * Builds the picture-code panel: a code image, a text field the soft keyboard does not open, eight
 * answer keys, a delete key and a submit button. Construction, refreshView and each tap on the
 * picture fetch JSON from the code URL on a background thread, then on the application handler
 * show the decoded Base64 image and relabel the keys from the returned choice list. Key taps
 * insert their label at the cursor, the delete key removes a character at once and then repeats
 * while held, and submit passes a four-character code to the listener.
 */
package com.dorrevik.h5game.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorrevik.h5game.H5GameApplication;
import com.dorrevik.h5game.R;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class VerifyLayout implements View.OnClickListener,
		SdkDialog.OnBackListener, View.OnTouchListener {

	/**
	 * Message code that deleteTextHandler treats as one deletion.
	 */
	private static final int MSG_DELETE = 0;
	private Context mContext;
	private EditText etVerifyCode;
	private Button[] btnVerifyKeys;

	/**
	 * Eight key IDs; refreshVerifyKeyboard relabels the keys only when the fetched list has
	 * exactly this many entries.
	 */
	private int[] btnVerifyKeyIDS = { R.id.dcn_btn_verify_key_01,
			R.id.dcn_btn_verify_key_02, R.id.dcn_btn_verify_key_03,
			R.id.dcn_btn_verify_key_04, R.id.dcn_btn_verify_key_05,
			R.id.dcn_btn_verify_key_06, R.id.dcn_btn_verify_key_07,
			R.id.dcn_btn_verify_key_08 };
	private ImageButton mDeleteButton;

	private View mMainContent;

	private Button btnSubmit;

	private IOnSubmitListener mListener;
	private String mVcodeUrl;
	private ImageView ivVerifyPic;
	/**
	 * Wait before the first repeated delete, so a short tap on the delete key removes just one
	 * character.
	 */
	private static final long LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
	private LinearLayout mLoadingView;
	private LinearLayout mKeyBoardView;
	/**
	 * True while the delete key is held; it is shared between the UI thread and the repeat thread,
	 * which is why it is volatile.
	 */
	private volatile boolean running = false;
	/**
	 * The repeat thread started by the latest press; any older thread compares itself with this
	 * and stops.
	 */
	private volatile Thread mDeleteThread;

	public VerifyLayout(Context context, String vcodeUrl) {
		mContext = context;
		mVcodeUrl = vcodeUrl;
		initView();
		// initView must run first, because the fetch shows the loading view and its result writes
		// to the image and the keys.
		getImageFromUrl(mVcodeUrl);
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		mMainContent = LayoutInflater.from(mContext).inflate(
				R.layout.dcn_verify_main, null);
		mKeyBoardView = (LinearLayout) mMainContent.findViewById(R.id.verify_keyboard_ll);
		mLoadingView = (LinearLayout) mMainContent.findViewById(R.id.verify_lv);
		ivVerifyPic = (ImageView) mMainContent.findViewById(R.id.dcn_iv_verify_pic);
		mMainContent.findViewById(R.id.dcn_fl_verify_pic)
				.setOnClickListener(this);
		etVerifyCode = (EditText) mMainContent
				.findViewById(R.id.dcn_et_verify_code);
		// 屏蔽键盘
		etVerifyCode.setInputType(InputType.TYPE_NULL);
		// On API 11 and above the field is made selectable so it keeps a selection position, which
		// insertText and the delete handler read as the cursor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			etVerifyCode.setRawInputType(InputType.TYPE_CLASS_TEXT);
			etVerifyCode.setTextIsSelectable(true);
		}
		etVerifyCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Submit is enabled only while the field has text; the four-character check
				// happens in onClick.
				if(TextUtils.isEmpty(s)){
					btnSubmit.setEnabled(false);
				}else{
					btnSubmit.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btnSubmit = (Button) mMainContent
				.findViewById(R.id.dcn_btn_verify_submit);
		btnSubmit.setOnClickListener(this);

		mDeleteButton = (ImageButton) mMainContent
				.findViewById(R.id.dcn_btn_verify_delete);
		mDeleteButton.setOnTouchListener(this);
		
		// Buttons are looked up in ID order, so key i takes dataSet[i] in refreshVerifyKeyboard.
		btnVerifyKeys = new Button[btnVerifyKeyIDS.length];
		for (int i = 0; i < btnVerifyKeyIDS.length; i++) {
			btnVerifyKeys[i] = (Button) mMainContent
					.findViewById(btnVerifyKeyIDS[i]);
			btnVerifyKeys[i].setOnClickListener(this);
		}
	}

	public void refreshView(String url) {
		mVcodeUrl = url;
		getImageFromUrl(mVcodeUrl);
	}

	public View getContent() {
		return mMainContent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dcn_btn_verify_submit:
			// Spaces are removed before the length check, so "1 2 3 4" counts as four characters;
			// the field is cleared before the listener runs.
			String vcode = etVerifyCode.getText().toString().replace(" ", "");
			if (!TextUtils.isEmpty(vcode) && vcode.length() == 4) {
				etVerifyCode.setText("");
				if (mListener != null) {
					mListener.onSubmit(vcode);
				}
			} else {
				Toast toast = Toast.makeText(mContext, R.string.dcn_verify_format_not_correct, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		// Tapping the picture fetches a new one from the same URL.
		case R.id.dcn_fl_verify_pic:
			getImageFromUrl(mVcodeUrl);
			break;
		// Any other clicked Button is an answer key, and its trimmed label is inserted at the
		// cursor.
		default:
			// 验证码输入
			if (v instanceof Button) {
				Button button = (Button) v;
				insertText(etVerifyCode, button.getText().toString().trim());
			}
			break;

		}

	}


	/**
	 * Selection start serves as the cursor; with nothing selected it equals the cursor position.
	 */
	private int getEditTextCursorIndex(EditText editText){
		return editText.getSelectionStart();
	}

	private void insertText(EditText editText, String text){
		editText.getText().insert(getEditTextCursorIndex(editText), text);

	}

	/**
	 * Sends a DEL key-down to the field so its own key handling does the deletion; an empty field
	 * is skipped.
	 */
	private void deleteText(EditText editText){
		if(!TextUtils.isEmpty(editText.getText().toString())) {
			editText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL));
		}

	}

	/**
	 * A null list or one whose length differs from the key count leaves every key unchanged; for
	 * example seven entries for eight keys changes nothing.
	 */
	public void refreshVerifyKeyboard(String[] dataSet) {

		if (dataSet != null && dataSet.length == btnVerifyKeys.length) {
			for (int i = 0; i < dataSet.length; i++) {
				Button item = btnVerifyKeys[i];
				item.setText(dataSet[i]);
				item.setOnClickListener(this);
			}
		}
	}

	/**
	 * 返回为TRUE,BACK事件不会被响应
	 */
	@Override
	public boolean onBack() {
		// Returning false lets Back be handled, so a dialog using this as its back listener is
		// cancelled.
		return false;
	}

	/**
	 * If decoding throws, the image view gets null, which clears it, and null is returned.
	 */
	public Bitmap stringtoBitmap(String imageBase64){
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray;
			bitmapArray = android.util.Base64.decode(imageBase64, android.util.Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ivVerifyPic.setImageBitmap(bitmap);
		return bitmap;
	}

	private void getImageFromUrl(final String url) {

		// Keys stay hidden until a response parses; if the request fails or the status is not 200,
		// nothing is posted and the loading view stays shown.
		mLoadingView.setVisibility(View.VISIBLE);
		mKeyBoardView.setVisibility(View.GONE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				try {
					// Reads the field mVcodeUrl at run time rather than the url parameter; every
					// caller in this class passes that field's current value.
					HttpGet get = new HttpGet(mVcodeUrl);
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream in = response.getEntity().getContent();
						// The whole body is gathered as text before parsing, with each chunk
						// decoded in the platform default charset.
						StringBuffer buffer = new StringBuffer();
						byte[] chunk = new byte[2048];
						int len;
						while ((len = in.read(chunk)) != -1) {
							String result = new String(chunk, 0, len);
							buffer.append(result);
						}

						if (!TextUtils.isEmpty(buffer)) {
							JSONObject jo = new JSONObject(buffer.toString());
							// getBoolean and getString throw if a key is missing, which lands in
							// the catch and posts nothing.
							final boolean success = jo.getBoolean("success");
							final String image = jo.getString("image");
							final String selectionCode = jo.getString("selectionCode");
							// View updates are posted to the application handler because this runs
							// on a background thread.
							H5GameApplication.get().getHandler().post(new Runnable() {
								@Override
								public void run() {
									mLoadingView.setVisibility(View.GONE);
									mKeyBoardView.setVisibility(View.VISIBLE);

									if (success) {
										if (!TextUtils.isEmpty(image)) {
											stringtoBitmap(image);
										}

										if (!TextUtils.isEmpty(selectionCode)) {
											// The first and last characters are dropped before
											// splitting on commas; for example "[1,2,3,4,5,6,7,8]"
											// gives the eight labels 1 to 8.
											String codeStr = selectionCode.substring(1, selectionCode.length() - 1);
											String[] selectionCodelist = codeStr.split(",");
											refreshVerifyKeyboard(selectionCodelist);
										}
									}
								}
							});
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the response stream and the connection with it.
					client.getConnectionManager().shutdown();
				}
			}
		}).start();

	}

	public interface IOnSubmitListener {
		public void onSubmit(String code);

	}

	public void setOnSubmitListener(IOnSubmitListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case  MotionEvent.ACTION_DOWN:
				// A press deletes one character immediately, then starts a repeat thread.
				mDeleteButton.setBackgroundResource(R.drawable.dcn_verify_delete_p);

				deleteText(etVerifyCode);

				running = true;
				// Only the newest repeat thread sends deletes; one left from an earlier press stops.
				mDeleteThread = new Thread(deleteTextRunnable);
				mDeleteThread.start();

				break;
			case MotionEvent.ACTION_MOVE:

				break;
			// Up, cancel and any other action but down or move restore the normal image and stop
			// repeats.
			default:
				mDeleteButton.setBackgroundResource(R.drawable.dcn_verify_delete_n);
				running = false;
				break;
		}
		// Returning true consumes the whole gesture, so the delete button never sees click events.
		return true;
	}


	Runnable deleteTextRunnable = new Runnable() {
		@Override
		public void run() {
			boolean isFirst = true;
			// The loop also ends once a newer press replaces mDeleteThread.
			while (running && mDeleteThread == Thread.currentThread()){
				try {
					// The first wait is the long-press timeout, then 100 ms; with a 500 ms
					// timeout, holding for 850 ms gives one immediate delete plus ones near 500,
					// 600, 700 and 800 ms.
					Thread.sleep(isFirst?LONG_PRESS_TIMEOUT : 100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isFirst = false;
				// Checked again after sleeping so a release during the wait sends no delete.
				if(running && mDeleteThread == Thread.currentThread())
					deleteTextHandler.sendEmptyMessage(MSG_DELETE);

			}
		}
	};

	/**
	 * Created on the thread that builds this layout, so deletions run on that thread's looper,
	 * where the field is handled.
	 */
	Handler deleteTextHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {

				case MSG_DELETE:
					deleteText(etVerifyCode);
					// At cursor position 0 nothing remains before the cursor to delete, so
					// repeating stops.
					if(getEditTextCursorIndex(etVerifyCode) <= 0){
						running = false;
					}
					break;

				default:

					break;
			}

			return true;

		}

	});
}
