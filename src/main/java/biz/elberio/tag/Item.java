/*
 * Holds an attachment's item block, a list of entries and a summary, which Gson reads and writes
 * under the keys "list" and "summary". Both stay null until they are set or parsed.
 */
package biz.elberio.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Item {
	@Expose
	@SerializedName("list")
	private ArrayList<ItemList> list;

	@Expose
	@SerializedName("summary")
	private ItemSummary summary;

	public Item() {
	}

	public ArrayList<ItemList> getList() {
		return list;
	}

	public void setList(ArrayList<ItemList> list) {
		this.list = list;
	}

	public ItemSummary getSummary() {
		return summary;
	}

	public void setSummary(ItemSummary summary) {
		this.summary = summary;
	}
}
