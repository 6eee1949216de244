package com.branovex.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class PhoneUtil {

	/** The SIM's subscriber id, or null where it can't be read. */
	public static String getImsi(Context context) {
		// A missing service or permission throws here; every exception becomes null.
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			return null;
		}
	}

}
