package cz.dorvezo.libsoftphone.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

/**
 * One choice of the call action sheet.
 */
public final class CallActionSheetConfigEntry {
    @NonNull
    @JNI
    public DialAction action;
    @Nullable
    @JNI
    public String label;

    @JNI
    public CallActionSheetConfigEntry(@NonNull DialAction action, @Nullable String label) {
        this.action = action;
        this.label = label;
    }

    /**
     * The configured label, else the action's own label.
     */
    @NonNull
    public String getLabel() {
        return TextUtils.isEmpty(label) ? action.getLabel() : label;
    }
}
