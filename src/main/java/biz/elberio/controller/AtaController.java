/*
 * Boots the messaging client. It loads ata.cf and authenticates against either the standard
 * authentication server or, when auth.target is BGW, a gateway. It then starts and supervises the
 * configured worker threads. init reads the configuration, builds both network handlers and the
 * ThreadManager, gathers host, JRE, OS and database details, and calls verifyAuth, which ends the
 * JVM on any authentication or startup failure. Each authentication attempt first fetches the
 * server public key and then sends a signed request carrying a fresh session key. createProcess
 * turns the reply into session counts, addresses and flags for the ThreadManager and starts the
 * enabled workers, and run rechecks them until ATA.isShutdown is set.
 */
package biz.elberio.controller;

import biz.elberio.block.IBBlockAuth;
import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.constant.BgmsConst;
import biz.elberio.db.GDBConnector;
import biz.elberio.main.ATA;
import biz.elberio.main.NetworkInfo;
import biz.elberio.net.IBNetAuthHandler;
import biz.elberio.net.bgms.BgmsNetAuthHandler;
import biz.elberio.vo.auth.AuthReq;
import biz.elberio.vo.auth.AuthRes;
import biz.elberio.vo.auth.GwInfo;
import biz.elberio.vo.auth.PublicKeyRes;

import ib.frame.conf.BIZConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.frame.util.ThreadUtil;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.IBPduRunInfoReq;
import ib.pdu.emma.IBPduRunInfoRes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Thread whose run method only supervises workers. init must finish first, because run relies on
 * the ThreadManager and the flags that init, readATACF and createProcess set up.
 */
public class AtaController extends Thread {
    
    // Logger
    static final Logger logger = LoggerFactory.getLogger(AtaController.class);
    
    public static boolean auUseSmsMt = false;
    public static boolean auUseCallback = false;
    public static boolean auUseMmsMt = false;
    public static boolean auUseSmsMo = false;
    public static boolean auUseMmsMo = false;
    
    /**
     * Crypto method and key size agreed at authentication. createProcess overwrites both from the
     * run-info reply or the gateway reply. The handshakes pass auCryptoKeySize to IBCipherWrapper
     * before that overwrite, so the first handshake uses the initial 0. They are public and
     * static, so they can be read without this instance.
     */
    public static int auCryptoMethod = 1000;
    public static int auCryptoKeySize = 0;
    public static int symKeySize = 0;
    
    /**
     * Worker switches read from the process.use.* keys in readATACF, where only the exact value
     * "1" enables one. createProcess starts each enabled worker and run rechecks it.
     */
    private boolean cfUseMTSender = false;
    private boolean cfUseMTReceiver = false;    
    private boolean cfUseSMTCollector = false;
    private boolean cfUseMMTCollector = false;
	private boolean cfUseHybridMTCollector = false;
	private boolean cfUseRCSCollector = false;
	private boolean cfUseRCSFileSender = false;
    private boolean cfUseMtDistributor = false;
    private boolean cfUseLogTransfer = false;
    private boolean cfUseFileSender = false;
	private boolean cfUseJobScheduler  = false;
	private boolean cfUseStatScheduler = false;
	private boolean cfUseUserScheduler = false;
	
	/**
	 * The HA settings come from ha.mode (default none) and ha.status (default primary). They
	 * decide ATA.doWork in readATACF and whether createProcess starts and run checks the HA
	 * server.
	 */
	private String cfHAMode = null;
	private String cfHAStatus = null;	
	
    private BIZConfiguration ataConf = null;
    private IBNetAuthHandler netHandler = null;
    private BgmsNetAuthHandler netHandlerForBgms = null;
    private String cfAuthHost = null;
    private String bgmsAuthHost = null;
    private int cfAuthPort = 0;
    private int bgmsAuthPort = 0;
    private String cfAuthId = null;
    private String cfEmmaId = null;
    private int cfRetryAuthMaxCnt = 0;
    /**
     * Failure counter shared by both authentication loops. requestAuth zeroes it only on success,
     * while requestAuthForBgms zeroes it on every exit.
     */
    private int curRetryCount = 0;
    /**
     * Requested session counts. createProcess lowers each one to the server-granted count when the
     * configured value is larger.
     */
    private int cfMTSenderCnt;	
    private int cfMTReceiverCnt;
    private int cfSMOReceiverCnt;
    private int cfMMOReceiverCnt;
    /**
     * Held in milliseconds, because readATACF multiplies retry.interval seconds by 1000. It is
     * both the pause after a failed authentication attempt and the supervisor's check period in
     * run.
     */
    private int cfRetryInterval = 0;
    /**
     * Replies kept between handshake steps. The public-key reply must be stored before the
     * run-info or auth step reads it. pRunInfoRes stays null until a standard run-info reply
     * arrives, and createProcess relies on that to detect the gateway path.
     */
    private IBPduPublicKeyRes pPublicKeyRes = null;
    private PublicKeyRes publicKeyResForBgms = null;
    private IBPduRunInfoReq pRunInfoReq = null;
    private IBPduRunInfoRes pRunInfoRes = null;
    private AuthRes authResForBgms = null;
    /**
     * Session key from the last standard handshake; it is also handed to netHandler.
     */
    private byte[] sk = null;
    /**
     * Session key from the gateway handshake. It is public and static, so it outlives the request
     * that produced it.
     */
    public static byte[] skForBgms = null;
    /**
     * Name of the newest ban file, or a generated name when there is none. It is sent in the
     * run-info request and deleted when the server supplies a replacement block file.
     */
    private String lastBlock = null;
    private IBBlockAuth blockAuth = new IBBlockAuth();
    private ThreadManager threadManager = null;
    /**
     * Both flags are reset in each attempt's finally block, so every retry opens a new connection.
     */
    private boolean isConnectedAS = false;
    private boolean isConnectedBgmsGW = false;
    private String cfAuthBanFilePath = "";
    private String cfAuthKeyFileName = "";
    /**
     * Private key bytes loaded from ./cert/<authId>_pri.der. Both handshakes sign their challenge
     * with them, and they are also given to the gateway handler.
     */
    private byte[] cfAuthKeyBuffer = null;
    private BIZCallbackManager callbackManager = null;
    
    private String auth_ip_addr = null;;
    private String auth_mac_addr = null;
    private String osInfo = "";
    private String dbInfo = "";
    private String jreInfo = "";
    private String emmaInstallPath = "";
    
    private int cfDbCount = 0;
    /**
     * Reassigned once per database in getSystemInfo, so after the loop it holds the last
     * connection obtained.
     */
    private Connection conn = null;
    private DatabaseMetaData dbmd = null;
    
    /**
     * True when auth.encrypted is "1", meaning auth.id in ata.cf is stored encrypted.
     */
    private boolean authCipher = false;
	
    protected boolean cfRuntimeCheck = false;
    /**
     * HH:mm strings read from the runtime.* keys. Window ends default to 24:00; readATACF logs
     * them at startup.
     */
    protected String cfCollectorRuntimeStart  = null;
    protected String cfCollectorRuntimeEnd    = null;
    protected String cfSenderRuntimeStart     = null;
    protected String cfSenderRuntimeEnd       = null;
    protected String cfLogTransferRuntimeStart = null;
    protected String cfLogTransferRuntimeEnd   = null;
    protected String cfJobschedulerRuntime    = null;     // default: 04:00
    protected String cfUserschedulerRuntime   = null;      // default: 02:00
    
    protected boolean cfUseBypass =  false;
    /**
     * Created only when bypass.use is "1" and null otherwise. The one reader,
     * _checkUseBypassModule, tests cfUseBypass first.
     */
    protected ArrayList<String> bypassAddrList = null;
    
    /**
     * Selects the gateway handshake when it equals BGW, ignoring case; any other value uses the
     * standard server.
     */
    private String cfAuthTarget;
    
    
    /**
     * ata controler init
     * 
     * @param param
     * @throws IBException
     */
    public void init(String[] param) throws IBException {
        // Order matters here. readATACF must fill the hosts, ports, ids and key bytes before the
        // handlers are built. getSystemInfo must run before verifyAuth, because the auth requests
        // carry its IP, MAC, OS, JRE and database strings.
        this.welcome();
        usage();
        this.ataConf = BIZConfiguration.getInstance("ata.cf");
        this.callbackManager = BIZCallbackManager.getInstance();
        
        this.readATACF(); 
        
        // Both handlers are always built, but verifyAuth uses only the one matching auth.target.
        this.netHandler = new IBNetAuthHandler(cfAuthHost, cfAuthPort);
        this.netHandlerForBgms = new BgmsNetAuthHandler(bgmsAuthHost, bgmsAuthPort);
        
        // The gateway handler gets its ids and private key here, which is why readATACF must
        // already have loaded cfAuthKeyBuffer.
        netHandlerForBgms.setAtaId(cfEmmaId);
        netHandlerForBgms.setBsid(cfAuthId);
        netHandlerForBgms.setPriKeyByteArr(cfAuthKeyBuffer);
        
        // Created before verifyAuth, because verifyAuth calls createProcess, which configures and
        // starts this manager.
        this.threadManager = new ThreadManager();
        
        getSystemInfo();
        logger.info("ATA is initiated.");
        
        // Returns only after authentication and worker startup succeed; otherwise verifyAuth exits
        // with status 1.
        this.verifyAuth();
    } 
    
    /**
     * Any exception stops collection and is only logged. The remaining fields keep their initial
     * values (empty strings or null), so startup continues with partial host information.
     */
    private void getSystemInfo(){
        try{
        	InetAddress addr = InetAddress.getLocalHost();
        	// Address of the local host name as resolved by InetAddress, not necessarily the
        	// interface used for the auth connection.
        	auth_ip_addr = addr.getHostAddress();

        	auth_mac_addr = NetworkInfo.getMacAddress();
        	
        	Properties properties = System.getProperties();
        	jreInfo = properties.getProperty("java.version");
        	osInfo = properties.getProperty("os.name") + " " + properties.getProperty("os.version");
        	
        	emmaInstallPath  = new File(".").getAbsolutePath();
        	
        	BIZConfiguration dbConf = BIZConfiguration.getInstance("db.cf");
            // db.count defaults to 1. Each index is opened through GDBConnector, and its product
            // name and version are appended with a trailing semicolon; two databases give "NameA
            // 1.0;NameB 2.0;".
            cfDbCount = dbConf.getInt("db.count", 1);
            
            StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cfDbCount; i++) {
    			conn = GDBConnector.getConnection(i);
    			dbmd = conn.getMetaData();    			
    			sb.append(dbmd.getDatabaseProductName()+" "+dbmd.getDatabaseProductVersion());
    			sb.append(";");
    		}
		    
			dbInfo = sb.toString();
        }catch(Exception e){
        	logger.error("Fail get systemInfo : ",e);
        }
    }
    
    /**
     * print ATA welcome message
     * 
     */
    private void welcome() {
        System.out.println("");
        System.out.println("*****************************************************************");
        System.out.println("");
        System.out.println("  "+"ATA Version 3.3.2 (built Mon. JUL 17 12:00:00 KST 2023) ");
        System.out.println("  "+"Example Messaging Corporation. ");
        System.out.println("");
        // The banner goes to standard output rather than the logger and includes the current start
        // time.
        System.out.println("  "+"Starting ATA Client deamon, "+new Date());
        System.out.println("");
        System.out.println("*****************************************************************");
        System.out.println("");
    }
    
    /**
     * print ATA usage message
     * 
     */
    public static void usage() {
    	
    }
    
    /**
     * read ata configuration
     * 
     * @throws IBException
     */
    @SuppressWarnings("deprecation")
	private void readATACF() throws IBException {
        String temp = "";
        // auth.host, auth.port, auth.id, ha.ata.id and auth.target are read without defaults, so
        // they are expected in ata.cf.
        this.cfAuthHost = ataConf.get("auth.host").trim();
        this.cfAuthPort = ataConf.getInt("auth.port");
        this.cfAuthId   = ataConf.get("auth.id").trim();
        this.cfEmmaId 	= ataConf.get("ha.ata.id").trim();
        this.cfAuthTarget = ataConf.get("auth.target").trim();
        
        // A ha.ata.id longer than 2 characters stops startup with an IBException.
        if(!this.isValidatedAtaId(cfEmmaId))
        	throw new IBException("Too Long AtaId.. ");
        
        this.bgmsAuthHost = ataConf.get("bgms.auth.host").trim();
        this.bgmsAuthPort = ataConf.getInt("bgms.auth.port");
        
        // When auth.encrypted is "1", auth.id holds Base64 text. It is decoded and AES-decrypted
        // with a fixed key that StringUtil.fillChar brings to 32 characters. The trimmed plaintext
        // then replaces cfAuthId.
        this.authCipher = ataConf.get("auth.encrypted", "0").trim().equals("1");
        if (this.authCipher) {
            String sk = "SECRET_KEY_PLACEHOLDER";
            sk = StringUtil.fillChar(sk, 32, 0, '0');
            IBSymmAESCipher aesCipher = new IBSymmAESCipher();
            aesCipher.init(false, sk.getBytes());
            byte[] unbase64AuthId = org.bouncycastle.util.encoders.Base64.decode(cfAuthId);
            try {
                byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
                this.cfAuthId = new String(byteAuthId).trim();
            } catch (SysException e) {
                // A decryption failure is only printed. cfAuthId then keeps the Base64 text and
                // still goes through the length check and key-file lookup below.
                System.out.println("Exception occurred when encryping ata.cf, " + e.getMessage());
            }
        }
        // Checked after decryption so the limit applies to the real id; more than 30 characters
        // throws.
        if (this.cfAuthId.length() > 30)
            throw new IBException("Too Long authId..");
        // Published to BgmsConst for the gateway code. The key file name is built from the final
        // id, so these steps must follow decryption.
        BgmsConst.BS_ID = this.cfAuthId;
        BgmsConst.ATA_ID = this.cfEmmaId;
        this.cfAuthKeyFileName   = "./cert/"+cfAuthId+"_pri.der";
        this.cfAuthKeyBuffer = KeyUtil.loadKeyFromDer(this.cfAuthKeyFileName);
        
        // Defaults to 2880 attempts. With the default 10-second interval, that is about 8 hours of
        // waiting between network failures before requestAuth gives up.
        this.cfRetryAuthMaxCnt  = ataConf.getInt("retry.auth.maxcount", 2880);
        
        this.cfMTSenderCnt              = ataConf.getInt("session.cnt.mtsender", 2);
        this.cfMTReceiverCnt            = ataConf.getInt("session.cnt.mtreceiver", 2);
        this.cfSMOReceiverCnt  = ataConf.getInt("session.cnt.smoreceiver", 2);
        this.cfMMOReceiverCnt  = ataConf.getInt("session.cnt.mmoreceiver", 2);
        
        // For example, retry.interval 10 gives 10000 ms.
        this.cfRetryInterval            = ataConf.getInt("retry.interval", 10) * 1000;
        
        this.cfUseMTSender              = ataConf.get("process.use.mtsender", "0").trim().equals("1");
        this.cfUseMTReceiver            = ataConf.get("process.use.mtreceiver", "0").trim().equals("1");
        this.cfUseSMTCollector          = ataConf.get("process.use.smtcollector", "0").trim().equals("1");	
        this.cfUseMMTCollector          = ataConf.get("process.use.mmtcollector", "0").trim().equals("1");
        this.cfUseHybridMTCollector     = ataConf.get("process.use.hybridmtcollector", "0").trim().equals("1");
        this.cfUseRCSCollector          = ataConf.get("process.use.rcscollector", "0").trim().equals("1");
        this.cfUseRCSFileSender         = ataConf.get("process.use.rcsfilesender", "0").trim().equals("1");
        this.cfUseMtDistributor         = ataConf.get("process.use.mtdistributor", "0").trim().equals("1");
        this.cfUseLogTransfer           = ataConf.get("process.use.logtransfer", "0").trim().equals("1");
        this.cfUseFileSender            = ataConf.get("process.use.filesender", "0").trim().equals("1");
        this.cfUseJobScheduler          = ataConf.get("process.use.jobscheduler", "0").trim().equals("1");        
        this.cfUseStatScheduler         = ataConf.get("process.use.statscheduler", "0").trim().equals("1");
        // Unlike the other worker switches, this one reads callback.use.userscheduler. That is the
        // same key that enables the user-scheduler callback further down.
        this.cfUseUserScheduler         = ataConf.get("callback.use.userscheduler", "0").trim().equals("1");
        
        this.cfAuthBanFilePath  = ataConf.get("file.path.auth.ban", "./ban/auth/").trim();
        
        // HA Conf
        this.cfHAMode = ataConf.get("ha.mode", "none").trim();
        this.cfHAStatus = StringUtil.nvl(ataConf.get("ha.status", "primary").trim());        
        // The modes none and active-active always set ATA.doWork. Any other mode, such as
        // active-standby, sets it only when ha.status is primary, so a node configured as
        // secondary starts with doWork false.
        if (cfHAMode.equalsIgnoreCase("none") || cfHAMode.equalsIgnoreCase("active-active")) ATA.doWork = true;
        else ATA.doWork = (cfHAStatus.equalsIgnoreCase("primary")) ? true : false;         
        
        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        // Callback 설정 정보
        
        // SMT Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.smt", "0").trim());
        // Each callback block enables its module only for "1" and records a class name, defaulting
        // to a sample class. They all go to the manager obtained through getInstance in init.
        this.callbackManager.setUseSmtCallback(temp.equals("1"));
        this.callbackManager.setSmtCallbackClass(ataConf.get("callback.class.smt", "ib.emma.callback.SampleSMTCallback").trim());
        
        // ALIM Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.alim", "0").trim());
        this.callbackManager.setUseMmtCallback(temp.equals("1"));
        this.callbackManager.setMmtCallbackClass(ataConf.get("callback.class.alim", "ib.emma.callback.SampleMMTCallback").trim());
        
        // SMO Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.smo", "0").trim());
        this.callbackManager.setUseSmoCallback(temp.equals("1"));
        this.callbackManager.setSmoCallbackClass(ataConf.get("callback.class.smo", "ib.emma.callback.SampleSMOCallback").trim());
        
        // MMO Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.mmo", "0").trim());
        this.callbackManager.setUseMmoCallback(temp.equals("1"));
        this.callbackManager.setMmoCallbackClass(ataConf.get("callback.class.mmo", "ib.emma.callback.SampleMMOCallback").trim());
        
        // MtTimeout Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.mtt", "0").trim());
        this.callbackManager.setUseMttCallback(temp.equals("1"));
        this.callbackManager.setMttCallbackClass(ataConf.get("callback.class.mtt", "ib.emma.callback.SampleMTTCallback").trim());

        // MtOvertime Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.mot", "0").trim());
        this.callbackManager.setUseMotCallback(temp.equals("1"));
        this.callbackManager.setMotCallbackClass(ataConf.get("callback.class.mot", "ib.emma.callback.SampleMOTCallback").trim());
        
        // userScheduler Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.userscheduler", "0").trim());
        this.callbackManager.setUseUscCallback(temp.equals("1"));
        this.callbackManager.setUscCallbackClass(ataConf.get("callback.class.userscheduler", "ib.emma.callback.SampleUSCCallback").trim());

        // SMPP_ADAPTER, db_select Callback 모듈 사용 유무
        temp = StringUtil.nvl(ataConf.get("callback.use.dbs", "0").trim());
        this.callbackManager.setUseDbsCallback(temp.equals("1"));
        this.callbackManager.setDbsCallbackClass(ataConf.get("callback.class.dbs", "ib.emma.callback.SampleDBSCallback").trim());
        
        // Hybrid Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.hybrid", "0").trim());
        this.callbackManager.setUseHybridCallback(temp.equals("1"));
        this.callbackManager.setHybridCallbackClass(ataConf.get("callback.class.hybrid", "biz.elberio.callback.SampleHybridCallback").trim());

        // Hybrid DeliveryReport Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.hybriddt", "0").trim());
        this.callbackManager.setUseHybridDtCallback(temp.equals("1"));
        this.callbackManager.setHybridDtCallbackClass(ataConf.get("callback.class.hybriddt", "biz.elberio.callback.SampleHybridDtCallback").trim());
        
        // RCS Callback 모듈 사용유무
        temp = StringUtil.nvl(ataConf.get("callback.use.rcs", "0").trim());
        this.callbackManager.setUseRCSCallback(temp.equals("1"));
        this.callbackManager.setRCSCallbackClass(ataConf.get("callback.class.rcs", "biz.elberio.callback.SampleRCSCallback").trim());

        // RunTime Setting
        this.cfCollectorRuntimeStart = StringUtil.nvl(ataConf.get("runtime.collector.start", "00:00"));
        this.cfCollectorRuntimeEnd   = StringUtil.nvl(ataConf.get("runtime.collector.end", "24:00"));
        this.cfSenderRuntimeStart     = ataConf.get("runtime.sender.start", "00:00").trim();
        this.cfSenderRuntimeEnd       = ataConf.get("runtime.sender.end", "24:00").trim();
        this.cfLogTransferRuntimeStart = ataConf.get("runtime.logtransfer.start", "00:00").trim();
        this.cfLogTransferRuntimeEnd   = ataConf.get("runtime.logtransfer.end", "24:00").trim();
        this.cfJobschedulerRuntime    = ataConf.get("runtime.jobscheduler.start", "04:00").trim();
        this.cfUserschedulerRuntime   = ataConf.get("runtime.userscheduler.start", "02:00").trim();

        logger.info("Collector RunTime : [{} - {}]",this.cfCollectorRuntimeStart, this.cfCollectorRuntimeEnd);
        logger.info("Sender RunTime : [{} - {}]",this.cfSenderRuntimeStart, this.cfSenderRuntimeEnd);
        logger.info("LogTransfer RunTime : [{} - {}]",this.cfLogTransferRuntimeStart, this.cfLogTransferRuntimeEnd);
        logger.info("Jobscheduler RunTime : [{}]",this.cfJobschedulerRuntime);
        logger.info("Userscheduler RunTime : [{}]",this.cfUserschedulerRuntime);
        
        //////////////////////////////////////////////////////////////////////////////////////////////////////////
        
        this.cfUseBypass = ataConf.get("bypass.use", "0").equals("1");
        
        // Reads bypass.address0 through bypass.address(cnt-1); for example, cnt 2 reads
        // bypass.address0 and bypass.address1. With cnt 0 the list stays empty.
        if(this.cfUseBypass){
        	bypassAddrList = new ArrayList<String>();
        	int cnt = ataConf.getInt("bypass.address.cnt", 0);
        	for(int i = 0; i < cnt; i++){
        		bypassAddrList.add(ataConf.get("bypass.address" + i).trim());
        	}
        }
    }
    
    /**
     * cf.emmaId 길이체크
     * 
     * @param cfEmmaId 
     * @return true/false
     */
    private boolean isValidatedAtaId(String cfEmmaId){
			// Accepts only ids of length 0 to 2, so "A1" passes and "A12" fails.
			if(cfEmmaId.length() > 2)
				return false;
		return true;
    }
    
    /**
     * 인증
     * 
     * @return true/false
     */
    private boolean verifyAuth() {
		// On the gateway path, success sets ATA.BGMS_GW_WORK, which createProcess uses to build a
		// run-info reply locally. Any failure or exception on either path ends the process.
		try {
			if (this.isBgwTarget()) {
				if (requestAuthForBgms()) ATA.BGMS_GW_WORK = true;
				else System.exit(1);
			} else {
				if (!requestAuth()) {
					System.exit(1);
				}
			}
		} catch (Exception e) {
			logger.error("fail to connect authentication server, {}", e);
			System.exit(1);
		}
        
        try {
            // Workers are created only after authentication succeeded. A failure here also exits
            // with status 1, so this method can only return true.
            this.createProcess();
        } catch (IBException e) {
            logger.error("IBException fail to create child thread, {}", e);
            System.exit(1);
        } catch (Exception e) {
            logger.error("Exception fail to create child thread, {}", e);
            System.exit(1);
        }
        
        return true;
    }
    
    private boolean isBgwTarget() {
    	return this.cfAuthTarget.equalsIgnoreCase("BGW");
    }
    
    /**
     * Performs one RSA/ECB/PKCS1Padding operation through the BouncyCastle provider with a private
     * key parsed from PKCS#8 bytes. opMode is a Cipher mode constant such as Cipher.DECRYPT_MODE.
     * The key and cipher are rebuilt on every call, and every error propagates to the caller.
     */
    public byte[] doFinalPrivate (int opMode, byte[] input, byte[] keybytes) throws Exception  {
		Cipher cipher = null;
		byte[] encBuf = null;
		
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keybytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
		PrivateKey PrKey = keyFactory.generatePrivate(keySpec);
		
		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		cipher.init(opMode, PrKey);
		
		encBuf = cipher.doFinal(input);
    	
    	return encBuf;
    }
    
    /**
     * Counterpart of doFinalPrivate for a public key given as X.509 bytes, with the same padding,
     * provider and error handling.
     */
    public byte[] doFinalPublic (int opMode, byte[] input, byte[] keybytes) throws Exception {
    	
    	Cipher cipher = null;
		byte[] encBuf = null;

		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keybytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
		PublicKey PuKey = keyFactory.generatePublic(keySpec);
		
		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		cipher.init(opMode, PuKey);
		
		encBuf = cipher.doFinal(input);
    	
    	return encBuf;
    }
    
    /**
     * request public key
     * 
     * @return true/false
     * @throws IBException
     */
    private boolean requestPublicKey() throws IBException {
    	
    	// Sends the key request and blocks for the reply on the connection requestAuth opened. The
    	// reply holds the server key, a random value and the server time, and requestRunInfo reads
    	// all three.
    	netHandler.requestPublicKey();
        logger.debug("public key request ok.");
        
        pPublicKeyRes = netHandler.receivePublicKey();
        logger.debug("public key response ok.");
        
        return true;
    }

	private boolean requestPublicKeyForBgms() throws IBException {
		
		// Gateway form of the same step. The reply carries the key as Base64 text and the other
		// values as strings.
		netHandlerForBgms.requestPublicKeyForBgms(); // BS -> GW
		logger.debug("public key request ok.(bgms)");
		
		publicKeyResForBgms = netHandlerForBgms.receivePublicKeyForBgms(); // GW -> BS
		logger.debug("public key response ok.(bgms)");
		
		return true;
	}
    
    /**
     * request run info pdu
     * 
     * @return true/false
     * @throws IBException
     */
    private boolean requestRunInfo() throws IBException {
        // These three values from the previous step feed the signed challenge, so requestPublicKey
        // must have succeeded in the same attempt.
        byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
        int randomValue = pPublicKeyRes.getRandomValue();
        int serverTime = pPublicKeyRes.getServerTime();
        
        logger.debug("received random value: {}", randomValue);
        logger.debug("received server time : {}", serverTime);
        logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));
        
        // The challenge joins the auth id, the random value and the server time with underscores;
        // id abc, random 42 and time 1700 give abc_42_1700.
        String strCI_RV_ST = cfAuthId + "_" + Integer.toString(randomValue) + "_" + Integer.toString(serverTime);
        logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);
        
        // A single makeDigitalEnv call creates the session key, encrypts it with the server key
        // and signs the challenge with the client private key. The getters below only read those
        // results, so they must come after it.
        IBCipherWrapper cipherWrapper = new IBCipherWrapper();
        cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, auCryptoKeySize);
        cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
        
        logger.debug("client pri file name: {}", cfAuthKeyFileName);
        this.sk = cipherWrapper.getSK();
        // The handler gets the session key before sendAuth, which the request itself is also built
        // with.
        netHandler.setSK(this.sk);
        logger.debug("plain sk length: {}", sk.length);
        byte[] encSK = cipherWrapper.getEncSK();
        byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();
        
        pRunInfoReq = new IBPduRunInfoReq(this.sk);
        pRunInfoReq.setSymmetricalKey(encSK);
        pRunInfoReq.setClientId(cfAuthId);
        pRunInfoReq.setCI_RV_ST(signedCI_RV_ST);
        // Reports the newest ban file in the ban folder. When the folder yields an empty name, a
        // new name <authId>.block.<yyyyMMdd> built from today's date is used instead.
        this.lastBlock = FileUtil.getSortedFile(this.cfAuthBanFilePath);
        if (lastBlock.equals("")) {
            lastBlock = this.cfAuthId + ".block." + DateUtil.getCurrentDateString("yyyyMMdd");
        }
        pRunInfoReq.setLastBlock(this.lastBlock);
        
        // IP and MAC are set only when getSystemInfo obtained them. Every text field passes
        // through StringUtil.addNull before going into the PDU.
        if(this.auth_ip_addr != null){
        	pRunInfoReq.setIpAddress(StringUtil.addNull(this.auth_ip_addr));
        }
        
        if(this.auth_mac_addr != null){
        	pRunInfoReq.setMacAddress(StringUtil.addNull(this.auth_mac_addr));
        }
        
        pRunInfoReq.setPduVersion(StringUtil.addNull("1.48"));
        pRunInfoReq.setEmmaVersion(StringUtil.addNull("Version 3.3.2"));
        pRunInfoReq.setOsInfo(StringUtil.addNull(osInfo));
        pRunInfoReq.setDbInfo(StringUtil.addNull(dbInfo));
        pRunInfoReq.setJreInfo(StringUtil.addNull(jreInfo));
        pRunInfoReq.setEmmaInstallPath(StringUtil.addNull(emmaInstallPath));
        
        netHandler.sendAuth(pRunInfoReq);
        logger.debug("run_info_req send ok.");

        pRunInfoRes = netHandler.receiveAuth();
        // A null reply is treated as a decode failure and raised as a PduException, which
        // requestAuth retries after the interval.
        if (pRunInfoRes == null) {
            throw new PduException("Pdu Decode Error");
        }
        logger.debug("run_info_req receive ok.");
        
        // Applied after the reply is stored, so the bypass list overrides whatever addresses the
        // server sent.
        _checkUseBypassModule();
        
        return true;
    }
    
    /**
     * Replaces the server-sent address list with the bypass.address entries. createProcess then
     * hands those addresses to the ThreadManager instead.
     */
    private void _checkUseBypassModule(){
        if (cfUseBypass) {
        	logger.info("Change Gateway info for bypass module.");
        	pRunInfoRes.setRsAddressList(bypassAddrList);
        	logger.info("Bypass module ip list : " + bypassAddrList);
        }    
    }
    /**
     * emma request authentication
     * 
     * @return true/false
     */
    public boolean requestAuth() {
        // Each pass connects, runs the public-key and run-info steps and checks the result code.
        // The finally block closes the connection after every pass, including success.
        boolean ret = false;
        
        // When ATA.BGMS_GW_WORK is already set, the limit is forced to 3 whatever
        // retry.auth.maxcount says.
        if (ATA.BGMS_GW_WORK) this.cfRetryAuthMaxCnt = 3;
        
        while (curRetryCount < cfRetryAuthMaxCnt) {
        	logger.info("authentication server connect try count current[{}], max[{}]", curRetryCount + 1, cfRetryAuthMaxCnt);        	
        	// A shutdown request stops retrying and reports failure.
        	if((ATA.isShutdown))
        		return false;
        	
            try {                
                // The flag is always false here, because the finally block clears it, so each
                // attempt connects anew.
                if(!isConnectedAS)
                	isConnectedAS = netHandler.connect();
                logger.debug("authentication server connect success.");
                
                this.requestPublicKey();
                this.requestRunInfo();
                
                // Only 1000 means success. Every other code, named or not, ends in a SysException,
                // because each named branch throws and the final else covers the rest.
                int authResCode = pRunInfoRes.getAuthResCode();
                
                if (authResCode == 1000) {
                    logger.info("authentication success, code: " + authResCode);
                    curRetryCount = 0;
                    ret = true;
                    break;
                }
                if (authResCode == 1001) {
                    throw new SysException("authentication fail[no id], code: " + authResCode);
                }
                if (authResCode == 1002) {
                    throw new SysException("authentication fail[auth fail], code: " + authResCode);
                }
                if (authResCode == 1003) {
                    throw new SysException("authentication fail[server fail], code: " + authResCode);
                }
                if (authResCode == 1004) {
                    throw new SysException("authentication fail[password not match], code: " + authResCode);
                }
                if (authResCode == 1005) {
                    throw new SysException("authentication fail[The key is already registered], code: " + authResCode);
                }
                if (authResCode == 1006) {
                    throw new SysException("authentication fail[publickey is duplication], code: " + authResCode);
                }
                if (authResCode == 1007) {
                    throw new SysException("authentication fail[ip address], code: " + authResCode);
                }
                if (authResCode == 1008) {
                    throw new SysException("authentication fail[mac address], code: " + authResCode);
                }
                if (authResCode == 1009) {
                    throw new SysException("authentication fail[service rejection], code: " + authResCode);
                }
                else {
                    throw new SysException("authentication fail[etc], code: " + authResCode);
                }
            } catch (NetException e) {
                curRetryCount++;
                logger.error("NetException ", e);
                ThreadUtil.sleep(cfRetryInterval);
            } catch (PduException e) {
                curRetryCount++;
                logger.error("PduException ", e);
                ThreadUtil.sleep(cfRetryInterval);
            } catch (SysException e) {
                curRetryCount++;
                logger.error("SysException ", e);
                if (!ATA.BGMS_GW_WORK) {
	                currentThread().interrupt();
	                ATA.isShutdown = true;
				}
                break;
            } catch (IBException e) {
                curRetryCount++;
                logger.error("IBException ", e);
                ThreadUtil.sleep(cfRetryInterval);
            } finally {
                // Runs on success, failure and break alike, so the authentication connection is
                // never left open.
                netHandler.close();                
                isConnectedAS = false;
            }
        }
        
        return ret;
    }   

	/**
	 * Same loop as requestAuth but against the gateway, with three differences. A fixed limit of
	 * 1000 shadows the configured one. There is no shutdown check. A rejected code only breaks,
	 * without setting ATA.isShutdown.
	 */
	public boolean requestAuthForBgms() {
		
        boolean ret = false;
        final int cfRetryAuthMaxCnt = 1000;
        
        while (curRetryCount < cfRetryAuthMaxCnt) {
            try {
                if(!isConnectedBgmsGW)
                	isConnectedBgmsGW = netHandlerForBgms.connect();
                logger.debug("authentication server connect success.");
                
                this.requestPublicKeyForBgms();
                this.requestRunInfoForBgms();
                
                // The gateway sends the result code as a string, which is parsed here so the same
                // numeric checks apply.
                int authResCode = Integer.parseInt(this.authResForBgms.getResCode());
                
                if (authResCode == 1000) {
                    logger.info("authentication success, code: " + authResCode);

					// Each gateway entry adds ip:msgPort to BgmsConst.msgIpPortList, so host h
					// with message port 9000 gives h:9000. Report addresses are added only when
					// bypass is off, because requestRunInfoForBgms has already filled that list
					// from the bypass settings.
					List<GwInfo> gwInfoList = this.authResForBgms.getGwInfo();
					for (GwInfo gw : gwInfoList) {					    					    
						BgmsConst.msgIpPortList.add(gw.getGwIp() + ":" + gw.getGwMsgPort());
						if(!this.cfUseBypass)
							BgmsConst.reportIpPortList.add(gw.getGwIp() + ":" + gw.getGwReportPort());
					}	
					
                    curRetryCount = 0;
                    ret = true;
                    break;
                }
                if (authResCode == 1001) {
                    throw new SysException("authentication fail[no id], code: " + authResCode);
                }
                if (authResCode == 1002) {
                    throw new SysException("authentication fail[auth fail], code: " + authResCode);
                }
                if (authResCode == 1003) {
                    throw new SysException("authentication fail[server fail], code: " + authResCode);
                }
                if (authResCode == 1004) {
                    throw new SysException("authentication fail[password not match], code: " + authResCode);
                }
                if (authResCode == 1005) {
                    throw new SysException("authentication fail[The key is already registered], code: " + authResCode);
                }
                if (authResCode == 1006) {
                    throw new SysException("authentication fail[publickey is duplication], code: " + authResCode);
                }
                if (authResCode == 1007) {
                    throw new SysException("authentication fail[ip address], code: " + authResCode);
                }
                if (authResCode == 1008) {
                    throw new SysException("authentication fail[mac address], code: " + authResCode);
                }
                if (authResCode == 1009) {
                    throw new SysException("authentication fail[service rejection], code: " + authResCode);
                }
                else {
                    throw new SysException("authentication fail[etc], code: " + authResCode);
                }
            } catch (NetException e) {
                curRetryCount++;
                logger.error("NetException ", e);
                ThreadUtil.sleep(cfRetryInterval);
            } catch (PduException e) {
                curRetryCount++;
                logger.error("PduException ", e);
                ThreadUtil.sleep(cfRetryInterval);
            } catch (SysException e) {
                curRetryCount++;
                logger.error("SysException ", e);
                break;
            } catch (IBException e) {
                curRetryCount++;
                logger.error("IBException ", e);
                ThreadUtil.sleep(cfRetryInterval);
            } finally {
                netHandlerForBgms.close();                
                isConnectedBgmsGW = false;
            }
        }
        
        // Zeroed on every exit, success or not, so a later requestAuth starts counting from zero.
        curRetryCount = 0;            
        return ret;
    }   
    
	private boolean requestRunInfoForBgms() throws IBException {
		// The gateway key arrives as Base64 text. The decoded bytes serve the key exchange and are
		// also published in BgmsConst.gwPubKey.
		byte[] aoPubKey = org.bouncycastle.util.encoders.Base64.decode(publicKeyResForBgms.getPublicKey().getBytes());
		BgmsConst.gwPubKey = aoPubKey;
        String randomValue = publicKeyResForBgms.getRandomValue();
        String serverTime = publicKeyResForBgms.getServerTime();
        
        logger.debug("received random value (bgms) : {}", randomValue);
        logger.debug("received server time (bgms) : {}", serverTime);
        logger.trace("received public key (bgms) : {}", ByteUtil.byteToHex(aoPubKey));
        
        // Random value and server time arrive as strings and are joined directly, giving the same
        // id_random_time shape as the standard challenge.
        String strCI_RV_ST = cfAuthId + "_" + randomValue + "_" + serverTime;
        logger.debug("plain CI_RV_ST (bgms) : {}", strCI_RV_ST);
        
        IBCipherWrapper cipherWrapper = new IBCipherWrapper();
        cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, auCryptoKeySize);
        cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
        
        logger.debug("client pri file name (bgms) : {}", cfAuthKeyFileName);
        // The session key goes into the static skForBgms and the encrypted key into
        // BgmsConst.encSK. Both outlive this request, and the handler receives the key before
        // sending.
        skForBgms = cipherWrapper.getSK();
        netHandlerForBgms.setSK(skForBgms);
        
        logger.debug("plain sk length (bgms) : {}", skForBgms.length);
        byte[] encSK = cipherWrapper.getEncSK();
        BgmsConst.encSK = encSK;
        byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();
        
        // Binary fields are Base64-encoded to text with BgmsConst.CHARSET. The symmetric-key field
        // is the encoded encrypted key, a pipe, then the gateway's key size, so size 2048 gives
        // <base64>|2048.
        AuthReq authReq = new AuthReq();
        authReq.setMsgType("1011");
        authReq.setAtaId(this.cfEmmaId);
        authReq.setBsid(this.cfAuthId);
		authReq.setCiRvSt(new String(org.bouncycastle.util.encoders.Base64.encode(signedCI_RV_ST), BgmsConst.CHARSET));
		authReq.setDbInfo(this.dbInfo);
		authReq.setJreInfo(this.jreInfo);
		authReq.setOsInfo(this.osInfo);
		authReq.setAtaVersion("Version 3.3.2");
		authReq.setRunningPath(this.emmaInstallPath);
		authReq.setSymKey(new String(org.bouncycastle.util.encoders.Base64.encode(encSK), BgmsConst.CHARSET) + "|" + publicKeyResForBgms.getKeySize());
		
		netHandlerForBgms.sendAuth(authReq);
        logger.debug("auth_req send ok. (bgms)");
        
        authResForBgms = netHandlerForBgms.receiveAuthForBgms();
        // A null reply becomes a PduException, which requestAuthForBgms retries after the
        // interval.
        if (authResForBgms == null) {
			throw new PduException("Auth res Decode Error (bgms)");
        }
        logger.debug("authRes receive ok. (bgms)");
		
		// With bypass on, the report list is replaced by bgms.bypass.r.address0 through (count-1),
		// with the count taken from bgms.bypass.address.cnt. The message list still comes from the
		// gateway reply.
		if (this.cfUseBypass) {
			ArrayList<String> bypassAddrListForReportBgms = new ArrayList<String>();
			int cntForBgms = ataConf.getInt("bgms.bypass.address.cnt", 0);
			for (int i = 0; i < cntForBgms; i++) {
				bypassAddrListForReportBgms
						.add(ataConf.get("bgms.bypass.r.address" + i).trim());
			}
			logger.info("Change Gateway info for bypass module. (bgms_report)");
			BgmsConst.reportIpPortList = bypassAddrListForReportBgms;
			logger.info("Bypass module ip list (bgms_report): "
					+ bypassAddrListForReportBgms);
		}
		
		return true;
	}
    
    /**
     * user process thread create
     * 
     * @throws IBException
     */
    public void createProcess() throws IBException {
    	// Without a run-info reply, the standard path fails here and the gateway path builds one
    	// locally.
    	if (pRunInfoRes == null) {
    		if (!ATA.BGMS_GW_WORK) {
    			throw new IBException("No response from the authentication server");
    		} else {
				// The local reply gets three MT sessions per gateway message address (two gateways
				// give 6), plus two report and two each of SMS and MMS MO sessions. Its address
				// list holds one empty entry, only MMS MT is enabled, and the crypto values are
				// parsed from the gateway replies.
				ArrayList<String> list = new ArrayList<String>();
				list.add("");
				
				pRunInfoRes = new IBPduRunInfoRes();
				
                pRunInfoRes.setCntSessionMt((short)(BgmsConst.msgIpPortList.size() * 3));
                pRunInfoRes.setCntSessionReport((short)2);
                pRunInfoRes.setCntSessionSmsMo((short)2);
                pRunInfoRes.setCntSessionMmsMo((short)2);
                pRunInfoRes.setRsAddressList(list);
                pRunInfoRes.setUseSmsMt(false);
                pRunInfoRes.setUseCallback(false);
                pRunInfoRes.setUseMmsMt(true);
                pRunInfoRes.setUseSmsMo(false);
                pRunInfoRes.setUseMmsMo(false);
                pRunInfoRes.setCryptoMethod(Short.parseShort(this.authResForBgms.getCryptoMethod()));
                pRunInfoRes.setCryptoKeySize(Short.parseShort(this.publicKeyResForBgms.getKeySize()));
            }
        }
        
        try {
            // Each configured count is capped by the server's grant, so mtsender 4 with 2 granted
            // becomes 2; a larger grant never raises the configured value. Exceptions from the
            // getters are ignored, keeping the configured count.
            if (this.cfMTSenderCnt > pRunInfoRes.getCntSessionMt()) {
                this.cfMTSenderCnt = pRunInfoRes.getCntSessionMt();
            }
        } catch (Exception e) {
        }
        try {
            if (this.cfMTReceiverCnt > pRunInfoRes.getCntSessionReport()) {
                this.cfMTReceiverCnt = pRunInfoRes.getCntSessionReport();
            }
        } catch (Exception e) {
        }
        try {
            if (this.cfSMOReceiverCnt > pRunInfoRes.getCntSessionSmsMo()) {
                this.cfSMOReceiverCnt = pRunInfoRes.getCntSessionSmsMo();
            }
        } catch (Exception e) {
        }
        try {
            if (this.cfMMOReceiverCnt > pRunInfoRes.getCntSessionMmsMo()) {
                this.cfMMOReceiverCnt = pRunInfoRes.getCntSessionMmsMo();
            }
        } catch (Exception e) {
        }
        
        // All counts, addresses and flags are applied before threadManager.init is called. The SMS
        // and MMS MO receiver counts are capped above but not passed on here.
        threadManager.setCntSessionMt((short)this.cfMTSenderCnt);
        threadManager.setCntSessionReport((short)this.cfMTReceiverCnt);
        threadManager.setAddressForBgmsReport(BgmsConst.reportIpPortList);
        threadManager.setAddress(pRunInfoRes.getRsAddressList());
        threadManager.setUseSmsMt(pRunInfoRes.getUseSmsMt());
        threadManager.setUseCallback(pRunInfoRes.getUseCallback());
        threadManager.setUseMmsMt(pRunInfoRes.getUseMmsMt());
        threadManager.setUseSmsMo(pRunInfoRes.getUseSmsMo());
        threadManager.setUseMmsMo(pRunInfoRes.getUseMmsMo());
        threadManager.init();
        
        // The negotiated values are published to the static fields only now, after the first
        // handshake has already used the initial key size.
        auCryptoMethod  = pRunInfoRes.getCryptoMethod();
        auCryptoKeySize = pRunInfoRes.getCryptoKeySize();
        
        // When the server flags new block data, the file named by lastBlock is deleted and the new
        // content is saved and loaded into blockAuth. A name that resolves outside the ban folder
        // is rejected and logged, leaving the old file in place.
        if (pRunInfoRes.getChangeBlockInfo()) {
            String blockFileName = pRunInfoRes.getBlockFileName();
            if (isInBanFolder(blockFileName)) {
                FileUtil.deleteFile(this.cfAuthBanFilePath, this.lastBlock);            
                try {
                    FileUtil.saveFile(this.cfAuthBanFilePath, blockFileName, pRunInfoRes.getBlockContent());
                } catch (Exception e) {
                    // A save failure is only logged; blockAuth is still built from the bytes
                    // received in memory.
                    logger.error("Exception occurred when saving BanFile. ", e);
                }
                blockAuth.init(this.cfAuthBanFilePath + blockFileName, pRunInfoRes.getBlockContent());
                blockAuth.generate();
            } else {
                logger.error("Invalid BanFile name: {}", blockFileName);
            }
        } else {
            // Otherwise the newest file already in the ban folder, if there is one, is read and
            // loaded into blockAuth.
            String blockFile = FileUtil.getSortedFile(this.cfAuthBanFilePath);
            if (blockFile != "") {
                byte[] content = FileUtil.fileToBytes(this.cfAuthBanFilePath + blockFile);
                blockAuth.init(this.cfAuthBanFilePath + blockFile, content);
                blockAuth.generate();
            }
        }

		// In active-standby mode the HA server starts first. A primary then waits 30 seconds, as
		// the log message says, so the standby can go idle before workers start; a standby waits
		// only 300 ms.
		if (this.cfHAMode.equalsIgnoreCase("active-standby")) {
			threadManager.runHAServer();
			if (this.cfHAStatus.equalsIgnoreCase("primary")) {
				logger.info("please wait[30000], ATA Standby server will be status idle..");
				ThreadUtil.sleep(30000L);
			} else {
				ThreadUtil.sleep(300L);
			}
		}
		
        // Collectors and the distributor start before the MT sender and receiver. The hybrid, RCS
        // and file-sender workers also require the gateway target.
        if (this.cfUseSMTCollector) {
            threadManager.runSMSMTCollector();
        }
		if (this.cfUseMMTCollector) {
			threadManager.runMMSMTCollector();
		}
		if (this.cfUseHybridMTCollector && this.isBgwTarget()) {
			threadManager.runHybridMTCollector();
		}		
		if (this.cfUseRCSCollector && this.isBgwTarget()) {
			threadManager.runRCSCollector();
		}
		if (this.cfUseRCSFileSender && this.isBgwTarget()) {
			threadManager.runRCSFileSender();
		}		
		if (this.cfUseMtDistributor) {
			threadManager.runMTDistributor();
		}
		if (this.cfUseLogTransfer) {
			threadManager.runLogTransfer();
		} 
		if (this.cfUseFileSender && this.isBgwTarget()) {
			threadManager.runFileSender();
		}
		
		if (this.cfUseMTSender) {
            threadManager.runMTSender();
        }
        if (this.cfUseMTReceiver) {
            threadManager.runMTRPTReceiver();
        }

        if (this.cfUseJobScheduler) {
            threadManager.runJobScheduler();
        }
		if (this.cfUseStatScheduler) {
			threadManager.runStatScheduler();
		}
		// The user scheduler is followed by a 300 ms pause before createProcess returns.
		if (this.cfUseUserScheduler) {
            threadManager.runUserScheduler();
            ThreadUtil.sleep(300L);
		}
	}
    
    /**
     * Accepts a name only if its canonical path lies under the canonical ban folder, so ../x is
     * rejected because it resolves outside. Null, empty and unresolvable names return false.
     */
    private boolean isInBanFolder(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        try {
            // An empty folder setting falls back to the working directory.
            String base = new File(this.cfAuthBanFilePath.isEmpty() ? "." : this.cfAuthBanFilePath).getCanonicalPath();
            // The trailing separator keeps a sibling folder such as ban/auth2 from passing as a
            // prefix match of ban/auth.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(this.cfAuthBanFilePath + fileName).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * shutdown all thread manager
     * 
     */
    public void shutdown() {
        // Delegates to the ThreadManager. It does not set ATA.isShutdown, which is the flag that
        // ends the run loop.
        this.threadManager.shutdown();
    }
    
    @Override
    public void run() {
        logger.info("ATA is normally started.");
        // Every cfRetryInterval milliseconds (10000 by default), each enabled worker is checked
        // through the ThreadManager. The conditions match those used at startup, so a worker that
        // was never started is never checked.
        while (!ATA.isShutdown) {
            try {
                ThreadUtil.sleep(cfRetryInterval);
                // the stop interrupts this sleep: the workers it ends are not to be re-created
                if (ATA.isShutdown) break;
                
                if (this.cfUseSMTCollector) {
                    threadManager.checkSMSMTCollector();
                }                
                if (this.cfUseMMTCollector) {
                    threadManager.checkMMSMTCollector();
                }
				if (this.cfUseHybridMTCollector && this.isBgwTarget()) {
					threadManager.checkHybridMTCollector();
				}
				if (this.cfUseRCSCollector && this.isBgwTarget()) {
					threadManager.checkRCSCollector();
				}                
				if (this.cfUseRCSFileSender && this.isBgwTarget()) {
					threadManager.checkRCSFileSender();
				}
				if (this.cfUseMtDistributor) {
					threadManager.checkMTDistributor();
				}                
                if (this.cfUseLogTransfer) {
                    threadManager.checkLogTransfer();
                }
				if (this.cfUseFileSender && this.isBgwTarget()) {
					threadManager.checkFileSender();
				}
                
                if (this.cfUseMTSender) {
                    threadManager.checkMTSender();
                }
                if (this.cfUseMTReceiver) {
                    threadManager.checkMTRPTReceiver();
                }
				// The HA server is checked only in active-standby mode, the only mode in which
				// createProcess started it.
				if (this.cfHAMode.equalsIgnoreCase("active-standby")) {
					threadManager.checkHAServer();
				}
                
            } catch (IBException e) {
                // Errors that occur while shutting down are expected and not logged; the loop then
                // re-tests the flag and exits.
                if (!ATA.isShutdown) {
                    logger.error("IBException ", e);
                }
            } 
        }
    }
}
