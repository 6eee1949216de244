package com.branovex.webfee.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branovex.webfee.config.DeviceInfo;
import com.sun.net.httpserver.HttpServer;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayRequestsTest {

	private HttpServer server;

	private String base;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		DeviceInfo.imsi = "460001234567890";
		DeviceInfo.imei = "860000000000001";
		DeviceInfo.privateInfoPrefix = "BX";
		DeviceInfo.privateInfoId = "42";
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Null restores the JVM's own default zone after a test has changed it.
		TimeZone.setDefault(null);
	}

	@Test
	public void yiXunGivesPortAndContentOrIsRefused() {
		YiXunPayRequest request = new YiXunPayRequest("ncid7", "PAY001", base + "/yixun");
		assertEquals(1, request.getStatus());
		assertEquals("1066", request.getPort());
		assertTrue(request.getContent().startsWith("PAY001#"));

		request = new YiXunPayRequest(null, "PAY001", base + "/yixun");
		assertEquals(0, request.getStatus());
		assertNull(request.getPort());
	}

	@Test
	public void zhiYunGivesServiceNumberAndMessageOrTheServersCode() {
		// a zone where it is now afternoon, where a 12-hour clock would stamp the wrong hour
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset always puts the local hour at 15. For example, with utcHour 3 the offset is
		// (15 - 3 + 36) % 24 - 12 = -12, and 3 - 12 = -9, which is 15.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - utcHour + 36) % 24 - 12)));
		ZhiYunPayRequest request = new ZhiYunPayRequest("1.5", "ch9|m3", base + "/zhiyun");
		assertEquals(0, request.getCode());
		assertEquals("1066ch9", request.getServiceNumber());
		// The amount 1.5 arrives as 150, and the private information starts with prefix, id, then
		// imsi.
		assertTrue(request.getMessage().startsWith("m3#150#BX42|460001234567890|"));
		// The prefix is 28 characters long, so this reads the two characters 8 past it, which the
		// test takes as the hour after an 8-digit date.
		assertTrue(Integer.parseInt(request.getMessage().substring(36, 38)) >= 13);

		request = new ZhiYunPayRequest("0", "ch9|m3", base + "/zhiyun");
		assertEquals(2, request.getCode());
		assertNull(request.getServiceNumber());
	}

	@Test
	public void noServerOrAnAnswerWithoutResultGivesStatusZeroAndCodeOne() {
		// the YiXun endpoint answers without ZhiYun's result object
		assertEquals(1, new ZhiYunPayRequest("1.5", "ch9|m3", base + "/yixun").getCode());
		// Once stopped, both classes fall back to status 0 and code 1.
		server.stop(0);
		assertEquals(0, new YiXunPayRequest("ncid7", "PAY001", base + "/yixun").getStatus());
		assertEquals(1, new ZhiYunPayRequest("1.5", "ch9|m3", base + "/zhiyun").getCode());
	}

}
