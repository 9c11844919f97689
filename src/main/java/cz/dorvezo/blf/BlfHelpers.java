package cz.dorvezo.blf;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;

import java.util.Locale;

/**
 * Busy lamp field (BLF) helpers: which account watches a URI and which URIs cannot be watched.
 */
public final class BlfHelpers {
    private BlfHelpers() {
    }

    /**
     * The account that watches the URI's busy lamp: the default account for a watchable URI,
     * null otherwise.
     */
    @Nullable
    public static String findAccount(@Nullable String uri) {
        if (isReadOnly(uri))
            return null;
        final String accountId = Instance.Registration.getDefaultAccountId();
        return TextUtils.isEmpty(accountId) ? null : accountId;
    }

    /**
     * True for URIs whose busy lamp cannot be watched: empty ones, tel: URIs, international numbers
     * and feature codes (with * or #).
     */
    public static boolean isReadOnly(@Nullable String uri) {
        if (uri == null)
            return true;
        final String u = uri.trim().toLowerCase(Locale.ROOT);
        return u.isEmpty() || u.startsWith("tel:") || u.startsWith("+") || u.startsWith("00")
                || u.contains("*") || u.contains("#");
    }
}
