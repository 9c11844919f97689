package cz.dorvezo.softphone.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * The contact list of the contacts tab: a {@link ListView} with pull-down-to-refresh. Pulling the
 * list down while it is at the top calls {@link Listener#onRefresh()}.
 */
public class ContactListView extends FrameLayout {

    /**
     * Told when the user asks to refresh the contacts, or the view wants them reloaded.
     */
    public interface Listener {
        void onRefresh();

        void onReload();
    }

    private final ListView mListView;
    private ContactAdapter mAdapter;
    private Listener mListener;
    private boolean mSwipeRefreshEnabled = false;
    private float mDownY = -1;
    private final int mRefreshDistance;

    public ContactListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mListView = new ListView(context);
        mListView.setId(android.R.id.list);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRefreshDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 8;
    }

    /**
     * The list itself.
     */
    public ListView getContactListView() {
        return mListView;
    }

    public void setAdapter(ContactAdapter adapter) {
        mAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * Turns on pull-down-to-refresh.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void enableSwipeRefresh() {
        mSwipeRefreshEnabled = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mSwipeRefreshEnabled) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = isAtTop() ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDownY >= 0 && ev.getY() - mDownY > mRefreshDistance && isAtTop() && mListener != null) {
                        mListener.onRefresh();
                    }
                    mDownY = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDownY = -1;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isAtTop() {
        return mListView.getChildCount() == 0
                || (mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop());
    }

    /**
     * Refreshes the rows when the list shows the given source (any source when null).
     *
     * @param invalidate redraw the rows (photos, status)
     * @param reload     load the contacts from the source again
     */
    public void refreshViews(boolean invalidate, boolean reload, @Nullable ContactSource source) {
        if (mAdapter == null) {
            return;
        }
        ContactFilter filter = mAdapter.getContactLoader().getGuiFilter();
        if (source != null && (filter == null || filter.getUnderlyingContactSource() != source)) {
            return;
        }
        if (reload) {
            mAdapter.reloadContacts();
        } else if (invalidate) {
            mAdapter.notifyDataSetChanged();
        }
        if (invalidate) {
            mListView.invalidateViews();
        }
    }
}
