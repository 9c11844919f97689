package cz.dorvezo.libsoftphone.internal.util;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.annotation.NonNull;

/**
 * A {@link TextWatcher} reduced to one method, so a lambda can watch a text field:
 * {@code field.addTextChangedListener((TextChangedListener) text -> ...)}.
 */
@FunctionalInterface
public interface TextChangedListener extends TextWatcher {
    /**
     * Called after every change with the whole new text.
     */
    void onTextChanged(@NonNull String text);

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    default void afterTextChanged(Editable s) {
        onTextChanged(s == null ? "" : s.toString());
    }
}
