/*
 * Public-key counterpart of the private key class: keeps an X.509 encoding of an ML-KEM public key
 * and the library key parsed from it.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.PQCKey;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public final class PQCPublicKey implements PublicKey {
	private static final long serialVersionUID = 1L;
	private final byte[] encoded;
	private final PQCKey pqcKey;

	// From an X.509 encoding of an ML-KEM public key.
	public PQCPublicKey(IBMJCEPlusProvider provider, byte[] encoded) throws InvalidKeyException {
		try {
			// The false flag asks for public-key parsing; a failure surfaces as
			// InvalidKeyException, as the test with an EC key expects.
			this.pqcKey = new PQCKey(provider.getICCContext(), encoded, false);
		} catch (ICCException e) {
			throw new InvalidKeyException(e.getMessage());
		}
		// Copied only after a successful parse, and getEncoded returns further copies, so the
		// stored bytes never leave this object.
		this.encoded = encoded.clone();
	}

	public String getAlgorithm() {
		return this.pqcKey.getAlgorithm();
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		return this.encoded.clone();
	}

	PQCKey getPQCKey() {
		return this.pqcKey;
	}
}
