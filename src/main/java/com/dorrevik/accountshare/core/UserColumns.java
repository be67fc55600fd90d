/*
 * Column names for the user table that DBHelper creates and queries. The names are swapped by
 * version: ENCRYPTED_STR names the column ENCRYPTED_STR_V4, while ENCRYPTED_STR_V3 names the older
 * ENCRYPTED_STR column.
 */
package com.dorrevik.accountshare.core;

/**
 * 用户列
 */
public class UserColumns {


	/**
	 * 用户ID的列名
	 */
	public static final String MID = "MID";
	/**
	 * 用户Token的列名
	 */
	public static final String TOKEN = "TOKEN";
	/**
	 * 用户name的列名
	 */
	public static final String USERNAME = "USERNAME";
	/**
	 * 用户nickname的列名
	 */
	public static final String NICKNAME = "NICKNAME";
	/**
	 * 用户最后登录时间的列名
	 */
	public static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
	/**
	 * 用户IS_FAST列名
	 */
	public static final String IS_FAST = "IS_FAST";
	/**
	 * 用户LOGIN_STR列名
	 */
	public static final String LOGIN_STR = "LOGIN_STR";

	/**
	 * 用户加密串列名
	 */
	public static final String ENCRYPTED_STR = "ENCRYPTED_STR_V4";

	/**
	 * 旧版用户加密串列名
	 */
	public static final String ENCRYPTED_STR_V3 = "ENCRYPTED_STR";

	public static final String PASSWORD = "PASSWORD";

	/**
	 * Returns a new array on each call, listing every column except the legacy encrypted one.
	 */
	public static String[] getAll() {
		return new String[] {
				MID,
				TOKEN,
				USERNAME,
				NICKNAME,
				PASSWORD,
				LAST_LOGIN_TIME,
				IS_FAST,
				LOGIN_STR,
				ENCRYPTED_STR
		};
	}
}
