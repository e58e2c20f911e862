/*
 * Registers this client's newly generated public key with an authentication server in two request
 * and response exchanges. init loads ata.cf, optionally decrypting the id and password, builds the
 * network handler from the configured host and port, generates a key pair and records the local IP
 * and MAC address. requestKeyRegister then connects and fetches the server's public key, random
 * value and server time. It sends a registration request carrying an encrypted session key, the
 * signed id_random_time string and the client public key, and on result code 1000 writes the
 * private key under ./cert. init must run before requestKeyRegister, since it creates every object
 * the exchange uses.
 */
package biz.elberio.main;

import biz.elberio.net.IBNetAuthHandler;

import ib.frame.conf.BIZConfiguration;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBKeyPairGenerator;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.crypto.ProviderUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduPublicKeyRegReq;
import ib.pdu.emma.IBPduPublicKeyRegRes;
import ib.pdu.emma.IBPduPublicKeyRes;

import java.net.InetAddress;

import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyRegister {
	static final Logger logger = LoggerFactory.getLogger(KeyRegister.class);
	//--
	// Configuration
	protected BIZConfiguration ataConf = null;
	
	/**
	 * Retry interval in milliseconds, read from retry.interval as seconds.
	 */
	protected int cfRetryInterval = 0;
	private String cfAuthHost = null;
	private int cfAuthPort = 0;
	private String cfAuthId = null;
	private String cfAuthPwd = null;
	
	// Instance
	private IBNetAuthHandler netHandler = null;
	
	/**
	 * Session key produced by the digital envelope; it is kept here and also set on netHandler
	 * before the registration request is sent.
	 */
	private byte[] sk = null;
	
	/**
	 * Server reply filled by requestPublicKey; requestPublicKeyRegReq reads its public key, random
	 * value and server time, so the two must run in that order.
	 */
	private IBPduPublicKeyRes pPublicKeyRes = null;
	private IBPduPublicKeyRegReq pPublicKeyRegReq = null;
	private IBPduPublicKeyRegRes pPublicKeyRegRes = null;
	
	/**
	 * Key pair generated once in init: the private key goes into the cipher wrapper and is saved
	 * on success, and the public key is sent in the request.
	 */
	private IBKeyPairGenerator keyGenerator = null;
	
	/**
	 * Both stay null when the lookup in getSystemInfo fails, and the request then leaves them out.
	 */
	private String auth_ip_addr = null;
	private String auth_mac_addr = null;

	/**
	 * True only when auth.encrypted is "1".
	 */
	private boolean authCipher = false;
	
	/**
	 * KeyRegister 를 초기화 한다.
	 * 
	 * @throws IBException throws exception
	 */
	public void init() throws IBException {
		//--
		// load configuration
		ataConf = BIZConfiguration.getInstance("ata.cf");
		readATACF();

		// add bouncy-castle provider 
		ProviderUtil.addProvider();
		
		// Host and port come from readATACF, so the handler has to be built after it.
		netHandler = new IBNetAuthHandler(cfAuthHost, cfAuthPort);
		
		// Instance 생성
		keyGenerator = new IBKeyPairGenerator();
		// key pair 생성
		keyGenerator.generateKeyPair();
		
	
		// Called last and never throws, so a failed address lookup cannot stop init.
		getSystemInfo();
		logger.info("KeyRegister is initiated.");
	}
	
	/**
	 * Any exception is logged and swallowed, so both fields stay null, or only the IP is set if
	 * the MAC lookup fails.
	 */
	private void getSystemInfo() {
		try 
        {
            InetAddress addr = InetAddress.getLocalHost();
            auth_ip_addr = addr.getHostAddress();
            auth_mac_addr = NetworkInfo.getMacAddress(); 
        } 
		catch (Exception e) 
        {
        	logger.error("Fail get systemInfo : ", e);
        }
	}
	
	/**
	 * ata.cf 설정 파일을 읽는다.
	 * 
	 * @throws IBException throws exception
	 */
	private void readATACF() throws IBException {

		try {
			// The configured value is in seconds: retry.interval=3 gives 3000 ms, and an absent
			// key falls back to 10, giving 10000.
			cfRetryInterval = ataConf.getInt("retry.interval", 10) * 1000;
			cfAuthHost = ataConf.get("auth.host").trim();
			cfAuthPort = ataConf.getInt("auth.port");
			cfAuthId = ataConf.get("auth.id").trim();
			cfAuthPwd = ataConf.get("auth.password").trim();
			// Any other value, including the default "0", leaves the id and password exactly as
			// read.
			authCipher = ataConf.get("auth.encrypted", "0").equals("1");
			
			// When enabled, the id and password are stored Base64-encoded and are decoded, run
			// through the AES cipher keyed by the string built below, and trimmed.
			if ( authCipher ) {
				String sk = "AES_KEY_PLACEHOLDER";
				sk = StringUtil.fillChar(sk, 32, 0, '0');
				IBSymmAESCipher aesCipher = new IBSymmAESCipher();
				aesCipher.init(false, sk.getBytes());
				byte[] unbase64AuthId = Base64.decode(cfAuthId);
				byte[] unbase64AuthPwd = Base64.decode(cfAuthPwd);
				try {
					byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
					cfAuthId = new String(byteAuthId).trim();
					
					byte[] byteAuthPwd = aesCipher.doFinal(unbase64AuthPwd, 0);
					cfAuthPwd = new String(byteAuthPwd).trim();
				} catch (SysException e) {
					// The values then keep their earlier form: if the id step fails, both stay as
					// Base64 text, and if only the password step fails, the id is already decoded.
					System.out.println("Exception occurred when encryping ata.cf, " + e.getMessage());
				}	
			}
		} catch (Exception e) {
			// Any failure while reading, including a Base64 decode error, reaches init as a
			// SysException.
			throw new SysException(e.getMessage(), e);
		}
	}
	
	/**
	 * 운영중 실행이 종료될때 마다 사용되는 자원을 반환하거나 종료 시킨다.
	 */
	public void shutdown() {
		// The guard covers a shutdown before init, when netHandler is still null.
		if (netHandler != null) {
			netHandler.close();
		}
	}
	/**
	 * 공개키 요청을 전송하고 응답(IBPduPublicKeyRes)을 수신하는 메소드
	 */
	private boolean requestPublicKey() throws IBException {
		//--
		// =========== request public key ==============
		netHandler.requestPublicKey();
		logger.info("public key request ok.");

		// request public key 전송후 response 수신
		pPublicKeyRes = netHandler.receivePublicKey();
		logger.info("public key response ok.");
		
		// Always true; a failed send or receive arrives as an exception instead.
		return true;
	}
	/**
	 * 실제 패킷을 수신하고 송신하는 메소드 requestPublicKey() 가 실행 된다음에 호출하여 사용하는 메소드임
	 */
	private boolean requestPublicKeyRegReq() throws IBException {
		// Response
		byte[] aoPubKey = pPublicKeyRes.getPublicKey().getValue();
		// The random value and server time are echoed back inside the signed string built below.
		int randomValue = pPublicKeyRes.getRandomValue();
		int serverTime = pPublicKeyRes.getServerTime();
		
		logger.debug("received random value: {}", randomValue);
		logger.debug("received server time: {}", serverTime);

		if (logger.isTraceEnabled()) {
			logger.trace("received public key  : {}", ByteUtil.byteToHex(aoPubKey));
		}

		// Built as id_random_time; for example, id client1, random 42 and server time 1700 give
		// client1_42_1700.
		String strCI_RV_ST;
		
		//--
		// 2. Make CI + RV + ST
		strCI_RV_ST = cfAuthId + "_" + Integer.toString(randomValue) + "_" + Integer.toString(serverTime);
		logger.debug("plain CI_RV_ST: {}", strCI_RV_ST);

		// 환경 생성
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		if (logger.isDebugEnabled()) {
			logger.debug("private key length: {}", keyGenerator.getPrivate().length);
		}
		// The wrapper gets this client's private key and the server's public key; makeDigitalEnv
		// then yields the session key, its encrypted form and the signed string read below.
		cipherWrapper.init(keyGenerator.getPrivate(), aoPubKey);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		//--
		// set session key
		sk = cipherWrapper.getSK();
		// The handler receives the plain session key before the request is sent.
		netHandler.setSK(sk);

		if (logger.isDebugEnabled()) {
			logger.debug("plain sk length: {}", sk.length);
		}
		
		// Encrypted Session Key
		byte[] encSK = cipherWrapper.getEncSK();

		// Signed CI_RV_ST
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		/* pdu_public_key_reg_req 를 조립한다 */
		this.pPublicKeyRegReq = new IBPduPublicKeyRegReq(sk);

		// The request carries the encrypted session key, the id, the password passed through
		// StringUtil.addNull, the signed string and this client's public key.
		this.pPublicKeyRegReq.setSymmetricalKey(encSK);
		this.pPublicKeyRegReq.setClientId(cfAuthId);
		this.pPublicKeyRegReq.setClientPwd(StringUtil.addNull(cfAuthPwd));
		this.pPublicKeyRegReq.setCI_RV_ST(signedCI_RV_ST);
		this.pPublicKeyRegReq.setPublicKey(keyGenerator.getPublic());
		
		// IP and MAC are optional fields, set only when getSystemInfo found them.
		if ( auth_ip_addr != null )
			this.pPublicKeyRegReq.setIpAddress(auth_ip_addr);
		
		if ( auth_mac_addr != null )
			this.pPublicKeyRegReq.setMacAddress(auth_mac_addr);
		
		/* 인증 서버로 pdu_public_key_reg_req 를 전송한다. */
		netHandler.sendPublicKeyReg(this.pPublicKeyRegReq);
		logger.debug("public_key_reg_req send ok.");

		pPublicKeyRegRes = netHandler.receivePublicKeyReg();
		
		// A null reply is treated as a decode failure and reported as a PduException.
		if (pPublicKeyRegRes == null) {
			throw new PduException("Pdu Decode Error");
		}
        logger.debug("public_key_reg_res receive ok.");

		return true;
	}
	/**
	 * 인증 서버에 key register를 진행한다.
	 * 
	 * @return true : success, false : failure
	 *             1000 : authentication success. 
	 *             1001 : authentication fail, id does not exist.
	 *             1002 : authentication fail.
	 *             1003 : authentication server internal fail.
     *             1004 : Password do not match.
     *             1005 : The key is already registered.
	 */
	public boolean requestKeyRegister() {
		// Stays false unless the server answers 1000. Code 1001 is only logged, and every other
		// code throws a SysException that the catch below logs, so callers see only true or false.
		boolean ret = false;
		
		try {
			netHandler.connect();
			logger.debug("authentication server connect success.");
			
			/* 1. request public key */
			requestPublicKey();
			
			/* 2. request requestPublicKeyRegReq */
			requestPublicKeyRegReq();
			
			/* 3. result authentication */
			int authResCode = pPublicKeyRegRes.getAuthResCode();
			
			if (authResCode == 1000) {
				// The private key is written only on success, named after the id; for example, id
				// client1 gives ./cert/client1_pri.der.
				KeyUtil.saveBuf("./cert/" + cfAuthId + "_pri.der", keyGenerator.getPrivate());
				logger.info("authentication success. code: {}", authResCode);
				ret = true;
			} else if (authResCode == 1001) {
				logger.error("authentication fail, id does not exist.");
			} else if (authResCode == 1002) {
				throw new SysException("authentication fail.");
			} else if (authResCode == 1003) {
				throw new SysException("authentication server internal fail.");
            } else if (authResCode == 1004) {
                throw new SysException("Password do not match.");
            } else if (authResCode == 1005) {
                throw new SysException("The key is already registered.");
            } else {
                throw new SysException("authentication fail. code: " + authResCode);
            }
			
		} catch (NetException e) {
			// Each failure is logged and swallowed, leaving ret false.
			logger.error("NetException {}", e);
		} catch (PduException e) {
			logger.error("PduException {}", e);
		} catch (SysException e) {
			logger.error("SysException {}", e);
		} catch (IBException e) {
			logger.error("IBException {}", e);
		} finally {
			// The connection is closed on every path, whether registration succeeds, fails or
			// throws.
			netHandler.close();
		}
		
		return ret;
	}
	public static void main(String[] args) {
		// Logging is configured first so that messages from init and registration are written.
		PropertyConfigurator.configure("conf/log4j.properties");
		
		KeyRegister register = new KeyRegister();

		try {
			register.init();
			// The boolean result is not used; the outcome shows only in the log.
			register.requestKeyRegister();
		} catch (IBException e) {
			// If init fails, registration is not attempted.
			e.printStackTrace();
		}

	}
}
