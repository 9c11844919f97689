/*
 * Groups child widgets from the "children" array into a vertical layout headed by the title in
 * bold, and passes view creation and refresh down to each child. Children are built through
 * Widget.fromJson, so nested lists or sections become nested layouts.
 */
package cz.dorvezo.forms.widget;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.activity.FormActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of widgets (a form or a section of it): its {@code "children"}, with the title as a
 * section header.
 */
public class WidgetList extends Widget {

    private final List<Widget> mChildren = new ArrayList<>();

    public WidgetList(@NonNull Json.Dict definition) {
        super(definition);
        Json.Array children = definition.getArray("children");
        if (children != null) {
            for (Json child : children) {
                // Entries that are null, or for which asDict gives null, are skipped rather than
                // failing the whole group.
                Json.Dict dict = child != null ? child.asDict() : null;
                if (dict != null) {
                    mChildren.add(Widget.fromJson(dict));
                }
            }
        }
    }

    /**
     * The widgets of the group, in order.
     */
    @NonNull
    public List<Widget> getChildren() {
        // Callers get a read-only view of the children, not the list itself.
        return Collections.unmodifiableList(mChildren);
    }

    @NonNull
    @Override
    public View createView(@NonNull FormActivity activity, @NonNull ViewGroup parent) {
        mActivity = activity;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        String title = getTitle();
        // An empty title adds no header, so the group shows only its children.
        if (!title.isEmpty()) {
            int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
            TextView header = new TextView(activity);
            header.setText(title);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            // The header's bottom padding is half the rest, e.g. 18 px against 36 px at density
            // 3.0.
            header.setPadding(padding, padding, padding, padding / 2);
            layout.addView(header);
        }
        for (Widget child : mChildren) {
            // Children are added in definition order, each getting this layout as its parent.
            layout.addView(child.createView(activity, layout));
        }
        mView = layout;
        return layout;
    }

    @Override
    public void refreshWidget() {
        // The group holds no value of its own, so refreshing only re-reads each child's stored
        // value.
        for (Widget child : mChildren) {
            child.refreshWidget();
        }
    }
}
