/*
 * Forwards every Message accessor to a wrapped message, so a subclass overrides only the calls it
 * changes and inherits the rest. Decorators can be stacked: each layer holds the next one, and a
 * call passes down the chain until some layer answers it itself. MessageDecorator builds such
 * chains by wrapping a message first in BroadcastMessage and then in FileAttachMessage when each
 * applies.
 */
package biz.elberio.message.decorator;

import biz.elberio.message.Message;
import biz.elberio.message.RecipientInfo;
import biz.elberio.message.fileattach.FileForAttach;

import java.sql.Timestamp;
import java.util.List;

public abstract class DefaultDecoratorMessage implements Message {
	
	/**
	 * Set once and never replaced; it is not checked for null, so a null here shows up as a
	 * NullPointerException on the first forwarded call.
	 */
	private final Message message;
	
	public DefaultDecoratorMessage (Message message) {
		this.message = message;
	}

	@Override
	public List<RecipientInfo> getRecipientInfos() {
		// BroadcastDecorator makes this abstract again, so a broadcast layer cannot let the
		// recipient list fall through to the wrapped message.
		return this.message.getRecipientInfos();
	}

	@Override
	public List<FileForAttach> getFilesForAttach() {
		// FileAttachDecorator makes this abstract again in the same way, so a file-attach layer
		// must supply its own file list.
		return this.message.getFilesForAttach();
	}
	
	@Override
	public String getClientMsgKey() {
		return this.message.getClientMsgKey();
	}

	@Override
	public String getMsgType() {
		return this.message.getMsgType();
	}

	@Override
	public String getContent() {
		return this.message.getContent();
	}

	@Override
	public String getCallback() {
		return this.message.getCallback();
	}

	@Override
	public String getBsid() {
		return this.message.getBsid();
	}

	@Override
	public boolean isBroadcast() {
		// BroadcastMessage depends on this forwarding: its constructor calls isBroadcast before
		// its own recipient list exists, and the answer comes from the wrapped message.
		return this.message.isBroadcast();
	}

	@Override
	public String getSubject() {
		return this.message.getSubject();
	}

	@Override
	public int getTtl() {
		return this.message.getTtl();
	}

	@Override
	public String getServiceType() {
		return this.message.getServiceType();
	}

	@Override
	public String getSendYn() {
		return this.message.getSendYn();
	}

	@Override
	public Timestamp getDateClientReq() {
		return this.message.getDateClientReq();
	}

	@Override
	public String getPduCharset() {
		return this.message.getPduCharset();
	}

	@Override
	public String getSenderKey() {
		return this.message.getSenderKey();
	}

	@Override
	public String getTemplateCode() {
		return this.message.getTemplateCode();
	}

	@Override
	public String getResponseMethod() {
		return this.message.getResponseMethod();
	}

	@Override
	public String getKkoBtnInfo() {
		return this.message.getKkoBtnInfo();
	}

	@Override
	public String getAppUserId() {
		return this.message.getAppUserId();
	}

	@Override
	public String getAttachmentType() {
		return this.message.getAttachmentType();
	}
	
	@Override
	public String getAttachmentName() {
		return this.message.getAttachmentName();
	}
	
	@Override
	public String getAttachmentUrl() {
		return this.message.getAttachmentUrl();
	}
	
	@Override
	public String getKkoBtnType() {
		return this.message.getKkoBtnType();
	}
	
	@Override
	public String getOptionalData() {
		return this.message.getOptionalData();
	}
	
	@Override
	public String getImgUrl() {
		return this.message.getImgUrl();
	}
	
	@Override
	public String getAttachFileGroupKey() {
		return this.message.getAttachFileGroupKey();
	}
	
	@Override
	public String getVarType() {
		return this.message.getVarType();
	}
	
	@Override
	public String getImgLink() {
		return this.message.getImgLink();
	}
	
	@Override
	public String getTitle() {
		return this.message.getTitle();
	}
	
	@Override
	public String getWide() {
		return this.message.getWide();
	}
	
	@Override
	public String getAdFlag() {
		return this.message.getAdFlag();
	}
	
	@Override
	public String getPaymentCode() {
		return this.message.getPaymentCode();
	}
	
	@Override
	public String getBcid() {
		return this.message.getBcid();
	}

	@Override
	public String getRCSBrandId() {
		return this.message.getRCSBrandId();
	}

	@Override
	public String getRCSFormatId() {
		return this.message.getRCSFormatId();
	}

	@Override
	public String getRCSHeader() {
		return this.message.getRCSHeader();
	}

	@Override
	public String getRCSFooter() {
		return this.message.getRCSFooter();
	}

	@Override
	public String getRCSCopyallowed() {
		return this.message.getRCSCopyallowed();
	}
}
