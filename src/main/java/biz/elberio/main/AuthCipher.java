/*
 * Encrypts the authentication credentials in conf/ata.cf in place. The constructor reads auth.id,
 * auth.password and auth.encrypted through BIZConfiguration and prepares an AES key. enc() then
 * rewrites the file line by line. It swaps the auth.id and auth.password values for Base64 AES
 * ciphertext of the configured values and forces the auth.encrypted line to "1". main runs enc()
 * only while auth.encrypted is not "1", so credentials are not encrypted a second time.
 */
package biz.elberio.main;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.util.encoders.Base64;

public class AuthCipher {

	/** ata configuration object */
	private BIZConfiguration ataConf = null;	
	
	/** 인증용 ID */
	private String authId = null;
	
	/** 인증용 암호 */
	private String authPwd = null;
	
	/** 암호화 여부 (1:암호화 0:암호화 X) */
	private boolean authEncrypted = false;

	/** 비밀키 */
	private String sk = null;
	
	/** AES 암호화 객체 */
	private IBSymmAESCipher aesCipher = null;
	
	/**
	 * authEncrypted is true only when auth.encrypted is exactly "1"; any other value means
	 * plaintext.
	 */
	public AuthCipher() throws ConfigurationException {
	
		this.aesCipher = new IBSymmAESCipher();
		this.ataConf = BIZConfiguration.getInstance("ata.cf");
		
		this.authId = this.ataConf.get("auth.id");		
		this.authPwd = this.ataConf.get("auth.password");			
		this.authEncrypted = this.ataConf.get("auth.encrypted").equals("1");
		
		sk = "SECRET_KEY";
		// The key goes through StringUtil.fillChar with length 32. DBCipher derives the same key
		// to decrypt auth.id, so the two derivations must stay identical.
		this.sk = StringUtil.fillChar(sk, 32 , (byte)0, '0');
				
	}
	
	/**
	 * The whole file is read into memory before it is reopened for writing, because FileWriter
	 * truncates the file. Every line is trimmed, so indentation is not preserved.
	 */
	public void enc(){
		
		String line = null;
		String output_line = null;
		StringBuilder contents = new StringBuilder();
		BufferedReader input = null;
		BufferedWriter output = null;
		try {
			
			input = new BufferedReader(new FileReader(
							"conf/ata.cf"));
	
			while ((line = input.readLine()) != null) {
				line = line.trim();		
				// The ciphertext comes from the value loaded by the constructor, not from this
				// line's text. The key text up to the first '=' is kept; for example "auth.id=abc"
				// becomes "auth.id= " followed by Base64. A line without '=' gives indexOf -1 and
				// keeps no key text.
				if (line.startsWith("auth.id")) {			
					// The cipher is re-initialised before each doFinal so both values are
					// encrypted from the same starting state.
					this.aesCipher.init(true, this.sk.getBytes());
					byte[] encBuf = this.aesCipher.doFinal(this.authId.getBytes(), 0);
					
					output_line = line.substring(0,line.indexOf("=")+1) + " " + 
					new String(Base64.encode(encBuf));
					System.out.println("Authentication id has encrypted to " + new String(Base64.encode(encBuf)));
					
				} else if(line.startsWith("auth.password")){
					this.aesCipher.init(true, this.sk.getBytes());
					byte[] encBuf = this.aesCipher.doFinal(this.authPwd.getBytes(), 0);
					
					output_line = line.substring(0,line.indexOf("=")+1) + " " + 
					new String(Base64.encode(encBuf));
					System.out.println("Authentication password has encrypted to " + new String(Base64.encode(encBuf)));
					
				} else {
					output_line = line;
				}
				
				// Checked after the other branches, so the encrypted flag line is always replaced.
				if(line.startsWith("auth.encrypted")){
					output_line = "auth.encrypted = 1";
				}
				
				contents.append(output_line);
				contents.append(System.getProperty("line.separator"));
			}
			
			output = new BufferedWriter(new FileWriter(
					"conf/ata.cf"));
			output.write(contents.toString());
			System.out.println("Authentication information has been successfully encrypted");
	
		}catch(IOException ioe){
			System.err.println("IOException occurred when encryping ata.cf, "+ioe.getMessage());
		}catch(Exception e){
			System.err.println("Exception occurred when encryping ata.cf, "+e.getMessage());
		} finally {
			// input or output is still null if opening failed; the resulting NullPointerException
			// is caught and ignored.
			try {
				input.close();
			} catch (Exception ignore) {
				;
			} finally {
				try {
					output.close();
				} catch (Exception ignore) {
					;
				}
			}
		}	
	}
	
	public static void main(String[] args) {
		
		PropertyConfigurator.configure("conf/log4j.properties");

		AuthCipher cfCrypto = null;
		
		try {
			cfCrypto = new AuthCipher();
			
			if(!cfCrypto.authEncrypted){
				cfCrypto.enc();
			}else{
				System.out.println("Already Encrypted.");
			}			
		} catch (ConfigurationException ce) {
			ce.printStackTrace();
		} catch (Exception e) {			
			e.printStackTrace();		
		}
		
	}
}
