package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/** A date picker's month pager: item i of monthsRecycler is startMonth plus i months. */
public final class CalendarFragment {
	public final RecyclerView monthsRecycler;
	public final CalendarMonth startMonth;
	public CalendarMonth currentMonth;

	public CalendarFragment(RecyclerView monthsRecycler, CalendarMonth startMonth) {
		this.monthsRecycler = monthsRecycler;
		this.startMonth = startMonth;
		this.currentMonth = startMonth;
	}

	/** Makes month the current one and slides the pager to it. */
	public void setCurrentMonth(CalendarMonth month) {
		this.currentMonth = month;
		this.monthsRecycler.smoothScrollToPosition(this.startMonth.monthsUntil(month));
	}
}
