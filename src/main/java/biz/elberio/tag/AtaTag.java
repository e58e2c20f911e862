package biz.elberio.tag;

import biz.elberio.tag.naver.NaverAttach;
import biz.elberio.tag.naver.NaverCard;
import biz.elberio.tag.naver.NaverGift;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AtaTag {

	protected static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	@Expose
	@SerializedName("Db Index")
	protected String dbIndex;

	@Expose
	@SerializedName("Sender Key")
	protected String senderKey;

	@Expose
	@SerializedName("Template Code")
	protected String templateCode;

	@Expose
	@SerializedName("Response Method")
	protected String responseMethod;

	@Expose
	@SerializedName("message_group_code")
	protected String messageGroupCode;

	@Expose
	@SerializedName("attachment_type")
	protected String attachmentType;

	@Expose
	@SerializedName("attachment_name")
	protected String attachmentName;

	@Expose
	@SerializedName("attachment_url")
	protected String attachmentUrl;

	@Expose
	@SerializedName("img_url")
	protected String img_url;

	@Expose
	@SerializedName("img_link")
	protected String img_link;

	@Expose
	@SerializedName("timeout")
	protected String timeout;
	
	@Expose
	@SerializedName("attachment")
	protected Attachment attachment;
	
	@Expose
	@SerializedName("ad_flag")
	protected String ad_flag;

	@Expose
	@SerializedName("title")
	protected String title;

	@Expose
	@SerializedName("wide")
	protected String wide;

	@Expose
	@SerializedName("app_user_id")
	protected String app_user_id;

	@Expose
	@SerializedName("content_type")
	protected String content_type;

	@Expose
	@SerializedName("price")
	protected String price;

	@Expose
	@SerializedName("currency_type")
	protected String currency_type;

	@Expose
	@SerializedName("attachments") //네이버 톡톡을 위한 attachments
	protected NaverAttach attachments;

	@Expose
	@SerializedName("supplement")
	protected Supplement supplement;

	@Expose
	@SerializedName("bsid")
	protected String bsid;

	@Expose
	@SerializedName("message_type")
	protected String messageType;

	@Expose
	@SerializedName("gift")
	protected NaverGift gift;

	@Expose
	@SerializedName("cardInvoice")
	protected NaverCard cardInvoice;

	/**
	 * This is the only private field, so subclasses must use the group key accessors.
	 */
	@Expose
	@SerializedName("group_key")
	private String group_key;

	public NaverAttach getAttachments() {
		return attachments;
	}

	//네이버 톡톡을 위한 Attachments
	public void setAttachments(NaverAttach attachments) {
		this.attachments = attachments;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWide() {
		return wide;
	}

	public void setWide(String wide) {
		this.wide = wide;
	}

	public String getApp_user_id() {
		return app_user_id;
	}

	public void setApp_user_id(String app_user_id) {
		this.app_user_id = app_user_id;
	}

	protected ArrayList<KkoBtnInfo> button = new ArrayList<KkoBtnInfo>();

	/**
	 * The index is kept as decimal text, so 7 becomes "Db Index":"7". All other fields start null.
	 */
	public AtaTag(int userdbindex) {
		this.dbIndex = Integer.toString(userdbindex);
	}

	/**
	 * The response method defaults to "push".
	 */
	public AtaTag(int userdbindex, String senderkey, String templatecode) {
		this(userdbindex, senderkey, templatecode, "push");
	}

	public AtaTag(int userdbindex, // user db index
			String senderkey, // sender key for kakaotalk
			String templatecode, String responsemethod) {
		this(userdbindex);
		this.senderKey = senderkey;
		this.templateCode = templatecode;
		this.responseMethod = responsemethod;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return gson.toJson(this);
	}

	public String toJson() {
		return gson.toJson(this);
	}

	/**
	 * Parsing uses the same Expose-only Gson, so keys of unannotated fields in the input are
	 * ignored.
	 */
	public static AtaTag getAtaTagFromJson(String jsonstring) {
		return gson.fromJson(jsonstring, AtaTag.class);
	}

	/**
	 * @return the dbIndex
	 */
	public String getDbIndex() {
		return dbIndex;
	}

	/**
	 * @param dbindex the dbIndex to set
	 */
	public void setDbIndex(String dbindex) {
		this.dbIndex = dbindex;
	}

	/**
	 * @return the senderkey
	 */
	public String getSenderKey() {
		return senderKey;
	}

	/**
	 * @param senderkey the senderkey to set
	 */
	public void setSenderKey(String senderkey) {
		this.senderKey = senderkey;
	}

	/**
	 * @return the templatecode
	 */
	public String getTemplateCode() {
		return templateCode;
	}

	/**
	 * @param templatecode the templatecode to set
	 */
	public void setTemplateCode(String templatecode) {
		this.templateCode = templatecode;
	}

	/**
	 * @return the responsemethod
	 */
	public String getResponseMethod() {
		return responseMethod;
	}

	/**
	 * @param responsemethod the responsemethod to set
	 */
	public void setResponseMethod(String responsemethod) {
		this.responseMethod = responsemethod;
	}

	public void setAttachmentType(String type) {
		attachmentType = type;
	}
	public void setMessageGroupCode(String code) {
		messageGroupCode = code;
	}
	public void setAttachmentName(String name) {
		attachmentName = name;
	}
	public void setAttachmentUrl(String url) {
		attachmentUrl = url;
	}
	//이미지URL set함수
	public void setImageURL(String url) {
		img_url = url;
	}
	//이미지링크 set함수
	public void setImageLink(String img_link) {
		this.img_link = img_link;
	}
	//timeout set함수
	public void setResponseTimeout(String to) {
		timeout = to;
	}

	//attachment set함수
	public void setAttachment(Attachment att) {
		attachment = att;
	}
	public void setAdFlag(String adFlag) {
		this.ad_flag = adFlag;
	}
	

	/**
	 * @return the content_type
	 */
	public String getContent_type() {
		return content_type;
	}

	/**
	 * @param content_type the content_type to set
	 */
	public void setContent_type(String content_type) {
		this.content_type = content_type;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @return the currency_type
	 */
	public String getCurrency_type() {
		return currency_type;
	}

	/**
	 * @param currency_type the currency_type to set
	 */
	public void setCurrency_type(String currency_type) {
		this.currency_type = currency_type;
	}

	/**
	 * @return the supplement
	 */
	public Supplement getSupplement() {
		return supplement;
	}

	/**
	 * @param supplement the supplement to set
	 */
	public void setSupplement(Supplement supplement) {
		this.supplement = supplement;
	}

	/**
	 * @return the bsid
	 */
	public String getBsid() {
		return bsid;
	}

	/**
	 * @param bsid the bsid to set
	 */
	public void setBsid(String bsid) {
		this.bsid = bsid;
	}

	/**
	 * @return the messageType
	 */
	public String getMessageType() {
		return messageType;
	}

	/**
	 * @param messageType the messageType to set
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return the gift
	 */
	public NaverGift getGift() {
		return gift;
	}

	/**
	 * @param gift the gift to set
	 */
	public void setGift(NaverGift gift) {
		this.gift = gift;
	}

	/**
	 * @return the cardInvoice
	 */
	public NaverCard getCardInvoice() {
		return cardInvoice;
	}

	/**
	 * @param cardInvoice the cardInvoice to set
	 */
	public void setCardInvoice(NaverCard cardInvoice) {
		this.cardInvoice = cardInvoice;
	}

    /**
     * @return the group_key
     */
    public String getGroupKey() {
        return group_key;
    }

    /**
     * @param group_key the group_key to set
     */
    public void setGroupKey(String group_key) {
        this.group_key = group_key;
    }
}
