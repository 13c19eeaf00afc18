/*
 * Decrypts Base64 AES/ECB/PKCS5Padding text with a key taken as its UTF-8 bytes and returns the
 * plain text read as UTF-8.
 */
package com.zenronix.open;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * AES/ECB/PKCS5Padding 解密，密钥为key的UTF-8字节，密文为Base64。
 * 
 *
 */
public class AESPKCS5PaddingUtil {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	/**
	 * 解密
	 *
	 * @param data
	 *            Base64密文
	 * @param key
	 *            密钥
	 * @return 明文
	 * @throws Exception
	 */
	public static String decrypt(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The key must come to 16, 24 or 32 UTF-8 bytes, such as 32 hex characters, or init
		// throws.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(data));
		return new String(plain, "UTF-8");
	}
}
