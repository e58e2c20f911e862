package ib.frame.collection;

import java.util.List;

/**
 * Message fields handed to the MT transform callback and read back after it. Each setData form sets
 * only its own fields; the list is kept by reference.
 */
public class IBRefObject {

	private String recipientNum = null;
	private String callback = null;
	private String content = null;
	private List<String> changeWords = null;
	private String userField01 = null;

	public IBRefObject() {
	}

	/**
	 * Leaves changeWords and userField01 as they were, so a reused object keeps the old list.
	 */
	public void setData(String recipientNum, String callback, String content) {
		this.recipientNum = recipientNum;
		this.callback = callback;
		this.content = content;
	}

	public void setData(String recipientNum, String callback, String content, List<String> changeWords) {
		setData(recipientNum, callback, content);
		this.changeWords = changeWords;
	}

	public String getRecipientNum() {
		return recipientNum;
	}

	public String getCallback() {
		return callback;
	}

	public String getContent() {
		return content;
	}

	public List<String> getChangeWords() {
		return changeWords;
	}

	public String getUserField01() {
		return userField01;
	}

	/**
	 * No setData form touches this field.
	 */
	public void setUserField01(String userField01) {
		this.userField01 = userField01;
	}
}
