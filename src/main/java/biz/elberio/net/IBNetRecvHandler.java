package biz.elberio.net;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtReportReq;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * MT report session ("MTR"): the relay server pushes reports, the agent acknowledges each and
 * checks the session when idle.
 */
public class IBNetRecvHandler extends IBNetRsHandler
{
	/** The last report received; null after a session check reply. */
	protected IBPduMtReportReq pMtReportReq = null;
	/** The last session check reply frame; null after a report. */
	protected byte[] pSesChkRes = null;

	public IBNetRecvHandler()
	{
	}

	public IBNetRecvHandler(String hostIp, int hostPort) throws UnknownHostException, IOException
	{
		super(hostIp, hostPort);
	}

	/**
	 * Sends a frame (a report acknowledgement), in the envelope when the session's crypto method
	 * is not 0.
	 */
	@Override
	public boolean send(byte[] buf) throws NetException, SysException
	{
		// Envelope use follows the session's crypto method, not a per-record flag as in the send
		// handler.
		sendFrame(buf, cryptoMethod != 0);
		return true;
	}

	/**
	 * Waits for a report or a session check reply. False when nothing arrived within the read
	 * timeout.
	 */
	@Override
	public boolean receive() throws NetException, SysException
	{
		// With idleAsNull, a read timeout before any byte is an idle session, not an error.
		byte[] frame = receiveFrame(true);
		if(frame == null)
			return false;
		take(frame);
		return true;
	}

	/**
	 * Sends a session check and reads one frame: its reply, or a report that came first (the reply
	 * then follows).
	 *
	 * @return the type read: IBPdu.SES_CHK_RES or IBPdu.MT_REPORT_REQ
	 */
	public int iping() throws NetException, SysException
	{
		sendFrame(sesChkReq(), cryptoMethod != 0);
		// No reply within the read timeout fails the check with NetException. A report read here
		// is kept, and the caller still has to read the reply that follows.
		take(receiveFrame(false));
		return pduType;
	}

	public IBPduMtReportReq getPMtReportReq()
	{
		return pMtReportReq;
	}

	private void take(byte[] frame) throws PduException
	{
		// pduType is the inner type set by receiveFrame. After this, only one of the two fields is
		// non-null.
		if(pduType == IBPdu.MT_REPORT_REQ)
		{
			pSesChkRes = null;
			pMtReportReq = new IBPduMtReportReq();
			decode(pMtReportReq, frame);
		}
		else if(pduType == IBPdu.SES_CHK_RES)
		{
			pMtReportReq = null;
			pSesChkRes = frame;
		}
		else
			throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(pduType));
	}
}
