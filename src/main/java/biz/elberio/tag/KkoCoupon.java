package biz.elberio.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Coupon under the attachment's "coupon" key, taken from optional_data as it is.
 */
public class KkoCoupon {
	/**
	 * There are no accessors, so Gson alone fills these fields from optional_data and writes them
	 * out under the same keys.
	 */
	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("description")
	private String description;

	@Expose
	@SerializedName("url_mobile")
	private String urlMobile;

	@Expose
	@SerializedName("url_pc")
	private String urlPC;

	@Expose
	@SerializedName("scheme_android")
	private String schemeAos;

	@Expose
	@SerializedName("scheme_ios")
	private String schemeIos;
}
