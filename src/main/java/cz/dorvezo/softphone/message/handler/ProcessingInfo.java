package cz.dorvezo.softphone.message.handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of the message events being processed (sent, deleted, drafts being written), per
 * stream key. Immutable: each change publishes a new snapshot.
 */
public final class ProcessingInfo {

    private final Map<String, List<MessageEvent>> mEvents;

    public ProcessingInfo() {
        this(Collections.emptyMap());
    }

    private ProcessingInfo(Map<String, List<MessageEvent>> events) {
        mEvents = events;
    }

    /**
     * Whether events of the stream are being processed; false for a null key.
     */
    public boolean hasEvents(@Nullable String key) {
        List<MessageEvent> events = key != null ? mEvents.get(key) : null;
        return events != null && !events.isEmpty();
    }

    /**
     * The events of the stream being processed (empty when none).
     */
    @NonNull
    public Iterable<MessageEvent> getEvents(@Nullable String key) {
        List<MessageEvent> events = key != null ? mEvents.get(key) : null;
        return events != null ? Collections.unmodifiableList(events) : Collections.emptyList();
    }

    /**
     * A snapshot with the event added under the key.
     */
    @NonNull
    public ProcessingInfo with(@NonNull String key, @NonNull MessageEvent event) {
        Map<String, List<MessageEvent>> copy = copy();
        List<MessageEvent> list = copy.get(key);
        if (list == null) {
            list = new ArrayList<>();
            copy.put(key, list);
        }
        if (!list.contains(event)) {
            list.add(event);
        }
        return new ProcessingInfo(copy);
    }

    /**
     * A snapshot without the event.
     */
    @NonNull
    public ProcessingInfo without(@NonNull String key, @NonNull MessageEvent event) {
        Map<String, List<MessageEvent>> copy = copy();
        List<MessageEvent> list = copy.get(key);
        if (list != null) {
            list.remove(event);
            if (list.isEmpty()) {
                copy.remove(key);
            }
        }
        return new ProcessingInfo(copy);
    }

    private Map<String, List<MessageEvent>> copy() {
        Map<String, List<MessageEvent>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<MessageEvent>> entry : mEvents.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
