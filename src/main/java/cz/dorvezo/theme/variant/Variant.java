package cz.dorvezo.theme.variant;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.InputStream;

/**
 * One file of a theme resource: for example the hdpi image of an icon, or a ringtone.
 */
public abstract class Variant {
    protected final File mPath;

    protected Variant(File path) {
        mPath = path;
    }

    /**
     * @return the file extension without the dot, e.g. "mp3"; empty if the name has none
     */
    public String getFormat() {
        String name = mPath.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * @return a new stream of the file's data, or null if it cannot be opened
     */
    public abstract InputStream open();

    /**
     * @return a descriptor of the file's data, or null if it cannot be opened
     */
    public abstract AssetFileDescriptor openFd();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mPath + "}";
    }
}
