/*
 * Computes and checks request signatures built from token, timestamp and seqid with a shared
 * secret, as an uppercase hex MD5 digest. makeSign wraps the three values in the secret on both
 * sides, lowercases the text and hashes it. verifySign and verifySignReport first require all
 * three fields and a parsable timestamp within a window around the current clock, then recompute
 * the sign and compare. encrypt and byte2hex produce the digest text, and generateKey produces a
 * random 32-character hex string.
 */
package com.zenronix.open;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DopSign {

	private static final String TYPE_MD5 = "MD5";

	/**
	 *
	 * 为拼好的串，两端补上secret，然后按MD5算法生成字符串。
	 *
	 * @param params
	 *            参数
	 * @param secret
	 *            密钥
	 * @return 生成signature值字符串
	 * @throws DopApiException
	 */
	public static String makeSign(Map<String, String> params, String secret) throws DopApiException {
		String sign = null;
		// A null secret returns null instead of throwing, which makes the verify methods report
		// false.
		if (secret == null) {
			return null;
		} else if (params.get("token") != null && params.get("timestamp") != null
				&& params.get("seqid") != null) {

			// Example: secret k, token AB, timestamp 1 and seqid x give ktokenabtimestamp1seqidxk
			// after lowercasing. Other parameters never affect the sign.
			String paramsStr = "token" + params.get("token") + "timestamp"
					+ params.get("timestamp") + "seqid" + params.get("seqid");
			paramsStr = secret + paramsStr + secret;
			// 都转小写进行签名
			paramsStr = paramsStr.toLowerCase();
			// Because of the lowercasing, tokens or secrets that differ only in letter case
			// produce the same sign.
			try {
				sign = encrypt(paramsStr);

			} catch (Exception e) {
				throw new DopApiException(ErrorCode.MAKE_SIGNATURE_ERROR, e);
			}
		} else {
			throw new DopApiException(ErrorCode.PARAMETER_EMPTY, "token, timestamp or seqid is empty");
		}
		return sign;
	}

	/**
	 *
	 * 校验签名
	 *
	 * @param params
	 *            参数
	 * @param secret
	 *            密钥
	 * @param sign
	 *            签名
	 * @return 验签结果
	 * @throws DopApiException
	 */
	public static boolean verifySign(Map<String, String> params, String secret, String sign) throws DopApiException {
		// All three fields must be present, otherwise PARAMETER_EMPTY is thrown; a non-numeric
		// timestamp gives PARAMETER_INVALID.
		if (params.get("token") != null && params.get("timestamp") != null && params.get("seqid") != null) {

			long time;
			try {
				time = Long.parseLong(params.get("timestamp"));
			} catch (NumberFormatException e) {
				throw new DopApiException(ErrorCode.PARAMETER_INVALID, "timestamp is invalid");
			}
			// The window applies in both directions: a timestamp 700000 ms in the past or in the
			// future exceeds 600000 and fails with PARAMETER_TIME_INVALID.
			if (Math.abs(time - System.currentTimeMillis()) > API_TIME_VALIDITY) {
				throw new DopApiException(ErrorCode.PARAMETER_TIME_INVALID, "timestamp invalid");
			}

		} else {
			throw new DopApiException(ErrorCode.PARAMETER_EMPTY, "token, timestamp or seqid is empty");
		}

		String sign_new = makeSign(params, secret);
		// The comparison is case-sensitive and makeSign emits uppercase hex, so a lowercase sign
		// does not verify.
		return sign_new != null && sign_new.equals(sign);
	}

	/**
	 * 
	 * 校验数据上报接口的签名
	 *
	 * @param params
	 *            参数
	 * @param secret
	 *            密钥
	 * @param sign
	 *            签名
	 * @return 验签结果
	 * @throws DopApiException
	 */
	public static boolean verifySignReport(Map<String, String> params, String secret, String sign) throws DopApiException {
		// Runs the same checks as verifySign, but against the one-day report window.
		if (params.get("token") != null && params.get("timestamp") != null && params.get("seqid") != null) {

			long time;
			try {
				time = Long.parseLong(params.get("timestamp"));
			} catch (NumberFormatException e) {
				throw new DopApiException(ErrorCode.PARAMETER_INVALID, "timestamp is invalid");
			}
			if (Math.abs(time - System.currentTimeMillis()) > API_TIME_VALIDITY_REPORT) {
				throw new DopApiException(ErrorCode.PARAMETER_TIME_INVALID, "timestamp invalid");
			}

		} else {
			throw new DopApiException(ErrorCode.PARAMETER_EMPTY, "token, timestamp or seqid is empty");
		}
		String sign_new = makeSign(params, secret);

		return sign_new != null && sign_new.equals(sign);
	}

	/**
	 * 加密
	 *
	 * @param str
	 *            字符串
	 * @return MD5加密后字符串
	 */
	public static String encrypt(String str) throws Exception {
		try {
			byte[] pwd = null;
			// A null string hashes nothing and gives an empty result; otherwise the MD5 of the
			// UTF-8 bytes becomes 32 uppercase hex characters.
			if (str != null) {
				MessageDigest md5 = MessageDigest.getInstance(TYPE_MD5);
				md5.update(str.getBytes("UTF-8"));
				pwd = md5.digest();
			} else {
				pwd = new byte[0];
			}

			return byte2hex(pwd).toUpperCase();
		} catch (NoSuchAlgorithmException ex) {
			throw new Exception(ex);
		} catch (UnsupportedEncodingException e) {
			throw new Exception(e);
		}
	}

	public static boolean verifyEncrypt(String str, String encryptStr) {
		try {
			// The comparison ignores case, and null input or any exception yields false, the
			// exception only being printed.
			if (str == null || encryptStr == null) {
				return false;
			}
			if (encryptStr.toUpperCase().equals(encrypt(str).toUpperCase())) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * 生成密钥
	 *
	 * @return 密钥
	 */
	public static String generateKey() {
		// The dashes at indices 8, 13, 18 and 23 of the UUID text are skipped, leaving 32 hex
		// characters.
		String s = UUID.randomUUID().toString();
		// 去掉“-”符号
		String key = s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18) + s.substring(19, 23) + s.substring(24);
		return key.toLowerCase();
	}

	/**
	 * byte转hex
	 *
	 * @param _byte
	 * @return hex字符串
	 */
	private static String byte2hex(byte[] _byte) {
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < _byte.length; i++) {
			// Masking with 0xFF maps the signed byte to 0..255, so -1 becomes ff; values below 16
			// get a leading 0, so 10 becomes 0a.
			if (Integer.toHexString(0xFF & _byte[i]).length() == 1) {
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & _byte[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & _byte[i]));
			}
		}

		return md5StrBuff.toString();
	}

	/**
	 * The ordinary window is 600000 ms, ten minutes, and the report window is 86400000 ms, one
	 * day.
	 */
	private static final Long API_TIME_VALIDITY = 600000L;
	private static final Long API_TIME_VALIDITY_REPORT = 86400000L;

	public static void main(String[] args) throws Exception {
		System.out.println(DopSign.encrypt(""));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", "123");
		params.put("timestamp", "1494660422254");
		params.put("seqid", "1969a09dc3834463b6f65c7adc5c9336");

		System.out.println(params);
		// verifySign measures against the current clock, so with this fixed timestamp it throws
		// PARAMETER_TIME_INVALID when run more than ten minutes after that moment.
		System.out.println(DopSign.makeSign(params, "123"));
		System.out.println(DopSign.verifySign(params, "123", "F7E13E400EBB71A082851B8B787BC6B1"));
	}

}
