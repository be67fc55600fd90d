/*
 * Shows a clear icon while a text field has content and empties the field when the icon is
 * clicked. An optional password field is emptied, and its icon hidden, whenever the main field
 * becomes empty.
 */
package com.dorrevik.h5game.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * 监听EditText的内容变化
 */
public class DeleteTextWatcher implements TextWatcher, View.OnClickListener {
	
	private EditText editText, password;
	private View delete, passDelete;
	
	/**
	 * @param editText 输入框
	 * @param delete 删除图标
	 */
	public DeleteTextWatcher(EditText editText, View delete) {
		this(editText, delete, null, null);
	}
	
	/**
	 * @param editText 输入框
	 * @param delete 删除图标
	 * @param password 密码输入框
	 * @param passDelete 密码删除图标
	 */
	public DeleteTextWatcher(EditText editText, View delete, EditText password, View passDelete) {
		this.delete = delete;
		this.editText = editText;
		this.password = password;
		this.passDelete = passDelete;
		
		// Only the click listener is attached here; the caller must still add this watcher to the
		// field with addTextChangedListener.
		delete.setOnClickListener(this);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// Reads editText rather than s, so the check follows the main field even if this watcher
		// is attached to other fields.
		if(editText.getText().length() > 0) {
			delete.setVisibility(View.VISIBLE);
		} else {
			delete.setVisibility(View.GONE);
			// passDelete must be non-null whenever password is.
			if (password != null) { 
				password.setText("");
				passDelete.setVisibility(View.GONE);		
			}
		}
	}

	
	public void onClick(View v) {
		// When this watcher is attached, setting empty text fires afterTextChanged, which then
		// hides the icon and clears the password.
		editText.setText("");
		editText.requestFocus();
	}

}
