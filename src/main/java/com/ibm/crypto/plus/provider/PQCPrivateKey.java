/*
 * Wraps a PKCS#8-encoded ML-KEM private key together with the library key parsed from it, which
 * the provider reaches through getPQCKey.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.PQCKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

public final class PQCPrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;
	private final byte[] encoded;
	private final PQCKey pqcKey;

	// From a PKCS#8 encoding of an ML-KEM private key.
	public PQCPrivateKey(IBMJCEPlusProvider provider, byte[] encoded) throws InvalidKeyException {
		try {
			// Parsing comes first, so an unreadable or non-ML-KEM encoding fails before any field
			// is set; the library error becomes InvalidKeyException keeping only its message.
			this.pqcKey = new PQCKey(provider.getICCContext(), encoded, true);
		} catch (ICCException e) {
			throw new InvalidKeyException(e.getMessage());
		}
		// The encoding is stored and handed out only as copies, so callers cannot change what the
		// key reports.
		this.encoded = encoded.clone();
	}

	public String getAlgorithm() {
		// The name comes from the parsed key, so it reflects the encoding's parameter set rather
		// than anything the caller passes.
		return this.pqcKey.getAlgorithm();
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		return this.encoded.clone();
	}

	PQCKey getPQCKey() {
		return this.pqcKey;
	}
}
