/*
 * Runs an authentication exchange over an inherited TCP connection as three request/response
 * pairs: run info, block info and public-key registration. Each send method encodes its PDU,
 * writes it to the inherited output stream and flushes. Each receive method reads an 8-byte header
 * (type at offset 0, body length at offset 4) and then reads that many body bytes. It then
 * decrypts the body with AES under the session key and parses the inner PDU it finds there. setSK
 * must be called before any receive that meets an encrypted PDU. The generic send and receive
 * overrides do no I/O.
 */
package biz.elberio.net;

import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduBlockInfoReq;
import ib.pdu.emma.IBPduBlockInfoRes;
import ib.pdu.emma.IBPduPublicKeyRegReq;
import ib.pdu.emma.IBPduPublicKeyRegRes;
import ib.pdu.emma.IBPduRunInfoReq;
import ib.pdu.emma.IBPduRunInfoRes;

import java.io.IOException;

public class IBNetAuthHandler extends IBNetHandler
{
	// 세션키
	private byte[] sk 					= null;
	/**
	 * A single cipher is shared by all receive methods and is re-initialised in decrypt mode with
	 * the current session key before each use.
	 */
	private IBSymmAESCipher aesCipher	= null;

	public IBNetAuthHandler()
	{
		super();
		
		// Both constructors create the cipher, so the receive methods never see it as null.
		aesCipher = new IBSymmAESCipher();
	}
	
	// 생성자
	public IBNetAuthHandler(String hostIp, int hostPort)
	{
		// 상위클래스 생성자 콜
		super(hostIp, hostPort);

		aesCipher = new IBSymmAESCipher();
	}

	// 세션키 설정
	public void setSK(byte[] sk)
	{
		// Keeps the caller's array reference, so later changes to that array change the key used
		// for decryption.
		this.sk = sk;
	}

	// 세션키 get
	public byte[] getSK()
	{
		return this.sk;
	}

	/**
	 * Errors are reported by exception, not by the boolean result. A null PDU becomes SysException
	 * and a write failure becomes NetException.
	 */
	public boolean sendAuth(IBPduRunInfoReq pRunInfoReq) throws NetException, SysException
	{
		if(pRunInfoReq == null)
			throw new SysException("[EMMA] PDU(RUN_INFO_REQ) is not set.");

		byte[] sendBuf = pRunInfoReq.encodePacket();
		
		try
		{
			dos.write(sendBuf, 0, sendBuf.length);
			// Flushing pushes the request onto the wire before the caller blocks in receiveAuth
			// waiting for the reply.
			dos.flush();

			if(logger.isTraceEnabled())
				logger.trace("send buffer[run_info_req][{}]: {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));
		}
		catch(IOException e)
		{
			throw new NetException("run_info_req send fail.", e);
		}

		return false;
	}

	public IBPduRunInfoRes receiveAuth() throws NetException, SysException
	{
		int pduType								= 0;
		int pduSize								= 0;
		// The fixed 8-byte outer header holds a 4-byte PDU type followed by a 4-byte body length.
		byte[] headBuf							= new byte[8];
		byte[] recvBuf							= null;
		IBPduRunInfoRes pRunInfoRes				= null;
		
		try
		{
			// PDU HEADER정보 수신
			// read [EMMA] packet header
			if(!readFull(headBuf))
				throw new NetException("Unable to receive results from the authentication server.");
			
			// Reached only when readFull filled the whole header; a short read has already thrown
			// NetException.
			pduType = ByteUtil.getInt(headBuf, 0);
			pduSize = ByteUtil.getInt(headBuf, 4);

			if(logger.isDebugEnabled())
				logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);

			// PDU BODY정보 수신
			// read [EMMA] packet body
			recvBuf = TcpUtil.readPacket(dis, pduSize);
			
			// The body is read before the type check below, so even a rejected PDU is consumed in
			// full.
			if(logger.isTraceEnabled())
				logger.trace("recv buffer[{}]: {}", recvBuf.length, ByteUtil.byteToHex(recvBuf));
			
			// 암호화된 데이터 PDU만 허용
			if(pduType != IBPdu.ENCRYPTED_DATA)
				throw new SysException("unexpected pdu type code: " + ByteUtil.intToHex(pduType));

			// 세션키 설정 후 복호화
			aesCipher.init(false, sk);
			
			// The plaintext is itself a PDU, with its own 8-byte header followed by its body.
			byte[] decbuf = aesCipher.doFinal(recvBuf, 0);
			
			// The inner type and size replace the outer ones and become the response's header.
			pduType = ByteUtil.getInt(decbuf, 0);
			pduSize = ByteUtil.getInt(decbuf, 4);
	
			if(logger.isTraceEnabled())
			{
				logger.trace("crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
				logger.trace("crypto decrypted recv buffer[{}]: {}", decbuf.length, ByteUtil.byteToHex(decbuf));
			}
			
			pRunInfoRes = new IBPduRunInfoRes();
			pRunInfoRes.setHeader(pduType, pduSize);
			// The body slice skips the inner header. For example, a 40-byte decrypted buffer gives
			// a 32-byte body starting at offset 8, and the inner size field is not used to bound
			// it.
			pRunInfoRes.setBodyBuf(decbuf, 8, decbuf.length-8);
			pRunInfoRes.decodePacket();
	
			// Only the result code is logged; the caller must check it to learn whether
			// authentication succeeded.
			logger.debug("run_info_res: {}", pRunInfoRes.getAuthResCode());
		}
		catch(IOException e)
		{
			// Only I/O errors are wrapped here; the SysException from a wrong PDU type propagates
			// unchanged.
			throw new NetException("run_info_res receive fail.", e);
		}
		
		return pRunInfoRes;
	}

	/**
	 * Follows the same encode, write, flush and exception pattern as sendAuth, for the block-info
	 * request.
	 */
	public boolean sendBlock(IBPduBlockInfoReq pBlockInfoReq) throws NetException, SysException
	{
		if(pBlockInfoReq == null)
			throw new SysException("[EMMA] PDU(BLOCK_INFO_REQ) is not set.");

		byte[] sendBuf = pBlockInfoReq.encodePacket();
		
		try
		{
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();

			if(logger.isTraceEnabled())
				logger.trace("send buffer[block_info_req][{}]: {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));
		}
		catch(IOException e)
		{
			throw new NetException("block_info_req send fail.", e);
		}

		return false;
	}

	/**
	 * Same flow as receiveAuth: outer header, body, ENCRYPTED_DATA check, decryption, then parsing
	 * into a block-info response.
	 */
	public IBPduBlockInfoRes receiveBlock() throws NetException, SysException
	{
		int pduType								= 0;
		int pduSize								= 0;
		byte[] headBuf							= new byte[8];
		byte[] recvBuf							= null;
		IBPduBlockInfoRes pBlockInfoRes			= null;
		
		try
		{
			// PDU HEADER정보 수신
			// read [EMMA] packet header
			if(!readFull(headBuf))
				throw new NetException("Unable to receive results from the authentication server.");
			
			pduType = ByteUtil.getInt(headBuf, 0);
			pduSize = ByteUtil.getInt(headBuf, 4);

			if(logger.isDebugEnabled())
				logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);

			// PDU BODY정보 수신
			// read [EMMA] packet body
			recvBuf = TcpUtil.readPacket(dis, pduSize);
			
			if(logger.isTraceEnabled())
				logger.trace("recv buffer[{}]: {}", recvBuf.length, ByteUtil.byteToHex(recvBuf));
			
			// 암호화된 데이터 PDU만 허용
			if(pduType != IBPdu.ENCRYPTED_DATA)
				throw new SysException("unexpected pdu type code: " + ByteUtil.intToHex(pduType));

			// 세션키 설정 후 복호화
			aesCipher.init(false, sk);
			
			// Needs the session key from setSK; the cipher is re-initialised here because another
			// receive may have used it.
			byte[] decbuf = aesCipher.doFinal(recvBuf, 0);
			
			pduType = ByteUtil.getInt(decbuf, 0);
			pduSize = ByteUtil.getInt(decbuf, 4);
	
			if(logger.isTraceEnabled())
			{
				logger.trace("crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
				logger.trace("crypto decrypted recv buffer[{}]: {}", decbuf.length, ByteUtil.byteToHex(decbuf));
			}
			
			pBlockInfoRes = new IBPduBlockInfoRes();
			pBlockInfoRes.setHeader(pduType, pduSize);
			// As in receiveAuth, the first 8 decrypted bytes are the inner header and are excluded
			// from the body.
			pBlockInfoRes.setBodyBuf(decbuf, 8, decbuf.length-8);
			pBlockInfoRes.decodePacket();
	
			logger.debug("block_info_res: {}", pBlockInfoRes.getAuthResCode());
		}
		catch(IOException e)
		{
			throw new NetException("block_info_res receive fail.", e);
		}
		
		return pBlockInfoRes;
	}

	public boolean sendPublicKeyReg(IBPduPublicKeyRegReq pPublicKeyRegReq) throws NetException, SysException
	{
		if(pPublicKeyRegReq == null)
			throw new SysException("[EMMA] PDU(PUBLIC_KEY_REG_REQ) is not set.");

		byte[] sendBuf = pPublicKeyRegReq.encodePacket();
		
		try
		{
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();

			if(logger.isTraceEnabled())
				logger.trace("send buffer[public_key_reg_req][{}]: {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));
		}
		catch(IOException e)
		{
			throw new NetException("public_key_reg_req send fail.", e);
		}

		
		return false;
	}

	/**
	 * Unlike the other receive methods, this one accepts the response either encrypted or as a
	 * plain PUBLIC_KEY_REG_RES PDU; any other type throws SysException.
	 */
	public IBPduPublicKeyRegRes receivePublicKeyReg() throws NetException, SysException
	{
		int pduType									= 0;
		int pduSize									= 0;
		byte[] headBuf								= new byte[8];
		byte[] recvBuf								= null;
		IBPduPublicKeyRegRes pPublicKeyRegRes		= null;
		
		try
		{
			// PDU HEADER정보 수신
			// read [EMMA] packet header
			if(!readFull(headBuf))
				throw new NetException("Unable to receive results from the authentication server.");
			
			pduType = ByteUtil.getInt(headBuf, 0);
			pduSize = ByteUtil.getInt(headBuf, 4);

			if(logger.isDebugEnabled())
				logger.debug("recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);

			// PDU BODY정보 수신
			// read [EMMA] packet body
			recvBuf = TcpUtil.readPacket(dis, pduSize);
			
			if(logger.isTraceEnabled())
				logger.trace("recv buffer[{}]: {}", recvBuf.length, ByteUtil.byteToHex(recvBuf));
			
			// 암호화된 데이터 PDU
			if(pduType == IBPdu.ENCRYPTED_DATA)
			{
				// 세션키 설정 후 복호화
				aesCipher.init(false, sk);
				
				// Decryption here depends on the session key in the same way as the other receive
				// methods.
				byte[] decbuf = aesCipher.doFinal(recvBuf, 0);
				
				pduType = ByteUtil.getInt(decbuf, 0);
				pduSize = ByteUtil.getInt(decbuf, 4);
				
				if(logger.isTraceEnabled())
				{
					logger.trace("crypto decrypted recv type[{}], body size[{}]", ByteUtil.intToHex(pduType), pduSize);
					logger.trace("crypto decrypted recv buffer[{}]: {}", decbuf.length, ByteUtil.byteToHex(decbuf));
				}
				
				pPublicKeyRegRes = new IBPduPublicKeyRegRes();
				pPublicKeyRegRes.setHeader(pduType, pduSize);
				pPublicKeyRegRes.setBodyBuf(decbuf, 8, decbuf.length-8);
				pPublicKeyRegRes.decodePacket();
		
				logger.debug("public_key_reg_res: {}", pPublicKeyRegRes.getAuthResCode());
			}
			// 평문 공개키 등록 응답 PDU
			else if(pduType == IBPdu.PUBLIC_KEY_REG_RES)
			{
				// In the plaintext branch the outer header fields are used directly, and the whole
				// received body from offset 0 is parsed, because there is no inner header to skip.
				pPublicKeyRegRes = new IBPduPublicKeyRegRes();
				pPublicKeyRegRes.setHeader(pduType, pduSize);
				pPublicKeyRegRes.setBodyBuf(recvBuf, 0, recvBuf.length);
				pPublicKeyRegRes.decodePacket();
		
				logger.debug("public_key_reg_res: {}", pPublicKeyRegRes.getAuthResCode());
			}
			else
				throw new SysException("unexpected pdu type code: " + ByteUtil.intToHex(pduType));
		}
		catch(IOException e)
		{
			throw new NetException("public_key_reg_res receive fail.", e);
		}
		
		return pPublicKeyRegRes;
	}

	/**
	 * Ignores the buffer and reports success; all real traffic goes through the typed send
	 * methods.
	 */
	@Override
	public boolean send(byte[] buf) throws NetException, SysException
	{
		return true;
	}

	@Override
	public boolean receive() throws NetException, SysException
	{
		// Reads nothing and reports success; responses are read by the typed receive methods.
		return true;
	}
	
}
