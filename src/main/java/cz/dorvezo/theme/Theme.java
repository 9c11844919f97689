package cz.dorvezo.theme;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.ali.support.AutoCloseableList;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.libsoftphone.support.service.AssetService;
import cz.dorvezo.reflect.Inflater;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.variant.AssetVariant;
import cz.dorvezo.theme.variant.ThemeVariant;
import cz.dorvezo.theme.variant.Variant;
import cz.dorvezo.theme.variant.Variants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Loads JSON and XML themes and applies them to views.
 */
public class Theme {
    private static final Log LOG = new Log(Theme.class);

    public static boolean DEBUG = false;

    public static final int MDPI = 160;
    public static final int HDPI = 240;
    public static final int XHDPI = 320;
    public static final int XXHDPI = 480;

    public static final Set<OnDone> onDone = new HashSet<>();

    @Retention(RetentionPolicy.SOURCE)
    public @interface Dpi {

    }

    private static final String META_THEME = "cz.dorvezo.theme";

    /**
     * Sorts nested paths before top-level ones at every level, then alphabetically. For example,
     * "colors/x/a.json" < "colors/b.json" < "colors.json". loadDicts and loadArrays therefore
     * always hand the top-level file over last. A result of 0 makes the TreeSet drop the entry,
     * and that only happens for identical paths.
     */
    private static final Comparator<String> PATH_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String p1, String p2) {
            String[] p1Parts = p1.split("/", 2);
            String[] p2Parts = p2.split("/", 2);

            // Nested paths sort before top-level files.
            if (p1Parts.length != p2Parts.length) {
                // A split of length 2 means the path still has a "/" in it, and that path must
                // sort first, so this is p2 minus p1.
                return p2Parts.length - p1Parts.length;
            }

            // Sort alphabetically.
            int compare = p1Parts[0].compareTo(p2Parts[0]);
            if (compare != 0) {
                return compare;
            }

            if (p1Parts.length == 1) {
                return 0;
            }

            // First elements the same, recurse to sub-parts.
            return compare(p1Parts[1], p2Parts[1]);
        }
    };

    public static final String THEME_XML = "theme.xml";

    /**
     * Created on first instance() and kept for the process lifetime. reload() clears cached data
     * but keeps this object.
     */
    private static final Lazy<Theme> sInstance = Lazy.of(Theme::create);

    private static Integer mDpi = null;

    protected Colors mColors;
    protected Dimensions mDimensions;
    protected Drawables mDrawables;
    protected Forms mForms;
    protected Stylesheet mStylesheet;

    public static Log createLog(Class<?> cls) {
        return LOG.scopedFor(cls);
    }

    public interface OnDone {
        void onThemeDone();
    }

    public static synchronized int getDpi() {
        if (mDpi == null) {
            // Computed once and cached until reload().
            mDpi = computeDpi();
        }
        return mDpi;
    }

    @JNI
    public static String getResolution() {
        switch (getDpi()) {
            case MDPI:
                return "mdpi";
            case HDPI:
                return "hdpi";
            case XHDPI:
                return "xhdpi";
            case XXHDPI:
                return "xxhdpi";
        }
        // computeDpi only returns the four constants above, so this line is reached only if that
        // set changes.
        throw new IllegalStateException("Unsupported DPI: " + getDpi());
    }

    /**
     * @return the color for {@code resName}, or {@code null} if it could not be found
     */
    public static Integer getColor(String resName) {
        try {
            return Theme.instance().getColors().get(resName);
        } catch (Resources.NotFoundException ex) {
            LOG.error("Unable to get color: %s, %s", resName, ex);
            return null;
        }
    }

    private static int computeDpi() {
        int screenDensity = AndroidUtil.getResources().getConfiguration().densityDpi;

        // Rounds the density up to the nearest supported bucket. For example, 213 becomes HDPI
        // (240), and anything above 320, such as 560, becomes XXHDPI.
        if (screenDensity <= MDPI) {
            return MDPI;
        } else if (screenDensity <= HDPI) {
            return HDPI;
        } else if (screenDensity <= XHDPI) {
            return XHDPI;
        } else {
            return XXHDPI;
        }
    }

    /**
     * Like {@link Theme#getColor(String)}, falling back to {@link Colors.Standard#NONE}.
     */
    public static int getColorInt(String resName) {
        Integer color = Theme.getColor(resName);
        // A missing color maps to Colors.Standard.NONE rather than null, so callers can use the
        // int directly.
        return CollectionUtil.coalesce(color, Colors.Standard.NONE.value);
    }

    public static Drawable getDrawable(String resName) {
        try {
            return Theme.instance().getDrawables().get(resName);
        } catch (Resources.NotFoundException ex) {
            LOG.error("Unable to get drawable: %s, %s", resName, ex);
            return null;
        }
    }

    public static Drawable getDrawable(Json data) {
        try {
            return Theme.instance().getDrawables().get(data);
        } catch (Resources.NotFoundException ex) {
            LOG.error("Unable to get drawable: %s, %s", data, ex);
            return null;
        }
    }

    public static Json getForm(String resName) {
        try {
            return Theme.instance().getForms().get(resName);
        } catch (Resources.NotFoundException ex) {
            LOG.error("Unable to get form: %s, %s", resName, ex);
            return null;
        }
    }

    /**
     * Loads {@link String String} variant for given {@link Json Json} definition.
     *
     * @return The string variant or {@code null} if the {@code data} could not be resolved.
     */
    public static String getString(Json data) {
        try {
            return Strings.get(data);
        } catch (Resources.NotFoundException ex) {
            LOG.error("Unable to get string: %s, %s", data, ex);
            return null;
        }
    }

    /**
     * Loads {@link String} variant for given {@link String} definition. If the {@code data} does not begin with
     * an at sign, it is returned unchanged, otherwise the part after the at sign is loaded from the
     * {@link Resources}, i.e. {@code @my_resource_key}.
     *
     * @param data The string, or a resource identifier prefixed with an at sign
     * @return {@code null} if the {@code data} is {@code null} or empty.
     */
    @Deprecated
    public static String getString(String data) {
        try {
            return Strings.get(data);
        } catch (Resources.NotFoundException ex) {
            LOG.error("Unable to get string: %s, %s", data, ex);
            return null;
        }
    }

    /**
     * Tries to load the string from {@link Resources} for given {@code key} without the at sign.
     *
     * @param key Resource identifier, i.e. {@code my_resource_key}
     * @return The localized text from {@link Resources} for the {@code key}, or {@code null} if the {@code key}
     * is {@code null} or could not be loaded.
     */
    @Deprecated
    public static String getStringByKey(String key) {
        try {
            return Strings.getByKey(key);
        } catch (Resources.NotFoundException ex) {
            LOG.error("Unable to get string: %s, %s", key, ex);
            return null;
        }
    }

    /**
     * Locates given resource in the filesystem or assets and returns all variants of it.
     *
     * @param folder   Folder to look for the file
     * @param basename Base name of the file to look for
     * @return Variants found, or null if none.
     */
    public Variants find(File folder, String basename) {
        // Files in the theme directory on the filesystem take precedence. Assets are only searched
        // when the filesystem yields no variant at all.
        final File dir = ThemeUtil.getThemePath();
        if (dir.exists()) {
            Variants variants = findInFilesystem(ThemeVariant::new, dir, folder, basename);
            if (variants != null) {
                return variants;
            }
        }

        Variants result = new Variants();
        AssetService service = Embryo.getService(AssetService.class);
        try {
            for (String filename : service.list(folder.getPath())) {
                String[] splits = filename.split("\\.", 2);
                if (!splits[0].equals(basename)) {
                    continue;
                }

                // A name without a dot is treated as a directory holding variants of basename. A
                // name with an extension is the resource itself.
                if (splits.length == 1) {
                    // Directory
                    addVariants(result, service, folder, new File(basename));
                } else {
                    // A single file matches.
                    File local = new File(filename);
                    // With an empty folder, new File(folder, name) would resolve against the
                    // default parent and become "/name". That path is not a valid asset path, so
                    // the bare name is used instead.
                    if (TextUtils.isEmpty(folder.getPath())) {
                        result.put(new AssetVariant(local), local);
                    } else {
                        result.put(new AssetVariant(new File(folder, filename)), local);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Folder does not exist.
            return null;
        } catch (IOException e) {
            // Log, but nothing to do.
            LOG.error("Failed listing “%s” in assets: %s", folder, e);
        }

        return result.isEmpty() ? null : result;
    }

    private void addVariants(Variants result, AssetService service, File assets, File file) {
        // An empty assets folder would make new File(assets, ...) resolve to "/file".
        File folder = TextUtils.isEmpty(assets.getPath()) ? file : new File(assets, file.getPath());
        try {
            for (String filename : service.list(folder.getPath())) {
                if (filename.indexOf('.') == -1) {
                    // Folder, add variants from there.
                    addVariants(result, service, assets, new File(file, filename));
                } else {
                    // File. Resolve variants against this file's path.
                    result.put(new AssetVariant(new File(folder, filename)), new File(file, filename));
                }
            }
        } catch (IOException e) {
            LOG.error("Failed listing “%s” in assets: %s", folder, e);
        }
    }

    /**
     * The constructor decides the Variant type. find() passes ThemeVariant for files on disk.
     */
    protected Variants findInFilesystem(VariantConstructor constructor, File rootDir, File subDir, String basename) {
        File folder = new File(rootDir, subDir.getPath());
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }

        Variants result = new Variants();
        for (File f : files) {
            String filename = f.getName();
            String[] splits = filename.split("\\.", 2);
            if (!splits[0].equals(basename)) {
                continue;
            }

            if (splits.length == 1) {
                // Directory
                addVariantsInFilesystem(result, constructor, folder, subDir, new File(basename));
            } else {
                result.put(constructor.construct(new File(subDir, filename)), new File(filename));
            }
        }
        return !result.isEmpty() ? result : null;
    }

    /**
     * Walks single folder and returns all entries in there, ignoring extension.
     *
     * @param rootDir The root directory to look into
     * @param subDir  The sub-directory with the rootDir in which the search is performed
     * @return Set of file names
     */
    public Set<String> getListOfFiles(File rootDir, File subDir) {
        HashSet<String> result = new HashSet<>();

        // Get all files from assets.
        AssetManager assets = AndroidUtil.getResources().getAssets();
        try {
            String[] paths = assets.list(subDir.getPath());
            if (paths != null) {
                for (String path : paths) {
                    // Everything from the first dot on is cut off, so "icon.hdpi.png" and
                    // "icon.png" both give "icon". The set merges assets and the filesystem
                    // without duplicates.
                    result.add(path.split("\\.")[0]);   // Ignore extension.
                }
            }
        } catch (IOException e) {
            LOG.error("Failed listing “%s” in assets: %s", subDir, e);
        }

        // Get all files from the filesystem.
        File dir = new File(rootDir, subDir.getPath());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                result.add(f.getName().split("\\.")[0]);    // Ignore extension.
            }
        }

        return result;
    }

    /**
     * Walks single folder and returns all entries in there, including extension.
     *
     * @param rootDir The root directory to look into
     * @param subDir  The sub-directory with the rootDir in which the search is performed
     * @return Set of file names
     */
    public Set<String> getListOfFilesWithExt(File rootDir, File subDir) {
        HashSet<String> result = new HashSet<>();

        // Get all files from assets.
        AssetManager assets = AndroidUtil.getResources().getAssets();
        try {
            String[] paths = assets.list(subDir.getPath());
            if (paths != null) {
                Collections.addAll(result, paths);
            }
        } catch (IOException e) {
            LOG.error("Failed listing “%s” in assets: %s", subDir, e);
        }

        // Get all files from the filesystem.
        File dir = new File(rootDir, subDir.getPath());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                result.add(f.getName());
            }
        }

        return result;
    }

    private void addVariantsInFilesystem(Variants result, VariantConstructor constructor, File assets, File root, File file) {
        File folder = new File(assets, file.getPath());
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }

        for (File f : files) {
            // Skip hidden files.
            if (f.getName().charAt(0) == '.') {
                continue;
            }

            File f2 = new File(file, f.getName());
            // An entry without a dot is treated as a folder. An extensionless file is recursed
            // into as well, but listFiles returns null for it, so it is skipped.
            if (f.getName().indexOf('.') == -1) {
                // Folder, add variants from there.
                addVariantsInFilesystem(result, constructor, assets, root, f2);
            } else {
                // File. Resolve variants against this file's path.
                result.put(constructor.construct(new File(root, f2.getPath())), f2);
            }
        }
    }

    @FunctionalInterface
    protected interface VariantConstructor {
        Variant construct(File localized);
    }

    public final InputStream open(String resName, String fmt) {
        return open(null, resName, new String[]{fmt});
    }

    public final InputStream open(String resName, String[] fmts) {
        return open(null, resName, fmts);
    }

    public final InputStream open(File folder, String resName, String fmt) {
        return open(folder, resName, new String[]{fmt});
    }

    public final InputStream open(File folder, String resName, String[] fmts) {
        Variant variant = getVariant(folder, resName, fmts);
        return variant != null ? variant.open() : null;
    }

    public final AssetFileDescriptor openFd(File folder, String resName, String[] fmts) {
        Variant variant = getVariant(folder, resName, fmts);
        return variant != null ? variant.openFd() : null;
    }

    private Variant getVariant(File folder, String resName, String[] fmts) {
        // A null folder means the theme root. An empty File path lists the top level of the
        // assets.
        if (folder == null) {
            folder = new File("");
        }

        Variants variants = find(folder, resName);
        if (variants == null) {
            // No variants at all.
            return null;
        }

        // Only the entry with an empty key set is the default variant. The first one found decides
        // the result: if its format is not in fmts, the result is null, even when another variant
        // would match.
        for (Map.Entry<Set<String>, Variant> entry : variants.entrySet()) {
            if (entry.getKey().isEmpty()) {
                Variant variant = entry.getValue();
                for (String fmt : fmts) {
                    if (variant.getFormat().equals(fmt)) {
                        return variant;
                    }
                }

                LOG.error("Unsupported format “%s”: %s/%s", variant.getFormat(), folder, resName);
                return null;
            }
        }

        LOG.error("Multiple variants but none default: %s/%s", folder, resName);
        return null;
    }

    private static Theme create() {
        // The meta-data value is a simple class name in this package. For example, "MyTheme" is
        // inflated as "cz.dorvezo.theme.MyTheme". The base Theme is used when the value is absent
        // or inflation fails.
        String name = Embryo.getStartupHandler().getMetaDataHolder().getApplicationMetaData().getString(META_THEME);
        if (name == null) {
            LOG.fail("No “%s” meta-data in manifest, using theme class “%s”", META_THEME, "Theme");
            return new Theme();
        }

        Theme result = new Inflater<Theme>().inflate(AndroidUtil.getContext(), Theme.class.getPackage().getName() + "." + name);
        if (result == null) {
            LOG.fail("Failed to inflate theme class “%s”, falling back to “%s”", name, "Theme");
            return new Theme();
        }

        LOG.debug("Loaded theme: %s", name);
        return result;
    }

    public static Theme instance() {
        return sInstance.get();
    }

    public synchronized Colors getColors() {
        // Any null field triggers a full load(), which rebuilds all five members at once.
        // Synchronization keeps that rebuild from interleaving with another getter.
        if (mColors == null) {
            load();
        }
        return mColors;
    }

    public synchronized Drawables getDrawables() {
        if (mDrawables == null) {
            load();
        }
        return mDrawables;
    }

    public synchronized Dimensions getDimensions() {
        if (mDimensions == null) {
            load();
        }
        return mDimensions;
    }

    public synchronized Forms getForms() {
        if (mForms == null) {
            load();
        }
        return mForms;
    }

    public synchronized Stylesheet getStylesheet() {
        if (mStylesheet == null) {
            load();
        }
        return mStylesheet;
    }

    protected synchronized void load() {
        LOG.info("Loading themes");
        AutoCloseableList autoclose = new AutoCloseableList();

        // Every loaded dict is registered in autoclose and released right after its consumer's
        // constructor returns. Colors, Dimensions and Stylesheet must take what they need during
        // construction.
        mColors = new Colors(loadDicts(autoclose, "colors"));
        autoclose.close();

        mDimensions = new Dimensions(loadDicts(autoclose, "dimens"));
        autoclose.close();

        mDrawables = new Drawables();
        mForms = new Forms();

        mStylesheet = new Stylesheet(loadArrays(autoclose, "style"));
        autoclose.close();

        // theme.xml colors are injected after the JSON colors, so they are applied last. A missing
        // theme.xml only logs, and the JSON colors stay in place.
        try (Xml xml = ThemeUtil.getThemeXml()) {
            if (xml == null) {
                LOG.error("Failed to load “%s”", THEME_XML);
            } else {
                mColors.inject(readXmlColors(xml));
            }
        }

    }

    public synchronized void reload() {
        LOG.info("Invalidating themes");
        // Clearing the fields makes the next getter or apply() reload everything. The DPI is also
        // recomputed, in case the density changed.
        synchronized (Theme.class) {
            mDpi = null;
        }
        mColors = null;
        mDimensions = null;
        mDrawables = null;
        mForms = null;
        mStylesheet = null;

        AndroidUtil.stringsLoader.reset();
    }

    private List<Json.Array> loadArrays(AutoCloseableList autoclose, String subdir) {
        LinkedList<Json.Array> result = new LinkedList<>();

        TreeSet<String> files = new TreeSet<>(PATH_COMPARATOR);
        // The top-level "<subdir>.json" is always queued, even when it does not exist. Its
        // FileNotFoundException is ignored below.
        files.add(subdir + ".json");
        gatherFiles(files, subdir);

        for (String filename : files) {
            try (InputStream is = AndroidUtil.getResources().getAssets().open(filename)) {
                Json data = autoclose.add(Json.parse(is));
                if (data == null) {
                    LOG.warning("Failed to parse “%s”", filename);
                } else if (data.isArray()) {
                    result.add(data.asArray());
                } else {
                    // Single element.
                    Json.Array array = autoclose.add(new Json.Array());
                    array.add(data);
                    result.add(array);
                }
            } catch (FileNotFoundException e) {
                // Ignore.
            } catch (IOException e) {
                LOG.warning("Failed to read “%s”: %s", filename, e);
            }
        }

        return result;
    }

    private List<Json.Dict> loadDicts(AutoCloseableList autoclose, String subdir) {
        LinkedList<Json.Dict> result = new LinkedList<>();

        TreeSet<String> files = new TreeSet<>(PATH_COMPARATOR);
        files.add(subdir + ".json");
        gatherFiles(files, subdir);

        for (String filename : files) {
            try (InputStream is = AndroidUtil.getResources().getAssets().open(filename)) {
                Json.Dict dict = Json.Dict.parse(is);
                // Unparsable files are skipped with a warning, and the remaining files still load.
                if (dict == null) {
                    LOG.warning("Failed to parse “%s”", filename);
                } else {
                    result.add(autoclose.add(dict));
                }
            } catch (FileNotFoundException e) {
                // Ignore.
            } catch (IOException e) {
                LOG.warning("Failed to read “%s”: %s", filename, e);
            }
        }

        return result;
    }

    private void gatherFiles(Set<String> result, String subdir) {
        try {
            String[] children = AndroidUtil.getResources().getAssets().list(subdir);
            // Any child not ending in ".json" is treated as a subfolder and listed recursively. A
            // missing folder is silently skipped.
            for (String child : children) {
                String path = subdir + "/" + child;
                if (path.endsWith(".json")) {
                    result.add(path);
                } else {
                    gatherFiles(result, path);
                }
            }
        } catch (FileNotFoundException ex) {
            // Pass thru.
        } catch (IOException e) {
            LOG.error("Failed to list assets in “%s”: %s", subdir, e);
        }
    }

    public synchronized void apply(View root) {
        if (null == mStylesheet) {
            load();
        }
        mStylesheet.apply(root);

        // Callbacks run once, on the first apply() after registration, and are then cleared. A
        // callback must not add to onDone while this loop iterates the HashSet.
        for (OnDone cb : onDone) {
            cb.onThemeDone();
        }
        onDone.clear();
    }

    protected Json.Dict readXmlColors(Xml xml) {
        Json.Dict result = new Json.Dict();

        Xml subxml = xml.getChild("colors");
        if (null == subxml) {
            // Colors optional. Return empty dict for easier processing.
            return result;
        }

        for (Xml child : subxml.getChildren()) {
            if (child.getName().equals("color")) {
                String name = child.getAttribute("name");
                String value = child.getAttribute("value");
                // Only <color> elements with both name and value are kept. Other elements are
                // ignored silently, while incomplete colors are logged.
                if (name != null && value != null) {
                    result.put(name, value);
                } else {
                    LOG.error("Color without name or value");
                }
            }
        }

        return result;
    }

    public void logException(String format, Object... args) {
        LOG.error(format, args);
    }
}
