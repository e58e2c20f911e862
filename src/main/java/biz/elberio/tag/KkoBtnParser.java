package biz.elberio.tag;

import ib.frame.exception.IBException;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Button parser for alimtalk, friend talk and Naver rows. Unlike the brand-talk parser, the
 * buttons carry a name. JSON is parsed as in the brand-talk parser.
 */
public class KkoBtnParser extends KkoBrandTalkBtnParser {

	// {버튼명}^WL^{모바일URL}^{PC URL}|{버튼명}^AL^{Android scheme}^{iOS scheme}|{버튼명}^DS
	/**
	 * WL takes the two URLs and AL the two app schemes; other types keep only name and type. Empty
	 * values are left unset. A segment without a type is skipped, and no button at all is E921.
	 */
	@Override
	public ArrayList<KkoBtnInfo> parseDataWithFormattedString(String data) throws IBException {
		ArrayList<KkoBtnInfo> list = new ArrayList<KkoBtnInfo>();

		if(data != null) {
			// split drops trailing empty parts, so "A^DS^^" gives 2 parts. An empty segment gives
			// one part and is skipped.
			for(String btn : data.split("\\|")) {
				String btnArr[] = btn.split("\\^");
				if(btnArr.length < 2) {
					continue;
				}
				KkoBtnInfo btnInfo = new KkoBtnInfo();
				btnInfo.setName(btnArr[0]);
				btnInfo.setType(btnArr[1]);
				// Empty values become null, so Gson leaves those keys out.
				String first = btnArr.length > 2 && btnArr[2].length() > 0 ? btnArr[2] : null;
				String second = btnArr.length > 3 && btnArr[3].length() > 0 ? btnArr[3] : null;
				if("WL".equals(btnArr[1])) {
					btnInfo.setUrlMobile(first);
					btnInfo.setUrlPC(second);
				} else if("AL".equals(btnArr[1])) {
					btnInfo.setSchemeAos(first);
					btnInfo.setSchemeIos(second);
				}
				list.add(btnInfo);
			}
		}

		// Null data and data with no usable segment both end here as E921.
		if(list.isEmpty()) {
			throw new IBException("E921","Fail to Parse Format String : " + data);
		}
		return list;
	}

	/**
	 * The brand-talk parser reads type and the WL URLs; this adds name, scheme_android and
	 * scheme_ios of each button element, whatever its type.
	 */
	@Override
	public ArrayList<KkoBtnInfo> parseDataWithXML(String data) throws IBException {
		// Entry i of this list is matched to the i-th button element. If super returned fewer
		// entries, list.get fails and is reported as E921 below.
		ArrayList<KkoBtnInfo> list = super.parseDataWithXML(data);

		if(list != null) {
			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// 외부 엔티티 처리 차단
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// With the two features above, no outside content is pulled into the parse.
				dbFactory.setXIncludeAware(false);
				dbFactory.setExpandEntityReferences(false);
				NodeList nList = dbFactory.newDocumentBuilder().parse(new InputSource(new StringReader(data))).getElementsByTagName("button");

				for(int i = 0; i < nList.getLength(); i++) {
					Element eElement = (Element) nList.item(i);
					// A missing child element gives null, which leaves that key out of the JSON.
					list.get(i).setName(getText(eElement, "name"));
					list.get(i).setSchemeAos(getText(eElement, "scheme_android"));
					list.get(i).setSchemeIos(getText(eElement, "scheme_ios"));
				}
			}catch(Exception e) {
				throw new IBException("E921","Fail to Parse XML : " + data);
			}
		}
		return list;
	}

	private String getText(Element eElement, String tagName) {
		NodeList nodes = eElement.getElementsByTagName(tagName);
		// getElementsByTagName searches all descendants, and the first match wins.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}
}
