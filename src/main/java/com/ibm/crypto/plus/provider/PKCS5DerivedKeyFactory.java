/*
 * Builds PKCS5DerivedKey objects from a PKCS5DerivedKeySpec and turns keys back into specs by
 * parsing their DER encoding. engineGenerateSecret hands the spec and provider to the
 * PKCS5DerivedKey constructor. engineGetKeySpec reads DER values in a fixed order: an octet string
 * it skips, then the password, salt, iteration count, key length and algorithm name.
 * engineTranslateKey chains the two so that a key of another class is parsed and then derived
 * again. Every error message comes from STRINGS, which the static initializer fills when the class
 * loads.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {

/**
 * Set once by the constructor and handed to each PKCS5DerivedKey that engineGenerateSecret
 * creates.
 */
private IBMJCEPlusProvider provider = null;
private static final String[] STRINGS;

public PKCS5DerivedKeyFactory(IBMJCEPlusProvider provider) {
    // Construction fails with a SecurityException when IBMJCEPlus.hasOwnCodeSource returns false
    // for this class.
    if (!IBMJCEPlus.hasOwnCodeSource(this.getClass()))
        throw new SecurityException(STRINGS[11]);
    this.provider = provider;
}

protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException {
    // Only a PKCS5DerivedKeySpec is accepted; null or any other spec type gets STRINGS[12].
    if (keySpec == null
        || !(keySpec instanceof PKCS5DerivedKeySpec))
        throw new InvalidKeySpecException(STRINGS[12]);
    try {
        return new PKCS5DerivedKey(provider, (PKCS5DerivedKeySpec)keySpec);
    } catch (ICCException iccexception) {
        // A failure while deriving the key is rethrown with the ICCException kept as the cause.
        throw new InvalidKeySpecException(iccexception);
    }
}

protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpecClass)
    throws InvalidKeySpecException {
    if (key == null)
        throw new InvalidKeySpecException(STRINGS[9]);
    // The key must report the format in STRINGS[0], compared without regard to case, or it is
    // rejected before any parsing.
    if (!key.getFormat().equalsIgnoreCase(STRINGS[0]))
        throw new InvalidKeySpecException(STRINGS[9]);
    try {
        // keySpecClass must be the class loaded by the name in STRINGS[5] or one of its
        // supertypes. If that name can't be loaded, the ClassNotFoundException handler at the end
        // takes over.
        if (keySpecClass.isAssignableFrom(Class.forName(STRINGS[5]))) {
            // A PKCS5DerivedKey supplies its encoding through getEncodedKey; every other key is
            // read from its standard getEncoded bytes.
            byte encoded[] = key instanceof PKCS5DerivedKey
                ? ((PKCS5DerivedKey)key).getEncodedKey() : key.getEncoded();
            DerInputStream derinputstream;
            byte passwordBytes[];
            byte salt[];
            int iterationCount;
            int keyLength;
            String algorithm;
            char password[];
            try {
                derinputstream = new DerInputStream(encoded);
                // the leading octet string is not part of the key spec
                derinputstream.getOctetString();
            } catch (IOException ioexception) {
                // Each DER element has its own message, so the exception shows which field failed
                // to parse.
                throw new InvalidKeySpecException(STRINGS[1]);
            }
            try {
                passwordBytes = derinputstream.getOctetString();
                password = new char[passwordBytes.length];
                // Each byte keeps only its low 7 bits, so a stored 0xC1 becomes 'A' (0x41).
                for (int l = 0; l < password.length; l++)
                    password[l] = (char)(passwordBytes[l] & 0x7f);
            } catch (IOException ioexception) {
                throw new InvalidKeySpecException(STRINGS[10]);
            }
            try {
                salt = derinputstream.getOctetString();
            } catch (IOException ioexception) {
                throw new InvalidKeySpecException(STRINGS[7]);
            }
            try {
                iterationCount = derinputstream.getInteger().intValue();
            } catch (IOException ioexception) {
                throw new InvalidKeySpecException(STRINGS[2]);
            }
            try {
                // A stored value of 32 becomes 256 in the spec that is built below.
                keyLength = derinputstream.getInteger().intValue();
            } catch (IOException ioexception) {
                throw new InvalidKeySpecException(STRINGS[8]);
            }
            try {
                // The algorithm must be encoded as a DER printable string; any other string type
                // fails here.
                algorithm = derinputstream.getDerValue().getPrintableString();
            } catch (IOException ioexception) {
                throw new InvalidKeySpecException(STRINGS[3]);
            }
            // the encoding holds the length in bytes; the spec takes bits
            PKCS5DerivedKeySpec pkcs5derivedkeyspec = new PKCS5DerivedKeySpec(password, salt, iterationCount, keyLength * 8, algorithm);
            // The local password copies are overwritten once the spec exists, so the password does
            // not stay in this method's arrays.
            Arrays.fill(password, ' ');
            Arrays.fill(passwordBytes, (byte) 0x00);
            return pkcs5derivedkeyspec;
        }
        // Reached when keySpecClass fails the assignability check above.
        throw new InvalidKeySpecException(STRINGS[6]);
    } catch (ClassNotFoundException ex) {
        throw new InvalidKeySpecException(STRINGS[4] + ex.getMessage());
    }
}

protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException {
    try {
        if (key == null)
            throw new InvalidKeyException(STRINGS[13]);
        // Keys that are already a PKCS5DerivedKey are returned unchanged and are not derived
        // again.
        if (key instanceof PKCS5DerivedKey)
            return key;
        // Any other key has to pass the format and field checks in engineGetKeySpec before a new
        // key is derived from its spec.
        PKCS5DerivedKeySpec pkcs5derivedkeyspec = (PKCS5DerivedKeySpec)engineGetKeySpec(key, PKCS5DerivedKeySpec.class);
        return engineGenerateSecret(pkcs5derivedkeyspec);
    } catch (InvalidKeySpecException invalidkeyspecexception) {
        // Errors from both the parsing and the derivation step reach the caller as an
        // InvalidKeyException, with the spec error's message added to STRINGS[14].
        throw new InvalidKeyException(STRINGS[14] + invalidkeyspecexception.getMessage());
    }
}

// decodes the message strings
static {
    // Each pass XORs every char of encoded with a mask chosen by position mod 5 (100, 48, 32, 51,
    // 124, then repeating), interns the result and stores it at index.
    String strings[] = new String[15];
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
                    mask = 100;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 51;
                    break;
                default:
                    mask = 124;
                    break;
            }
            chars[pos] = (char)(chars[pos] ^ mask);
        }

        String decoded = (new String(chars)).intern();
        // Stage -1, the default branch, writes slot 0, and each stage k writes slot k+1 before
        // moving to the next index. Slots 0 through 14 therefore fill in order.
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
                target = strings;
                index = 4;
                encoded = "";
                stage = 3;
                continue;

            case 3: // '\003'
                target[index] = decoded;
                target = strings;
                index = 5;
                encoded = "";
                stage = 4;
                continue;

            case 4: // '\004'
                target[index] = decoded;
                target = strings;
                index = 6;
                encoded = "";
                stage = 5;
                continue;

            case 5: // '\005'
                target[index] = decoded;
                target = strings;
                index = 7;
                encoded = "";
                stage = 6;
                continue;

            case 6: // '\006'
                target[index] = decoded;
                target = strings;
                index = 8;
                encoded = "";
                stage = 7;
                continue;

            case 7: // '\007'
                target[index] = decoded;
                target = strings;
                index = 9;
                encoded = "";
                stage = 8;
                continue;

            case 8: // '\b'
                target[index] = decoded;
                target = strings;
                index = 10;
                encoded = "";
                stage = 9;
                continue;

            case 9: // '\t'
                target[index] = decoded;
                target = strings;
                index = 11;
                encoded = "";
                stage = 10;
                continue;

            case 10: // '\n'
                target[index] = decoded;
                target = strings;
                index = 12;
                encoded = "";
                stage = 11;
                continue;

            case 11: // '\013'
                target[index] = decoded;
                target = strings;
                index = 13;
                encoded = "";
                stage = 12;
                continue;

            case 12: // '\f'
                target[index] = decoded;
                target = strings;
                index = 14;
                encoded = "";
                stage = 13;
                continue;

            case 13: // '\r'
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
        // Only stage 13 reaches this break, after it has written slot 14; every other stage
        // continues the loop.
        break;
    } while (true);
    STRINGS = strings;
}

}
