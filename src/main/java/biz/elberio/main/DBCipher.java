/*
 * Encrypts the database credentials in conf/db.cf in place. The constructor collects the plaintext
 * dbN.user and dbN.password values for N from 0 to db.count-1. It derives the AES key from auth.id
 * in ata.cf, first decrypting auth.id with AuthCipher's key when auth.encrypted is "1". The key
 * therefore comes from the plaintext id whether or not AuthCipher has already run. enc() rewrites
 * each matching line with Base64 ciphertext and forces db.encrypted to "1". main skips enc() when
 * db.encrypted is already "1".
 */
package biz.elberio.main;

import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.util.encoders.Base64;

public class DBCipher {

	/** database, ata configuration object */
	private BIZConfiguration dbConf = null;
	
	private BIZConfiguration ataConf = null;	
	
	private int count = 1;
	
	private String authId = null;
	
	/** 비밀키 */
	private String sk = null;	
	
	/** 암호화 여부 (1:암호화 0:암호화 X) */
	private boolean  dbEncrypted = false;
	private IBSymmAESCipher aesCipher = null;
	
	/**
	 * Holds the plaintext values keyed by property name, loaded before the file is rewritten.
	 */
	private HashMap<String,String> mapDbInfo = new HashMap<String,String>();
	
	/** ATA - DB 인증 암호화 여부 (true : 암호화 , false : 암호화X) */
	private boolean  authCipher = false;
	
	public DBCipher() throws ConfigurationException{
	
		this.aesCipher = new IBSymmAESCipher();
		this.ataConf = BIZConfiguration.getInstance("ata.cf");
		this.dbConf = BIZConfiguration.getInstance("db.cf");
		this.authId = this.ataConf.get("auth.id");		
		this.dbEncrypted = this.dbConf.get("db.encrypted").equals("1");
		// A missing auth.encrypted counts as "0", so auth.id is used as stored.
		this.authCipher = this.ataConf.get("auth.encrypted","0").equals("1");	
		
		// This local cipher is separate from the field and is used only to decrypt auth.id.
		if(authCipher){
			String sk = "SECRET_KEY";
			sk = StringUtil.fillChar(sk, 32 , (byte)0, '0');
			
			IBSymmAESCipher aesCipher = new IBSymmAESCipher();
			byte[] unbase64AuthId = null;
			byte[] byteAuthId = null;
			
			try{
				aesCipher.init(false, sk.getBytes());
				unbase64AuthId = Base64.decode(this.authId);
				byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
			}catch(SysException e){
				System.out.println("Exception occurred when encryping ata.cf, "+e.getMessage());
			}
							
			// trim removes characters up to U+0020, including zero bytes, from both ends of the
			// decrypted id.
			this.authId = new String(byteAuthId).trim();
		}	
	
		// For example, db.count = 2 loads db0.user, db0.password, db1.user and db1.password.
		this.count = dbConf.getInt("db.count");
		for (int i = 0; i < count; i++) {			
			this.mapDbInfo.put("db"+i+".user", this.dbConf.get("db"+i+".user"));
			this.mapDbInfo.put("db"+i+".password", this.dbConf.get("db"+i+".password"));
		}
	
		// The key is the auth id plus a fixed suffix, passed through fillChar with length 32.
		this.sk = this.authId + "_SECRET_KEY";
		this.sk = StringUtil.fillChar(sk, 32 , (byte)0, '0');
				
	}
	
	public void enc() {
		
		String line = null;
		String key = null;
		String db = null;
		String output_line = null;
		StringBuilder contents = new StringBuilder();
		BufferedReader input = null;
		BufferedWriter output = null;
		try {
			
			input = new BufferedReader(new FileReader(
					"conf/db.cf"));
	
			while ((line = input.readLine()) != null) {
				line = line.trim();
				// Reset for each line so that a line matching no credential key is written
				// unchanged.
				output_line = null;
	
				// Each line is tested against every index; the key must be a prefix of the trimmed
				// line, so "db0.user = x" matches index 0.
				for (int i = 0; i < this.count; i++) {
				
					db = "db" + i + ".user";
					key = "db" + i + ".password";
					if (line.startsWith(db)) {
						
						this.aesCipher.init(true, this.sk.getBytes());
						byte[] encBuf = this.aesCipher.doFinal(this.mapDbInfo.get(db).getBytes(), 0);				
						
						// Keeps the text up to the first '=' and replaces the value; the value is
						// taken from mapDbInfo, not from the line.
						output_line = line.substring(0,line.indexOf("=")+1) + " " + new String(Base64.encode(encBuf));
						System.out.println("db"+i+".user has encrypted to "+ output_line);
						
					} else if (line.startsWith(key)) {	
						
						this.aesCipher.init(true, this.sk.getBytes());
						byte[] encBuf = this.aesCipher.doFinal(this.mapDbInfo.get(key).getBytes(), 0);
						
						output_line = line.substring(0,line.indexOf("=")+1) + " " + new String(Base64.encode(encBuf));
						System.out.println("db"+i+".password has encrypted to "+ output_line);								
						
					}
				}
				
				// 암호화 대상이 아닌 줄은 그대로 유지
				if (output_line == null) {
					output_line = line;
				}
				
				// Overrides any earlier result so the flag line always ends up as "db.encrypted =
				// 1".
				if(line.startsWith("db.encrypted")){
					output_line = "db.encrypted = 1";
				}
				
				contents.append(output_line);
				contents.append(System.getProperty("line.separator"));
	
			}
			// Written only after the whole file has been read, because FileWriter truncates it.
			output = new BufferedWriter(new FileWriter("conf/db.cf"));
			output.write(contents.toString());
			System.out.println("Database information has been successfully encrypted");
	
		}catch(IOException ioe){
			System.err.println("IOException occurred when encryping db.cf, "+ioe.getMessage());
		}catch(Exception e){
			System.err.println("Exception occurred when encryping db.cf, "+e.getMessage());
		} finally {
			// A null stream from a failed open throws NullPointerException here, which is ignored.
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
	
	/**
	 * DBCipher main method
	 */
	public static void main(String[] args) {
		
		PropertyConfigurator.configure("conf/log4j.properties");

		DBCipher cfCrypto = null;
		
		try {
			cfCrypto = new DBCipher();
			
			// Already-encrypted values are not encrypted again.
			if(!cfCrypto.dbEncrypted){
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
