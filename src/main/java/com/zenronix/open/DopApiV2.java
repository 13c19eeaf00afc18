/*
 * Client for calling a remote endpoint with appKey-based signing and for decrypting the data
 * member of its JSON replies. The signature is sent both in the parameters and in an Authorization
 * header. Construction keeps at most the first 16 characters of the secret, and setServerName and
 * optionally setTimeout are set before any call. api signs the caller's map in place through
 * DopSignV2, builds the header from the signed values, and passes URL, parameters, method, header
 * and timeout to DopHttpClient.net. decryptApi and decryptResult parse the reply, decrypt its data
 * member with the truncated key and re-serialize it, while the string helpers only format debug
 * text.
 */
package com.zenronix.open;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 *
 * 调用api。如果返回值不方便记录，可以用getRequestString 和 getRespondStr来调试。
 *
 *
 */

public class DopApiV2 {

	/**
	 * Holds the truncated secret, which is used for signing, for decrypting replies and for
	 * masking the logged header.
	 */
	private String sKey;
	private String appKey;
	private String serverName;
	/**
	 * Stays null until setTimeout is called, and is passed to DopHttpClient.net as it is.
	 */
	private Integer timeout;

	public DopApiV2(String sKey, String appKey) {
		// Example: a 32-character secret keeps its first 16 characters, while a 10-character one
		// is kept whole.
		this.sKey = sKey.substring(0, Math.min(16, sKey.length()));
		this.appKey = appKey;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 返回时解密
	 *
	 * @param scriptName
	 * @param params
	 * @return String
	 * @throws DopApiException
	 */
	public String decryptApi(String scriptName, Map<String, String> params) throws DopApiException {
		// The four-argument overload is private, so outside callers always get POST with signing
		// through this entry.
		return decryptApi(scriptName, params, "POST", true);
	}

	/**
	 * 返回时解密
	 *
	 * @param scriptName
	 * @param params
	 * @return String
	 * @throws DopApiException
	 */
	private String decryptApi(String scriptName, Map<String, String> params, String method, boolean needSign) throws DopApiException {

		String resp = api(scriptName, params, method, needSign);
		JSONObject jo = null;
		try {
			jo = JSON.parseObject(resp);
		} catch (JSONException e) {
			// 非json格式,判为失败
			throw new DopApiException(ErrorCode.RESPONSE_DATA_INVALID, e);
		}

		// data 正常为json格式
		try {
			// Only a data member is touched: it is decrypted with the truncated key, parsed as
			// JSON and stored back. Any failure here becomes RESPONSE_DATA_DECYPT_ERROR.
			if (jo.containsKey("data")) {
				String data = jo.getString("data");
				String dataDecrypt = AESPKCS5PaddingUtil.decrypt(data, sKey);

				Object obj = JSON.parse(dataDecrypt);
				jo.put("data", obj);
			}
		} catch (Exception e) {
			throw new DopApiException(ErrorCode.RESPONSE_DATA_DECYPT_ERROR, e);
		}

		if (jo == null) {
			throw new DopApiException(ErrorCode.RESPONSE_DATA_INVALID, "result is null");
		}
		return JSON.toJSONString(jo);

	}

	/**
	 * 返回时解密
	 *
	 * @param resp
	 * @return String
	 * @throws DopApiException
	 */
	public String decryptResult(String resp) throws DopApiException {
		// Runs the same post-processing as decryptApi on a reply obtained elsewhere, checking for
		// a null parse before the data step.
		JSONObject jo = null;
		try {
			jo = JSON.parseObject(resp);
		} catch (JSONException e) {
			// 非json格式,判为失败
			throw new DopApiException(ErrorCode.RESPONSE_DATA_INVALID, e);
		}

		if (jo == null) {
			throw new DopApiException(ErrorCode.RESPONSE_DATA_INVALID, "result is null");
		}

		// data 正常为json格式
		try {
			if (jo.containsKey("data")) {
				String data = jo.getString("data");
				String dataDecrypt = AESPKCS5PaddingUtil.decrypt(data, sKey);

				Object obj = JSON.parse(dataDecrypt);
				jo.put("data", obj);
			}
		} catch (Exception e) {
			throw new DopApiException(ErrorCode.RESPONSE_DATA_DECYPT_ERROR, e);
		}

		return JSON.toJSONString(jo);
	}

	/**
	 * 调用api
	 *
	 * @param scriptName
	 *            脚本名
	 * @param params
	 *            参数
	 * @return String
	 * @throws DopApiException
	 */
	public String api(String scriptName, Map<String, String> params) throws DopApiException {
		return api(scriptName, params, "POST", true);
	}

	/**
	 * 
	 * 调用接口
	 * 
	 * @param scriptName
	 *            接口名
	 * @param params
	 *            参数列表
	 * @param method
	 *            请求方式 GET/POST
	 * @param needSign
	 *            是否需要签名
	 * @return HTTP调用返回字符串
	 * @throws DopApiException
	 */
	public String api(String scriptName, Map<String, String> params, String method, boolean needSign) throws DopApiException {
		// Signing adds timestamp, seqid and sign to the caller's own map, and the header below
		// reads them from that map.
		if (needSign) {
			params = getSignParams(params);
		}

		StringBuilder sb = new StringBuilder(64);
		sb.append(serverName).append(scriptName);
		String url = sb.toString();

		// 构建请求头 headers
		Map<String, String> headMap = new HashMap<String, String>();
		// Every value is read from params, so with needSign false the header carries whatever the
		// caller supplied, and a missing value appears as the text null. Example: appKey k,
		// timestamp 1527583182783, sign S and seqid 123 give ZENRONIX_DCOOS_AUTH
		// appkey=k;timestamp=1527583182783;sign=S;seqid=123.
		String authorization = "ZENRONIX_DCOOS_AUTH appkey=" + appKey + ";timestamp=" + params.get("timestamp") + ";sign=" + params.get("sign") + ";seqid="
				+ params.get("seqid");

		headMap.put("Authorization", authorization);

		// Writes the header to standard output, with any occurrence of the truncated key replaced
		// by ***.
		System.out.println(">>>Authorization：" + authorization.replace(sKey, "***"));

		String resp = DopHttpClient.net(url, params, method, headMap, timeout);
		return resp;
	}

	/**
	 * 如果有操作不返回str,就调试的时候用
	 *
	 * @throws DopApiException
	 */
	public String getRequestString(String scriptName, Map<String, String> params, String method) throws DopApiException {
		// Formats the method, URL and encoded query string for debugging, without signing or
		// sending anything.
		String url = serverName + scriptName;

		StringBuffer sb = new StringBuffer();
		sb.append("==========Request Info==========\n");
		sb.append("method:  " + method + "\n");
		sb.append("url:  " + url + "\n");
		sb.append("querystring:");
		StringBuilder buffer = new StringBuilder();

		Iterator iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();

			try {
				// URLEncoder emits + for a space and leaves * unencoded, so both are rewritten
				// afterwards: a b* becomes a%20b%2A.
				buffer.append(URLEncoder.encode((String) entry.getKey(), "UTF-8").replace("+", "%20").replace("*", "%2A")).append("=")
						.append(URLEncoder.encode((String) entry.getValue(), "UTF-8").replace("+", "%20").replace("*", "%2A"))
						.append("&");

			} catch (UnsupportedEncodingException e) {
				throw new DopApiException(ErrorCode.MAKE_SIGNATURE_ERROR, e);
			}
		}
		String tmp = buffer.toString();
		// Removes the trailing &; an empty map leaves an empty query string.
		if (tmp.length() > 0) {
			tmp = tmp.substring(0, tmp.length() - 1);
		}
		sb.append(tmp + "\n");

		return sb.toString();
	}

	/**
	 * 如果有操作不返回str,就调试的时候用
	 */
	public String getRespondStr(String resp) {

		StringBuffer sb = new StringBuffer();
		sb.append("===========Respond Info============\n");
		sb.append(resp);

		return sb.toString();
	}

	/**
	 * No token is required here, but a null appKey fails with PARAMETER_EMPTY. A missing timestamp
	 * (in milliseconds) or seqid is generated, then the DopSignV2 sign is stored, overwriting any
	 * earlier sign entry.
	 */
	public Map<String, String> getSignParams(Map<String, String> params) throws DopApiException {

		if (appKey == null) {
			throw new DopApiException(ErrorCode.PARAMETER_EMPTY, "appKey is empty");
		}

		if (params.get("timestamp") == null) {
			// 当前时间
			params.put("timestamp", System.currentTimeMillis() + "");
		}

		if (params.get("seqid") == null) {
			// 如不传，随机生成32位
			params.put("seqid", generateSeq());
		}

		// 生成签名
		String sign = DopSignV2.makeSign(params, sKey, appKey);

		// 在原参数中加入签名
		params.put("sign", sign);
		return params;
	}

	private String generateSeq() {
		// The four dashes of the 8-4-4-4-12 UUID text are skipped, leaving 32 hex characters.
		String s = UUID.randomUUID().toString();
		// 去掉“-”符号
		return s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18) + s.substring(19, 23) + s.substring(24);
	}

	/**
	 * Sends an unsigned GET with a fixed timestamp and seqid, so no sign is generated and the
	 * Authorization header carries the text null for it.
	 */
	public static void main(String[] args) throws DopApiException {
		DopApiV2 dopApiV2 = new DopApiV2("sKey", "appKey");
		dopApiV2.setServerName("http://localhost:8080/dopweb");
		
		Map<String, String> params = new HashMap<>();
		params.put("uid", "sampleuser2018");
		params.put("timestamp", "1527583182783");
		params.put("seqid", "123");
		params.put("sName", "测试");
		String result = dopApiV2.api("/abilityTest/rest/ablity/1", params, "GET", false);
		System.out.println(result);
	}

}
