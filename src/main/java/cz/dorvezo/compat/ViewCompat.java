package cz.dorvezo.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.annotation.StyleableRes;

/**
 * Helpers for reading view attributes the same way on every API level.
 */
public final class ViewCompat {
    private ViewCompat() {
    }

    /**
     * The text of a styled attribute: a literal text or a string resource it refers to; null
     * when the attribute is absent or holds no text.
     */
    @Nullable
    public static CharSequence getText(Context context, TypedArray a, @StyleableRes int index) {
        if (!a.hasValue(index)) {
            return null;
        }
        final CharSequence text = a.getText(index);
        if (text != null) {
            return text;
        }
        // A reference that the typed array did not resolve to text (e.g. from a theme).
        final TypedValue value = new TypedValue();
        if (a.getValue(index, value) && value.resourceId != 0) {
            try {
                return context.getResources().getText(value.resourceId);
            } catch (android.content.res.Resources.NotFoundException e) {
                return null;
            }
        }
        return null;
    }
}
