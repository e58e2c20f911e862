/*
 * Holds one outgoing message as a mutable value object behind the Message interface: a constructor
 * fills the fields from a flat list of request values, getters expose them, and setters let later
 * steps overwrite any of them. The two long constructors differ only in that the second also
 * stores originCid. The third fills a smaller set, including the rcs_ fields, and leaves the rest
 * at Java defaults. Any constructor given a non-null recipient number wraps it in a one-element
 * RecipientInfo list, so callers read recipients the same way whichever constructor was used.
 */
package biz.elberio.message;

import biz.elberio.constant.BgmsConst;
import biz.elberio.message.fileattach.FileForAttach;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * No value is checked or normalised here beyond the broadcast flag; the object holds exactly what
 * the chosen constructor and later setters put in.
 */
public class MessageImpl implements Message {
    private String paymentCode;
    private String clientMsgKey;
    private String content;
    private String callback;
    private String imgLink;
    private String title;
    private String wide;
    private String adFlag;
    private String serviceType;
    private String sendYn;
    private Timestamp dateClientReq;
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
    private String bcid;
    private String originCid;
    /**
     * True only when a constructor received "Y" in any letter case, or after setBroadcast(true).
     */
    private boolean isBroadcast;
    /**
     * Null unless a constructor got a recipient number. No setter replaces it, so more recipients
     * can only be added through the list returned by getRecipientInfos.
     */
    private List<RecipientInfo> recipientInfos;
    /**
     * Filled from BgmsConst.BS_ID by the two long constructors; stays null after the RCS or
     * no-argument constructor until setBsid is called.
     */
    private String bsid;

    /**
     * The rcs_ fields are set only by the RCS constructor or their own single-argument methods;
     * the long constructors leave them null.
     */
    private String rcs_brandId;
    private String rcs_formatId;
    private String rcs_header;
    private String rcs_footer;
    private String rcs_copyallowed;

    /**
     * Leaves every reference field null, ttl at 0 and isBroadcast false, so the object must be
     * filled through setters before use.
     */
    protected MessageImpl() {};

    /**
     * Copies each argument into its field unchanged, except recipientNum and countryCode, which
     * become a RecipientInfo, and broadcastYn, which becomes a boolean; originCid and the rcs_
     * fields stay null.
     */
    public MessageImpl(String clientMsgKey, String content, String callback, String recipientNum, String broadcastYn,
                       String serviceType, String sendYn, Timestamp dateClientReq, int ttl, String pduCharset,
                       String msgType, String senderKey, String templateCode, String responseMethod,
                       String kkoBtnInfo, String appUserId, String attachmentType, String attachmentName,
                       String attachmentUrl, String kkoBtnType, String optionalData, String imgUrl, String imgLink,
                       String subject, String attachFileGroupKey, String varType, String title,
                       String wide, String adFlag, String countryCode, String paymentCode, String bcid) {
        this.clientMsgKey = clientMsgKey;
        this.content = content;
        this.callback = callback;
        // A null recipientNum leaves recipientInfos null rather than empty, so readers of
        // getRecipientInfos must handle null.
        if(recipientNum != null) {
            this.recipientInfos = new ArrayList<>();
            // The single recipient gets order 0; countryCode is passed through even when null.
            this.recipientInfos.add(new RecipientInfo(recipientNum, 0, countryCode));
        }
        // Only "Y" or "y" give true; for example "N", "", "yes" and null all give false.
        if(broadcastYn != null)
            this.isBroadcast = broadcastYn.equalsIgnoreCase("Y") ? true : false;
        else
            this.isBroadcast = false;
        this.serviceType = serviceType;
        this.sendYn = sendYn;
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
        // bsid is not a parameter; it always takes the shared constant here.
        this.bsid = BgmsConst.BS_ID;
        this.paymentCode = paymentCode;
        this.bcid = bcid;
    }

    /**
     * Same steps as the constructor above, plus storing originCid as the last field.
     */
    public MessageImpl(String clientMsgKey, String content, String callback, String recipientNum, String broadcastYn,
                       String serviceType, String sendYn, Timestamp dateClientReq, int ttl, String pduCharset,
                       String msgType, String senderKey, String templateCode, String responseMethod,
                       String kkoBtnInfo, String appUserId, String attachmentType, String attachmentName,
                       String attachmentUrl, String kkoBtnType, String optionalData, String imgUrl, String imgLink,
                       String subject, String attachFileGroupKey, String varType, String title,
                       String wide, String adFlag, String countryCode, String paymentCode, String bcid, String originCid) {
        this.clientMsgKey = clientMsgKey;
        this.content = content;
        this.callback = callback;
        if(recipientNum != null) {
            this.recipientInfos = new ArrayList<>();
            this.recipientInfos.add(new RecipientInfo(recipientNum, 0, countryCode));
        }
        if(broadcastYn != null)
            this.isBroadcast = broadcastYn.equalsIgnoreCase("Y") ? true : false;
        else
            this.isBroadcast = false;
        this.serviceType = serviceType;
        this.sendYn = sendYn;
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
        this.bsid = BgmsConst.BS_ID;
        this.paymentCode = paymentCode;
        this.bcid = bcid;
        this.originCid = originCid;
    }

    /**
     * Fills the RCS subset: brandId, formatId, header, footer and copyallowed go to the rcs_
     * fields and contentInfo becomes content. serviceType, sendYn, senderKey, templateCode, bsid
     * and the other long-constructor fields stay null, and ttl stays 0.
     */
    public MessageImpl(boolean isRCS, String clientMsgKey, String msgType, String callback,
                       Timestamp dateClientReq, String countryCode, String recipientNum, String paymentCode,
                       String brandId, String formatId, String header, String footer, String copyallowed,
                       String contentInfo,
                       String pduCharset) {

        this.clientMsgKey = clientMsgKey;
        this.msgType = msgType;
        this.callback = callback;
        this.dateClientReq = dateClientReq;
        if(recipientNum != null) {
            this.recipientInfos = new ArrayList<>();
            this.recipientInfos.add(new RecipientInfo(recipientNum, 0, countryCode));
        }
        this.paymentCode = paymentCode;

        this.rcs_brandId = brandId;
        this.rcs_formatId = formatId;
        this.rcs_header = header;
        this.rcs_footer = footer;
        this.rcs_copyallowed = copyallowed;

        this.content = contentInfo;
        // Set explicitly because no broadcastYn argument exists on this path; the result is never
        // a broadcast unless setBroadcast is called later.
        this.isBroadcast = false;
        // Subject becomes a single space rather than staying null, unlike the other untouched text
        // fields.
        this.subject = " ";
        this.pduCharset = pduCharset;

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
    public String getServiceType() {
        return serviceType;
    }
    public String getSendYn() {
        return sendYn;
    }
    public Timestamp getDateClientReq() {
        return dateClientReq;
    }
    /**
     * Returns 0 when the object came from the RCS or no-argument constructor and setTtl was not
     * called.
     */
    public int getTtl() { return this.ttl; }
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
        return this.kkoBtnInfo;
    }

    public String getAppUserId() {
        return this.appUserId;
    }

    public String getAttachmentType() {
        return this.attachmentType;
    }

    public String getAttachmentName() {
        return this.attachmentName;
    }

    public String getAttachmentUrl() {
        return this.attachmentUrl;
    }

    public String getKkoBtnType(){
        return this.kkoBtnType;
    }

    public String getOptionalData(){
        return this.optionalData;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getSubject() {
        return subject;
    }

    public String getAttachFileGroupKey() {
        return this.attachFileGroupKey;
    }
    
    public String getVarType () {
    	return this.varType;
    }

    public String getImgLink() {
        return this.imgLink;
    }

    public String getTitle() {
        return this.title;
    }

    public String getWide() {
        return this.wide;
    }

    public String getAdFlag() {
        return this.adFlag;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    /**
     * Returns the stored list itself, not a copy, so changes through it alter this message; null
     * when no recipient number was given and nothing set one.
     */
    public List<RecipientInfo> getRecipientInfos() {
        return recipientInfos;
    }

    public String getBsid() {
        return this.bsid;
    }

    /**
     * Returns null in every case, so callers must treat null as no attached files.
     */
    public List<FileForAttach> getFilesForAttach() {
        return null;
    }
    /**
     * Reflects either the parsed broadcastYn or the last setBroadcast call, whichever happened
     * last.
     */
    public boolean isBroadcast() {return isBroadcast;}

    public String getBcid(){return this.bcid;}

    /**
     * Null unless the originCid constructor or setOriginCid supplied a value.
     */
    public String getOriginCid() {
        return originCid;
    }

    @Override
    public String getRCSBrandId() {
        return this.rcs_brandId;
    }

    @Override
    public String getRCSFormatId() {
        return this.rcs_formatId;
    }

    @Override
    public String getRCSHeader() {
        return this.rcs_header;
    }

    @Override
    public String getRCSFooter() {
        return this.rcs_footer;
    }

    @Override
    public String getRCSCopyallowed() {
        return this.rcs_copyallowed;
    }

    /**
     * Each setter below overwrites its field with the given value, null included, without checking
     * it.
     */
    public void    setAttachFileGroupKey(String attachFileGroupKey) { this.attachFileGroupKey = attachFileGroupKey; }

    public void    setClientMsgKey(String clientMsgKey) { this.clientMsgKey = clientMsgKey; }

    public void    setContent(String content) { this.content = content; }

    public void    setCallback(String callback) { this.callback = callback; }

    public void    setImgLink(String imgLink) { this.imgLink = imgLink; }

    public void    setTitle(String title) { this.title = title; }

    public void    setWide(String wide) { this.wide = wide; }

    public void    setAdFlag(String adFlag) { this.adFlag = adFlag; }

    public void    setServiceType(String serviceType) { this.serviceType = serviceType; }

    public void    setSendYn(String sendYn) { this.sendYn = sendYn; }

    public void    setDateClientReq(Timestamp dateClientReq) { this.dateClientReq = dateClientReq; }

    public void    setTtl(int ttl) { this.ttl = ttl; }

    public void    setPduCharset(String pduCharset) { this.pduCharset = pduCharset; }

    public void    setMsgType(String msgType) { this.msgType = msgType; }

    public void    setSenderKey(String senderKey) { this.senderKey = senderKey; }

    public void    setTemplateCode(String templateCode) { this.templateCode = templateCode; }

    public void    setResponseMethod(String responseMethod) { this.responseMethod = responseMethod; }

    public void    setKkoBtnInfo(String kkoBtnInfo) { this.kkoBtnInfo = kkoBtnInfo; }

    public void    setAppUserId(String appUserId) { this.appUserId = appUserId; }

    public void    setAttachmentType(String attachmentType) { this.attachmentType = attachmentType; }

    public void    setAttachmentName(String attachmentName) { this.attachmentName = attachmentName; }

    public void    setAttachmentUrl(String attachmentUrl) { this.attachmentUrl = attachmentUrl; }

    public void    setKkoBtnType(String kkoBtnType) { this.kkoBtnType = kkoBtnType; }

    public void    setOptionalData(String optionalData) { this.optionalData = optionalData; }

    public void    setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }

    public void    setSubject(String subject) { this.subject = subject; }

    public void    setVarType(String varType) { this.varType = varType; }

    /**
     * Sets the flag directly, bypassing the "Y" parsing the constructors apply.
     */
    public void    setBroadcast(boolean broadcast) { isBroadcast = broadcast; }

    /**
     * Replaces the constant the long constructors put in bsid.
     */
    public void    setBsid(String bsid) { this.bsid = bsid; }

    public void    setBcid(String bcid) { this.bcid = bcid; }

    public void    setOriginCid(String originCid) { this.originCid = originCid; }

    /**
     * Overwrites the brand id the RCS constructor stored; passing null clears it.
     */
    public void setRCSBrandId(String brandId) {
        this.rcs_brandId = brandId;
    }

    /**
     * Stores formatId in rcs_formatId; this overload takes a parameter and writes, while the
     * no-argument getRCSFormatId reads.
     */
    public void getRCSFormatId(String formatId) {
        this.rcs_formatId = formatId;
    }

    /**
     * Stores header in rcs_header; the no-argument overload reads it back.
     */
    public void getRCSHeader(String header) {
        this.rcs_header = header;
    }

    /**
     * Stores footer in rcs_footer; the no-argument overload reads it back.
     */
    public void getRCSFooter(String footer) {
        this.rcs_footer = footer;
    }

    /**
     * Stores copyallowed in rcs_copyallowed; the no-argument overload reads it back.
     */
    public void getRCSCopyallowed(String copyallowed) {
        this.rcs_copyallowed = copyallowed;
    }
}
