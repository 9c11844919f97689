package cz.dorvezo.libsoftphone.translations;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Locale;

/**
 * Finds localized texts by name.
 */
public interface StringsLoader {
    /**
     * The text of that name in the first of the locales that has it; "" when there is none.
     */
    @NonNull
    String getText(@NonNull List<Locale> locales, @NonNull String name);

    /**
     * The plural form of the text for the quantity; "" when there is none.
     */
    @NonNull
    String getQuantityText(@NonNull List<Locale> locales, @NonNull String name, int quantity);

    /**
     * Drops cached texts (e.g. after the theme or the language changed).
     */
    void reset();
}
