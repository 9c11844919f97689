package cz.dorvezo.softphone.message.mvxview;

import android.view.View;

/**
 * The voice message recorder: a record/stop button and the recording state.
 */
public interface VoiceRecorderMvx {

    /**
     * User actions on the recorder.
     */
    interface Listener {
        void onRecordClicked();
    }

    View getRootView();

    void showRecording(boolean recording);

    void registerListener(Listener listener);

    void unregisterListener(Listener listener);
}
