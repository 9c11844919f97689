package cz.dorvezo.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Browser helpers: local HTML pages shipped in the assets, and opening links.
 */
public final class BrowserUtil {

    private static final Log LOG = new Log(BrowserUtil.class);

    /** Extra of the browser intent: the title of the button that leads back to the app. */
    public static final String EXTRA_BACK_BUTTON_TITLE = "cz.dorvezo.browser.BACK_BUTTON_TITLE";

    private BrowserUtil() {
    }

    /**
     * Reads a page from the assets: {@code dir/baseName-<language>.<ext>} for the device language
     * first, then {@code dir/baseName.<ext>}, trying the extensions in order.
     *
     * @return the page text, or empty when there is none
     */
    public static Optional<String> getLocalHTML(File dir, String baseName, String[] extensions) {
        String language = Locale.getDefault().getLanguage();
        for (String name : new String[] {baseName + "-" + language, baseName}) {
            for (String extension : extensions) {
                String path = new File(dir, name + "." + extension).getPath();
                try (InputStream in = AndroidUtil.getApplicationContext().getAssets().open(path)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    return Optional.of(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // Not there; try the next name.
                }
            }
        }
        LOG.warning("No local page %s in %s", baseName, dir);
        return Optional.empty();
    }

    /**
     * Puts the message into the page where the placeholder stands; the message is only made when
     * the page has the placeholder, and is HTML-escaped.
     */
    public static String replaceCustomErrorMessageInHTML(String html, String placeholder, Supplier<String> message) {
        if (html == null || !html.contains(placeholder)) {
            return html;
        }
        return html.replace(placeholder, android.text.TextUtils.htmlEncode(message.get()));
    }

    /**
     * Opens a link in a browser.
     *
     * @param backButtonTitle title of the button that returns to the app, where the browser shows one
     * @param extras          more extras for the browser intent, or null
     * @return false when no application can open it
     */
    public static boolean openUrl(Context context, String url, @Nullable String backButtonTitle, @Nullable Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (backButtonTitle != null) {
            intent.putExtra(EXTRA_BACK_BUTTON_TITLE, backButtonTitle);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LOG.warning("No browser for %s", url);
            return false;
        }
    }
}
