/*
 * Unit tests for the DopApiV1 and DopApiV2 clients that need no running gateway. They cover
 * decrypting canned answers, adding signature fields, encoding the request string and turning a
 * refused connection into NETWORK_ERROR.
 */
package com.zenronix.open;

import static com.zenronix.open.DopSignTest.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class DopApiTest {

	private static final String SECRET = "0123456789abcdef0123456789abcdef";
	private static final String TOKEN = "1969a09dc3834463b6f65c7adc5c9336";

	/**
	 * Builds a gateway-style answer whose data field is the plain text encrypted by GatewayStub
	 * with the given key.
	 */
	private static String answer(String plain, String key) throws Exception {
		return "{\"code\":0,\"data\":\"" + GatewayStub.encrypt(plain, key) + "\"}";
	}

	@Test
	public void decryptsResultData() throws Exception {
		JSONObject v1 = JSON.parseObject(new DopApiV1(SECRET).decryptResult(answer("{\"name\":\"测试\"}", SECRET)));
		assertEquals("测试", v1.getJSONObject("data").getString("name"));

		// V2 decrypts with the secret's first 16 characters, so this answer is encrypted with
		// SECRET.substring(0, 16).
		JSONObject v2 = JSON.parseObject(new DopApiV2(SECRET, "appKey").decryptResult(answer("{\"n\":1}", SECRET.substring(0, 16))));
		assertEquals(1, v2.getJSONObject("data").getIntValue("n"));

		DopApiV1 api = new DopApiV1(SECRET);
		String otherKeyAnswer = answer("{}", "fedcba9876543210fedcba9876543210");
		// Text that is not JSON gives RESPONSE_DATA_INVALID. Valid JSON whose data is not AES
		// text, or was encrypted with another key, gives RESPONSE_DATA_DECYPT_ERROR.
		assertCode(ErrorCode.RESPONSE_DATA_INVALID, () -> api.decryptResult("not json"));
		assertCode(ErrorCode.RESPONSE_DATA_DECYPT_ERROR,
				() -> api.decryptResult("{\"code\":0,\"data\":\"plain\"}"),
				() -> api.decryptResult(otherKeyAnswer));
	}

	@Test
	public void signsTokenParams() throws Exception {
		DopApiV1 api = new DopApiV1(SECRET);
		Map<String, String> bad = new HashMap<String, String>();
		// A map without a token gives PARAMETER_EMPTY, and a short token such as "123" gives
		// PARAMETER_INVALID.
		assertCode(ErrorCode.PARAMETER_EMPTY, () -> api.getSignParams(bad));
		bad.put("token", "123");
		assertCode(ErrorCode.PARAMETER_INVALID, () -> api.getSignParams(bad));

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", TOKEN);
		params = api.getSignParams(params);
		// The returned map holds a 32-hex-digit seqid and a sign that DopSign accepts for the same
		// secret.
		assertTrue(params.get("seqid").matches("[0-9a-f]{32}"));
		assertTrue(DopSign.verifySign(params, SECRET, params.get("sign")));
	}

	@Test
	public void encodesRequestString() throws Exception {
		DopApiV1 api = new DopApiV1(SECRET);
		api.setServerName("http://localhost");
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("q", "a b*");
		params.put("name", "测试");
		String request = api.getRequestString("/path", params, "GET");
		// The request string uses %20 for a space and %2A for "*", not URLEncoder's "+" and "*".
		assertTrue(request, request.contains("querystring:q=a%20b%2A&name=%E6%B5%8B%E8%AF%95\n"));
	}

	@Test
	public void closedPortIsNetworkError() throws Exception {
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		DopApiV1 api = new DopApiV1(SECRET);
		api.setServerName("http://localhost:" + port);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", TOKEN);
		assertCode(ErrorCode.NETWORK_ERROR, () -> api.api("/dopweb", params));
	}
}
