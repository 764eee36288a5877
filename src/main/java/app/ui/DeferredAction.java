package app.ui;

import com.draronia.shortsmaker.MainActivity;

/** Kind 3: the ad for a short count was watched: unlock and pick that count, then run the follow-up if any. */
public final class DeferredAction implements Runnable {
	public final MainActivity activity;
	public final int index;
	public final int kind;
	public final Runnable next;

	public DeferredAction(MainActivity activity, int index, int kind, Runnable next) {
		this.activity = activity;
		this.index = index;
		this.kind = kind;
		this.next = next;
	}

	@Override
	public void run() {
		MainActivity.countUnlocked[index] = true;
		activity.refreshAdsState();
		activity.chipGroupShortsCount.check(activity.chipCounts[index].getId());
		activity.showToast(MainActivity.shortsLabel(index) + " unlocked");
		if (next != null) next.run();
	}
}
