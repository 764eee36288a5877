package app.ui;

import java.util.Calendar;
import java.util.TimeZone;

/** Date helpers for the month pager; calendar dates are held in UTC. */
public final class CalendarUtils {
	private CalendarUtils() {
	}

	/** A new UTC calendar on the day holding timeMs, at midnight. */
	public static Calendar copyOf(long timeMs) {
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.setTimeInMillis(timeMs);
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}
}
