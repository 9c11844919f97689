/*
 * Shows the text, time and delivery state of one message, found through MessageHandler by the
 * event id in the intent. The title comes from the "LABEL" extra, resolved by resolveLabel. If no
 * message is found, only the body view is set, to a not-found text, and the time and status views
 * keep their layout contents.
 */
package cz.dorvezo.softphone.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.message.handler.MessageHandler;

import java.util.Date;

/**
 * Details of one message: its text, time and delivery state. Extras: "LABEL" (the title, a string
 * resource id in text form), "extra_stream_key" and "extra_event_id".
 */
public class MessageInfoActivity extends cz.dorvezo.app.Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(resolveLabel(getIntent().getStringExtra("LABEL")));
        setContentView(R.layout.activity_message_info);

        // A missing extra gives -1, which is passed to findMessage as it is.
        final long eventId = getIntent().getLongExtra("extra_event_id", -1);
        final MessageEvent event = getService(MessageHandler.class).findMessage(eventId);
        TextView body = findViewById(R.id.message_info_body);
        TextView time = findViewById(R.id.message_info_time);
        TextView status = findViewById(R.id.message_info_status);
        if (event == null) {
            body.setText(R.string.message_info_not_found);
            return;
        }
        body.setText(event.getBody());
        // The date and time formats follow the device's locale and clock settings, and the two are
        // joined with a space.
        time.setText(DateFormat.getDateFormat(this).format(new Date(event.getTimestamp()))
                + " " + DateFormat.getTimeFormat(this).format(new Date(event.getTimestamp())));
        final int state;
        // A failed result takes precedence over the initial state, so a failed message never reads
        // as sending.
        if (event.getResult() == MessageEvent.RESULT_FAILED) {
            state = R.string.message_info_failed;
        } else if (event.isInitial()) {
            state = R.string.message_info_sending;
        } else {
            state = R.string.message_info_sent;
        }
        status.setText(state);
    }

    /**
     * An empty label gives the default title. An all-digit label is treated as a string resource
     * id, and plain text is shown as it is. If the digits do not parse or do not name a resource,
     * the RuntimeException is caught and the default is used. For example, "99999999999" is too
     * large for an int, so parsing fails and the default title is shown.
     */
    private CharSequence resolveLabel(String label) {
        if (TextUtils.isEmpty(label)) {
            return getString(R.string.message_info);
        }
        if (TextUtils.isDigitsOnly(label)) {
            try {
                return getString(Integer.parseInt(label));
            } catch (RuntimeException e) {
                return getString(R.string.message_info);
            }
        }
        return label;
    }
}
