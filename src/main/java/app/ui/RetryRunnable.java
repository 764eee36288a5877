/*
 * Retries a job by storing the request as the activity's current request and asking
 * ProcessingService to start it.
 */
package app.ui;

import com.draronia.shortsmaker.MainActivity;
import com.draronia.shortsmaker.core.ProcessingService;

/** Runs a request again: 0 after the phone stopped the job, 1 after it failed. */
public final class RetryRunnable implements Runnable {
	public final MainActivity activity;
	public final JobRequest request;
	public final int kind;

	public RetryRunnable(MainActivity activity, JobRequest request, int kind) {
		this.activity = activity;
		this.request = request;
		this.kind = kind;
	}

	@Override
	public void run() {
		activity.currentRequest = request;
		// When startJob returns false, an already-processing toast is shown; only on success is
		// the shared title set, blank when the request has none.
		if (!ProcessingService.startJob(activity, request)) {
			activity.showToast("Already processing");
		} else {
			FeatureFlags.INSTANCE.title = request.title != null ? request.title : "";
		}
	}
}
