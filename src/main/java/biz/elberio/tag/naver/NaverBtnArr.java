/*
 * Gson-mapped payload with only an image hash id and a button list, the same two keys NaverAttach
 * writes. addButtons uses the same lazy list creation.
 */
package biz.elberio.tag.naver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NaverBtnArr{

	@Expose
	@SerializedName("imageHashId")
	private String imageHashId;

	@Expose
	@SerializedName("buttons")
	private ArrayList<NaverBtnInfo> buttons;

	
	public NaverBtnArr() { }



	/**
	 * Creates the list on the first add; setButtons can later replace it, including with null.
	 */
	public void addButtons(NaverBtnInfo naverBtnInfo){
		if(buttons == null){
			buttons = new ArrayList<NaverBtnInfo>();
		}
		buttons.add(naverBtnInfo);
	}
	
	public ArrayList<NaverBtnInfo> getButtons() {
		return buttons;
	}

	public void setButtons(ArrayList<NaverBtnInfo> buttons) {
		this.buttons = buttons;
	}

	public String getImageHashId() {
		return imageHashId;
	}

	public void setImageHashId(String imageHashId) {
		this.imageHashId = imageHashId;
	}
	
}
