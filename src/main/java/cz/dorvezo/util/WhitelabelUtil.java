package cz.dorvezo.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.res.Resourceflector;
import cz.dorvezo.cloudsoftphone.whitelabel.schema.WhitelabelSchema;

/**
 * Reads the white-label values a build sets in its resources.
 */
public final class WhitelabelUtil {
    private WhitelabelUtil() {
    }

    /**
     * The string resource named by the key, or the default when the build does not set it or
     * sets it empty.
     */
    public static String getResValue(@NonNull Context context, @NonNull WhitelabelSchema.Key key,
                                     @Nullable String defaultValue) {
        final int id = Resourceflector.getIdentifier(context, key.getResourceName(), "string");
        if (id == 0) {
            return defaultValue;
        }
        final String value = context.getString(id);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
