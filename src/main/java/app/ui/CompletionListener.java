package app.ui;

import android.media.MediaPlayer;

import com.draronia.shortsmaker.PlayerActivity;

/** The clip played to its end: the seek bar shows the end and the button offers play again. */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
	public final PlayerActivity activity;

	public CompletionListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		PlayerActivity act = activity;
		act.seekBar.setProgress(act.seekBar.getMax());
		act.currentTimeText.setText(PlayerActivity.formatTime(act.seekBar.getMax()));
		act.updatePlayPauseIcon();
	}
}
