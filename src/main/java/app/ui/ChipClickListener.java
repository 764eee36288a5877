package app.ui;

import android.view.View;

import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.R;

/** A short-count chip (index into SHORT_COUNT_OPTIONS): a locked one goes back to one short and offers its unlock. */
public final class ChipClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final int index;

	public ChipClickListener(MainActivity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		MainActivity act = activity;
		if (CaptionSupport.hasPremium(act) || MainActivity.countUnlocked[index]) return;
		act.chipGroupShortsCount.check(R.id.chipCount1);
		act.showShortsUnlockDialog(index, null);
	}
}
