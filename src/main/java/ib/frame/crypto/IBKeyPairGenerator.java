/*
 * Generates a 2048-bit RSA pair and hands out its DER encodings; generateKeyPair must run before
 * either getter, as keyPair starts null.
 */
package ib.frame.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import ib.frame.exception.SysException;

/**
 * Makes an RSA 2048 key pair.
 */
public class IBKeyPairGenerator {

	private KeyPair keyPair = null;

	public IBKeyPairGenerator() {
	}

	public void generateKeyPair() throws SysException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			// Each call replaces the previous pair, so the getters return the latest one.
			keyPair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new SysException("key pair generate fail: " + e.getMessage(), e);
		}
	}

	/**
	 * @return private key, PKCS#8 DER
	 */
	public byte[] getPrivate() {
		return keyPair.getPrivate().getEncoded();
	}

	/**
	 * @return public key, X.509 SubjectPublicKeyInfo DER
	 */
	public byte[] getPublic() {
		return keyPair.getPublic().getEncoded();
	}
}
