package cz.dorvezo.ali.res;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks resources up by name ("title" for {@code R.string.title}) in the application's package.
 */
public final class Resourceflector {
    private static final Log LOG = new Log(Resourceflector.class);

    /** Found identifiers by "package:type/name"; 0 for names looked up and missing. */
    private static final ConcurrentHashMap<String, Integer> sIds = new ConcurrentHashMap<>();

    private Resourceflector() {
    }

    /**
     * The identifier of the named resource of the given type ("string", "drawable", "color",
     * "dimen", ...), or 0 when there is none.
     */
    public static int getIdentifier(@NonNull Context context, @Nullable String name, @NonNull String type) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        final String pkg = context.getPackageName();
        final String key = pkg + ":" + type + "/" + name;
        Integer id = sIds.get(key);
        if (id == null) {
            id = context.getResources().getIdentifier(name, type, pkg);
            sIds.put(key, id);
        }
        return id;
    }

    /**
     * The string resource of the given name, or null when there is none.
     */
    @Nullable
    public static String getString(@NonNull Context context, @Nullable String key) {
        final int id = getIdentifier(context, key, "string");
        if (id == 0) {
            LOG.warning("No string resource “%s”", key);
            return null;
        }
        try {
            return context.getString(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
