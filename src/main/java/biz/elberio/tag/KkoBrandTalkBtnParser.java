/*
 * Turns button definitions into KkoBtnInfo lists or an Attachment, accepting a caret/pipe
 * formatted string, JSON or XML. Callers place the result into an AtaTag to be written out as
 * JSON. The three parse methods keep no state, so one parser can be reused. Each one wraps any
 * failure in IBException code E921, with the input text in the message. main runs each path on
 * sample data and prints the resulting tag JSON.
 */
package biz.elberio.tag;

import com.google.gson.Gson;

import ib.frame.exception.IBException;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class KkoBrandTalkBtnParser {
	/**
	 * Both separators are regular expressions because String.split takes a regex. Unescaped, ^
	 * would mean start of input and | would mean alternation, not literal characters.
	 */
	private static final String DATA_SEPERATOR = "\\^";
	private static final String BTN_SEPERATOR = "\\|";
	
	// WL^{모바일URL}^{PC URL}|WL^{모바일URL}^{PC URL}
	/**
	 * formatted String parsing
	 * @param data "WL^{모바일URL}^{PC URL}|WL^{모바일URL}^{PC URL}" 형식 데이터
	 * @return ArrayList<KkoBtnInfo> btnInfo 정보가 들어가 있는 Arraylist
	 * @throws IBException spliting error, illegal string 등
	 */
	public ArrayList<KkoBtnInfo> parseDataWithFormattedString(String data) throws IBException{
		
		// Stays null until a segment containing at least one ^ is found. The check after the loop
		// relies on this to detect input that yielded no buttons.
		ArrayList<KkoBtnInfo> list = null;
		
		if(data != null) {
			try {
				String[] arr = data.split(BTN_SEPERATOR);
				for(int i=0; i<arr.length; i++) {
					String btn = arr[i];
					String btnArr[] = btn.split(DATA_SEPERATOR);
					// A segment without ^ (a type code alone) is skipped silently rather than
					// reported.
					if(btnArr.length > 1) {
						KkoBtnInfo btnInfo = new KkoBtnInfo();
						btnInfo.setType(btnArr[0]);
						// Only WL buttons carry URLs; buttons of any other type keep just their
						// type code.
						if(btnArr[0].compareTo("WL")==0) {
							// 모바일 PC url 세팅 
							if(btnArr.length >= 2) {
								btnInfo.setUrlMobile(btnArr[1]);
							}
							
							if(btnArr.length >= 3 && btnArr[2].startsWith("http")) {
								btnInfo.setUrlPC(btnArr[2]);
							}
						}
						
						if(list == null) {
							list = new ArrayList<KkoBtnInfo>();
						}
						list.add(btnInfo);
					}
				}
			}catch(Exception e) {
				// Any runtime failure inside the loop gives the same code and message as an empty
				// result.
				throw new IBException("E921","Fail to Parse Format String : " + data);
				
			}
		}
		
		// Null input, or input with no usable segment, ends here, so this method never returns
		// null or an empty list.
		if(list == null) {
			throw new IBException("E921","Fail to Parse Format String : " + data);
		}
		
		return list;
	}
	
	
	// json만 해당한다.
	public Attachment parseDataWithJSON(String data) throws IBException{
		// A plain Gson without the @Expose filter that AtaTag uses, so Attachment fields are read
		// whether or not they carry the annotation.
		Gson gson = new Gson();
		Attachment attachment = null;
		
		try {
			
			// Gson returns null rather than throwing for null or empty input, so this method can
			// return null.
			attachment = gson.fromJson( data,  Attachment.class);
			
		}catch(Exception e) {
			throw new IBException("E921","Fail to Parse JSON : " + data);
		}
		
		return attachment;
	}
	
	public ArrayList<KkoBtnInfo> parseDataWithXML(String data) throws IBException{
		ArrayList<KkoBtnInfo> list = null;
		
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// 외부 엔티티 처리 차단
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// XInclude and entity-reference expansion are switched off as well, so neither
			// included documents nor entity text are pulled into the parsed tree.
			dbFactory.setXIncludeAware(false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(new StringReader(data)));
			// Merges adjacent text nodes so that getTextContent below returns each value whole.
			doc.getDocumentElement().normalize();
			 
			// Finds button elements at any depth, in document order; the name of the root element
			// is not checked.
			NodeList nList = doc.getElementsByTagName("button");
			 
			for (int temp = 0; temp < nList.getLength(); temp++) {
			 
				Node nNode = nList.item(temp);
			 
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			 
					Element eElement = (Element) nNode;
			 
					KkoBtnInfo btnInfo = new KkoBtnInfo();
					// A button with no type child makes item(0) return null. The resulting
					// NullPointerException becomes the E921 error below and fails the whole parse.
					String type = eElement.getElementsByTagName("type").item(0).getTextContent();
					btnInfo.setType(type);
					
					// As with the formatted string, only WL buttons get URLs. Here the PC URL is
					// taken without the http check, and a CDATA mobile URL keeps its & characters.
					if(type.compareTo("WL") ==0) {
						// 모바일 PC url 세팅
						if(eElement.getElementsByTagName("pc_url").item(0) != null) {
							String pc_url = eElement.getElementsByTagName("pc_url").item(0).getTextContent();
							if(pc_url != null) {
								btnInfo.setUrlPC(pc_url);
							}
						}
						
						
						if(eElement.getElementsByTagName("mobile_url").item(0) != null) {
							String mobile_url = eElement.getElementsByTagName("mobile_url").item(0).getTextContent();
							if(mobile_url != null) {
								btnInfo.setUrlMobile(mobile_url);
							}
						}
					}
					
					// Unlike parseDataWithFormattedString, no check follows the loop, so XML with
					// no button elements returns null.
					if(list == null) {
						list = new ArrayList<KkoBtnInfo>();
					}
					
					list.add(btnInfo);
					
				}
			}
		}catch(Exception e) {
			// Malformed XML, a button missing its type, and a rejected parser feature setting all
			// end up here.
			throw new IBException("E921","Fail to Parse XML : " + data);
		}
		
		return list;
	}
	
	
	/**
	 * Exercises the three parsers. Each block has its own try, so a failure in one still lets the
	 * others run.
	 */
	public static void main(String[] args) {
		
		// formatted string 테스트 데이터
		String formattedString = "WL^http://mobile^http://pc|WL^http://mobile^in|WL^http://mobile^http://pc^in";
		
		KkoBrandTalkBtnParser parser = new KkoBrandTalkBtnParser();
		
		
		try {
			System.out.println("formatted String");
			// With the sample string, all three segments become WL buttons. The first gets both
			// URLs, the second only the mobile URL, and the third both URLs, with its fourth field
			// ignored.
			ArrayList<KkoBtnInfo> list = parser.parseDataWithFormattedString(formattedString);
			
			Attachment attachment = new Attachment();
	    	attachment.setBtnList(list);
	    	
	    	KkoImgInfo imgInfo = new KkoImgInfo();
	    	imgInfo.setImgUrl("http://mud-kage.kakao.com/dn/eB7O8/btqeLiTBa68/iawhBWNVO8znTWKftdFm01/img_l.jpg");
	    	imgInfo.setImgLink("http://vendor.example");
	    	attachment.setImgInfo(imgInfo);
	    	
	    	AtaTag ataTag = new AtaTag(0,  "senderkey", "templateCode", "push");
	    	ataTag.setAttachment(attachment);
	    	
	    	System.out.println(ataTag.toJson());
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("json");
		String json = "{\"button\":[{\"type\":\"WL\",\"url_pc\":\"http://www.vendor.example\",\"url_mobile\":\"http://www.vendor.example?aaa\\u0026ddd\\u0026ccc\"},{\"name\":\"배송조회\",\"type\":\"DL\"},{\"name\":\"앱실행\",\"type\":\"AL\",\"scheme_ios\":\"scheme://aaaa.ios\",\"scheme_android\":\"scheme://aaaa.android\"},{\"name\":\"상담하기\",\"type\":\"BK\"},{\"name\":\"상담하기 더 하기\",\"type\":\"MD\"}]}";
		AtaTag ataTag1 = new AtaTag(0,  "senderkey", "templateCode", "push");
		
		try {
			Attachment attachment1 = parser.parseDataWithJSON(json);
			ataTag1.setAttachment(attachment1);
			System.out.println(ataTag1.toJson());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String xml = "<?xml version=\"1.0\"?>" + 
					"<button_info>" + 
					"<button>" + 
					"<type>WL</type>" + 
					"<pc_url>http://www.vendor.example</pc_url>" + 
					"<mobile_url><![CDATA[http://www.vendor.example?aaa&ddd&ccc]]></mobile_url>" + 
					"</button>" + 
					"<button>" + 
					"<name>배송조회</name>" + 
					"<type>DL</type>" + 
					"</button>" + 
					"<button>" + 
					"<name>앱실행</name>" + 
					"<type>AL</type>" + 
					"<scheme_ios>scheme://aaaa.ssss</scheme_ios>" + 
					"<scheme_android>scheme://aaaa.ssss</scheme_android>" + 
					"</button>" + 
					"<button>" + 
					"<name>상담하기</name>" + 
					"<type>BK</type>" + 
					"</button>" + 
					"<button>" + 
					"<name>상담하기 더 하기</name>" + 
					"<type>MD</type>" + 
					"</button>" + 
					"</button_info>";
			
			System.out.println("xml");
			ArrayList<KkoBtnInfo> list = parser.parseDataWithXML(xml);
			
			Attachment attachment = new Attachment();
	    	attachment.setBtnList(list);
	    	
	    	KkoImgInfo imgInfo = new KkoImgInfo();
	    	imgInfo.setImgUrl("http://mud-kage.kakao.com/dn/eB7O8/btqeLiTBa68/iawhBWNVO8znTWKftdFm01/img_l.jpg");
	    	imgInfo.setImgLink("http://vendor.example");
	    	attachment.setImgInfo(imgInfo);
	    	
	    	AtaTag ataTag = new AtaTag(0,  "senderkey", "templateCode", "push");
	    	ataTag.setAdFlag("Y");
	    	ataTag.setAttachment(attachment);
	    	
	    	System.out.println(ataTag.toJson());
	    	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
}
