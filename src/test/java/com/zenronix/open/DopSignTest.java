/*
 * Tests DopSign and DopSignV2: fixed sign values, accept and reject cases, the time check that
 * verifySign applies but verifySignReport skips, and PARAMETER_EMPTY for a missing token,
 * timestamp, seqid or appKey. It also checks DopSign's upper-case MD5 helper, verifyEncrypt and
 * generateKey. DopApiTest reuses assertCode.
 */
package com.zenronix.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DopSignTest {

	private static final String SEQID = "1969a09dc3834463b6f65c7adc5c9336";
	/**
	 * An eleven-minute-old timestamp falls outside the window that verifySign accepts in these
	 * tests.
	 */
	private static final long ELEVEN_MINUTES = 11 * 60 * 1000L;

	/**
	 * A null argument leaves its key out of the map, and String.valueOf lets the timestamp be a
	 * Long or a String.
	 */
	private static Map<String, String> params(String token, Object timestamp, String seqid) {
		Map<String, String> params = new HashMap<String, String>();
		if (token != null) {
			params.put("token", token);
		}
		if (timestamp != null) {
			params.put("timestamp", String.valueOf(timestamp));
		}
		if (seqid != null) {
			params.put("seqid", seqid);
		}
		return params;
	}

	interface Call {
		Object run() throws DopApiException;
	}

	/**
	 * Each call must throw DopApiException with the given code. fail() throws AssertionError,
	 * which the catch does not take, so any call that returns normally fails the test.
	 */
	static void assertCode(int code, Call... calls) {
		for (Call call : calls) {
			try {
				call.run();
				fail("expected code " + code);
			} catch (DopApiException e) {
				assertEquals(code, e.getCode());
			}
		}
	}

	@Test
	public void signsAndVerifiesWithToken() throws Exception {
		// The fixed timestamp keeps the expected sign stable; makeSign does no time check, so an
		// old timestamp is accepted here.
		assertEquals("009E5745F230CA18B1C3345261F77AEE", DopSign.makeSign(params("123", "1494660422254", SEQID), "123"));

		Map<String, String> fresh = params("123", System.currentTimeMillis(), SEQID);
		String sign = DopSign.makeSign(fresh, "123");
		assertTrue(DopSign.verifySign(fresh, "123", sign));
		// A wrong sign returns false rather than throwing.
		assertFalse(DopSign.verifySign(fresh, "123", "F7E13E400EBB71A082851B8B787BC6B1"));

		Map<String, String> stale = params("123", System.currentTimeMillis() - ELEVEN_MINUTES, SEQID);
		String staleSign = DopSign.makeSign(stale, "123");
		assertTrue(DopSign.verifySignReport(stale, "123", staleSign));
		assertCode(ErrorCode.PARAMETER_TIME_INVALID, () -> DopSign.verifySign(stale, "123", staleSign));

		assertCode(ErrorCode.PARAMETER_EMPTY,
				() -> DopSign.makeSign(params(null, 1L, SEQID), "123"),
				() -> DopSign.verifySign(params("123", null, SEQID), "123", sign),
				() -> DopSign.verifySignReport(params("123", 1L, null), "123", sign));
	}

	@Test
	public void signsAndVerifiesWithAppKey() throws Exception {
		assertEquals("58A25F6A845469474944C42CA5C67241", DopSignV2.makeSign(params(null, "1527583018424", SEQID), "123", "appKey"));

		Map<String, String> fresh = params(null, System.currentTimeMillis(), SEQID);
		String sign = DopSignV2.makeSign(fresh, "123", "appKey");
		assertTrue(DopSignV2.verifySign(fresh, "123", "appKey", sign));
		// The appKey is part of the V2 sign, so another appKey fails to verify.
		assertFalse(DopSignV2.verifySign(fresh, "123", "otherKey", sign));

		Map<String, String> stale = params(null, System.currentTimeMillis() - ELEVEN_MINUTES, SEQID);
		String staleSign = DopSignV2.makeSign(stale, "123", "appKey");
		assertTrue(DopSignV2.verifySignReport(stale, "123", "appKey", staleSign));
		assertCode(ErrorCode.PARAMETER_TIME_INVALID, () -> DopSignV2.verifySign(stale, "123", "appKey", staleSign));

		assertCode(ErrorCode.PARAMETER_EMPTY,
				() -> DopSignV2.makeSign(params(null, 1L, SEQID), "123", null),
				() -> DopSignV2.verifySign(params(null, null, SEQID), "123", "appKey", sign),
				() -> DopSignV2.verifySignReport(params(null, 1L, null), "123", "appKey", sign));
	}

	@Test
	public void md5AndKeys() throws Exception {
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", DopSign.encrypt(""));
		// The expected value is lower-case here, so verifyEncrypt compares hex without regard to
		// case.
		assertTrue(DopSign.verifyEncrypt("", "d41d8cd98f00b204e9800998ecf8427e"));
		assertFalse(DopSign.verifyEncrypt("x", "d41d8cd98f00b204e9800998ecf8427e"));
		assertTrue(DopSign.generateKey().matches("[0-9a-f]{32}"));
	}
}
