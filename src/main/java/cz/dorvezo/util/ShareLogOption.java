package cz.dorvezo.util;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * A way of handing on a device log that {@code shareDeviceLog} wrote: sending it
 * as a report ({@link ReportLog}) or letting the user keep or send it ({@link SaveLog}).
 */
public interface ShareLogOption {
    /**
     * Hands on the log.
     *
     * @param logFile The file holding the log.
     * @param logText The same log as text.
     * @return true when the log was handed on or that has started.
     */
    boolean share(@NonNull File logFile, @NonNull String logText);
}
