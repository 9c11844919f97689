package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the engine's stream store ({@link EventStream}) over {@link Engine#streams}.
 */
@Implements(EventStream.class)
public class ShadowEventStream {
    @RealObject
    private EventStream mRealStream;

    @Implementation
    protected static EventStream load(String key) {
        return key == null ? null : Engine.streams.get(key);
    }

    @Implementation
    protected static EventStream getSingle(StreamParty party, boolean create) {
        if (party == null) {
            return null;
        }
        synchronized (Engine.streams) {
            for (EventStream stream : Engine.streams.values()) {
                if (stream.getStreamPartyCount() == 1 && Engine.sameAddress(stream.getStreamParty(0), party)) {
                    return stream;
                }
            }
        }
        return create ? Engine.streamFor(party) : null;
    }

    @Implementation
    protected static EventStream generate() {
        final EventStream stream = new EventStream(Engine.newIdText("stream-"));
        Engine.streams.put(stream.key, stream);
        return stream;
    }

    @Implementation
    protected void save() {
        Engine.streams.put(mRealStream.key, mRealStream);
        Engine.eventsChanged();
    }
}
