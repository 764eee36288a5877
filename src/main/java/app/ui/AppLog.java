/*
 * Keeps an in-memory list of timestamped log entries, mirrors each entry to Logcat and posts a
 * DispatchRunnable for it to the main thread. writeToFile is a separate path that appends dated
 * lines to a file when logFile is set. The entry list is guarded by locking on itself, and file
 * writes by locking on the class, so any thread may call these methods.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central log. Holds timestamped entries in memory (capped), mirrors every entry to Logcat
 * and posts each new entry to the main thread. writeToFile() appends lines to an optional,
 * size-rolled log file.
 */
public abstract class AppLog {
    /**
     * Raw list of LogEntry objects; every read or change in this class locks on the list itself.
     */
    public static final ArrayList entries = new ArrayList();
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the lock on entries, which
     * serializes its calls.
     */
    public static final java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Null turns file output off; volatile so a path set on one thread is seen by writers on
     * others.
     */
    public static volatile File logFile;

    public static void addEntry(String message, boolean error) {
        LogEntry entry;
        synchronized (entries) {
            entry = new LogEntry(timeFormat.format(new Date()), message, error);
            entries.add(entry);
            // drop the oldest entries once the cap is exceeded
            if (entries.size() > 1500) {
                entries.subList(0, 300).clear();
            }
        }
        // Logcat output and the main-thread post happen after the lock is released, so the lock
        // covers only the list update.
        Log.println(error ? Log.ERROR : Log.INFO, "Klipora", message);
        mainHandler.post(new DispatchRunnable(entry, 1));
    }

    public static void clearEntries() {
        synchronized (entries) {
            entries.clear();
        }
    }

    public static void writeToFile(String line) {
        // A null line goes to Logcat as empty but reaches the file as "null".
        Log.println(Log.DEBUG, "Klipora", line == null ? "" : line);
        // Read the volatile field once so a concurrent change can't swap the file between rolling
        // and writing.
        File file = logFile;
        if (file != null) {
            // The class lock makes the size check, roll and append one step, so two threads can't
            // roll the same file twice.
            synchronized (AppLog.class) {
                try {
                    // keep one previous file once the current one grows past ~2 MB
                    if (file.length() > 2000000) {
                        File rolled = new File(file.getPath() + ".1");
                        rolled.delete();
                        file.renameTo(rolled);
                    }
                    FileWriter fileWriter = new FileWriter(file, true);
                    try {
                        fileWriter.write(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + line + "\n");
                        fileWriter.close();
                    } catch (Throwable writeError) {
                        try {
                            fileWriter.close();
                        } catch (Throwable closeError) {
                            writeError.addSuppressed(closeError);
                        }
                        throw writeError;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void logError(String message) {
        addEntry(message, true);
    }

    public static void logInfo(String message) {
        addEntry(message, false);
    }

    public static String getLogText() {
        StringBuilder builder = new StringBuilder();
        ArrayList snapshot;
        synchronized (entries) {
            // Copy under the lock, then format outside it, so other threads can keep logging while
            // the text is built.
            snapshot = new ArrayList(entries);
        }
        for (Object item : snapshot) {
            LogEntry entry = (LogEntry) item;
            builder.append(entry.time);
            builder.append(entry.error ? " [ERROR] " : " ");
            builder.append(entry.message);
            builder.append('\n');
        }
        // Each line looks like "12:00:01 [ERROR] msg"; trim drops the final newline, and an empty
        // list gives an empty string.
        return builder.toString().trim();
    }
}
