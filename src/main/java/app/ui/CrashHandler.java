package app.ui;

import android.app.Application;
import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the stack trace and the recent log of an uncaught exception in the preference
 * app_crash_log_data (the main screen offers to send it on the next start) and in the log file,
 * then hands the exception to the previous handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	public final Application app;
	public final Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Application app, Thread.UncaughtExceptionHandler previous) {
		this.app = app;
		this.previous = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		try {
			StringWriter trace = new StringWriter();
			error.printStackTrace(new PrintWriter(trace));
			String logs = AppLog.getLogText();
			// The last 20 000 characters of the log are enough and keep the preference small.
			if (logs.length() > 20000) logs = logs.substring(logs.length() - 20000);
			String report = "Thread: " + thread.getName() + "\n" + trace + "\n=== LOGS ===\n" + logs;
			// commit, not apply: the process ends right after this.
			app.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit()
					.putString("app_crash_log_data", report).commit();
			AppLog.writeToFile("CRASH " + trace);
		} catch (Throwable ignored) {
		}
		if (previous != null) previous.uncaughtException(thread, error);
	}
}
