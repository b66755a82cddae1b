/*
 * A SecretKey that holds a printable-ASCII password as bytes, together with an algorithm name. The
 * constructor checks the spec's password, copies it and wipes the char array it was given.
 * getEncoded writes the key as a DER octet string followed by the algorithm as a printable string,
 * and equals compares those encodings with MessageDigest.isEqual. finalize zeroes the key bytes,
 * and it shares the instance lock with getEncoded.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5Key implements SecretKey {

public PKCS5Key(PKCS5KeySpec keySpec)
    throws InvalidKeySpecException {
    char password[] = keySpec.getPassword();
    if (password == null)
        throw new InvalidKeySpecException(STRINGS[3]);
    // Every char must lie between ' ' and '~' (0x20 to 0x7E), so a tab (0x09) or 'é' is rejected.
    for (int i = 0; i < password.length; i++)
        if (password[i] < ' ' || password[i] > '~')
            throw new InvalidKeySpecException(STRINGS[1]);

    key = new byte[password.length];
    // The range check above leaves every char at or below 0x7E, so the mask keeps each value and
    // each char becomes one byte.
    for (int j = 0; j < password.length; j++)
        key[j] = (byte)(password[j] & 0x7f);

    // Wipes the clone that getPassword returned, once its bytes have been copied into key.
    Arrays.fill(password, ' ');
    // The algorithm is checked only after the password copy has been wiped, so a rejection here
    // leaves no password chars in that clone.
    String algorithmName = keySpec.getAlgorithm();
    if (algorithmName == null)
        throw new InvalidKeySpecException(STRINGS[2]);
    algorithm = algorithmName;
}

protected void finalize()
    throws Throwable {
    try {
        synchronized (this) {
            if (key != null) {
                Arrays.fill(key, (byte) 0x00);
                key = null;
            }
        }
    } finally {
        super.finalize();
    }
}

public synchronized byte[] getEncoded() {
    DerOutputStream derOut = new DerOutputStream();
    try{
    derOut.putOctetString(key);
    derOut.putPrintableString(algorithm);
    }catch(IOException ioe){
        // If encoding fails, the method returns null instead of throwing.
        return null;
    }
    return derOut.toByteArray();
}

public String getAlgorithm() {
    return new String(algorithm);
}

public String getFormat() {
    return STRINGS[0];
}

public int hashCode() {
    int i = 0;
    for (int j = 1; j < key.length; j++)
        i += key[j] * j;

    // The byte sum is weighted by position and combined with the hash of the lowercased algorithm
    // name, which matches the case-insensitive algorithm check in equals.
    return i ^ getAlgorithm().toLowerCase().hashCode();
}

public boolean equals(Object obj) {
    if (obj == this)
    	return true;
    if ( !(obj instanceof SecretKey)){
    	return false;
    }
    SecretKey secretKey = (SecretKey) obj;
    // The other key's algorithm must match ignoring case; only then are the DER encodings
    // compared.
    if (!secretKey.getAlgorithm().equalsIgnoreCase(algorithm)){
    	return false;
    }
    byte[] other = secretKey.getEncoded();
    boolean theSame = MessageDigest.isEqual(this.getEncoded(), other);
    // The other key's encoding is zeroed after the comparison so that copy of its key bytes does
    // not remain.
    if (other != null)
        Arrays.fill(other, (byte) 0x00);
    return theSame;
}

// constants
static final long serialVersionUID = -3471069256160399636L;
private static final String[] STRINGS;
// fields
private byte key[];
private String algorithm;

// decodes the message strings
static {
    // Same scheme as the other classes, with masks 98, 99, 25, 20 and 117. Slots 0 to 3 fill in
    // order and the loop stops after stage 2.
    String strings[] = new String[4];
    String encoded = "";
    int stage = -1;
    String target[] = strings;
    int index = 0;
    do {
        char chars[] = encoded.toCharArray();
        int length = chars.length;
        for (int pos = 0; pos < (length = chars.length); pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 117;
                    break;
            }
            chars[pos] = (char)(chars[pos] ^ mask);
        }

        String decoded = (new String(chars)).intern();
        switch (stage) {
            case 0: // '\0'
                target[index] = decoded;
                target = strings;
                index = 2;
                encoded = "";
                stage = 1;
                continue;

            case 1: // '\001'
                target[index] = decoded;
                target = strings;
                index = 3;
                encoded = "";
                stage = 2;
                continue;

            case 2: // '\002'
                target[index] = decoded;
                break;

            default:
                target[index] = decoded;
                target = strings;
                index = 1;
                encoded = "";
                stage = 0;
                continue;
        }
        break;
    } while (true);
    STRINGS = strings;
}

}
