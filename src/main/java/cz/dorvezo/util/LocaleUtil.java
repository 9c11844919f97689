package cz.dorvezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

import java.util.Locale;

/**
 * The locale the application shows its texts and formats its values in. A language tag set by
 * the configuration ({@link #setTag(String)}) overrides the system locale and is kept across
 * restarts until {@link #clear()}.
 */
public final class LocaleUtil {
    private static final String PREFS_NAME = "cz.dorvezo.util.LocaleUtil";
    private static final String KEY_TAG = "languageTag";

    /** The override read or set in this process; "" for none, null while not read yet. */
    @Nullable
    private static String sTag;

    private LocaleUtil() {
    }

    /**
     * The locale for texts: the configured one, else the system display locale.
     */
    @NonNull
    public static Locale getDefaultDisplayLocale() {
        final Locale override = getOverride();
        return override != null ? override : Locale.getDefault(Locale.Category.DISPLAY);
    }

    /**
     * The locale for numbers, dates and case conversion: the configured one, else the system
     * format locale.
     */
    @NonNull
    public static Locale getDefaultFormatLocale() {
        final Locale override = getOverride();
        return override != null ? override : Locale.getDefault(Locale.Category.FORMAT);
    }

    /**
     * Sets the configured language (a BCP 47 tag such as "de-AT"); null or empty removes it.
     */
    public static synchronized void setTag(@Nullable String languageTag) {
        final String tag = languageTag == null ? "" : languageTag.trim();
        sTag = tag;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            if (tag.isEmpty()) {
                prefs.edit().remove(KEY_TAG).apply();
            } else {
                prefs.edit().putString(KEY_TAG, tag).apply();
            }
        }
    }

    /**
     * The configured language tag, or null when none is set.
     */
    @Nullable
    public static synchronized String getTag() {
        if (sTag == null) {
            final SharedPreferences prefs = getPrefs();
            sTag = prefs != null ? prefs.getString(KEY_TAG, "") : "";
        }
        return sTag.isEmpty() ? null : sTag;
    }

    /**
     * Forgets the configured language; the system locale applies again.
     */
    public static void clear() {
        setTag(null);
    }

    @Nullable
    private static Locale getOverride() {
        final String tag = getTag();
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        final Locale locale = Locale.forLanguageTag(tag);
        return locale.getLanguage().isEmpty() ? null : locale;
    }

    @Nullable
    private static SharedPreferences getPrefs() {
        final Context context = AndroidUtil.getContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
