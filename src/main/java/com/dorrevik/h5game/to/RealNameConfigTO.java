/*
 * Carries two ints, operation and userStatus, whose meanings come from the OPERATION_ and
 * USERSTATUS_ constants. Nothing here checks that a stored value matches one of them.
 */
package com.dorrevik.h5game.to;

public class RealNameConfigTO {
	public static final int OPERATION_FAILED = 0;
	public static final int OPERATION_SUCCESS = 1;// 后台认证成功
	public static final int OPERATION_GOING = 2;// 后台认证中
	public static final int OPERATION_UNAUTHORIZED = -1;// 未认证
	public static final int USERSTATUS_MUST = 1;// 实名认证，user_status的值为1的意思是必须认证，就是进游戏之前强制实名认证
	public static final int USERSTATUS_NEED = 2;// user_status的值为2的意思是需要，就是玩游戏支付的时候需要实名认证
	public static final int USERSTATUS_CLOSE = 3;// user_status的值为3的意思是关闭，不需要实名认证

	/**
	 * Defaults to 0, which equals OPERATION_FAILED until a value is set.
	 */
	private int operation;
	/**
	 * Defaults to 0, which matches none of the USERSTATUS_ constants.
	 */
	private int userStatus;

	public int getOperation() {
		return operation;
	}

	public int getUserStatus() {
		return userStatus;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}
}
