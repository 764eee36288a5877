package app.ui;

import java.util.HashMap;
import java.util.logging.Logger;

/** Schedules events to their backends (TaskRunnable 3): backends by name and the store the events go to. */
public final class FormatHelperTarget {
	public static final Logger LOGGER = Logger.getLogger(FormatHelperTarget.class.getName());
	public final HashMap<String, Backend> backendRegistry = new HashMap<>();
	public final Object guard = new EventStore();
}
