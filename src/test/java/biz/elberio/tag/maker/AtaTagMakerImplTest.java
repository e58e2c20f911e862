/*
 * Checks the JSON tag that makeAtaTag builds from a message row for several message types, each
 * row made by row as a ResultSet proxy. Each test parses the tag back into a JsonObject and checks
 * where buttons, images and optional data end up. For 1008 and 1009 they go under attachment, and
 * for 2001 under attachments; in both cases the row's optional data is split between the top level
 * and the attachment. Too many buttons next to quick replies must end in IBException E952, and the
 * XML button parser is checked apart from the maker.
 */
package biz.elberio.tag.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.tag.KkoBtnInfo;
import biz.elberio.tag.KkoBtnParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ib.frame.exception.IBException;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AtaTagMakerImplTest {

	/**
	 * The maker is built with a null first argument; these tests only call makeAtaTag on it.
	 */
	private AtaTagMakerImpl maker = new AtaTagMakerImpl(null, BIZCallbackManager.getInstance());

	/** A row whose getString(column) gives the value given here, null for any other column. */
	private static ResultSet row(String msgType, String... pairs) {
		final Map<String, String> cols = new HashMap<String, String>();
		// Defaults present in every row. msg_type is also put before the pairs, so a pair with the
		// same name replaces any of them.
		cols.put("mt_pr", "1001");
		cols.put("sender_key", "1a2b3c4d5e6f7a8b9c0d1e2f3a4b5c6d7e8f9a0b");
		cols.put("template_code", "ORDER_SHIP_01");
		cols.put("response_method", "push");
		cols.put("msg_type", msgType);
		// pairs are read two at a time as column name then value, so an odd count fails with an
		// index error on the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			cols.put(pairs[i], pairs[i + 1]);
		}
		// Every method called on the proxy answers with the map entry for its first argument, so
		// only reads by column name find these values.
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> cols.get(args[0]));
	}

	private JsonObject tag(ResultSet rset) throws Exception {
		// 1 is the Db Index the tag reports back. The tag string is parsed whole, so it must be
		// valid JSON.
		return JsonParser.parseString(maker.makeAtaTag(rset, 1, "60")).getAsJsonObject();
	}

	@Test
	public void alimtalkWithTextButtonsAndItemList() throws Exception {
		// Button type 1 takes text where buttons split on | and fields on ^: name, type, then the
		// mobile and PC URLs for WL.
		JsonObject tag = tag(row("1008", "kko_btn_type", "1",
				"kko_btn_info", "배송조회^DS|주문확인^WL^https://m.shop.example/o^https://www.shop.example/o",
				"title", "주문 완료",
				"optional_data", "{\"item_highlight\":{\"title\":\"주문 완료\",\"description\":\"결제 완료\"},"
						+ "\"item\":{\"list\":[{\"title\":\"상품명\",\"description\":\"무선 이어폰\"},{\"title\":\"수량\",\"description\":\"1개\"}],"
						+ "\"summary\":{\"title\":\"결제금액\",\"description\":\"39,000원\"}}}"));

		assertEquals("1", tag.get("Db Index").getAsString());
		assertEquals("주문 완료", tag.get("title").getAsString());
		// The item data from optional_data is moved under attachment and not left at the top
		// level, while title stays at the top.
		assertFalse(tag.has("item"));
		JsonObject att = tag.getAsJsonObject("attachment");
		JsonArray buttons = att.getAsJsonArray("button");
		assertEquals(2, buttons.size());
		// A DS button given only a name and a type serializes with just those two keys, in that
		// order.
		assertEquals("{\"name\":\"배송조회\",\"type\":\"DS\"}", buttons.get(0).toString());
		JsonObject wl = buttons.get(1).getAsJsonObject();
		assertEquals("주문확인", wl.get("name").getAsString());
		assertEquals("https://m.shop.example/o", wl.get("url_mobile").getAsString());
		assertEquals("https://www.shop.example/o", wl.get("url_pc").getAsString());
		assertEquals("결제 완료", att.getAsJsonObject("item_highlight").get("description").getAsString());
		JsonObject item = att.getAsJsonObject("item");
		assertEquals("1개", item.getAsJsonArray("list").get(1).getAsJsonObject().get("description").getAsString());
		assertEquals("39,000원", item.getAsJsonObject("summary").get("description").getAsString());
	}

	@Test
	public void friendTalkWithJsonButtonsImageAndCoupon() throws Exception {
		JsonObject tag = tag(row("1009", "kko_btn_type", "2",
				"kko_btn_info", "{\"button\":[{\"name\":\"앱 열기\",\"type\":\"AL\",\"scheme_android\":\"shop://a\",\"scheme_ios\":\"shop://i\"}]}",
				"img_url", "https://img.example/l.jpg", "img_link", "https://m.shop.example/event", "wide", "Y",
				"optional_data", "{\"coupon\":{\"title\":\"5000원 할인 쿠폰\",\"description\":\"3만원 이상\",\"url_mobile\":\"https://m.shop.example/c\"}}"));

		assertEquals("Y", tag.get("wide").getAsString());
		// ad_flag is set to N although the row has no such column.
		assertEquals("N", tag.get("ad_flag").getAsString());
		assertFalse(tag.has("coupon"));
		JsonObject att = tag.getAsJsonObject("attachment");
		JsonObject button = att.getAsJsonArray("button").get(0).getAsJsonObject();
		assertEquals("shop://a", button.get("scheme_android").getAsString());
		assertEquals("shop://i", button.get("scheme_ios").getAsString());
		// img_url and img_link become an image object under attachment, while wide stays at the
		// top level.
		assertEquals("https://img.example/l.jpg", att.getAsJsonObject("image").get("img_url").getAsString());
		assertEquals("https://m.shop.example/event", att.getAsJsonObject("image").get("img_link").getAsString());
		JsonObject coupon = att.getAsJsonObject("coupon");
		assertEquals("5000원 할인 쿠폰", coupon.get("title").getAsString());
		assertEquals("https://m.shop.example/c", coupon.get("url_mobile").getAsString());
	}

	@Test
	public void naverKeepsCardInvoiceAsGiven() throws Exception {
		// Type 2001 uses attachments and buttons, with the first ^ field as buttonCode, and keeps
		// group_key at the top level.
		JsonObject tag = tag(row("2001", "kko_btn_type", "1", "kko_btn_info", "VIEW_ORDER^WL^https://m.shop.example/o",
				"optional_data", "{\"group_key\":\"G1\",\"cardInvoice\":{\"anyKey\":\"v\",\"amount\":1000}}"));

		assertEquals("G1", tag.get("group_key").getAsString());
		JsonObject atts = tag.getAsJsonObject("attachments");
		assertEquals("VIEW_ORDER", atts.getAsJsonArray("buttons").get(0).getAsJsonObject().get("buttonCode").getAsString());
		// cardInvoice is copied with its arbitrary key and its number left as given.
		assertEquals("{\"anyKey\":\"v\",\"amount\":1000}", atts.get("cardInvoice").toString());
	}

	@Test
	public void quickRepliesAllowAtMostTwoButtons() throws Exception {
		try {
			// Three buttons together with a quick reply in supplement must be refused; E952 is the
			// code callers see.
			tag(row("1008", "kko_btn_type", "1", "kko_btn_info", "a^DS|b^DS|c^DS",
					"optional_data", "{\"supplement\":{\"quick_reply\":[{\"name\":\"상담\",\"type\":\"BK\"}]}}"));
			fail();
		} catch (IBException e) {
			assertEquals("E952", e.getCode());
		}
	}

	@Test
	public void xmlButtonsKeepNameAndSchemes() throws Exception {
		List<KkoBtnInfo> list = new KkoBtnParser().parseDataWithXML("<x><button><name>앱</name><type>AL</type>"
				+ "<scheme_android>s://a</scheme_android><scheme_ios>s://i</scheme_ios></button></x>");
		assertEquals("앱", list.get(0).getName());
		// scheme_android is read back through getSchemeAos.
		assertEquals("s://a", list.get(0).getSchemeAos());
		assertEquals("s://i", list.get(0).getSchemeIos());
	}
}
