/*
 * Reads playback state from the video view at each click, so the toggle matches however playback
 * last changed.
 */
package app.ui;

import android.view.View;

import com.draronia.shortsmaker.PlayerActivity;

/** Player clicks: 0 close; 1 the play/pause button and 2 the video itself toggle playback. */
public final class PlayerClickListener implements View.OnClickListener {
	public final PlayerActivity activity;
	public final int kind;

	public PlayerClickListener(PlayerActivity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void onClick(View v) {
		PlayerActivity act = activity;
		if (kind == 0) {
			act.finish();
			return;
		}
		if (act.videoView.isPlaying()) {
			act.videoView.pause();
		} else {
			act.videoView.start();
		}
		// Runs after either branch so the icon reflects the new playback state.
		act.updatePlayPauseIcon();
	}
}
