/*
 * Checks whether this client can authenticate against a relay server given as "host:port". The
 * calls go in order: init, requestPublicKey, requestAuthority, then checkResult. init resolves the
 * auth id, loads the private key and opens the handler. requestPublicKey stores the server's key
 * response, requestAuthority signs and sends the auth request built from it, and checkResult reads
 * the reply kept by the handler. The state passed between steps lives in fields, so calling a
 * later step first hits a null field.
 */
package biz.elberio.ztest.checker;

import biz.elberio.controller.AtaController;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.crypto.IBCipherWrapper;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.crypto.KeyUtil;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBPduAuthClientReq;
import ib.pdu.emma.IBPduAuthClientRes;
import ib.pdu.emma.IBPduPublicKeyRes;

import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

public class RsAuthChecker {
	
	private boolean		verbose			= false;
	private BIZConfiguration		dbConf					= null;
	private BIZConfiguration		ataConf					= null;
	
	private IBPduPublicKeyRes pPublicKeyRes = null;
	private IBPduAuthClientReq pAuthClientReq = null;
	private IBPduAuthClientRes pAuthClientRes = null;
	
	private byte[] sk = null;
	private IBAuthCheckHandler netHandler				= null;
	
	private String		cfGwCharset					= null;
	private String		cfAuthId					= null;
	
	/**
	 * Client private key from ./cert/<authId>_pri.der; init loads it and requestAuthority uses it
	 * to sign.
	 */
	protected byte[] cfAuthKeyBuffer= null;
	

	
	
	public RsAuthChecker(boolean debug) throws ConfigurationException 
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

	public IBAuthCheckHandler getNetHandler() {
		return netHandler;
	}
	
	public void init(String ipPort) throws IBException
	{
		cfGwCharset					= StringUtil.nvl(ataConf.get("gw.charset", ""));
		cfAuthId					= StringUtil.nvl(ataConf.get("auth.id"));
		
		// When auth.encrypted is "1", auth.id holds Base64 AES ciphertext, decrypted here with a
		// built-in key padded to 32 characters. If decryption fails, the message is printed and
		// the still-encoded id is kept.
		boolean authCipher = ataConf.get("auth.encrypted", "0").equals("1");
		
		if(authCipher)
		{
			String sk = "BIZTALK";
			sk = StringUtil.fillChar(sk, 32, 0, '0');
			
			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			
			aesCipher.init(false, sk.getBytes());
			
			byte[] unbase64AuthId = Base64.decode(cfAuthId);
			try {
				byte[] byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
				cfAuthId = new String(byteAuthId).trim();
			} catch (SysException e) {
				System.out.println("Exception occurred when encryping ata.cf, "+e.getMessage());
			}
		}
		
		String cfAuthKeyFileName	= "./cert/" + cfAuthId + "_pri.der";
		cfAuthKeyBuffer	= KeyUtil.loadKeyFromDer(cfAuthKeyFileName);
		
        String rsIP			= null;
        int rsPort			= 0;
        
        try {
        	// For example, "relay:9000" gives host relay and port 9000. A missing or non-numeric
        	// port, like an I/O failure, becomes a NetException that shows whatever was parsed so
        	// far.
        	String[] div = StringUtil.split(ipPort, ":", true);
        	
        	rsIP		= div[0];
        	rsPort	= Integer.parseInt(div[1]);

        	netHandler = new IBAuthCheckHandler(rsIP, rsPort);
        } catch(IOException e) {
        	throw new NetException("ip, port fail ip["+rsIP+"], port["+rsPort+"] ");
        } catch (Exception e){
        	throw new NetException("ip, port fail ip["+rsIP+"], port["+rsPort+"] ");
        } 
	}
	
	
	/**
	 * Stores the response for requestAuthority. Always returns true; any failure surfaces as an
	 * exception.
	 */
	public boolean requestPublicKey() throws IBException 
	{
		netHandler.requestPublicKey();
		if (this.verbose) System.out.println("public key request ok.");
		
		pPublicKeyRes	= netHandler.receivePublicKey();
		if (this.verbose) System.out.println("public key response ok.");
		
		return true;
	}
	
	public boolean requestAuthority() throws IBException 
	{
		// Needs the response stored by requestPublicKey; calling this first throws
		// NullPointerException.
		byte[] aoPubKey			= pPublicKeyRes.getPublicKey().getValue();
		int randomValue	= pPublicKeyRes.getRandomValue();
		int serverTime	= pPublicKeyRes.getServerTime();
		
		if (this.verbose) System.out.println("received random value: " +randomValue);
		
		if (this.verbose) System.out.println("received server time : " +serverTime);
		
		if (this.verbose) System.out.println("received public key  : " + ByteUtil.byteToHex(aoPubKey));
		
		String strCI_RV_ST	= cfAuthId		+"_"+ 
				Integer.toString(randomValue)	+"_"+ 
				Integer.toString(serverTime);
		
		if (this.verbose) System.out.println("plain CI_RV_ST: " + strCI_RV_ST);

		
		IBCipherWrapper cipherWrapper = new IBCipherWrapper();
		cipherWrapper.init(cfAuthKeyBuffer, aoPubKey, AtaController.auCryptoKeySize);
		cipherWrapper.makeDigitalEnv(strCI_RV_ST.getBytes());
		sk	= cipherWrapper.getSK();			
		// The handler gets the session key and crypto method before the request built with the
		// same key is sent.
		netHandler.setCryptoInfo(sk, AtaController.auCryptoMethod);
		
		if (this.verbose) System.out.printf("plain sk[%d]: %s \n", sk.length, ByteUtil.byteToHex(sk));
		
		byte[] encSK						= cipherWrapper.getEncSK();
		byte[] signedCI_RV_ST	= cipherWrapper.getSignedCI_RV_ST();
		
		pAuthClientReq		= new IBPduAuthClientReq(sk);	

		pAuthClientReq.setSymmetricalKey(encSK);
		pAuthClientReq.setClientId(cfAuthId);
		pAuthClientReq.setCI_RV_ST(signedCI_RV_ST);
		
		pAuthClientReq.setCryptoMethod((short)AtaController.auCryptoMethod);
		pAuthClientReq.setCryptoKeySize((short)AtaController.auCryptoKeySize);
		pAuthClientReq.setSessionType("MTS"); 					
		pAuthClientReq.setPduVersion("1.48");
		pAuthClientReq.setEmmaVersion("Version 3.3.2");
		pAuthClientReq.setSessionCharset(cfGwCharset);
		
		netHandler.setPAuthClientReq(pAuthClientReq);
		netHandler.sendAuth();
		if (this.verbose) System.out.println("auth_client_req send ok.");
		
		// The reply stays inside the handler; checkResult reads it later through
		// getPAuthClientRes.
		netHandler.receiveAuth();
		if (this.verbose) System.out.println("auth_client_res receive ok.");
		
		return true;
	}
	
	
	public boolean checkResult()
	{
		boolean ret = false;
		
		pAuthClientRes = netHandler.getPAuthClientRes();
		
		int iResCode = pAuthClientRes.getAuthClientRes();
		
		// Only code 1000 counts as success; any other code is printed and yields false.
		switch(iResCode)
		{
			case 1000:
				ret = true;
				break;
				
			default:
				System.out.println("RS Auth Result Fail.["+iResCode+"]");
				break;
		}
		return ret;
	}
}
