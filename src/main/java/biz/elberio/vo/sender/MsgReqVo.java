/*
 * Gathers one outgoing message request. It holds addressing (recipient, countryCode, callback),
 * content (message, subject, type) and identifiers (bsid, ataId, clientMsgKey, recipientOrder). It
 * also holds an ataTag kept as a raw Gson JsonObject, plus two lists: RecipientInfoForBGMS entries
 * with per-recipient data and AttachFileKey entries for attachments. Instances are created empty,
 * or through one of two long constructors that differ only in whether originCid is set. toString
 * flattens the request into one line.
 */
package biz.elberio.vo.sender;

import com.google.gson.JsonObject;

import java.util.List;

public class MsgReqVo {

    private String msgType; // 메시지 유형
    private String countryCode; // 국가번호
    private String recipient; // 메시지 받는 사람
    private String message; // 발송메시지
    private String type; // 메시지 유형
    private String bsid; // 회원사 식별자(BotID)
    private String ataId; // ATA 식별자
    private String clientMsgKey; // 클라이언트 메시지키
    private String recipientOrder; // 수신자 순서
    /**
     * Unlike ReportReqVo, which maps ataTag onto an AtaTag type, here it stays a free-form
     * JsonObject, so its members are whatever the caller put in.
     */
    private JsonObject ataTag; // ATA Tag
    private String callback; // 발신 번호
    private String subject; // 메시지 제목
    /**
     * Both lists are kept by reference. The constructors and setters store the caller's list
     * object itself, so later changes to that list show through this request.
     */
    private List<RecipientInfoForBGMS> recipientInfos; // 일대다 발송을 위한 메시지 정보
    private List<AttachFileKey> attachFileKeys; // 첨부파일 업로드를 위한 정보

    private String paymentCode;
    private String bcid;
    private String originCid;

    /**
     * Every field starts null, both lists included, so code reading recipientInfos or
     * attachFileKeys must handle null rather than an empty list.
     */
    public MsgReqVo() {
    }

    /**
     * Takes sixteen arguments ending with paymentCode and bcid, and leaves originCid null.
     * Thirteen of them are Strings, so two String arguments can be swapped without a compile
     * error.
     */
    public MsgReqVo(String msgType, String countryCode, String recipient, String message, String type, String bsid, String ataId, String clientMsgKey, String recipientOrder, JsonObject ataTag, String callback, String subject, List<RecipientInfoForBGMS> recipientInfos, List<AttachFileKey> attachFileKeys, String paymentCode, String bcid) {
        this.msgType = msgType;
        this.countryCode = countryCode;
        this.recipient = recipient;
        this.message = message;
        this.type = type;
        this.bsid = bsid;
        this.ataId = ataId;
        this.clientMsgKey = clientMsgKey;
        this.recipientOrder = recipientOrder;
        this.ataTag = ataTag;
        this.callback = callback;
        this.subject = subject;
        this.recipientInfos = recipientInfos;
        this.attachFileKeys = attachFileKeys;
        this.paymentCode = paymentCode;
        this.bcid = bcid;
    }
    
    /**
     * Matches the constructor above with originCid appended as a seventeenth argument. Java picks
     * between the two by argument count, so passing originCid selects this one.
     */
    public MsgReqVo(String msgType, String countryCode, String recipient, String message, String type, String bsid, String ataId, String clientMsgKey, String recipientOrder, JsonObject ataTag, String callback, String subject, List<RecipientInfoForBGMS> recipientInfos, List<AttachFileKey> attachFileKeys, String paymentCode, String bcid, String originCid) {
    	this.msgType = msgType;
        this.countryCode = countryCode;
        this.recipient = recipient;
        this.message = message;
        this.type = type;
        this.bsid = bsid;
        this.ataId = ataId;
        this.clientMsgKey = clientMsgKey;
        this.recipientOrder = recipientOrder;
        this.ataTag = ataTag;
        this.callback = callback;
        this.subject = subject;
        this.recipientInfos = recipientInfos;
        this.attachFileKeys = attachFileKeys;
        this.paymentCode = paymentCode;
        this.bcid = bcid;
        this.originCid= originCid;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBsid() {
        return bsid;
    }

    public void setBsid(String bsid) {
        this.bsid = bsid;
    }

    public String getAtaId() {
        return ataId;
    }

    public void setAtaId(String ataId) {
        this.ataId = ataId;
    }

    public String getClientMsgKey() {
        return clientMsgKey;
    }

    public void setClientMsgKey(String clientMsgKey) {
        this.clientMsgKey = clientMsgKey;
    }

    public String getRecipientOrder() {
        return recipientOrder;
    }

    public void setRecipientOrder(String recipientOrder) {
        this.recipientOrder = recipientOrder;
    }

    public JsonObject getAtaTag() {
        return ataTag;
    }

    public void setAtaTag(JsonObject ataTag) {
        this.ataTag = ataTag;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that modifies it changes this
     * request.
     */
    public List<RecipientInfoForBGMS> getRecipientInfos() {
        return recipientInfos;
    }

    public void setRecipientInfos(List<RecipientInfoForBGMS> recipientInfos) {
        this.recipientInfos = recipientInfos;
    }

    public List<AttachFileKey> getAttachFileKeys() {
        return attachFileKeys;
    }

    public void setAttachFileKeys(List<AttachFileKey> attachFileKeys) {
        this.attachFileKeys = attachFileKeys;
    }

    @Override
	public String toString() {
		// Lists print through their elements' toString, and neither RecipientInfoForBGMS nor
		// AttachFileKey overrides it, so each element shows as a class name and hash code. ataTag
		// prints as the JsonObject's JSON text. Null String fields appear as 'null'.
		return "MsgReqVo{msgType='" + msgType + '\'' + ", countryCode='" + countryCode + '\'' + ", recipient='"
				+ recipient + '\'' + ", message='" + message + '\'' + ", type='" + type + '\'' + ", bsid='" + bsid
				+ '\'' + ", ataId='" + ataId + '\'' + ", clientMsgKey='" + clientMsgKey + '\'' + ", recipientOrder='"
				+ recipientOrder + '\'' + ", ataTag=" + ataTag + ", callback='" + callback + '\'' + ", subject='"
				+ subject + '\'' + ", recipientInfos=" + recipientInfos + ", attachFileKeys=" + attachFileKeys
				+ ", paymentCode='" + paymentCode + '\'' + ", bcid='" + bcid + '\'' + '}';
	}
}
