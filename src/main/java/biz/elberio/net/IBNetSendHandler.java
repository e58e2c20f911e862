package biz.elberio.net;

import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtFileRes;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduMtSmsRes;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * MT send session ("MTS"): queued MT requests out, one reply in for each.
 */
public class IBNetSendHandler extends IBNetRsHandler
{
	protected IBPduMtSmsRes pMtSmsRes = null;
	protected IBPduMtMmsRes pMtMmsRes = null;
	protected IBPduMtFileRes pMtFileRes = null;

	public IBNetSendHandler(String hostIp, int hostPort) throws UnknownHostException, IOException
	{
		super(hostIp, hostPort);
	}

	/**
	 * Sends a queue record: a flag byte, then the frame. Flag 1 sends the frame in the envelope,
	 * 0 plain.
	 */
	@Override
	public boolean send(byte[] buf) throws NetException, SysException
	{
		if(buf == null)
			throw new SysException("send() send buffer is not initiated.");
		// The first byte is the flag and is stripped before sending. [1, frame...] goes in the
		// envelope; 0 or any other value goes plain.
		sendFrame(Arrays.copyOfRange(buf, 1, buf.length), buf[0] == 1);
		return true;
	}

	/**
	 * Sends a frame without the flag byte (hasFlag false, e.g. an attach file request), in the
	 * envelope when the session's crypto method is not 0.
	 */
	public boolean send(byte[] buf, boolean hasFlag) throws NetException, SysException
	{
		if(hasFlag)
			return send(buf);
		// Without a flag byte, envelope use follows the crypto method.
		sendFrame(buf, cryptoMethod != 0);
		return true;
	}

	/**
	 * Reads one reply and keeps it by type: SMS/URL, MMS or attach file result. Any other type
	 * throws PduException.
	 */
	@Override
	public boolean receive() throws NetException, SysException
	{
		byte[] frame = receiveFrame(false);
		// SMS and URL replies share IBPduMtSmsRes. Replies of the other types stay as they were
		// until a reply of their own type overwrites them.
		switch(pduType)
		{
			case IBPdu.MT_SMS_RES:
			case IBPdu.MT_URL_RES:
				pMtSmsRes = new IBPduMtSmsRes();
				decode(pMtSmsRes, frame);
				break;
			case IBPdu.MT_MMS_RES:
				pMtMmsRes = new IBPduMtMmsRes();
				decode(pMtMmsRes, frame);
				break;
			case IBPdu.MT_FILE_RES:
				pMtFileRes = new IBPduMtFileRes();
				decode(pMtFileRes, frame);
				break;
			default:
				throw new PduException("unexpected pdu type code: " + ByteUtil.intToHex(pduType));
		}
		return true;
	}

	/**
	 * Sends a session check and waits for its reply; every failure is a NetException.
	 */
	public boolean ping() throws NetException
	{
		try
		{
			// SysException is wrapped below, so callers handle NetException only.
			sendFrame(sesChkReq(), cryptoMethod != 0);
			receiveFrame(false);
		}
		catch(SysException e)
		{
			throw new NetException("ping() fail", e);
		}
		// A report or any other frame here fails the ping rather than being kept.
		if(pduType != IBPdu.SES_CHK_RES)
			throw new NetException("unexpected ping reply type code: " + ByteUtil.intToHex(pduType));
		return true;
	}

	public IBPduMtSmsRes getPMtSmsRes()
	{
		return pMtSmsRes;
	}

	public IBPduMtMmsRes getPMtMmsRes()
	{
		return pMtMmsRes;
	}

	public IBPduMtFileRes getPMtFileRes()
	{
		return pMtFileRes;
	}
}
