package cz.dorvezo.libsoftphone.support.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's bundled assets.
 */
public interface AssetService {
    /**
     * Names of the entries in the asset folder (empty or null when there are none).
     *
     * @throws IOException when the folder cannot be read
     */
    @Nullable
    String[] list(@NonNull String path) throws IOException;

    /**
     * Opens an asset; the caller closes the stream.
     *
     * @throws IOException (FileNotFoundException) when there is no such asset
     */
    @NonNull
    InputStream open(@NonNull String path) throws IOException;
}
