package cz.dorvezo.theme;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Named theme colors. Values are "#RRGGBB", "#AARRGGBB" or a reference "@other" to another
 * color; a name the theme does not know is looked up as a color resource.
 */
public class Colors {
    private static final Log LOG = new Log(Colors.class);

    /**
     * Fixed colors with a meaning of their own.
     */
    public enum Standard {
        /** No color: fully transparent. */
        NONE(Color.TRANSPARENT),
        BLACK(Color.BLACK),
        WHITE(Color.WHITE);

        public final int value;

        Standard(int value) {
            this.value = value;
        }
    }

    /** Raw values by name, later definitions override earlier ones. */
    private final Map<String, String> mValues = new HashMap<>();
    private final Map<String, Integer> mCache = new HashMap<>();

    /**
     * @param dicts color dictionaries (name to value), applied in order so the last one wins
     */
    public Colors(List<Json.Dict> dicts) {
        for (Json.Dict dict : dicts) {
            inject(dict);
        }
    }

    /**
     * Adds or overrides the colors in the dictionary.
     */
    public synchronized void inject(Json.Dict dict) {
        if (dict == null) {
            return;
        }
        for (String name : dict.keySet()) {
            Json value = dict.get(name);
            if (value == null || value.isNull()) {
                continue;
            }
            mValues.put(name, value.getString());
        }
        mCache.clear();
    }

    /**
     * @param resName the color name, with or without the leading at sign, or a literal color
     * @return the color
     * @throws Resources.NotFoundException if the color is not known
     */
    public synchronized Integer get(String resName) {
        if (TextUtils.isEmpty(resName)) {
            throw new Resources.NotFoundException("Empty color name");
        }
        Integer cached = mCache.get(resName);
        if (cached != null) {
            return cached;
        }
        Integer color = resolve(resName, new HashSet<>());
        mCache.put(resName, color);
        return color;
    }

    private Integer resolve(String name, Set<String> visited) {
        if (name.charAt(0) == '#') {
            Integer literal = parse(name);
            if (literal == null) {
                throw new Resources.NotFoundException("Invalid color: " + name);
            }
            return literal;
        }
        String key = name.charAt(0) == '@' ? name.substring(1) : name;
        if (!visited.add(key)) {
            throw new Resources.NotFoundException("Color reference loop: " + name);
        }

        String value = mValues.get(key);
        if (value != null) {
            value = value.trim();
            if (value.startsWith("@")) {
                return resolve(value, visited);
            }
            Integer parsed = parse(value);
            if (parsed == null) {
                throw new Resources.NotFoundException("Invalid color “" + value + "” for " + key);
            }
            return parsed;
        }

        // Not in the theme, try the application's color resources.
        Resources resources = AndroidUtil.getResources();
        int id = resources.getIdentifier(key, "color", AndroidUtil.getContext().getPackageName());
        if (id != 0) {
            return resources.getColor(id, null);
        }
        throw new Resources.NotFoundException("Unknown color: " + name);
    }

    /**
     * @param color a color in the form "#RGB", "#RRGGBB" or "#AARRGGBB" (or a color name Android
     *              knows)
     * @return the color, or null if it is not valid
     */
    public static Integer parse(String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        String value = color.trim();
        if (value.length() == 4 && value.charAt(0) == '#') {
            // Short form #RGB.
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            LOG.debug("Invalid color: %s", color);
            return null;
        }
    }
}
