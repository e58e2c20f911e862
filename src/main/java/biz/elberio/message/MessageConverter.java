/*
 * Builds an IBPduMtMmsReq from a Message. It copies the scalar fields, packs the message type and
 * a fixed class value into IBField objects, and adds one recipient entry per RecipientInfo. It
 * then attaches a JSON tag, chosen by message type and serialized with Gson. One lazily created
 * shared instance reuses the same Gson and tag maker for every call.
 */
package biz.elberio.message;

import biz.elberio.tag.AtaRCSTag;
import biz.elberio.tag.AtaTag;
import biz.elberio.tag.maker.AtaTagMaker;
import biz.elberio.tag.maker.AtaTagMakerImpl;
import biz.elberio.tag.maker.TextMessageTag;

import com.google.gson.Gson;

import ib.frame.exception.IBException;
import ib.frame.util.ByteUtil;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduRecipientInfo;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.List;

public class MessageConverter {

	private Gson gson;
	private AtaTagMaker ataTagMaker;

	private MessageConverter() {
		this.gson = new Gson();
		this.ataTagMaker = new AtaTagMakerImpl();
	}

	/**
	 * The JVM initializes this nested class on the first getInstance call, so the instance is
	 * created once, lazily, without explicit locking.
	 */
	private static class MessageConverterHolder {
		public static final MessageConverter messageConverter = new MessageConverter();
	}

	public static MessageConverter getInstance() {
		return MessageConverterHolder.messageConverter;
	}

	public IBPduMtMmsReq getIBPduMtMmsReq(Message message, int dbIndex, String responseTimeout)
			throws UnsupportedEncodingException, IBException, SQLException {
		IBPduMtMmsReq pMtMmsReq = new IBPduMtMmsReq();
		pMtMmsReq.setClientMsgKey(message.getClientMsgKey());
		pMtMmsReq.setSubject(message.getSubject());
		pMtMmsReq.setContent(message.getContent());
		pMtMmsReq.setCallback(message.getCallback());
		// msgType must be numeric text within the short range. For "3001" the field carries 3001,
		// while null, letters or "40000" make Short.parseShort throw NumberFormatException before
		// any later step runs.
		pMtMmsReq.setMsgType(new IBField(0x0182002C, 0x02, ByteUtil.shortToByte(Short.parseShort(message.getMsgType()))));
		pMtMmsReq.setMsgClass(new IBField(0x01820000 | 0x0D, 0x02, ByteUtil.shortToByte((short) 1)));

		String paymentCode = message.getPaymentCode();
		// A null payment code leaves that field unset instead of passing null into the request.
		if (paymentCode != null) {
			pMtMmsReq.setPaymentCode(paymentCode);
		}
		pMtMmsReq.setCryptoYn(true);

		setRecipientInfos(message, pMtMmsReq);
		setEmmaTag(message, pMtMmsReq, dbIndex, responseTimeout);

		return pMtMmsReq;
	}

	private void setEmmaTag(Message message, IBPduMtMmsReq pMtMmsReq, int dbIndex, String responseTimeout)
			throws UnsupportedEncodingException, IBException, SQLException {
		String emmaTag = null;
		// The message type decides the tag. "3001", "3002" and "3004" give a text tag, "4001" to
		// "4005" give an RCS tag, and anything else, such as "3003", gives the general AtaTag. A
		// text tag whose hasValue is false leaves emmaTag null, and that null is what reaches
		// setEmmaTag.
		if (isTextMessage(message.getMsgType())) {
			TextMessageTag textMessageTag = ataTagMaker.makeTextMessageTag(message);
			if (textMessageTag.hasValue()) {
				emmaTag = gson.toJson(textMessageTag);
			}
		} 
		else if(isRCSMsg(message.getMsgType())) {
			AtaRCSTag ataTag = ataTagMaker.makeAtaRCSTag(message, dbIndex, responseTimeout);
			emmaTag = gson.toJson(ataTag);
		}
		else {
			AtaTag ataTag = ataTagMaker.makeAtaTag(message, dbIndex, responseTimeout);
			emmaTag = gson.toJson(ataTag);
		}

		pMtMmsReq.setEmmaTag(emmaTag, message.getPduCharset());
	}

	private boolean isTextMessage(String msgType) {
		if (msgType.equals("3001") || msgType.equals("3002") || msgType.equals("3004")) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isRCSMsg(String msgType) {
		if("4001".equals(msgType) || "4002".equals(msgType)
				|| "4003".equals(msgType) || "4004".equals(msgType)
				|| "4005".equals(msgType)) {
			return true;
		} else {
			return false;
		}
	}

	private void setRecipientInfos(Message message, IBPduMtMmsReq pMtMmsReq) {
		List<RecipientInfo> recipientInfos = message.getRecipientInfos();
		if (null != recipientInfos) {
			for (RecipientInfo r : recipientInfos) {
				// Each recipient gets its own entry, built with the message's charset and added in
				// list order. A null or empty list adds none.
				IBPduRecipientInfo pRecipientInfo = new IBPduRecipientInfo(message.getPduCharset());
				pRecipientInfo.setRecipientNum(r.getRecipientNum());
				pRecipientInfo.setRecipientOrder(r.getBroadcastMtSeq());
				pRecipientInfo.setCountryCode(r.getCountryCode());
				if (message.isBroadcast()) {
					List<String> changeWordList = r.getChangeWordList();
					for (String replaceWord : changeWordList) {
						pRecipientInfo.addReplaceWords(replaceWord);
					}
				}
				pMtMmsReq.addRecipient(pRecipientInfo);
			}
		}

	}
}
