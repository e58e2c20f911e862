/*
 * Static checks on message fields: recipient presence, allowed characters in keys and codes,
 * client key length, brand talk content type, and the size limits on quick replies and buttons.
 * The boolean methods return a verdict. checkSupplement and checkAttachmentUsingSupplement instead
 * throw an Exception whose message names the broken rule.
 */
package biz.elberio.util;

import biz.elberio.tag.Attachment;
import biz.elberio.tag.KkoBtnInfo;
import biz.elberio.tag.QuickReplyInfo;
import biz.elberio.tag.Supplement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Validation {
	/**
	 * Returns true only when recp is null or empty and appId is non-empty; any non-empty recp
	 * gives false.
	 */
	public static boolean checkRecp(String recp, String appId) {
		if (recp == null || recp.equals("")) {
			if (appId == null || appId.equals("")) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 카카오내용 요건조사
	 */
	
	public static boolean senderKeyValidation(String senderKey){
		// Pattern.matches must match the whole string. Because of the *, an empty key passes, and
		// a null key throws NullPointerException.
		boolean senderKeyValid = Pattern.matches("^[a-zA-Z0-9_-]*$", senderKey);
		return senderKeyValid;
	}
	
	public static boolean tmpltCodeValidation(String tmpltCode){
		// Same whole-string match as senderKeyValidation, with a character class that also accepts
		// a backslash; an empty code passes.
		boolean tmpltCodeValidation = Pattern.matches("^[a-zA-Z0-9-\\\\_]*$", tmpltCode);
		return tmpltCodeValidation;
	}
	
	public static boolean isEmptyString(String str) {
		if(str==null||str.equals(""))
			return true;
		else 
			return false;
	}
	
	/**
	 * Returns null when both values are empty and true whenever recp is set, whether or not
	 * appUserId is present. It returns false when only appUserId is set.
	 */
	public static Boolean isRecpient(String recp, String appUserId) {
		if(isEmptyString(recp)&&isEmptyString(appUserId))
			return null;
		else if(!isEmptyString(recp)&&isEmptyString(appUserId)||(!isEmptyString(recp)&&!isEmptyString(appUserId)))
			return true;
		else if(isEmptyString(recp)&&!isEmptyString(appUserId))
			return false;
		else 
			return null;
	}
	
	/**
	 * Accepts keys of 1 to 40 characters; a 41-character key or an empty one gives false.
	 */
	public static boolean isClientMsgKey(String clientMsgKey){
		if(isEmptyString(clientMsgKey))
			return false;
		else if(clientMsgKey.length()>40)
			return false;
		else
			return true;
	}
	
	/**
	 * Only "A", "F" or "V" pass, compared case-sensitively, so "a" fails.
	 */
	public static boolean isBrandTalkContentType(String varType){
		if(StringUtils.isEmptyString(varType))
			return false;
		else if(!varType.equals("A")
				&&!varType.equals("F")
				&&!varType.equals("V"))
			return false;
		else
			return true;
	}
	
	/**
	 * supplement itself must be non-null. A null quick reply list passes, and more than 10 entries
	 * throws. Each entry needs a name of at most 14 characters and a type of at most 2.
	 */
	public static void checkSupplement(Supplement supplement) throws Exception {
					
		ArrayList<QuickReplyInfo> quickReplyInfoList = supplement.getQuickReply();
		
		if (quickReplyInfoList != null) {
			if (quickReplyInfoList.size() > 10) {			
				throw new Exception("quick_reply array exceed!");
			}
		} else {
			// 아무 문제 없으므로 바로 호출지점으로 return
			return;
		}
		
		for (QuickReplyInfo quickReplyInfo : quickReplyInfoList) {
			String name = quickReplyInfo.getName();		
			String type = quickReplyInfo.getType();
			String chatExtra = quickReplyInfo.getChatExtra();
			String chatEvent = quickReplyInfo.getChatEvent();
			
			if (isEmptyString(name)) {
				throw new Exception("name is required key");
			}	
			checkStringlength(name, 14);
			
			if (isEmptyString(type)) {
				throw new Exception("type is required key");
			}	
			checkStringlength(type, 2);
			
			// A "wl" type in any letter case needs a non-null mobile URL; only null is checked, so
			// an empty URL passes.
			if (type.equalsIgnoreCase("wl")) {
				if (quickReplyInfo.getUrlMobile() == null) {
					throw new Exception("WL type require url_mobile");
				}
			}
			
			// The optional chat fields are length-checked, with a limit of 50, only when
			// non-empty.
			if (!isEmptyString(chatExtra)) {
				checkStringlength(chatExtra, 50);
			}
			
			if (!isEmptyString(chatEvent)) {
				checkStringlength(chatEvent, 50);
			}
		}
	}
	
	/**
	 * The message quotes the value itself, not the field name; a 15-character name produces "<that
	 * name> length exceed!".
	 */
	private static void checkStringlength(String name, int length) throws Exception {
		if (name.length() > length) {
			throw new Exception(name + " length exceed!");
		}		
	}
	
	/**
	 * Throws only when there are more than 2 buttons, so exactly 2 passes; a null attachment or a
	 * null list also passes.
	 */
	public static void checkAttachmentUsingSupplement(Attachment attachment) throws Exception {
					
		if (attachment != null) {
			ArrayList<KkoBtnInfo> btnInfoList = attachment.getList();
			
			if (btnInfoList != null) {
				if (btnInfoList.size() > 2) {
					throw new Exception("when you use supplement, you should use buttons less than 2 ");
				} 
			}
		}
	}
	
	/**
	 * A null attachment or null button list counts as valid; 6 or more buttons returns false.
	 */
	public static boolean checkAttachment(Attachment attachment) {
		if (attachment != null) {
			List<KkoBtnInfo> kkoBtnInfoList = attachment.getList();
			if (kkoBtnInfoList != null) {
				if (kkoBtnInfoList.size() > 5) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	
}
