/*
 * A screen listing the parties of a message stream, with a button to leave it. The stream is
 * loaded from the key in the intent; if there is no key or the stream does not load, the screen
 * finishes at once. The layout is built in code. At the end of onCreate the result is set to OK
 * with "finished" false. The leave button deletes the stream, sets the result with "finished"
 * true, and finishes. Contract converts that result into a Boolean for the caller.
 */
package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.message.handler.MessageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of a conversation: lists its parties and lets the user leave (delete) it. The result
 * tells whether the conversation was left, so the caller closes it.
 */
public class CreateManageGroupChatActivity extends cz.dorvezo.app.Activity {

    /**
     * Intent extra with the stream key.
     */
    public static final String EXTRA_STREAM_KEY = "streamKey";
    /**
     * This extra is written only by this activity and read only by Contract.parseResult.
     */
    private static final String EXTRA_FINISHED = "finished";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String key = getIntent().getStringExtra(EXTRA_STREAM_KEY);
        final EventStream stream = key != null ? EventStream.load(key) : null;
        // Finishing before any setResult leaves the result canceled, which Contract reads as
        // false.
        if (stream == null) {
            finish();
            return;
        }
        setTitle(MessageUtil.getChatName(stream));

        List<String> parties = new ArrayList<>();
        for (int i = 0; i < stream.getStreamPartyCount(); i++) {
            parties.add(MessageUtil.getPartyName(stream.getStreamParty(i)));
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        list.setId(R.id.group_chat_parties);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, parties));
        // A height of 0 with weight 1 makes the list take all the space above the button.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button leave = new Button(this);
        leave.setId(R.id.group_chat_leave);
        leave.setText(R.string.group_chat_leave);
        leave.setOnClickListener(v -> {
            // The stream is deleted before the result is set, so a caller that gets true finds it
            // already gone.
            getService(MessageHandler.class).deleteStream(key, false);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_FINISHED, true));
            finish();
        });
        root.addView(leave);
        setContentView(root);
        // Set up front, so leaving the screen with Back still reports OK, with "finished" false.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_FINISHED, false));
    }

    /**
     * Opens the people of a stream; the result is true when the conversation was left.
     */
    public static class Contract extends ActivityResultContract<EventStream, Boolean> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, EventStream stream) {
            return new Intent(context, CreateManageGroupChatActivity.class)
                    .putExtra(EXTRA_STREAM_KEY, stream != null ? stream.key : null);
        }

        @Override
        public Boolean parseResult(int resultCode, @Nullable Intent intent) {
            // This is true only when all three hold: the result is OK, an intent came back, and
            // its "finished" extra is true.
            return resultCode == RESULT_OK && intent != null && intent.getBooleanExtra(EXTRA_FINISHED, false);
        }
    }
}
