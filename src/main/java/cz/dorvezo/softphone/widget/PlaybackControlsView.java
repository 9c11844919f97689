/*
 * Shows play/pause, a seek bar, elapsed and remaining time, and an options menu for one recording
 * file, driving the shared RecordingPlayer service. A click on play starts the player, seeks to
 * the remembered position and starts a 200 ms tick (updatePlayerSlider) that advances the bar and
 * re-posts itself while the player runs. The player reports a stop through onStop, which cancels
 * the tick and either keeps or clears the position. Positions are kept per file in the static
 * sSeekPositions map, so they are shared by every instance. Call setRecording and
 * setPlayerProgress to bind a file and restore its position, and setOnMenuListener before the menu
 * is opened.
 */
package cz.dorvezo.softphone.widget;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.filestorage.MigrationAwareFileStorageManager;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.MenuInflaterWrapper;
import cz.dorvezo.util.DateTimeFormatter;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaybackControlsView extends RelativeLayout implements RecordingPlayer.OnStop {
    private static final Log LOG = new Log(PlaybackControlsView.class);
    private final Context mContext;
    /**
     * Tick interval of the slider, and also the amount by which progress advances on each tick.
     */
    public  static final int         DELAY_IN_MILLIS = 200;
    private final        ImageView   mPlayButton;
    private final        SeekBar     mPlayerSeekBar;
    private final        TextView    mPlayBackTime;
    private final        TextView    mPlayBackgDuration;
    private final        ImageView   mMoreIcon;
    /**
     * File bound by setRecording; null until then, which makes isPlaying false and makes the play
     * click show the failure toast.
     */
    private              File        mRecording;
    // used to save the seek position for each recording
    public static final  Map<File,
            Integer> sSeekPositions = new HashMap<>();
    /**
     * Set only after the player accepted the file; while false the seek bar swallows touches and
     * the finally block in the play click treats the attempt as failed.
     */
    private              boolean     mStartPlaying;
    /**
     * Position in milliseconds, in the same units as the seek bar progress and mDuration.
     */
    private              int         mCurrentProgress;
    private              OnMenuListener mOnMenuListener;
    /**
     * Length in milliseconds used as the seek bar max and for the remaining-time label;
     * onStopPlayer resets it to 0.
     */
    private              int         mDuration;
    /**
     * Color chosen in setControlsColor, kept so a newly set play/pause drawable can be tinted
     * again.
     */
    private              int         mSeekbarColor;
    /**
     * When false the play button ignores clicks and no duration is read.
     */
    private              boolean     mDownloaded;
    private final RecordingPlayer    mRecordingPlayer;
    /**
     * A single Runnable instance, so that removeCallbacks in onStopPlayer can cancel exactly the
     * tick that postDelayed queued.
     */
    Runnable mPlayerRunnable = this::updatePlayerSlider;

    public PlaybackControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.playback_controls, this);
        mPlayerSeekBar = findViewById(R.id.seek_playback);
        mPlayButton = findViewById(R.id.button_play_recording);
        mPlayBackTime = findViewById(R.id.playback_time);
        mPlayBackgDuration = findViewById(R.id.playback_duration);
        mMoreIcon = findViewById(R.id.ic_more);
        // The player is one service obtained from Embryo, so every instance on screen drives the
        // same player.
        mRecordingPlayer = Embryo.getService(RecordingPlayer.class);

        mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(context, 0L));
        mPlayBackTime.setText(DateTimeFormatter.formatDuration(context, 0L));

        mPlayButton.setOnClickListener(v -> {
            // Recordings that are not downloaded cannot be played, so the click does nothing.
            if (!mDownloaded)
                return;
            if (!isPlaying()) {
                if (mRecording == null || !mRecording.exists()) {
                    ToastUtil.longToast(R.string.history_recording_play_failed);
                    return;
                }
                // Playback is refused while a call recording is in progress.
                if (Instance.Recording.isRecording()) {
                    ToastUtil.longToast(R.string.history_recording_cannot_play);
                    return;
                }
                try {
                    if (mRecordingPlayer.start(mRecording, this)) {
                        mStartPlaying = true;
                        // Resumes from the position restored by setPlayerProgress or left by an
                        // earlier pause; 0 plays from the start.
                        mRecordingPlayer.seek(mCurrentProgress);
                        mPlayButton.setImageResource(R.drawable.ic_pause_circle_fill_48px);
                        // setImageResource replaced the drawable, so it has to be tinted again
                        // with the stored color.
                        setPlayButtonColor();
                        // The duration is read again here because setRecording may have got 0 for
                        // a file that was not downloaded then.
                        mDuration = getRecordingDuration(mRecording, true);
                        mPlayerSeekBar.setMax(mDuration);
                        mPlayBackgDuration.setVisibility(VISIBLE);
                        mPlayBackTime.setVisibility(VISIBLE);
                        mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(context, mDuration / 1000));
                        updatePlayerSlider();
                    }
                } catch (Exception e) {
                    LOG.error("Playback failed: %s", e);
                } finally {
                    // Reached both when start returned false and when it threw; the toast names
                    // migration as the cause if a storage migration is running, and
                    // onStopPlayer(false) resets the controls and the saved position.
                    if (!mStartPlaying) {
                        ToastUtil.longToast(MigrationAwareFileStorageManager.getInstance().isMigrationInProgress() ?
                                R.string.history_recording_cannot_play_migration :
                                R.string.history_recording_play_failed);
                        onStopPlayer(false);
                    }
                }
            } else {
                // A click while playing stops the player with true, whereas disabling the view and
                // deleting the recording pass false.
                mRecordingPlayer.stop(true);
            }
        });

        // Returning true consumes the touch, so the bar can be dragged only while playback has
        // started.
        mPlayerSeekBar.setOnTouchListener((v, event) -> !mStartPlaying);

        mPlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic changes from setProgress also come through here, keeping
                // mCurrentProgress in step with the bar.
                mCurrentProgress = progress;
                // The player is sought only for user drags during playback; a drag otherwise just
                // moves the stored position for the next start.
                if (mRecordingPlayer.isPlaying() && fromUser) {
                    mRecordingPlayer.seek(mCurrentProgress);
                }
                if (fromUser) {
                    mPlayBackTime.setText(DateTimeFormatter.formatDuration(context, mCurrentProgress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mMoreIcon.setOnClickListener(this::showMoreOptions);

        init(attrs);
    }

    /**
     * Reads the hideMoreIcon XML attribute (default false) to show or hide the options icon, then
     * syncs the controls with the view's enabled state.
     */
    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PlaybackControlsView);
        boolean hideMoreIcon = a.getBoolean(R.styleable.PlaybackControlsView_hideMoreIcon, false);
        mMoreIcon.setVisibility(hideMoreIcon ? GONE : VISIBLE);
        a.recycle();

        enableControls(isEnabled());
    }

    /**
     * Disabling the view stops a running playback without keeping its position before the controls
     * are disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled && isPlaying()) {
            mRecordingPlayer.stop(false);
        }
        enableControls(enabled);
    }

    private void enableControls(boolean enabled) {
        mPlayButton.setClickable(enabled);
        mPlayButton.setEnabled(enabled);
        mMoreIcon.setClickable(enabled);
        mMoreIcon.setEnabled(enabled);
        mPlayerSeekBar.setEnabled(enabled);
    }

    /**
     * Playing only counts when the player is busy with this view's file, not with a recording
     * shown elsewhere.
     */
    private boolean isPlaying() {
        return (mRecording != null && mRecordingPlayer != null && mRecordingPlayer.isPlaying(mRecording));
    }

    /**
     * Restores the position saved for the current file, or 0 if none; for example a saved 45000
     * sets the bar to 45000 and the label to 45 seconds.
     */
    public void setPlayerProgress() {
        mCurrentProgress = sSeekPositions.getOrDefault(mRecording, 0);
        mPlayerSeekBar.setProgress(mCurrentProgress);
        mPlayBackTime.setText(DateTimeFormatter.formatDuration(mContext, mCurrentProgress / 1000));
    }

    /**
     * Builds the options popup; mOnMenuListener must be set, as it is queried for protection state
     * before the menu is shown.
     */
    private void showMoreOptions(View v) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        //MenuInflaterWrapper is used to resolve the menu with the theme
        MenuInflaterWrapper menuInflater = new MenuInflaterWrapper(getContext(), popupMenu.getMenuInflater());
        menuInflater.inflate(R.menu.recording_menu, popupMenu.getMenu());
        // A protected recording offers to re-enable auto-delete, and an unprotected one offers to
        // prevent it.
        final MenuItem item = popupMenu.getMenu().findItem(R.id.protect_recording);
        if (item != null) {
            item.setTitle(mOnMenuListener.isRecordingProtected() ?
                    R.string.enable_auto_delete :
                    R.string.prevent_auto_delete);
        }
        // Protected recordings cannot be deleted from this menu.
        if (mOnMenuListener.isRecordingProtected()) {
            popupMenu.getMenu().removeItem(R.id.delete_recording);
        }

        ViewUtil.API.applyFontToMenu(popupMenu.getMenu(), true);
        popupMenu.show();
        // The listener is set after show(); this still works because item clicks arrive only
        // later, and every click is reported as handled.
        popupMenu.setOnMenuItemClickListener(clickedItem -> {
            if (clickedItem.getItemId() == R.id.delete_recording) {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_recording)
                        .setMessage(R.string.history_recording_delete_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.delete, (dialogInterface, which) -> {
                            // Any playback is stopped without keeping the position before the
                            // listener deletes the file.
                            if (mRecordingPlayer.isPlaying()) {
                                mRecordingPlayer.stop(false);
                            }
                            mOnMenuListener.onDeleteRecording();
                        })
                        .create();

                ViewUtil.setDialogShowListener(dialog);
                dialog.show();
            } else if (clickedItem.getItemId() == R.id.share_recording) {
                // Shares the file as a stream with its MIME type and a read grant, filling in the
                // last used email address as recipient.
                Intent intent = new Intent(Intent.ACTION_SEND);

                final Uri recordingURI = MigrationAwareFileStorageManager.getInstance().getUri(mRecording);
                intent.setType(MediaUtils.getMimeType(mRecording));
                intent.putExtra(Intent.EXTRA_STREAM, recordingURI);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{GuiContext.instance().lastEmailAddress.get()});
                // Read access goes only to the target picked from the chooser, through the clip
                // data and the intent flag.
                intent.setClipData(ClipData.newRawUri("", recordingURI));

                getContext().startActivity(Intent.createChooser(intent,
                        getContext().getString(R.string.share_via)));
            } else if (clickedItem.getItemId() == R.id.protect_recording) {
                mOnMenuListener.onProtectionChange();
            }
            return true;
        });
    }

    /**
     * Stores the color and resets both icons before tinting, so the tint is applied to the
     * drawables actually shown, including the current play/pause state.
     */
    public void setControlsColor(int color) {
        mSeekbarColor = color;
        mMoreIcon.setImageResource(R.drawable.ic_more_black_24dp);
        mPlayButton.setImageResource(isPlaying() ?
                R.drawable.ic_pause_circle_fill_48px :
                R.drawable.ic_play_circle_fill_48px);
        DrawableUtil.setDrawableColor(mMoreIcon.getDrawable(), color);
        DrawableUtil.setDrawableColor(mPlayButton.getDrawable(), color);
        DrawableUtil.setDrawableColor(mPlayerSeekBar.getProgressDrawable(), color);
        DrawableUtil.setDrawableColor(mPlayerSeekBar.getThumb(), color);
    }

    private void setPlayButtonColor() {
        DrawableUtil.setDrawableColor(mPlayButton.getDrawable(), mSeekbarColor);
    }

    /**
     * Called through onStop when the player stops; with keepPosition the bar and saved position
     * stay for a later resume, otherwise they go back to 0 and the label shows the full length
     * again.
     */
    public void onStopPlayer(boolean keepPosition) {
        // Cancels the pending tick so the bar stops advancing.
        AndroidUtil.handler.removeCallbacks(mPlayerRunnable);

        mPlayButton.setImageResource(R.drawable.ic_play_circle_fill_48px);
        mStartPlaying = false;

        if (!keepPosition) {
            sSeekPositions.remove(mRecording);
            mCurrentProgress = 0;
            mPlayerSeekBar.setProgress(0);
            mPlayBackTime.setText(DateTimeFormatter.formatDuration(mContext, 0L));
            mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(mContext, mDuration / 1000));
        }
        // Cleared after the duration label was written; the next play click reads the duration
        // again.
        mDuration = 0;

        // The play icon was replaced above, so it is tinted again.
        setPlayButtonColor();
    }

    /**
     * Update the player slider every 200ms
     */
    public void updatePlayerSlider() {
        // Progress moves by a fixed 200 ms per tick rather than reading the player; ten ticks from
        // 0 give 2000. Storing it in sSeekPositions lets the position survive rebinding.
        mCurrentProgress += DELAY_IN_MILLIS;
        sSeekPositions.put(mRecording, mCurrentProgress);
        mPlayerSeekBar.setProgress(mCurrentProgress);
        mPlayBackTime.setText(DateTimeFormatter.formatDuration(mContext, mCurrentProgress / 1000));
        // Shows time left; for example mDuration 10000 and progress 2000 give 8000 ms, shown as 8
        // seconds.
        mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(mContext, (mDuration - mCurrentProgress) / 1000));

        // The next tick is queued only while the player is running, so the loop ends on its own
        // once playback stops.
        if (mRecordingPlayer.isPlaying()) {
            AndroidUtil.handler.postDelayed(mPlayerRunnable, DELAY_IN_MILLIS);
        }

        // Progress at or past the end stops playback without keeping the position; for example
        // with mDuration 1000 the fifth tick reaches 1000 and stops.
        if (mCurrentProgress >= mDuration) {
            mRecordingPlayer.stop(false);
        }
    }

    @Override
    public void onStop(boolean keepPosition) {
        onStopPlayer(keepPosition);
    }

    public void setOnMenuListener(OnMenuListener listener) {
        this.mOnMenuListener = listener;
    }

    /**
     * Binds a file that is treated as downloaded.
     */
    public void setRecording(File recording) {
        setRecording(recording, true);
    }

    /**
     * Binds a file and reads its duration, sets the bar maximum and duration label, and prunes
     * saved positions of files that no longer exist.
     */
    public void setRecording(File recording, boolean downloaded) {
        this.mRecording = recording;
        this.mDownloaded = downloaded;
        // mDuration is 0 unless the file is downloaded and a URI resolves.
        mDuration = getRecordingDuration(recording, mDownloaded);

        MediaUtils.deleteTempFiles();

        // A duration of 0 gives the bar a maximum of 0 until playback reads the real length.
        mPlayerSeekBar.setMax(mDuration);
        // The saved sSeekPositions entry is kept; setPlayerProgress restores it.
        mCurrentProgress = 0;

        mPlayBackgDuration.setText(DateTimeFormatter.formatDuration(mContext, mDuration / 1000));

        removeOrphanRecordings();
    }

    /**
     * Also writes the duration into mDuration when it is read; returns 0 without touching the
     * field if the file is not downloaded or no URI is found.
     */
    private int getRecordingDuration(final File recording,
                                     final boolean downloaded) {
        Uri recordingUri = MigrationAwareFileStorageManager.getInstance().getUri(recording);
        if (recordingUri != null && downloaded) {
            mDuration = CollectionUtil.coalesce(Instance.Playback.getDuration(recordingUri), 0);
            return mDuration;
        }

        return 0;
    }


    public void setTextColor(int color) {
        mPlayBackTime.setTextColor(color);
        mPlayBackgDuration.setTextColor(color);
    }

    public void setViewColor(int color){
        setTextColor(color);
        setControlsColor(color);
    }

    /**
     * Supplied by the owner of the view to delete a recording, report whether it is protected and
     * toggle that protection.
     */
    public interface OnMenuListener {
        void onDeleteRecording();

        boolean isRecordingProtected();

        void onProtectionChange();
    }

    private void removeOrphanRecordings() {
        // If there are recordings which don't exist anymore the positions of their seek bars must be deleted.
        List<File> listOfFilesToDelete = new ArrayList<>();
        // Entries are first collected and removed afterwards, since removing keys while iterating
        // the key set would fail.
        for (final File file : sSeekPositions.keySet()){
            if (!file.exists()) {
                listOfFilesToDelete.add(file);
            }
        }

        if (!listOfFilesToDelete.isEmpty()) {
            listOfFilesToDelete.forEach(sSeekPositions.keySet()::remove);
        }
    }
}
