/*
 * Stand-in for the JDK-internal DER value class, which cannot be had here.
 * Holds one tag-length-value read from a stream.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DerValue {
	static final byte TAG_INTEGER = 0x02;
	static final byte TAG_OCTET_STRING = 0x04;
	static final byte TAG_PRINTABLE_STRING = 0x13;

	private final byte tag;
	private final byte[] contents;
	private final DerInputStream data;

	public DerValue(InputStream in) throws IOException {
		int tag = in.read();
		int length = in.read();
		if (tag < 0 || length < 0) {
			throw new IOException("missing DER value");
		}
		if (length >= 0x80) {
			int lengthBytes = length & 0x7f;
			// More than three length bytes are refused here; the JDK's DER decoder accepts up to
			// four.
			if (lengthBytes > 3) {
				throw new IOException("DER length too long");
			}
			length = 0;
			for (int i = 0; i < lengthBytes; i++) {
				int b = in.read();
				if (b < 0) {
					throw new IOException("truncated DER length");
				}
				length = (length << 8) | b;
			}
		}
		this.tag = (byte) tag;
		this.contents = in.readNBytes(length);
		if (this.contents.length != length) {
			throw new IOException("truncated DER value");
		}
		this.data = new DerInputStream(this.contents);
	}

	public byte getTag() {
		return this.tag;
	}

	public DerInputStream getData() {
		return this.data;
	}

	public byte[] getOctetString() throws IOException {
		return contents(TAG_OCTET_STRING);
	}

	public String getPrintableString() throws IOException {
		return new String(contents(TAG_PRINTABLE_STRING), StandardCharsets.US_ASCII);
	}

	byte[] contents(byte expectedTag) throws IOException {
		if (this.tag != expectedTag) {
			throw new IOException("DER tag " + this.tag + " where " + expectedTag + " was expected");
		}
		return this.contents.clone();
	}
}
