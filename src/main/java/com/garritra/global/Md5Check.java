/*
 * Computes a file's MD5 digest by streaming it through MessageDigest in 1 KB chunks, then writes
 * the 16 digest bytes out as hex text.
 */
package com.garritra.global;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Check {

	/**
	 * The file's MD5 as 32 lower-case hex digits. A missing file throws.
	 */
	public static String md5sum(String filename) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream fis = new FileInputStream(filename);
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				md5.update(buffer, 0, len);
			}
		} finally {
			fis.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md5.digest()) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff"
			// and not as a sign-extended value.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
