/*
 * Puts a record/stop button and a status text into the given container, passes each button click
 * to every registered listener, and switches both texts between the recording and idle labels when
 * showRecording is called. The root starts hidden, and nothing here makes it visible again.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.gui.softphone.R;

/**
 * The recorder view, inflated from {@code voice_recorder_view} into its container.
 */
public class VoiceRecorderMvxImpl extends BaseObservableViewMvx<VoiceRecorderMvx.Listener> implements VoiceRecorderMvx {

    private final Button mRecordButton;
    private final TextView mStatus;

    public VoiceRecorderMvxImpl(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        setRootView(inflater.inflate(R.layout.voice_recorder_view, container, false));
        container.addView(getRootView());
        mRecordButton = findViewById(R.id.voice_record_button);
        mStatus = findViewById(R.id.voice_record_status);
        // The button does not change its own label; showRecording has to be called for that.
        mRecordButton.setOnClickListener(v -> {
            for (Listener l : getListeners()) l.onRecordClicked();
        });
        getRootView().setVisibility(View.GONE);
        // Sets the idle labels, so the button starts out as a start button.
        showRecording(false);
    }

    @Override
    public void showRecording(boolean recording) {
        mRecordButton.setText(recording ? R.string.voice_record_stop : R.string.voice_record_start);
        mStatus.setText(recording ? R.string.voice_recording : R.string.voice_record_hint);
    }
}
