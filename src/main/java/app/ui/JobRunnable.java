package app.ui;

import com.draronia.shortsmaker.core.JobRunner;
import com.draronia.shortsmaker.core.ProcessingService;

/**
 * The processing service's worker thread (kind 7): runs the job through ProcessingService.runPipeline
 * with a new JobRunner, kept in activeRun so cancelJob can reach it, then detaches the notification
 * updater and posts the done step to the main thread.
 */
public final class JobRunnable implements Runnable {
	public final ProcessingService service;
	public final JobRequest job;
	public final FeatureFlags flags;
	public final NotificationUpdater updater;
	public final int kind;

	public JobRunnable(ProcessingService service, JobRequest job, FeatureFlags flags, NotificationUpdater updater, int kind) {
		this.service = service;
		this.job = job;
		this.flags = flags;
		this.updater = updater;
		this.kind = kind;
	}

	@Override
	public void run() {
		String summary = null;
		try {
			JobRunner run = new JobRunner(service);
			ProcessingService.activeRun = run;
			summary = ProcessingService.runPipeline(service, run, job);
		} catch (Throwable t) {
			// runPipeline ends every job error in finish(); only an error in its own handling gets
			// here, and the job must still end rather than stay "running".
			AppLog.addEntry("FAILED: " + t, true);
			if (flags.isRunning())
				flags.finish(job.kind == 2 ? 3 : 4, String.valueOf(t.getMessage()));
		} finally {
			ProcessingService.activeRun = null;
			flags.listeners.remove(updater);
		}
		flags.handler.post(summary != null ? new MainUiTask(10, service, summary) : new DispatchRunnable(service, 15));
	}
}
