package cz.dorvezo.theme;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.jni.PathsNative;
import cz.dorvezo.ringtone.RingtoneHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The downloaded (cloud) theme: where it lives, installing and applying it.
 */
public class ThemeUtil {
    private static final Log LOG = new Log(ThemeUtil.class);

    public static final String THEME_DIR = "cloudtheme";

    /**
     * @return the folder of the downloaded theme; it does not exist while no theme is installed
     */
    public static File getThemePath() {
        return new File(PathsNative.data(), THEME_DIR);
    }

    /**
     * @return the theme's {@value Theme#THEME_XML}, from the downloaded theme or else from the
     * assets, or null if there is none or it cannot be parsed
     */
    public static Xml getThemeXml() {
        File file = new File(getThemePath(), Theme.THEME_XML);
        if (file.isFile()) {
            try (InputStream is = new FileInputStream(file)) {
                Xml xml = Xml.parse(is);
                if (xml != null) {
                    return xml;
                }
                LOG.error("Failed to parse “%s”", file);
            } catch (IOException e) {
                LOG.error("Failed to read “%s”: %s", file, e);
            }
        }
        try (InputStream is = AndroidUtil.getResources().getAssets().open(Theme.THEME_XML)) {
            return Xml.parse(is);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            LOG.error("Failed to read asset “%s”: %s", Theme.THEME_XML, e);
            return null;
        }
    }

    /**
     * Installs a theme: replaces the theme folder with the content of the archive (a zip file, or
     * a folder holding the already extracted files). The new theme is used after {@link #apply()}.
     *
     * @return true if the theme was installed
     */
    public static synchronized boolean extract(File archive) {
        if (archive == null || !archive.exists()) {
            LOG.error("Theme archive missing: %s", archive);
            return false;
        }
        File target = getThemePath();
        File temp = new File(target.getParentFile(), THEME_DIR + ".new");
        deleteRecursively(temp);
        if (!temp.mkdirs()) {
            LOG.error("Failed to create “%s”", temp);
            return false;
        }

        boolean ok = archive.isDirectory() ? copyTree(archive, temp) : unzip(archive, temp);
        if (!ok) {
            deleteRecursively(temp);
            return false;
        }

        deleteRecursively(target);
        if (!temp.renameTo(target)) {
            LOG.error("Failed to move “%s” to “%s”", temp, target);
            deleteRecursively(temp);
            return false;
        }
        LOG.info("Theme installed into %s", target);
        return true;
    }

    /**
     * Makes the installed theme current: the cached theme data and ringtone lists are dropped and
     * read again on their next use.
     */
    public static void apply() {
        Theme.instance().reload();
        RingtoneHandler.reload();
    }

    private static boolean unzip(File archive, File dir) {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(archive))) {
            String root = dir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Entries must stay inside the theme folder.
                if (!out.getCanonicalPath().startsWith(root)) {
                    LOG.error("Theme archive entry outside the theme: %s", entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zis, os);
                }
            }
            return true;
        } catch (IOException e) {
            LOG.error("Failed to extract theme “%s”: %s", archive, e);
            return false;
        }
    }

    private static boolean copyTree(File from, File to) {
        File[] files = from.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            File out = new File(to, f.getName());
            if (f.isDirectory()) {
                if (!out.mkdirs() || !copyTree(f, out)) {
                    return false;
                }
            } else {
                try (InputStream is = new FileInputStream(f); OutputStream os = new FileOutputStream(out)) {
                    copy(is, os);
                } catch (IOException e) {
                    LOG.error("Failed to copy “%s”: %s", f, e);
                    return false;
                }
            }
        }
        return true;
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) > 0) {
            os.write(buffer, 0, n);
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            LOG.warning("Failed to delete %s", file);
        }
    }
}
