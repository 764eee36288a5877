package app.ui;

import com.draronia.shortsmaker.MainActivity;

import java.util.List;

/** Hands a list of audio languages for url to the screen; 0 from the player response, 1 from the prefetched info. */
public final class AudioLanguagesTask implements Runnable {
	public final MainActivity activity;
	public final String url;
	public final List<AudioLangOption> languages;
	public final int kind;

	public AudioLanguagesTask(MainActivity activity, String url, List<AudioLangOption> languages, int kind) {
		this.activity = activity;
		this.url = url;
		this.languages = languages;
		this.kind = kind;
	}

	@Override
	public void run() {
		activity.mergeAudioLanguages(url, languages);
	}
}
