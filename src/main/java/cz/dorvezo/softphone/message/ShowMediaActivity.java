/*
 * Shows one item from a list of media URIs passed in the intent, with a "position of count"
 * caption. Each tap on the image moves to the next item, wrapping around. The start index is
 * clamped into range before the first show(); an empty or missing list finishes the activity at
 * once.
 */
package cz.dorvezo.softphone.message;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.MediaType;

import java.util.ArrayList;

/**
 * Shows one image or video of a list, with its position. Extras: "extra_title", "media_list"
 * (ArrayList of Uri), "media_index" and optionally "media_type".
 */
public class ShowMediaActivity extends cz.dorvezo.app.Activity {

    private ArrayList<Uri> mMedia;
    private int mIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_media);
        String title = getIntent().getStringExtra("extra_title");
        if (title != null) {
            setTitle(title);
        }
        mMedia = getIntent().getParcelableArrayListExtra("media_list");
        if (mMedia == null) {
            mMedia = new ArrayList<>();
        }
        // Negative indexes become 0, and indexes past the end are clamped below; for example,
        // index 5 with 3 items shows the third item.
        mIndex = Math.max(0, getIntent().getIntExtra("media_index", 0));
        if (mMedia.isEmpty()) {
            finish();
            return;
        }
        if (mIndex >= mMedia.size()) {
            mIndex = mMedia.size() - 1;
        }
        findViewById(R.id.show_media_image).setOnClickListener(v -> {
            // Wraps to the first item after the last; with 3 items, index 2 goes to 0.
            mIndex = (mIndex + 1) % mMedia.size();
            show();
        });
        show();
    }

    private void show() {
        Uri uri = mMedia.get(mIndex);
        ImageView image = findViewById(R.id.show_media_image);
        TextView position = findViewById(R.id.show_media_position);
        // A missing type counts as an image; any other type clears the image and only updates the
        // caption.
        MediaType type = (MediaType) getIntent().getSerializableExtra("media_type");
        if (type == null || type == MediaType.IMAGE) {
            image.setImageURI(uri);
        } else {
            image.setImageDrawable(null);
        }
        // The caption is one-based; index 0 of 4 shows position 1 of 4.
        position.setText(getString(R.string.show_media_position, mIndex + 1, mMedia.size()));
    }
}
