/*
 * Gson-mapped wrapper that puts one NaverCoupon under "gift", so the JSON nests as gift, then
 * coupon.
 */
package biz.elberio.tag.naver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NaverGift{

	@Expose
	@SerializedName("gift")
	private NaverCoupon gift;

	
	public NaverGift(){}
	
	public NaverCoupon getGift() {
		return gift;
	}

	public void setGift(NaverCoupon gift) {
		this.gift = gift;
	}

	
}
