/*
 * Tests a string by mode. Mode 0 passes when ClipAiService finds end phrases in it, mode 1 when it
 * has a '[' followed later by a ']', and any other mode when it contains '{'. The value must be a
 * String, or test throws ClassCastException.
 */
package app.ui;

import com.draronia.shortsmaker.core.ClipAiService;

import java.util.function.Predicate;

public final class StringMatchPredicate implements Predicate {
    public final int matchKind;

    public StringMatchPredicate(int matchKind) {
        this.matchKind = matchKind;
    }

    @Override
    public final boolean test(Object value) {
        String text = (String) value;
        switch (this.matchKind) {
            case 0:
                return !ClipAiService.parseEndPhrases(text).isEmpty();
            // Mode 1 compares the first '[' with the last ']', so "x[1]" passes and "]x[" fails.
            case 1:
                // Needs a '[' followed later by a ']'.
                return text.indexOf('[') >= 0 && text.lastIndexOf(']') > text.indexOf('[');
            default:
                return text.indexOf('{') >= 0;
        }
    }
}
