/*
 * Stand-in for the native crypto library's Java side, which cannot be had here:
 * ML-KEM encapsulation and decapsulation, handed on to Bouncy Castle.
 */
package com.ibm.crypto.plus.provider.icc;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.kems.MLKEMExtractor;
import org.bouncycastle.crypto.kems.MLKEMGenerator;
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters;

public final class ICCKEM {

	private ICCKEM() {
	}

	public static void ICCKEM_encapsulate(ICCContext context, long keyId, byte[] encapsulation, byte[] sharedSecret)
			throws ICCException {
		SecretWithEncapsulation result = new MLKEMGenerator(context.getRandom())
				.generateEncapsulated(context.getKey(keyId));
		byte[] generatedEncapsulation = result.getEncapsulation();
		byte[] generatedSecret = result.getSecret();
		if (generatedEncapsulation.length != encapsulation.length || generatedSecret.length != sharedSecret.length) {
			throw new ICCException("buffer lengths do not fit the key's parameter set");
		}
		System.arraycopy(generatedEncapsulation, 0, encapsulation, 0, encapsulation.length);
		System.arraycopy(generatedSecret, 0, sharedSecret, 0, sharedSecret.length);
	}

	public static byte[] ICCKEM_decapsulate(ICCContext context, long keyId, byte[] encapsulation) throws ICCException {
		try {
			return new MLKEMExtractor((MLKEMPrivateKeyParameters) context.getKey(keyId)).extractSecret(encapsulation);
		} catch (IllegalArgumentException e) {
			throw new ICCException(e.getMessage());
		}
	}
}
