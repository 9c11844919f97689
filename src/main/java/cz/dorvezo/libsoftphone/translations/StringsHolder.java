/*
 * Resolves localized strings and plurals by resource name in the app's own package. resourcesFor
 * picks the Resources to use, building one per locale list from the application's configuration
 * and caching it, and both getters look names up in it. Cache access is synchronized, and reset
 * empties the cache so the next lookup rebuilds it.
 */
package cz.dorvezo.libsoftphone.translations;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * {@link StringsLoader} over the app's string and plurals resources, looked up by resource name.
 * Resources for the requested locales are made once and kept until {@link #reset()}.
 */
public class StringsHolder implements StringsLoader {
    private static final Log LOG = new Log(StringsHolder.class);

    private final Map<List<Locale>, Resources> mResources = new HashMap<>();

    private synchronized Resources resourcesFor(List<Locale> locales) {
        final Resources base = AndroidUtil.getResources();
        // An empty list means the device's current locales apply, so the base resources are
        // returned and nothing is cached.
        if (locales.isEmpty()) {
            return base;
        }
        Resources resources = mResources.get(locales);
        if (resources == null) {
            final Context context = AndroidUtil.getApplicationContext();
            final Configuration configuration = new Configuration(base.getConfiguration());
            configuration.setLocales(new LocaleList(locales.toArray(new Locale[0])));
            resources = context.createConfigurationContext(configuration).getResources();
            // The key is an unmodifiable copy, so a caller changing its list later cannot break
            // the map. A list with the same locales in the same order finds this entry again.
            mResources.put(List.copyOf(locales), resources);
        }
        return resources;
    }

    private static int identifier(Resources resources, String name, String type) {
        return resources.getIdentifier(name, type, AndroidUtil.getApplicationId());
    }

    @NonNull
    @Override
    public String getText(@NonNull List<Locale> locales, @NonNull String name) {
        final Resources resources = resourcesFor(locales);
        final int id = identifier(resources, name, "string");
        // getIdentifier returns 0 for an unknown name, which is logged and yields "".
        if (id == 0) {
            LOG.warning("No text named %s", name);
            return "";
        }
        return resources.getString(id);
    }

    @NonNull
    @Override
    public String getQuantityText(@NonNull List<Locale> locales, @NonNull String name, int quantity) {
        final Resources resources = resourcesFor(locales);
        final int id = identifier(resources, name, "plurals");
        // No plurals entry means falling back to getText, which yields "" when the plain string is
        // missing too.
        if (id == 0) {
            // A plain string serves every quantity.
            return getText(locales, name);
        }
        return resources.getQuantityString(id, quantity);
    }

    @Override
    public synchronized void reset() {
        mResources.clear();
    }
}
