/*
 * Writes the server key and challenge in a fixed order: the raw key bytes, then the random value
 * and the server time as ints. Decoding fills whichever of these tags arrive and ignores the rest.
 */
package ib.pdu.emma;

import java.io.ByteArrayOutputStream;

/**
 * Reply to a public key request (PUBLIC_KEY_RES): the server's RSA public key (X.509 DER) and the
 * random value and server time the client signs as "id_random_time".
 */
public class IBPduPublicKeyRes extends IBPdu {

	private byte[] publicKey = null;
	/**
	 * Both stay 0 until set or decoded, so a reply missing either field leaves 0 in its place.
	 */
	private int randomValue = 0;
	private int serverTime = 0;

	public IBPduPublicKeyRes() {
		super(PUBLIC_KEY_RES);
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public void setRandomValue(int randomValue) {
		this.randomValue = randomValue;
	}

	public void setServerTime(int serverTime) {
		this.serverTime = serverTime;
	}

	/**
	 * Null when no key was set or decoded; otherwise the field length is the array's length.
	 */
	public IBField getPublicKey() {
		return publicKey == null ? null : new IBField(TAG_PUBLIC_KEY, publicKey.length, publicKey);
	}

	public int getRandomValue() {
		return randomValue;
	}

	public int getServerTime() {
		return serverTime;
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		IBField.putBytes(out, TAG_PUBLIC_KEY, publicKey);
		IBField.putInt(out, TAG_RANDOM_VALUE, randomValue);
		IBField.putInt(out, TAG_SERVER_TIME, serverTime);
	}

	@Override
	protected void decodeField(IBField f) {
		switch (f.getTag()) {
			case TAG_PUBLIC_KEY:
				publicKey = f.getValue();
				break;
			case TAG_RANDOM_VALUE:
				randomValue = f.getInt();
				break;
			case TAG_SERVER_TIME:
				serverTime = f.getInt();
				break;
			default:
				break;
		}
	}
}
