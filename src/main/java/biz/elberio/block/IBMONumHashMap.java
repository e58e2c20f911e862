/*
 * Maps MO numbers to a database index and falls back to shorter prefixes when no exact entry
 * exists.
 */
package biz.elberio.block;

import java.util.HashMap;

public class IBMONumHashMap {
	
	private static HashMap<String,Integer> moHashMap = new HashMap<String,Integer>();
	
	public void addMONum(String value, int dbIndex) {
		moHashMap.put(value,dbIndex);
	}
	
	public int getDBIndex(String moNum) {
		String newMonum = null;
		int dbIndex;
		
		try {
			// An unknown key makes get return null and intValue throw, which triggers the prefix
			// fallback.
			dbIndex = moHashMap.get(moNum).intValue();
		} catch(NullPointerException npe) {
			// 등록되지 않은 번호면 끝자리를 줄여가며 다시 조회
			newMonum = getNestedMoNum(moNum);
			// Example: with "1234" mapped to 2, "12345" misses, retries "1234" and returns 2. An
			// unmapped "1111" cannot shorten further, so it returns 0.
			if( newMonum.length() == moNum.length() ) 
				return 0;
			else
				return getDBIndex(newMonum);
		}
		
		return dbIndex;
	}
	
	public String getNestedMoNum(String moNum) {
		String ret = null;
		
		if( moNum.charAt(0) == '#') {
			ret = (moNum.length() > 5 ? moNum.substring(0,(moNum.length()-1)) : moNum); //#1111 최소길이
		} else {
			ret = (moNum.length() > 4 ? moNum.substring(0,(moNum.length()-1)) : moNum); //1111 최소길이
		}
		
		return ret;
	}
}
