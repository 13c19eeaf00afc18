/*
 * Client for calling a remote script endpoint with token-based signing, and for decrypting the
 * data member of its JSON replies. A caller builds it with the secret key and sets the server base
 * with setServerName, then calls api or decryptApi, which default to POST with signing. Signing
 * changes the caller's parameter map in place, adding timestamp, seqid and sign. The URL is then
 * formed from serverName plus scriptName and handed to DopHttpClient.net. decryptApi and
 * decryptResult share one post-processing path: parse the reply, decrypt and re-parse its data
 * member with the same key, and serialize the result. getRequestString and getRespondStr only
 * format debug text.
 */
package com.zenronix.open;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * Exception中含有错误码。
 * 
 *
 */

public class DopApiV1 {

	/**
	 * Serves both as the signing secret and as the key for decrypting a reply's data member.
	 */
	private String sKey;
	/**
	 * Placed directly in front of scriptName with no separator, so any slash between them must
	 * come from one of the two strings.
	 */
	private String serverName;

	public DopApiV1(String sKey) {
		this.sKey = sKey;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String decryptApi(String scriptName, Map<String, String> params) throws DopApiException {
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
	public String decryptApi(String scriptName, Map<String, String> params, String method, boolean needSign) throws DopApiException {

		// Any DopApiException from signing or from the request propagates unchanged.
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
			// Only a data member is touched: its text is decrypted with sKey, parsed as JSON
			// (object, array or scalar) and stored back, so the caller receives plaintext data.
			// Any exception in these steps becomes RESPONSE_DATA_DECYPT_ERROR.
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
		// Runs the same post-processing as decryptApi on a reply obtained elsewhere, without
		// making a request.
		JSONObject jo = null;
		try {
			jo = JSON.parseObject(resp);
		} catch (JSONException e) {
			// 非json格式,判为失败
			throw new DopApiException(ErrorCode.RESPONSE_DATA_INVALID, e);
		}

		// A reply that parses to null is rejected with RESPONSE_DATA_INVALID before the data step.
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
		// getSignParams returns the same map it received, so after this call the caller's map also
		// holds timestamp, seqid and sign.
		if (needSign) {
			params = getSignParams(params);
		}

		StringBuilder sb = new StringBuilder(64);
		sb.append(serverName).append(scriptName);
		String url = sb.toString();

		// No headers are passed here; the signature is sent only among the parameters.
		String resp = DopHttpClient.net(url, params, method, null);

		return resp;
	}

	/**
	 * 如果有操作不返回str,就调试的时候用
	 *
	 * @throws DopApiException
	 */
	public String getRequestString(String scriptName, Map<String, String> params, String method) throws DopApiException {
		// Nothing is signed or sent here, so call getSignParams first if the dump should include
		// the signature fields.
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
				// afterwards: the value a b* becomes a%20b%2A.
				buffer.append(URLEncoder.encode((String) entry.getKey(), "UTF-8").replace("+", "%20").replace("*", "%2A"))
						.append("=")
						.append(URLEncoder.encode((String) entry.getValue(), "UTF-8").replace("+", "%20").replace("*", "%2A"))
						.append("&");

			} catch (UnsupportedEncodingException e) {
				throw new DopApiException(ErrorCode.MAKE_SIGNATURE_ERROR, e);
			}
		}
		String tmp = buffer.toString();
		// Drops the trailing & left by the loop; an empty map yields an empty query string.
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
	 * Validates the token, fills in a millisecond timestamp and a 32-character seqid only when
	 * they are absent, and stores a sign computed by DopSign.makeSign from token, timestamp, seqid
	 * and sKey.
	 */
	public Map<String, String> getSignParams(Map<String, String> params) throws DopApiException {

		// A missing token fails with PARAMETER_EMPTY, and a malformed one with PARAMETER_INVALID.
		if (params.get("token") == null) {
			throw new DopApiException(ErrorCode.PARAMETER_EMPTY, "token is empty");
		}

		if (!isToken(params.get("token"))) {
			throw new DopApiException(ErrorCode.PARAMETER_INVALID, "token is invalid");
		}

		if (params.get("timestamp") == null) {
			// 当前时间
			params.put("timestamp", System.currentTimeMillis() + "");
		}

		if (params.get("seqid") == null) {
			// 如不传，随机生成32位
			params.put("seqid", generateSeq());
		}

		// Any incoming sign is removed before the new one is computed and added.
		params.remove("sign");

		String sign = DopSign.makeSign(params, sKey);

		// 在原参数中加入签名
		params.put("sign", sign);
		return params;
	}

	// 校验token是32位十六进制
	private boolean isToken(String token) {
		// Example: 32 characters drawn from 0-9, a-f and A-F pass; 31 characters, or a g anywhere,
		// fail.
		return token.length() == 32 && token.matches("^[0-9A-Fa-f]+$");
	}

	private String generateSeq() {
		// The UUID text has the 8-4-4-4-12 layout with dashes at indices 8, 13, 18 and 23; the
		// five slices skip those dashes, leaving 32 hex characters.
		String s = UUID.randomUUID().toString();
		// 去掉“-”符号
		return s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18) + s.substring(19, 23) + s.substring(24);
	}

}
