/*
 * Clears the activity's fetching flag, then, unless the activity is finishing, hides the fetching
 * layout, stores the url and the video's title, duration, thumbnail link and bitmap on the
 * activity, redraws the project view and starts the audio-language lookup for the same url.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.draronia.shortsmaker.MainActivity;

/** Kind 5: the video info for url arrived: show its card and look up its audio languages. */
public final class DeferredUiTask implements Runnable {
	public final MainActivity activity;
	public final String url;
	public final VideoInfo info;
	public final Bitmap thumbnail;
	public final int kind;

	public DeferredUiTask(MainActivity activity, String url, VideoInfo info, Bitmap thumbnail, int kind) {
		this.activity = activity;
		this.url = url;
		this.info = info;
		this.thumbnail = thumbnail;
		this.kind = kind;
	}

	@Override
	public void run() {
		MainActivity act = activity;
		act.fetchingVideoInfo = false;
		// The flag is cleared before this check, so a closing activity is not left marked as
		// fetching.
		if (act.isFinishing()) return;
		act.layoutFetching.setVisibility(View.GONE);
		act.sourceUrl = url;
		act.videoTitle = info.title;
		act.videoDuration = info.durationSec;
		act.thumbUrl = info.thumbnailUrl;
		act.thumbnail = thumbnail;
		act.refreshProjectView();
		act.fetchAudioLanguages(url);
	}
}
