package cz.dorvezo.libsoftphone.event.history;

import cz.dorvezo.ali.JNI;

/**
 * Which part of a query result to return, newest first.
 */
public final class EventPaging {
    /** Most events to return; 0 means no limit. */
    @JNI
    public int limit;
    /** Events to skip first. */
    @JNI
    public int offset;

    @JNI
    public EventPaging() {
    }
}
