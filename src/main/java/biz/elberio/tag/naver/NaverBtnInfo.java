/*
 * Gson-mapped description of one button: a button code, a PC URL, a mobile URL and two app scheme
 * strings. Each value is written under its @SerializedName key, and instances are collected in the
 * buttons lists of NaverAttach and NaverBtnArr.
 */
package biz.elberio.tag.naver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NaverBtnInfo{

	@Expose
	@SerializedName("buttonCode")
	private String buttonCode;
	
	@Expose
	@SerializedName("pcUrl")
	private String pcUrl;

	@Expose
	@SerializedName("mobileUrl")
	private String mobileUrl;

	@Expose
	@SerializedName("iOsAppScheme")
	private String iOsAppScheme;
	

	@Expose
	@SerializedName("aOsAppScheme")
	private String aOsAppScheme;
	

	public NaverBtnInfo(){ }


	
	public String getButtonCode() {
		return buttonCode;
	}



	public void setButtonCode(String buttonCode) {
		this.buttonCode = buttonCode;
	}



	public String getPcUrl() {
		return pcUrl;
	}



	public void setPcUrl(String pcUrl) {
		this.pcUrl = pcUrl;
	}



	public String getMobileUrl() {
		return mobileUrl;
	}



	public void setMobileUrl(String mobileUrl) {
		this.mobileUrl = mobileUrl;
	}



	public String getiOsAppScheme() {
		return iOsAppScheme;
	}



	/**
	 * Null or empty input is ignored, so this setter cannot clear a scheme; calling it with ""
	 * keeps the previous value.
	 */
	public void setiOsAppScheme(String iOsAppScheme) {
		if(iOsAppScheme != null && iOsAppScheme.length() > 0)
			this.iOsAppScheme = iOsAppScheme;
	}



	public String getaOsAppScheme() {
		return aOsAppScheme;
	}



	/**
	 * Same rule as setiOsAppScheme: null or "" leaves the current value in place.
	 */
	public void setaOsAppScheme(String aOsAppScheme) {
		if(aOsAppScheme != null && aOsAppScheme.length() > 0)
			this.aOsAppScheme = aOsAppScheme;
	}

	
}
