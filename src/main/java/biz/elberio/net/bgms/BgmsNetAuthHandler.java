/*
 * Runs the client side of the BGMS handshake over the stream pair inherited from IBNetAuthHandler.
 * requestPublicKeyForBgms sends this side's RSA public key, derived from the stored PKCS#8 private
 * key, as message 1009 with bsid and ataId. receivePublicKeyForBgms reads the plain JSON 1010
 * reply and picks the AES cipher from its key size. Only after that can sendAuth encrypt the auth
 * fields with the key given to setSK. receiveAuthForBgms then decrypts the 1012 reply with the
 * same cipher and key. aesCipher stays null until the 1010 reply arrives, so this order is
 * required.
 */
package biz.elberio.net.bgms;

import biz.elberio.constant.BgmsConst;
import biz.elberio.controller.AtaController;
import biz.elberio.net.IBNetAuthHandler;
import biz.elberio.vo.auth.AuthReq;
import biz.elberio.vo.auth.AuthRes;
import biz.elberio.vo.auth.PublicKeyReq;
import biz.elberio.vo.auth.PublicKeyRes;

import com.google.gson.Gson;

import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.IBException;
import ib.frame.exception.NetException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.util.encoders.Base64;

public class BgmsNetAuthHandler extends IBNetAuthHandler{

	/**
	 * Symmetric key used to both encrypt sendAuth fields and decrypt the auth reply; must be set
	 * before either call.
	 */
	private byte[] sk = null;							//symmetric key
	/**
	 * Chosen in receivePublicKeyForBgms; the auth methods fail on it until then.
	 */
	private IBSymmAESCipher aesCipher;					//Symmetric code Processing For AES
	private Gson gson = new Gson();			//json Converter
	
	private String bsid;
	private String ataId;

	/**
	 * PKCS#8-encoded RSA private key bytes, the sole source of the public key sent in message
	 * 1009.
	 */
	private byte[] priKeyByteArr;
	
	public BgmsNetAuthHandler(String hostIp, int hostPort) {
		super(hostIp, hostPort);
	}

	/**
	 * set sk
	 */
	@Override
	public void setSK(byte[] sk) {
		this.sk = sk;
	}
	
	/**
	 * send authentication message for BGMS
	 *   > return false after sending
	 *   > throws NetException on send failure
	 */
	public boolean sendAuth(AuthReq authReq) throws NetException, SysException{
		
		if(authReq == null) {
			throw new SysException("[BGMS] AuthReq is not set.");
		}
		
		logger.debug(authReq.toString());
		
		// Initialised once for encryption; each of the eight calls below reuses this state, so a
		// field left null is sent as the encrypted empty string.
		aesCipher.init(true, sk);
		
		authReq.setBsid(getEncryptStringData(authReq.getBsid()));
		authReq.setAtaId(getEncryptStringData(authReq.getAtaId()));
		authReq.setCiRvSt(getEncryptStringData(authReq.getCiRvSt()));
		authReq.setDbInfo(getEncryptStringData(authReq.getDbInfo()));
		authReq.setJreInfo(getEncryptStringData(authReq.getJreInfo()));
		authReq.setOsInfo(getEncryptStringData(authReq.getOsInfo()));
		authReq.setRunningPath(getEncryptStringData(authReq.getRunningPath()));
		authReq.setAtaVersion(getEncryptStringData(authReq.getAtaVersion()));
		
		// Fields now hold Base64 ciphertext, so the whole request can go out as ordinary JSON.
		byte[] dataBuf = gson.toJson(authReq).getBytes(BgmsConst.CHARSET);
		byte[] sendBuf = makeSendBuf("0000", dataBuf);
		
		try {
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();

			if (logger.isTraceEnabled()) {
				logger.trace("send buffer[auth_req][{}] (bgms) : {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));
			}
		} catch (IOException e) {
			throw new NetException("auth_req send fail. (bgms) ", e);
		}
		
		return false;
	}
	
	/**
	 * receive authentication message from bgms server
	 */
	public AuthRes receiveAuthForBgms() throws NetException, SysException{
		
		byte[] readBuf = null;
		
		byte[] headerBuf = new byte[42];
		byte[] lengthBuf = new byte[6];
		
		try{
			// A single read may return fewer than 42 bytes without reaching end of stream, so
			// reading repeats until the whole header is filled. Only -1 is treated as failure.
			if( !readFull(headerBuf)) {
				throw new NetException("Unable to receive results from the authentication server. (bgms)");
			}
			// read total length
			System.arraycopy(headerBuf, 36, lengthBuf, 0, lengthBuf.length);
			// The six header bytes at offsets 36 to 41 hold the body length as decimal text, e.g.
			// "000128" gives 128; non-digit text raises NumberFormatException, which the
			// IOException handler does not catch.
			int totalSize = Integer.parseInt(new String(lengthBuf, BgmsConst.CHARSET));
			
			logger.debug("total size[{}] (bgms)", totalSize);
			// The header fixes how many body bytes are read, so the stream stays aligned for the
			// next message.
			readBuf = TcpUtil.readPacket(dis, totalSize);

			if (logger.isTraceEnabled()) {
				logger.trace("recv buffer[{}] (bgms) : {}", readBuf.length, ByteUtil.byteToHex(readBuf));
			}
			
			// decrypt
			aesCipher.init(false, sk);
			byte[] decbuf = aesCipher.doFinal(readBuf, 0);
			// convert string
			AuthRes authRes = gson.fromJson(new String(decbuf, BgmsConst.CHARSET).trim(), AuthRes.class);

			logger.debug(authRes.toString());
			
			if (logger.isTraceEnabled()) {
				logger.trace("crypto decrypted recv type[{}], body size[{}] (bgms)", authRes.getMsgType(),
						totalSize);
				logger.trace("crypto decrypted recv buffer[{}] (bgms): {}", decbuf.length,
						ByteUtil.byteToHex(decbuf));
			}
			
			logger.debug("auth_res_code: {}", authRes.getResCode());
			
			// The type is checked only after decryption, because it lives inside the encrypted
			// body.
			if (!authRes.getMsgType().equals("1012")) {
				throw new SysException("unexpected msg type, code (bgms): "+authRes.getMsgType());
			}
			
			return authRes;
		}catch(IOException e){
			throw new NetException("auth_res receive fail. (bgms)", e);
		}
	}

	public PublicKeyRes receivePublicKeyForBgms() throws NetException, IBException{

        byte[] readBuf = null;
		byte[] headerBuf = new byte[42];
		byte[] lengthBuf = new byte[6];
		
		try {
			// wait for Authorization server 
			if( !readFull(headerBuf)) {
				throw new NetException("Unable to receive results from the immg server. (bgms)");
			}
			// read total length
	        System.arraycopy(headerBuf, 36, lengthBuf, 0, lengthBuf.length);
	        int totalSize = Integer.parseInt( new String(lengthBuf, BgmsConst.CHARSET));
			
			logger.debug("total size[{}] (bgms)", totalSize);
			
			// read trans data
			readBuf = TcpUtil.readPacket(dis, totalSize);
			
			if(logger.isTraceEnabled()){
				logger.trace("recv buffer[{}] (bgms): {}", readBuf.length, ByteUtil.byteToHex(readBuf));
			}
			
			// Unlike the auth reply, this body is parsed without decryption, since no cipher
			// exists yet at this point.
			PublicKeyRes publicKeyRes = gson.fromJson(new String(readBuf, BgmsConst.CHARSET), PublicKeyRes.class);

			if (!publicKeyRes.getMsgType().equals("1010")) {
				throw new IBException("unexpected msg type, code (bgms): "+publicKeyRes.getMsgType());
			}
			
			int keySize = Integer.parseInt(publicKeyRes.getKeySize());
			// Stored statically so the controller sees the negotiated size as well.
			AtaController.symKeySize = keySize;
			
			// A key size of 16 selects IBSymmAESCipher; any other value, such as 32, selects
			// IBSymmAES256Cipher.
			if(keySize == 16){
				aesCipher = new IBSymmAESCipher();
			}else{
				aesCipher = new IBSymmAES256Cipher();
			}
			
			return publicKeyRes;
		}catch(IOException e){
			throw new NetException("public key receive fail (bgms)", e);
		}
	}

	public boolean requestPublicKeyForBgms() throws NetException, IBException {
		try{
			
			byte[] myPubKey = getPublicKeyFromPrivateKey();

			if(myPubKey == null) {
				throw new SysException("get public Key from private Key ERROR");
			}
			
			// The key bytes are X.509 encoded and Base64 text, so they fit in a JSON string; bsid
			// and ataId are null unless their setters ran first.
			PublicKeyReq publicKeyReq = new PublicKeyReq("1009", new String(Base64.encode(myPubKey)), bsid, ataId);
			
			String json = gson.toJson(publicKeyReq);
			byte[] dataBuf = json.getBytes(BgmsConst.CHARSET);
			byte[] sendBuf = makeSendBuf("0000", dataBuf);
			
			dos.write(sendBuf, 0, sendBuf.length);
			dos.flush();

			if (logger.isTraceEnabled()) {
				logger.trace("send buffer[public_key_req][{}](bgms): {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));
			}

			
		} catch(IOException e){
			throw new NetException("public key send fail.(bgms)", e);
		}
		
		return true;
	}
	
	/**************************
	 *	PRIVATE
	 **************************/
	
	/**
	 *  Create public key from private key
	 * @return byte[] public key byte-array 
	 */
	private byte[] getPublicKeyFromPrivateKey(){
		
		byte[] pubKeyByteArr = null;
		
		try{
			// Rebuilds the public key from the modulus and public exponent carried in the private
			// key's CRT form.
			KeyFactory fac = KeyFactory.getInstance("RSA");
			PKCS8EncodedKeySpec PKCS8Spec = new PKCS8EncodedKeySpec(priKeyByteArr);
			Key myPrivateKey= fac.generatePrivate(PKCS8Spec);
			
			// The cast needs a CRT private key; otherwise the exception is caught below.
			RSAPrivateCrtKey privk =(RSAPrivateCrtKey) myPrivateKey;
			
			/** make RSAPublicKeySpec value Modulus, exponent in privatekey  */
			RSAPublicKeySpec publicKeySpec = new java.security.spec.RSAPublicKeySpec(privk.getModulus(), privk.getPublicExponent() );
			
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				
			/** generate PublicKey using publickeySpec */
			PublicKey myPublicKey = keyFactory.generatePublic(publicKeySpec);
			pubKeyByteArr = myPublicKey.getEncoded();
		}catch(Exception e) {
			// Any failure, including a missing key array, is only logged and null is returned,
			// which requestPublicKeyForBgms turns into a SysException.
			logger.error(e.getMessage(),e);
		}
		
		return pubKeyByteArr;
	
	}
	
	/**
	 * Set BSID
	 * @param cfAuthId BSID
	 */
	public void setBsid(String cfAuthId) {
		this.bsid = cfAuthId;
	}

	/**
	 * Set ATAID
	 * @param cfEmmaId ATAID
	 */
	public void setAtaId(String cfEmmaId) {
		this.ataId = cfEmmaId;
	}

	/**
	 * do encrypt and base64 encoding of string data
	 * @param data string data
	 * @return encrypt & encoding data
	 */
	private String getEncryptStringData(String data) throws SysException{
		if(data == null) {
			data = "";
		}
		// Ciphertext is Base64-encoded so arbitrary bytes can be carried as text; the cipher must
		// already be initialised for encryption, as sendAuth does.
		return new String(Base64.encode(aesCipher.doFinal(data.getBytes(BgmsConst.CHARSET), 0)), BgmsConst.CHARSET);
	}

	public void setPriKeyByteArr(byte[] priKeyByteArr) {
		this.priKeyByteArr = priKeyByteArr;
	}
}
