/*
 * Gson-mapped wrapper that writes a single NaverCardInfo under the "cardInvoice" key, the same key
 * NaverAttach uses.
 */
package biz.elberio.tag.naver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NaverCard{

	@Expose
	@SerializedName("cardInvoice")
	private NaverCardInfo cardInvoice;

	
	public NaverCard(){}
	
	public NaverCardInfo getCardInvoice() {
		return cardInvoice;
	}

	public void setCardInvoice(NaverCardInfo cardInvoice) {
		this.cardInvoice = cardInvoice;
	}

	
}
