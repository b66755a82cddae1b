/*
 * Stand-in for the native crypto library's Java side, which cannot be had here:
 * the checked error that its calls report.
 */
package com.ibm.crypto.plus.provider.icc;

public class ICCException extends Exception {
	private static final long serialVersionUID = 1L;

	public ICCException(String message) {
		super(message);
	}
}
