/*
 * Formats millisecond durations as zero-padded minutes and seconds text.
 */
package com.jalvilix.androidsdk.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Various time formatting functions
 */
public class TimeFormatter {
	private static final SimpleDateFormat format1 = new SimpleDateFormat("EEE", Locale.getDefault());
	private static final SimpleDateFormat format2 = new SimpleDateFormat("MM/dd", Locale.getDefault());
	private static final SimpleDateFormat format3 = new SimpleDateFormat("hh:mmaa", Locale.getDefault());
	private static final SimpleDateFormat format4 = new SimpleDateFormat("EEEE MM/dd 'at' hh:mmaa", Locale.getDefault());

	/**
	 * Format a duration into MM:SS, for use in the player itself.
	 */
	public static String formatDuration(long dMs) {
		// Fractional seconds are truncated and minutes never roll into hours: 125000 ms gives 125
		// s, so 02:05, while 3600000 ms gives 60:00.
		long ds = dMs / 1000;
		long sec = ds % 60;
		long min = ds / 60;

		String secStr = (sec > 9 ? "" + sec : "0" + sec);
		String minStr = (min > 9 ? "" + min : "0" + min);

		return minStr + ":" + secStr;
	}

}
