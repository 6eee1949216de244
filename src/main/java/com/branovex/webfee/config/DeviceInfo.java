package com.branovex.webfee.config;

/** Set by the app before a pay request. */
public final class DeviceInfo {

	/**
	 * These static fields have no defaults, so each stays null until assigned.
	 */
	public static String imsi;

	public static String imei;

	public static String privateInfoPrefix;

	public static String privateInfoId;

}
