/*
 * Groups the parts of a message attachment (a button list, an image, a highlighted item, an item
 * block and a coupon) for Gson to read or write under the keys "button", "image",
 * "item_highlight", "item" and "coupon". Buttons can be supplied whole through setBtnList or one
 * at a time through addBtnInfo.
 */
package biz.elberio.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Attachment {
	@Expose
	@SerializedName("button")
	private ArrayList<KkoBtnInfo> list;

	@Expose
	@SerializedName("image")
	private KkoImgInfo img;

	@Expose
	@SerializedName("item_highlight")
	private ItemHighlight item_highlight;

	@Expose
	@SerializedName("item")
	private Item item;

	@Expose
	@SerializedName("coupon")
	private KkoCoupon coupon;
	
	public ItemHighlight getItemHighlight() { return item_highlight; }
	public void setItemHighlight(ItemHighlight item_highlight) { this.item_highlight = item_highlight; }
	public Item getItem() { return item; }
	public void setItem(Item item) { this.item = item; }
	
	public void addBtnInfo(KkoBtnInfo info) {
		// The list starts null, so the first added button creates it. If setBtnList supplied a
		// list earlier, later buttons are appended to that same list object.
		if(list == null) {
			list = new ArrayList<KkoBtnInfo>();
		}
		list.add(info);
	}
	public void setBtnList(ArrayList<KkoBtnInfo> arrList) {
		list = arrList;
	}
	public void setImgInfo(KkoImgInfo imgInfo) {
		img = imgInfo;
	}
	
	public ArrayList<KkoBtnInfo> getList(){
		return list;
	}
	public KkoImgInfo getImg() {
		return img;
	}
	
	//coupon
	public KkoCoupon getCoupon() {
		return coupon;
	}
	public void setCoupon(KkoCoupon coupon) {
		this.coupon = coupon;
	}
}
