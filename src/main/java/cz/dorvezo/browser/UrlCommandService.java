package cz.dorvezo.browser;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads URL commands: the query part of an application link (for example
 * {@code app://tab/contacts?search=alice}) that tells a screen what to do once it is shown.
 */
public class UrlCommandService {

    /**
     * A parsed command: its name (the link's last path segment or host) and its parameters.
     */
    public static final class URLCommand {
        private final String mName;
        private final Map<String, String> mParameters;

        public URLCommand(String name, Map<String, String> parameters) {
            mName = name;
            mParameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
        }

        @NonNull
        @Override
        public String toString() {
            return "URLCommand{" + mName + ", " + mParameters + "}";
        }
    }

    /**
     * Parses the command a link carries, or null for no link.
     */
    @Nullable
    public URLCommand parseURLCommand(@Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        String name = uri.getLastPathSegment();
        if (name == null) {
            name = uri.isHierarchical() ? uri.getHost() : uri.getSchemeSpecificPart();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        if (uri.isHierarchical()) {
            for (String key : uri.getQueryParameterNames()) {
                parameters.put(key, uri.getQueryParameter(key));
            }
        }
        return new URLCommand(name == null ? "" : name, parameters);
    }
}
