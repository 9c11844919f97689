/*
 * Resolves a path relative to the downloaded theme folder and opens that file as a stream or as a
 * read-only descriptor, logging and returning null when opening fails. The folder is looked up on
 * every call, so nothing about the file is cached.
 */
package cz.dorvezo.theme.variant;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import cz.dorvezo.ali.Log;
import cz.dorvezo.theme.ThemeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A variant in the downloaded theme folder ({@link ThemeUtil#getThemePath()}).
 */
public class ThemeVariant extends Variant {
    private static final Log LOG = new Log(ThemeVariant.class);

    /**
     * @param relativePath path of the file relative to the theme folder
     */
    public ThemeVariant(File relativePath) {
        super(relativePath);
    }

    /**
     * @return the file on disk
     */
    public File getFile() {
        return new File(ThemeUtil.getThemePath(), mPath.getPath());
    }

    @Override
    public InputStream open() {
        try {
            return new FileInputStream(getFile());
        } catch (IOException e) {
            LOG.error("Failed to open theme file “%s”: %s", mPath, e);
            return null;
        }
    }

    @Override
    public AssetFileDescriptor openFd() {
        File file = getFile();
        try {
            // A missing file makes open throw FileNotFoundException, an IOException, so the catch
            // below returns null.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // The descriptor covers the whole file, from offset 0 for file.length() bytes.
            return new AssetFileDescriptor(pfd, 0, file.length());
        } catch (IOException e) {
            LOG.error("Failed to open theme file descriptor “%s”: %s", mPath, e);
            return null;
        }
    }
}
