package cz.dorvezo.util;

import androidx.annotation.NonNull;

/**
 * An activity that offers a {@link FileChooser}, e.g. to web views it hosts.
 */
public interface FileChooserOwner {
    /**
     * The file chooser registered by this activity.
     */
    @NonNull
    FileChooser getFileChooser();
}
