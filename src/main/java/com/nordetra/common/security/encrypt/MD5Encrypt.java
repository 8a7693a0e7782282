package com.nordetra.common.security.encrypt;

import com.nordetra.common.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password encryption used by Security.encryptPassword, which calls encrypt by reflection.
 */
public class MD5Encrypt {
	/**
	 * @return the hex MD5 digest of the text's UTF-8 bytes
	 */
	public static String encrypt(String source) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return Util.toByteString(md.digest(source.getBytes(StandardCharsets.UTF_8)), null);
	}
}
