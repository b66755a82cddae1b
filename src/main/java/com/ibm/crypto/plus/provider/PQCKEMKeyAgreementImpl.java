/*
 * Runs a key encapsulation mechanism through the ICC native layer behind the KeyAgreement
 * interface. engineInit stores a private key and the KEM algorithm it maps to. engineDoPhase must
 * then be called once, with lastPhase true, and branches on the key type: a public key is
 * encapsulated into the reusable 32-byte sharedSecret buffer, while a SecretKey's encoding is
 * taken as an encapsulation and decapsulated with the stored private key. Both paths return a
 * PQCKEMSecret holding the encapsulation and the secret. Every engineGenerateSecret variant
 * throws, so the value returned by engineDoPhase is the only output.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.ICCKEM;
import com.ibm.crypto.plus.provider.icc.PQCKey;

import ibm.security.internal.interfaces.PQCKEMSecret;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public final class PQCKEMKeyAgreementImpl extends KeyAgreementSpi {
	private IBMJCEPlusProvider provider = null;
	private AlgorithmParameterSpec parameterSpec = null;
	private PQCPublicKey publicKey = null;
	private PQCPrivateKey privateKey = null;
	final String algorithmName;
	String kemAlgorithm= null;
	/**
	 * Fixes the size of sharedSecret; encapsulate rejects any non-empty buffer whose length
	 * differs from this.
	 */
	final int secretLength = 32;
	final String description;
	/**
	 * One buffer shared by every encapsulation on this instance; ICCKEM_encapsulate writes into it
	 * and PQCKEMSecretImpl clones it, so each returned secret has its own copy.
	 */
	byte[] sharedSecret = new byte[this.secretLength];
	private static final String[] strings;
	
	/**
	 * The class must be loaded from the provider's own code source, or a SecurityException naming
	 * the provider is thrown.
	 */
	public PQCKEMKeyAgreementImpl(IBMJCEPlusProvider provider) {
		this.algorithmName = strings[12];
		this.description = strings[14];
		if (!IBMJCEPlusProvider.hasOwnCodeSource(this.getClass())) {
			throw new SecurityException(strings[13] + provider.getName());
		}
		this.provider = provider;
	}
	
	public PQCKEMKeyAgreementImpl(IBMJCEPlusProvider provider, String algorithmName) {
		this.algorithmName = strings[6];
		this.description = strings[4];
		if (!IBMJCEPlusProvider.hasOwnCodeSource(this.getClass())) {
			throw new SecurityException(strings[5] + provider.getName());
		}
		this.provider = provider;
	}
	
	/**
	 * The secret is delivered only through the return value of engineDoPhase, so all three
	 * generate methods throw.
	 */
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		throw new IllegalStateException(strings[16]);
	}
	
	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		throw new IllegalStateException(strings[15]);
	}
	
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException {
		throw new IllegalStateException(strings[28]);
	}

	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		// A KEM has a single step, so only a last phase is accepted.
		if (!lastPhase) {
			throw new IllegalStateException(strings[21]);
		} else {
			if (key instanceof PQCPublicKey) {
				PQCPublicKey myKey = (PQCPublicKey) key;
				// kemAlgorithm is set only by engineInit, so engineInit must run before any
				// encapsulation.
				if (this.kemAlgorithm == null) {
					throw new IllegalStateException(strings[20]);
				} else {
					String keyAlgName = PQCKEMUtil.getKEMAlgorithm(myKey.getAlgorithm());
					// The public key must map to the same KEM as the private key, ignoring case; a
					// key that maps to no KEM yields null and is rejected too.
					if (keyAlgName == null || !keyAlgName.equalsIgnoreCase(this.kemAlgorithm)) {
						throw new InvalidKeyException(strings[19]);
					} else {
						if (!(myKey instanceof PQCPublicKey)) {
							myKey = new PQCPublicKey(this.provider, myKey.getEncoded());
							if (Arrays.equals(myKey.getEncoded(), this.publicKey.getEncoded())) {
								throw new InvalidKeyException(strings[23]);
							}
						}

						try {
							// The length check in encapsulate raises IllegalBlockSizeException,
							// which is turned into InvalidKeyException here.
							return this.encapsulate(myKey, this.sharedSecret, this.kemAlgorithm);
						} catch (IllegalBlockSizeException e) {
							throw new InvalidKeyException(strings[17]);
						}
					}
				}
			} else if (key instanceof SecretKey) {
				try {
					return this.decapsulate(this.privateKey, (SecretKey) key, this.kemAlgorithm);
				} catch (NoSuchAlgorithmException e) {
					throw new InvalidKeyException(strings[22]);
				}
			} else {
				throw new InvalidKeyException(strings[18]);
			}
		}
	}
	
	/**
	 * The encapsulation array is sized by PQCKEMUtil for algName, and the native call fills it and
	 * sharedSecret in place. A null or empty buffer, or one not exactly 32 bytes long, is refused
	 * before any native work. An ICCException becomes an InvalidKeyException with the native
	 * message appended.
	 */
	PQCKEMSecret encapsulate(PQCPublicKey publicKey, byte[] sharedSecret, String algName) throws IllegalBlockSizeException, InvalidKeyException {
		if (sharedSecret != null && sharedSecret.length != 0) {
			if (sharedSecret.length != this.secretLength) {
				throw new IllegalBlockSizeException(strings[27]);
			} else {
				try {
					PQCKey iccKey = publicKey.getPQCKey();
					byte[] encapsulation = new byte[PQCKEMUtil.getEncapsulationLength(algName)];
					ICCKEM.ICCKEM_encapsulate(this.provider.getICCContext(), iccKey.getPKeyId(), encapsulation, sharedSecret);
					return new PQCKEMSecretImpl(encapsulation, sharedSecret);
				} catch (ICCException e) {
					throw new InvalidKeyException(strings[24] + e.getMessage());
				}
			}
		} else {
			throw new InvalidKeyException(strings[26]);
		}
	}
	
	/**
	 * The encapsulation must be non-empty and a multiple of 8 bytes: 1088 bytes passes (136 × 8),
	 * while 1089 fails. The native call returns the secret, and both arrays are copied into the
	 * result.
	 */
	PQCKEMSecret decapsulate(PQCPrivateKey privateKey, SecretKey secret, String algName)
			throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] encapsulation = secret.getEncoded();
		if (encapsulation.length == 0) {
			throw new InvalidKeyException(strings[1]);
		} else if (encapsulation.length % 8 != 0) {
			throw new InvalidKeyException(strings[2]);
		} else {
			byte[] sharedSecret;
			try {
				PQCKey iccKey = privateKey.getPQCKey();
				sharedSecret = ICCKEM.ICCKEM_decapsulate(this.provider.getICCContext(), iccKey.getPKeyId(), encapsulation);

			} catch (ICCException e) {
				throw new InvalidKeyException(strings[0] + e.getMessage());
			}

			return new PQCKEMSecretImpl(encapsulation, sharedSecret);
		}
	}
	
	/**
	 * Delegates with no parameters.
	 */
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		this.engineInit(key, null, random);
	}
	
	/**
	 * Only a non-null PQCPrivateKey whose algorithm maps to a KEM is accepted; every other case
	 * throws InvalidKeyException.
	 */
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		if (key != null) {
			if (key instanceof  PQCPrivateKey) {
			PQCPrivateKey myKey = (PQCPrivateKey) key;
			// kemAlgorithm is assigned before it is checked, so a failed init still replaces any
			// algorithm from an earlier init.
			this.kemAlgorithm = PQCKEMUtil.getKEMAlgorithm(myKey.getAlgorithm());
				if (this.kemAlgorithm != null) {
					if (myKey instanceof  PQCPrivateKey) {
					this.privateKey = myKey;
					} else {
						this.privateKey = new PQCPrivateKey(this.provider, myKey.getEncoded());
						if (!Arrays.equals(myKey.getEncoded(), this.privateKey.getEncoded())) {
							throw new InvalidKeyException(strings[10]);
						}
					}
				} else {
					throw new InvalidKeyException(strings[7]);
				}
			} else {
				throw new InvalidKeyException(strings[9]);
			}
		} else {
			throw new InvalidKeyException(strings[8]);
		}
	}
	
	static {
		// Builds the 29-entry message table that the constructors and exceptions index by number;
		// each character is unmasked by its position modulo 5, and each result is interned.
		String[] z = new String[29];
		for (int n = 0; n < z.length; n++) {
			// each entry is stored masked with a repeating five-value XOR key
			char[] chars = "".toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
					case 0:
						mask = 19;
						break;
					case 1:
						mask = 10;
						break;
					case 2:
						mask = 24;
						break;
					case 3:
						mask = 127;
						break;
					default:
						mask = 11;
						break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			z[n] = new String(chars).intern();
		}
		strings = z;
	}
}
