/*
 * Holds the result of a KEM operation: the encapsulation and, optionally, the shared secret. It
 * converts to and from a DER SEQUENCE (tag 48) of one or two OCTET STRINGs, with the encapsulation
 * first. One constructor copies raw arrays; the other parses that encoding, and getEncoded writes
 * it back.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import ibm.security.internal.interfaces.PQCKEMSecret;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class PQCKEMSecretImpl implements PQCKEMSecret {
	private static final long serialVersionUID = 6873909933237522780L;
	byte[] secret = null;
	byte[] encapsulation = null;
	private static final String[] strings;
	
	static {
		// Four-entry message table built the same way as in the key agreement class, with a
		// different set of mask values.
		String[] z = new String[4];
		for (int n = 0; n < z.length; n++) {
			// each entry is stored masked with a repeating five-value XOR key
			char[] chars = "".toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
					case 0:
						mask = 44;
						break;
					case 1:
						mask = 116;
						break;
					case 2:
						mask = 125;
						break;
					case 3:
						mask = 55;
						break;
					default:
						mask = 15;
						break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			z[n] = new String(chars).intern();
		}
		strings = z;
	}
	
	/**
	 * Clones both arrays so later changes by the caller, such as reuse of a shared buffer, do not
	 * reach this object; a null argument throws NullPointerException.
	 */
	public PQCKEMSecretImpl(byte[] encapsulation, byte[] secret) {
		this.secret = secret.clone();
		this.encapsulation = encapsulation.clone();
	}

	public PQCKEMSecretImpl(byte[] encoding) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(encoding);
		DerValue val = new DerValue(bais);
		// Tag 48 is a DER SEQUENCE; any other outer type is rejected.
		if (val.getTag() != 48) {
			throw new IOException(strings[3]);
		} else {
			// Fields are read in order, and a missing one stays null: an empty sequence leaves
			// both fields null, and a single element sets only the encapsulation.
			if (val.getData().available() > 0) {
				this.encapsulation = val.getData().getOctetString();
			} else {
				this.encapsulation = null;
			}

			if (val.getData().available() > 0) {
				this.secret = val.getData().getOctetString();
			} else {
				this.secret = null;
			}

			// Bytes left over after two octet strings make the encoding invalid.
			if (val.getData().available() != 0) {
				throw new IOException(strings[2]);
			}
		}
	}

	public byte[] getEncapsulation() {
		return this.encapsulation;
	}

	/**
	 * The content is built in temp and then wrapped as a SEQUENCE. The secret is left out when it
	 * is null, so the output can be parsed again by the byte[] constructor. An IOException returns
	 * null instead of throwing.
	 */
	public byte[] getEncoded() {
		DerOutputStream encoding = new DerOutputStream();
		DerOutputStream temp = new DerOutputStream();
		try {
			temp.putOctetString(this.encapsulation);
			if (this.secret != null) {
				temp.putOctetString(this.secret);
			}

			encoding.write((byte) 48, temp.toByteArray());
			return encoding.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public byte[] getSecret() {
		// Returns a copy, or null when the decoded form had no secret.
		return this.secret == null ? null : this.secret.clone();
	}

	public String getAlgorithm() {
		return strings[0];
	}

	public String getFormat() {
		return strings[1];
	}
}
