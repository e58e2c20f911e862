/*
 * Runs one sender worker thread that connects to a message gateway, authenticates, and then keeps
 * draining per-database SMS and MMS outbound queues, sending each queued packet and acting on the
 * gateway's result code. init builds the queue lists and network handlers, connectMMG performs
 * either the BGMS init exchange or the public-key, authority and result handshake, and run loops
 * over doProcess, sendPing and reconnects. The isConnectedMMG flag is shared by every send path:
 * any socket-level failure clears it and closes the handler, which ends run's inner loop so the
 * outer loop reconnects. Each sent message also pushes lastPing forward, so pings only go out
 * while the thread is idle. init must run before run, because the by-priority senders index the
 * queue lists that init fills.
 */
package biz.elberio.worker;

import biz.elberio.constant.BgmsConst;
import biz.elberio.controller.AtaController;
import biz.elberio.main.ATA;
import biz.elberio.net.IBNetSendHandler;
import biz.elberio.net.bgms.BgmsNetSendHandler;
import biz.elberio.worker.helper.MTFailProcessor;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBFlexNIOQue;
import ib.frame.collection.factory.AtaQueFactory;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.net.HttpUtil;
import ib.frame.util.BridgeFileKey;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.AttachFileKey;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduAttachFileInfo;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.IBPduMtFileReq;
import ib.pdu.emma.IBPduMtFileRes;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduMtSmsReq;
import ib.pdu.emma.IBPduMtSmsRes;
import ib.pdu.emma.IBPduPublicKeyRes;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Message Transfer 관련 쓰레드 : SMS, MMS
 * 
 */
public class MTSender extends IBNetThread
{
	final static Logger logger = LoggerFactory.getLogger(MTSender.class);
	
	/**
	 * One queue per database index, filled in init: entry i is the queue for database i. Priority
	 * 1 reads Slow, 2 reads Fast and 3 reads Real. The by-priority senders replace entries in
	 * place when a dequeue fails.
	 */
	private ArrayList<IBFlexNIOQue> smsMtSlowQueList =  new ArrayList<IBFlexNIOQue>();
	private ArrayList<IBFlexNIOQue> smsMtFastQueList =  new ArrayList<IBFlexNIOQue>();
	private ArrayList<IBFlexNIOQue> smsMtRealQueList =  new ArrayList<IBFlexNIOQue>();
	
	/**
	 * Same layout as the SMS lists, but for MMS queues. They are built only when useMmsMt and
	 * cfUseMmsMtQue are both on.
	 */
	private ArrayList<IBFlexNIOQue> mmsMtSlowQueList =  new ArrayList<IBFlexNIOQue>();
	private ArrayList<IBFlexNIOQue> mmsMtFastQueList =  new ArrayList<IBFlexNIOQue>();
	private ArrayList<IBFlexNIOQue> mmsMtRealQueList =  new ArrayList<IBFlexNIOQue>();
	
	/**
	 * These flags are set through the setters. init combines them with the queue config to decide
	 * which lists to build, and doProcess uses the same test to decide what to send.
	 */
	private boolean useSmsMt = false; 
	private boolean useCallback = false;
	private boolean useMmsMt = false;
	
	/**
	 * Number of queues in each list and bound of every per-database loop. It is also handed to
	 * MTFailProcessor, so it must be set before init.
	 */
	private int cfDbCount = 0;	
	
	private boolean cfUseSmsMtQue = false; 
	private boolean cfUseMmsMtQue = false; 
	/**
	 * 1 reads attachments from the local disk and 2 reads them over HTTP. Any other configured
	 * type leaves this at 0; sendAttachFile then reads no content and fails the message with E912.
	 */
	private int cfMmsMtFileType; 
	private String cfMmsMtFilePath; 	
	/**
	 * Chooses how result code 1005 is handled. When on, the message is failed through processFail;
	 * when off, it is requeued and the thread pauses.
	 */
	private boolean cfExceedFail = true;
	
	protected String sessionType = "MTS";
	
	private String ataId;
	/**
	 * Handshake PDUs are kept in fields because requestPublicKey, requestAuthority and checkResult
	 * run in that order and each reads what the previous step stored.
	 */
	private IBPduPublicKeyRes pPublicKeyRes = null;
	private IBPduAuthClientReq pAuthClientReq = null;
	private IBPduAuthClientRes pAuthClientRes = null;
	
	private IBPduMtSmsReq pMtSmsReq = null;
	private IBPduMtSmsRes pMtSmsRes = null;
	private IBPduMtMmsReq pMtMmsReq = null;
	private IBPduMtMmsRes pMtMmsRes = null;
	/**
	 * sendAttachFile reads the attachment key list and client message key from pMtMmsRes as left
	 * by the last sendMmsPacket call.
	 */
	private IBPduMtFileRes pMtFileRes = null;
	
	/**
	 * Active handler used for all traffic. run may swap the BGMS handler into it and keep the
	 * earlier one in netHandlerForOldGW, so shutdown can close each of them.
	 */
	protected IBNetSendHandler netHandler = null;
	private IBNetSendHandler netHandlerForOldGW = null;
	private IBNetSendHandler netHandlerForBgmsGW = null;
	
	/**
	 * Set by requestAuthority from the cipher wrapper or by requestInit from
	 * AtaController.skForBgms, then passed to netHandler.setCryptoInfo.
	 */
	private byte[] sk = null;
	
	/**
	 * Time of the last ping or sent message. sendPing only pings once cfPingInterval has passed
	 * since this value.
	 */
	protected long lastPing = 0;
	private long currPing = 0;
	
	private MTFailProcessor failProcessor = null;
	
	/**
	 * Suppresses the start and stop log in checkSendRestrict on its first call. It is separate
	 * from the local of the same name in run, which gates doFirstRun.
	 */
	protected boolean isFirstRun = true;
	
	/**
	 * Filled from config only when bypass.use is 1. init indexes it with the same idx as
	 * BgmsConst.msgIpPortList, so it needs at least as many entries.
	 */
	private ArrayList<String> bypassAddrListForBgms;
	private boolean cfUseBypass;
	
	private String bgmsLog = "";
	
	/** MTSender 생성자 */
	public MTSender() {
		super();
	}
	
	/** MTSender 생성자 */
	public MTSender(ThreadGroup tg, String name) {
		super(tg, name);
	}
	
	/**
	 * init reads these flags when deciding which queue lists to build, so set them before calling
	 * init.
	 */
	public void setUseSmsMt(boolean useSmsMt) {
		this.useSmsMt = useSmsMt;
	}
	
	public void setUseCallback(boolean useCallback) {
		this.useCallback = useCallback;
	}
	
	public void setUseMmsMt(boolean useMmsMt) {
		this.useMmsMt = useMmsMt;
	}	
	
	public void setDbCount(int dbCount) {
		this.cfDbCount = dbCount;
	}	

	
	/**
	 * sender class initialize and create
	 * @param ipPort
	 * @throws IBException
	 */
	@Override
	public void init(String ipPort) throws IBException {
		String[] spBgmsIpPort = null;
		int idx = -1;
		String bgmsIpPort = "";
		boolean bgmsHandlerFlag = false;
		
		// readATACF runs after super.init and before handler creation, because the bypass flag and
		// address list it loads are used just below.
		super.init(ipPort);
		
		readATACF();
		
		// The thread number is the text after the first '-' in threadName, so the name must end in
		// "-<number>". For example, "MTSender-5" with 2 gateway addresses gives idx = 5 % 2 = 1,
		// which spreads threads round-robin over the addresses.
		if(ATA.BGMS_GW_WORK) {
			//bgms g/w handler
			int threadNum  = Integer.parseInt(threadName.substring(threadName.indexOf("-")+1));
			
			idx = threadNum % (BgmsConst.msgIpPortList.size());
			bgmsIpPort = BgmsConst.msgIpPortList.get(idx);
			
			if(cfUseBypass) {
				// With bypass on, the bypass address at the same index replaces the configured
				// one.
				bgmsIpPort = bypassAddrListForBgms.get(idx); 
			} 
			spBgmsIpPort = StringUtil.split(bgmsIpPort, ":", true);
			
			// A failure here is only logged. bgmsHandlerFlag stays false, which makes a failure of
			// the old-gateway handler below fatal.
			try {
				createNetBgmsSendHandler(spBgmsIpPort[0], Integer.parseInt(spBgmsIpPort[1]));
				bgmsHandlerFlag = true;
			} catch (Exception e) {
				logger.debug("Bgms g/w handler has error.");
				logger.debug(e.getMessage(), e);
			}
		} 
		
		// An empty ipPort takes the BGMS address chosen above, so the old-gateway handler points
		// at the same host and port.
		if(ipPort.equals("")) {
			ipPort = bgmsIpPort;
		}
			
		String[] div = StringUtil.split(ipPort, ":", true);
		
		// If this fails while the BGMS handler exists, the error is tolerated and netHandler stays
		// null until run swaps the BGMS handler in.
		try {
			createNetSendHandler(div[0], Integer.parseInt(div[1]));
		} catch (NetException e) {
			if(bgmsHandlerFlag) {
				logger.debug("Old g/w handler has error. But Bgms g/w is normal.");
				logger.debug(e.getMessage(), e);
			} else {
				logger.debug("Old g/w handler has error.");
				throw new NetException(e.getMessage());
			}
		}
		  
		// Adds one queue per database index from 0 to cfDbCount-1. The Fast and Real lists are
		// filled only under their flags, and sendSmsMt only asks for priorities 2 and 3 under
		// those same flags.
		if ( (useSmsMt || useCallback)  && cfUseSmsMtQue) {
			
			for ( int i=0; i<cfDbCount; i++){
				smsMtSlowQueList.add(AtaQueFactory.getSmsMtSlowQueInstance(i));
				
				if(cfUseSmsFast){
					
					smsMtFastQueList.add(AtaQueFactory.getSmsMtFastQueInstance(i));
				}
				
				if(cfUseSmsVeryFast){
					smsMtRealQueList.add(AtaQueFactory.getSmsMtRealQueInstance(i));
				}
			}
		}
		
		if (useMmsMt && cfUseMmsMtQue) {
			
			for ( int i=0; i<cfDbCount; i++){
				mmsMtSlowQueList.add(AtaQueFactory.getMmsMtSlowQueInstance(i));
				
				if(cfUseMmsFast){
					
					mmsMtFastQueList.add(AtaQueFactory.getMmsMtFastQueInstance(i));
				}
				
				if(cfUseMmsVeryFast){
					mmsMtRealQueList.add(AtaQueFactory.getMmsMtRealQueInstance(i));
				}
			}			
		}
	
		// Created last, once cfDbCount and the bridge flag are final.
		failProcessor = new MTFailProcessor(cfDbCount, cfUseBridge);
	}
	
	/**
	 * Wraps any construction failure in NetException. init catches it and only logs it.
	 */
	private void createNetBgmsSendHandler(String ip, int port) throws NetException {
		try {
			netHandlerForBgmsGW = new BgmsNetSendHandler(ip, port);
		} catch(IOException e) {
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		} catch(Exception e) {
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		}
	}
	
	protected void createNetSendHandler(String ip, int port) throws NetException {
		try {
			// rsIP and rsPort are stored before construction so that the error messages here and
			// the log lines in checkResult and connectMMG show the target.
			rsIP = ip;
			rsPort = port;
			
			netHandler = new IBNetSendHandler(rsIP, rsPort);
		} catch(IOException e) {
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		} catch(Exception e) {
			throw new NetException(threadName + " ip, port fail ip[" + rsIP + "], port[" + rsPort + "] ");
		}
	}
	
	private void readATACF() throws IBException {
		// Each switch is on only when the value is "1". Queue use defaults to on, exceed-fail
		// defaults to on and bypass defaults to off.
		cfUseSmsMtQue = ataConf.get("que.use.smsmt", "1").equals("1"); 
		cfUseMmsMtQue = ataConf.get("que.use.mmsmt", "1").equals("1"); 
		
		cfMmsMtFilePath = StringUtil.nvl(ataConf.get("file.path.mmsmt", "./attach_file/mmsmt/"));
		String fileType = StringUtil.nvl(ataConf.get("file.type.mmsmt", "local"));
		// 1: local file, 2: http
		if (fileType.equalsIgnoreCase("local")) {
			cfMmsMtFileType = 1;
		} else if(fileType.equalsIgnoreCase("http")) {
			cfMmsMtFileType = 2;
		}
		
		cfExceedFail = ataConf.get("mtsender.exceed.fail", "1").equals("1");
		
		bypassAddrListForBgms = new ArrayList<String>();
		cfUseBypass = ataConf.get("bypass.use", "0").equals("1");
		
		if(cfUseBypass) {
				// Bypass address keys are numbered from 0. A count of 2 reads
				// bgms.bypass.m.address0 and bgms.bypass.m.address1.
				int cntForBgms = ataConf.getInt("bgms.bypass.address.cnt", 0);
		
				for (int i=0; i<cntForBgms; i++) { 
					bypassAddrListForBgms.add(ataConf.get("bgms.bypass.m.address"+i).trim()); 
				}
		}

	}
	
	/** 설정된 작업 시간에 따라 send 여부를 결정하는 method 이다. */
	protected void checkSendRestrict() {
		// Both times must be 5 characters long to use the window. Both empty means always working.
		// Any other mix, such as one empty or a wrong length, stops sending.
		if (cfWorkingStartTime.length() == 5 && cfWorkingEndTime.length() == 5) {
			// Both branches recompute the flag the same way. The previous value only decides which
			// transition to log, and nothing is logged on the first call.
			if (isWorkingTime) {
				isWorkingTime = DateUtil.isWorkingTime(cfWorkingStartTime, cfWorkingEndTime);
				if (!isWorkingTime && !isFirstRun) { 
					logger.info("Sender is terminated. WorkingTime : [{} - {}]"
							, cfWorkingStartTime, cfWorkingEndTime);
				}			
			} else {
				isWorkingTime = DateUtil.isWorkingTime(cfWorkingStartTime, cfWorkingEndTime);
				if (isWorkingTime && !isFirstRun) { 
					logger.info("Sender is started. WorkingTime : [{} - {}]"
							, cfWorkingStartTime, cfWorkingEndTime);					
				}			
			}
		} else if (cfWorkingStartTime.equals("") && cfWorkingEndTime.equals("")) {
			isWorkingTime = true; 
		} else {
			isWorkingTime = false;
		}
		isFirstRun = false;
	}
	
	/**
	 * First handshake step. It stores the response for requestAuthority and always returns true;
	 * failures surface as exceptions.
	 */
	protected boolean requestPublicKey() throws IBException {
	
		netHandler.requestPublicKey();
		logger.debug("public key request ok.");

		pPublicKeyRes = netHandler.receivePublicKey();
		logger.debug("public key response ok.");
	
		return true;
	}
	
	private boolean requestAuthority() throws IBException {
		boolean ret = false;
		
		// The string bound for signing is cfAuthId, random value and server time joined by '_'.
		// For example, id "abc", random 17 and time 100 give "abc_17_100".
		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime = pPublicKeyRes.getServerTime();
		
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time : {}", serverTime);
		logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));

		// CI || RV || ST 를 public key로 binding
		String strCI_RV_ST = cfAuthId + "_" + Integer.toString(randomValue)	+ "_" + Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, AtaController.auCryptoKeySize);
		
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		// The key from the envelope is installed on the handler before the auth request is built
		// and sent.
		sk = cipherWrapper.getSK();
	
		netHandler.setCryptoInfo(sk, AtaController.auCryptoMethod);
		
		logger.debug("plain sk[{}]", sk.length);
		// 생성된 대칭키의 암호화 값
		byte[] encSK = cipherWrapper.getEncSK();

		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();
				
		// Besides the key, the request carries the encrypted key, client id, signed string, crypto
		// method and key size, session type and gateway charset.
		pAuthClientReq = new IBPduAuthClientReq(sk);
		pAuthClientReq.setSymmetricalKey(encSK);
		pAuthClientReq.setClientId(cfAuthId);
		pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		pAuthClientReq.setCryptoMethod((short) AtaController.auCryptoMethod);
		pAuthClientReq.setCryptoKeySize((short) AtaController.auCryptoKeySize);
		
		pAuthClientReq.setSessionType(sessionType);
		pAuthClientReq.setPduVersion("1.48");
		pAuthClientReq.setEmmaVersion("Version 3.3.2");
		pAuthClientReq.setSessionCharset(cfGwCharset);
		
		netHandler.setPAuthClientReq(pAuthClientReq);
		netHandler.sendAuth();
		logger.debug("auth_client_req send ok.");

		// The response is kept inside the handler, and checkResult reads it back with
		// getPAuthClientRes.
		netHandler.receiveAuth();
		logger.debug("auth_client_res receive ok.");
		ret = true;

		return ret;
	}

	private boolean checkResult() throws IBException {
		boolean ret = false;

		pAuthClientRes = netHandler.getPAuthClientRes();

        int iResCode = pAuthClientRes.getAuthClientRes();
        // Only 1000 returns true. Every other code throws SysException, which connectMMG counts as
        // a failed try.
        switch (iResCode) {
			case 1000:
				logger.info("immg server[{}][{}] connection is established, code: {}", rsIP, rsPort, iResCode);
				ret = true;
				break;

			case 1001:
				throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[no id], code: " + iResCode);

			case 1002:
				throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[auth fail], code: " + iResCode);

			case 1003:
				throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[server fail], code: " + iResCode);

			default:
				throw new SysException("immg server[" + rsIP + "][" + rsPort + "] connection is fail[etc fail], code: " + iResCode);
		}

		return ret;
	}
	
	/** 
	 * Takes care of connection the IB Gateway. 
	 * The connections will either be Old G/W or BGMS G/W.
	 * The BGMS G/W gets the priority.
	 */
	public boolean connectMMG() {
		boolean ret = false;

		// rsCurRetryCount is reset to 0 only on success, so failures from an earlier call still
		// count here. Exhausting it sets the global shutdown flag.
		while (rsCurRetryCount < cfMmgpMaxRetryCnt) {
			logger.info("immg server connect try count current[{}], max[{}]", (rsCurRetryCount + 1), cfMmgpMaxRetryCnt);
			
			try {
				// On shutdown, every handler is closed and the method reports failure without
				// trying further.
				if (ATA.isShutdown) {
					this.shutdown();
					return false;
				} 
				
				if ( !isConnectedMMG ) {
					// Connects only when not yet connected. Every failed try closes the socket in
					// finally, so each retry opens a fresh connection.
					isConnectedMMG = netHandler.connect(30000);
				}	
				
				logger.debug("immg server connect success.");
				
				// The handler type picks the handshake: BGMS uses requestInit, and any other
				// handler runs the public-key, authority and result steps.
				if(netHandler instanceof BgmsNetSendHandler) {
					if (requestInit()) {
                        ret = true;
                        rsCurRetryCount = 0;
                        break;  
					}
					 
				} else {			
					requestPublicKey();
					requestAuthority();
					ret = checkResult();
					if (ret) {
						rsCurRetryCount = 0;
						break;
					}	
				}						
			
				// Reached when requestInit returns false. That counts as a failed try without the
				// retry sleep that the exception paths take.
				rsCurRetryCount++;
			} catch (NetException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("NetException occurred when processing connect IB G/W", e); 
				ThreadUtil.sleep(cfRetryInterval);
			} catch(PduException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("PduException occurred when processing connect IB G/W", e);
				ThreadUtil.sleep(cfRetryInterval);
			} catch (SysException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("SysException occurred when processing connect IB G/W", e);
				ThreadUtil.sleep(cfRetryInterval);
			} catch (IBException e) {
				rsCurRetryCount++;
				ret = false;
				logger.error("IBException occurred when processing connect IB G/W", e); 
				ThreadUtil.sleep(cfRetryInterval);
			} finally {
			
				// Any unsuccessful try clears the connected flag and closes the socket, whether it
				// returned false or threw.
				if (!ret) {
					isConnectedMMG = false;
					netHandler.close();
				}
			}
		}

		if (!ret) {
			logger.error("connect to the immg server fails, The Emma will be terminated immediately."); 
			
			// run checks this flag at the top of both of its loops, so the thread stops.
			ATA.isShutdown = true;
		}
		
		return ret;
	}	
	
	private boolean requestInit() throws IBException {
		boolean ret = false;
		// Uses the key in AtaController.skForBgms instead of a key exchange. The cast is valid
		// because connectMMG only calls this when netHandler is a BgmsNetSendHandler.
		sk = AtaController.skForBgms;
		netHandler.setCryptoInfo(sk, AtaController.auCryptoMethod);
		logger.debug("plain sk[{}]", sk.length);
		BgmsNetSendHandler tempNetHandler = (BgmsNetSendHandler)netHandler;
		
		tempNetHandler.sendInit();
		ret = tempNetHandler.receiveInit();

		return ret;
	}
	
	/**
	 * After run's swap, netHandler refers to the same object as netHandlerForBgmsGW.
	 */
	public void shutdown() {
		if (netHandler != null)
			netHandler.close();
		if (netHandlerForBgmsGW != null)
			netHandlerForBgmsGW.close();
		if (netHandlerForOldGW != null)
			netHandlerForOldGW.close();
		logger.info("showdown is ok.");
	}
	
	/**
	 * ib message gateway에 접속하여 Message를 전송한다.
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		int iCnt = 0;
		// This local shadows the field. It makes doFirstRun run once per run call, not once per
		// reconnect.
		boolean isFirstRun = true;
		int connectMMGTryCnt = 0;

		logger.debug("running normally...");
		
		//BGMS GW is first priority. 
		if(ATA.BGMS_GW_WORK && netHandlerForBgmsGW != null) {
			netHandlerForOldGW = netHandler;
			netHandler = netHandlerForBgmsGW;
		}
		
		while (!this.isInterrupted()) {
			// 작업스레드의 마지막 작업 시간을 갱신한다
			refresLasthWorkTime();
			
			if (ATA.isShutdown) {
				logger.info("shutdown now...");
				break;
			}
			
			if (!isConnectedMMG) {

				if(!connectMMG()) {
					logger.info("disconnected NET...");
					break;
				}
			}

			// Resetting after each connect makes the first ping wait a full interval.
			lastPing = System.currentTimeMillis();

			while (isConnectedMMG) {
				refresLasthWorkTime();
				if (ATA.isShutdown) {
					logger.info("shutdown now...");
					break;
				}

				// iCnt stays 0 outside working hours, so an out-of-hours thread pings just like an
				// idle one.
				iCnt = 0;
				
				checkSendRestrict();
				
				if(isFirstRun) {
					doFirstRun();
					isFirstRun = false;
				}
				
				if(isWorkingTime) {
					iCnt = doProcess();
				}
				
				if (iCnt == 0) {
					// Pings only when nothing was sent. A failed ping ends this inner loop, and
					// the outer loop reconnects through connectMMG.
					if (!sendPing()) {
						// ping 실패: 소켓 닫고 새로 붙어야 한다.
						isConnectedMMG = false;
						netHandler.close();
					}
				}

				// The thread sleeps only when nothing was sent, so a busy thread polls again
				// immediately.
				if (iCnt <= 0)
					ThreadUtil.sleep(cfQuePollInterval);
			}

		}
	}
	
	/**
	 * Hook called once, on the first pass of run's inner loop; empty here.
	 */
	protected void doFirstRun() { 
	}
	
	/**
	 * Returns the number of messages handled in this pass. The conditions match init's, so only
	 * built lists are read.
	 */
	protected int doProcess() {
		int iCnt = 0;

		if ( (useSmsMt || useCallback) && cfUseSmsMtQue){
			iCnt = sendSmsMt();	
		}

		if(useMmsMt && cfUseMmsMtQue) {
			iCnt += sendMmsMt();
		}
		
		return iCnt;
	}
	
	//send ping packet and receive packet
	private boolean sendPing() {
		boolean ret = false;
		
		try {
			currPing = System.currentTimeMillis();

			// Returns true without network traffic while the interval has not passed. For example,
			// with cfPingInterval 30000 and lastPing 10000 earlier, no ping is sent. After a real
			// ping, lastPing is updated even when the ping fails.
			if ( (currPing - lastPing) >= cfPingInterval ) { 
				ret = netHandler.ping();
				if ( ret )
					logger.debug("immg ping alived...");
					
				lastPing = System.currentTimeMillis();	
			}
			else {				
				ret = true;
			}
		} 
		catch (NetException e) {
			ret = false;
			logger.error("NetException occurred when processing ping", e);
		}

		return ret;
	}
	
	
	/**
	 * Sends very-fast, then fast, then normal messages. Each pass is one sendSmsMtByPrority call,
	 * which takes at most one message from each database queue and counts only messages finished
	 * with a true result. A level stops at its first pass that finishes nothing.
	 */
	public int sendSmsMt() {
		
		int prcVFCnt = 0;
		int prcFCnt = 0;
		int prcNCnt = 0;
		int totalPrcCnt = 0;
		
		if (cfUseSmsVeryFast) {

			// 999999 이면 처리량이 0이 될때까지 처리한다.
			if (cfSmsVeryFastCnt == 999999) {
				for (int i = 0; ; i++) {
					prcVFCnt = sendSmsMtByPrority(3);
					totalPrcCnt += prcVFCnt;
					if (prcVFCnt == 0) break;
				}
			}
			else {
				for (int i = 0; i < cfSmsVeryFastCnt; i++) {
					prcVFCnt = sendSmsMtByPrority(3);
					totalPrcCnt += prcVFCnt;
					if (prcVFCnt == 0) break;
				}
			}
		}
		 
		// Runs up to cfSmsFastCnt+1 passes; for example, a count of 2 allows 3 passes. With fast
		// off, prcFCnt stays 0 and the loop stops after one pass.
		for (int i = 0; i <= cfSmsFastCnt; i++) {
			
			if (cfUseSmsFast) {
				prcFCnt = sendSmsMtByPrority(2);
			}
			
			totalPrcCnt += prcFCnt;
			if (prcFCnt == 0) break;
		}
		 
		// Normal messages get up to cfSmsNormalCnt+1 passes, stopping at the first empty pass.
		for (int i = 0; i <= cfSmsNormalCnt; i++) {
			
			prcNCnt = sendSmsMtByPrority(1);
			
			totalPrcCnt += prcNCnt;
			if (prcNCnt == 0) break;
		}
		
		return totalPrcCnt;
	}
	
	
	/**
	 * Same pass structure as sendSmsMt, applied to the MMS queue lists and their counts.
	 */
	public int sendMmsMt() {
		
		int prcVFCnt = 0;
		int prcFCnt = 0;
		int prcNCnt = 0;
		int totalPrcCnt = 0;
		
		if (cfUseMmsVeryFast) {

			// 999999 이면 처리량이 0이 될때까지 처리한다.
			if (cfMmsVeryFastCnt == 999999) {
				for (int i = 0; ; i++) {					
					prcVFCnt = sendMmsMtByPrority(3);					
					totalPrcCnt += prcVFCnt;
					if (prcVFCnt == 0) break;
				}
			}
			else {
				for (int i = 0; i < cfMmsVeryFastCnt; i++) {					
					prcVFCnt = sendMmsMtByPrority(3);					
					totalPrcCnt += prcVFCnt;
					if (prcVFCnt == 0) break;
				}
			}
			
		}
		
		for (int i = 0; i <= cfMmsFastCnt; i++) {
			
			if (cfUseMmsFast) {
				prcFCnt = sendMmsMtByPrority(2);
			}
			
			totalPrcCnt += prcFCnt;
			if (prcFCnt == 0) break;
		}
		 
		for (int i = 0; i <= cfMmsNormalCnt; i++) {
			
			prcNCnt = sendMmsMtByPrority(1);
			
			totalPrcCnt += prcNCnt;
			if (prcNCnt == 0) break;
		}
		
		return totalPrcCnt;
		
	}
	
	// priority - 1: normal, 2: fast, 3: very fast
	private int sendSmsMtByPrority(int priority) {
		int iCnt = 0;

		boolean ret = false;
		byte[] sendBuf = null;
		
		IBFlexNIOQue sendQue = null;

		for (int i = 0; i < cfDbCount; i++) {

			switch(priority) {
			case 3:
				sendQue=smsMtRealQueList.get(i);
				break;
			case 2:
				sendQue=smsMtFastQueList.get(i);
				break;
			case 1:
				sendQue=smsMtSlowQueList.get(i);
				break;
			default:
				sendQue=smsMtSlowQueList.get(i);
				break;
		    }

			try {				 
					sendBuf = sendQue.getFromHead(0);
					// A null buffer means this queue had nothing to send.
					if (sendBuf != null) {
						ret = sendSmsPacket(sendBuf,sendQue);
						if (ret)
							iCnt++;
						// lastPing moves even when the send returned false.
						lastPing = System.currentTimeMillis(); // 메세지 송신을 했으므로 ping 시점을 연기한다.
					}
			} catch (SysException e) {
				
				// On a dequeue failure, the queue for this index is rebuilt from the factory and
				// stored at the same position. A fault record is then queued, the thread waits
				// cfRetryInterval and the head is read once more.
				logger.error("SysException occurred when deque from queue.", e); 
				
				try 
				{
					if(priority == 3) {
						sendQue = AtaQueFactory.getSmsMtRealQueInstance(i);
						smsMtRealQueList.remove(i);
						smsMtRealQueList.add(i,sendQue);
						sendQue=smsMtRealQueList.get(i);
						
					} else if(priority == 2) {
						
						sendQue = AtaQueFactory.getSmsMtFastQueInstance(i);
						smsMtFastQueList.remove(i);
						smsMtFastQueList.add(i,sendQue);
						sendQue=smsMtFastQueList.get(i);
						
					} else if(priority == 1) {
						
						sendQue = AtaQueFactory.getSmsMtSlowQueInstance(i);
						smsMtSlowQueList.remove(i);
						smsMtSlowQueList.add(i,sendQue);
						sendQue=smsMtSlowQueList.get(i);
						
					}
		
					FaultDelayed fd = new FaultDelayed(10002, priority, sendQue.getQueName());
					faultQue.add(fd);
					
					// 큐재생성으로 예외처리 후, 데이터가 있을 수 있으므로 다시 읽어서 처리한다.
					ThreadUtil.sleep(cfRetryInterval);
					
					try
					{
						sendBuf = sendQue.getFromHeadInspector(0);
					}
					catch(SysException se)
					{
						logger.error("SysException occurred when get queue instance", e); 
					}	
					
					if (sendBuf != null) {
						ret = sendSmsPacket(sendBuf,sendQue);
						if (ret)
							iCnt++;
						lastPing = System.currentTimeMillis(); // 메세지 송신을 했으므로 ping 시점을 연기한다.
					}			
			
				} catch (SysException ee) {
					logger.error("SysException occurred when get queue instance", ee); 
				}
			} finally {
				if(sendBuf != null) {
					// Clearing the buffer here means a throwing retry read in the next iteration
					// sees null, so a buffer from another queue is never resent.
					sendBuf = null;
				}
			}
		}

		return iCnt;
	}

	// priority - 1: normal, 2: fast, 3: very fast
	private int sendMmsMtByPrority(int priority) {
		int iCnt = 0;
		
		boolean ret = false;
		byte[] sendBuf = null;
		
		IBFlexNIOQue sendQue = null;
		
		for (int i = 0; i < cfDbCount; i++) {

			switch(priority) {
			case 3:
				sendQue=mmsMtRealQueList.get(i);
				break;
			case 2:
				sendQue=mmsMtFastQueList.get(i);
				break;
			case 1:
				sendQue=mmsMtSlowQueList.get(i);
				break;
			default:
				sendQue=mmsMtSlowQueList.get(i);
				break;
		    }
			try {
				 
				sendBuf = sendQue.getFromHead(0);
				if (sendBuf != null) {
					ret = sendMmsPacket(sendBuf,sendQue);
					if (ret)
						iCnt++;
					
					lastPing = System.currentTimeMillis(); // 메세지 송신을 했으므로 ping 시점을 연기한다.
				}
				 
			} catch (Exception e) {
				
				logger.error("Exception occurred when deque from queue.", e); 
				
				try 
				{ 
					if(priority == 3) {
						
						sendQue = AtaQueFactory.getMmsMtRealQueInstance(i);
						
						mmsMtRealQueList.remove(i);
						mmsMtRealQueList.add(i,sendQue);
						sendQue=mmsMtRealQueList.get(i);
						
					} else if(priority == 2) {
						
						sendQue = AtaQueFactory.getMmsMtFastQueInstance(i);
						
						mmsMtFastQueList.remove(i);
						mmsMtFastQueList.add(i,sendQue);
						sendQue=mmsMtFastQueList.get(i);
						
					} else {
						sendQue = AtaQueFactory.getMmsMtSlowQueInstance(i);
						mmsMtSlowQueList.remove(i);
						mmsMtSlowQueList.add(i,sendQue);
						sendQue=mmsMtSlowQueList.get(i);
					}
					
					FaultDelayed fd = new FaultDelayed(10002, priority, sendQue.getQueName());
					faultQue.add(fd);
					
					// 큐재생성으로 예외처리 후, 데이터가 있을 수 있으므로 다시 읽어서 처리한다.
					ThreadUtil.sleep(cfRetryInterval);
					
					try
					{
						sendBuf = sendQue.getFromHeadInspector(0);
					}
					catch(SysException se)
					{
						logger.error("SysException occurred when get queue instance", se); 
					}
				 
					if (sendBuf != null){
						ret = sendMmsPacket(sendBuf,sendQue);
						if (ret)
							iCnt++;
						
						lastPing = System.currentTimeMillis(); // 메세지 송신을 했으므로 ping 시점을 연기한다.
					}
			
				} catch (SysException ee) {
					logger.error("SysException occurred when get queue instance", e); 
				}
			} finally {
				if(sendBuf != null) {
					sendBuf = null;
				}
			}
		}
		
		return iCnt;
	}
	
	/**
	 * Returns true when the message is finished, whether sent or handed to the fail processor.
	 * Returns false when it went back to the queue or the connection dropped.
	 */
	private boolean sendSmsPacket(byte[] data, IBFlexNIOQue smsmtQue) {
		boolean ret = false;
		int iResCode = 0;
		
		String strRsId = null;
		String strClientMsgKey = null;
		
		try {
			// A false return from send means the socket is unusable: the connection is dropped and
			// the buffer, already taken from the queue, is put back.
			ret = netHandler.send(data);
			if ( !ret ) {
				logger.error("sms queue packet send fail.");
				
				isConnectedMMG = false;
				netHandler.close();
				smsmtQue.putToTail(data, data.length);
				return false;
			}
			
			// Reads the response, which the handler exposes through getPMtSmsRes.
			netHandler.receive();
			
			pMtSmsRes = netHandler.getPMtSmsRes();
			iResCode = pMtSmsRes.getMtResCode();
			strRsId = pMtSmsRes.getRsId();
			strClientMsgKey = pMtSmsRes.getClientMsgKey();	
			
			logger.info("SMT SEND: {}/{}/{}", strClientMsgKey, iResCode, strRsId);
			
			try {
				// Callback errors are only logged, so they cannot change the requeue or fail
				// decision below.
				if(callbackManager.getUseSmtCallback()) {
					smtCallback.doAfterSend(strClientMsgKey, Integer.toString(iResCode));
				}
			} catch (Exception e) {
				logger.error("callback doAfterSend fail", e); 
			}
		
			switch (iResCode) {
				case 1000:
					ret = true;
					break;
				case 1001:
					// Code 1001 puts the message back at the queue tail and pauses with
					// ThreadUtil.sleep(30000L) before continuing.
					smsmtQue.putToTail(data, data.length);
					ThreadUtil.sleep(30000L);
					ret = false;
					break;
					
				case 1005:
					if(cfExceedFail) {
						processFail(data, IBPdu.MT_SMS_RES, Integer.toString(iResCode), strRsId);
						ret = true;
					} else {
						smsmtQue.putToTail(data, data.length);
						ThreadUtil.sleep(30000L);
						ret = false;
					}
					break;
								
				default:
					// Every code other than 1000, 1001 and 1005 goes to the fail processor and
					// counts as handled.
					processFail(data, IBPdu.MT_SMS_RES, Integer.toString(iResCode), strRsId);
					ret = true;
					break;
				}
		} catch(NetException e) {
			// 메시지 송신시 서버와의 소켓 상태가 비정상이다. 소켓을 다시 연결해서 데이터를 큐에 다시 넣어야 한다.
			isConnectedMMG = false;
			netHandler.close();
			
			// During shutdown, the logging is skipped but the message is still requeued.
			if ( !ATA.isShutdown ) {
				logger.error("NetException occurred when sending sms packet", e);			

				logger.error("queue put again={}, fail buffer[{}]: {}"
						, "send_smsmt"
						, data.length
						, ByteUtil.byteToHex(data));
			}

			// Makes up to three putToTail attempts. A SysException on the first two waits briefly
			// first, another exception retries at once, and after the third failure the message is
			// not requeued.
			if (data != null) {
				int retry = 0;
				do {
					retry++;
					try {
						smsmtQue.putToTail(data, data.length);
						break;
					} catch (SysException e1) {
						if (retry >= 3) {
							logger.error("Can't enque message while smsmtQue.");
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(10);
						}
					} catch (Exception e1) {

					}
				} while (retry < 3);
			}
			ret = false;			
		} catch (Exception e) {
			// Unlike the NetException path, the connection is left open here; only the message is
			// requeued.
			if ( !ATA.isShutdown ) {
				logger.error("Exception occurred when sending sms packet", e);			

				logger.error("queue put again {}, fail buffer[{}]: {}"
						, "send_smsmt" , data.length, ByteUtil.byteToHex(data));
			}

			if (data != null) {
				
				int retry = 0;
				do {
					retry++;
					try {
						smsmtQue.putToTail(data, data.length);
						break;
					} catch (SysException e1) {
						if (retry >= 3) {
							logger.error("Can't enque message while smsmtQue.");
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(10);
						}
					} catch (Exception e1) {

					}
				} while (retry < 3);
			}
			ret = false;				
		}

		return ret;
	}

	/**
	 * Sends an MMS packet and decodes its own request to get the message type and client key.
	 * Types 3001, 3002 and 3004 are tagged HYBRID_MT and use the hybrid callback; 4001 to 4005 are
	 * tagged RCS. Codes 1006 and 1008 continue with sendAttachFile.
	 */
	private boolean sendMmsPacket(byte[] data, IBFlexNIOQue mmsmtQue) {
		boolean ret = false;
		int iResCode = 0;
		int pduType;
		
		String strRsId = null;
		String strClientMsgKey = null;
		
		try {
			ret = netHandler.send(data);
			
			IBPduMtMmsReq temp_msgReq = getIbPduMmsReq(data);
			
			int msgType = temp_msgReq.getMsgType().getShort();
			
			strClientMsgKey = temp_msgReq.getClientMsgKey().getString(true);
			
			String logHead = "";
			
			if(msgType == 3001 || msgType == 3002 || msgType == 3004) {
				logHead = "(HYBRID_MT)";
			} 
			
			if(msgType == 4001 || msgType == 4002 || msgType == 4003 || msgType == 4004 || msgType == 4005) {
				logHead = "(RCS)";
			} 
			
			// A false send drops the connection and requeues the message with up to three
			// attempts.
			if ( !ret ) {
				logger.error("mms queue packet send fail.");
				
				isConnectedMMG = false;
				netHandler.close();
				requeMmsMtToMaxRetryCount(data, mmsmtQue);
				return false;
			}
			
			logger.debug("mms packet send success.");
			
			netHandler.receive();
			
			logger.debug("mms packet receive success.");
			
			pduType = netHandler.getPduType();

			// The response may be an MMS or a file response. For any other PDU type, iResCode
			// stays 0 and the default branch passes it to processFail.
			switch (pduType) {
				case IBPdu.MT_MMS_RES:
					pMtMmsRes = netHandler.getPMtMmsRes();
					iResCode = pMtMmsRes.getMtResCode();	
					strRsId = pMtMmsRes.getRsId();	
					strClientMsgKey = pMtMmsRes.getClientMsgKey();	
					break;
				case IBPdu.MT_FILE_RES:
					pMtFileRes = netHandler.getPMtFileRes();
					iResCode = pMtFileRes.getMtResCode();	
					strRsId = pMtFileRes.getRsId();	
					strClientMsgKey = pMtFileRes.getClientMsgKey();		
					break;
			}
			
			logger.info("MMT SEND {}: {}/{}/{}", logHead, strClientMsgKey, iResCode, strRsId);
		
			try {
				if(msgType == 3001 || msgType == 3002 || msgType == 3004) {
					if(callbackManager.getUseHybridCallback()) {
						hybridCallback.doAfterSend(strClientMsgKey, Integer.toString(iResCode));
					}
				} else {  //all mms mt
					if(callbackManager.getUseMmtCallback()) {
						mmtCallback.doAfterSend(strClientMsgKey, Integer.toString(iResCode));
					}					
				}
			} catch (Exception e) {
				logger.error("Exception occurred when processing MMS MT callback doAfterSend()", e); 
			}
		
			switch (iResCode) {
				case 1000: 
						ret = true;
						break;
	
				case 1001: 
					mmsmtQue.putToTail(data, data.length);
					ThreadUtil.sleep(30000L); 
					ret = false;
					break;
					
				case 1005:
					if(cfExceedFail) {
						processFail(data, pduType, Integer.toString(iResCode), strRsId);
						ret = true;
					} else {
						mmsmtQue.putToTail(data, data.length);
						ThreadUtil.sleep(30000L);
						ret = false;
					}
					break;
					
				// Both codes send the attachments. sendAttachFile's own result is ignored, and the
				// message counts as handled.
				case 1006:		 
				case 1008:
					// 첨부파일 전송
					sendAttachFile(data, IBPdu.MT_MMS_RES, strRsId, mmsmtQue);
					ret = true;
					break;
								
				default:
					processFail(data, pduType, Integer.toString(iResCode), strRsId);
					ret = true;
					break;
				}
		} catch(NetException e) {
			// Same handling as the SMS path: drop the connection and requeue the message with up
			// to three attempts.
			isConnectedMMG = false;
			netHandler.close();

			if ( !ATA.isShutdown ) {
				logger.error(String.format("NetException occurred when sending mms packet - %s", strClientMsgKey), e);

				logger.error("queue put again {}, fail buffer[{}]: {}"
				, "send_mmsmt" , data.length, ByteUtil.byteToHex(data));
			}

			if (data != null) {
				int retry = 0;
				do {
					retry++;
					try {
						mmsmtQue.putToTail(data, data.length);
						break;
					} catch (SysException e1) {
						if (retry >= 3) {
							logger.error("Can't enque message while mmsmtQue.");
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(10);
						}
					} catch (Exception e1) {

					}
				} while (retry < 3);
			}
			ret = false;
		} catch (Exception e) {
			if ( !ATA.isShutdown ) {
				logger.error(String.format("Exception occurred when sending mms packet - %s", strClientMsgKey), e);

				logger.error("queue put again {}, fail buffer[{}]: {}"
				, "send_mmsmt" , data.length, ByteUtil.byteToHex(data));
			}

			if (data != null) {
				int retry = 0;
				do {
					retry++;
					try {
						mmsmtQue.putToTail(data, data.length);
						break;
					} catch (SysException e1) {
						if (retry >= 3) {
							logger.error("Can't enque message while mmsmtQue.");
						} else {
							logger.warn("message enque failed.");
							ThreadUtil.sleepWithInterrupt(10);
						}
					} catch (Exception e1) {

					}
				} while (retry < 3);
			}
			ret = false;				
		}
		return ret;
	}

	/**
	 * The buffer holds the PDU type as an int at offset 1, the size at offset 5 and the body from
	 * offset 9; byte 0 is not read. For example, a 100-byte buffer gives a 91-byte body.
	 * processFail uses the same layout.
	 */
	private IBPduMtMmsReq getIbPduMmsReq(byte[] data) throws PduException {
		
		int pduType = ByteUtil.getInt(data, 1);
		int pduSize = ByteUtil.getInt(data, 5);

		IBPduMtMmsReq msgReq = new IBPduMtMmsReq();

		msgReq.setHeader(pduType, pduSize);
		msgReq.setBodyBuf(data, 9, data.length - 9);
		msgReq.decodePacket();
		
		return msgReq;
	}
	
	/**
	 * Loads every attachment named in pMtMmsRes into one file request, sends it and reads the file
	 * response. The first unreadable or badly named file stops the loop; the message is then
	 * failed with the error code and the connection dropped.
	 */
	private boolean sendAttachFile(byte[] data, int pduType, String strRsId, IBFlexNIOQue mmsmtQue) {
		boolean ret = true;
		String retCode = "E999";
		byte[] content = null;
		String fileKey = null;
		String filePath = null;
		String fileName = null;
		String[] token;
		String subFileKey = null;
		int fileCarrier = -1;
		int idx = -1;
		AttachFileKey afk = null;
		Vector<AttachFileKey>  attachFileKeyList = null;
		BridgeFileKey brFileKey;
			
		try {
			attachFileKeyList = pMtMmsRes.getAttachFileKeyList();
			IBPduMtFileReq mtFileReq = new IBPduMtFileReq();

			for (int i = 0; i < attachFileKeyList.size(); i++) {
				
				try {
					content = null;
					
					afk = attachFileKeyList.elementAt(i);
					fileKey = afk.getAttachFileKey();
					fileCarrier = afk.getCarrier();

					// If the text before the first '_' is all digits, the rest is split on '@'
					// into path and name, with each '?' in the path turned into '/'. For example,
					// "12_a?b?@x.jpg" gives path "a/b/" and name "x.jpg". A key without '_' throws
					// here and ends as E912.
					idx = fileKey.indexOf('_');
					String strStartWith = fileKey.substring(0,idx);
					if(strStartWith.matches("[0-9]+")) {
						subFileKey = fileKey.substring(idx+1);
						logger.debug("subFileKey: {}", subFileKey);
						
						token = StringUtil.split(subFileKey, "@", true);
						
						filePath = token[0];
						filePath = StringUtil.replace(filePath, "?", "/");
						fileName = token[1];						
					} else {
						brFileKey = new BridgeFileKey(fileKey);
						filePath = brFileKey.getSubpath(); 
						fileName = brFileKey.getSavingFileName();
					}
						
						logger.debug("cfMmsMtFilePath: {}", cfMmsMtFilePath);
						logger.debug("filePath: {}", filePath);
						logger.debug("fileName: {}", fileName);
						
						// Local paths go through getLocalAttachPath. HTTP simply concatenates
						// base, path and name.
						if (cfMmsMtFileType == 1) {
							content = FileUtil.fileToBytes(getLocalAttachPath(cfMmsMtFilePath, filePath, fileName));
						} else if (cfMmsMtFileType == 2) {
							try {
								content = HttpUtil.fileToBytes(cfMmsMtFilePath + filePath + fileName);
							} catch (Exception e) {
								throw new IBException(e.getMessage(), e);
							}
						}
						
						if (content != null)
							logger.trace("file content: {}", content.length);
				} catch(Exception e) {
					logger.info("IBException fileKey={}",fileKey);
					logger.info("IBException base_path={}, sub_path={}, file={} "
							,cfMmsMtFilePath, filePath, fileName);
					
					logger.error("IBException occurred when getting attach file", e); 
				}

				// A missing or empty file gives E912. A name without a dot, or ending in one,
				// gives E911: "photo" has no dot, and "photo." gives 6-5-1 = 0.
				if (content == null || content.length < 1) {
					logger.info("RSLT_ERR_FILE_NOT_EXIST, File information={}"
								, cfMmsMtFilePath + filePath + fileName);
					
					retCode = "E912";
					ret = false;
					break;
				}  				
				else if ( (content != null) && (content.length < 1)) { 
					logger.info("RSLT_ERR_FILE_SIZE_ZERO, File information={}"
							, cfMmsMtFilePath + filePath + fileName);
					
					retCode = "E913";
					ret = false;
					break;
				}
				else if (fileName.lastIndexOf(".") < 0 || ((fileName.length()-fileName.lastIndexOf( ".")-1) == 0)) {
					logger.info("RSLT_ERR_FILE_NO_EXTENSION, File information={}"
							, cfMmsMtFilePath + filePath + fileName);
					
					retCode = "E911";
					ret = false;
					break;
				}

				int fileSize = content.length;
				IBPduAttachFileInfo info = new IBPduAttachFileInfo();

				info.setAttachFileCarrier(fileCarrier);
				info.setAttachFileKey(StringUtil.addNull(fileKey));
				info.setAttachFileName(StringUtil.addNull(fileName));
				info.setAttachFileSize(fileSize);
				info.setAttachFileContent(content);

				mtFileReq.addAttachFileInfo(info);
			}// end of for
			
			logger.debug("attach file make ok.");

			// Sends all files as one request and waits for its response. Code 1008 requeues the
			// original MMS for another attempt; other codes are only logged.
			if (ret) {
				mtFileReq.setClientMsgKey(StringUtil.addNull(pMtMmsRes.getClientMsgKey()));
				logger.debug("clientMsgkey: {}", pMtMmsRes.getClientMsgKey());
				
				byte[] sendBuf = mtFileReq.encodePacket();
				
				netHandler.send(sendBuf, false);
				logger.debug("attach file send ok.");
				
				netHandler.receive();
				pMtFileRes = netHandler.getPMtFileRes();
				int iResCode = pMtFileRes.getMtResCode();
			
				logger.info("ATTACH FILE SEND ret={}, ck={}, file_count={}"
						, iResCode, mtFileReq.getClientMsgKey().getString(true), mtFileReq.getAttachFileInfoSize());
				
				
				if(iResCode == 1008) {
					logger.error("ATTACH FILE SAVE FAIL : ck={}, file_count={}"
							, mtFileReq.getClientMsgKey().getString(true), mtFileReq.getAttachFileInfoSize()); 
					requeMmsMtToMaxRetryCount(data, mmsmtQue);
				}
				
				return true;
			} else {
				logger.info("attach file send fail, clientMsgkey: {}, code: {}", pMtMmsRes.getClientMsgKey(), retCode);
				processFail(data, pduType, retCode, strRsId);
				
				//실패 이후에 connection 을 끊어야 한다.
				isConnectedMMG = false;
				netHandler.close();				
			}
			
			return true;
		} catch(NetException e) {
			if ( !ATA.isShutdown ) {
				logger.error("NetException occurred when sending attach file", e);
			}
			
			// 망에 변동사항이 있다
			isConnectedMMG = false;
			netHandler.close();		
			
			requeMmsMtToMaxRetryCount(data, mmsmtQue);
		} catch (PduException e) {
			if ( !ATA.isShutdown ) {
				logger.error("PduException occurred when sending attach file", e);
				logger.error("attach file send fail by PduException, clientMsgkey: {}, code: {}", pMtMmsRes.getClientMsgKey(), retCode);
				try {
					processFail(data, pduType, retCode, strRsId);
				} catch (IBException e1) {
					logger.error("IBException occurred when processing Failure ", e1);
				}
				
				isConnectedMMG = false;
				netHandler.close();	
			}
			

		} catch (IBException e) {
			if ( !ATA.isShutdown ) {
				logger.error("IBException occurred when sending attach file", e);
			}
			
			requeMmsMtToMaxRetryCount(data, mmsmtQue);
		}
		return false;
	}
	
	/**
	 * Both paths are made absolute and normalized, and the target must stay under the base
	 * directory. For example, base "./attach_file/mmsmt/" with sub path "../x/" normalizes outside
	 * the base and throws. The returned path is the plain concatenation.
	 */
	private static String getLocalAttachPath(String basePath, String subPath, String name) throws IOException {
		String fullPath = basePath + subPath + name;
		Path baseDir = Paths.get(basePath).toAbsolutePath().normalize();
		Path target = Paths.get(fullPath).toAbsolutePath().normalize();
		if (!target.startsWith(baseDir)) {
			throw new IOException("attach file is not under base path: " + fullPath);
		}
		return fullPath;
	}
	
	/**
	 * Returns at the first successful putToTail. A SysException waits 10 before the next attempt,
	 * other exceptions retry at once, and after three failures the message is not requeued.
	 */
	private void requeMmsMtToMaxRetryCount(byte[] data, IBFlexNIOQue mmsmtQue) {
		int retry = 0;
		do {
			retry++;
			try {
				mmsmtQue.putToTail(data, data.length);
				return;
			} catch (SysException e1) {
				if (retry >= 3) {
					logger.error("Can't enque message while mmsmtQue.");
				} else {
					logger.warn("message enque failed.");
					ThreadUtil.sleepWithInterrupt(10);
				}
			} catch (Exception e1) {

			}
		} while (retry < 3);
	}
	
	/**
	 * Rebuilds the request from the queued buffer using the header layout of getIbPduMmsReq;
	 * decode errors are logged and the request is still forwarded. SMS responses set service type
	 * "0", URL responses reuse the SMS request with "1", and file responses are rejected with a
	 * logged PduException. Always returns true; an IBException from failProcessor propagates.
	 */
	private boolean processFail(byte[] data, int pduType, String resCode, String strRsId) throws IBException {
		
		try {
			if (pduType == IBPdu.MT_SMS_RES) {
				pMtSmsReq = new IBPduMtSmsReq();
				pMtSmsReq.setHeader(ByteUtil.getInt(data, 1), ByteUtil.getInt(data, 5));
				pMtSmsReq.setBodyBuf(data, 9, data.length-9);
				
				try {
				pMtSmsReq.decodePacket();
				} catch (Exception e) { 
					logger.error("Exception occurred during pMtSmsReq decodePacket : ",e);
				}
				
				pMtSmsReq.setServiceType("0");
				failProcessor.processFail(pMtSmsReq, resCode, strRsId);
			}			
			else if (pduType == IBPdu.MT_URL_RES) {
				pMtSmsReq = new IBPduMtSmsReq();
				pMtSmsReq.setHeader(ByteUtil.getInt(data, 1), ByteUtil.getInt(data, 5));
				pMtSmsReq.setBodyBuf(data, 9, data.length-9);
				
				try {
					pMtSmsReq.decodePacket();
				} catch (Exception e) { 
					logger.error("Exception occurred during pMtSmsReq decodePacket : ",e);
				}
				
				pMtSmsReq.setServiceType("1");
				failProcessor.processFail(pMtSmsReq, resCode, strRsId);
			}
			else if (pduType == IBPdu.MT_MMS_RES) {
				pMtMmsReq = new IBPduMtMmsReq();
				pMtMmsReq.setHeader(ByteUtil.getInt(data, 1), ByteUtil.getInt(data, 5));
				pMtMmsReq.setBodyBuf(data, 9, data.length-9);
							
				try {
					pMtMmsReq.decodePacket();
				} catch (Exception e) { 
					logger.error("Exception occurred during pMtMmsReq decodePacket : ",e);
				}
				
				failProcessor.processFail(pMtMmsReq, resCode, strRsId);
			}
			else if (pduType == IBPdu.MT_FILE_RES) {
				throw new PduException("Invalid PDU Type: " + pduType);
			}
		} catch (PduException e) {
			logger.error("PduException occurred when processing Failure ", e); 
		}
		
		return true;
	}
	
	/**
	 * Sums the asynchronously read sizes of the slow SMS queues only; the fast and real lists are
	 * not counted.
	 */
	private int getSmsmtQueListSizeByAsync() {
		int sum = 0;
		
		for ( int i = 0; i < smsMtSlowQueList.size(); i++){
			
			sum += smsMtSlowQueList.get(i).getSizeByAsync();
	 	}		
		
		return sum	;
	}
	
	/**
	 * Same sum for the slow MMS queues only.
	 */
	private int getMmsmtQueListSizeByAsync() {
		int sum = 0;
		
		for ( int i = 0; i < mmsMtSlowQueList.size(); i++){
			
			sum += mmsMtSlowQueList.get(i).getSizeByAsync();
	 	}		
		
		return sum	;
	}	
}
