package cz.dorvezo.theme;

import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.res.Resourceflector;
import cz.dorvezo.util.LocaleUtil;

import java.util.Locale;

public class Strings {
    /**
     * Loads the appropriate string variant for given Json. If the Json is a String, it is processed by
     * {@link Strings#get(String)}, so a string beginning with an at sign (@) is loaded from the strings Resources.
     *
     * Otherwise the Json is handled by {@link Strings#parse(Json)}; for a dictionary and the default locale
     * {@code de-AT}, following keys are looked for:
     * <li>de-AT
     * <li>de
     * <li>(empty string)
     * <p>
     * The first key found is used and its value is returned as is.
     */
    public static String get(Json string) {

        if (string == null) {
            return null;
        }

        String value = string.asString();
        // asString() is null for any non-string Json, such as a dict, number or null. Those go to
        // parse(), which picks a locale variant or the raw value.
        if (value == null) {
            return parse(string);
        } else {
            return get(value);
        }
    }

    /**
     * Loads the appropriate string variant for given String. If the String begins with an at sign
     * (@), the resource with the id is loaded from the strings Resources,
     * otherwise it is returned unchanged.
     */
    public static String get(String value) {

        if (TextUtils.isEmpty(value)) {
            return null;
        }

        // Only a leading at sign marks a resource key. The key is the rest of the string, so
        // "@title" loads "title".
        if (value.charAt(0) == '@') {
            return getByKey(value.substring(1));
        }

        return value;
    }

    /**
     * Loads the string from the resources with given id.
     */
    public static String getByKey(String key) {
        if (key == null) {
            return null;
        }
        return Resourceflector.getString(AndroidUtil.getContext(), key);
    }

    /**
     * Parses a Json using {@link Strings#parse(Json.Dict)} if it is a {@link Json.Dict},
     * otherwise returns its string value.
     */
    public static String parse(Json data) {

        if (data == null) {
            return null;
        }

        Json.Dict dict = data.asDict();
        if (dict != null) {
            return parse(dict);
        }

        // A non-dict, non-null value such as a number is returned as its string form, with no
        // locale lookup.
        return !data.isNull() ? data.getString() : null;
    }

    /**
     * Parses a {@link Json.Dict} specifically to get an appropriate string variant. It looks for following matches:
     * <li>de-AT
     * <li>de
     * <li>(empty string)
     * <p>
     * The first key found is used; its value is returned, or {@code null} if the value is null.
     */
    public static String parse(Json.Dict dict) {
        if (dict == null) {
            return null;
        }

        Locale defaultDisplayLocale = LocaleUtil.getDefaultDisplayLocale();

        // Builds the key as language, hyphen, country with Locale.ROOT so the hyphen format never
        // depends on the locale. For German in Austria this is "de-AT". A locale with no country
        // gives "de-", which usually matches nothing, so the search falls through to "de".
        Json json = dict.get(String.format(Locale.ROOT, "%s-%s", defaultDisplayLocale.getLanguage(), defaultDisplayLocale.getCountry()));
        // A key that is present but holds JSON null stops the search and returns null. It does not
        // fall back to the shorter key.
        if (json != null) {
            return !json.isNull() ? json.getString() : null;
        }


        json = dict.get(defaultDisplayLocale.getLanguage());
        if (json != null) {
            return !json.isNull() ? json.getString() : null;
        }

        // The empty-string key is the catch-all variant used when no language-specific entry
        // exists.
        json = dict.get("");
        if (json != null) {
            return !json.isNull() ? json.getString() : null;
        }

        return null;
    }
}
