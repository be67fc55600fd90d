/*
 * Computes the MD5 digest of a string's UTF-8 bytes as 32 hex characters in the chosen case. Any
 * failure returns an empty string instead of throwing.
 */
package com.dorrevik.accountshare.core;

import java.security.MessageDigest;

/**
 * MD5摘要
 */
public class MD5Util {

	/**
	 * @param upperCase true：大写十六进制，false：小写十六进制
	 */
	public static String encode(String str, boolean upperCase) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a signed byte such as -1 into 255, so it prints as "ff"
				// and not with a sign.
				sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
