package ib.frame.util;

import ib.frame.exception.IBException;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/** null gives "", anything else is trimmed. */
	public static String nvl(String s) {
		return s == null ? "" : s.trim();
	}

	/** null gives "", anything else is returned unchanged. */
	public static String nvlNoTrim(String s) {
		return s == null ? "" : s;
	}

	/** Appends the '\0' terminator of a C string field. */
	public static String addNull(String s) {
		return nvlNoTrim(s) + '\0';
	}

	/** Pads s on the right with c up to len characters. */
	public static String fillChar(String s, int len, int mode, char c) {
		// Input already len or longer is returned whole, never cut.
		StringBuilder sb = new StringBuilder(nvlNoTrim(s));
		while (sb.length() < len) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** The number v zero-filled on the left to width characters, at most maxLen long: (3, 4, 2, '0') gives "03". */
	public static String fillChar(int v, int maxLen, int width, char c) {
		StringBuilder sb = new StringBuilder(String.valueOf(v));
		while (sb.length() < width) {
			sb.insert(0, c);
		}
		// Keeps the rightmost maxLen characters: (12345, 3, 2, '0') gives "345".
		return sb.length() > maxLen ? sb.substring(sb.length() - maxLen) : sb.toString();
	}

	/** Splits at each occurrence of the literal delim; trim trims every token. */
	public static String[] split(String s, String delim, boolean trim) throws IBException {
		// An empty delim would match at from every time and never advance, so it is refused.
		if (s == null || delim == null || delim.length() == 0) {
			throw new IBException("split: nothing to split");
		}
		List<String> tokens = new ArrayList<String>();
		int from = 0;
		int at;
		// Empty tokens are kept: "a,,b" gives "a", "", "b".
		while ((at = s.indexOf(delim, from)) >= 0) {
			tokens.add(s.substring(from, at));
			from = at + delim.length();
		}
		// The text after the last delim; it is empty when s ends with delim. "" alone gives one
		// empty token.
		tokens.add(s.substring(from));
		String[] result = tokens.toArray(new String[tokens.size()]);
		if (trim) {
			for (int i = 0; i < result.length; i++) {
				result[i] = result[i].trim();
			}
		}
		return result;
	}

	/** Replaces every occurrence of the literal from by to. */
	public static String replace(String s, String from, String to) {
		// A null s gives null, unlike nvl; a null from or to throws NullPointerException.
		return s == null ? null : s.replace(from, to);
	}
}
