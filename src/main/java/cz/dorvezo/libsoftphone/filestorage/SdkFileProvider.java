package cz.dorvezo.libsoftphone.filestorage;

import androidx.core.content.FileProvider;

/**
 * The file provider behind the content URIs of {@link FileStorageManager} (authority
 * {@code <package>.sdk.files}, paths in {@code res/xml/sdk_file_paths.xml}). A class of its own so
 * it cannot clash with another FileProvider of the app.
 */
public class SdkFileProvider extends FileProvider {
}
