package ib.frame.crypto;

/**
 * RSA cipher placeholder; callers only create it.
 */
public class IBRSACipher {

	/**
	 * There are no fields and no methods beyond this constructor.
	 */
	public IBRSACipher() {
	}
}
