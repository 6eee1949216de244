/*
 * Signs a user in against the account server on a background thread, saves the returned profile
 * and reports success through the callback. onPreExecute shows a progress dialog on the UI thread,
 * and doInBackground runs login, which builds a GET URL, parses the JSON reply and stores the
 * user. onPostExecute then reads login's string result: null or empty shows a network toast,
 * "true" closes the dialog and calls onSuccess, and any other text is the server's message shown
 * as a toast. The passed dialog supplies the Context in every phase.
 */
package com.branovex.webfee.pay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branovex.util.CommonUtil;
import com.branovex.webfee.LogUtil;
import com.branovex.webfee.config.ServerConfig;
import com.branovex.webfee.listener.AccountCallback;
import com.branovex.webfee.model.UserInfo;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class LoginTask extends AsyncTask {
	
	private AccountCallback callback;
	
	private String account;
	
	private String cipher;
	
	private String imsi;
	
	private Dialog dialog;
	
	private ProgressDialog progressDialog;
	
	private String nickName;
	

	/**
	 * The dialog is kept for its Context and must not be null, because onPreExecute and
	 * onPostExecute call dialog.getContext() outside any null check.
	 */
	public LoginTask(AccountCallback callback, Dialog dialog, String account, String cipher, String imsi) {
		this.callback = callback;
		this.dialog = dialog;
		this.account = account;
		this.cipher = cipher;
		this.imsi = imsi;
	}
	
	/**
	 * Returns "true" on success, the server's resultmsg (possibly empty) on a non-zero resultcode,
	 * and null on any exception, including a network failure or a reply without a "result" object.
	 */
	private String login() {
		String resultString = null;
		try {
			Context context = dialog.getContext();
			String urlString = ServerConfig.accountServer + "/sns-clientV4/four/user/userLogin.json?account="
					+ URLEncoder.encode(account, "UTF-8") + "&cipher=" + URLEncoder.encode(cipher, "UTF-8") + "&imsi=" + imsi  + "&" + CommonUtil.getCommonParams(context);
			// the cipher is masked so the password never reaches the log
			LogUtil.debug("URLS", "getLoginUrl:" + urlString.replace("&cipher=" + URLEncoder.encode(cipher, "UTF-8"), "&cipher=***"));
			String loginResponse = CommonUtil.httpGet(urlString);
			JSONObject json = new JSONObject(loginResponse);
			JSONObject result = json.getJSONObject("result");
			// A missing resultcode defaults to 1, so a reply without it is treated as a failure.
			int resultCode = result.optInt("resultcode", 1);
			if (resultCode == 0) {
				// userId, nickName and mobilephone are read from the top level of the reply, not
				// from the nested result object.
				int userId = json.optInt("userId", 0);
				nickName = json.optString("nickName", "");
				String mobilePhone = json.optString("mobilephone", "");
				CommonUtil.saveUser(dialog.getContext(), new UserInfo(userId, account, nickName, imsi, mobilePhone));
				resultString = "true";
			} else {
				resultString = result.optString("resultmsg", "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			resultString = null;
		}
		return resultString;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return login();
	}
	
	@Override
	protected final void onPostExecute(Object obj) {
		String result = (String) obj;
		super.onPostExecute(result);	
		try {
			// progressDialog stays null if onPreExecute could not create it, and the empty catch
			// absorbs that case.
			progressDialog.dismiss();
		} catch (Exception e) {}
		// isEmpty covers both the null from an exception and an empty resultmsg, so both show the
		// generic network message.
		if (TextUtils.isEmpty(result)) {
			CommonUtil.showToast(dialog.getContext(), "网络异常，请检查网络");
		} else if (result.equals("true")) {
			dialog.dismiss();
			callback.onSuccess();
		} else {
			CommonUtil.showToast(dialog.getContext(), result);
		}
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		try {
			progressDialog = CommonUtil.createProgressDialog(dialog.getContext(), "数据读取中, 请稍候...");
			progressDialog.show();
		} catch (Exception e) {}
	}
	
}
