package app.ui;

import com.draronia.shortsmaker.core.ClipAiService;

import java.util.function.Predicate;

/**
 * Tests a String for one of three patterns chosen by matchKind; a non-String argument throws
 * ClassCastException.
 */
public final class StringMatchPredicate implements Predicate {
    public final int matchKind;

    public StringMatchPredicate(int matchKind) {
        this.matchKind = matchKind;
    }

    @Override
    public final boolean test(Object obj) {
        int matchKind = this.matchKind;
        String str = (String) obj;
        switch (matchKind) {
            case 0:
                return !ClipAiService.parseEndPhrases(str).isEmpty();
            case 1:
                // Needs a '[' followed later by a ']'; the indexes are ASCII codes.
                return str.indexOf(91) >= 0 && str.lastIndexOf(93) > str.indexOf(91);
            default:
                // Any '{' matches, including one with no closing brace.
                return str.indexOf(123) >= 0;
        }
    }
}
