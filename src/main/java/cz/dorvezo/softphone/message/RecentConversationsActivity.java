/*
 * Shows a plain list of the conversations that the MessageHandler service reports, labelled by
 * chat name, and returns the stream key of the tapped one. Contract launches it and passes a
 * forward flag and event ids as extras. When forwarding, the tap sends those messages into the
 * chosen conversation before the result is set. mStreamKeys stays parallel to the adapter's names,
 * so a list position maps to a key once header rows are subtracted.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.message.handler.MessageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recent conversations to choose one, e.g. to forward messages to. When forwarding, the
 * messages are sent to the chosen conversation; the result is its stream key.
 */
public class RecentConversationsActivity extends cz.dorvezo.app.Activity {

    /**
     * The extra keys are shared by the activity and Contract; parseResult reads the result key
     * back.
     */
    private static final String EXTRA_FORWARD = "forward";
    private static final String EXTRA_EVENT_IDS = "event_ids";
    private static final String EXTRA_RESULT_STREAM_KEY = "streamKey";

    /**
     * Filled in onCreate index for index with the adapter's names; a key whose stream cannot be
     * loaded is left out of both.
     */
    private final List<String> mStreamKeys = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.recent_conversations);
        final boolean forward = getIntent().getBooleanExtra(EXTRA_FORWARD, false);
        // Null when launched without ids; forwarding is then skipped even if the flag is set.
        final long[] eventIds = getIntent().getLongArrayExtra(EXTRA_EVENT_IDS);
        final MessageHandler handler = getService(MessageHandler.class);

        List<String> names = new ArrayList<>();
        for (String key : handler.getStreamKeys()) {
            EventStream stream = EventStream.load(key);
            // Skipping unloadable streams keeps mStreamKeys and names the same length.
            if (stream != null) {
                mStreamKeys.add(key);
                names.add(MessageUtil.getChatName(stream));
            }
        }
        ListView list = new ListView(this);
        list.setId(R.id.recent_conversations_list);
        if (names.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.recent_conversations_empty);
            // Passing false makes the header unselectable, so it cannot be tapped; it still shifts
            // item positions by one, which the click listener corrects.
            list.addHeaderView(empty, null, false);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Header rows count in position; with one header, position 1 is index 0. The bounds
            // check also ignores any tap that falls outside the keys.
            int index = position - list.getHeaderViewsCount();
            if (index < 0 || index >= mStreamKeys.size()) {
                return;
            }
            String key = mStreamKeys.get(index);
            // Forwarding happens before the result is set; the chosen key is returned either way.
            if (forward && eventIds != null) {
                List<Long> ids = new ArrayList<>();
                for (long eventId : eventIds) {
                    ids.add(eventId);
                }
                // Forwarded with no account id and no listener, so the screen gets no send
                // callbacks.
                handler.forwardMessages(ids, key, null);
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_STREAM_KEY, key));
            finish();
        });
        setContentView(list);
    }

    /**
     * Opens the list; the result is the chosen stream key, or null when cancelled.
     */
    public static class Contract extends ActivityResultContract<Contract.Params, String> {

        /**
         * Whether the chosen conversation gets the messages forwarded, and which messages.
         */
        public static class Params {
            private final boolean mForward;
            private final List<Long> mEventIds;

            public Params(boolean forward, List<Long> eventIds) {
                mForward = forward;
                // Copies the list and turns null into an empty list, so createIntent can always
                // size its array from it.
                mEventIds = eventIds != null ? new ArrayList<>(eventIds) : new ArrayList<>();
            }

            public boolean isForward() {
                return mForward;
            }

            public List<Long> getEventIds() {
                return mEventIds;
            }
        }

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Params params) {
            // Unboxes into a long array for the intent extra; for example, ids 3 and 7 become a
            // two-element array.
            long[] ids = new long[params.getEventIds().size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = params.getEventIds().get(i);
            }
            return new Intent(context, RecentConversationsActivity.class)
                    .putExtra(EXTRA_FORWARD, params.isForward())
                    .putExtra(EXTRA_EVENT_IDS, ids);
        }

        @Override
        public String parseResult(int resultCode, @Nullable Intent intent) {
            // A cancelled pick gives a result code other than RESULT_OK or no intent, and both map
            // to null.
            if (resultCode != RESULT_OK || intent == null) {
                return null;
            }
            return intent.getStringExtra(EXTRA_RESULT_STREAM_KEY);
        }
    }
}
