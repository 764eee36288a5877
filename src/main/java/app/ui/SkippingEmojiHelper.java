/*
 * Guards an emoji view helper bound to a text view so that, while the global emoji support
 * instance is null, calls are skipped or answered without it. In that case transformation methods
 * and input filters come back unchanged and the enabled-flag call is dropped. setEnabled still
 * records the value on the helper's field, so isEmojiEnabled reports the last value either way.
 */
package app.ui;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

public final class SkippingEmojiHelper extends HeaderUtils {
    public final EmojiViewHelper helper;

    public SkippingEmojiHelper(TextView textView) {
        helper = new EmojiViewHelper(textView);
    }

    @Override
    public final void setEnabledFlag(boolean enabled) {
        if (EmojiSupport.instance == null) {
            return;
        }
        helper.setEnabledFlag(enabled);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        if (EmojiSupport.instance == null) {
            helper.enabled = enabled;
        } else {
            helper.setEnabled(enabled);
        }
    }

    @Override
    public final boolean isEmojiEnabled() {
        return helper.enabled;
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (EmojiSupport.instance == null) {
            return transformationMethod;
        }
        return helper.wrapTransformationMethod(transformationMethod);
    }

    @Override
    public final InputFilter[] wrapInputFilters(InputFilter[] inputFilters) {
        if (EmojiSupport.instance == null) {
            return inputFilters;
        }
        return helper.wrapInputFilters(inputFilters);
    }
}
