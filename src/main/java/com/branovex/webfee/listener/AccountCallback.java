package com.branovex.webfee.listener;

public interface AccountCallback {

	/**
	 * The tests expect no call on a refusal or a network failure.
	 */
	void onSuccess();

}
