package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide state of the one running job: ProcessingService and the job runner write it,
 * MainActivity, the caption studio and the notification read it. Every change is announced on the
 * main thread with handler.post(new DispatchRunnable(flags, 9)), which calls each JobListener.
 * Stages 0-4: download audio, transcript, AI picks, render shorts, re-render with captions.
 */
public final class FeatureFlags {
	public static final FeatureFlags INSTANCE = new FeatureFlags();

	public final CopyOnWriteArrayList<JobListener> listeners = new CopyOnWriteArrayList<>();
	public final Handler handler = new Handler(Looper.getMainLooper());
	/** Set once the saved project has been loaded in this process (MainActivity.onCreate). */
	public boolean restored;
	/** The open project: the job's result, or the one opened from history. */
	public volatile VideoProject project;
	/** 1 idle, 2 running, 3 done, 4 failed, 5 cancelled. */
	public volatile int state = 1;
	/** 1 create shorts, 2 add or remove captions. */
	public volatile int jobType = 1;
	public volatile String title = "";
	/** Overall progress, 0-100. */
	public volatile int percent;
	public volatile long startedAt;
	/** Estimated seconds left; 0 or less when unknown. */
	public volatile double remainingSeconds = -1;
	public volatile String statusLine = "";
	public volatile String detailLine = "";
	public volatile String notes;
	public volatile String errorText = "";
	public volatile int stageIndex;
	/** Per stage: progress fraction 0-1 (below 0 unknown), start and end times, typical seconds, hidden. */
	public final double[] stageFraction = new double[5];
	public final long[] stageStartedAt = new long[5];
	public final long[] stageEndedAt = new long[5];
	public final double[] stageEstimate = new double[5];
	public final boolean[] stageSkipped = new boolean[5];
	public volatile int activeIndex = -1;
	public volatile double progressDone;
	public volatile double progressTotal;
	public volatile int lastReportedPercent = -1;

	public boolean isRunning() {
		return state == 2;
	}

	/** Seconds a stage has run (until its end, or until now while it runs); below 0 when it has not started. */
	public double stepSeconds(int stage) {
		long start = stageStartedAt[stage];
		if (start <= 0)
			return -1;
		long end = stageEndedAt[stage] > 0 ? stageEndedAt[stage] : System.currentTimeMillis();
		return Math.max(0, end - start) / 1000.0;
	}

	/** Ends the job with the given state (3 done, 4 failed, 5 cancelled) and message, and tells the listeners. */
	public void finish(int endState, String message) {
		int stage = stageIndex;
		if (stage >= 0 && stage < 5 && stageStartedAt[stage] > 0 && stageEndedAt[stage] <= 0)
			stageEndedAt[stage] = System.currentTimeMillis();
		errorText = message == null ? "" : message;
		state = endState;
		handler.post(new DispatchRunnable(this, 9));
	}
}
