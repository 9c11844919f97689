package cz.dorvezo.forms.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A text input layout whose hint does not animate between the field and its label, e.g. around a
 * field that is filled by a picker.
 */
public class FixedHintTextInputLayout extends TextInputLayout {

    public FixedHintTextInputLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setHintAnimationEnabled(false);
    }
}
