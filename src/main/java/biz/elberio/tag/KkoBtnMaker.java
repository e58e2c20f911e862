/*
 * Builds a single KkoBtnInfo from an attachment type, name and URL set beforehand. Type "parcel"
 * gives a DS button, with a default label when no name was set. Type "button" gives a WL button
 * that uses the one URL for both mobile and PC. A null, empty or other type makes make return
 * null.
 */
package biz.elberio.tag;

public class  KkoBtnMaker {
	private final String PARCEL = "parcel";
	private final String LINK	= "button";
	
	private final String DEFUALT_PARCEL_BUTTON_NAME = "배송 조회하기";
	
	protected String attachmentType;
	protected String attachmentName;
	protected String attachmentUrl;
	
	public void setAttachmentType(String type) {
		attachmentType = type;
	}
	public void setAttachmentName(String name) {
		attachmentName = name;
	}
	public void setAttachmentUrl(String url) {
		attachmentUrl = url;
	}
	
	public KkoBtnInfo make() {
		KkoBtnInfo info = null;
		
		// Example: type "button", name "Go" and URL u yield a WL button named Go with u for both
		// URLs. A null name stays null here, unlike in the parcel case.
		if(attachmentType != null && attachmentType.compareTo("") != 0) {
			if(attachmentType.compareTo(PARCEL) == 0) {
				info = new KkoBtnInfo();
				info.setType("DS");
				if(attachmentName == null) {
					info.setName(DEFUALT_PARCEL_BUTTON_NAME);
				}else {
					info.setName(attachmentName);
				}
			}else if(attachmentType.compareTo(LINK) == 0) {
				info = new KkoBtnInfo();
				info.setType("WL");
				info.setName(attachmentName);
				info.setUrlMobile(attachmentUrl);
				info.setUrlPC(attachmentUrl);
			}
		}
		return info;
	}
}
