/*
 * Runs one audio cut through the AudioProcessor and records the result in progress state shared by
 * all tasks of one job: a byte total, a finished-part counter and a lock object. The cut runs
 * outside the lock, so tasks can cut in parallel, and only the bookkeeping is serialised. The task
 * that brings the counter up to partCount writes one summary line to AppLog with the part count,
 * megabytes and elapsed seconds.
 */
package app.ui;

import com.draronia.shortsmaker.core.AudioProcessor;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/** Cuts one part of the audio and updates the shared progress state. */
public final class AudioCutTask implements Callable
{
    public final AudioProcessor cutter;

    public final File sourceFile;
    public final double[] cuts;
    public final File outputFile;

    public final int partTotal;

    public final double padSeconds;

    /**
     * Serves only as the monitor; every task of one job must share this array, doneCounter and
     * totalBytes for the final count and total to be exact.
     */
    public final long[] lock;

    public final AtomicLong totalBytes;
    public final int[] doneCounter;

    public final int partCount;
    public final long startMillis;

    public AudioCutTask(AudioProcessor cutter, File sourceFile, String ext, double[] cuts, File outputFile, int partTotal, double padSeconds, long[] lock, AtomicLong totalBytes, int[] doneCounter, int partCount, long startMillis)
    {
        this.cutter = cutter;
        this.sourceFile = sourceFile;
        this.cuts = cuts;
        this.outputFile = outputFile;
        this.partTotal = partTotal;
        this.padSeconds = padSeconds;
        this.lock = lock;
        this.totalBytes = totalBytes;
        this.doneCounter = doneCounter;
        this.partCount = partCount;
        this.startMillis = startMillis;
    }

    @Override
    public final Object call()
    {
        // cuts[0] and cuts[1] are passed as the two bounds, and cutPart must return a non-null
        // file because its length is read next.
        File file = this.cutter.cutPart(this.sourceFile, this.cuts[0], this.cuts[1], this.outputFile, this.partTotal, this.padSeconds);
        synchronized (this.lock)
        {
            this.totalBytes.addAndGet(file.length());
            int[] counter = this.doneCounter;
            counter[0]++;
            // For example, three parts totalling 5,242,880 bytes after 2,340 ms are logged as 3
            // parts, 5.0 MB, 2.3 s.
            if (counter[0] == this.partCount)
            {
                long elapsed = System.currentTimeMillis() - this.startMillis;
                AppLog.addEntry(String.format(Locale.US, "Speech: %d part%s, %.1f MB (exact cuts in %.1f s, each sent as soon as it was cut)", Integer.valueOf(this.partCount), this.partCount > 1 ? "s" : "", Double.valueOf(this.totalBytes.get() / 1048576.0), Double.valueOf(elapsed / 1000.0)), false);
            }
            return file;
        }
    }
}
