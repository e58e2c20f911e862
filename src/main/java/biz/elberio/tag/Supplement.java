package biz.elberio.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The "supplement" object of optional_data; the list stays null when the JSON has no quick_reply.
 */
public class Supplement {
	@Expose
	@SerializedName("quick_reply")
	private ArrayList<QuickReplyInfo> quickReply;

	public ArrayList<QuickReplyInfo> getQuickReply() {
		return quickReply;
	}
}
