/*
 * Base provider class that holds one crypto library context per instance and can tell whether a
 * class was loaded from the same code source as itself.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCContext;

import java.security.CodeSource;
import java.security.Provider;

public abstract class IBMJCEPlusProvider extends Provider {
	private static final long serialVersionUID = 1L;
	/**
	 * Read once when the class loads. If this class has no code source, the value is null and
	 * hasOwnCodeSource always answers false.
	 */
	private static final CodeSource OWN_CODE_SOURCE = IBMJCEPlusProvider.class.getProtectionDomain().getCodeSource();
	private final ICCContext context = new ICCContext();

	IBMJCEPlusProvider(String name, String version, String info) {
		super(name, version, info);
	}

	// Whether the class comes from the same code source as the provider's own classes.
	static boolean hasOwnCodeSource(Class<?> clazz) {
		CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
		// A null code source, as for JDK classes such as String, gives false; CodeSource.equals
		// compares location and certificates.
		return codeSource != null && codeSource.equals(OWN_CODE_SOURCE);
	}

	// The crypto library's context of this provider.
	ICCContext getICCContext() {
		return this.context;
	}
}
