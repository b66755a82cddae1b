/*
 * Holds the inputs of a password-based key derivation: password, salt, iteration count, key length
 * and digest name, with arrays copied both in and out.
 */
package com.ibm.crypto.plus.provider;

import java.security.spec.KeySpec;

public class PKCS5DerivedKeySpec implements KeySpec {
	private final char[] password;
	private final byte[] salt;
	private final int iterationCount;
	private final int keyLength;
	private final String encryptionFunction;

	// keyLength is given in bits and kept in bytes.
	public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength,
			String encryptionFunction) {
		// Copies are taken so that a caller clearing its arrays later does not change the spec; a
		// null password or salt throws NullPointerException here.
		this.password = password.clone();
		this.salt = salt.clone();
		this.iterationCount = iterationCount;
		// Integer division truncates: 160 bits keep 20 bytes, 100 bits keep 12, and anything under
		// 8 keeps 0.
		this.keyLength = keyLength / 8;
		this.encryptionFunction = encryptionFunction;
	}

	public char[] getPassword() {
		// Each call returns a fresh copy, which the caller may overwrite after use without
		// touching the stored password.
		return this.password.clone();
	}

	public byte[] getSalt() {
		return this.salt.clone();
	}

	public int getIterationCount() {
		return this.iterationCount;
	}

	public int getKeyLength() {
		return this.keyLength;
	}

	public String getEncryptionFunction() {
		return this.encryptionFunction;
	}
}
