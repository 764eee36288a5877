/*
 * Follows the user's drags on the player's seek bar, moving the video and the time label to the
 * dragged position.
 */
package app.ui;

import android.widget.SeekBar;

import com.draronia.shortsmaker.PlayerActivity;

/** Dragging the seek bar moves the video to that time (milliseconds). */
public final class SeekListener implements SeekBar.OnSeekBarChangeListener {
	public final PlayerActivity activity;

	public SeekListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Skips progress set from code, such as ProgressTicker's updates, so that playback is not
		// seeked onto its own position.
		if (!fromUser) return;
		activity.videoView.seekTo(progress);
		activity.currentTimeText.setText(PlayerActivity.formatTime(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
