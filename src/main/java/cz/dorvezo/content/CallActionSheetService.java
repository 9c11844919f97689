package cz.dorvezo.content;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;

/**
 * Holds the one pending action sheet: an event whose handling needs the user to pick an action
 * (see {@link CallActionSheetConfigDialogActivity}).
 */
public class CallActionSheetService {

    private CallActionSheetConfig mCurrent;

    /**
     * The pending action sheet, or null.
     */
    @Nullable
    public synchronized CallActionSheetConfig getCurrentActionSheetConfig() {
        return mCurrent;
    }

    /**
     * Sets the pending action sheet; null clears it.
     */
    public synchronized void setCurrentActionSheetConfig(@Nullable CallActionSheetConfig config) {
        mCurrent = config;
    }
}
