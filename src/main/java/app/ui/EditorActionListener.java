/*
 * The keyboard's Go, Done and Search actions, or an Enter key press, start the video fetch on
 * MainActivity and return true to consume the event; any other action returns false and is left to
 * the default handling.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.draronia.shortsmaker.MainActivity;

/** The keyboard's Go/Done/Search key (or Enter) in the link field loads the video. */
public final class EditorActionListener implements TextView.OnEditorActionListener {
	public final MainActivity activity;

	public EditorActionListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the key-down half of Enter counts, so a press and its release start one fetch.
		// event may be null, hence the check.
		boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
			activity.startFetch();
			return true;
		}
		return false;
	}
}
