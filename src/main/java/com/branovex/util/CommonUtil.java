package com.branovex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.branovex.webfee.model.UserInfo;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class CommonUtil {

	private static final String USER_PREFERENCES = "userInfo";

	/**
	 * Both values are URL-encoded, so a model name containing spaces or '&' can't split the query.
	 * The result has no leading '&'.
	 */
	public static String getCommonParams(Context context) throws Exception {
		return "packageName=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
				+ "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
	}

	/** The body of a GET as a UTF-8 string, or null when the server can't be reached or answers other than 200. */
	public static String httpGet(String url) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// Both timeouts are in milliseconds, so 15000 allows 15 seconds to connect and 15
			// seconds between reads.
			httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
			httpClient.getParams().setIntParameter("http.connection.timeout", 15000);
			httpClient.getParams().setIntParameter("http.socket.timeout", 15000);
			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && response.getEntity() != null) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return of the body, so the connection is
			// always released.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * commit writes synchronously and replaces the keys of any previously saved user.
	 */
	public static void saveUser(Context context, UserInfo user) {
		context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putInt("userId", user.userId)
				.putString("account", user.account)
				.putString("nickName", user.nickName)
				.putString("imsi", user.imsi)
				.putString("mobilePhone", user.mobilePhone)
				.commit();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static ProgressDialog createProgressDialog(Context context, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		return progressDialog;
	}

}
