/*
 * Stand-in for the native crypto library's Java side, which cannot be had here:
 * a library context. Like native key handles, the ids of parsed keys hold in every context
 * of the process; keys stay registered for the process's lifetime.
 */
package com.ibm.crypto.plus.provider.icc;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public final class ICCContext {
	private static final Map<Long, AsymmetricKeyParameter> KEYS = new ConcurrentHashMap<>();
	private static final AtomicLong LAST_KEY_ID = new AtomicLong();
	private final SecureRandom random = new SecureRandom();

	long addKey(AsymmetricKeyParameter key) {
		long keyId = LAST_KEY_ID.incrementAndGet();
		KEYS.put(keyId, key);
		return keyId;
	}

	AsymmetricKeyParameter getKey(long keyId) {
		return KEYS.get(keyId);
	}

	SecureRandom getRandom() {
		return this.random;
	}
}
