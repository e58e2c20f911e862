package ib.frame.util;

import ib.frame.exception.IBException;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** Today as yyyyMMdd. */
	public static String getCurrentDateString() throws IBException {
		return getCurrentDateString("yyyyMMdd");
	}

	public static String getCurrentDateString(String format) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(format).format(new Date());
	}

	public static String convertToString(Timestamp ts, String format) {
		return ts == null ? "" : new SimpleDateFormat(format).format(ts);
	}

	/**
	 * Whether now lies in [start, end), both "HH:mm"; "24:00" is midnight at the end of the day and a
	 * start after the end is a window over midnight.
	 */
	public static boolean isWorkingTime(String start, String end) {
		String now = getCurrentDateString("HH:mm");
		// Plain string comparison works because every time is zero-padded "HH:mm", and "24:00"
		// sorts after every real time. Equal start and end give an empty window.
		if (start.compareTo(end) <= 0) {
			return start.compareTo(now) <= 0 && now.compareTo(end) < 0;
		}
		// Over midnight: 22:00 to 06:00 holds 23:30 and 05:59 but not 06:00.
		return start.compareTo(now) <= 0 || now.compareTo(end) < 0;
	}
}
