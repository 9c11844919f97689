/*
 * Keeps a process-wide, newest-first list of ended calls that every instance of the tab shares.
 * Each call-state event that reaches a terminal state is recorded once per event id: it is
 * prepended to the static list and, while a view exists, also to that view's adapter. A new view
 * starts from a copy of the static list, so later entries have to be pushed into both. After
 * onDestroyView, calls are still recorded, but only in the static list.
 */
package cz.dorvezo.softphone.history.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.startup.Embryo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The call history tab: the calls that ended while the app ran, newest first
 * (number, how the call ended, when). Opening it from a missed call notification marks the missed
 * calls as seen.
 */
public class HistoryFragment extends HomeFragment implements Listeners.OnCallStateChanged {
    private static final Log LOG = new Log(HistoryFragment.class);

    /** Ended calls, newest first; shared by all instances of the tab. */
    private static final List<Entry> sEntries = Collections.synchronizedList(new ArrayList<>());
    /**
     * Ids of events already recorded; a further terminal state for the same event fails the add
     * and adds no second entry.
     */
    private static final Set<Long> sSeenEventIds = Collections.synchronizedSet(new HashSet<>());

    @Nullable
    private ArrayAdapter<Entry> mAdapter;

    /** One ended call. */
    static final class Entry {
        final String remote;
        final Call.State state;
        final long time;

        Entry(String remote, Call.State state, long time) {
            this.remote = remote;
            this.state = state;
            this.time = time;
        }

        @NonNull
        @Override
        public String toString() {
            // ArrayAdapter shows this text in a two-line simple row. For example, a call that
            // ended 3 minutes ago shows the remote uri, then the state name and "3 minutes ago".
            return remote + "\n" + state.name() + " · "
                    + DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.history_fragment, container, false);
        final ListView list = view.findViewById(R.id.history_list);
        list.setEmptyView(view.findViewById(R.id.history_empty));
        // Copying a synchronized list iterates it, so the list's own lock is held to keep a
        // concurrent add from interfering.
        synchronized (sEntries) {
            // The adapter gets its own copy, which is why onCallStateChanged inserts into it
            // separately.
            mAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>(sEntries));
        }
        list.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter stops new entries from going to a list that is no longer shown.
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {
        // Non-terminal states are ignored, so only calls that have ended are listed.
        if (event == null || state == null || !state.isTerminal() || !sSeenEventIds.add(event.getEventId()))
            return;
        final RemoteUser user = event.getRemoteUser();
        // With no remote user or transport uri the row starts with an empty line.
        final String remote = user != null && user.getTransportUri() != null ? user.getTransportUri() : "";
        final Entry entry = new Entry(remote, state, System.currentTimeMillis());
        sEntries.add(0, entry);
        if (mAdapter != null)
            mAdapter.insert(entry, 0);
    }

    /**
     * Marks the calls history as seen now: the missed calls badge is cleared.
     */
    public void setStreamLastSeenTimestamp() {
        // The badge service may not be registered, in which case only the debug line is logged.
        if (Embryo.hasService(BadgeService.class))
            Embryo.getService(BadgeService.class).clearCount(new BadgeChannel.Calls().getAddress());
        LOG.debug("History seen");
    }
}
