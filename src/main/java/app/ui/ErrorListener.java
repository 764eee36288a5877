/*
 * Logs a MediaPlayer error with its what and extra codes, shows a toast and finishes the
 * PlayerActivity.
 */
package app.ui;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.draronia.shortsmaker.PlayerActivity;

/** The clip cannot be played: say so and close the player. */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
	public final PlayerActivity activity;

	public ErrorListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AppLog.addEntry("Player error " + what + "/" + extra, true);
		Toast.makeText(activity, "Can't play this short", Toast.LENGTH_SHORT).show();
		activity.finish();
		// True marks the error handled, so MediaPlayer skips its completion listener.
		return true;
	}
}
