/*
 * Hashes a string with MD5 and returns the hash as 32 lowercase hex characters.
 */
package com.example.churuku;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	// 32位小写十六进制的MD5值
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
			// Signum 1 keeps the number non-negative, and %032x pads with leading zeros, so a
			// digest starting with byte 0x0f keeps its "0f" instead of shrinking to 31 characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
