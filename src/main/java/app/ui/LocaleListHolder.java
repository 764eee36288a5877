package app.ui;

import android.os.LocaleList;

/** A locale list; EMPTY when the app sets none. */
public final class LocaleListHolder {
	public static final LocaleListHolder EMPTY = new LocaleListHolder(new LocaleListWrapper(LocaleList.getEmptyLocaleList()));
	public final LocaleListWrapper wrapper;

	public LocaleListHolder(LocaleListWrapper wrapper) {
		this.wrapper = wrapper;
	}
}
