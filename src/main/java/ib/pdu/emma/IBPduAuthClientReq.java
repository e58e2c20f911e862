package ib.pdu.emma;

import ib.frame.util.ByteUtil;

/**
 * Login to the relay server (AUTH_CLIENT_REQ); the session type "MTS" opens a send session, "MTR"
 * a report session.
 */
public class IBPduAuthClientReq extends IBPduAuthReq {

	/** @param sk the plain session key (not used, see IBPduAuthReq) */
	public IBPduAuthClientReq(byte[] sk) {
		// The key sk is ignored. Fields go out in the order their setters are first called,
		// because IBPduAuthReq keeps insertion order.
		super(AUTH_CLIENT_REQ);
	}

	public void setCryptoMethod(short cryptoMethod) {
		put(TAG_CRYPTO_METHOD, ByteUtil.shortToByte(cryptoMethod));
	}

	public void setCryptoKeySize(short cryptoKeySize) {
		put(TAG_CRYPTO_KEY_SIZE, ByteUtil.shortToByte(cryptoKeySize));
	}

	public void setSessionType(String sessionType) {
		put(TAG_SESSION_TYPE, sessionType);
	}

	/**
	 * Null when no session type was set or decoded.
	 */
	public String getSessionType() {
		return getText(TAG_SESSION_TYPE);
	}

	public void setSessionCharset(String sessionCharset) {
		put(TAG_SESSION_CHARSET, sessionCharset);
	}
}
