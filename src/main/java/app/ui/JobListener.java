package app.ui;

/** Told on the main thread whenever the job state in FeatureFlags changes. */
public interface JobListener {
	void onJobChanged(FeatureFlags flags);
}
