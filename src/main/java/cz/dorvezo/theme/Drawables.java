package cz.dorvezo.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.variant.Variant;
import cz.dorvezo.theme.variant.Variants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Theme images. A name "@x" is looked up as an image "x" in the theme's {@value #FOLDER} folder
 * (downloaded theme first, then assets; "x.png", "x.hdpi.png" or a folder "x/hdpi.png"), then as
 * the drawable resource "x". A value starting with "#" is a plain color.
 */
public class Drawables {
    private static final Log LOG = new Log(Drawables.class);

    public static final String FOLDER = "images";

    private static final String[] FORMATS = {"png", "jpg", "jpeg", "webp", "gif"};

    /**
     * @param resName the image name, with or without the leading at sign, or a color "#RRGGBB"
     * @return a new drawable
     * @throws Resources.NotFoundException if there is no such image
     */
    public Drawable get(String resName) {
        if (TextUtils.isEmpty(resName)) {
            throw new Resources.NotFoundException("Empty drawable name");
        }
        if (resName.charAt(0) == '#') {
            Integer color = Colors.parse(resName);
            if (color == null) {
                throw new Resources.NotFoundException("Invalid color drawable: " + resName);
            }
            return new ColorDrawable(color);
        }
        String key = resName.charAt(0) == '@' ? resName.substring(1) : resName;

        Drawable drawable = loadFromTheme(key);
        if (drawable != null) {
            return drawable;
        }

        int id = AndroidUtil.getResources().getIdentifier(key, "drawable", AndroidUtil.getContext().getPackageName());
        if (id != 0) {
            drawable = ContextCompat.getDrawable(AndroidUtil.getContext(), id);
            if (drawable != null) {
                return drawable;
            }
        }
        throw new Resources.NotFoundException("Unknown drawable: " + resName);
    }

    /**
     * @param data a name (see {@link #get(String)}), or a dictionary with "color" or "image"
     * @return a new drawable
     * @throws Resources.NotFoundException if the data does not name an image
     */
    public Drawable get(Json data) {
        if (data == null || data.isNull()) {
            throw new Resources.NotFoundException("No drawable data");
        }
        String value = data.asString();
        if (value != null) {
            return get(value);
        }
        Json.Dict dict = data.asDict();
        if (dict != null) {
            Json image = dict.get("image");
            if (image != null && !image.isNull()) {
                return get(image);
            }
            Json color = dict.get("color");
            if (color != null && color.asString() != null) {
                Integer resolved = Theme.instance().getColors().get(color.asString());
                return new ColorDrawable(resolved);
            }
        }
        throw new Resources.NotFoundException("Unsupported drawable data: " + data);
    }

    private Drawable loadFromTheme(String key) {
        Variants variants;
        try {
            variants = Theme.instance().find(new File(FOLDER), key);
        } catch (RuntimeException e) {
            // E.g. no asset service yet; the drawable resources still work.
            LOG.warning("Failed to look up image “%s” in the theme: %s", key, e);
            return null;
        }
        if (variants == null) {
            return null;
        }

        // The variant of the screen's resolution wins, then the default one, then any image.
        String resolution = Theme.getResolution();
        Variant best = null;
        int bestScore = -1;
        for (Map.Entry<Set<String>, Variant> entry : variants.entrySet()) {
            if (!isImage(entry.getValue())) {
                continue;
            }
            Set<String> qualifiers = entry.getKey();
            int score = qualifiers.contains(resolution) ? 2 : qualifiers.isEmpty() ? 1 : 0;
            if (score > bestScore) {
                best = entry.getValue();
                bestScore = score;
            }
        }
        if (best == null) {
            return null;
        }

        int density = densityOf(variants, best);
        try (InputStream is = best.open()) {
            if (is == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = density;
            options.inTargetDensity = AndroidUtil.getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            if (bitmap == null) {
                LOG.error("Failed to decode image “%s”", key);
                return null;
            }
            return new BitmapDrawable(AndroidUtil.getResources(), bitmap);
        } catch (IOException e) {
            LOG.error("Failed to read image “%s”: %s", key, e);
            return null;
        }
    }

    private static boolean isImage(Variant variant) {
        for (String format : FORMATS) {
            if (format.equalsIgnoreCase(variant.getFormat())) {
                return true;
            }
        }
        return false;
    }

    private static int densityOf(Variants variants, Variant variant) {
        for (Map.Entry<Set<String>, Variant> entry : variants.entrySet()) {
            if (entry.getValue() != variant) {
                continue;
            }
            Set<String> q = entry.getKey();
            if (q.contains("xxhdpi")) return Theme.XXHDPI;
            if (q.contains("xhdpi")) return Theme.XHDPI;
            if (q.contains("hdpi")) return Theme.HDPI;
            if (q.contains("mdpi")) return Theme.MDPI;
        }
        // An image without a resolution is drawn at the screen's own bucket.
        return Theme.getDpi();
    }
}
