/*
 * Immutable holder for one broadcast table row: a client key, a sequence number, the recipient
 * number, its country code and the list of change words. BroadcastMessage reads every field except
 * the client key to build one recipient.
 */
package biz.elberio.message.broadcast;

import java.util.List;

public class DataFromBroadcastTable {
	private final String clientMsgKey;
	private final int mtSeq;
	private final String recipientNum;
	/**
	 * Stored by reference without a copy, so later changes to the caller's list show through
	 * getChangeWords.
	 */
	private final List<String> changeWords;
	private final String countryCode;
	
	public DataFromBroadcastTable (String clientMsgKey,
			int mtSeq,
			String recipientNum,
			String countryCode,
			List<String> changeWords) {
		this.clientMsgKey = clientMsgKey;
		this.mtSeq = mtSeq;
		this.recipientNum = recipientNum;
		this.countryCode = countryCode;
		this.changeWords = changeWords;
	}
	
	/**
	 * @return the clientMsgKey
	 */
	public String getClientMsgKey() {
		return clientMsgKey;
	}

	/**
	 * @return the mtSeq
	 */
	public int getMtSeq() {
		return mtSeq;
	}

	/**
	 * @return the recipientNum
	 */
	public String getRecipientNum() {
		return recipientNum;
	}

	/**
	 * @return the countryCode
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * @return the changeWords
	 */
	public List<String> getChangeWords() {
		return changeWords;
	}
}
