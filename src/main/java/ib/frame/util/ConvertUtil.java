package ib.frame.util;

public class ConvertUtil {

	/** "1" is true; anything else, null included, is false. */
	public static boolean toBoolean(String s) {
		// nvl trims first, so " 1 " also counts as true.
		return "1".equals(StringUtil.nvl(s));
	}
}
