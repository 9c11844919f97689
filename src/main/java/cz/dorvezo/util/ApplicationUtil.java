package cz.dorvezo.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Facts about this application.
 */
public final class ApplicationUtil {
    private ApplicationUtil() {
    }

    /**
     * The application's label as the launcher shows it; the package name when it has none.
     */
    @NonNull
    public static String getApplicationName() {
        final Context context = AndroidUtil.getApplicationContext();
        final ApplicationInfo info = context.getApplicationInfo();
        final CharSequence label = info.loadLabel(context.getPackageManager());
        return TextUtils.isEmpty(label) ? context.getPackageName() : label.toString();
    }
}
