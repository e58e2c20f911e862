/*
 * Defines a read-only view of one message to send: its scalar fields, its recipient list and its
 * files to attach. All of these are exposed through getters only, with no setters.
 */
package biz.elberio.message;

import biz.elberio.message.fileattach.FileForAttach;

import java.sql.Timestamp;
import java.util.List;

public interface Message {

	/**
	 * MessageConverter treats a null list as having no recipients and makes one request entry per
	 * element, in list order.
	 */
	public List<RecipientInfo> getRecipientInfos();
	public List<FileForAttach> getFilesForAttach();
	public String getClientMsgKey();
	public String getMsgType();
	public String getContent();
	public String getCallback();
	public String getBsid();
	/**
	 * When this returns true, MessageConverter also copies each recipient's change words, so each
	 * RecipientInfo must then return a non-null list.
	 */
	public boolean isBroadcast();
	public String getSubject();
	public int getTtl();
	public String getServiceType();
	public String getSendYn();
	public Timestamp getDateClientReq();
	public String getPduCharset();
	public String getSenderKey();
	public String getTemplateCode();
	public String getResponseMethod();
	public String getKkoBtnInfo();
	public String getAppUserId();
	public String getAttachmentType();
	public String getAttachmentName();
	public String getAttachmentUrl();
	public String getKkoBtnType();
	public String getOptionalData();
	public String getImgUrl();
	
	public String getAttachFileGroupKey();
	public String getVarType();
	public String getImgLink();
	public String getTitle();
	public String getWide();
	public String getAdFlag();
	
	public String getPaymentCode();
	
	public String getBcid();
	public String getOriginCid();
	
	public String getRCSBrandId();
	public String getRCSFormatId();
	public String getRCSHeader();
	public String getRCSFooter();
	public String getRCSCopyallowed();
	
}
