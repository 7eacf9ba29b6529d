package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtilities {
	private static final String TIME_FORMAT = "HH:mm:ss.SSS";

	/**
	 * The wall-clock time of day of a System.currentTimeMillis() value, for log messages.
	 * Example: "14:05:09.250".
	 */
	public static String getTimeString(long time) {
		// Locale.US keeps the digits the same in every device language. A new format is made per
		// call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(time));
	}

	public static String getNowString() {
		return getTimeString(System.currentTimeMillis());
	}

	/**
	 * The date and time of a System.currentTimeMillis() value in the user's locale and 12/24 hour
	 * setting. flags are DateUtils.FORMAT_* flags added to the defaults (0 for none). When relative
	 * is true the text is relative to now, such as "5 minutes ago, 14:05".
	 */
	public static String getStringDateTime(Context context, int flags, long time, boolean relative) {
		// Relative text has a resolution of one minute; times more than a week away show their
		// date instead.
		if (relative) return DateUtils.getRelativeDateTimeString(context, time, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, flags).toString();
		return DateUtils.formatDateTime(context, time, flags | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
	}

}
