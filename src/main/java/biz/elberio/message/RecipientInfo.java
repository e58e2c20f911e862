/*
 * Describes one recipient: number, country code, position among recipients, a broadcast sequence
 * number and an ordered list of substitution words that callers append one at a time.
 */
package biz.elberio.message;

import java.util.Vector;

public class RecipientInfo {
    private String recipientNum;
    private String countryCode;
    /**
     * Starts empty and keeps insertion order; getChangeWordList returns this same Vector, so
     * additions through it or addChangeWord land in one list.
     */
    private Vector<String> changeWordList = new Vector<>();
    private int recipientOrder = 0;
    /**
     * Stays 0 until setBroadcastMtSeq is called; the constructor does not set it.
     */
    private int broadcastMtSeq = 0;

    public RecipientInfo(String recipientNum, int recipientOrder, String countryCode) {
        this.recipientNum = recipientNum;
        this.recipientOrder = recipientOrder;
        this.countryCode = countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getRecipientNum() {
        return this.recipientNum;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public int getRecipientOrder() { return this.recipientOrder; }

    public void setRecipientOrder(int recNum) {this.recipientOrder = recNum;}

    public void addChangeWord(String changeWord) {this.changeWordList.add(changeWord);}

    public Vector<String> getChangeWordList() {return this.changeWordList;}

    public int getBroadcastMtSeq() {
        return broadcastMtSeq;
    }

    public void setBroadcastMtSeq(int broadcastMtSeq) {
        this.broadcastMtSeq = broadcastMtSeq;
    }
}
