/*
 * Covers two widgets that show data the engine keeps. SettingsItem rows take a title from their
 * attributes and a value from the engine's preferences, and they refresh only when resetView runs.
 * PlaybackControlsView takes a recording file and shows its length from media metadata. It starts,
 * seeks and pauses playback through the app's RecordingPlayer service, and it offers a popup menu
 * whose protect, share and delete items call back into an OnMenuListener. Each test signs in first
 * and uses the resulting sign-in screen as its context.
 */
package cz.dorvezo.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import cz.dorvezo.filestorage.MigrationAwareFileStorageManager;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.softphone.widget.PlaybackControlsView;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatisticsAndPlaybackWidgetsTest extends AppTestCase {

    @Test
    public void usageRowsShowTheEnginesTalkTimeAndCallCount() throws Exception {
        Activity activity = signIn("alice@acme", "wonderland");
        // 3725 s is 3600 + 120 + 5, which the row shows below as "1 h 2 min 5 s".
        Engine.setPreference("thisMonthTalkTimeInSeconds", "3725");
        Engine.setPreference("totalCallCount", "12");
        // This row sets no usageValue; the assertion expects it to show this month's talk time.
        SettingsItem talk = new SettingsItem(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.usageTitle, "This month").build());
        // CALL_COUNT_TOTAL is passed as its decimal text, and hideDivider set to true hides the
        // bottom divider.
        SettingsItem calls = new SettingsItem(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.usageTitle, "Calls").addAttribute(R.attr.usageValue, String.valueOf(SettingsItem.CALL_COUNT_TOTAL))
                .addAttribute(R.attr.hideDivider, "true").build());
        assertEquals("This month", ((TextView) talk.findViewById(R.id.title_view)).getText().toString());
        assertEquals("1 h 2 min 5 s", ((TextView) talk.findViewById(R.id.value_view)).getText().toString());
        assertEquals("12", ((TextView) calls.findViewById(R.id.value_view)).getText().toString());
        assertEquals(View.GONE, calls.findViewById(R.id.bottom_divider).getVisibility());

        // The new count appears only after resetView reads the preference again.
        Engine.setPreference("totalCallCount", "13");
        calls.resetView();
        assertEquals("13", ((TextView) calls.findViewById(R.id.value_view)).getText().toString());
    }

    @Test
    public void recordingPlaysPausesSeeksAndItsMenuProtectsAndDeletes() throws Exception {
        Activity activity = signIn("alice@acme", "wonderland");
        File recording = new File(activity.getFilesDir(), "recordings/call-1.wav");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[]{'R', 'I', 'F', 'F'});
        // The file holds just four bytes, so its length comes from the metadata registered here
        // for the URI that the storage manager gives it. The media player shadow reports 65000 ms
        // for every source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity,
                MigrationAwareFileStorageManager.getInstance().getUri(recording)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));

        PlaybackControlsView controls = new PlaybackControlsView(activity, Robolectric.buildAttributeSet().build());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(controls);
        // Index 0 is flipped by the protection callback, and index 1 records whether the delete
        // callback removed the file. An array lets the anonymous listener write both values.
        boolean[] state = {false, false}; // protected, deleted
        controls.setOnMenuListener(new PlaybackControlsView.OnMenuListener() {
            public void onDeleteRecording() { state[1] = recording.delete(); }
            public boolean isRecordingProtected() { return state[0]; }
            public void onProtectionChange() { state[0] = !state[0]; }
        });
        controls.setRecording(recording);
        TextView remaining = controls.findViewById(R.id.playback_duration);
        // 65000 ms is 65 s, which is shown as 01:05.
        assertEquals("01:05", remaining.getText().toString());
        // One not yet downloaded shows no length of its own
        controls.setRecording(new File(recording.getParent(), "call-2.wav"), false);
        assertEquals("00:00", remaining.getText().toString());
        // Setting the real recording again brings back its length before playback is tried.
        controls.setRecording(recording);
        RecordingPlayer player = Embryo.getService(RecordingPlayer.class);

        // Refused while a call is being recorded.
        Engine.recording = true;
        controls.findViewById(R.id.button_play_recording).performClick();
        assertEquals(activity.getString(R.string.history_recording_cannot_play), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isPlaying());
        // Cleared so that the next click is allowed to play.
        Engine.recording = false;

        controls.findViewById(R.id.button_play_recording).performClick();
        assertTrue(player.isPlaying(recording));
        // A layout pass gives the seek bar a width. A press and release at half of that width
        // seeks to about half of 65000 ms, so the check for at least 30000 allows for rounding.
        frames();
        SeekBar bar = controls.findViewById(R.id.seek_playback);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        ShadowLooper.idleMainLooper();
        MediaPlayer media = ReflectionHelpers.getField(player, "mPlayer");
        assertTrue(media.getCurrentPosition() >= 30000);
        // The time label shows the bar's progress, converted to whole seconds, as elapsed time.
        assertEquals(DateUtils.formatElapsedTime(bar.getProgress() / 1000),
                ((TextView) controls.findViewById(R.id.playback_time)).getText().toString());
        controls.findViewById(R.id.button_play_recording).performClick();
        assertFalse(player.isPlaying());
        // A pause keeps the position: playing again resumes there.
        controls.findViewById(R.id.button_play_recording).performClick();
        ShadowLooper.idleMainLooper();
        // 32500 ms is half of the 65000 ms length, the point touched on the bar.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mPlayer")).getCurrentPosition() >= 32500);

        // Protect, then the menu offers no delete; share; unprotect and delete after confirming.
        clickMenu(controls, activity.getString(R.string.prevent_auto_delete));
        assertTrue(state[0]);
        // The count of 2 is how the missing delete entry is checked. The share click then starts
        // an intent that wraps the send intent in EXTRA_INTENT, and that send intent carries the
        // recording's URI as its stream.
        assertEquals(2, clickMenu(controls, activity.getString(R.string.share_recording)));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MigrationAwareFileStorageManager.getInstance().getUri(recording),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        clickMenu(controls, activity.getString(R.string.enable_auto_delete));
        // Delete asks for confirmation first. The positive button runs the listener, which deletes
        // the file, and playback must have stopped by then.
        clickMenu(controls, activity.getString(R.string.delete_recording));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertTrue(state[1] && !player.isPlaying());
    }

    /** Opens the more menu, clicks the item with the title and returns how many items it showed. */
    private static int clickMenu(PlaybackControlsView controls, String title) {
        controls.findViewById(R.id.ic_more).performClick();
        frames();
        // The menu is the latest popup window the application has shown, with a ListView as its
        // content.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        int count = list.getAdapter().getCount();
        // Every item whose text equals the title is clicked; when nothing matches, no item is
        // clicked and only the count is returned.
        for (int i = 0; i < count; i++)
            if (title.equals(list.getAdapter().getItem(i).toString()))
                list.performItemClick(list.getChildAt(i), i, i);
        // Runs the main looper for 100 ms so the click's work settles before the caller checks its
        // effects.
        frames();
        return count;
    }
}
