/*
 * Runs the spam checks for one outgoing message and signals a block by throwing SysException, so a
 * normal return means the message may go on. serviceType picks the path and must be set through
 * setServiceType before any check runs. checkSpamSmt handles "0" and "1", and checkSpamMmt handles
 * "2" and "3". Each path first does an exact recipient lookup in IBBlockAuth (code E916), then
 * runs regex matches of callback and content against IBBlockDB (code E917), then judges the sendYn
 * the caller passes in. An IBBlockDB hit whose value is "Y" is only logged and lets the message
 * pass; any other non-null value throws.
 */
package biz.elberio.block;

import ib.frame.exception.SysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockFacade {
	static final Logger logger = LoggerFactory.getLogger(BlockFacade.class);
		
	/**
	 * Stays null until setServiceType runs; the check methods call equals on it, so calling them
	 * first throws NullPointerException.
	 */
	private String serviceType = null;

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	
	/**
	 * The recipient auth check runs first, so an auth-listed recipient fails with E916 before any
	 * regex map is scanned. "0" uses the SMT maps and "1" the URL maps; any other value runs no
	 * check and returns normally.
	 */
	public void checkSpamSmt(String recipientNum, String callback, String content, String sendYn)  throws SysException {
		//callback 차단번호 체크 및 content, recipientNum 차단 DB 조회 
		
		if (serviceType.equals("0")) {
			checkSpamAuthSMT(recipientNum, callback);
			checkSpamDBSMT(recipientNum, callback, content);
			checkSpamDBRecipient(recipientNum, callback, sendYn);		
		} else if (serviceType.equals("1")) {
			checkSpamAuthURL(recipientNum, callback);
			checkSpamDBURL(recipientNum, callback, content);
			checkSpamDBRecipient(recipientNum, callback, sendYn);
		}
    }
	
	/**
	 * Unlike checkSpamSmt, the MMT auth lookup runs for every serviceType. A listed recipient
	 * therefore throws E916 even when serviceType is neither "2" nor "3". After that, "2" scans
	 * the MMT regex maps and "3" the LMS maps.
	 */
	public void checkSpamMmt(String recipientNum, String callback, String content, String sendYn)  throws SysException {
		//callback 차단번호 체크 및 content, recipientNum 차단 DB 조회
					
		checkSpamAuthMMT(recipientNum, callback);
							
		if (serviceType.equals("2")) {
			checkSpamDBMMT(recipientNum, callback, content);
			checkSpamDBRecipient(recipientNum, callback, sendYn);
		} else if (serviceType.equals("3")) {		
			checkSpamDBLMS(recipientNum, callback, content);
			checkSpamDBRecipient(recipientNum, callback, sendYn);
		}		
	}
	
	/**
	 * Throws E916 when recipientNum is a key in the smt list with value "b". The lookup is an
	 * exact string match, so a number written differently in the file does not hit.
	 */
	private void checkSpamAuthSMT(String recipientNum, String callback) throws SysException {
		if(IBBlockAuth.isSmtBlock(recipientNum)){
			throw new SysException("E916",new StringBuilder().append("SPAM AUTH recipient: ").append(recipientNum).toString());
		}
	}
	
	private void checkSpamAuthURL(String recipientNum, String callback) throws SysException {
		if(IBBlockAuth.isUrlBlock(recipientNum)){
			throw new SysException("E916",new StringBuilder().append("SPAM AUTH recipient: ").append(recipientNum).toString());
		}
	}
	
	private void checkSpamAuthMMT(String recipientNum, String callback) throws SysException {
		if(IBBlockAuth.isMmtBlock(recipientNum)){
			throw new SysException("E916",new StringBuilder().append("SPAM AUTH recipient: ").append(recipientNum).toString());
		}
	}
	
	/**
	 * sendYn is supplied by the caller, not looked up here. Null skips the check, "Y" is logged
	 * and passes, and any other value, for example "N", throws E917.
	 */
	private void checkSpamDBRecipient(String recipientNum, String callback, String sendYn) throws SysException{
		if( sendYn != null ){
			if(sendYn.equals("Y")){
				logger.info("SPAM DB recipient: {}",recipientNum);
			} else {
				throw new SysException("E917",new StringBuilder().append("SPAM DB recipient: ").append(recipientNum).toString());
			}
		}
	}
	
	/**
	 * Callback and content are each matched against the SMT regex maps, and an empty string skips
	 * that lookup. The callback runs first, so when both would block, the exception names the
	 * callback. Example: content "cheap loan" matching a key with value "Y" is only logged.
	 */
	private void checkSpamDBSMT(String recipientNum, String callback, String content) throws SysException {
		String sendYn = null;
		if (!"".equals(callback) && (sendYn = IBBlockDB.isSmtCbBlock(callback)) != null) { 
			if(sendYn.equals("Y")){
				logger.info("SPAM DB callback: {}",callback);
			} else {
				throw new SysException("E917",new StringBuilder().append("SPAM DB callback: ").append(callback).toString());
			}
		}
		
		if (!"".equals(content) && (sendYn = IBBlockDB.isSmtMsgBlock(content)) != null) {
			if(sendYn.equals("Y")){
				logger.info("SPAM DB content: {}",content);
			} else {
				throw new SysException("E917",new StringBuilder().append("SPAM DB content: ").append(content).toString());
			}
		}
	}

	/**
	 * Same two steps as checkSpamDBSMT, using the URL callback and message maps.
	 */
	private void checkSpamDBURL(String recipientNum, String callback, String content) throws SysException {
		String sendYn = null;
		if (!"".equals(callback) && (sendYn = IBBlockDB.isUrlCbBlock(callback)) != null) { 
			if(sendYn.equals("Y")){
				logger.info("SPAM DB callback: {}",callback);
			} else {
				throw new SysException("E917",new StringBuilder().append("SPAM DB callback: ").append(callback).toString());
			}
		}
		
		if (!"".equals(content) && (sendYn = IBBlockDB.isUrlMsgBlock(content)) != null) {
			if(sendYn.equals("Y")){
				logger.info("SPAM DB content: {}",content);
			} else {
				throw new SysException("E917",new StringBuilder().append("SPAM DB content: ").append(content).toString());
			}
		}
	}
	
	/**
	 * Same two steps as checkSpamDBSMT, using the MMT maps.
	 */
	private void checkSpamDBMMT(String recipientNum, String callback, String content) throws SysException {
		String sendYn = null;
		if (!"".equals(callback) && (sendYn = IBBlockDB.isMmtCbBlock(callback)) != null) {
			if(sendYn.equals("Y")){
				logger.info("SPAM DB callback: {}",callback);
			} else {
				throw new SysException("E917",new StringBuilder().append("SPAM DB callback: ").append(callback).toString());
			}
		}
		
		if (!"".equals(content) && (sendYn = IBBlockDB.isMmtMsgBlock(content)) != null) {
			if(sendYn.equals("Y")){
				logger.info("SPAM DB content: {}",content);
			} else {
				throw new SysException("E917",new StringBuilder().append("SPAM DB content: ").append(content).toString());
			}
		}
	}
	
	/**
	 * Same two steps as checkSpamDBSMT, using the LMS maps.
	 */
	private void checkSpamDBLMS(String recipientNum, String callback, String content) throws SysException {
		String sendYn = null;
		if (!"".equals(callback) && (sendYn = IBBlockDB.isLmsCbBlock(callback)) != null) { 
			if(sendYn.equals("Y")){
				logger.info("SPAM DB callback: {}",callback);
			} else {
				throw new SysException("E917",new StringBuilder().append("SPAM DB callback: ").append(callback).toString());
			}
		}
		
		if (!"".equals(content)  && (sendYn = IBBlockDB.isLmsMsgBlock(content)) != null) {
			if(sendYn.equals("Y")){
				logger.info("SPAM DB content: {}",content);
			} else {
				throw new SysException("E917",new StringBuilder().append("SPAM DB content: ").append(content).toString());
			}
		}
	}
	
}
