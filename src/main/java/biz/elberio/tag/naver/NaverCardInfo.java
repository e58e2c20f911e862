package biz.elberio.tag.naver;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * The "cardInvoice" object of optional_data. Its keys are not fixed here, so Gson keeps every key
 * and value as given (numbers stay numbers).
 */
public class NaverCardInfo extends LinkedHashMap<String, JsonElement> {
	/**
	 * LinkedHashMap keeps the JSON key order. The fixed id is for its Serializable form.
	 */
	private static final long serialVersionUID = 1L;
}
