/*
 * Connects a TextView to an EmojiDelegate. Input filters pass through the delegate's helper, and
 * the emoji-enabled setting is read from styled attributes and forwarded to that helper.
 */
package app.ui;

import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

public final class EmojiTextHelper {
    public final EmojiDelegate delegate;
    public final TextView textView;

    public EmojiTextHelper(TextView textView) {
        this.textView = textView;
        this.delegate = new EmojiDelegate(textView);
    }

    public final InputFilter[] filterInputs(InputFilter[] filters) {
        return ((HeaderUtils) this.delegate.helper).applyFilters(filters);
    }

    public final void readAttributes(AttributeSet attrs, int defStyleAttr) {
        boolean emojiEnabled = true;
        TypedArray attributes = this.textView.getContext().obtainStyledAttributes(attrs, Styleables.EMOJI_ATTRS, defStyleAttr, 0);
        try {
            // Index 14 of EMOJI_ATTRS holds the enabled flag; when the attribute is absent, emoji
            // stays enabled.
            if (attributes.hasValue(14)) {
                emojiEnabled = attributes.getBoolean(14, true);
            }
        } finally {
            // Recycling in finally returns the TypedArray even if reading throws.
            attributes.recycle();
        }
        updateEmojiEnabled(emojiEnabled);
    }

    /**
     * Calls setEnabledFlag, while updateEmojiEnabled, the method readAttributes uses, calls
     * setEnabled.
     */
    public final void setEmojiEnabledFlag(boolean enabled) {
        ((HeaderUtils) this.delegate.helper).setEnabledFlag(enabled);
    }

    public final void updateEmojiEnabled(boolean enabled) {
        ((HeaderUtils) this.delegate.helper).setEnabled(enabled);
    }
}
