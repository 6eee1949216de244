package com.branovex.webfee.model;

/**
 * Immutable, but every field except userId may be null. saveUser stores each field under the key
 * of the same name.
 */
public final class UserInfo {

	public final int userId;

	public final String account;

	public final String nickName;

	public final String imsi;

	public final String mobilePhone;

	public UserInfo(int userId, String account, String nickName, String imsi, String mobilePhone) {
		this.userId = userId;
		this.account = account;
		this.nickName = nickName;
		this.imsi = imsi;
		this.mobilePhone = mobilePhone;
	}

}
