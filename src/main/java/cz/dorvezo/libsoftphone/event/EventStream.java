package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream of events (a conversation or a call history line) with its parties.
 */
public final class EventStream {
    /** Unique key of the stream. */
    @NonNull
    @JNI
    public final String key;
    @JNI
    final List<StreamParty> mParties = new ArrayList<>();

    @JNI
    public EventStream(@NonNull String key) {
        this.key = key;
    }

    /**
     * The stored stream with that key, or null.
     */
    @Nullable
    @JNI
    public static native EventStream load(String key);

    /**
     * The stream whose only party is this one; with create, a new stream is made when none exists
     * (else null is returned).
     */
    @Nullable
    @JNI
    public static native EventStream getSingle(StreamParty party, boolean create);

    /**
     * A new empty stream with a new key (e.g. for a group conversation).
     */
    @NonNull
    @JNI
    public static native EventStream generate();

    public int getStreamPartyCount() {
        return mParties.size();
    }

    @NonNull
    public StreamParty getStreamParty(int index) {
        return mParties.get(index);
    }

    public void addStreamParty(@NonNull StreamParty party) {
        mParties.add(party);
        save();
    }

    /**
     * Replaces the party with the same original address (or adds it) and stores the stream.
     */
    public void updateStreamParty(@NonNull StreamParty party) {
        for (int i = 0; i < mParties.size(); i++) {
            final StreamParty current = mParties.get(i);
            if (current == party || java.util.Objects.equals(current.getCurrentOriginalTransportUri(),
                    party.getCurrentOriginalTransportUri())) {
                mParties.set(i, party);
                save();
                return;
            }
        }
        addStreamParty(party);
    }

    /**
     * Stores the stream with its parties.
     */
    @JNI
    public native void save();

    @NonNull
    @Override
    public String toString() {
        return "EventStream{" + key + "}";
    }
}
