/*
 * Checks the ML-KEM key agreement end to end. For each parameter set, an encapsulation made
 * against a public key must decapsulate to the same 32-byte secret and have the expected length.
 * Other tests check the refusal of an intermediate phase, of generateSecret, of a key from another
 * set or algorithm and of a wrong-length encapsulation. One test checks the DER round trip of
 * PQCKEMSecretImpl. Key pairs come from Bouncy Castle and are re-read into the provider's key
 * classes by their encodings.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.util.DerOutputStream;

import ibm.security.internal.interfaces.PQCKEMSecret;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MLKEMKeyAgreementTest {
	/**
	 * One provider instance, registered once for all tests and also passed to every key
	 * constructor.
	 */
	private static final IBMJCEPlus PROVIDER = new IBMJCEPlus();

	@BeforeAll
	static void addProvider() {
		// Security.addProvider does nothing and returns -1 when a provider of the same name is
		// already installed, so the other test class adding its own instance does not install a
		// second one.
		Security.addProvider(PROVIDER);
	}

	private static KeyPair keyPair(String parameterSet) throws Exception {
		// Bouncy Castle is passed as an instance, not installed, so it never enters provider
		// lookups by name.
		return KeyPairGenerator.getInstance(parameterSet, new BouncyCastleProvider()).generateKeyPair();
	}

	/**
	 * Returns a new agreement on each call, since each side of the round trip needs its own
	 * initialised instance.
	 */
	private static KeyAgreement initedWith(KeyPair pair) throws Exception {
		KeyAgreement agreement = KeyAgreement.getInstance("ML-KEM", "IBMJCEPlus");
		agreement.init(new PQCPrivateKey(PROVIDER, pair.getPrivate().getEncoded()));
		return agreement;
	}

	@Test
	void decapsulatesTheSecretThatWasEncapsulated() throws Exception {
		// Encapsulation bytes per set: 768, 1088 and 1568, the same table as PQCKEMUtil.
		Map<String, Integer> encapsulationLengths = Map.of("ML-KEM-512", 768, "ML-KEM-768", 1088, "ML-KEM-1024", 1568);
		for (Map.Entry<String, Integer> set : encapsulationLengths.entrySet()) {
			KeyPair pair = keyPair(set.getKey());
			// A public key as the phase key encapsulates; the result holds both the encapsulation
			// and the secret.
			PQCKEMSecret sent = (PQCKEMSecret) initedWith(pair)
					.doPhase(new PQCPublicKey(PROVIDER, pair.getPublic().getEncoded()), true);
			// The encapsulation, wrapped as an ML-KEM SecretKeySpec, decapsulates with the same
			// private key.
			PQCKEMSecret received = (PQCKEMSecret) initedWith(pair)
					.doPhase(new SecretKeySpec(sent.getEncapsulation(), "ML-KEM"), true);
			// The set name is the failure message, so a wrong length names its set.
			assertEquals(set.getValue(), sent.getEncapsulation().length, set.getKey());
			// The shared secret is 32 bytes for all three sets.
			assertEquals(32, sent.getSecret().length);
			assertArrayEquals(sent.getSecret(), received.getSecret());
		}
	}

	@Test
	void refusesAPhaseThatIsNotTheLastAndGenerateSecret() throws Exception {
		KeyPair pair = keyPair("ML-KEM-512");
		KeyAgreement agreement = initedWith(pair);
		PQCPublicKey publicKey = new PQCPublicKey(PROVIDER, pair.getPublic().getEncoded());
		// The test expects IllegalStateException both for a phase with lastPhase false and for
		// generateSecret, so results come only from a last doPhase.
		assertThrows(IllegalStateException.class, () -> agreement.doPhase(publicKey, false));
		assertThrows(IllegalStateException.class, () -> agreement.generateSecret());
	}

	@Test
	void refusesKeysOfAnotherParameterSetOrAlgorithm() throws Exception {
		KeyAgreement agreement = initedWith(keyPair("ML-KEM-512"));
		PQCPublicKey otherSet = new PQCPublicKey(PROVIDER, keyPair("ML-KEM-1024").getPublic().getEncoded());
		// An ML-KEM-512 agreement must refuse an ML-KEM-1024 public key at doPhase.
		assertThrows(InvalidKeyException.class, () -> agreement.doPhase(otherSet, true));
		byte[] ecKey = KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded();
		// An EC key is refused earlier, when PQCPublicKey parses it.
		assertThrows(InvalidKeyException.class, () -> new PQCPublicKey(PROVIDER, ecKey));
	}

	@Test
	void refusesAnEncapsulationWhoseLengthIsNoMultipleOfEight() throws Exception {
		KeyAgreement agreement = initedWith(keyPair("ML-KEM-512"));
		// 767 bytes is one short of ML-KEM-512's 768 and no multiple of eight; the test expects
		// InvalidKeyException rather than a decapsulated secret.
		assertThrows(InvalidKeyException.class,
				() -> agreement.doPhase(new SecretKeySpec(new byte[767], "ML-KEM"), true));
	}

	@Test
	void readsBackItsEncodingAndRefusesANonSequence() throws Exception {
		byte[] encapsulation = new byte[200];
		byte[] secret = new byte[32];
		// Non-zero bytes at both ends make a dropped or shifted byte show up in the round trip.
		encapsulation[199] = 7;
		secret[0] = 9;
		// Encodes with getEncoded and decodes the result again through the byte-array constructor.
		PQCKEMSecretImpl decoded = new PQCKEMSecretImpl(new PQCKEMSecretImpl(encapsulation, secret).getEncoded());
		assertArrayEquals(encapsulation, decoded.getEncapsulation());
		assertArrayEquals(secret, decoded.getSecret());

		DerOutputStream octetString = new DerOutputStream();
		// A lone OCTET STRING, not the SEQUENCE the decoder expects, must be refused with
		// IOException.
		octetString.putOctetString(secret);
		assertThrows(IOException.class, () -> new PQCKEMSecretImpl(octetString.toByteArray()));
	}
}
