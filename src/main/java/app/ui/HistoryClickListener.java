package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.R;

/**
 * 0: the shorts row in settings leads to the count chips on the create tab; 4: "Create" on the
 * empty history opens the create tab; 5: the sort button steps through the four orders.
 */
public final class HistoryClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final int kind;

	public HistoryClickListener(MainActivity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void onClick(View v) {
		MainActivity act = activity;
		switch (kind) {
			case 0: {
				act.bottomNav.setSelectedItemId(R.id.nav_create);
				if (act.cardControls.getVisibility() != View.VISIBLE) {
					act.showToast("Load a video, then pick how many shorts to make");
					return;
				}
				NestedScrollView scroll = (NestedScrollView) act.tabCreate;
				View chips = act.chipGroupShortsCount;
				scroll.post(() -> {
					Rect r = new Rect();
					chips.getDrawingRect(r);
					scroll.offsetDescendantRectToMyCoords(chips, r);
					scroll.smoothScrollTo(0, Math.max(0, r.top - 48));
				});
				return;
			}
			case 4:
				act.bottomNav.setSelectedItemId(R.id.nav_create);
				return;
			default:
				act.historySort = (act.historySort + 1) % 4;
				CaptionSupport.getAppPrefs(act).edit().putInt("history_sort", act.historySort).apply();
				act.refreshHistory();
		}
	}
}
