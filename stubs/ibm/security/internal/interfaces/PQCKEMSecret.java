/*
 * Stand-in for the JDK-internal interface of a KEM result, which cannot be had here.
 */
package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

public interface PQCKEMSecret extends SecretKey {

	byte[] getEncapsulation();

	byte[] getSecret();
}
