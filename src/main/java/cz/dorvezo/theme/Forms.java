package cz.dorvezo.theme;

import android.content.res.Resources;
import android.text.TextUtils;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Form definitions of the theme: "forms/&lt;name&gt;.json", from the downloaded theme first and
 * then from the assets. Parsed forms are kept until the theme is reloaded.
 */
public class Forms {
    private static final Log LOG = new Log(Forms.class);

    public static final String FOLDER = "forms";

    private final Map<String, Json> mCache = new HashMap<>();

    /**
     * @param name the form name, with or without the leading at sign, e.g. "settings"
     * @return the parsed form definition
     * @throws Resources.NotFoundException if the theme has no such form
     */
    public synchronized Json get(String name) {
        if (TextUtils.isEmpty(name)) {
            throw new Resources.NotFoundException("Empty form name");
        }
        String key = name.charAt(0) == '@' ? name.substring(1) : name;
        Json cached = mCache.get(key);
        if (cached != null) {
            return cached;
        }

        Json form;
        try (InputStream is = Theme.instance().open(new File(FOLDER), key, "json")) {
            if (is == null) {
                throw new Resources.NotFoundException("Unknown form: " + key);
            }
            form = Json.parse(is);
        } catch (IOException | RuntimeException e) {
            if (e instanceof Resources.NotFoundException) {
                throw (Resources.NotFoundException) e;
            }
            LOG.error("Failed to read form “%s”: %s", key, e);
            throw new Resources.NotFoundException("Unreadable form: " + key);
        }
        if (form == null) {
            throw new Resources.NotFoundException("Invalid form: " + key);
        }
        mCache.put(key, form);
        return form;
    }
}
