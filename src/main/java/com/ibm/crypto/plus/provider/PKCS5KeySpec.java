/*
 * Holds a password and an algorithm name for PKCS5Key. The constructor rejects a null or empty
 * value for either with IllegalArgumentException and stores its own clone of the password.
 * getPassword returns a new clone on each call, so a caller can wipe its copy without changing the
 * spec. finalize overwrites the stored password with spaces and drops the reference.
 */
package com.ibm.crypto.plus.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5KeySpec
    implements KeySpec {

public PKCS5KeySpec(char password[], String algorithm) {
   if ( (password == null) || (password.length == 0) )
       throw new IllegalArgumentException(STRINGS[1]);

   // The password is cloned before the algorithm is checked; if the algorithm check fails, the
   // constructor throws and no spec is produced.
   this.password = password.clone();
   if ( (algorithm == null) || (algorithm.length() == 0) )
       throw new IllegalArgumentException(STRINGS[0]);

   this.algorithm = new String(algorithm);
}

public final synchronized char[] getPassword() {
    // A caller such as the PKCS5Key constructor can wipe the returned array while this field stays
    // intact.
    return this.password.clone();
}

public final String getAlgorithm() {
    return new String(algorithm);
}

protected void finalize() {
    if ( password != null) {
            Arrays.fill(password, ' ');
        password = null;
    }
}

// fields
private char password[];
private String algorithm;
private static final String[] STRINGS;

// decodes the message strings
static {
    // Same scheme with masks 116, 12, 114, 110 and 79. The default branch fills slot 0, stage 0
    // fills slot 1 and then ends the loop.
    String strings[] = new String[2];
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
                    mask = 116;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 110;
                    break;
                default:
                    mask = 79;
                    break;
            }
            chars[pos] = (char)(chars[pos] ^ mask);
        }

        String decoded = (new String(chars)).intern();
        switch (stage) {
            case 0: // '\0'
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
