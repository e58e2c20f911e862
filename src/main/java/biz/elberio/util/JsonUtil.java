/*
 * Builds the outgoing JSON for a message by combining an AtaTag's own JSON with the extra fields
 * stored in the row's optional_data column. Any optional_data key that also appears in the tag's
 * serialized attachment is dropped first. Short optional data, or any failure along the way,
 * produces the tag's plain JSON.
 */
package biz.elberio.util;

import biz.elberio.tag.AtaTag;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map.Entry;

public class JsonUtil {
	/**
	 * Shared static parser and Gson instance used by merge.
	 */
	public static JsonParser jsonParser = new JsonParser();
	static Gson gson = new Gson(); 
	
	
	public static String merge(ResultSet rset ,AtaTag ataTag ) throws JsonSyntaxException, SQLException {
		
		JsonObject merged		= new JsonObject();
		JsonObject removed	= new JsonObject();
		
		try {
			
			String optionalData = rset.getString("optional_data");
			
			// Values of 7 characters or fewer skip the merge; for example, "{}" goes straight to
			// the plain tag JSON.
			if(optionalData != null && optionalData.length() > 7) {
				JsonObject optionalDataJson = jsonParser.parse(optionalData).getAsJsonObject();
				JsonObject ataTagJson = jsonParser.parse(ataTag.toJson()).getAsJsonObject();
				
				// Top-level optional_data keys that equal any key of the serialized attachment are
				// collected in removed, then deleted in a second loop, so the set being iterated
				// is never modified.
				if(ataTag.getAttachment() != null) {
					//attchment를 json으로 변환 시켜서 key 및 value를 따로 추출한다. 
					JsonObject attachmentJson = jsonParser.parse(gson.toJson(ataTag.getAttachment())).getAsJsonObject();
					
					for(Entry<String, JsonElement> entry : attachmentJson.entrySet()) {
						for(Entry<String, JsonElement> entry2 : optionalDataJson.entrySet()) {
							if(entry.getKey().equals(entry2.getKey())) {
								removed.add(entry2.getKey(), entry2.getValue());
							}
						}
					}
					
					for(Entry<String, JsonElement> remove : removed.entrySet()) {
						optionalDataJson.remove(remove.getKey());
					}
				}
				
				for(Entry<String, JsonElement> entry : ataTagJson.entrySet()) {
					merged.add(entry.getKey(), entry.getValue());
				}
				
				// Optional data is added after the tag fields, and add replaces an existing key,
				// so optional_data wins on a clash: tag {"a":1} plus optional {"a":2,"b":3} gives
				// {"a":2,"b":3}.
				for(Entry<String, JsonElement> entry : optionalDataJson.entrySet()) {
					merged.add(entry.getKey(), entry.getValue());
				}
				
				return gson.toJson(merged);
			} else {
				return gson.toJson(ataTag);
			}
		} catch (Exception e) {
			return gson.toJson(ataTag);
		}
	}
	
	
}
