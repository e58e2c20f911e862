/*
 * Authenticates this client to the BGMS auth server and returns the server's reply. The
 * constructor loads db.cf and ata.cf, and authAndGetRunInfo reads host, port and IDs from them. It
 * then connects, gets the server's public key, random value and server time, and builds a signed
 * envelope with a session key. Last, it sends an AuthReq and receives the AuthRes. Along the way
 * it writes shared static state, namely BgmsConst.BS_ID, ATA_ID, gwPubKey and encSK, plus
 * AtaController.skForBgms, which other code can read after this call.
 */
package biz.elberio.ztest.checker.bgms;

import biz.elberio.constant.BgmsConst;
import biz.elberio.controller.AtaController;
import biz.elberio.db.GDBConnector;
import biz.elberio.net.bgms.BgmsNetAuthHandler;
import biz.elberio.vo.auth.AuthReq;
import biz.elberio.vo.auth.AuthRes;
import biz.elberio.vo.auth.PublicKeyRes;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.crypto.ProviderUtil;
import ib.frame.exception.DBException;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

public class BgmsAuthAuthChecker {

	/**
	 * When true, each finished protocol step prints a line to standard output.
	 */
	private boolean verbose = false;
	/*
	 * DB 설정 파일
	 */
	private BIZConfiguration dbConf = null;
	/*
	 * EMMA-SPIDER(ATA) 설정 파일
	 */
	private BIZConfiguration ataConf = null;

	/**
	 * Both configuration files are loaded here, so a missing or bad file fails construction with
	 * ConfigurationException before any network work starts.
	 */
	public BgmsAuthAuthChecker(boolean verbose) throws ConfigurationException {
		this.verbose = verbose;
		this.dbConf = BIZConfiguration.getInstance("db.cf");
		this.ataConf = BIZConfiguration.getInstance("ata.cf");
	}

	public BIZConfiguration getDbConf() {
		return dbConf;
	}

	public String getAuthHost() throws ConfigurationException {
		return this.ataConf.get("bgms.auth.host").trim();
	}

	public AuthRes authAndGetRunInfo() throws IBException, IOException, SQLException {
		// 1. 암호 프로바이더 등록
		ProviderUtil.addProvider();

		// 2. ata.cf에 저장된 정보를 읽어옴.
		String cfAuthHost = this.ataConf.get("bgms.auth.host").trim();
		int cfAuthPort = this.ataConf.getInt("bgms.auth.port");
		String cfEmmaId = this.ataConf.get("ha.ata.id").trim();

		// The auth ID is resolved first because it names the private key file and is also part of
		// the signed CI_RV_ST string.
		String cfAuthId = getAuthId();
		BgmsConst.BS_ID = cfAuthId;
		BgmsConst.ATA_ID = cfEmmaId;

		// client private key file 읽기
		String cfAuthKeyFileName = "./cert/" + cfAuthId + "_pri.der";
		// For an auth ID of "ABC" the key is read from ./cert/ABC_pri.der, relative to the working
		// directory.
		byte[] cfAuthKeyBuffer = KeyUtil.loadKeyFromDer(cfAuthKeyFileName);

		// RandomValue와 Server Time 수신, 대칭키와 관련된 정보 생성, 컨트롤러인증
		// 3. 인증서비스를 기동한다.
		BgmsNetAuthHandler netHandler = new BgmsNetAuthHandler(cfAuthHost, cfAuthPort);
		netHandler.setAtaId(cfEmmaId);
		netHandler.setBsid(cfAuthId);
		netHandler.setPriKeyByteArr(cfAuthKeyBuffer);

		// The connection must be open before the public key request, and the steps below follow
		// the server's request/response order.
		netHandler.connect();

		// 인증서버에 공개키 요청
		netHandler.requestPublicKeyForBgms();
		if (verbose)
			System.out.println("public key request ok.");

		// 공개키 수신
		PublicKeyRes publicKeyResForBgms = netHandler.receivePublicKeyForBgms();
		if (verbose)
			System.out.println("public key response ok.");

		// 수신한 공개키는 base64로 인코딩되어 있음
		byte[] aoPubKey = Base64.decode(publicKeyResForBgms.getPublicKey().getBytes());
		BgmsConst.gwPubKey = aoPubKey;

		String randomValue = publicKeyResForBgms.getRandomValue();
		String serverTime = publicKeyResForBgms.getServerTime();

		if (verbose)
			System.out.println("received random value (bgms): " + randomValue);
		if (verbose)
			System.out.println("received server time (bgms) : " + serverTime);
		if (verbose)
			System.out.println("received public key (bgms) : " + ByteUtil.byteToHex(aoPubKey));

		// With auth ID "ABC", random value "1234" and server time "T", the plain text becomes
		// "ABC_1234_T".
		String strCI_RV_ST = cfAuthId + "_" + randomValue + "_" + serverTime;
		if (verbose)
			System.out.println("plain CI_RV_ST (bgms) : " + strCI_RV_ST);

		IBCipherWrapper cipherWrapper = new IBCipherWrapper();

		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, AtaController.auCryptoKeySize);
		// The getters below read the session key, the encrypted key and the signature only after
		// makeDigitalEnv has built the envelope from the plain text.
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());

		if (verbose)
			System.out.println("client pri file name (bgms) : " + cfAuthKeyFileName);

		// 실제 사용 거래 비밀키
		AtaController.skForBgms = cipherWrapper.getSK();
		// The handler needs the session key before sendAuth and the auth response are handled.
		netHandler.setSK(AtaController.skForBgms);

		// 인증 비밀키 및 파라메터
		byte[] encSK = cipherWrapper.getEncSK();
		BgmsConst.encSK = encSK;
		byte[] signedCI_RV_ST = cipherWrapper.getSignedCI_RV_ST();

		Properties properties = System.getProperties();
		String jreInfo = properties.getProperty("java.version");
		String osInfo = properties.getProperty("os.name") + " " + properties.getProperty("os.version");
		String emmaInstallPath = (new File(".")).getAbsolutePath();

		AuthReq authReq = new AuthReq();
		authReq.setMsgType("1011");
		authReq.setAtaId(cfEmmaId);
		authReq.setBsid(cfAuthId);
		authReq.setCiRvSt(new String(Base64.encode(signedCI_RV_ST), BgmsConst.CHARSET));
		authReq.setDbInfo(getDbInfo());
		authReq.setJreInfo(jreInfo);
		authReq.setOsInfo(osInfo);
		authReq.setAtaVersion("Version 3.3.2");
		authReq.setRunningPath(emmaInstallPath);
		// The symKey field holds the Base64 encrypted key, a "|" and the key size that the server
		// sent, for example "QUJD...|128".
		authReq.setSymKey(new String(Base64.encode(encSK), BgmsConst.CHARSET) + "|" + publicKeyResForBgms.getKeySize());

		// 인증 송신
		netHandler.sendAuth(authReq);
		if (verbose)
			System.out.println("auth_req send ok. (bgms)");

		// 인증응답 수신
		AuthRes authResForBgms = netHandler.receiveAuthForBgms();
		// A null from the handler counts as a decoding failure and is raised as a PduException.
		if (authResForBgms == null) {
			throw new PduException("Auth res Decode Error (bgms)");
		}

		if (verbose)
			System.out.println("authRes receive ok. (bgms)");

		return authResForBgms;
	}

	/**
	 * ata.cf에서 authId를 읽어온다. 암호화 플래그가 설정된 경우 복호화한다.
	 * 
	 * @return String. 인증서비스용 AUTH ID
	 * @exception ConfigurationException
	 *                , SysException
	 */
	private String getAuthId() throws ConfigurationException, SysException {
		// The value is trimmed, so surrounding spaces in ata.cf are ignored.
		String authId = this.ataConf.get("auth.id").trim();
		// 인증아이디에 대한 암호화 플래그 읽기
		boolean authEncrypted = this.ataConf.get("auth.encrypted", "0").equals("1");

		// Only the value "1" turns on decryption. If auth.encrypted is absent, the default "0"
		// leaves the ID as written.
		if (authEncrypted) {
			String sk = "KEY_PLACEHOLDER";
			sk = StringUtil.fillChar(sk, 32, 0, '0');
			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			aesCipher.init(false, sk.getBytes());

			byte[] unbase64AuthId = Base64.decode(authId);

			try {
				byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
				authId = new String(byteAuthId).trim();
			} catch (SysException e) {
				System.out.println("Exception occurred when encryping ata.cf, " + e.getMessage());
			}
		}
		return authId;
	}

	/**
	 * DB버전 조회
	 * 
	 * @return dbInfo
	 * @throws ConfigurationException
	 * @throws DBException
	 * @throws SQLException
	 */
	private String getDbInfo() throws ConfigurationException, DBException, SQLException {
		// db.count defaults to 1, and each index is passed to GDBConnector. Two databases give
		// text like "NameA 1.0;NameB 2.0;", with a ";" after each entry.
		int cfDbCount = this.dbConf.getInt("db.count", 1);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cfDbCount; i++) {
			Connection conn = GDBConnector.getConnection(i);
			DatabaseMetaData dbmd = conn.getMetaData();
			sb.append(dbmd.getDatabaseProductName() + " " + dbmd.getDatabaseProductVersion());
			sb.append(";");
		}
		return sb.toString();
	}

}
