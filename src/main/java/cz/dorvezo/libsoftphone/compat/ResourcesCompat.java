/*
 * Picks one implementation, once, by the running Android version, to read the configuration's
 * locales. Before API 24 it gives the single configured locale; from API 24 on it copies the full
 * LocaleList.
 */
package cz.dorvezo.libsoftphone.compat;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Version-dependent access to resource configuration.
 */
public class ResourcesCompat {
    /**
     * Chosen when the class loads; callers always get this same object through getInstance.
     */
    private static final ResourcesCompat INSTANCE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? new Api24() : new ResourcesCompat();

    public static ResourcesCompat getInstance() {
        return INSTANCE;
    }

    /**
     * The locales of the current configuration, most preferred first. Before Android 7 there is
     * only one.
     */
    @NonNull
    @SuppressWarnings("deprecation")
    public List<Locale> getCurrentLocales(@NonNull Resources resources) {
        // The deprecated field may be null, and the default locale is used then, so the list
        // always has exactly one element.
        Locale locale = resources.getConfiguration().locale;
        return Collections.singletonList(locale != null ? locale : Locale.getDefault());
    }

    private static class Api24 extends ResourcesCompat {
        @NonNull
        @Override
        public List<Locale> getCurrentLocales(@NonNull Resources resources) {
            Configuration configuration = resources.getConfiguration();
            LocaleList locales = configuration.getLocales();
            List<Locale> result = new ArrayList<>(locales.size());
            for (int i = 0; i < locales.size(); i++) {
                result.add(locales.get(i));
            }
            // An empty LocaleList still yields one locale, so callers can take the first element
            // without checking.
            if (result.isEmpty()) {
                result.add(Locale.getDefault());
            }
            return result;
        }
    }
}
