/*
 * Gson-mapped button whose fields carry the JSON names under "button". KkoBtnParser fills name and
 * type, plus the URLs for WL or the app schemes for AL. @Expose marks each field for serialization
 * when Gson excludes unexposed fields.
 */
package biz.elberio.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One Kakao button under "button". Unset fields stay null and are left out of the JSON.
 */
public class KkoBtnInfo {
	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("type")
	private String type;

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

	/**
	 * chatExtra and chatEvent have getters but no setters, so in the shown code only Gson
	 * deserialization can fill them.
	 */
	@Expose
	@SerializedName("chat_extra")
	private String chatExtra;

	@Expose
	@SerializedName("chat_event")
	private String chatEvent;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrlMobile() {
		return urlMobile;
	}

	public void setUrlMobile(String urlMobile) {
		this.urlMobile = urlMobile;
	}

	public String getUrlPC() {
		return urlPC;
	}

	public void setUrlPC(String urlPC) {
		this.urlPC = urlPC;
	}

	public String getSchemeAos() {
		return schemeAos;
	}

	public void setSchemeAos(String schemeAos) {
		this.schemeAos = schemeAos;
	}

	public String getSchemeIos() {
		return schemeIos;
	}

	public void setSchemeIos(String schemeIos) {
		this.schemeIos = schemeIos;
	}

	public String getChatExtra() {
		return chatExtra;
	}

	public String getChatEvent() {
		return chatEvent;
	}
}
