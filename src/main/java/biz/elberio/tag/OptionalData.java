package biz.elberio.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The optional_data column as parsed by the tag maker. Keys it does not declare are ignored here;
 * for Kakao types JsonUtil.merge passes them on by itself.
 */
public class OptionalData {
	@Expose
	@SerializedName("supplement")
	private Supplement supplement;

	@Expose
	@SerializedName("item")
	private Item item;

	/**
	 * Underscored field names keep the JSON spelling, and the getters follow them, e.g.
	 * getItem_highlight.
	 */
	@Expose
	@SerializedName("item_highlight")
	private ItemHighlight item_highlight;

	@Expose
	@SerializedName("coupon")
	private KkoCoupon coupon;

	@Expose
	@SerializedName("price")
	private String price;

	@Expose
	@SerializedName("currency_type")
	private String currency_type;

	@Expose
	@SerializedName("message_type")
	private String messageType;

	/**
	 * The JSON key is "group_key" though the field is groupkey. Renaming the field does not change
	 * the JSON.
	 */
	@Expose
	@SerializedName("group_key")
	private String groupkey;

	public Supplement getSupplement() {
		return supplement;
	}

	public Item getItem() {
		return item;
	}

	public ItemHighlight getItem_highlight() {
		return item_highlight;
	}

	public KkoCoupon getCoupon() {
		return coupon;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency_type() {
		return currency_type;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getGroupkey() {
		return groupkey;
	}
}
