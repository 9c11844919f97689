package cz.dorvezo.theme;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Named theme dimensions. Values are numbers with a unit ("12dp", "14sp", "3px", "2pt"), bare
 * numbers (dp) or a reference "@other" to another dimension.
 */
public class Dimensions {
    private static final Log LOG = new Log(Dimensions.class);

    private final Map<String, String> mValues = new HashMap<>();

    /**
     * @param dicts dimension dictionaries (name to value), applied in order so the last one wins
     */
    public Dimensions(List<Json.Dict> dicts) {
        for (Json.Dict dict : dicts) {
            for (String name : dict.keySet()) {
                Json value = dict.get(name);
                if (value != null && !value.isNull()) {
                    mValues.put(name, value.getString());
                }
            }
        }
    }

    /**
     * @param resName the dimension name, with or without the leading at sign
     * @return the dimension in pixels
     * @throws Resources.NotFoundException if the dimension is not known or not valid
     */
    public float get(String resName) {
        if (TextUtils.isEmpty(resName)) {
            throw new Resources.NotFoundException("Empty dimension name");
        }
        return resolve(resName, new HashSet<>());
    }

    /**
     * Like {@link #get(String)}, rounded to whole pixels.
     */
    public int getPixelSize(String resName) {
        return Math.round(get(resName));
    }

    private float resolve(String name, Set<String> visited) {
        String key = name.charAt(0) == '@' ? name.substring(1) : name;
        if (!visited.add(key)) {
            throw new Resources.NotFoundException("Dimension reference loop: " + name);
        }
        String value = mValues.get(key);
        if (value == null) {
            Resources resources = AndroidUtil.getResources();
            int id = resources.getIdentifier(key, "dimen", AndroidUtil.getContext().getPackageName());
            if (id != 0) {
                return resources.getDimension(id);
            }
            throw new Resources.NotFoundException("Unknown dimension: " + name);
        }
        value = value.trim();
        if (value.startsWith("@")) {
            return resolve(value, visited);
        }
        Float parsed = parse(value);
        if (parsed == null) {
            throw new Resources.NotFoundException("Invalid dimension “" + value + "” for " + key);
        }
        return parsed;
    }

    /**
     * @param value a number with an optional unit: dp/dip (default), sp, px, pt, in or mm
     * @return the value in pixels, or null if it is not valid
     */
    public static Float parse(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        String[][] units = {{"dip", "1"}, {"dp", "1"}, {"sp", "2"}, {"px", "0"}, {"pt", "3"}, {"in", "4"}, {"mm", "5"}};
        for (String[] u : units) {
            if (v.endsWith(u[0])) {
                v = v.substring(0, v.length() - u[0].length()).trim();
                unit = Integer.parseInt(u[1]);
                break;
            }
        }
        try {
            float number = Float.parseFloat(v);
            DisplayMetrics metrics = AndroidUtil.getResources().getDisplayMetrics();
            return TypedValue.applyDimension(unit, number, metrics);
        } catch (NumberFormatException e) {
            LOG.debug("Invalid dimension: %s", value);
            return null;
        }
    }
}
