package app.ui;

import com.draronia.shortsmaker.PlayerActivity;

/** Kind 15: while the player is open, moves the seek bar and time with the video, about four times a second. */
public final class ProgressTicker implements Runnable {
	public final PlayerActivity activity;
	public final int kind;

	public ProgressTicker(PlayerActivity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override
	public void run() {
		PlayerActivity act = activity;
		if (act.isFinishing() || act.videoView == null) return;
		if (act.videoView.isPlaying()) {
			int pos = act.videoView.getCurrentPosition();
			act.seekBar.setProgress(pos);
			act.currentTimeText.setText(PlayerActivity.formatTime(pos));
		}
		act.handler.postDelayed(this, 250);
	}
}
