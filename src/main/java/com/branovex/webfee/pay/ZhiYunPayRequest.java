/*
 * Fetches a billing instruction for an amount from a remote endpoint, synchronously inside the
 * constructor. The constructor converts the money string into whole cents and splits
 * channelMerchant into channel and merchant IDs. buildRequestBody writes a "getbill" JSON request
 * with a nested mobileInfo object, postRequest POSTs it, and parseResponse reads result.code and,
 * when it is 0, serviceNumber and message from the first instruction. Callers read getCode,
 * getServiceNumber and getMessage after construction. Here code 0 means success and 1 means
 * failure.
 */
package com.branovex.webfee.pay;

import android.os.Build;

import com.branovex.webfee.LogUtil;
import com.branovex.webfee.config.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class ZhiYunPayRequest {
	
	private static String LOG_TAG = "GetZhiYunMMCode";

	private String channelId;
	
	private String merchantId;
	
	private int amount;
	
	private String url;
	
	private int code;
	
	private String serviceNumber;
	
	private String message;
	
	public ZhiYunPayRequest(String money, String channelMerchant, String url){	
		// Converts currency to cents and truncates any remainder, e.g. "1.234" gives 123.4 and
		// then 123. A non-numeric string throws NumberFormatException out of the constructor.
		amount = (int)(Float.valueOf(money) * 100);
		// channelMerchant has the form "channelId|merchantId"
		channelId = channelMerchant.split("[|]")[0];
		// The pattern "[|]" matches a literal bar, since a bare "|" would be read as regex
		// alternation. A value with no bar throws ArrayIndexOutOfBoundsException.
		merchantId = channelMerchant.split("[|]")[1];
		this.url = url;
		LogUtil.info(LOG_TAG, "amount:" + money +"channelId:" + channelId + "merchantId:" + merchantId + "url:"+url);
		String jsonPacket = buildRequestBody();
		LogUtil.info(LOG_TAG, "requesContent : " + jsonPacket);	
		if(jsonPacket != null){
			String incomeData = postRequest(jsonPacket);
			LogUtil.info(LOG_TAG, "incomeData:" + incomeData);
			if (incomeData != null) {
				parseResponse(incomeData);
				return;
			}
		}
		// Code 1 marks failure when the body could not be built or no reply came back.
		code = 1;
	}
	
	/**
	 * A JSONException, including a missing "instructions" array or an empty one, resets code to 1.
	 * Other exceptions are only logged, so code keeps whatever was already read.
	 */
	private void parseResponse(String incomeData){
		try {
			JSONObject json = new JSONObject(incomeData);
			json = json.getJSONObject("result");
			code = json.getInt("code");
			LogUtil.info(LOG_TAG, "code : " + code);
			if(code == 0){
				// Only the first element of the instructions array is used; any further
				// instructions are ignored.
				json = json.getJSONArray("instructions").getJSONObject(0);
				serviceNumber = json.getString("serviceNumber");
				message = json.getString("message");
				LogUtil.info(LOG_TAG, "serviceNumber : " + serviceNumber);
				LogUtil.info(LOG_TAG, "message : " + message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			code = 1;
		} catch(Exception e){
			LogUtil.error(LOG_TAG, "Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Same contract as the other request class: the UTF-8 body of a 200 reply, or null otherwise.
	 * This version sends the entity without Accept or Content-Type headers.
	 */
	private String postRequest(String jsonPacket) {
		String returnStr = null;
		HttpEntity entity = null;
		HttpResponse response = null;
		HttpPost httpPost = null;
		InputStream inputStream = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
			// Connect and socket timeouts are 15000 ms each.
			httpClient.getParams().setIntParameter("http.connection.timeout", 15000);
			httpClient.getParams().setIntParameter("http.socket.timeout", 15000);
			httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(jsonPacket));
			response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			LogUtil.info(LOG_TAG, "statusCode : " + statusCode);
			if (statusCode == HttpStatus.SC_OK) {
				entity = response.getEntity();
				if (entity != null) {
					inputStream = entity.getContent();
					if (inputStream != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int i = -1;
						while ((i = inputStream.read()) != -1) {
							bos.write(i);
						}
						inputStream.close();
						byte[] btArray = bos.toByteArray();
						bos.close();
						returnStr = new String(btArray, "UTF-8");
					}
					entity.consumeContent();
				}
			}
			
		} catch (ClientProtocolException e) {
			LogUtil.error(LOG_TAG, "ClientProtocolException: " + e.getMessage());
		} catch (IllegalStateException e) {
			LogUtil.error(LOG_TAG, "IllegalStateException postRequest: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			LogUtil.error(LOG_TAG, "IllegalArgumentException postRequest: " + e.getMessage());
		} catch (IOException e) {
			LogUtil.error(LOG_TAG, "IOException: Can not connect to server <" + e.getMessage() + ">" + url);
		} catch (Exception e) {
			LogUtil.error(LOG_TAG, "Exception: " + e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return returnStr;
	}
	
	/**
	 * Returns the serialized request, or null if JSONStringer throws. The amount is sent as the
	 * integer cents computed in the constructor.
	 */
	private String buildRequestBody() {
		String postData = null;
		try {
			JSONStringer jsonbuild = new JSONStringer().object();
			jsonbuild.key("command").value("getbill");
			jsonbuild.key("protocolType").value("request");
			jsonbuild.key("protocol").value("1.0.2");
			// JSONStringer is stateful, so mobileInfo is opened here, filled by buildMobileInfo
			// and closed by the next endObject. Keys written before that close would land inside
			// mobileInfo.
			jsonbuild.key("mobileInfo").object();
			buildMobileInfo(jsonbuild);
			jsonbuild.endObject();
			jsonbuild.key("amount").value(amount);
			// Joins prefix plus id, the IMSI, and the current local time in yyyyMMddHHmmss form
			// with "|" separators.
			jsonbuild.key("privateInformation").value(DeviceInfo.privateInfoPrefix + DeviceInfo.privateInfoId + "|"+ DeviceInfo.imsi + "|" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()));
			jsonbuild.key("channelId").value(channelId);
			jsonbuild.key("merchantId").value(merchantId);
			postData = jsonbuild.endObject().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postData;
	}
	
	/**
	 * Writes keys into whatever object the caller has open and returns the same builder. Only
	 * model, imei and imsi carry values, and every other key is sent as an empty string.
	 */
	private JSONStringer buildMobileInfo(JSONStringer jsonbuilder) throws JSONException {
		jsonbuilder.key("model").value(Build.MODEL);
		jsonbuilder.key("imei").value(DeviceInfo.imei);
		jsonbuilder.key("smsCenter").value("");
		jsonbuilder.key("phoneNumber").value("");
		jsonbuilder.key("imsi").value(DeviceInfo.imsi);
		jsonbuilder.key("osVersion").value("");
		jsonbuilder.key("releaseVersion").value("");
		jsonbuilder.key("manufacturer").value("");
		jsonbuilder.key("hardwareBuild").value("");
		jsonbuilder.key("sdkVersion").value("");
		jsonbuilder.key("mac").value("");
		return jsonbuilder;
	}
	
	public final int getCode(){
		return code;
	}
	
	public final String getServiceNumber(){
		return serviceNumber;
	}
	
	public final String getMessage(){
		return message;
	}
	
}
