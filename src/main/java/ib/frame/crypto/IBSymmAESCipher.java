package ib.frame.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ib.frame.exception.SysException;

/**
 * AES/ECB/PKCS5Padding with the key as given (16 bytes is AES-128, 32 bytes is AES-256).
 * After init the instance may be used for any number of doFinal calls.
 */
public class IBSymmAESCipher {

	/**
	 * ECB uses no IV, so equal 16-byte plain blocks give equal cipher blocks.
	 */
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private boolean encrypt = true;

	private byte[] key = null;

	private Cipher cipher = null;

	public IBSymmAESCipher() {
	}

	/**
	 * @param encrypt true: encrypt, false: decrypt
	 * @param key AES key bytes
	 */
	public void init(boolean encrypt, byte[] key) {
		this.encrypt = encrypt;
		this.key = key;
		// Dropped so the next doFinal builds a cipher for the new key and mode.
		this.cipher = null;
	}

	/**
	 * Encrypts or decrypts in[offset..] in one step.
	 */
	public byte[] doFinal(byte[] in, int offset) throws SysException {
		try {
			if (cipher == null) {
				Cipher c = Cipher.getInstance(TRANSFORMATION);
				// A key that is not 16, 24 or 32 bytes fails here, at the first doFinal, not at
				// init.
				c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				cipher = c;
			}
			// PKCS5 padding means encrypting 20 bytes gives 32.
			return cipher.doFinal(in, offset, in.length - offset);
		} catch (GeneralSecurityException e) {
			throw new SysException("aes " + (encrypt ? "encrypt" : "decrypt") + " fail: " + e.getMessage(), e);
		}
	}
}
