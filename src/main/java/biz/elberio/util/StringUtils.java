/*
 * Static string helpers. They classify a message type code by exact comparison with fixed
 * literals, test for null or empty strings, and normalise strings by trimming them and deleting
 * hyphens. main prints the classification of a few sample codes.
 */
package biz.elberio.util;

import java.util.ArrayList;

public class StringUtils {
	public static boolean isAlimTalk(String msgType)
	{
		// Each type check is a null-safe exact match; a null code is never any type.
		if (msgType != null && msgType.equals("1008"))
			return true;
		else
			return false;
	}

	public static boolean isBrandTalk(String msgType)
	{
		// Two codes, "1010" and "1011", both count as brand talk.
		if ((msgType != null && msgType.equals("1011")) || (msgType != null && msgType.equals("1010")))
			return true;
		else
			return false;
	}

	public static boolean isFriendTalk(String msgType)
	{
		if (msgType != null && msgType.equals("1009"))
			return true;
		else
			return false;
	}
	public static boolean isNSA(String msgType)
	{
		if (msgType != null && msgType.equals("2001"))
			return true;
		else
			return false;
	}

	public static boolean isEmptyString(String str) {
		if (str == null || str.equals("")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Null becomes "". Otherwise the value is trimmed and every hyphen is removed, so "
	 * 010-1234-5678 " becomes "01012345678".
	 */
	public static String remove_nvl(String as_str)
	{
		String ls_str = "";

		if(as_str != null)
		{
			ls_str = as_str.trim();
			ls_str = ls_str.replace("-", "");
		}

		return ls_str;

	}

	/**
	 * Like remove_nvl, but null or blank input returns null. The blank test runs before hyphen
	 * removal, so "-" returns "" rather than null.
	 */
	public static String remove_null(String as_str)
	{
		String ls_str = null;

		if(as_str != null)
		{
			if(!as_str.trim().equals(""))
			{
				ls_str = as_str.trim();
				ls_str = ls_str.replace("-", "");
			} else {
				ls_str = null;
			}
		}

		return ls_str;
	}
	
	
	/**
	 * Prints "is bt" for 1010 and 1011, "is friend" for 1009, and "is " for 2001, since isNSA is
	 * not consulted.
	 */
	public static void main(String[] args)  {
		ArrayList<String> msgTypeArray = new ArrayList<String>();
		
		msgTypeArray.add("1010");
		msgTypeArray.add("1011");
		msgTypeArray.add("1009");
		
		msgTypeArray.add("2001");
		
		for(String types : msgTypeArray) {
			if(isBrandTalk(types)){
				System.out.println("is bt : " + types);
			}else if(isFriendTalk(types)){
				System.out.println("is friend : " + types);
			}else{
				System.out.println("is ");
			}
		}
		
	}
}
