package app.ui;

import com.draronia.shortsmaker.core.TranscriptionPipeline;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Upload progress of one audio part. The bytes sent by every part add up in totalDone, and the
 * share of maxBytes sent fills the first 0.7 of the transcript stage; the parts' answers fill the
 * rest (TranscribeChunkTask). A retry of the same part starts again from 0 bytes and is counted
 * only past what the earlier attempt had already sent.
 */
public final class PartProgressListener extends ProgressListener {
    public final TranscriptionPipeline pipeline;
    public final long[] startSecs;
    public final long[] endSecs;
    public final int idx;
    public final AtomicLong nextSlotMs;
    public final int[] attempts;
    public final int nChunks;
    public final AtomicLong totalDone;
    public final long maxBytes;
    public final int[] partPct;
    // Highest byte count of this part already added to totalDone, and the last value seen.
    public long counted;
    public long last;

    public PartProgressListener(TranscriptionPipeline pipeline, long[] startSecs, long[] endSecs, int idx,
                                AtomicLong nextSlotMs, int[] attempts, int nChunks, AtomicLong totalDone,
                                long maxBytes, int[] partPct) {
        this.pipeline = pipeline;
        this.startSecs = startSecs;
        this.endSecs = endSecs;
        this.idx = idx;
        this.nextSlotMs = nextSlotMs;
        this.attempts = attempts;
        this.nChunks = nChunks;
        this.totalDone = totalDone;
        this.maxBytes = maxBytes;
        this.partPct = partPct;
    }

    @Override
    public void accept(long sent) {
        int attempt;
        long done;
        int partsDone;
        synchronized (startSecs) {
            // A count that falls back means the upload of this part started over.
            if (sent < last) attempts[idx]++;
            last = sent;
            if (sent > counted) {
                totalDone.addAndGet(sent - counted);
                counted = sent;
            }
            attempt = attempts[idx];
            done = totalDone.get();
            partsDone = partPct[0];
        }
        // At most four updates a second across all parts.
        long now = System.currentTimeMillis();
        long slot = nextSlotMs.get();
        if (now < slot || !nextSlotMs.compareAndSet(slot, now + 250)) return;
        double fraction = Math.min(0.98, done / (double) Math.max(1, maxBytes));
        String detail = nChunks <= 1
                ? String.format(Locale.US, "%.1f of %.1f MB sent", done / 1048576.0, maxBytes / 1048576.0)
                : String.format(Locale.US, "part %d of %d (%s\u2013%s)%s, %d done", idx + 1, nChunks,
                clock(startSecs[idx]), clock(endSecs[idx]), attempt > 0 ? " sent again" : "", partsDone);
        pipeline.reportProgress(1, 0.7 * fraction, "Sending the audio to the AI", detail);
    }

    public static String clock(long seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
