package biz.elberio.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A title and description pair, as under "item_highlight". Gson fills it from optional_data.
 */
public class ItemHighlight {
	/**
	 * There are no accessors, so these fields are read and written only through Gson.
	 */
	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("description")
	private String description;
}
