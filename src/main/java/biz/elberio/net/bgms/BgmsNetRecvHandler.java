/*
 * Exchanges JSON messages with a gateway over the inherited TCP streams dos and dis. Each message
 * is framed as a 42-byte header followed by a body: the header's first 4 bytes are "1111" when the
 * body is AES-encrypted, and bytes 36 to 41 hold the body length as decimal text. sendInit and
 * receiveInit exchange types 1005 and 1006. iping sends a ping (1013) or queued fault alarms
 * (1015) and expects 1014. receive reads 1007 reports into pMtReportReq, and send answers each one
 * with an encrypted 1008. send reuses kafkaPartitionNo and originAtaId from the last decrypted
 * report, so it relies on a prior receive.
 */
package biz.elberio.net.bgms;

import biz.elberio.constant.BgmsConst;
import biz.elberio.controller.AtaController;
import biz.elberio.net.IBNetRecvHandler;
import biz.elberio.vo.common.FaultReqVo;
import biz.elberio.vo.common.PingAndFaultResVo;
import biz.elberio.vo.common.PingReqVo;
import biz.elberio.vo.receiver.ReportReqVo;
import biz.elberio.vo.receiver.ReportResVo;
import biz.elberio.vo.sender.InitReqVo;
import biz.elberio.vo.sender.InitResVo;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import ib.frame.collection.FaultDelayed;
import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtReportRes;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

/**
 * BGMS 통신 관련 송수신 클래스
 */
public class BgmsNetRecvHandler extends IBNetRecvHandler {
	private Gson gson = new Gson(); //  json serialization, deserialization class
	private JsonParser jsonParser = new JsonParser(); // json parser for deserialization

	/**
	 * Produces the 14-digit timestamp, year through seconds, placed in ping and fault messages.
	 */
	private SimpleDateFormat simpletDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Copied from the most recent encrypted report in checkRecvMsg and echoed in the next
	 * ReportResVo; null until a report has been decoded.
	 */
	private String kafkaPartitionNo;
	private String originAtaId;
	
	/**
	 * BGMS 송수신 클래스 생성자.<br>
	 * 
	 */
	public BgmsNetRecvHandler() {
	}
	
	/**
	 * BGMS 송수신 클래스 생성자.<br>
	 * 호스트 IP와 Port를 이용해 IP RAW DATA 통신을 위한 소켓을 생성한다.<br>
	 * 
	 * @param hostIp  host ip
	 * @param hostPort host port
	 * @throws UnknownHostException  인자를 통해 전달받은 host ip가 적정하지 않을 때
	 * @throws IOException 소켓 생성중 I/O 오류가 발생
	 */
	public BgmsNetRecvHandler(String hostIp, int hostPort) throws UnknownHostException, IOException {
		super(hostIp, hostPort);
		// A 32-byte key selects the AES-256 cipher classes, and any other size falls back to
		// IBSymmAESCipher; separate instances are kept for encrypting and decrypting.
		if (AtaController.symKeySize == 32) {
			cipherAesEnc = new IBSymmAES256Cipher();
			cipherAesDec = new IBSymmAES256Cipher();
		} else {
			cipherAesEnc = new IBSymmAESCipher();
			cipherAesDec = new IBSymmAESCipher();
		}
		
	}

	/* (non-Javadoc)
	 * @see biz.elberio.net.IBNetRecvHandler#iping()
	 */
	@Override
	public int iping() throws NetException, SysException {
		// Returns the result of the last checkRecvMsg call, or 0 if none completed.
		int ret = 0;
		String jsonData = null;
		byte[] sendBuf;
		byte[] headerBuf;
		byte[] lengthBuf; 
		byte[] readBuf = null;
		FaultDelayed fd = null;
		String curTime = null;
		
		// Computed once per call, so every ping or fault message sent in this call carries the
		// same timestamp.
		curTime = simpletDateFormat.format(new Date());
		try {
			do {
				PingReqVo pingReqVo = new PingReqVo("1013", BgmsConst.BS_ID, BgmsConst.ATA_ID, curTime);
				// Each queued fault replaces the ping with a 1015 message; checking isEmpty first
				// keeps take from blocking when nothing is queued.
				if(!faultQue.isEmpty()) {
					fd = faultQue.take();
					pingReqVo = new FaultReqVo("1015", BgmsConst.BS_ID, BgmsConst.ATA_ID, curTime, 
							fd.getFaultCode()+"", fd.getFaultValue()+"", fd.getFaultSrc());
					logger.error("FAULT ALARM (bgms): {}/{}/{}",
							fd.getFaultCode(), fd.getFaultValue(),
							fd.getFaultSrc());
				}
				jsonData = gson.toJson(pingReqVo);
				
				// make data buffer
				sendBuf = makeSendBuf("0000", jsonData.getBytes(BgmsConst.CHARSET));

				// The message is written before any reply is read; each loop iteration is one
				// request followed by one reply.
				if (dos != null) {
					// make a PING_REQ Packet, and send it.
					dos.write(sendBuf, 0, sendBuf.length);
					dos.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("iping() ping send buffer[{}] (bgms): {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));
					}
				} else {
					throw new NetException("socket is not initiated.(bgms)");
				}
				
				// The header is a fixed 42 bytes and the length field is its last 6.
				headerBuf = new byte[42];
				lengthBuf = new byte[6];
				
				// The full 42-byte header is read; an end of stream raises NetException.
				if (!readFull(headerBuf)) {
					throw new NetException ("Unable to receive iping from the bgms g/w server. (bgms)");
				}
				
				// The length field is ASCII digits, so "000128" gives a 128-byte body; non-digit
				// text makes parseInt throw NumberFormatException, which these catch blocks do not
				// handle.
				System.arraycopy(headerBuf, 36, lengthBuf, 0, lengthBuf.length);	//body_data 길이 offset
				
				String encYn = new String(headerBuf, 0, 4, BgmsConst.CHARSET);
				int bodyDataSize = Integer.parseInt(new String(lengthBuf, BgmsConst.CHARSET));
				readBuf = TcpUtil.readPacket(dis, bodyDataSize);
				
				// A plain reply must be type 1014, while an encrypted reply is decoded as a report
				// and returns MT_REPORT_REQ instead.
				ret = checkRecvMsg(encYn, readBuf);
			} while (!faultQue.isEmpty());
		} catch (InterruptedException e) {

		} catch (IOException e) {
			throw new NetException("ping() receive fail (bgms)", e);
		} catch (PduException e) {
			throw new NetException("ping() fail (bgms)", e);
		}
		
		// If take is interrupted, the loop ends quietly and whatever ret held so far is returned.
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see biz.elberio.net.IBNetRecvHandler#send()
	 */
	@Override
	public boolean send(byte[] buf) throws NetException, SysException {
		// buf is an encoded report-response PDU: an int type at offset 0, an int size at offset 4,
		// and the body from offset 8 on.
		if(buf == null) {
			throw new SysException ("send() send buffer is not initiated. (bgms)");
		}

		if(dos == null) {
			throw new NetException("send() socket is not initiated. (bgms)");
		}

		try {
			int pduType = ByteUtil.getInt(buf, 0);
			int pduSize = ByteUtil.getInt(buf, 4);
			IBPduMtReportRes reportRes = new IBPduMtReportRes();
			reportRes.setHeader(pduType, pduSize);
			reportRes.setBodyBuf(buf, 8, buf.length -8);
			reportRes.decodePacket();

			String clientMsgKey = reportRes.getClientMsgKey().getString(true);
			// rsId is trimmed before it goes into the JSON, so padding in the PDU field does not
			// reach the gateway.
			String rsId = reportRes.getRsId().trim();
			String mtResCode = reportRes.getMtResCode()+"";

			// kafkaPartitionNo and originAtaId come from the last report handled by checkRecvMsg,
			// which ties this response to that report.
			ReportResVo reportResVo = new ReportResVo("1008", mtResCode, rsId, clientMsgKey, BgmsConst.BS_ID, BgmsConst.ATA_ID, kafkaPartitionNo, originAtaId);
			String body = gson.toJson(reportResVo);

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append("send() plain json body data (bgms): ").append(body).toString());
			}

			// The whole JSON body is encrypted, and the "1111" flag in the header tells the
			// receiver to decrypt it.
			byte[] encBody =  cipherAesEnc.doFinal(body.getBytes(BgmsConst.CHARSET), 0); 
			byte[] sendBuf = makeSendBuf("1111", encBody);
			
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();
			if (logger.isDebugEnabled()) logger.debug("send() crypto send length (bgms): {}", sendBuf.length);
			if (logger.isTraceEnabled()) logger.trace("send() crypto send buffer (bgms): {}", ByteUtil.byteToHex(sendBuf));
			
			return true;
		}  catch (IOException e) {
			throw new NetException ("send() buffer send fail. (bgms)", e);
		}
	}

	/* (non-Javadoc)
	 * @see biz.elberio.net.IBNetRecvHandler#receive()
	 */
	@Override
	public boolean receive() throws NetException, SysException {
		// The decoded message is not returned; it is exposed through the inherited pduType and
		// pMtReportReq that checkRecvMsg sets.
		byte[] readBuf = null;
		byte[] headerBuf = new byte[42];
		byte[] lengthBuf = new byte[6];
		
		try {
			// Follows the same header parsing as iping: flag at bytes 0 to 3, body length as text
			// at bytes 36 to 41.
			if (!readFull(headerBuf)) {
				throw new NetException ("Unable to receive results from the bgms_g/w server. (bgms)");
			}
	
			System.arraycopy(headerBuf, 36, lengthBuf, 0, lengthBuf.length);
			
			String encYn = new String(headerBuf, 0, 4, BgmsConst.CHARSET);
			int bodyDataSize = Integer.parseInt(new String(lengthBuf, BgmsConst.CHARSET));
			
			if(logger.isDebugEnabled()) logger.debug("receive() body data size[{}] (bgms)", bodyDataSize);
			
			readBuf = TcpUtil.readPacket(dis, bodyDataSize);
			if (logger.isTraceEnabled()) {
				logger.trace("receive() recv buffer[{}] (bgms) : {}", readBuf.length, ByteUtil.byteToHex(readBuf));
			}
			
			checkRecvMsg(encYn, readBuf);
			
		} catch (InterruptedIOException e) {
			// An interrupted read, such as a socket timeout, yields false so the caller can try
			// again, while other I/O errors become NetException.
			return false;
		}  catch (IOException e) {
			throw new NetException ("receive() receive fail. (bgms)", e);
		} catch (PduException e) {
			throw new NetException ("receive() fail. (bgms)", e);
		}
		
		return true;
	}

	// 인자의 buffer를 체크하여 message type을 반환한다.
	private int checkRecvMsg(String encYn, byte[] readBuf) throws NetException, SysException {
		int ret = 0;
		ReportReqVo reportReqVo;
		PingAndFaultResVo pingAndFaultResVo;
		
		// The header flag picks the branch: "1111" means an encrypted report, and anything else is
		// parsed as a plain ping or fault reply.
		if (encYn.equals("1111")) {
			byte[] decbuf =  cipherAesDec.doFinal(readBuf, 0); 

			reportReqVo = gson.fromJson(new String(decbuf, BgmsConst.CHARSET).trim(), ReportReqVo.class);
			// Both values are stored before the type check, so a rejected message still replaces
			// them.
			kafkaPartitionNo = reportReqVo.getKafkaPartitionNo();
			originAtaId = reportReqVo.getOriginAtaId();
			if(logger.isDebugEnabled()) logger.debug(new StringBuilder().append("receive() crypto decrypted recv body data (bgms): ").append(reportReqVo.toString()).toString());
			if(logger.isTraceEnabled()) logger.trace("receive() crypto decrypted recv buffer[{}] (bgms): {}", decbuf.length, ByteUtil.byteToHex(decbuf));

			if (!reportReqVo.getMsgType().equals("1007")) {
				logger.error("receive() type (bgms): {}, body_len (bgms): {}", reportReqVo.getMsgType(), decbuf.length);
				logger.error("receive() buf (bgms): {}", ByteUtil.byteToHex(decbuf));
				
				throw new PduException ("unexpected msg type code (bgms): " + reportReqVo.getMsgType());
			}

			// 수신한 report 정보를 IBPduMtReportReq에 담은 뒤 encode/decode하여 패킷 형태로 맞춘다.
			pSesChkRes = null;
			// Marks the current inbound PDU as a report for the caller, together with the rebuilt
			// pMtReportReq below.
			pduType = IBPdu.MT_REPORT_REQ;
			pMtReportReq = new IBPduMtReportReq();

			// reportType, carrier and dateRslt must be numeric text; a null or non-numeric value
			// throws an unchecked exception here.
			pMtReportReq.setReportType(Integer.parseInt(reportReqVo.getReportType()));
			pMtReportReq.setMtReportCodeIB(reportReqVo.getMtReportCodeIB());
			pMtReportReq.setRsId(reportReqVo.getRsId());
			pMtReportReq.setClientMsgKey(reportReqVo.getClientMsgKey());
			// Recipient order: a missing value gives 0, and "0" gives 0 (unicast). Any other value
			// is replaced by broadcastMtSeq, or by 0 if that is missing. For example, order "3"
			// with seq "17" gives 17.
			if (reportReqVo.getRecipientOrder() == null) {
				pMtReportReq.setRecipientOrder(0);
			} else if (reportReqVo.getRecipientOrder().equals("0")) {  // recipient_order 값이 0 인 경우 unicast 처리.
				pMtReportReq.setRecipientOrder(Integer.parseInt(reportReqVo.getRecipientOrder()));
			} else {
				String mtReportBroadcastMtSeqStr = reportReqVo.getBroadcastMtSeq();
				if (mtReportBroadcastMtSeqStr == null) {
					mtReportBroadcastMtSeqStr = "0";
				}
				pMtReportReq.setRecipientOrder(Integer.parseInt(mtReportBroadcastMtSeqStr));
			}
			pMtReportReq.setRecipientNum(reportReqVo.getRecipientNum());
			pMtReportReq.setCarrier(Integer.parseInt(reportReqVo.getCarrier()));
			pMtReportReq.setDateRslt(Long.parseLong(reportReqVo.getDateRslt()));
			
			// ataTag is re-serialized to JSON text and carried as the emma tag string.
			pMtReportReq.setEmmaTag(gson.toJson(reportReqVo.getAtaTag()));
			pMtReportReq.setMtResCnt(0);
			

			byte[] encodePacket;
			// Encoding, clearing, then decoding the object's own bytes leaves its fields exactly
			// as the packet format reads them back. The header ints sit at offsets 0 and 4 and the
			// body starts at offset 8.
			encodePacket = pMtReportReq.encodePacket();

			pMtReportReq.clear();
			
			pMtReportReq.setHeader(ByteUtil.getInt(encodePacket, 0), ByteUtil.getInt(encodePacket, 4));
			pMtReportReq.setBodyBuf(encodePacket, 8, encodePacket.length - 8);
			pMtReportReq.decodePacket();

			ret = IBPdu.MT_REPORT_REQ;

			if (logger.isDebugEnabled()) logger.debug("type: {}, mt_report_code_ib (bgms): {}", ByteUtil.intToHex(ret), pMtReportReq.getMtReportCodeIB());
		} else {
			// Cleared so that a stale report is not left visible after a ping reply.
			pMtReportReq = null;
			pingAndFaultResVo = gson.fromJson(new String(readBuf, BgmsConst.CHARSET).trim(), PingAndFaultResVo.class);
			if(logger.isDebugEnabled()) logger.debug("iping recv body data size[{}] (bgms)", readBuf.length);
			if(logger.isDebugEnabled()) logger.debug(new StringBuilder().append("iping recv body data (bgms): ").append(pingAndFaultResVo.toString()).toString());
			if(logger.isTraceEnabled()) logger.trace("iping recv buffer[{}] (bgms): {}", readBuf.length, ByteUtil.byteToHex(readBuf));

			if (!pingAndFaultResVo.getMsgType().equals("1014")) {
				logger.error("receive() type (bgms): {}, body_len (bgms): {}", pingAndFaultResVo.getMsgType(), readBuf.length);
				logger.error("receive() buf (bgms): {}", ByteUtil.byteToHex(readBuf));
				
				throw new PduException ("unexpected msg type, code (bgms): " + pingAndFaultResVo.getMsgType());
			}
			// A valid 1014 reply reports SES_CHK_RES to the caller.
			ret = IBPdu.SES_CHK_RES;
			if (logger.isDebugEnabled()) logger.debug("type: {}", ByteUtil.intToHex(ret));
		}
		return ret;
	}
	
	/**
	 * base64 인코딩된 encSK와 대칭키 크기를 포함한 init 메시지를 서버로 전송한다.
	 * 
	 * @throws NetException 송신중 I/O 오류가 발생되었을때
	 */
	public void sendInit() throws NetException, SysException {
		byte[] data;
		byte[] sendBuf;
		
		try {
			if (dos != null) {
				// The key field is the Base64 text of encSK, then "|", then the key size, for
				// example "<base64>|32".
				InitReqVo initReqVo = new InitReqVo("1005", BgmsConst.BS_ID, BgmsConst.ATA_ID, new String(Base64.encode(BgmsConst.encSK), BgmsConst.CHARSET)+ "|"+AtaController.symKeySize);
				if(logger.isDebugEnabled()) logger.debug("sendInit() send init msg (bgms): {}", initReqVo.toString());
	
				data = gson.toJson(initReqVo).getBytes(BgmsConst.CHARSET);
				// The init message goes out with the plain "0000" flag.
				sendBuf = makeSendBuf("0000", data);
				
				if (logger.isTraceEnabled()) logger.trace("sendInit() crypto send buffer (bgms): {}", ByteUtil.byteToHex(sendBuf));
				
				dos.write(sendBuf, 0, sendBuf.length);
				dos.flush();
			} else {
				throw new NetException ("sendInit() socket is not initiated. (bgms)");
			}
		} catch (IOException e) {
			throw new NetException ("sendInit() buffer send fail. (bgms)", e);
		}
	}

	/**
	 * 서버로부터 init response 메시지를 수신하고, 이를 해독한다.
	 * 
	 * @return response 해독 성공시 true를 리턴
	 * @throws NetException 네트웤 오류 발생시
	 */
	public boolean receiveInit() throws NetException, SysException {
		byte[] readBuf = null;
		byte[] headerBuf = new byte[42];
		byte[] lengthBuf = new byte[6];
		InitResVo initResVo;

		try {
			// Uses the same framing as receive, but the header's encryption flag is not read.
			if (!readFull(headerBuf)) {
				throw new NetException ("Unable to receive results from the bgms_g/w server. (bgms)");
			}
	
			System.arraycopy(headerBuf, 36, lengthBuf, 0, lengthBuf.length);
			int bodyDataSize = Integer.parseInt(new String(lengthBuf, BgmsConst.CHARSET));
			
			if(logger.isDebugEnabled()) logger.debug("recv body data size[{}] (bgms)", bodyDataSize);
			
			readBuf = TcpUtil.readPacket(dis, bodyDataSize);
			
			// AES Decrypt
			byte[] decbuf =  cipherAesDec.doFinal(readBuf, 0); 
						
			initResVo = gson.fromJson(new String(decbuf, BgmsConst.CHARSET).trim(), InitResVo.class);
			if(logger.isDebugEnabled()) logger.debug(new StringBuilder().append("crypto decrypted recv body data (bgms): ").append(initResVo.toString()).toString());
			if(logger.isTraceEnabled()) {
				logger.trace("crypto decrypted recv type[{}], body size[{}] (bgms)", initResVo.getMsgType(), bodyDataSize);
				logger.trace("crypto decrypted recv buffer[{}] (bgms): {}", decbuf.length, ByteUtil.byteToHex(decbuf));
			}
			// A wrong type here raises SysException rather than NetException.
			if (!initResVo.getMsgType().equals("1006")) {
				throw new SysException ("unexpected msg type, code (bgms): " + initResVo.getMsgType());
			}	
			
		} catch (IOException e) {
			throw new NetException ("report_init_res receive fail. (bgms)", e);
		}
		
		// Returns only true; every failure is reported by an exception.
		return true;
	}
}
