package cz.dorvezo.softphone.chime;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.controller.MeetingController;

/**
 * The meeting screen: it says whether a meeting is in progress, lets the
 * user leave it, and closes when the meeting ends.
 */
public class MeetingActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_activity);
        final TextView state = findViewById(R.id.meeting_state);
        findViewById(R.id.meeting_leave).setOnClickListener(v -> {
            MeetingController.Companion.getInstance().setInMeeting(false);
            finish();
        });
        MeetingController.Companion.getInstance().isInMeeting().observe(this, inMeeting -> {
            if (Boolean.TRUE.equals(inMeeting)) {
                state.setText(R.string.meeting_in_progress);
            } else {
                finish();
            }
        });
    }
}
