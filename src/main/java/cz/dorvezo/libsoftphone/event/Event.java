package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entry of the event history (a call or a message) in a stream (conversation).
 * <p>
 * An event made in Java is initial (id 0) until it is posted or saved through the engine, which
 * then gives it its id and timestamp. {@link #transients} hold values that go with the event while
 * the app runs but are never saved.
 */
public abstract class Event {
    public static final int DIRECTION_INCOMING = 1;
    public static final int DIRECTION_OUTGOING = 2;

    @JNI
    long mEventId;
    @JNI
    int mDirection;
    @JNI
    int mResult;
    @Nullable
    @JNI
    Timestamp mTimestamp;
    @Nullable
    @JNI
    String mStreamKey;
    @JNI
    final List<RemoteUser> mRemoteUsers = new ArrayList<>();
    @JNI
    final Map<String, String> mAttributes = new LinkedHashMap<>();

    /**
     * Values kept with the event in memory only (e.g. "dialAction").
     */
    @NonNull
    public final Json.Dict transients = new Json.Dict();

    protected Event() {
    }

    /**
     * The id the engine gave the event; 0 before it was posted or saved.
     */
    public long getEventId() {
        return mEventId;
    }

    /**
     * True for an event not yet taken over by the engine.
     */
    public boolean isInitial() {
        return mEventId == 0;
    }

    /**
     * {@link #DIRECTION_INCOMING} or {@link #DIRECTION_OUTGOING}.
     */
    public int getDirection() {
        return mDirection;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    /**
     * Outcome code of the event; its meaning depends on the event kind.
     */
    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    /**
     * When the event happened, in milliseconds since the epoch; for an initial event, now.
     */
    public long getTime() {
        return mTimestamp != null ? mTimestamp.toMilliseconds() : System.currentTimeMillis();
    }

    @Nullable
    public String getStreamKey() {
        return mStreamKey;
    }

    /**
     * Puts the event into the stream (conversation).
     */
    public void setStream(@Nullable EventStream stream) {
        mStreamKey = stream != null ? stream.key : null;
    }

    public int getRemoteUserCount() {
        return mRemoteUsers.size();
    }

    /**
     * The first remote user, or null when there is none.
     */
    @Nullable
    public RemoteUser getRemoteUser() {
        return mRemoteUsers.isEmpty() ? null : mRemoteUsers.get(0);
    }

    @NonNull
    public RemoteUser getRemoteUser(int index) {
        return mRemoteUsers.get(index);
    }

    public void addRemoteUser(@NonNull RemoteUser user) {
        mRemoteUsers.add(user);
    }

    @Nullable
    public String getAttribute(@NonNull String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) {
            mAttributes.remove(name);
        } else {
            mAttributes.put(name, value);
        }
    }

    public void removeAttribute(@NonNull String name) {
        mAttributes.remove(name);
    }

    /**
     * Stores the event with its current values in the history (an initial event gets its id).
     */
    @JNI
    public native void save();

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + mEventId;
    }
}
