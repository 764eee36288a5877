package app.ui;

import android.view.View;

import com.draronia.shortsmaker.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 0: end of the error card's fade (arg: the card generation it belongs to); 1: loads the history
 * in the background sorted by arg (0 newest, 1 oldest, 2 most shorts, 3 A-Z) and hands it to 3,
 * which shows it; 2: opens the caption studio for clip arg once captions were unlocked.
 */
public final class MainTaskRunnable implements Runnable {
	public final MainActivity activity;
	public final Object arg;
	public final int kind;

	public MainTaskRunnable(MainActivity activity, Object arg, int kind) {
		this.activity = activity;
		this.arg = arg;
		this.kind = kind;
	}

	@Override
	public void run() {
		MainActivity act = activity;
		switch (kind) {
			case 0:
				// A newer card shown meanwhile stays.
				if ((Integer) arg == act.errorCount) {
					act.cardError.setVisibility(View.GONE);
					act.cardError.setAlpha(1f);
				}
				return;
			case 1: {
				ArrayList list = VideoProject.listProjects(act);
				int mode = (Integer) arg;
				// listProjects gives newest first.
				if (mode == 1) {
					Collections.reverse(list);
				} else if (mode == 2) {
					Collections.sort(list, Comparator.comparingInt((Object p) -> ((VideoProject) p).clips.size()).reversed());
				} else if (mode == 3) {
					Collections.sort(list, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
							String.valueOf(((VideoProject) a).title), String.valueOf(((VideoProject) b).title)));
				}
				act.runOnUiThread(new MainTaskRunnable(act, list, 3));
				return;
			}
			case 2:
				act.openCaptionStudio((Integer) arg);
				return;
			default: {
				if (act.isFinishing() || act.historyAdapter == null) return;
				ArrayList list = (ArrayList) arg;
				act.historyAdapter.items = list;
				act.historyAdapter.notifyDataSetChanged();
				act.historyEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
				act.rvHistory.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
			}
		}
	}
}
