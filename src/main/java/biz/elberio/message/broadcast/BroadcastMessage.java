/*
 * Wraps a message so that its recipients come from rows of the broadcast table instead of from the
 * wrapped message. The constructor turns each row into a RecipientInfo, numbered from 1 in list
 * order and carrying the row's sequence value and change words. Every other field still comes from
 * the wrapped message through the decorator base.
 */
package biz.elberio.message.broadcast;

import biz.elberio.message.Message;
import biz.elberio.message.RecipientInfo;
import biz.elberio.message.decorator.BroadcastDecorator;

import ib.frame.exception.IBException;

import java.util.ArrayList;
import java.util.List;

public class BroadcastMessage extends BroadcastDecorator {

	/**
	 * Filled once during construction and handed out directly by getRecipientInfos, so every
	 * caller shares this same list.
	 */
	private List<RecipientInfo> recipientInfosForBroadcast;
	
	public BroadcastMessage(Message message, List<DataFromBroadcastTable> dataListFromBroadcastTable) throws IBException {
		super(message);
		
		this.setRecipientInfosForBroadcast(dataListFromBroadcastTable);
	}
	
	protected void setRecipientInfosForBroadcast (List<DataFromBroadcastTable> dataListFromBroadcastTable) throws IBException {
		// isBroadcast is forwarded to the wrapped message, so a non-broadcast message fails with
		// E302 and no list is built; an empty row list gives an empty recipient list.
		if (this.isBroadcast()) {
			this.recipientInfosForBroadcast = new ArrayList<RecipientInfo>();
			
			for (int i=0; i<dataListFromBroadcastTable.size(); i++) {
				DataFromBroadcastTable dataFromBroadcastTable = dataListFromBroadcastTable.get(i);
				
				// The second argument is the 1-based position: rows at indexes 0 and 1 become
				// recipients numbered 1 and 2.
				RecipientInfo recipientInfo = new RecipientInfo (dataFromBroadcastTable.getRecipientNum(),
						i+1,
						dataFromBroadcastTable.getCountryCode());
				
				//Broadcast track 키 set
				recipientInfo.setBroadcastMtSeq(dataFromBroadcastTable.getMtSeq());
				
				for (String changeWord : dataFromBroadcastTable.getChangeWords()) {
					recipientInfo.addChangeWord(changeWord);
				}
				
				this.recipientInfosForBroadcast.add(recipientInfo);
			}
			
		} else {
			throw new IBException("E302", "This is not broadcasting message");
		}
	}
	
	@Override
	public List<RecipientInfo> getRecipientInfos() {
		return this.recipientInfosForBroadcast;
	}

	//broadcast 인 경우 cid를 사용하지 않음
	@Override
	public String getOriginCid() {
		return null;
	}

}
