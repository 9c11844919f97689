package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where the widgets of a form read and write their values, by key, in text form.
 */
public abstract class Storage {

    /**
     * The value of the key in text form, or null when unknown.
     */
    @Nullable
    public abstract String getValue(@NonNull String key);

    /**
     * Changes the value of the key; false when the key is unknown or read only.
     */
    public abstract boolean setValue(@NonNull String key, @Nullable String value);

    /**
     * Writes the changes; true when the state is saved.
     */
    public abstract boolean save();
}
