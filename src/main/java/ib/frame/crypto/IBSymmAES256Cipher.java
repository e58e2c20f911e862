package ib.frame.crypto;

/**
 * Same algorithm as IBSymmAESCipher; used where the session key is 32 bytes (AES-256).
 */
public class IBSymmAES256Cipher extends IBSymmAESCipher {

	/**
	 * The key length picks the variant, so init it with a 32-byte key.
	 */
	public IBSymmAES256Cipher() {
		super();
	}
}
