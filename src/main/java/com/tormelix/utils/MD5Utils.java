/*
 * Hashes a string's UTF-8 bytes with MD5 into lowercase hex.
 */
package com.tormelix.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5Utils {

	/**
	 * 字符串 UTF-8 字节的 MD5, 小写十六进制
	 */
	public static String getMD5(String content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff and printing with %02x keep leading zeros, so every result is
				// 32 characters, e.g. byte 0x0a becomes "0a" and byte -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Java requires both MD5 and UTF-8 to be present, so both checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
