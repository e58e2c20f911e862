/*
 * Decodes an encoded report response after its header size was set one byte short of the body
 * given to setBodyBuf, and expects a PduException.
 */
package ib.pdu.emma;

import ib.frame.exception.PduException;
import ib.frame.util.ByteUtil;

import org.junit.Test;

public class IBPduTest {

	@Test(expected = PduException.class)
	public void fieldCutByTheHeaderSizeThrows() throws Exception {
		IBPduMtReportRes res = new IBPduMtReportRes();
		res.setRsId("RS0001");
		byte[] frame = res.encodePacket();
		IBPduMtReportRes got = new IBPduMtReportRes();
		got.setHeader(ByteUtil.getInt(frame, 0), frame.length - 9);
		got.setBodyBuf(frame, 8, frame.length - 8);
		got.decodePacket();
	}
}
