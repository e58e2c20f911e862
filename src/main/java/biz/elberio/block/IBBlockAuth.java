/*
 * Loads recipient block lists from a text file and answers exact-match lookups on them. generate
 * reads authBlockFileName line by line and sorts each "flag:value" line into one of four static
 * maps by its flag (smt, url, mmt or cb), storing "b". Because the maps and lookups are static,
 * every instance's generate adds to the same lists, and nothing here clears them. The file name
 * must be set through the constructor, init or the setter before generate runs.
 */
package biz.elberio.block;

import ib.frame.exception.IBException;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBBlockAuth {
	private static final Logger logger = LoggerFactory.getLogger(IBBlockAuth.class);
	
	private String authBlockFileName ;
	private byte[] authBlockContent;
	
	/**
	 * Keys are values taken from the file. Entries from generate hold "b", while put can store
	 * other values.
	 */
	private static HashMap<String,String> mapSmtBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapUrlBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapMmtBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapCbBlock = new HashMap<String,String>();

	public IBBlockAuth(){
		
	}
	
	public IBBlockAuth(String fileName, byte[] content){
		this.authBlockFileName = fileName;
		this.authBlockContent = content;
		
	}
	
    public void init(String fileName, byte[] content){
    	this.authBlockFileName = fileName;
		this.authBlockContent = content;
    }

    public void setAuthBlockFileName(String authBlockFileName) {
        this.authBlockFileName = authBlockFileName;
    }

    public String getAuthBlockFileName() {
        return this.authBlockFileName;
    }

    public void setAuthBlockContent(byte[] authBlockContent) {
        this.authBlockContent = authBlockContent;
    }

    public byte[] getAuthBlockContent() {
        return this.authBlockContent;
    }
	
	/**
	 * True only when the stored value is exactly "b". An unknown number, or a value other than "b"
	 * written through put, gives false.
	 */
	public static boolean isSmtBlock(String source) {
		String output = null;
		
		output = mapSmtBlock.get(source);

		if( output != null && output.equals("b") ){
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isUrlBlock(String source) {
		String output = null;
		
		output = mapUrlBlock.get(source);
		
		if( output != null && output.equals("b") ){
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isMmtBlock(String source) {
		String output = null;
		
		output = mapMmtBlock.get(source);
		
		if( output != null && output.equals("b") ){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Unlike the other lookups, cb keys are regular expressions compiled on each call and run with
	 * find. A key of 123 therefore matches anywhere inside the source, and a key that is not a
	 * valid pattern throws PatternSyntaxException.
	 */
	public static boolean isCbBlock(String source) {
		String regex = null;
		Iterator<String> it = mapCbBlock.keySet().iterator();
		boolean ret = false;
		Pattern pattern;
		Matcher matcher;
		
		while(it.hasNext()) {
			regex = it.next();
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(source);
		    ret = matcher.find();
			if( ret )
				break;
		}
		
		return ret;
	}
	
	public void generate() {
		FileInputStream fis = null;
		BufferedReader bReader = null;
		
		try {
			fis = new FileInputStream(authBlockFileName);
			bReader = new BufferedReader(new InputStreamReader(fis));
			String input = null;
			
			// 한 줄에 "서비스구분:값" 형식, 빈 줄과 # 주석은 건너뜀
			while ((input = bReader.readLine()) != null) {				
				if( !input.trim().equals("") && !input.trim().startsWith("#") ) {
					logger.trace("generate() input line: {}", input);					
					String[] divInput = StringUtil.split(input, ":", true);
					// Lines whose split result is null or does not have exactly two parts are
					// ignored.
					if( divInput != null && divInput.length == 2 ) {
						String svcFlag = divInput[0];
						String value = divInput[1];
						
						// The flag comparison ignores case, so SMT and smt fill the same map; an
						// unrecognised flag is skipped.
						if (svcFlag.equalsIgnoreCase("smt")) {
							mapSmtBlock.put(value, "b");
							logger.debug("generate() mapSmtBlock: {}", value);
						} else if (svcFlag.equalsIgnoreCase("url")) {
							mapUrlBlock.put(value, "b");
							logger.debug("generate() mapUrlBlock: {}", value);
						} else if (svcFlag.equalsIgnoreCase("mmt")) {
							mapMmtBlock.put(value, "b");
							logger.debug("generate() mapMmtBlock: {}", value);
						} else if (svcFlag.equalsIgnoreCase("cb")) {
							mapCbBlock.put(value, "b");
							logger.debug("generate() mapCbBlock: {}", value);
						}	
					}
				}
			}  
		} catch (IOException e) {
			// Errors are logged, not thrown, so entries read before the failure stay in the maps.
			logger.error("IOException auth block file generate fail.", e);   
		} catch (IBException e) {
			logger.error("IBException auth block file generate fail.", e);   
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (bReader != null)
					bReader.close();
			} catch (IOException e) {				
			}
		}
	}
	
	/**
	 * put, get and size all work only on the smt map.
	 */
	public void put (String key, String value) {
		mapSmtBlock.put(key, value);
	}
	
	public String get (String key) {
		return mapSmtBlock.get(key);
	}
	
	public int size() {
		return mapSmtBlock.size();
	}
}
