/*
 * Static helpers: reading a whole stream into a string, testing whether a time falls in a
 * minute-of-day interval, testing bit flags, and parsing or formatting dates with a new
 * SimpleDateFormat each call.
 */
package com.norlelor.ms.notification.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	public static String readString(InputStream inputStream, String encoding) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, encoding));
		StringWriter sw = new StringWriter(256);
		char[] buf = new char[64];
		// Reads up to 64 chars per pass until read returns -1. The stream is read to its end but
		// not closed.
		for (int c; (c = br.read(buf)) >= 0; sw.write(buf, 0, c))
			;
		return sw.toString();
	}

	/**
	 * Checks whether the given hour and minute lie in the interval given by hours and minutes.
	 */
	public static boolean includesInTime(int hour, int minute, int fromHour, int fromMinute, int toHour, int toMinute) {
		// Converts times to minutes since midnight, for example 22:30 gives 1350.
		int nowTime = hour * 60 + minute;
		int from = fromHour * 60 + fromMinute;
		int to = toHour * 60 + toMinute;
		return includesInTime(nowTime, from, to);
	}

	/**
	 * Checks whether a time in minutes of the day lies in the interval; an interval with from after to
	 * wraps around midnight.
	 */
	public static boolean includesInTime(int currentTime, int from, int to) {
		// Equal bounds match one minute only, and both ends of an interval are inclusive.
		if (from == to) {
			return (from == currentTime);
		} else if (from < to) {
			return (currentTime >= from && currentTime <= to);
		} else if (from > to) {
			// Example: from 1320 (22:00) to 360 (06:00). 1350 is not strictly between 360 and
			// 1320, so it is inside; 720 is outside.
			return !(currentTime > to && currentTime < from);
		}
		return false;
	}

	public static boolean hasFlag(int target, int flag) {
		// True only when every bit of flag is set in target, so a flag of 0 always matches.
		return ((target & flag) == flag);
	}

	public static long parseDate(String stringDate, String dateFormat) throws ParseException {
		// The pattern is read in the default locale and time zone. A fresh formatter per call
		// means no instance is shared between callers.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		Date parsedDate = sdf.parse(stringDate);

		return parsedDate.getTime();
	}

	public static String getFormattedDate(long date, String dateFormat) {
		return getFormattedDate(new Date(date), dateFormat);
	}

	public static String getFormattedDate(java.util.Date date, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(date);
	}
}
