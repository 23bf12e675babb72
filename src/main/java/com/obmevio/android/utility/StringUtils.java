/*
 * Date and digest helpers. One gives today's date in the device's default time zone. The others
 * give the MD5 or SHA-1 of a string's UTF-8 bytes as lower-case hex, through the shared hash
 * method.
 */
package com.obmevio.android.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

	/** Today as "yyyyMMdd". */
	public static String getTodayDate() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}
	/** Lower-case hex. */
	public static String md5(String text) {
		return hash("MD5", text);
	}
	/** Lower-case hex. */
	public static String sha1(String text) {
		return hash("SHA-1", text);
	}
	private static String hash(String algorithm, String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
				// Two hex digits per byte, so MD5 gives 32 characters and SHA-1 gives 40.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must support MD5 and SHA-1, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
