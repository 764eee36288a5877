package app.ui;

import com.draronia.shortsmaker.MainActivity;
import com.google.android.material.chip.ChipGroup;

import java.util.List;

/**
 * The video quality chips in Settings. ids[i] is the chip of stored video_quality i (0 auto,
 * 1 1080p, 2 720p, 3 480p); 1080p needs HD access, else its unlock is offered.
 */
public final class QualityChipListener implements ChipGroup.OnCheckedStateChangeListener {
	public final MainActivity activity;
	public final int[] ids;

	public QualityChipListener(MainActivity activity, int[] ids) {
		this.activity = activity;
		this.ids = ids;
	}

	@Override
	public void onCheckedChanged(ChipGroup group, List<Integer> checkedIds) {
		// Skips the selection changes that applyQualityOptions makes itself.
		if (checkedIds.isEmpty() || activity.suppressChipEvents)
			return;
		int quality = -1;
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == checkedIds.get(0))
				quality = i;
		if (quality < 0)
			return;
		if (quality == 1 && !CaptionSupport.hasHdAccess(activity))
			activity.show1080Unlock();
		else
			AppPrefs.of(activity).edit().putInt("video_quality", quality).apply();
		activity.applyQualityOptions();
	}
}
