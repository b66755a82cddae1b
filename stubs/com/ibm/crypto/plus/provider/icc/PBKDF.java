/*
 * Stand-in for the native crypto library's Java side, which cannot be had here:
 * PBKDF1 and PBKDF2 of RFC 8018, with the hashing handed on to the JDK.
 */
package com.ibm.crypto.plus.provider.icc;

import com.ibm.crypto.plus.provider.PKCS5DerivedKeySpec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PBKDF {

	private PBKDF() {
	}

	public static byte[] deriveKeyPBKDF2(ICCContext context, String function, byte[] password, byte[] salt,
			int iterations, int keyLengthInBits) throws ICCException {
		char[] passwordChars = new char[password.length];
		for (int i = 0; i < password.length; i++) {
			passwordChars[i] = (char) password[i];
		}
		try {
			PBEKeySpec spec = new PBEKeySpec(passwordChars, salt, iterations, keyLengthInBits);
			return SecretKeyFactory.getInstance("PBKDF2WithHmac" + function.replace("SHA-", "SHA"))
					.generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ICCException("PBKDF2 with " + function + " failed: " + e.getMessage());
		} finally {
			Arrays.fill(passwordChars, ' ');
		}
	}

	// RFC 8018 section 5.1: T_1 = Hash(P || S), T_i = Hash(T_{i-1}), DK = the first dkLen octets of T_c.
	public static byte[] deriveKeyPBKDF1(ICCContext context, PKCS5DerivedKeySpec spec) throws ICCException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(spec.getEncryptionFunction());
		} catch (NoSuchAlgorithmException e) {
			throw new ICCException("PBKDF1 with " + spec.getEncryptionFunction() + " failed: " + e.getMessage());
		}
		if (spec.getKeyLength() > digest.getDigestLength()) {
			throw new ICCException("PBKDF1 key length exceeds the digest length");
		}
		char[] password = spec.getPassword();
		for (char c : password) {
			digest.update((byte) c);
		}
		Arrays.fill(password, ' ');
		byte[] block = digest.digest(spec.getSalt());
		for (int i = 1; i < spec.getIterationCount(); i++) {
			block = digest.digest(block);
		}
		return Arrays.copyOf(block, spec.getKeyLength());
	}
}
