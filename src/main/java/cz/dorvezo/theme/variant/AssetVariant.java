package cz.dorvezo.theme.variant;

import android.content.res.AssetFileDescriptor;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A variant bundled in the application's assets.
 */
public class AssetVariant extends Variant {
    private static final Log LOG = new Log(AssetVariant.class);

    /**
     * @param assetPath path of the file inside the assets, e.g. "ringtones/classic.mp3"
     */
    public AssetVariant(File assetPath) {
        super(assetPath);
    }

    @Override
    public InputStream open() {
        try {
            return AndroidUtil.getResources().getAssets().open(mPath.getPath());
        } catch (IOException e) {
            LOG.error("Failed to open asset “%s”: %s", mPath, e);
            return null;
        }
    }

    @Override
    public AssetFileDescriptor openFd() {
        try {
            return AndroidUtil.getResources().getAssets().openFd(mPath.getPath());
        } catch (IOException e) {
            // Compressed assets have no descriptor.
            LOG.error("Failed to open asset descriptor “%s”: %s", mPath, e);
            return null;
        }
    }
}
