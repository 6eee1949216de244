package com.branovex.webfee.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.branovex.webfee.config.ServerConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {

	private HttpServer server;

	private Activity activity;

	private Dialog dialog;

	private int successes;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port, so the URL below must use the port actually chosen.
		server = StubServer.start(0);
		ServerConfig.accountServer = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dialog = new Dialog(activity);
		// The dialog is shown so the tests can check that success dismisses it and a refusal
		// leaves it up.
		dialog.show();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Waits for the background work, then idles the main looper so onPostExecute has run before
	 * anything is asserted.
	 */
	private void run(AsyncTask task) throws Exception {
		task.execute();
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences savedUser() {
		// This name must match CommonUtil's preferences name, "userInfo".
		return activity.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
	}

	@Test
	public void registerSavesThePhoneWithTheSimsImsiAndWelcomesTheUser() throws Exception {
		// RegisterTask gets no IMSI argument, so the saved imsi must come from the SIM set here.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
		run(new RegisterTask(() -> successes++, dialog, "13800000001", "1"));
		String nickName = savedUser().getString("nickName", "");
		assertFalse(nickName.isEmpty());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(nickName + ", "));
		assertEquals("13800000001", savedUser().getString("account", null));
		assertEquals("460001234567890", savedUser().getString("imsi", null));
		assertEquals(1, successes);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void registerRefusedShowsTheServersMessage() throws Exception {
		run(new RegisterTask(() -> successes++, dialog, "1380000", "1"));
		assertEquals("mobilePhone must have 11 digits", ShadowToast.getTextOfLatestToast());
		assertEquals(0, successes);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void loginSavesTheUserAndCallsBack() throws Exception {
		// A separate dialog is used here, so any dismissal of the asserted one comes from the
		// login alone.
		run(new RegisterTask(() -> {}, new Dialog(activity), "13800000002", "0"));
		run(new LoginTask(() -> successes++, dialog, "13800000002", "secret", "460009999999999"));
		assertEquals("460009999999999", savedUser().getString("imsi", null));
		assertEquals("13800000002", savedUser().getString("mobilePhone", null));
		assertEquals(1, successes);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void loginRefusedShowsTheServersMessage() throws Exception {
		run(new LoginTask(() -> successes++, dialog, "13800000003", "secret", "460009999999999"));
		assertEquals("account 13800000003 is not registered", ShadowToast.getTextOfLatestToast());
		assertEquals(0, successes);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void noServerShowsTheNetworkErrorToast() throws Exception {
		// With nothing listening, both tasks fail to connect, and each shows its own differently
		// worded error.
		server.stop(0);
		run(new LoginTask(() -> successes++, dialog, "13800000001", "secret", "460009999999999"));
		assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
		run(new RegisterTask(() -> successes++, dialog, "13800000001", "1"));
		assertEquals("网络异常, 请稍候再试", ShadowToast.getTextOfLatestToast());
		assertEquals(0, successes);
		// A failed task must leave no saved user behind.
		assertFalse(savedUser().contains("account"));
	}

}
