/*
 * Builds the provider that offers a PKCS5DerivedKey secret key factory, plus ML-KEM key agreement
 * under the generic name and under each of the three parameter-set names. Each service is an
 * anonymous Service whose newInstance calls the given constructor with this provider.
 */
package com.ibm.crypto.plus.provider;

import java.util.function.Function;

public final class IBMJCEPlus extends IBMJCEPlusProvider {
	private static final long serialVersionUID = 1L;

	public IBMJCEPlus() {
		super("IBMJCEPlus", "1.0", "PKCS#5 key derivation and ML-KEM key agreement");
		register("SecretKeyFactory", "PKCS5DerivedKey", PKCS5DerivedKeyFactory.class, PKCS5DerivedKeyFactory::new);
		register("KeyAgreement", "ML-KEM", PQCKEMKeyAgreementImpl.class, PQCKEMKeyAgreementImpl::new);
		// The per-set services pass the set name to the SPI, and the generic ML-KEM one does not;
		// all of them share PQCKEMKeyAgreementImpl as class name.
		for (String parameterSet : new String[] {"ML-KEM-512", "ML-KEM-768", "ML-KEM-1024"}) {
			register("KeyAgreement", parameterSet, PQCKEMKeyAgreementImpl.class,
					provider -> new PQCKEMKeyAgreementImpl(provider, parameterSet));
		}
	}

	// The SPI constructors take the provider, so each service hands this provider in.
	private void register(String type, String algorithm, Class<?> spiClass,
			Function<IBMJCEPlusProvider, Object> constructor) {
		// No aliases or attributes are given, so the services answer only to their exact algorithm
		// names.
		putService(new Service(this, type, algorithm, spiClass.getName(), null, null) {
			@Override
			public Object newInstance(Object constructorParameter) {
				// The JCA's constructorParameter is ignored; IBMJCEPlus.this is the enclosing
				// provider, not the anonymous Service.
				return constructor.apply(IBMJCEPlus.this);
			}
		});
	}
}
