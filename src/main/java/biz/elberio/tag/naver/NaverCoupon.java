/*
 * Gson-mapped wrapper that places one NaverCouponInfo under the "coupon" key; NaverAttach and
 * NaverGift hold it as their "gift" value.
 */
package biz.elberio.tag.naver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NaverCoupon{

	@Expose
	@SerializedName("coupon")
	private NaverCouponInfo coupon;

	public NaverCoupon(){}
	
	public NaverCouponInfo getCoupon() {
		return coupon;
	}

	public void setCoupon(NaverCouponInfo coupon) {
		this.coupon = coupon;
	}

	
}
