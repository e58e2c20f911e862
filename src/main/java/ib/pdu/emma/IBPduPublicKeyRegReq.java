package ib.pdu.emma;

/**
 * Registration of a new client public key (PUBLIC_KEY_REG_REQ) with the authentication server.
 */
public class IBPduPublicKeyRegReq extends IBPduAuthReq {

	/** @param sk the plain session key (not used, see IBPduAuthReq) */
	public IBPduPublicKeyRegReq(byte[] sk) {
		super(PUBLIC_KEY_REG_REQ);
	}

	public void setClientPwd(String clientPwd) {
		put(TAG_CLIENT_PWD, clientPwd);
	}

	/** Without the '\0' terminator. */
	public String getClientPwd() {
		return getText(TAG_CLIENT_PWD);
	}

	/** @param publicKey X.509 SubjectPublicKeyInfo DER */
	public void setPublicKey(byte[] publicKey) {
		// A null key removes the field, so nothing is sent for it.
		put(TAG_PUBLIC_KEY, publicKey);
	}

	public byte[] getPublicKey() {
		// Returns the stored array itself, or null when unset.
		return getBytes(TAG_PUBLIC_KEY);
	}
}
