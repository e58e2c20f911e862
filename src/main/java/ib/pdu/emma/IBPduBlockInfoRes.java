package ib.pdu.emma;

/**
 * Reply to a ban list request (BLOCK_INFO_RES).
 */
public class IBPduBlockInfoRes extends IBPduAuthRes {

	/**
	 * Only the result code is read; any other field is ignored.
	 */
	public IBPduBlockInfoRes() {
		super(BLOCK_INFO_RES);
	}
}
