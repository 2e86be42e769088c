/*
 * Hashes the UTF-8 bytes of a string with MessageDigest and writes each digest byte as two hex
 * digits.
 */
package com.android.torrania.zhekou.util;

import java.security.MessageDigest;

/**
 * MD5 digest of a string, as 32 lower-case hex characters.
 */
public class MD5 {

	public String getMD5ofStr(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes the byte non-negative, so 0xF3 prints as f3 and 0x05 as
				// 05.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always present, so this is not reached.
			throw new RuntimeException(e);
		}
	}
}
