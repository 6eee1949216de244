/*
 * Registers a new account from a mobile number and gender on a background thread, then stores the
 * returned user and reports success through the callback. The flow matches the login task:
 * onPreExecute shows a progress dialog, register performs the GET and parses the JSON, and
 * onPostExecute picks a toast or success path from the returned string. On success it also shows a
 * welcome toast with the server-assigned nickname before closing the dialog. The stored user takes
 * the phone number as its account and the device IMSI.
 */
package com.branovex.webfee.pay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branovex.phone.PhoneUtil;
import com.branovex.util.CommonUtil;
import com.branovex.webfee.LogUtil;
import com.branovex.webfee.config.ServerConfig;
import com.branovex.webfee.listener.AccountCallback;
import com.branovex.webfee.model.UserInfo;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class RegisterTask extends AsyncTask {
	
	private AccountCallback callback;
	
	private Dialog dialog;
	
	private String mobilePhone;
	
	private String gender;

	private ProgressDialog progressDialog;
	
	private String nickName;
	

	public RegisterTask(AccountCallback callback, Dialog dialog, String mobilePhone, String gender) {
		this.callback = callback;
		this.dialog = dialog;
		this.mobilePhone = mobilePhone;
		this.gender = gender;
	}
	
	/**
	 * Returns "true" on success, the server's resultmsg on a non-zero resultcode (1 when the code
	 * is absent), or null when any step throws.
	 */
	private String register() {
		String resultString = null;
		try {
			String urlString = ServerConfig.accountServer + "/sns-clientV4/four/user/userRegister.json?mobilePhone="
					+ URLEncoder.encode(mobilePhone, "UTF-8") + "&gender=" + URLEncoder.encode(gender, "UTF-8") + "&"
					+ CommonUtil.getCommonParams(dialog.getContext());
			LogUtil.debug("URLS", "getUserRegisterUrl:" + urlString);
			String registerResponse = CommonUtil.httpGet(urlString);
			JSONObject json = new JSONObject(registerResponse);
			JSONObject result = json.getJSONObject("result");
			int resultCode = result.optInt("resultcode", 1);
			if (resultCode == 0) {
				int userId = json.optInt("userId", 0);
				nickName = json.optString("nickName", "");
				// The phone number fills both the account and mobile fields, and the IMSI comes
				// from the device rather than from the caller.
				CommonUtil.saveUser(dialog.getContext(), new UserInfo(userId, mobilePhone, nickName, PhoneUtil.getImsi(dialog.getContext()), mobilePhone));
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
		return register();
	}
	
	@Override
	protected final void onPostExecute(Object obj) {
		String result = (String) obj;
		super.onPostExecute(result);
		try {
			progressDialog.dismiss();
		} catch (Exception e) {}
		if (TextUtils.isEmpty(result)) {
			CommonUtil.showToast(dialog.getContext(), "网络异常, 请稍候再试");
		} else if (result.equals("true")) {
			// nickName was set in register on the worker thread; AsyncTask runs onPostExecute only
			// after doInBackground returns, so the value is in place here.
			CommonUtil.showToast(dialog.getContext(), nickName + ", 欢迎您注册爱游戏社区");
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
