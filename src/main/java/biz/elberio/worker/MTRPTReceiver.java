/*
 * Keeps a session open to the report gateway, receives MT delivery reports, writes each one to a
 * local queue and then acknowledges it. init splits "ip:port" (any third field selects the BGMS
 * handler) and builds one report queue per configured DB. run then loops: connectMMG logs in,
 * either by public-key exchange and signed auth or by a BGMS init with a shared key, and after
 * that receiveReport and sendPing alternate. A report without a bridge tag goes to SaveToReportQue
 * and a tagged one to SaveToBridgeReportQue; both enqueue, log a masked record and call sendAck,
 * which replies with code 1000 and runs the callback for that report type. The steps share
 * pMtReportReq, isConnectedMMG, lastPing and sk through fields.
 */
package biz.elberio.worker;

import biz.elberio.controller.AtaController;
import biz.elberio.main.ATA;
import biz.elberio.net.IBNetRecvHandler;
import biz.elberio.net.bgms.BgmsNetRecvHandler;
import biz.elberio.tag.AtaTag;

import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.AtaQueFactory;
import ib.frame.collection.factory.BridgeQueFactory;
import ib.frame.conf.BIZConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.bridge.socket.EMBPduMtReportReq;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.IBPduMtReportReq;
import ib.pdu.emma.IBPduMtReportRes;
import ib.pdu.emma.IBPduPublicKeyRes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTRPTReceiver extends IBNetThread {
	static final Logger logger = LoggerFactory.getLogger(MTRPTReceiver.class);
	
	/**
	 * One queue per DB index, added by init in index order, so a report whose tag says dbIndex 1
	 * lands in reportQueList.get(1).
	 */
	private ArrayList<IBFlexNIOQue> reportQueList = new ArrayList<IBFlexNIOQue>();
	
	private boolean useSmsMt   = false;						// 단문 MT 사용 설정
	private boolean useCallback= false;           			// callback용 MT 여부
	private boolean useMmsMt   = false;						// 장문 MT 사용여부
	/**
	 * Number of DB report queues, read from db.cf key db.count with a default of 1.
	 */
	private int cfDbCount=0;
	
    private IBPduPublicKeyRes      pPublicKeyRes = null;
    private IBPduAuthClientReq     pAuthClientReq    = null;
	private IBPduAuthClientRes     pAuthClientRes    = null;    
	private IBPduMtReportReq       pMtReportReq      = null;
    private IBPduMtReportRes       pMtReportRes      = null;
	
	private IBNetRecvHandler netHandler = null;
	
	/**
	 * Session key, set by requestAuthority from the cipher wrapper or by requestInit from the
	 * shared BGMS key, and handed to netHandler through setCryptoInfo.
	 */
	private byte[] sk = null;

	/**
	 * Time of the last ping or received report; sendPing measures cfPingInterval from this value.
	 */
	private long lastPing = 0;
	private long currPing = 0;

	private boolean cfUseEbReport = false;
	/**
	 * Bridge report queue; SaveToBridgeReportQue replaces it for each report with the queue looked
	 * up by that report's bridge id.
	 */
	IBFlexNIOQue ebReportQue = null;



	private ArrayList<String> bypassAddrListForBgms;

	/**
	 * When true (biztalk.debug.checktime=1), SaveToReportQue logs how many milliseconds each
	 * enqueue takes.
	 */
	private boolean cfCheckTime = false;
	/**
	 * Suffix " (bgms)" added to log lines when the BGMS handler is in use, and empty otherwise.
	 */
	private String bgmsLog = "";

	
    public MTRPTReceiver()  {
		super();
    }

	/**
	 * MT Report 관련 스레드
	 * @param tg
	 * @param name
	 */
	public MTRPTReceiver(ThreadGroup tg, String name)  {
		super(tg, name);
	}

	/**
	 * Record Type 단문MT 사용 시 />
	 * @param useSmsMt
	 */
	public void setUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}

	/**
	 * Record Type 콜백MT 사용 시 />
	 * @param useCallback
	 */
	public void setUseCallback(boolean useCallback) {
		this.useCallback = useCallback;
	}

	/**
	 * Record Type 장문MT 사용 시 />
	 * @param useMmsMt
	 */
	public void setUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}



	/**
	 * MTRPTReceive 설정
	 * @throws IBException
	 */
	@Override
	public void init(String ipPort) throws IBException{	

		super.init(ipPort);
		
		// The ata.cf flags are read before the queues are built because cfUseEbReport decides
		// below whether bridge queues are fetched.
		readATACF();        
		
		BIZConfiguration dbConf = BIZConfiguration.getInstance("db.cf");
		
		cfDbCount = dbConf.getInt("db.count", 1);
		
		try {
			// "host:7000" gives a plain handler on port 7000, while "host:7000:x" with any third
			// field gives BgmsNetRecvHandler. A missing or non-numeric port ends in the generic
			// catch and is rethrown as NetException.
			String[] div = StringUtil.split(ipPort, ":", true);
			rsIP = div[0];
			rsPort = Integer.parseInt(div[1]);
			if(div.length > 2) {
				netHandler = new BgmsNetRecvHandler(rsIP, rsPort);
				bgmsLog = " (bgms)";
			}else {
				netHandler = new IBNetRecvHandler(rsIP, rsPort);
			}
		} catch (IOException e) {
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort +"] ");
		} catch (Exception e) {
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort +"] ");
		}

		// report que 객체 생성
		for (int i = 0; i < cfDbCount; i++) {
			IBFlexNIOQue reportQue = null;
			reportQue = AtaQueFactory.getMtRptQueInstance(i);
			reportQueList.add(reportQue);
		}

		if(cfUseEbReport) {
			ebReportQue = BridgeQueFactory.getBridgeReportQueInstance("BR1");
			ebReportQue = BridgeQueFactory.getBridgeReportQueInstance("BR2");

		}
	}
	
	/**
	 * ata.cf, ...
	 * @throws IBException
	 */
	private void readATACF() throws IBException {        
		try {
			// Each flag is true only for the exact string "1". A missing key falls back to "0" and
			// leaves it false, and any lookup failure is rethrown as SysException.
			cfUseEbReport     = ataConf.get("bridge.acceptor.use", "0").equals("1");
			
			cfCheckTime		  = ataConf.get("biztalk.debug.checktime", "0").equals("1");



		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		} 
	}

	/**
	 * 공개키 요청 및 응답
	 * @return
	 * @throws IBException
	 */
	private boolean requestPublicKey() 
	throws IBException {

		// Must run before requestAuthority, which reads the pPublicKeyRes set here. It always
		// returns true, and failures come out as handler exceptions.
		netHandler.requestPublicKey();
		logger.debug("public key request ok.");
		
		pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");

		return true;
	}

	/**
	 * 인증 요청 
	 * @return
	 * @throws IBException
	 */
	private boolean requestAuthority() 
	throws IBException {

		byte[] aoPubKey;
		int randomValue;
		int serverTime;

		aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		randomValue  = pPublicKeyRes.getRandomValue();
        serverTime   = pPublicKeyRes.getServerTime();
		
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));
		
		// The signed text is authId_random_serverTime; for example, id "abc", random 42 and time
		// 1700 give "abc_42_1700".
		String strCI_RV_ST = cfAuthId +"_"+ Integer.toString(randomValue) +"_"+ Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		// The wrapper combines the local auth key with the server public key; makeDigitalEnv then
		// yields the session key, the encrypted session key and the signature read below.
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, AtaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		sk = cipherWrapper.getSK();
		// The plain session key goes to the handler here, so it is set on the handler before the
		// auth exchange.
		netHandler.setCryptoInfo(sk, AtaController.auCryptoMethod);
		logger.debug("plain sk[{}]", sk.length);

		byte[] encSK           = cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST  = cipherWrapper.getSignedCI_RV_ST();

		// Besides the encrypted key and the signature, the request carries session type "MTR" and
		// fixed PDU and version strings.
		pAuthClientReq = new IBPduAuthClientReq(sk);

		pAuthClientReq.setSymmetricalKey(encSK);
		pAuthClientReq.setClientId(cfAuthId);
		pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		pAuthClientReq.setCryptoMethod((short)AtaController.auCryptoMethod);
		pAuthClientReq.setCryptoKeySize((short)AtaController.auCryptoKeySize);
		pAuthClientReq.setSessionType("MTR");
		pAuthClientReq.setPduVersion("1.48");
		pAuthClientReq.setEmmaVersion("Version 3.3.2");
		pAuthClientReq.setSessionCharset(cfGwCharset);

        // sendAuth sends the stored request, and receiveAuth stores the reply that checkResult
        // later reads through getPAuthClientRes.
        netHandler.setPAuthClientReq(pAuthClientReq);
		netHandler.sendAuth();
		logger.debug("auth_client_req send ok.");
		netHandler.receiveAuth();
		logger.debug("auth_client_res receive ok.");

		return true;
	}

	/**
	 * 서버로 부터의 응답 확인
	 * @return
	 * @throws IBException
	 */
	private boolean checkResult() 
	throws IBException {

		boolean ret = false;

		pAuthClientRes = netHandler.getPAuthClientRes();
		int iResCode = pAuthClientRes.getAuthClientRes();

		// Only code 1000 leads to true; 1001, 1002, 1003 and any other code throw SysException
		// with a reason, so the method returns true or throws.
		switch(iResCode) {
		   case 1000:
				logger.info("immg server[{}][{}] connection is established, code: {}", rsIP, rsPort, iResCode);
				ret = true;
				break;
	       case 1001:
				throw new SysException("immg server[" + rsIP +"][" + rsPort + "] connection is fail[no id], code: " + iResCode);
	       case 1002:
				throw new SysException("immg server[" + rsIP +"][" + rsPort + "] connection is fail[auth fail], code: " + iResCode);
	       case 1003:
				throw new SysException("immg server[" + rsIP +"][" + rsPort + "] connection is fail[server fail], code: " + iResCode);
			default :
				throw new SysException("immg server[" + rsIP +"][" + rsPort + "] connection is fail[etc fail], code: " + iResCode);
		};     
		   
		return ret;

	}

	/**
	 * <pre>
	 * 담당 MMG로 재접속한다.
	 * 재접속시도 횟수 만틈 접속이 되지 않으면 Emma는 종료된다.
	 * </pre>
	 */
	public boolean connectMMG() {
        boolean ret = false;

		// The count is reset to zero on every successful login, BGMS or not, so each later
		// reconnect gets the full number of tries.
		while (rsCurRetryCount < cfMmgpMaxRetryCnt) {
			// The attempt number is logged one-based, so the first try shows current[1].
			logger.info("immg server connect try count current[{}], max[{}]"+bgmsLog, rsCurRetryCount+1, cfMmgpMaxRetryCnt);
			try {
				/** Shutdown 상태 체크*/ 
				if(ATA.isShutdown) return false;
				
				// socket connect
				if (!isConnectedMMG) {
					isConnectedMMG = netHandler.connect(30000);
				}
				logger.debug("immg server connect success."+bgmsLog);
				
				boolean nResult = false;
				// BGMS skips the key exchange and uses requestInit; a false init reply counts as a
				// failed try.
				if(netHandler instanceof BgmsNetRecvHandler) {
					nResult = requestInit();
					if(nResult) {
						ret = true;
						rsCurRetryCount = 0;
						break;
					}
				}else {
					// public key 요청 및 응답
					requestPublicKey();
					// authority 요청 및 응답
					requestAuthority();
					// auth 확인
					nResult = checkResult();
					if(nResult) {
						ret = true;
						rsCurRetryCount = 0;
						break;
					}
				}
				// Reached only when the BGMS init returned false, because checkResult either
				// returns true or throws. This path counts the try without the retry sleep.
				rsCurRetryCount++;

			} catch (NetException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("NetException occurred when processing connect IB G/W"+bgmsLog, e);
				ThreadUtil.sleep(cfRetryInterval);
			} catch (PduException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("PduException occurred when processing connect IB G/W"+bgmsLog, e);
				ThreadUtil.sleep(cfRetryInterval);
			} catch (SysException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("SysException occurred when processing connect IB G/W"+bgmsLog, e);
				ThreadUtil.sleep(cfRetryInterval);
			} catch (IBException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("IBException occurred when processing connect IB G/W"+bgmsLog, e);
				ThreadUtil.sleep(cfRetryInterval);
			}finally {
				// Any failed attempt closes the socket and clears the flag, so the next attempt
				// connects from scratch.
				if(!ret) {
					isConnectedMMG = false;
					netHandler.close();
				}
			}
		}//while
		
		// With a maximum of 3 and three failures, the loop ends and the global shutdown flag is
		// set; this run loop and any other code reading ATA.isShutdown then stop.
		if(!ret) {
			logger.error("connect to the immg server fails, The Emma will be terminated immediately."+bgmsLog);
			ATA.isShutdown = true;
		}
		return ret;
	}   

	private boolean requestInit() throws IBException {

		// Uses the shared key held by AtaController instead of negotiating one, and returns what
		// receiveInit reports.
		sk = AtaController.skForBgms;
		
		netHandler.setCryptoInfo(sk, AtaController.auCryptoMethod);
		logger.debug("plain sk[{}]", sk.length);
		
		BgmsNetRecvHandler tempNetHandler = (BgmsNetRecvHandler) netHandler;
	
		tempNetHandler.sendInit();

		return tempNetHandler.receiveInit();
	}
	
	/**
	 * shutdown 처리 
	 */
	public void shutdown() {
		// Only closes the handler; run stops once it sees ATA.isShutdown or an interrupt.
		if(netHandler != null) 
			netHandler.close();
		logger.info("showdown is ok."+bgmsLog);
	}   

	/**
	 * MTRPT Thread run()
	 */
	@Override
    public void run() {
		int iCnt = 0;
		logger.debug("running normally..."+bgmsLog);

		boolean ret = false;

		// 메인 로직부분
		while(!isInterrupted()) {
			// Refreshed on every pass, including idle standby passes.
			refresLasthWorkTime();
			if(ATA.isShutdown) {
				logger.info("shutdown now..."+bgmsLog);
				break;
			}
			// HA 체크
			if(!ATA.doWork) {
				// While ATA.doWork is false the thread idles in cfRetryInterval sleeps, and a BGMS
				// connection is closed during that time.
				logger.debug("HA not doWorking..."+bgmsLog);
				if(netHandler instanceof BgmsNetRecvHandler) {
					netHandler.close();
				}
				ThreadUtil.sleep(cfRetryInterval);
				continue;
			}
			
			// 접속이 끊겨 있으면 재접속 시도
			if(!isConnectedMMG) {
				// A failed connect ends the thread, since connectMMG has also set the shutdown
				// flag by then.
				if(!connectMMG()) {
					logger.info("disconnected NET..."+bgmsLog);
					break;
				}
			}

			// The ping timer restarts after each (re)connect, so the first ping waits a full
			// interval.
			lastPing = System.currentTimeMillis();
			// IB G/W와 접속되어 있으면 send, receive 한다.
			while((isConnectedMMG == true) && ATA.doWork) {
				refresLasthWorkTime();
				if(ATA.isShutdown) {
					logger.info("shutdown now..."+bgmsLog);
					break;
				}
				
				// 패킷을 수신하고 보고 정보를 파싱하기 위한 부분
				iCnt = receiveReport();

				// 소켓에러가 발생한 경우 커넥션을 재연결한다.
				if(iCnt < 0) {
					// A negative count marks a receive failure; control goes back to the outer
					// loop.
					break;
				}

				if(iCnt == 0) {
					// 리포트를 받지 못했을 경우, 일정주기마다 핑을 전송한다.
					ret = sendPing();
					// A failed ping drops the connection, so the inner loop condition ends this
					// session.
					if(ret == false) {
						isConnectedMMG = false;
						netHandler.close();
					}
				}
			}
		}
	}
	
	/**
	 * cfPingInterval 간격으로 핑을 전송한다.
	 */
	private boolean sendPing(){
		boolean ret = false;

		int iret = -1;
		try {
			currPing = System.currentTimeMillis();
			// With an interval of 30000 and the last ping at t=0, a call at t=20000 returns true
			// without sending, and a call at t=30000 pings.
			if((currPing - lastPing) >= (cfPingInterval)) {				
				// 마지막 데이터 Write 후 cfPingInterval이 만료 됐을 때만 
				// 핑 데이터 보낸다. 네트워크 부하 줄임
				iret = netHandler.iping();
				
				// iping returns the PDU type it read back. A report that arrives in place of the
				// ping reply is routed as in receiveReport, and other types still count as
				// success.
				if(iret == IBPdu.SES_CHK_RES) {
					logger.debug("immg ping alived..."+bgmsLog);
				}else if(iret == IBPdu.MT_REPORT_REQ) {
					// 핑 응답 대신 MT 리포트를 수신한 경우
					pMtReportReq = netHandler.getPMtReportReq();
					if(pMtReportReq != null) {
						if(pMtReportReq.getBridgeTag() == null){
							SaveToReportQue();
						}
						else{
							SaveToBridgeReportQue();
						}
				
					}
				}
				
				ret = true;
				// 핑을 보낸 시간 초기화
				lastPing = System.currentTimeMillis();
			}else {
				ret = true;
			}
		} catch (NetException e) {
			// Errors are logged only outside shutdown; any exception returns false so that run
			// closes the connection.
			if(!ATA.isShutdown) {
				logger.error("NetException occurred when processing ping"+bgmsLog, e);
			}
			ret = false;
		} catch (SysException e) {
			if(!ATA.isShutdown) {
				logger.error("SysException occurred when processing ping"+bgmsLog, e);
			}
			ret = false;
		} catch (Exception e) {
			if(!ATA.isShutdown) {
				logger.error("Exception occurred when processing ping"+bgmsLog, e);
			}
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Client 입장에서 MT report 패킷을 받고 보고 정보를 파싱하기위한 부분
	 */
	private int receiveReport(){
	    int    iCnt = 0;
	    
		try {
			// A false receive or a non-report PDU returns 0, which lets run send a ping.
			boolean ret = netHandler.receive();
			logger.debug("report receive result"+bgmsLog+": {}", ret);
			if(ret == false) return 0;
			
			if(netHandler.getPMtReportReq() == null) {
				return 0;
			}

			// Stored in the shared field that the save methods and sendAck read afterwards.
			pMtReportReq = netHandler.getPMtReportReq();
			if(pMtReportReq.getBridgeTag() == null) {
				iCnt = SaveToReportQue();// 일반 메시지 전송 시 사용
			}
			else {// 브릿지를 사용하여 메시지 전송과 리포트 수신처리 시 사용
				iCnt = SaveToBridgeReportQue();				
			}

			// 패킷을 받으면 lastPing 갱신
			lastPing = System.currentTimeMillis();
		} catch (NetException e) {
			if(!ATA.isShutdown) {
				logger.error("NetException occurred when receiving MT report packet"+bgmsLog, e);
			}
			// Only a NetException closes the socket here; the other errors just return -1.
			isConnectedMMG = false;
			netHandler.close();
			iCnt = -1;
		} catch (SysException e) {
			if(!ATA.isShutdown) {
				logger.error("SysException occurred when receiving MT report packet"+bgmsLog, e);
			}
			iCnt = -1;
		} catch (Exception e) {
			if(!ATA.isShutdown) {
				logger.error("Exception occurred when receiving MT report packet"+bgmsLog, e);
			}
			iCnt = -1;
			// Prints the PDU currently held in the field, which may be one stored by an earlier
			// call.
			if(pMtReportReq != null) {
				pMtReportReq.printError();
			}
		}
		
		return iCnt;
	}



	/**
	 * 일반 메시지 전송 시 리포트 패킷을 Report 큐에 저장하는 함수
	 * @return
	 * @throws NetException
	 * @throws SysException
	 * @throws IBException
	 */
	private int SaveToReportQue()
	throws NetException, SysException, IBException {
		
	    int iCnt = 0;
	    int reportType = -1;
		String logHead = "";
	    String strClientMsgKey = "";
	    String strRsId = "";
	    int dbIndex = -1;
		AtaTag ataTag = new AtaTag(0);

	    byte[] recvBuf = pMtReportReq.getSendBuf();
	  	reportType = pMtReportReq.getReportType();
	    strClientMsgKey = StringUtil.addNull(pMtReportReq.getClientMsgKey().getString(true));
	    strRsId = pMtReportReq.getRsId();
	    
	    
	    try {
	    	// dbIndex comes from the JSON tag; a missing tag, bad JSON or a non-numeric index
	    	// falls back to 0. For example, a tag with dbIndex "1" selects queue 1.
	    	ataTag = AtaTag.getAtaTagFromJson(pMtReportReq.getEmmaTag().getString(true));

			dbIndex = Integer.parseInt(ataTag.getDbIndex());
		} catch (Exception e) {
			dbIndex = 0;

		}
	    
		// Only types 1001, 1002, 1003, 1005 and 1006 are accepted. Any other type throws before
		// the enqueue, so no ack is sent.
		switch (reportType) {
			case 1001:		//SMS
				logHead = "SMT";
				break;
			case 1002:		//URL
				logHead = "URL";
				break;			
			case 1003:		//MMS
				logHead = "MMT";
				break;
			case 1005:		//HYBRID
				logHead = "MMT (HYBRID-MT)";
				break;
			case 1006:		//RCS
				logHead = "MMT (RCS)";
				break;
			default:
				throw new PduException(threadName + " invalid report type: " + reportType);
		}
	    
		// Report 큐, DB 데이터 처리 실행
		if(recvBuf != null && recvBuf.length > 0) {
		
			// save to DB
			logger.debug("dbIndex"+bgmsLog+": {}", dbIndex);
			IBFlexNIOQue rptQue = null;

			// The queue is chosen by dbIndex; with db.count=2 and index 1 it is the second queue.
			if(reportQueList.get(dbIndex) != null) {

				rptQue = reportQueList.get(dbIndex);

			}else {
				throw new  SysException("Invalid DB Index: "+dbIndex);
			}

			try {
				if(!cfCheckTime) {
					// The raw packet bytes are queued as received, not re-encoded. A failed write
					// becomes SysException before the ack.
					rptQue.putToTail(recvBuf, recvBuf.length);
				}else {
					long beforeTime2 = System.currentTimeMillis(); 
					rptQue.putToTail(recvBuf, recvBuf.length);
					
					long afterTime2 = System.currentTimeMillis();
					long secDiffTime2 = (afterTime2 - beforeTime2);
					logger.info(">>>>> rptQue putToTail Time => "+secDiffTime2+"ms"); 
				}

			} catch (Exception e) {
				throw new SysException(e);
			}


			//MT Report 로그 Address Hiding
			logger.info("{} RSLT"+bgmsLog+": {}/{}/{}/{}/{}/{}/{}/{}",
					logHead,
					pMtReportReq.getClientMsgKey().getString(true),
					pMtReportReq.getRecipientOrder(),
					pMtReportReq.getMtReportCodeIB(), 
					hidePersonalInfo(pMtReportReq.getRecipientNum().getString(true)),
					pMtReportReq.getCarrier(), 
					pMtReportReq.getDateRslt(), 
					pMtReportReq.getRsId(),
					((dbIndex > 0) ? dbIndex : 0)
					);
	
			// The ack is sent only after the queue write has succeeded.
			sendAck(reportType, strRsId, strClientMsgKey);

			// Returns 1 for each stored report.
			iCnt++;
		}
		// Pdu is null
		else {
			throw new PduException(threadName + " Pdu is null!!!");
		}

	    return iCnt;
	}



	/**
	 * 브릿지를 사용하여 메시지 전송 시 리포트 패킷을 Bridge Report 큐에 저장하는 함수
	 * @return
	 * @throws NetException
	 * @throws SysException
	 * @throws IBException
	 */
	private int SaveToBridgeReportQue()
	throws NetException, SysException, IBException {

		int iCnt = 0;
	    int reportType = -1;
	    int mmbpReportType = -1;
		String logHead      = "";
	    String strClientMsgKey = "";
	    String strRsId = "";
	    int dbIndex = -1;

	  	reportType = pMtReportReq.getReportType();
	    strClientMsgKey = StringUtil.addNull(pMtReportReq.getClientMsgKey().getString(true));
	    strRsId = pMtReportReq.getRsId();

		// The bridge path accepts only 1001 to 1003 and maps them to bridge types 0, 1 and 2;
		// hybrid and RCS types throw PduException.
		switch (reportType) {
			case 1001:		//SMT
				logHead = "SMT";
				mmbpReportType = 0;
				break;
			case 1002:		//URL
				logHead = "URL";
				mmbpReportType = 1;
				break;			
			case 1003:		//MMT
				logHead = "MMT";
				mmbpReportType = 2;
				break;
			default:
				throw new PduException(threadName + " invalid report type: " + reportType);			
		}


		// The caller routes here only when getBridgeTag is non-null.
		String bridgeTag  = pMtReportReq.getBridgeTag().getString(true);		
		EMBPduMtReportReq pMMBMtReportReq = new EMBPduMtReportReq();

		pMMBMtReportReq.setBridgeTag(bridgeTag);
		pMMBMtReportReq.setReportType(mmbpReportType);
		pMMBMtReportReq.setMtReportcode(pMtReportReq.getMtReportCodeIB());
		pMMBMtReportReq.setRecipientOrder(pMtReportReq.getRecipientOrder());
		pMMBMtReportReq.setRecipientNum(pMtReportReq.getRecipientNum().getString(true));  // 수신번호
		pMMBMtReportReq.setCarrier(pMtReportReq.getCarrier());
		pMMBMtReportReq.setRsId(pMtReportReq.getRsId());  
		pMMBMtReportReq.setDateSent(DateUtil.getCurrentDateString("yyyyMMddHHmmss"));	
		// DateRslt is treated as epoch milliseconds and formatted as yyyyMMddHHmmss, while
		// DateSent is the current time in the same format.
		pMMBMtReportReq.setDateRslt(DateUtil.convertToString(new Timestamp(pMtReportReq.getDateRslt()), "yyyyMMddHHmmss"));  
		pMMBMtReportReq.setBridgeKey(pMtReportReq.getClientMsgKey().getString(true));  

		// Unlike the plain path, the report is re-encoded as a bridge PDU before it is queued.
		ByteBuffer buf = pMMBMtReportReq.encode();
	
		if(buf != null && buf.remaining() > 0) {
			// The target queue is looked up from the bridge id of the encoded PDU, so reports can
			// go to different bridge queues.
			ebReportQue = BridgeQueFactory.getBridgeReportQueInstance(pMMBMtReportReq.getBridgeId());
			//save to DB
			try {
				ebReportQue.putToTail(buf.array(), buf.array().length);
			} catch (Exception e) {
				throw new SysException(e);
			}


			//MT Report 로그 Address Hiding
			logger.debug("bridgeTag = {}", bridgeTag);
			logger.info("{} RSLT: ({})/{}/{}/{}/{}/{}/{}/{}/{}", 				
					logHead,
					pMMBMtReportReq.getBridgeId(),
					pMtReportReq.getClientMsgKey().getString(true),					
					pMtReportReq.getRecipientOrder(),
					pMtReportReq.getMtReportCodeIB(),
					hidePersonalInfo(pMtReportReq.getRecipientNum().getString(true)),
					pMtReportReq.getCarrier(), 
					pMtReportReq.getDateRslt(), 
					pMtReportReq.getRsId(),
					((dbIndex > 0) ? dbIndex : 0)
					);

			// As in the plain path, the ack follows a successful enqueue.
			sendAck(reportType, strRsId, strClientMsgKey);
			
			iCnt++;
		}
		// Pdu is null
		else {
			throw new PduException(threadName + " Pdu is null!!!");
		}		


		return iCnt;
	}





	/**
	 * 리포트 응답을 전송하고 리포트 유형별 콜백을 처리한다.
	 * 
	 * @param reportType
	 * @param strRsId
	 * @param strClientMsgKey
	 * @return  
	 * @exception NetException
	 * @exception SysException
	 * @exception IBException
	 */
	private boolean sendAck(int reportType, String strRsId, String strClientMsgKey)
	throws NetException, SysException, IBException {

		// Code 1000 is sent back together with the report's rsId and client key.
		pMtReportRes = new IBPduMtReportRes();
		pMtReportRes.setMtResCode(1000);
		pMtReportRes.setRsId(strRsId);
		pMtReportRes.setClientMsgKey(strClientMsgKey);
		
		byte[] sendBuf = pMtReportRes.encodePacket();
		// A send failure propagates from here before any callback runs.
		netHandler.send(sendBuf);
		
		logger.debug("send report ack success"+bgmsLog);

		// 1001 and 1002 share the SMT callback, 1003 uses the MMT one, 1005 the hybrid one and
		// 1006 the RCS one, each only when enabled. Callback exceptions are logged and swallowed,
		// so the method still returns true.
		try {
			if(reportType == 1001) {
				if(callbackManager.getUseSmtCallback()) {
					// 리포트를 수신한 후에 콜백 처리
					smtCallback.doAfterReceive(
							pMtReportReq.getClientMsgKey().getString(true),
							pMtReportReq.getRecipientOrder(),
							pMtReportReq.getRecipientNum().getString(true),
							pMtReportReq.getMtReportCodeIB(),
							pMtReportReq.getCarrier(),
							pMtReportReq.getDateRslt());					
				}
			}else if(reportType == 1002) {
				if(callbackManager.getUseSmtCallback()) {
					// 리포트를 수신한 후에 콜백 처리
					smtCallback.doAfterReceive(
							pMtReportReq.getClientMsgKey().getString(true),
							pMtReportReq.getRecipientOrder(),
							pMtReportReq.getRecipientNum().getString(true),
							pMtReportReq.getMtReportCodeIB(),
							pMtReportReq.getCarrier(),
							pMtReportReq.getDateRslt());
				}			
			}else if(reportType == 1003) {
				if(callbackManager.getUseMmtCallback()) {
					// 리포트를 수신한 후에 콜백 처리
					mmtCallback.doAfterReceive(
							pMtReportReq.getClientMsgKey().getString(true),
							pMtReportReq.getRecipientOrder(),
							pMtReportReq.getRecipientNum().getString(true),
							pMtReportReq.getMtReportCodeIB(),
							pMtReportReq.getCarrier(),
							pMtReportReq.getDateRslt());					
				}
			}else if(reportType == 1005) {
				if(callbackManager.getUseHybridCallback()) {
					// 리포트를 수신한 후에 콜백 처리
					hybridCallback.doAfterReceive(
							pMtReportReq.getClientMsgKey().getString(true),
							pMtReportReq.getRecipientOrder(),
							pMtReportReq.getRecipientNum().getString(true),
							pMtReportReq.getMtReportCodeIB(),
							pMtReportReq.getCarrier(),
							pMtReportReq.getDateRslt());					
				}
			}else if(reportType == 1006) {
				if(callbackManager.getUseRCSCallback()) {
					// 리포트를 수신한 후에 콜백 처리
					rcsCallback.doAfterReceive(
							pMtReportReq.getClientMsgKey().getString(true),
							pMtReportReq.getRecipientOrder(),
							pMtReportReq.getRecipientNum().getString(true),
							pMtReportReq.getMtReportCodeIB(),
							pMtReportReq.getCarrier(),
							pMtReportReq.getDateRslt());					
				}
			}			
		} catch (Exception e) {
			logger.error("Exception occurred when processing MT Report callback doAfterReceive()"+bgmsLog, e);
		}
		// Logged even when a callback failed or none ran.
		logger.debug("MT Report callback doAfterReceive() success."+bgmsLog);  

		return true;
	}



	   

	/**
	 * Sums getSizeByAsync over all DB report queues; for example, 3 and 5 give 8, and an empty
	 * list gives 0.
	 */
	private int getQueListSizeByAsync() {
		int sum = 0;


	
		for(int i = 0; i < reportQueList.size(); i++) {
			sum = sum + reportQueList.get(i).getSizeByAsync();
		}
		return sum;
	}
}
