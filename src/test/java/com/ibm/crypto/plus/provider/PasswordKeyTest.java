/*
 * Checks password-based keys: the PKCS5DerivedKey factory's PBKDF2 result, its refusals and key
 * translation, and the code-source check. It also checks the PBEKey and PKCS5Key classes: their
 * spec handling, equality, serialization and DER encoding. The provider is installed once before
 * all tests so the factory can be found by name.
 */
package com.ibm.crypto.plus.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.util.DerInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PasswordKeyTest {

	@BeforeAll
	static void addProvider() {
		// If a provider named IBMJCEPlus is already installed, as by the other test class, this
		// call is ignored and that provider serves the lookups.
		Security.addProvider(new IBMJCEPlus());
	}

	private static SecretKeyFactory factory() throws Exception {
		return SecretKeyFactory.getInstance("PKCS5DerivedKey", "IBMJCEPlus");
	}

	@Test
	void derivesThePbkdf2KeyOfRfc6070() throws Exception {
		// Password "password", salt "salt", 2 iterations; 160 bits become a 20-byte key, which is
		// the 40 hex digits checked below.
		SecretKey key = factory().generateSecret(new PKCS5DerivedKeySpec("password".toCharArray(),
				"salt".getBytes(StandardCharsets.US_ASCII), 2, 160, "SHA-1"));
		assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", HexFormat.of().formatHex(key.getEncoded()));
		// The derived key reports the digest name from the spec as its algorithm.
		assertEquals("SHA-1", key.getAlgorithm());
		// A PBEKey holding the same password counts as a different key.
		assertNotEquals(new PBEKey(new PBEKeySpec("password".toCharArray()), "PBE"), key);
	}

	@Test
	void refusesAnotherSpecClassAndAnUnknownDigest() throws Exception {
		SecretKeyFactory factory = factory();
		// Only PKCS5DerivedKeySpec is accepted; a plain PBEKeySpec is refused with
		// InvalidKeySpecException.
		assertThrows(InvalidKeySpecException.class,
				() -> factory.generateSecret(new PBEKeySpec("password".toCharArray())));
		// An unknown digest is reported as InvalidKeySpecException, not as
		// NoSuchAlgorithmException.
		assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(
				new PKCS5DerivedKeySpec("password".toCharArray(), new byte[8], 2, 160, "NO-SUCH-DIGEST")));
	}

	@Test
	void translatesItsOwnKeyAsItIsAndRefusesNull() throws Exception {
		SecretKeyFactory factory = factory();
		SecretKey key = factory.generateSecret(
				new PKCS5DerivedKeySpec("password".toCharArray(), new byte[8], 2, 256, "SHA-256"));
		// A key made by this factory comes back as the very same object; null is refused with
		// InvalidKeyException.
		assertSame(key, factory.translateKey(key));
		assertThrows(InvalidKeyException.class, () -> factory.translateKey(null));
	}

	@Test
	void acceptsOnlyClassesOfItsOwnCodeSource() {
		// The factory class shares the provider's code source.
		assertTrue(IBMJCEPlusProvider.hasOwnCodeSource(PKCS5DerivedKeyFactory.class));
		// Expected false because test classes are loaded from a different location than the
		// provider's classes.
		assertFalse(IBMJCEPlusProvider.hasOwnCodeSource(PasswordKeyTest.class));
		// String, a JDK class, has no code source, so the null check gives false.
		assertFalse(IBMJCEPlusProvider.hasOwnCodeSource(String.class));
	}

	@Test
	void makesTheSamePbeKeyFromEachSpecType() throws Exception {
		// Space and tilde, 0x20 and 0x7E, are the two ends of printable ASCII, and both are kept.
		byte[] password = "pass word~".getBytes(StandardCharsets.US_ASCII);
		PBEKey fromPbeSpec = new PBEKey(new PBEKeySpec("pass word~".toCharArray()), "PBE");
		PBEKey fromPkcs5Spec = new PBEKey(new PKCS5KeySpec("pass word~".toCharArray(), "DES"), "PBE");
		// The raw bytes of a SecretKeySpec make the same key as the character-based specs.
		PBEKey fromSecretKeySpec = new PBEKey(new SecretKeySpec(password, "RAW"), "PBE");
		// The encoding is the password's ASCII bytes, with nothing added.
		assertArrayEquals(password, fromPbeSpec.getEncoded());
		assertEquals(fromPbeSpec, fromPkcs5Spec);
		assertEquals(fromPbeSpec, fromSecretKeySpec);
		// Equal keys must have equal hash codes.
		assertEquals(fromPbeSpec.hashCode(), fromSecretKeySpec.hashCode());
		// A different password gives an unequal key.
		assertNotEquals(fromPbeSpec, new PBEKey(new PBEKeySpec("other".toCharArray()), "PBE"));
	}

	@Test
	void refusesAnUnsupportedSpecAndAPasswordOutsidePrintableAscii() {
		// An X.509 spec is not an accepted input; tab (0x09) and é (0xE9) lie outside printable
		// ASCII. Each of the three gives InvalidKeySpecException.
		assertThrows(InvalidKeySpecException.class, () -> new PBEKey(new X509EncodedKeySpec(new byte[1]), "PBE"));
		assertThrows(InvalidKeySpecException.class, () -> new PBEKey(new PBEKeySpec("tab\t".toCharArray()), "PBE"));
		assertThrows(InvalidKeySpecException.class, () -> new PBEKey(new PBEKeySpec("\u00e9t\u00e9".toCharArray()), "PBE"));
	}

	@Test
	void pbeKeySurvivesSerialization() throws Exception {
		PBEKey key = new PBEKey(new PBEKeySpec("password".toCharArray()), "PBE");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The key read back through Java serialization must equal the one written.
			out.writeObject(key);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(key, in.readObject());
		}
	}

	@Test
	void pkcs5KeyEncodesPasswordAndAlgorithm() throws Exception {
		PKCS5Key key = new PKCS5Key(new PKCS5KeySpec("secret".toCharArray(), "PBEWithSHA1"));
		// The encoding is read as two values in a row with no enclosing SEQUENCE: an OCTET STRING
		// with the password's ASCII bytes, then a PrintableString with the algorithm.
		DerInputStream in = new DerInputStream(key.getEncoded());
		assertArrayEquals("secret".getBytes(StandardCharsets.US_ASCII), in.getOctetString());
		assertEquals("PBEWithSHA1", in.getDerValue().getPrintableString());
		// Nothing may follow the two values.
		assertEquals(0, in.available());
		assertEquals(key, new PKCS5Key(new PKCS5KeySpec("secret".toCharArray(), "PBEWithSHA1")));
		// Equality includes the algorithm: the same password with PBEWithMD5 is another key.
		assertNotEquals(key, new PKCS5Key(new PKCS5KeySpec("secret".toCharArray(), "PBEWithMD5")));
	}

	@Test
	void pkcs5KeySpecRefusesAnEmptyPasswordOrAlgorithm() {
		// An empty password or an empty algorithm name is refused with IllegalArgumentException at
		// construction.
		assertThrows(IllegalArgumentException.class, () -> new PKCS5KeySpec(new char[0], "PBEWithSHA1"));
		assertThrows(IllegalArgumentException.class, () -> new PKCS5KeySpec("secret".toCharArray(), ""));
	}
}
