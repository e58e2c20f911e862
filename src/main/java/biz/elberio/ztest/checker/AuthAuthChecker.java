/*
 * Performs a one-shot authentication handshake with the auth server named in ata.cf and returns
 * the server's run-info response. authAndGetRunInfo connects, fetches the server's public key,
 * random value and server time, signs "authId_random_time" with the client private key, and wraps
 * a session key for the server. It then fills a run-info request with the last block name, host
 * and MAC addresses, OS, JRE, install path and one product/version entry per configured database,
 * sends it, and waits for the reply. Both configurations are loaded once in the constructor; the
 * getters only expose them.
 */
package biz.elberio.ztest.checker;

import biz.elberio.controller.AtaController;
import biz.elberio.db.GDBConnector;
import biz.elberio.main.NetworkInfo;
import biz.elberio.net.IBNetAuthHandler;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.KeyUtil;
import ib.frame.crypto.ProviderUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;
import ib.frame.file.FileUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.DateUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduPublicKeyRes;
import ib.pdu.emma.IBPduRunInfoReq;
import ib.pdu.emma.IBPduRunInfoRes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

public class AuthAuthChecker {
	
	/**
	 * When true, each handshake step prints a progress line to stdout.
	 */
	private boolean		verbose			= false;
	private BIZConfiguration		dbConf					= null;
	private BIZConfiguration		ataConf					= null;

	public AuthAuthChecker(boolean debug) throws ConfigurationException 
	{
		this.verbose		= debug;
		this.dbConf			= BIZConfiguration.getInstance("db.cf");
		this.ataConf		= BIZConfiguration.getInstance("ata.cf");
	}
	public BIZConfiguration getEmmaConf()
	{
		return this.ataConf;
	}
	
	public BIZConfiguration getDbConf()
	{
		return this.dbConf;
	}

	public String getAuthHost() throws ConfigurationException
	{
		return this.ataConf.get("auth.host").trim();
	}
	
	/**
	 * Each step depends on the one before it: the public key response supplies the values that are
	 * signed, and the session key is set on the handler and passed to the request before sending.
	 * Throws PduException when the reply cannot be decoded.
	 */
	public IBPduRunInfoRes authAndGetRunInfo() throws IBException, IOException, SQLException
	{
		ProviderUtil.addProvider();

		String cfAuthHost	= this.ataConf.get("auth.host").trim();
		int cfAuthPort	= this.ataConf.getInt("auth.port");
		
		IBNetAuthHandler netHandler	= new IBNetAuthHandler(cfAuthHost, cfAuthPort);
		
		netHandler.connect();
		netHandler.requestPublicKey();

		if (this.verbose)
			System.out.println("public key request ok.");
		
		IBPduPublicKeyRes pPublicKeyRes	= netHandler.receivePublicKey();
		
		if (this.verbose)
			System.out.println("public key response ok.");
		
		byte[] aoPubKey			= pPublicKeyRes.getPublicKey().getValue();
		int randomValue	= pPublicKeyRes.getRandomValue();
		int serverTime	= pPublicKeyRes.getServerTime();
			
		if (this.verbose)
			System.out.println("received random value: " +randomValue);
		
		if (this.verbose)
			System.out.println("received server time : " +serverTime);
			
		if (this.verbose)
			System.out.println("received public key  : " + ByteUtil.byteToHex(aoPubKey));
		
		String cfAuthId	= this.ataConf.get("auth.id").trim();
		// For example, id "abc", random value 42 and server time 1700 give "abc_42_1700", the
		// string the cipher wrapper signs.
		String strCI_RV_ST	= cfAuthId		+"_"+ 
				Integer.toString(randomValue)	+"_"+ 
				Integer.toString(serverTime);
		
		if (this.verbose)
			System.out.println("plain CI_RV_ST: " + strCI_RV_ST);
		
		// The private key file is named after the auth id, so id "abc" loads ./cert/abc_pri.der.
		String cfAuthKeyFileName	= "./cert/" + cfAuthId + "_pri.der";
		byte[] cfAuthKeyBuffer	= KeyUtil.loadKeyFromDer(cfAuthKeyFileName);
		
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, AtaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
		
		
		if (this.verbose)
			System.out.println("client pri file name: " + cfAuthKeyFileName);
		
		byte[] sk				= cipherWrapper.getSK();
		
		netHandler.setSK(sk);
		
		
	
		byte[] encSK						= cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST	= cipherWrapper.getSignedCI_RV_ST();
		
		IBPduRunInfoReq pRunInfoReq  = new IBPduRunInfoReq(sk);	

		pRunInfoReq.setSymmetricalKey(encSK);
		pRunInfoReq.setClientId(cfAuthId);
		pRunInfoReq.setCI_RV_ST(signedCI_RV_ST);
		
		// The file returned by FileUtil.getSortedFile for the ban directory (default ./ban/auth/)
		// names the last block. When it returns an empty string, authId.block.yyyyMMdd for today's
		// date is used instead.
		String cfAuthBanFilePath	= this.ataConf.get("file.path.auth.ban","./ban/auth/").trim();
		
		String lastBlock = FileUtil.getSortedFile(cfAuthBanFilePath);
		
		if(lastBlock.equals(""))
			lastBlock = cfAuthId + ".block."+DateUtil.getCurrentDateString("yyyyMMdd");
		
		pRunInfoReq.setLastBlock(lastBlock);
		
		InetAddress addr		= InetAddress.getLocalHost();
		String auth_ip_addr	= addr.getHostAddress();
		
		// The IP and MAC fields are only filled when a value was found.
		if(auth_ip_addr!=null)
			pRunInfoReq.setIpAddress(StringUtil.addNull(auth_ip_addr));
		
		String auth_mac_addr = NetworkInfo.getMacAddress();
		
		if(auth_mac_addr!=null)
			pRunInfoReq.setMacAddress(StringUtil.addNull(auth_mac_addr));
		
		Properties properties = System.getProperties();

		String jreInfo = properties.getProperty("java.version");

		String osInfo = properties.getProperty("os.name") +" "+ properties.getProperty("os.version");	

		String emmaInstallPath	= (new File(".")).getAbsolutePath();
		
		
		// db.count defaults to 1. Each database adds one "product version;" entry, so two
		// databases give two semicolon-terminated entries.
		int cfDbCount = this.dbConf.getInt("db.count", 1);
		
		StringBuffer sb = new StringBuffer();
		
		for(int i=0;i<cfDbCount;i++)
		{	
			Connection conn =  GDBConnector.getConnection(i);
			
			DatabaseMetaData dbmd = conn.getMetaData();
			
			sb.append(dbmd.getDatabaseProductName() +" "+ dbmd.getDatabaseProductVersion());
			sb.append(";");
		}
		
		String dbInfo = sb.toString();

		pRunInfoReq.setPduVersion(StringUtil.addNull("1.48"));
		pRunInfoReq.setEmmaVersion(StringUtil.addNull("Version 3.3.2"));
		pRunInfoReq.setOsInfo(StringUtil.addNull(osInfo));
		pRunInfoReq.setDbInfo(StringUtil.addNull(dbInfo));
		pRunInfoReq.setJreInfo(StringUtil.addNull(jreInfo));
		pRunInfoReq.setEmmaInstallPath(StringUtil.addNull(emmaInstallPath));
		
		netHandler.sendAuth(pRunInfoReq);
		
		if (this.verbose)
			System.out.println("run_info_req send ok.");
		
		IBPduRunInfoRes pRunInfoRes	= netHandler.receiveAuth();
		
		// A null reply is treated as a decode failure and thrown rather than returned.
		if (pRunInfoRes == null) 
			throw new PduException("Pdu Decode Error");

		if (this.verbose)
			System.out.println("run_info_req receive ok.");
		
		return pRunInfoRes;
	}
}
