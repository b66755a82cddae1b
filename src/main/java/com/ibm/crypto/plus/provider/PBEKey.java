/*
 * A password-based secret key that keeps the password as bytes, built from a PBEKeySpec, a
 * PKCS5KeySpec or a SecretKeySpec. The constructor pulls the password characters from the spec and
 * rejects any character outside printable ASCII, space through '~'. It stores one byte per
 * character and clears the temporary char array. Equality matches related algorithm names and
 * compares the key bytes with MessageDigest.isEqual. Deserialization re-checks the stored bytes,
 * and finalization zeroes them.
 */
package com.ibm.crypto.plus.provider;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PBEKey implements SecretKey {

	private static final long serialVersionUID = 6550714301310581595L;

	private static final String[] strings;

	private byte[] key;

	private String type;

	public PBEKey(KeySpec keyspec, String name) throws InvalidKeySpecException {
		if (!((keyspec instanceof PBEKeySpec)
				|| (keyspec instanceof PKCS5KeySpec)
				|| (keyspec instanceof SecretKeySpec)))
			throw new InvalidKeySpecException(strings[9]);
		char[] password = null;
		if (keyspec instanceof PBEKeySpec)
			password = ((PBEKeySpec) keyspec).getPassword();
		if (keyspec instanceof PKCS5KeySpec)
			password = ((PKCS5KeySpec) keyspec).getPassword();
		// A SecretKeySpec carries bytes rather than chars, so they are decoded into a String using
		// the charset named by strings[10], or the platform default if that charset is
		// unsupported.
		if (keyspec instanceof SecretKeySpec) {
			byte[] encoded = ((SecretKeySpec) keyspec).getEncoded();
			String passwordString = null;
			try {
				passwordString = new String(encoded, strings[10]);
			} catch (UnsupportedEncodingException unsupportedencodingexception) {
				passwordString = new String(encoded);
			}
			password = passwordString.toCharArray();
		}
		if (password == null)
			throw new InvalidKeySpecException(strings[8]);
		// Each character must lie in 32..126; an empty password passes this loop and yields a
		// zero-length key.
		for (int i = 0; i < password.length; i++)
			if (password[i] < ' ' || password[i] > '~')
				throw new InvalidKeySpecException(strings[7]);

		key = new byte[password.length];
		for (int j = 0; j < password.length; j++)
			key[j] = (byte) (password[j] & 0x7f);

		// The bytes have been copied into key, so the local char array is overwritten with spaces.
		Arrays.fill(password, ' ');
		type = name;
	}

	public synchronized byte[] getEncoded() {
		return key.clone();
	}

	public String getAlgorithm() {
		return type;
	}

	public String getFormat() {
		return strings[6];
	}

	public int hashCode() {
		int i = 0;
		// Index 0 would have weight 0, so the loop starts at 1; for key bytes {65, 66} the sum is
		// 66*1 = 66, which is then XORed with the hash of the lowercased algorithm name.
		for (int j = 1; j < key.length; j++)
			i += key[j] * j;
		return i ^ getAlgorithm().toLowerCase().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof SecretKey))
			return false;
		SecretKey secretkey = (SecretKey) obj;
		// The names match if they are equal ignoring case, or the other's uppercased name equals
		// strings[5], or this key's type is strings[4] and the other's uppercased name starts with
		// strings[3].
		if (!secretkey.getAlgorithm().equalsIgnoreCase(type)
				&& !secretkey.getAlgorithm().toUpperCase().equals(strings[5])
				&& (!type.equals(strings[4]) || !secretkey.getAlgorithm()
						.toUpperCase().startsWith(strings[3])))
			return false;
		byte[] other = secretkey.getEncoded();
		boolean equal = MessageDigest.isEqual(key, other);
		// The array returned by the other key's getEncoded is zeroed after the comparison.
		if (other != null)
			Arrays.fill(other, (byte) 0);
		return equal;
	}

	private void readObject(ObjectInputStream objectinputstream)
			throws IOException, ClassNotFoundException {
		objectinputstream.defaultReadObject();
		// A stream without a type gets the default name held in strings[1].
		if (type == null)
			type = strings[1];
		if (key == null)
			throw new InvalidObjectException(strings[0]);
		// The key is cloned so the array is not shared with any other reference that came out of
		// the same stream.
		key = key.clone();
		// A single zero byte is accepted as it stands, skipping the printable-range check.
		if (key.length == 1 && key[0] == 0)
			return;
		for (int i = 0; i < key.length; i++)
			if (key[i] < 32 || key[i] > 126)
				throw new InvalidObjectException(strings[2]);

	}

	protected void finalize() throws Throwable {
		try {
			synchronized (this) {
				// The key is zeroed before its reference is dropped, inside the same lock that
				// getEncoded uses.
				if (key != null) {
					Arrays.fill(key, (byte) 0);
					key = null;
				}
			}
		} finally {
			super.finalize();
		}
	}

	// Decodes the XOR-masked string table.
	static {
		// An XOR key repeats every five characters; the j state fills the eleven entries in order
		// 0 through 10, then stops when j reaches 9.
		String as[] = new String[11];
		int i = 0;
		String s = "";
		int j = -1;
		do {
			int l = j;
			char ac[] = s.toCharArray();
			int k = ac.length;
			for (int i1 = 0; i1 < k; i1++) {
				char c = ac[i1];
				char c1;
				switch (i1 % 5) {
				case 0: // '\0'
					c1 = '2';
					break;

				case 1: // '\001'
					c1 = '\034';
					break;

				case 2: // '\002'
					c1 = 'B';
					break;

				case 3: // '\003'
					c1 = 'e';
					break;

				default:
					c1 = '4';
					break;
				}
				ac[i1] = (char) (c ^ c1);
			}

			String s1 = (new String(ac)).intern();
			switch (l) {
			case 0: // '\0'
				as[i] = s1;
				i = 2;
				s = "";
				j = 1;
				continue;

			case 1: // '\001'
				as[i] = s1;
				i = 3;
				s = "";
				j = 2;
				continue;

			case 2: // '\002'
				as[i] = s1;
				i = 4;
				s = "";
				j = 3;
				continue;

			case 3: // '\003'
				as[i] = s1;
				i = 5;
				s = "";
				j = 4;
				continue;

			case 4: // '\004'
				as[i] = s1;
				i = 6;
				s = "";
				j = 5;
				continue;

			case 5: // '\005'
				as[i] = s1;
				i = 7;
				s = "";
				j = 6;
				continue;

			case 6: // '\006'
				as[i] = s1;
				i = 8;
				s = "";
				j = 7;
				continue;

			case 7: // '\007'
				as[i] = s1;
				i = 9;
				s = "";
				j = 8;
				continue;

			case 8: // '\b'
				as[i] = s1;
				i = 10;
				s = "";
				j = 9;
				continue;

			case 9: // '\t'
				as[i] = s1;
				break;

			default:
				as[i] = s1;
				i = 1;
				s = "";
				j = 0;
				continue;
			}
			break;
		} while (true);
		strings = as;
	}
}
