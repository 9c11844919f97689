package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView for sectioned lists (e.g. the country picker) with fast scrolling by section.
 */
public class PinnedHeaderListView extends ListView {
    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
