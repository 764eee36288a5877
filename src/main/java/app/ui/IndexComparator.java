package app.ui;

import com.draronia.shortsmaker.core.ClipAiService;

import java.util.Comparator;

/**
 * One comparator per kind: 0 and 2 order ClipSuggestions by score, highest first; 1 orders Gemini
 * model names by ClipAiService.modelVersionScore, best first; 16 orders VideoProjects newest first.
 */
public final class IndexComparator implements Comparator {
    public final int kind;

    public IndexComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 0:
            case 2:
                return Integer.compare(((ClipSuggestion) b).score, ((ClipSuggestion) a).score);
            case 1:
                return Double.compare(ClipAiService.modelVersionScore((String) b),
                        ClipAiService.modelVersionScore((String) a));
            case 16:
                return Long.compare(((VideoProject) b).createdAt, ((VideoProject) a).createdAt);
            default:
                throw new IllegalStateException("unknown comparator kind " + kind);
        }
    }
}
