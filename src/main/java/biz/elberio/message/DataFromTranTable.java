/*
 * Holds the values of one outgoing message as plain mutable state. A single constructor fills all
 * twenty-nine fields, and each field has its own getter and setter with no validation, defaults or
 * cross-field checks. Values pass through unchanged: nulls, empty strings and any int for ttl are
 * kept as given, and the Timestamp is held by reference, not copied.
 */
package biz.elberio.message;

import java.sql.Timestamp;

/**
 * Nothing here ties fields together. For example, changing msgType through its setter leaves every
 * other field as it was, so callers must keep related values consistent themselves.
 */
public class DataFromTranTable {
	private String clientMsgKey;
	private String content;
	private String callback;
	private String recipientNum;
	private String imgLink;
	private String title;
	private String wide;
	private String adFlag;
	private String broadcastYn;
	private String serviceType;
	private String sendYn;
	/**
	 * Stored and returned as the same Timestamp object, so a change made through the caller's
	 * reference is seen here too.
	 */
	private Timestamp dateClientReq;
	/**
	 * This is a primitive int, so unlike every other field it can never be null. No range is
	 * enforced, so zero or negative values are kept as given.
	 */
	private int ttl;
	private String pduCharset;
	private String msgType;
	private String senderKey;
	private String templateCode;
	private String responseMethod;
	private String kkoBtnInfo;
	private String appUserId;
	private String attachmentType;
	private String attachmentName;
	private String attachmentUrl;
	private String kkoBtnType;
	private String optionalData;
	private String imgUrl;
	private String subject;
	private String attachFileGroupKey;
	private String varType;
	
	/**
	 * Parameters run in a different order from the field declarations: imgLink, title, wide and
	 * adFlag come near the end although they are declared near the top. Since almost all are
	 * Strings, swapping two adjacent arguments still compiles and silently stores each value in
	 * the wrong field, so callers must match this exact positional order.
	 */
	public DataFromTranTable(String clientMsgKey, String content, String callback, String recipientNum, 
			String broadcastYn, String serviceType, String sendYn, Timestamp dateClientReq, int ttl, 
			String pduCharset, String msgType, String senderKey, String templateCode, String responseMethod, 
			String kkoBtnInfo, String appUserId, String attachmentType, String attachmentName,
			String attachmentUrl, String kkoBtnType, String optionalData, String imgUrl, String imgLink, 
			String subject, String attachFileGroupKey, String varType, String title, String wide, String adFlag) {
		
		this.clientMsgKey = clientMsgKey;
		this.content = content;
		this.callback = callback;
		this.recipientNum = recipientNum;
		this.broadcastYn = broadcastYn;
		this.serviceType = serviceType;
		this.sendYn = sendYn;
		// Keeps the caller's Timestamp instance itself, so a later setTime on that instance also
		// changes this object's request date.
		this.dateClientReq = dateClientReq;
		this.ttl = ttl;
		this.pduCharset = pduCharset;
		this.msgType = msgType;
		this.senderKey = senderKey;
		this.templateCode = templateCode;
		this.responseMethod = responseMethod;
		this.kkoBtnInfo = kkoBtnInfo;
		this.appUserId = appUserId;
		this.attachmentType = attachmentType;
		this.attachmentName = attachmentName;
		this.attachmentUrl = attachmentUrl;
		this.kkoBtnType = kkoBtnType;
		this.optionalData = optionalData;
		this.imgUrl = imgUrl;
		this.subject = subject;
		this.attachFileGroupKey = attachFileGroupKey;
		this.varType = varType;
		this.imgLink = imgLink;
		this.title = title;
		this.wide = wide;
		this.adFlag = adFlag;
	}
	
	public String getClientMsgKey() {
		return clientMsgKey;
	}
	public String getContent() {
		return content;
	}
	public String getCallback() {
		return callback;
	}
	public String getRecipientNum() {
		return recipientNum;
	}
	public String getBroadcastYn() {
		return broadcastYn;
	}
	public String getServiceType() {
		return serviceType;
	}
	public String getSendYn() {
		return sendYn;
	}
	public Timestamp getDateClientReq() {
		return dateClientReq;
	}
	public int getTtl() {
		return ttl;
	}
	public String getPduCharset() {
		return pduCharset;
	}
	public String getMsgType() {
		return msgType;
	}
	public String getSenderKey() {
		return senderKey;
	}
	public String getTemplateCode() {
		return templateCode;
	}
	public String getResponseMethod() {
		return responseMethod;
	}
	public String getKkoBtnInfo() {
		return kkoBtnInfo;
	}
	public String getAppUserId() {
		return appUserId;
	}
	public String getAttachmentType() {
		return attachmentType;
	}
	public String getAttachmentName() {
		return attachmentName;
	}
	public String getAttachmentUrl() {
		return attachmentUrl;
	}
	public String getKkoBtnType() {
		return kkoBtnType;
	}
	public String getOptionalData() {
		return optionalData;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	/**
	 * Accepts any String, including null. Nothing here checks that the value agrees with the
	 * content or recipient fields set elsewhere.
	 */
	public void setBroadcastYn(String broadcastYn) {
		this.broadcastYn = broadcastYn;
	}
	public String getSubject() {
		return subject;
	}
	public String getAttachFileGroupKey() {
		return attachFileGroupKey;
	}
	public void setAttachFileGroupKey(String attachFileGroupKey) {
		this.attachFileGroupKey = attachFileGroupKey;
	}
	public String getVarType() {
		return varType;
	}
	public String getImgLink() {
		return imgLink;
	}
	public String getTitle() {
		return title;
	}
	public String getWide() {
		return wide;
	}
	public String getAdFlag() {
		return adFlag;
	}
	/**
	 * Each setter from here down overwrites one field and returns nothing. None rejects null, so a
	 * getter may later return null even if the constructor received a value.
	 */
	public void setClientMsgKey(String clientMsgKey) {
		this.clientMsgKey = clientMsgKey;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public void setRecipientNum(String recipientNum) {
		this.recipientNum = recipientNum;
	}

	public void setImgLink(String imgLink) {
		this.imgLink = imgLink;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWide(String wide) {
		this.wide = wide;
	}

	public void setAdFlag(String adFlag) {
		this.adFlag = adFlag;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public void setSendYn(String sendYn) {
		this.sendYn = sendYn;
	}

	/**
	 * Same sharing rule as the constructor: the given Timestamp instance is stored, not a copy.
	 */
	public void setDateClientReq(Timestamp dateClientReq) {
		this.dateClientReq = dateClientReq;
	}

	/**
	 * Any int is accepted, including zero and negatives, and the getter returns exactly what was
	 * set.
	 */
	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public void setPduCharset(String pduCharset) {
		this.pduCharset = pduCharset;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public void setSenderKey(String senderKey) {
		this.senderKey = senderKey;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public void setResponseMethod(String responseMethod) {
		this.responseMethod = responseMethod;
	}

	public void setKkoBtnInfo(String kkoBtnInfo) {
		this.kkoBtnInfo = kkoBtnInfo;
	}

	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public void setAttachmentUrl(String attachmentUrl) {
		this.attachmentUrl = attachmentUrl;
	}

	public void setKkoBtnType(String kkoBtnType) {
		this.kkoBtnType = kkoBtnType;
	}

	public void setOptionalData(String optionalData) {
		this.optionalData = optionalData;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setVarType(String varType) {
		this.varType = varType;
	}
	
}
