/*
 * Holds eight static maps, one callback map and one message map for each of SMT, URL, MMT and LMS.
 * Their keys are regular expressions and their values are the sendYn flags that BlockFacade acts
 * on. The instance add methods fill the maps and the static lookup methods scan them, so all
 * instances share one data set. Each lookup compiles every key in turn, runs find against the
 * source, and returns the value of the first key that matches, or null when none does.
 */
package biz.elberio.block;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IBBlockDB {
	 
	
	/**
	 * HashMap iteration order is not defined, so when several patterns match, which one's sendYn
	 * is returned is not fixed.
	 */
	private static HashMap<String,String> mapSmtCbBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapSmtMsgBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapUrlCbBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapUrlMsgBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapMmtCbBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapMmtMsgBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapLmsCbBlock = new HashMap<String,String>();
	private static HashMap<String,String> mapLmsMsgBlock = new HashMap<String,String>();
	
	
	/**
	 * Adding a pattern that already exists replaces its sendYn.
	 */
	public void addSmtCbBlock(String value, String sendYn) {
		mapSmtCbBlock.put(value, sendYn);
	}
	
	public void addSmtMsgBlock(String value, String sendYn) {
		mapSmtMsgBlock.put(value, sendYn);
	}
	
	public void addUrlCbBlock(String value, String sendYn) {
		mapUrlCbBlock.put(value, sendYn);
	}
	
	public void addUrlMsgBlock(String value, String sendYn) {
		mapUrlMsgBlock.put(value, sendYn);
	}
	
	public void addMmtCbBlock(String value, String sendYn) {
		mapMmtCbBlock.put(value, sendYn);
	}
	
	public void addMmtMsgBlock(String value, String sendYn) {
		mapMmtMsgBlock.put(value, sendYn);
	}
	
	public void addLmsCbBlock(String value, String sendYn) {
		mapLmsCbBlock.put(value, sendYn);
	}
	
	public void addLmsMsgBlock(String value, String sendYn) {
		mapLmsMsgBlock.put(value, sendYn);
	}
	
	
	
	/**
	 * find matches anywhere in source, so the key "loan" hits "cheap loan today"; a key anchored
	 * with ^ and $ must match the whole string. An invalid key throws PatternSyntaxException here
	 * on every call.
	 */
	public static String isSmtCbBlock(String source) {
		String regex = null;
		String retValue = null;
		
		Iterator<String> it = mapSmtCbBlock.keySet().iterator();
		boolean ret = false;
		Pattern pattern;
		Matcher matcher;
		
		while(it.hasNext()) {
			regex = it.next();
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(source);
		    ret = matcher.find();
			if( ret ) {
				// If a pattern was added with a null sendYn, this returns null, and callers cannot
				// tell that apart from no match.
				retValue = mapSmtCbBlock.get(regex);
				break;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the SMT message patterns; source is the message content.
	 */
	public static String isSmtMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		
		Iterator<String> it = mapSmtMsgBlock.keySet().iterator();
		boolean ret = false;
		Pattern pattern;
		Matcher matcher;
		
		while(it.hasNext()) {
			regex = it.next();
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(source);
		    ret = matcher.find();
			if( ret ) {
				retValue = mapSmtMsgBlock.get(regex);
				break;
			}
		}
		
		return retValue;
	}

	/**
	 * Same scan over the URL callback patterns.
	 */
	public static String isUrlCbBlock(String source) {
		String regex = null;
		String retValue = null;
		
		Iterator<String> it = mapUrlCbBlock.keySet().iterator();
		boolean ret = false;
		Pattern pattern;
		Matcher matcher;
		
		while(it.hasNext()) {
			regex = it.next();
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(source);
		    ret = matcher.find();
			if( ret ) {
				retValue = mapUrlCbBlock.get(regex);
				break;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the URL message patterns.
	 */
	public static String isUrlMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		
		Iterator<String> it = mapUrlMsgBlock.keySet().iterator();
		boolean ret = false;
		Pattern pattern;
		Matcher matcher;
		
		while(it.hasNext()) {
			regex = it.next();
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(source);
		    ret = matcher.find();
			if( ret ) {
				retValue = mapUrlMsgBlock.get(regex);
				break;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the MMT callback patterns.
	 */
	public static String isMmtCbBlock(String source) {
		String regex = null;
		String retValue = null;
		
		Iterator<String> it = mapMmtCbBlock.keySet().iterator();
		boolean ret = false;
		Pattern pattern;
		Matcher matcher;
		
		while(it.hasNext()) {
			regex = it.next();
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(source);
		    ret = matcher.find();
			if( ret ) {
				retValue = mapMmtCbBlock.get(regex);
				break;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the MMT message patterns.
	 */
	public static String isMmtMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		
		Iterator<String> it = mapMmtMsgBlock.keySet().iterator();
		boolean ret = false;
		Pattern pattern;
		Matcher matcher;
		
		while(it.hasNext()) {
			regex = it.next();
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(source);
		    ret = matcher.find();
			if( ret ) {
				retValue = mapMmtMsgBlock.get(regex);

				break;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the LMS callback patterns.
	 */
	public static String isLmsCbBlock(String source) {
		String regex = null;
		String retValue = null;
		
		Iterator<String> it = mapLmsCbBlock.keySet().iterator();
		boolean ret = false;
		Pattern pattern;
		Matcher matcher;
		
		while(it.hasNext()) {
			regex = it.next();
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(source);
		    ret = matcher.find();
			if( ret ) {
				retValue = mapLmsCbBlock.get(regex);
				break;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the LMS message patterns.
	 */
	public static String isLmsMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		
		Iterator<String> it = mapLmsMsgBlock.keySet().iterator();
		boolean ret = false;
		Pattern pattern;
		Matcher matcher;
		
		while(it.hasNext()) {
			regex = it.next();
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(source);
		    ret = matcher.find();
			if( ret ) {
				retValue = mapLmsMsgBlock.get(regex);
				break;
			}
		}
		
		return retValue;
	}

}
