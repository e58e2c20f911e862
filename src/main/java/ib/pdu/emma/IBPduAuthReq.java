package ib.pdu.emma;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests to the authentication or relay server. Every field is sent plain, in the order set:
 * the server needs the wrapped session key before it can read anything encrypted. The session
 * key the constructors take is therefore not used.
 */
abstract class IBPduAuthReq extends IBPdu {

	/**
	 * Insertion-ordered, so fields are encoded in the order first set. Setting a tag again
	 * replaces its value but keeps its position.
	 */
	private final Map<Integer, byte[]> fields = new LinkedHashMap<Integer, byte[]>();

	IBPduAuthReq(int pduType) {
		super(pduType);
	}

	/**
	 * A null value removes the field, so nothing is sent for that tag.
	 */
	void put(int tag, byte[] value) {
		if (value == null) {
			fields.remove(tag);
		} else {
			fields.put(tag, value);
		}
	}

	void put(int tag, String value) {
		// The text is turned into bytes now, in the current charset. A later change of charset
		// does not re-encode values already put.
		put(tag, value == null ? null : value.getBytes(charset));
	}

	/** The field's text without its '\0' terminator, or null when absent. */
	String getText(int tag) {
		byte[] v = fields.get(tag);
		return v == null ? null : new IBField(tag, v.length, v).getString(true);
	}

	byte[] getBytes(int tag) {
		return fields.get(tag);
	}

	/** The session key wrapped under the server's public key. */
	public void setSymmetricalKey(byte[] symmetricalKey) {
		put(TAG_SYMMETRICAL_KEY, symmetricalKey);
	}

	public byte[] getSymmetricalKey() {
		return fields.get(TAG_SYMMETRICAL_KEY);
	}

	public void setClientId(String clientId) {
		put(TAG_CLIENT_ID, clientId);
	}

	public String getClientId() {
		return getText(TAG_CLIENT_ID);
	}

	/** The signed "id_random_time" challenge. */
	public void setCI_RV_ST(byte[] signed) {
		put(TAG_CI_RV_ST, signed);
	}

	public byte[] getCI_RV_ST() {
		return fields.get(TAG_CI_RV_ST);
	}

	public void setIpAddress(String ipAddress) {
		put(TAG_IP_ADDRESS, ipAddress);
	}

	public void setMacAddress(String macAddress) {
		put(TAG_MAC_ADDRESS, macAddress);
	}

	public void setPduVersion(String pduVersion) {
		put(TAG_PDU_VERSION, pduVersion);
	}

	public void setEmmaVersion(String emmaVersion) {
		put(TAG_EMMA_VERSION, emmaVersion);
	}

	@Override
	protected void encodeBody(ByteArrayOutputStream out) {
		for (Map.Entry<Integer, byte[]> e : fields.entrySet()) {
			IBField.put(out, e.getKey(), e.getValue());
		}
	}

	@Override
	protected void decodeField(IBField f) {
		// Every decoded tag is kept, unknown ones included. A repeated tag keeps its first
		// position and holds the last value.
		fields.put(f.getTag(), f.getValue());
	}
}
