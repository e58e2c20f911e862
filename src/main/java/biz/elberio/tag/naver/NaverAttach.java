/*
 * Gson-mapped holder for one attachment payload: an image hash id, a button list, a NaverCoupon
 * written as "gift" and a NaverCardInfo written as "cardInvoice". Callers fill it through the
 * setters or addButtons, and Gson writes each exposed field under its @SerializedName key.
 */
package biz.elberio.tag.naver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NaverAttach{

	@Expose
	@SerializedName("imageHashId")
	private String imageHashId;

	@Expose
	@SerializedName("buttons")
	private ArrayList<NaverBtnInfo> buttons;

	@Expose
	@SerializedName("gift")
	private NaverCoupon gift;

	@Expose
	@SerializedName("cardInvoice")
	private NaverCardInfo cardInvoice;

	
	public NaverAttach() { }



	/**
	 * Creates the list on the first add, so buttons stays null until a button is added or
	 * setButtons supplies a list.
	 */
	public void addButtons(NaverBtnInfo naverBtnInfo){
		if(buttons == null){
			buttons = new ArrayList<NaverBtnInfo>();
		}
		buttons.add(naverBtnInfo);
	}
	
	public ArrayList<NaverBtnInfo> getButtons() {
		return buttons;
	}

	public void setButtons(ArrayList<NaverBtnInfo> buttons) {
		this.buttons = buttons;
	}

	public String getImageHashId() {
		return imageHashId;
	}

	public void setImageHashId(String imageHashId) {
		this.imageHashId = imageHashId;
	}
	
	public NaverCoupon getGift() {
		return gift;
	}

	public void setGift(NaverCoupon gift) {
		this.gift = gift;
	}

	/**
	 * The card accessors read and write the field serialized under the "cardInvoice" key.
	 */
	public NaverCardInfo getCard() {
		return cardInvoice;
	}

	public void setCard(NaverCardInfo cardInvoice) {
		this.cardInvoice = cardInvoice;
	}	
	
}
