/*
 * Fetches a billing instruction from a remote endpoint synchronously, inside the constructor.
 * buildRequestBody writes a JSON object from the static device identifiers, ncid and payCode.
 * postRequest POSTs it and returns the body text only for an HTTP 200 reply. parseResponse copies
 * status, reason and linkid into fields, plus tradeid, port and content when status is 1. Callers
 * read the outcome through getStatus, getPort and getContent after construction, and constructing
 * an instance blocks the calling thread until the request ends.
 */
package com.branovex.webfee.pay;

import com.branovex.webfee.LogUtil;
import com.branovex.webfee.config.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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

public final class YiXunPayRequest {
	
	private static String LOG_TAG = "GetYiXunMMCode";
	
	private String ncid;
	
	private String payCode;
	
	private String url;
	
	/**
	 * Set to 1 by a reply that carries port and content; otherwise it holds the reply's value, or
	 * 0 when there was no reply.
	 */
	private int status;
	
	private int reason;
	
	private String tradeId;
	
	private String port;
	
	private String content;
	
	private String linkId;
	

	/**
	 * Status is forced to 0 when the body could not be built or no reply came back; getPort and
	 * getContent stay null unless a reply with status 1 was fully parsed.
	 */
	public YiXunPayRequest(String ncid, String payCode, String url) {		
		this.ncid = ncid;
		this.payCode = payCode;
		this.url = url;
		LogUtil.info(LOG_TAG, "ncid : " + ncid + ";payCode : " + payCode + ";url : " + url);
		String requestContent = buildRequestBody();
		LogUtil.info(LOG_TAG, "requesContent : " + requestContent);
		if(requestContent != null){
			String incomeData = postRequest(requestContent);
			LogUtil.info(LOG_TAG, "incomeData:" + incomeData);
			if (incomeData != null) {
				parseResponse(incomeData);
				return;
			}	
		}
		status = 0;
	}
	
	private void parseResponse(String incomeData){
		try {
			JSONObject json = new JSONObject(incomeData);
			// Fields are assigned in order and getInt or getString throws on a missing key, so an
			// early missing key leaves the later fields at 0 or null while those already read keep
			// their values.
			status = json.getInt("status");
			reason = json.getInt("reason");
			linkId = json.getString("linkid");
			LogUtil.info(LOG_TAG, "status : " + status);
			LogUtil.info(LOG_TAG, "reason : " + reason);
			LogUtil.info(LOG_TAG, "linkId : " + linkId);
			if(status == 1){
				tradeId = json.getString("tradeid");
				port = json.getString("port");
				content = json.getString("content");
				LogUtil.info(LOG_TAG, "tradeId : " + tradeId);
				LogUtil.info(LOG_TAG, "port : " + port);
				LogUtil.info(LOG_TAG, "content : " + content);
			} else{
				// These reason codes are only logged; any other value falls to the default case
				// silently, and nothing is rethrown to the caller.
				switch(reason){
				case -100:
					LogUtil.error(LOG_TAG, "未知原因异常");
					break;
				case -10:
					LogUtil.error(LOG_TAG, "渠道ID错误");
					break;
				case -3:
					LogUtil.error(LOG_TAG, "获取计费点失败");
					break;
				case -2:
					LogUtil.error(LOG_TAG, "Imei错误");
					break;
				case -1:
					LogUtil.error(LOG_TAG, "Imsi错误");
					break;
				default:
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			LogUtil.error(LOG_TAG, "Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Returns the body decoded as UTF-8 for a 200 reply with content, and null for any other
	 * status, a missing entity or stream, or any exception. Each call creates its own client and
	 * shuts its connection manager down in finally, so no connection outlives the call.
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
			// Connect and socket timeouts are both 15000 ms, so a silent server fails the request
			// instead of hanging it indefinitely.
			httpClient.getParams().setIntParameter("http.connection.timeout", 15000);
			httpClient.getParams().setIntParameter("http.socket.timeout", 15000);
			httpPost = new HttpPost(url);
			httpPost.addHeader("Accept", "application/json;charset=UTF-8");
			httpPost.addHeader("Content-Type", "application/json");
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
						// The body is read one byte at a time into memory, so the whole reply is
						// buffered before decoding.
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
	 * Returns the serialized object, or null only if JSONStringer throws. imsi and imei are read
	 * from DeviceInfo's static fields when this runs, and province is always sent empty.
	 */
	private String buildRequestBody() {
		String postData = null;
		try {
			JSONStringer jsonbuild = new JSONStringer().object();
			jsonbuild.key("imsi").value(DeviceInfo.imsi);
			jsonbuild.key("imei").value(DeviceInfo.imei);
			jsonbuild.key("ncid").value(ncid);
			jsonbuild.key("cpaycode").value(payCode);
			jsonbuild.key("province").value("");
			postData = jsonbuild.endObject().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postData;
	}
	
	public final int getStatus(){
		return status;
	}
	
	public final String getContent(){
		return content;
	}
	
	public final String getPort(){
		return port;
	}
	
}
