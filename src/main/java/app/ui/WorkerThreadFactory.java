package app.ui;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the worker threads of one pool by kind (0 AI requests, 1 transcription parts, 2 audio
 * cuts) and makes them daemons, so a stuck request never keeps the process alive.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    public static final String[] NAMES = {"ai-request", "transcribe-part", "audio-cut"};
    public final int kind;
    public final AtomicInteger count = new AtomicInteger();

    public WorkerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable task) {
        String name = kind >= 0 && kind < NAMES.length ? NAMES[kind] : "worker";
        Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
