/*
 * Once EmojiCompat finishes initializing, this reprocesses the text of a TextView that still uses
 * a given EmojiInputFilter, then sets the text again and keeps its selection. The view and the
 * filter are both held weakly, so the callback does nothing if either has been collected.
 */
package app.ui;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.WeakReference;

public final class TextViewEmojiUpdater extends EmojiCompat.InitCallback {
    public final WeakReference textViewRef;
    public final WeakReference filterRef;

    public TextViewEmojiUpdater(TextView textView, EmojiInputFilter filter) {
        this.textViewRef = new WeakReference<>(textView);
        this.filterRef = new WeakReference<>(filter);
    }

    @Override
    public final void onInitialized() {
        TextView textView = (TextView)this.textViewRef.get();
        InputFilter filter = (InputFilter)this.filterRef.get();
        // Work is done only when this exact filter object is still installed on the view, matched
        // by identity, and the view is attached to a window.
        if(filter != null && textView != null) {
            InputFilter[] filters = textView.getFilters();
            if(filters != null) {
                for(int index = 0; index < filters.length; ++index) {
                    if(filters[index] == filter) {
                        if(!textView.isAttachedToWindow()) {
                            return;
                        }
                        CharSequence text = textView.getText();
                        // Processes the whole text; a null text is passed with length 0.
                        CharSequence processed = EmojiCompat.get().process(text, 0, text == null ? 0 : text.length());
                        // Getting the same instance back means nothing changed, so the view is
                        // left alone.
                        if(text == processed) {
                            return;
                        }
                        // The selection is read from the processed text before setText is called;
                        // each bound is -1 when absent.
                        int selectionStart = Selection.getSelectionStart(processed);
                        int selectionEnd = Selection.getSelectionEnd(processed);
                        textView.setText(processed);
                        if(processed instanceof Spannable) {
                            // Restores a range when both bounds exist, and otherwise a cursor at
                            // whichever bound exists.
                            if(selectionStart >= 0 && selectionEnd >= 0) {
                                Selection.setSelection(((Spannable)processed), selectionStart, selectionEnd);
                                return;
                            }
                            if(selectionStart >= 0) {
                                Selection.setSelection(((Spannable)processed), selectionStart);
                                return;
                            }
                            if(selectionEnd >= 0) {
                                Selection.setSelection(((Spannable)processed), selectionEnd);
                            }
                        }
                        return;
                    }
                }
                return;
            }
        }
    }
}
