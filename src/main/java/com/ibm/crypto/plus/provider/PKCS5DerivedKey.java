/*
 * Derives a secret key from a password-based key spec when the object is built, and keeps that key
 * along with the inputs used to derive it. The constructor reduces the password to 7-bit bytes,
 * then calls PBKDF.deriveKeyPBKDF1 or deriveKeyPBKDF2 through the provider's ICC context,
 * depending on the function name. The derived bytes back getEncoded, equals and hashCode.
 * getEncodedKey writes the key and its inputs as consecutive DER values, and finalize zeroes the
 * key and password bytes while holding the object lock.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.PBKDF;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey
implements SecretKey
{
    /**
     * Filled once by the static initializer: entries 0 to 2 select the PBKDF1 route, entry 3 is
     * the failure message and entry 4 is the format name.
     */
    private static final String strings[];
    static final long serialVersionUID = 463050993315590179L;
    private IBMJCEPlusProvider provider;
    private byte key[];
    private byte pwd[];
    private byte salt[];
    private int iCount;
    /**
     * Held in bytes; both derivation paths pass it as bits, so 32 becomes 256.
     */
    private int keyLen;
    private String encrFunction;

    public PKCS5DerivedKey(IBMJCEPlusProvider provider, PKCS5DerivedKeySpec keyspec)
    throws InvalidKeySpecException, ICCException
    {
        this.provider = provider;
        char password[] = keyspec.getPassword();
        pwd = new byte[password.length];
        // Keep only the 7-bit value of each password character
        for (int i = 0; i < pwd.length; i++)
            pwd[i] = (byte)(password[i] & 0x7f);

        // Once the byte copy exists, the char array from getPassword is blanked, because later
        // steps only read pwd.
        Arrays.fill(password, ' ');
        salt = keyspec.getSalt();
        iCount = keyspec.getIterationCount();
        keyLen = keyspec.getKeyLength();
        encrFunction = keyspec.getEncryptionFunction();
        // Only an exact match with one of the first three table entries takes the PBKDF1 path;
        // every other name goes to PBKDF2.
        if(encrFunction.equals(strings[0]) || encrFunction.equals(strings[1]) || encrFunction.equals(strings[2]))
            key = derivePbkdf1Key();
        else
        	key = derivePbkdf2Key();
        // Either routine returning null is reported as an invalid key spec rather than leaving key
        // unset.
        if (key == null)
            throw new InvalidKeySpecException(strings[3]);
    }

    private byte[] derivePbkdf1Key()
        throws ICCException
    {
        // The PBKDF1 entry point takes a whole spec rather than separate fields, so copySpec
        // rebuilds one from the stored values.
        return PBKDF.deriveKeyPBKDF1(provider.getICCContext(), copySpec());
    }

    private byte[] derivePbkdf2Key()
        throws InvalidKeySpecException, ICCException
    {
        return PBKDF.deriveKeyPBKDF2(provider.getICCContext(), getEncryptionFunction(), pwd, salt, iCount, keyLen * 8);
    }

    protected void finalize()
        throws Throwable
    {
        try {
            synchronized(this) {
                if(key != null) {
                    Arrays.fill(key, (byte)0);
                    key = null;
                }
                if(pwd != null) {
                    Arrays.fill(pwd, (byte)0);
                    pwd = null;
                }
            }
        }
        finally {
            super.finalize();
        }
    }

    public synchronized byte[] getEncodedKey()
    {
        DerOutputStream out = new DerOutputStream();
        try {
            // Fields are written in a fixed order: key, password, salt, count, length, name.
            out.putOctetString(key);
            out.putOctetString(pwd);
            out.putOctetString(salt);
            out.putInteger(BigInteger.valueOf(iCount));
            out.putInteger(BigInteger.valueOf(keyLen));
            out.putPrintableString(encrFunction);
        }
        catch (IOException e) {
            // A write failure yields null instead of a partial encoding, so callers must check for
            // null.
            return null;
        }
        return out.toByteArray();
    }

    public String getAlgorithm()
    {
        return getEncryptionFunction();
    }

    public String getEncryptionFunction() {
    	return new String(encrFunction);
    }

    public synchronized byte[] getEncoded()
    {
        // A clone is returned so callers cannot change the held key bytes.
        return key.clone();
    }

    public String getFormat()
    {
        return strings[4];
    }

    public int hashCode() {
        int retval = 0;
        // Sums each byte times its index, so index 0 would add nothing. For key bytes {5,3,2} this
        // gives 3*1+2*2=7, and bytes are signed.
        for (int i=1; i<key.length; ++i) {
          retval += key[i]*i;
        }

        for (int i=1; i<salt.length; ++i) {
          retval += salt[i]*i;
        }

        // The lowercased name is used, so names that differ only in case hash alike.
        retval ^= (iCount^keyLen^this.getEncryptionFunction().toLowerCase().hashCode());

        return retval;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SecretKey))
            return false;
        byte[] otherKey = ((SecretKey) other).getEncoded();
        // The comparison runs in constant time, and only the key bytes count, not the salt or the
        // name; the other key's copy is zeroed afterwards.
        boolean result = MessageDigest.isEqual(getEncoded(), otherKey);
        if (otherKey != null)
            Arrays.fill(otherKey, (byte) 0x00);
        return result;
    }

    private PKCS5DerivedKeySpec copySpec()
    {
        // Each stored byte is widened back to a char; since the constructor kept only 7 bits,
        // values 0 to 127 round-trip unchanged.
        char tmppwd[] = new char[pwd.length];
        for (int i = 0; i < tmppwd.length; i++)
            tmppwd[i] = (char)pwd[i];

        return new PKCS5DerivedKeySpec(tmppwd, salt, iCount, 8 * keyLen, encrFunction);
    }

    // Decodes each string in place with a repeating five-value XOR pattern
    private static String[] decrypt(String as[])
    {
        for(int i = 0; i < as.length; i++)
        {
            char ac[] = as[i].toCharArray();
            for(int j = 0; j < ac.length; j++)
            {
                char c = ac[j];

                // The position modulo 5 picks the mask, so the character at index 7 uses case 2.
                switch(j % 5)
                {
                case 0:
                    c ^= 0x36;
                    break;

                case 1:
                    c ^= 0x54;
                    break;

                case 2:
                    c ^= 0x16;
                    break;

                case 3:
                    c ^= 0x14;
                    break;

                default:
                    c ^= 0x5c;
                    break;
                }
                ac[j] = c;
            }

            as[i] = (new String(ac)).intern();
        }

        return as;
    }

    static
    {
        String as[] = {"", "", "", "", ""};
        // The array is decoded in place before being published to strings.
        decrypt(as);
        strings = as;
    }
}
