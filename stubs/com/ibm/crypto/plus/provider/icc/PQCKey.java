/*
 * Stand-in for the native crypto library's Java side, which cannot be had here:
 * the library's handle on an ML-KEM key parsed from its X.509 or PKCS#8 encoding by Bouncy Castle.
 */
package com.ibm.crypto.plus.provider.icc;

import java.io.IOException;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.MLKEMKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public final class PQCKey {
	private final long pKeyId;
	private final String algorithm;

	public PQCKey(ICCContext context, byte[] encoded, boolean isPrivate) throws ICCException {
		AsymmetricKeyParameter key;
		try {
			key = isPrivate ? PrivateKeyFactory.createKey(encoded) : PublicKeyFactory.createKey(encoded);
		} catch (IOException | IllegalArgumentException e) {
			throw new ICCException("unreadable key encoding: " + e.getMessage());
		}
		if (!(key instanceof MLKEMKeyParameters)) {
			throw new ICCException("not an ML-KEM key");
		}
		this.algorithm = ((MLKEMKeyParameters) key).getParameters().getName();
		this.pKeyId = context.addKey(key);
	}

	public long getPKeyId() {
		return this.pKeyId;
	}

	public String getAlgorithm() {
		return this.algorithm;
	}
}
