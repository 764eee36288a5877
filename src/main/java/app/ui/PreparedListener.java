package app.ui;

import android.media.MediaPlayer;

import com.draronia.shortsmaker.PlayerActivity;

/** The clip is ready: size the seek bar to it, show its length and start playing. */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
	public final PlayerActivity activity;

	public PreparedListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		PlayerActivity act = activity;
		int duration = Math.max(0, act.videoView.getDuration());
		act.seekBar.setMax(duration);
		act.totalTimeText.setText(PlayerActivity.formatTime(duration));
		act.videoView.start();
		act.updatePlayPauseIcon();
	}
}
