/*
 * Base for server replies, holding an error code and message; a code of 0 means success and any
 * other value makes hasError return true.
 */
package com.dorrevik.accountshare.core;

/**
 * 服务器返回结果的基类：错误码与错误信息
 */
public class ResTO {

	private int errorCode;

	private String errorMsg;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * 是否有错误
	 */
	public boolean hasError() {
		return errorCode != 0;
	}
}
