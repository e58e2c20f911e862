/*
 * Holder that is only written: there are setters but no getters, so the values come back out only
 * through Gson as img_url and img_link.
 */
package biz.elberio.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Friend-talk image under the attachment's "image" key.
 */
public class KkoImgInfo {
	@Expose
	@SerializedName("img_url")
	private String imgUrl;

	@Expose
	@SerializedName("img_link")
	private String imgLink;

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setImgLink(String imgLink) {
		this.imgLink = imgLink;
	}
}
