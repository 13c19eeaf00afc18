/*
 * Runs DopApiV1 and DopApiV2 against GatewayStub on a free localhost port, with a secret made
 * fresh each time the class loads. The stub echoes the parameters it received, plus the request
 * path and Authorization header, inside its encrypted data. Each test therefore checks the whole
 * round trip: encoding, signing, decryption and, with a foreign secret, refusal.
 */
package com.zenronix.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

public class GatewayTest {

	private static final String SECRET = DopSign.generateKey();
	private static final String TOKEN = "1969a09dc3834463b6f65c7adc5c9336";
	private static final String SCRIPT = "/abilityTest/rest/ablity/1";

	private static HttpServer gateway;
	private static String serverName;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = GatewayStub.start(0, SECRET);
		// Port 0 lets the server pick a free port, and serverName ends in /dopweb, so the script
		// path is appended below it.
		serverName = "http://localhost:" + gateway.getAddress().getPort() + "/dopweb";
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
	}

	private static Map<String, String> params() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", TOKEN);
		params.put("uid", "sampleuser2018");
		// The space, "&" and Chinese characters check that the value survives encoding and
		// decoding.
		params.put("sName", "测试 a&b");
		return params;
	}

	@Test
	public void v1CallsAreSignedAndDecrypted() throws Exception {
		DopApiV1 api = new DopApiV1(SECRET);
		api.setServerName(serverName);
		JSONObject answer = JSON.parseObject(api.decryptApi(SCRIPT, params()));
		assertEquals(0, answer.getIntValue("code"));
		JSONObject data = answer.getJSONObject("data");
		assertEquals("测试 a&b", data.getString("sName"));
		assertEquals("sampleuser2018", data.getString("uid"));
		assertEquals(TOKEN, data.getString("token"));
		assertEquals("/dopweb" + SCRIPT, data.getString("path"));

		assertEquals(0, JSON.parseObject(api.api(SCRIPT, params(), "GET", true)).getIntValue("code"));
	}

	@Test
	public void v2CallsAreSignedAndDecrypted() throws Exception {
		DopApiV2 api = new DopApiV2(SECRET, "appKey");
		api.setServerName(serverName);
		JSONObject answer = JSON.parseObject(api.decryptApi(SCRIPT, params()));
		assertEquals(0, answer.getIntValue("code"));
		assertEquals("测试 a&b", answer.getJSONObject("data").getString("sName"));
		String authorization = answer.getJSONObject("data").getString("authorization");
		// V2 sends its appkey in the Authorization header, and the 16-character AES key never
		// appears in it.
		assertTrue(authorization, authorization.startsWith("ZENRONIX_DCOOS_AUTH appkey=appKey;"));
		assertFalse(authorization, authorization.contains(SECRET.substring(0, 16)));
	}

	@Test
	public void otherSecretIsRefused() throws Exception {
		DopApiV1 api = new DopApiV1(DopSign.generateKey());
		api.setServerName(serverName);
		// A sign made with another secret fails the stub's check, and decryptApi then returns the
		// error answer, with no data, instead of throwing.
		JSONObject answer = JSON.parseObject(api.decryptApi(SCRIPT, params()));
		assertEquals(ErrorCode.PARAMETER_INVALID, answer.getIntValue("code"));
		assertFalse(answer.containsKey("data"));
	}
}
