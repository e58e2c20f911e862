package biz.elberio.tag.naver;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * The "coupon" object inside optional_data's "gift". Its keys are not fixed here, so Gson keeps
 * every key and value as given (numbers stay numbers).
 */
public class NaverCouponInfo extends LinkedHashMap<String, JsonElement> {
	/**
	 * As in NaverCardInfo, LinkedHashMap keeps the key order, and the fixed id is for its
	 * Serializable form.
	 */
	private static final long serialVersionUID = 1L;
}
