/*
 * Holds the per-recipient data of a one-to-many send, under snake_case JSON keys, and MsgReqVo
 * keeps a list of these. recipientNum, countryCode and changeWords are Strings. recipientOrder and
 * broadcastMtSeq are primitive ints, so they can never be null and default to 0.
 */
package biz.elberio.vo.sender;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecipientInfoForBGMS {

    @Expose
    @SerializedName("recipient_num")
    private String recipientNum;
    @Expose
    @SerializedName("country_code")
    private String countryCode;
    @Expose
    @SerializedName("change_word")
    private String changeWords;
    /**
     * The initializer 0 equals the int default, and the only constructor always replaces it with
     * its argument.
     */
    @Expose
    @SerializedName("recipient_order")
    private int recipientOrder = 0;
    /**
     * Uses the same JSON key as ReportReqVo's broadcastMtSeq, but is typed int here rather than
     * String.
     */
    @Expose
    @SerializedName("broadcast_mt_seq")
    private int broadcastMtSeq;

    /**
     * This is the only constructor. Parameter order is number, country code, change words, order,
     * sequence. The last two are both ints, so swapping them compiles without error.
     */
    public RecipientInfoForBGMS(String recipientNum, String countryCode, String changeWords, int recipientOrder, int broadcastMtSeq) {
        this.recipientNum = recipientNum;
        this.countryCode = countryCode;
        this.changeWords = changeWords;
        this.recipientOrder = recipientOrder;
        this.broadcastMtSeq = broadcastMtSeq;
    }

    public String getRecipientNum() {
        return recipientNum;
    }

    public void setRecipientNum(String recipientNum) {
        this.recipientNum = recipientNum;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getChangeWords() {
        return changeWords;
    }

    public void setChangeWords(String changeWords) {
        this.changeWords = changeWords;
    }

    public int getRecipientOrder() {
        return recipientOrder;
    }

    public void setRecipientOrder(int recipientOrder) {
        this.recipientOrder = recipientOrder;
    }

    public int getBroadcastMtSeq() {
        return broadcastMtSeq;
    }

    public void setBroadcastMtSeq(int broadcastMtSeq) {
        this.broadcastMtSeq = broadcastMtSeq;
    }
}
