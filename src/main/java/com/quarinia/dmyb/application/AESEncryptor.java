/*
 * Encrypts text with AES/ECB/PKCS5Padding under a key made of the first 16 bytes of the seed's
 * SHA-256 digest and returns uppercase hex. With no IV, equal text and seed always give equal
 * output, so stored values can be compared by re-encrypting.
 */
package com.quarinia.dmyb.application;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密：密钥由种子（手机号）导出，相同输入得到相同的十六进制输出
 */
public class AESEncryptor {

	public static String Encrypt(String cleartext, String seed) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : encrypted) {
			// Two hex digits per byte, so a 6-character ASCII text pads to one 16-byte block and
			// yields 32 characters.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
