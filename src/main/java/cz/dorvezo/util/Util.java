package cz.dorvezo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.theme.Theme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * Application helpers: links and intents, system settings, components, fonts and texts.
 */
public final class Util {
    private static final Log LOG = new Log(Util.class);

    /** Name of the themed EULA file, without extension. */
    private static final String EULA_NAME = "eula";
    private static final String[] EULA_FORMATS = {"html", "htm"};

    private Util() {
    }

    /**
     * The EULA page of the theme (a localized "eula.html" of the theme or the assets), or an
     * empty page when there is none.
     */
    @NonNull
    public static String getEulaFromTheme() {
        try (InputStream is = Theme.instance().open(EULA_NAME, EULA_FORMATS)) {
            if (is != null) {
                return readUtf8(is);
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("Failed to read the EULA: %s", e);
        }
        LOG.warning("No EULA in the theme");
        return "<html><body></body></html>";
    }

    /**
     * Whether the theme holds a EULA page.
     */
    public static boolean hasEulaInTheme() {
        try (InputStream is = Theme.instance().open(EULA_NAME, EULA_FORMATS)) {
            return is != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String readUtf8(InputStream is) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The user part of the remote user's address ("alice" for "sip:alice@example.com"), the whole
     * address when it has no user part, or "" when there is none.
     */
    @NonNull
    public static String getUserName(@Nullable RemoteUser remoteUser) {
        if (remoteUser == null) {
            return "";
        }
        return getUserPart(remoteUser.getTransportUri());
    }

    /**
     * The user part of a SIP, SIPS or tel address; "" for null.
     */
    @NonNull
    static String getUserPart(@Nullable String uri) {
        if (TextUtils.isEmpty(uri)) {
            return "";
        }
        String result = uri.trim();
        if (result.startsWith("<") && result.endsWith(">")) {
            result = result.substring(1, result.length() - 1);
        }
        final int colon = result.indexOf(':');
        if (colon > 0) {
            final String scheme = result.substring(0, colon).toLowerCase(java.util.Locale.ROOT);
            if (scheme.equals("sip") || scheme.equals("sips") || scheme.equals("tel")) {
                result = result.substring(colon + 1);
            }
        }
        final int semicolon = result.indexOf(';');
        if (semicolon >= 0) {
            result = result.substring(0, semicolon);
        }
        final int at = result.indexOf('@');
        if (at > 0) {
            result = result.substring(0, at);
        }
        return Uri.decode(result);
    }

    /**
     * The text in the application font; null stays null.
     */
    public static SpannableString getFontSpannableString(@Nullable CharSequence text) {
        if (text == null) {
            return null;
        }
        final SpannableString result = new SpannableString(text);
        result.setSpan(new FontSpan(ViewUtil.getDefaultFont()), 0, result.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * True when a WebView can be created on this device (its provider is installed and enabled).
     */
    public static boolean isWebViewAvailable(@NonNull Context context) {
        try {
            CookieManager.getInstance();
            return true;
        } catch (RuntimeException e) {
            LOG.warning("WebView not available: %s", e);
            return false;
        }
    }

    /**
     * Opens the address in the app that handles it (browser, mail, dialer...); shows a toast when
     * there is none.
     */
    public static void openUrl(@NonNull Context context, @Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(context, intent);
    }

    /**
     * Starts an "intent:" address the way a browser does: only as a browsable intent, without a
     * target component; when nothing handles it, its "browser_fallback_url" or, for a package,
     * the store page is opened instead.
     */
    public static void handleIntentUrl(@NonNull Context context, @Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            LOG.warning("Bad intent address %s: %s", url, e);
            return;
        }
        // Only what a web page may start: no explicit component, no selector.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(context, intent);
            return;
        }
        final String fallback = intent.getStringExtra("browser_fallback_url");
        if (!TextUtils.isEmpty(fallback)) {
            openUrl(context, fallback);
        } else if (!TextUtils.isEmpty(intent.getPackage())) {
            openUrl(context, "market://details?id=" + Uri.encode(intent.getPackage()));
        } else {
            startActivity(context, intent);
        }
    }

    /**
     * Enables or disables a component (activity, receiver, service) of this application.
     */
    public static void enableComponent(@NonNull Class<?> component, boolean enable) {
        final Context context = AndroidUtil.getApplicationContext();
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, component),
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Opens the system page of this application's settings (permissions and so on).
     */
    public static void showAppSettings() {
        final Context context = AndroidUtil.getContext();
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        startActivity(context, intent);
    }

    /**
     * True when a spoken-feedback screen reader (touch exploration) is on.
     */
    public static boolean isTalkBackEnabled() {
        final AccessibilityManager am = (AccessibilityManager) AndroidUtil.getApplicationContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    /**
     * A dialog title view showing the text in the application font.
     */
    @NonNull
    public static View createDialogTitle(@NonNull Context context, @Nullable String title) {
        final TextView view = new TextView(context);
        final int padding = Units.dp(24);
        view.setPadding(padding, Units.dp(20), padding, 0);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setTypeface(Typeface.create(ViewUtil.getDefaultFont(), Typeface.BOLD));
        view.setText(title);
        return view;
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            LOG.warning("No activity for %s: %s", intent, e);
            ToastUtil.shortToast(cz.dorvezo.gui.R.string.ali_no_app_for_action);
        }
    }

    /**
     * Draws its text in the given typeface; works on every API level.
     */
    private static final class FontSpan extends MetricAffectingSpan {
        private final Typeface mTypeface;

        FontSpan(Typeface typeface) {
            mTypeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(@NonNull TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            final Typeface old = paint.getTypeface();
            final int style = old != null ? old.getStyle() : Typeface.NORMAL;
            paint.setTypeface(Typeface.create(mTypeface, style));
        }
    }
}
