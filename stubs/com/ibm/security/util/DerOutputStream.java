/*
 * Stand-in for the JDK-internal DER encoder, which cannot be had here.
 * Writes DER tag-length-value triples with definite lengths.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {

	public void putOctetString(byte[] octets) throws IOException {
		write(DerValue.TAG_OCTET_STRING, octets);
	}

	public void putInteger(BigInteger value) throws IOException {
		write(DerValue.TAG_INTEGER, value.toByteArray());
	}

	public void putPrintableString(String value) throws IOException {
		write(DerValue.TAG_PRINTABLE_STRING, value.getBytes(StandardCharsets.US_ASCII));
	}

	public void write(byte tag, byte[] contents) throws IOException {
		write(tag);
		int length = contents.length;
		if (length < 0x80) {
			write(length);
		} else {
			int lengthBytes = (Integer.SIZE - Integer.numberOfLeadingZeros(length) + 7) / 8;
			write(0x80 | lengthBytes);
			for (int i = lengthBytes - 1; i >= 0; i--) {
				write(length >>> (8 * i));
			}
		}
		write(contents);
	}
}
