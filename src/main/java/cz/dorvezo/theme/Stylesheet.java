package cz.dorvezo.theme;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.rule.ColorRule;
import cz.dorvezo.theme.rule.ImageRule;
import cz.dorvezo.theme.rule.Rule;

import java.util.ArrayList;
import java.util.List;

/**
 * Style rules of the theme, applied to view trees. Each rule is a dictionary
 * <pre>{"select": "TabView#keypad", "image": "@tab_keypad"}</pre>
 * with a selector "Class", "#name", "Class#name" or "*" (Class is the simple name of the view's
 * class or one of its superclasses, name is the view's id name or its tag) and one or more of
 * "color" (text or tint color), "image" and "background".
 * <p>
 * A view implementing {@link OnThemeListener} gets each matching rule first; rules it does not
 * consume are applied in the plain way (text color, image, background). When the whole tree is
 * done, every {@link OnThemedListener} in it is told.
 */
public class Stylesheet {
    private static final Log LOG = new Log(Stylesheet.class);

    private static final String KIND_COLOR = "color";
    private static final String KIND_IMAGE = "image";
    private static final String KIND_BACKGROUND = "background";

    private static final class Entry {
        final String selector;
        final String className;
        final String name;
        final String kind;
        final String value;

        Entry(String selector, String kind, String value) {
            this.selector = selector;
            this.kind = kind;
            this.value = value;
            int hash = selector.indexOf('#');
            if (hash < 0) {
                className = "*".equals(selector) ? null : selector;
                name = null;
            } else {
                className = hash == 0 ? null : selector.substring(0, hash);
                name = selector.substring(hash + 1);
            }
        }

        boolean matches(View view) {
            if (className != null && !isOfClass(view, className)) {
                return false;
            }
            return name == null || name.equals(getViewName(view)) || name.equals(String.valueOf(view.getTag()));
        }
    }

    private final List<Entry> mEntries = new ArrayList<>();

    /**
     * @param arrays rule arrays, applied in order; for one view, later rules override earlier ones
     */
    public Stylesheet(List<Json.Array> arrays) {
        for (Json.Array array : arrays) {
            for (Json item : array) {
                Json.Dict dict = item != null ? item.asDict() : null;
                if (dict == null) {
                    LOG.warning("Ignoring style rule that is not a dictionary: %s", item);
                    continue;
                }
                String selector = dict.getString("select").orElse(dict.getString("selector").orElse(null));
                if (TextUtils.isEmpty(selector)) {
                    LOG.warning("Ignoring style rule without selector: %s", dict);
                    continue;
                }
                for (String kind : new String[]{KIND_COLOR, KIND_IMAGE, KIND_BACKGROUND}) {
                    dict.getString(kind).ifPresent(value -> mEntries.add(new Entry(selector.trim(), kind, value)));
                }
            }
        }
    }

    /**
     * Applies the rules to root and all its descendants, then calls onThemed() on each
     * {@link OnThemedListener} of the tree.
     */
    public void apply(View root) {
        if (root == null) {
            return;
        }
        List<OnThemedListener> themed = new ArrayList<>();
        walk(root, themed);
        for (OnThemedListener listener : themed) {
            listener.onThemed();
        }
    }

    private void walk(View view, List<OnThemedListener> themed) {
        for (Entry entry : mEntries) {
            if (entry.matches(view)) {
                applyEntry(view, entry);
            }
        }
        if (view instanceof OnThemedListener) {
            themed.add((OnThemedListener) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), themed);
            }
        }
    }

    private void applyEntry(View view, Entry entry) {
        Rule rule;
        switch (entry.kind) {
            case KIND_COLOR:
                rule = new ColorRule(entry.selector, Theme.getColor(entry.value));
                break;
            default:
                rule = new ImageRule(entry.selector, Theme.getDrawable(entry.value));
                break;
        }

        if (view instanceof OnThemeListener && !KIND_BACKGROUND.equals(entry.kind) && ((OnThemeListener) view).onTheme(rule)) {
            return;
        }

        if (rule instanceof ColorRule) {
            Integer color = ((ColorRule) rule).get();
            if (view instanceof TextView) {
                ((ColorRule) rule).apply((TextView) view);
            } else if (view instanceof ImageView && color != null) {
                ((ImageView) view).setColorFilter(color);
            }
        } else {
            Drawable drawable = ((ImageRule) rule).get();
            if (drawable == null) {
                return;
            }
            if (KIND_BACKGROUND.equals(entry.kind) || !(view instanceof ImageView)) {
                view.setBackground(drawable);
            } else {
                ((ImageView) view).setImageDrawable(drawable);
            }
        }
    }

    private static boolean isOfClass(View view, String simpleName) {
        for (Class<?> cls = view.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            if (cls.getSimpleName().equals(simpleName)) {
                return true;
            }
        }
        return false;
    }

    private static String getViewName(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
