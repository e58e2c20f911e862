/*
 * Builds the authentication envelope in two steps: init loads our PKCS#8 private key and the peer
 * X.509 public key and picks the session key size, then makeDigitalEnv makes a fresh random
 * session key, encrypts it under the peer key and encrypts the plain value under our private key.
 * The getters return the results of the last makeDigitalEnv and are null before it, so init must
 * come first.
 */
package ib.frame.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import ib.frame.exception.SysException;

/**
 * Digital envelope for authentication: a random session key wrapped under the peer public key,
 * and the plain value signed (RSA PKCS#1 encrypt) with our private key.
 */
public class IBCipherWrapper {

	private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private static final int DEFAULT_SYM_KEY_SIZE = 16;

	private PrivateKey myPrivKey = null;

	private PublicKey peerPubKey = null;

	private int symKeySize = DEFAULT_SYM_KEY_SIZE;

	private byte[] sk = null;

	private byte[] encSK = null;

	private byte[] signedCI_RV_ST = null;

	public IBCipherWrapper() {
	}

	public void init(byte[] myPrivKeyPkcs8, byte[] peerPubKeyX509) throws SysException {
		init(myPrivKeyPkcs8, peerPubKeyX509, 0);
	}

	/**
	 * @param symKeySize session key size in bytes; 0 or less selects 16
	 */
	public void init(byte[] myPrivKeyPkcs8, byte[] peerPubKeyX509, int symKeySize) throws SysException {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			this.myPrivKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(myPrivKeyPkcs8));
			this.peerPubKey = keyFactory.generatePublic(new X509EncodedKeySpec(peerPubKeyX509));
		} catch (GeneralSecurityException e) {
			throw new SysException("rsa key load fail: " + e.getMessage(), e);
		}
		// Example: init(priv, pub, 32) gives a 32-byte key; init(priv, pub) passes 0 and so gets
		// 16.
		this.symKeySize = symKeySize > 0 ? symKeySize : DEFAULT_SYM_KEY_SIZE;
	}

	public void makeDigitalEnv(byte[] plain) throws SysException {
		byte[] key = new byte[symKeySize];
		new SecureRandom().nextBytes(key);
		try {
			this.encSK = rsa(peerPubKey, key);
			this.signedCI_RV_ST = rsa(myPrivKey, plain);
		} catch (GeneralSecurityException e) {
			throw new SysException("digital envelope fail: " + e.getMessage(), e);
		}
		// sk is set last, so a failure in either RSA step leaves the previous session key in
		// place.
		this.sk = key;
	}

	/**
	 * A new Cipher per call, in encrypt mode with either key type; PKCS#1 padding limits the input
	 * to the modulus size minus 11 bytes.
	 */
	private static byte[] rsa(Key key, byte[] in) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(in);
	}

	public byte[] getSK() {
		return sk;
	}

	public byte[] getEncSK() {
		return encSK;
	}

	public byte[] getSignedCI_RV_ST() {
		return signedCI_RV_ST;
	}
}
