package app.ui;

import com.draronia.shortsmaker.core.ClipAiService;

import java.util.function.Predicate;

/** Accepts a clip answer only when parseClips finds at least one usable clip in it. */
public final class PromptTask implements Predicate {
    public final double videoDuration;
    public final Transcript transcript;

    public PromptTask(double videoDuration, Transcript transcript) {
        this.videoDuration = videoDuration;
        this.transcript = transcript;
    }

    @Override
    public boolean test(Object answer) {
        try {
            return !ClipAiService.parseClips((String) answer, videoDuration, transcript).isEmpty();
        } catch (Exception notJson) {
            return false;
        }
    }
}
