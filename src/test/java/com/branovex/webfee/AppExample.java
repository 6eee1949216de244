package com.branovex.webfee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.branovex.phone.PhoneUtil;
import com.branovex.webfee.config.DeviceInfo;
import com.branovex.webfee.config.ServerConfig;
import com.branovex.webfee.pay.LoginTask;
import com.branovex.webfee.pay.RegisterTask;
import com.branovex.webfee.pay.YiXunPayRequest;
import com.branovex.webfee.pay.ZhiYunPayRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays an app that uses the library, hosted by Robolectric, against the stand-in started by hand:
 * mvn test -Dtest=AppExample [-Dserver=... -Dphone=... -Dcipher=... -Dncid=... -Dpaycode=... -Dmoney=... -Dchannel=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void run() throws Exception {
		String server = System.getProperty("server", "http://127.0.0.1:8084");
		String phone = System.getProperty("phone", "13800138000");
		// This must be set before getImsi, so that DeviceInfo.imsi and the login below carry this
		// IMSI rather than null.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
		// The tasks below read accountServer, so it must be set first.
		ServerConfig.accountServer = server;
		DeviceInfo.imsi = PhoneUtil.getImsi(activity);
		DeviceInfo.imei = "860000000000001";
		DeviceInfo.privateInfoPrefix = "APP";
		DeviceInfo.privateInfoId = "1";

		account("register", new RegisterTask(this::onSuccess, new Dialog(activity), phone, "1"));
		account("login", new LoginTask(this::onSuccess, new Dialog(activity), phone,
				System.getProperty("cipher", "secret"), DeviceInfo.imsi));

		YiXunPayRequest yiXun = new YiXunPayRequest(System.getProperty("ncid", "ncid01"),
				System.getProperty("paycode", "PAY001"), server + "/yixun");
		System.out.println("yixun: status " + yiXun.getStatus() + ", port " + yiXun.getPort() + ", content " + yiXun.getContent());
		ZhiYunPayRequest zhiYun = new ZhiYunPayRequest(System.getProperty("money", "2.00"),
				System.getProperty("channel", "ch01|m01"), server + "/zhiyun");
		System.out.println("zhiyun: code " + zhiYun.getCode() + ", service number " + zhiYun.getServiceNumber()
				+ ", message " + zhiYun.getMessage());
	}

	private boolean succeeded;

	private void onSuccess() {
		succeeded = true;
	}

	/**
	 * get() waits for the background work, and idling the main looper then runs the posted
	 * onPostExecute before the toast and flag are read.
	 */
	private void account(String job, AsyncTask task) throws Exception {
		// Resetting here makes each job report only its own toast and callback.
		succeeded = false;
		ShadowToast.reset();
		task.execute();
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(job + ": toast " + ShadowToast.getTextOfLatestToast() + ", onSuccess " + succeeded);
	}

}
