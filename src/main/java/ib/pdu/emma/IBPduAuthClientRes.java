package ib.pdu.emma;

/**
 * Reply to a relay server login (AUTH_CLIENT_RES): 1000 ok, 1001 no id, 1002 auth fail, 1003
 * server fail.
 */
public class IBPduAuthClientRes extends IBPduAuthRes {

	public IBPduAuthClientRes() {
		super(AUTH_CLIENT_RES);
	}

	/**
	 * Gives the same value as getAuthResCode; 1000 means the login succeeded.
	 */
	public int getAuthClientRes() {
		return getAuthResCode();
	}
}
