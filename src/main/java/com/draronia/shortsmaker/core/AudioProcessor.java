package com.draronia.shortsmaker.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.ui.Canceller;
import app.ui.SharedUtils;

import lombok.SneakyThrows;

/** Cuts parts out of the source audio with FFmpeg, re-encoded as speech for the AI services. */
public final class AudioProcessor {
    public final Canceller canceller;

    public AudioProcessor(Canceller canceller) {
        this.canceller = canceller;
    }

    /**
     * Writes source's [start - pad, end + pad] (the start clamped at 0) to out and returns out. The
     * cut is exact (decoded, not copied at packet bounds). out's extension picks the format: .wav
     * gives 16 kHz mono PCM, anything else 16 kHz mono Opus at 32 kbit/s (in Ogg for .ogg/.opus).
     * total is the number of parts cut at the same time; they share the processor cores.
     */
    @SneakyThrows
    public File cutPart(File source, double start, double end, File out, int total, double pad) {
        double from = Math.max(0.0, start - pad);
        double length = end + pad - from;
        if (length <= 0) {
            throw new IllegalArgumentException("empty audio range " + start + "-" + end);
        }
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() / Math.max(1, total));
        ArrayList<String> args = new ArrayList<>(Arrays.asList("-y", "-hide_banner",
                "-ss", String.format(Locale.US, "%.3f", from),
                "-t", String.format(Locale.US, "%.3f", length),
                "-i", source.getAbsolutePath(),
                "-map", "0:a:0", "-vn", "-sn", "-ac", "1", "-ar", "16000",
                "-threads", String.valueOf(threads)));
        if (out.getName().toLowerCase(Locale.US).endsWith(".wav")) {
            args.addAll(Arrays.asList("-c:a", "pcm_s16le"));
        } else {
            args.addAll(Arrays.asList("-c:a", "libopus", "-b:a", "32k", "-application", "voip"));
        }
        args.add(out.getAbsolutePath());
        SharedUtils.runFfmpeg(args.toArray(new String[0]), length, null, canceller);
        if (!out.isFile() || out.length() == 0) {
            throw new MediaRunner.Failed("Audio cut produced no file", out.getName());
        }
        return out;
    }
}
