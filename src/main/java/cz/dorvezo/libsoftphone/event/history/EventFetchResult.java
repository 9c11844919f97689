package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * The events of one page of a query, with the count of all events the query matches.
 */
public final class EventFetchResult {
    /** Events matching the query, regardless of paging. */
    @JNI
    public int totalCount;
    /** The events of the requested page. */
    @NonNull
    @JNI
    public Event[] events;

    @JNI
    public EventFetchResult(int totalCount, @NonNull Event[] events) {
        this.totalCount = totalCount;
        this.events = events;
    }
}
