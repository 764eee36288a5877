/*
 * Holds one platform LocaleList in a final field.
 */
package app.ui;

import android.os.LocaleList;

public final class LocaleListWrapper {
	public final LocaleList list;

	public LocaleListWrapper(LocaleList list) {
		this.list = list;
	}
}
