package ib.pdu.emma;

/**
 * Reply to a public key registration (PUBLIC_KEY_REG_RES).
 */
public class IBPduPublicKeyRegRes extends IBPduAuthRes {

	/**
	 * Only the result code is carried; 1000 means the key was registered.
	 */
	public IBPduPublicKeyRegRes() {
		super(PUBLIC_KEY_REG_RES);
	}
}
