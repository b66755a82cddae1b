/*
 * Stand-in for the JDK-internal DER decoder, which cannot be had here.
 * Reads DER values one after another from a byte array.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DerInputStream {
	private final ByteArrayInputStream in;

	public DerInputStream(byte[] data) {
		this.in = new ByteArrayInputStream(data);
	}

	public DerValue getDerValue() throws IOException {
		return new DerValue(this.in);
	}

	public byte[] getOctetString() throws IOException {
		return getDerValue().getOctetString();
	}

	/**
	 * Returns a BigInteger here, whereas the JDK's DerInputStream.getInteger returns an int.
	 */
	public BigInteger getInteger() throws IOException {
		return new BigInteger(getDerValue().contents(DerValue.TAG_INTEGER));
	}

	public int available() {
		return this.in.available();
	}
}
