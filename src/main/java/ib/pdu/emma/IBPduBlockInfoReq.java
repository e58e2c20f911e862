package ib.pdu.emma;

/**
 * Ban list request (BLOCK_INFO_REQ); it has no fields.
 */
public class IBPduBlockInfoReq extends IBPduAuthReq {

	/**
	 * With no field put, encodeBody writes an empty body.
	 */
	public IBPduBlockInfoReq() {
		super(BLOCK_INFO_REQ);
	}
}
