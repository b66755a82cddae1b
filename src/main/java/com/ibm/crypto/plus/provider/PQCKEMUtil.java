/*
 * Maps the three ML-KEM parameter-set names to their encapsulation lengths in bytes.
 */
package com.ibm.crypto.plus.provider;

import java.util.Map;

final class PQCKEMUtil {
	private static final Map<String, Integer> ENCAPSULATION_LENGTHS = Map.of(
			"ML-KEM-512", 768,
			"ML-KEM-768", 1088,
			"ML-KEM-1024", 1568);

	private PQCKEMUtil() {
	}

	// The KEM name of an ML-KEM parameter set's name, null for any other name.
	static String getKEMAlgorithm(String keyAlgorithm) {
		// Matching is exact and case-sensitive: "ML-KEM-768" gives itself, while "ml-kem-768" or
		// plain "ML-KEM" gives null.
		return ENCAPSULATION_LENGTHS.containsKey(keyAlgorithm) ? keyAlgorithm : null;
	}

	// The encapsulation length in bytes of the named KEM.
	static int getEncapsulationLength(String kemName) {
		// For an unknown name, get returns null, and unboxing that null throws
		// NullPointerException.
		return ENCAPSULATION_LENGTHS.get(kemName);
	}
}
