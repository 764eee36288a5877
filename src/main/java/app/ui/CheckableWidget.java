/*
 * A Checkable widget that has an id and a hook for an internal checked-state listener.
 */
package app.ui;

import android.widget.Checkable;

public interface CheckableWidget extends Checkable {
	public int getId();

	void setInternalOnCheckedChangeListener(final CheckedStateListener listener);
}
