package app.ui;

import java.util.Calendar;

/** One month of the pager, held as its first day. */
public final class CalendarMonth {
	public final Calendar firstOfMonth;

	public CalendarMonth(Calendar calendar) {
		this.firstOfMonth = CalendarUtils.copyOf(calendar.getTimeInMillis());
		this.firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
	}

	/** Months from this month to other (negative when other is earlier). */
	public int monthsUntil(CalendarMonth other) {
		return (other.firstOfMonth.get(Calendar.YEAR) - this.firstOfMonth.get(Calendar.YEAR)) * 12 + other.firstOfMonth.get(Calendar.MONTH) - this.firstOfMonth.get(Calendar.MONTH);
	}
}
