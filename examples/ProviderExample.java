/*
 * Derives a key from a password with the provider's PKCS5DerivedKey factory and prints it in hex.
 * It then runs an ML-KEM round trip. A Bouncy Castle key pair is re-read into the provider's key
 * classes, one agreement encapsulates against the public key, and a second decapsulates that
 * encapsulation. Both secrets are printed and compared.
 */
import com.ibm.crypto.plus.provider.IBMJCEPlus;
import com.ibm.crypto.plus.provider.PKCS5DerivedKeySpec;
import com.ibm.crypto.plus.provider.PQCPrivateKey;
import com.ibm.crypto.plus.provider.PQCPublicKey;

import ibm.security.internal.interfaces.PQCKEMSecret;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

// Usage: ProviderExample PASSWORD SALT ITERATIONS KEY_BITS DIGEST ML_KEM_SET
public class ProviderExample {

	public static void main(String[] args) throws GeneralSecurityException {
		// The provider must be added before the getInstance calls below, which look it up by the
		// name "IBMJCEPlus". In a fresh JVM the same instance is also passed to the key
		// constructors, so keys and lookups share one provider.
		IBMJCEPlus provider = new IBMJCEPlus();
		Security.addProvider(provider);
		HexFormat hex = HexFormat.of();
		try {
			// args[3] is in bits and the spec keeps whole bytes, so 256 gives a 32-byte key and
			// 100 gives 12. Missing arguments or non-numeric counts throw runtime exceptions that
			// the catch below does not handle. args[1].getBytes() uses the platform's default
			// charset.
			PKCS5DerivedKeySpec spec = new PKCS5DerivedKeySpec(args[0].toCharArray(), args[1].getBytes(),
					Integer.parseInt(args[2]), Integer.parseInt(args[3]), args[4]);
			byte[] derived = SecretKeyFactory.getInstance("PKCS5DerivedKey", "IBMJCEPlus").generateSecret(spec)
					.getEncoded();
			System.out.println("derived key: " + hex.formatHex(derived));

			// args[5] names the key pair algorithm for Bouncy Castle, such as ML-KEM-768; its keys
			// reach the provider only as their PKCS#8 and X.509 encodings.
			KeyPair pair = KeyPairGenerator.getInstance(args[5], new BouncyCastleProvider()).generateKeyPair();
			PQCPrivateKey privateKey = new PQCPrivateKey(provider, pair.getPrivate().getEncoded());
			PQCPublicKey publicKey = new PQCPublicKey(provider, pair.getPublic().getEncoded());

			// A public key as the phase key encapsulates: the result carries both the
			// encapsulation and the shared secret.
			KeyAgreement sender = KeyAgreement.getInstance("ML-KEM", "IBMJCEPlus");
			sender.init(privateKey);
			PQCKEMSecret sent = (PQCKEMSecret) sender.doPhase(publicKey, true);

			// The second agreement gets the encapsulation wrapped in a SecretKeySpec named ML-KEM,
			// and decapsulates it with the same private key.
			KeyAgreement receiver = KeyAgreement.getInstance("ML-KEM", "IBMJCEPlus");
			receiver.init(privateKey);
			PQCKEMSecret received = (PQCKEMSecret) receiver
					.doPhase(new SecretKeySpec(sent.getEncapsulation(), "ML-KEM"), true);

			System.out.println("encapsulated secret: " + hex.formatHex(sent.getSecret()));
			System.out.println("decapsulated secret: " + hex.formatHex(received.getSecret()));
			// Prints true when decapsulation recovered the encapsulated secret.
			System.out.println("secrets match: " + Arrays.equals(sent.getSecret(), received.getSecret()));
		} catch (GeneralSecurityException e) {
			// Only provider and algorithm failures end here, with exit status 1.
			System.out.println(e);
			System.exit(1);
		}
	}
}
