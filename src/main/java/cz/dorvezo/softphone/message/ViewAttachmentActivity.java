/*
 * Lists the media URIs passed in "media_list" by file name, and opens ShowMediaActivity at the
 * tapped one. The whole list and the title are passed along, so the viewer can step through every
 * item.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attachments of a conversation; tapping one shows it. Extras: "selected_event_id",
 * "media_list" (ArrayList of Uri) and {@link Intent#EXTRA_TITLE}.
 */
public class ViewAttachmentActivity extends cz.dorvezo.app.Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        final ArrayList<Uri> media = getIntent().getParcelableArrayListExtra("media_list");
        final List<String> names = new ArrayList<>();
        if (media != null) {
            for (Uri uri : media) {
                // Uses the last path segment, so a URI ending in /photo.jpg shows "photo.jpg"; the
                // full URI text is used when there is no segment.
                names.add(uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString());
            }
        }
        ListView list = new ListView(this);
        list.setId(R.id.view_attachment_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // The list has no header rows, so the tapped position is the index into media; a null list
        // gives no rows to tap.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, ShowMediaActivity.class)
                        .putExtra("extra_title", title)
                        .putExtra("media_list", media)
                        .putExtra("media_index", position)));
        setContentView(list);
    }
}
