package cz.dorvezo.softphone.message.mvxview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.ali.Log;
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.gui.softphone.R;

import java.io.File;

/**
 * Records a voice message with the microphone into an AAC file (.m4a) in the app's cache. When a
 * recording stops its file URI goes to {@link Listener#onRecordingComplete(Uri)}. Asks for the
 * microphone permission when it is missing. The recording stops when the activity is destroyed.
 */
public class VoiceRecorderPresenter extends BaseObservablePresenterMvx<VoiceRecorderPresenter.Listener> {

    private static final Log LOG = new Log(VoiceRecorderPresenter.class);

    /**
     * Told about finished recordings.
     */
    public interface Listener {
        /**
         * @param recordingUri the recorded file, or null when recording failed
         */
        void onRecordingComplete(Uri recordingUri);
    }

    private final MessageDetailActivity mActivity;
    private final MutableLiveData<Boolean> mIsRecording = new MutableLiveData<>(false);
    private MediaRecorder mRecorder;
    private File mOutput;

    public VoiceRecorderPresenter(@NonNull MessageDetailActivity activity) {
        super(activity);
        mActivity = activity;
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && isVoiceRecording()) {
                stopVoiceRecording();
            }
        });
    }

    public LiveData<Boolean> getIsVoiceRecording() {
        return mIsRecording;
    }

    public boolean isVoiceRecording() {
        return Boolean.TRUE.equals(mIsRecording.getValue());
    }

    /**
     * Starts recording (asks for the microphone permission first when needed).
     */
    public void startVoiceRecording() {
        if (isVoiceRecording()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }
        File dir = new File(mActivity.getCacheDir(), "voice");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LOG.error("Cannot create %s", dir);
        }
        mOutput = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder recorder = new MediaRecorder();
        try {
            // Created up front so the file exists even when the recorder writes nothing.
            if (!mOutput.exists() && !mOutput.createNewFile()) {
                LOG.warning("Cannot create %s", mOutput);
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(mOutput.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            LOG.error("Cannot start recording: %s", e);
            recorder.release();
            ToastUtil.longToast(R.string.voice_record_failed);
            return;
        }
        mRecorder = recorder;
        mIsRecording.setValue(true);
    }

    /**
     * Stops recording and hands the file on.
     */
    public void stopVoiceRecording() {
        if (!isVoiceRecording()) {
            return;
        }
        Uri result = null;
        try {
            mRecorder.stop();
            result = Uri.fromFile(mOutput);
        } catch (RuntimeException e) {
            LOG.error("Stopping recording failed: %s", e);
        } finally {
            mRecorder.release();
            mRecorder = null;
        }
        mIsRecording.setValue(false);
        for (Listener listener : getListeners()) {
            listener.onRecordingComplete(result);
        }
    }
}
