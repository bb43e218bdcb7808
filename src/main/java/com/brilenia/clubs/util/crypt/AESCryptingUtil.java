package com.brilenia.clubs.util.crypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the UTF-8 bytes of the given key and iv; the cipher text travels as hex.
 */
public class AESCryptingUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final SecretKeySpec keySpec;
	private final IvParameterSpec ivSpec;

	public AESCryptingUtil(String iv, String key) {
		this.ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
		this.keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
	}

	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param hex the hex of the cipher text; surrounding white space (the reader's trailing newline) is ignored
	 */
	public byte[] decrypt(String hex) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(hexToBytes(hex.trim()));
	}

	public static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
