package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.event.Event;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the engine's event store ({@link Event#save()}) over {@link Engine#events}.
 */
@Implements(Event.class)
public class ShadowEvent {
    @RealObject
    private Event mRealEvent;

    @Implementation
    protected void save() {
        Engine.store(mRealEvent);
        Engine.eventsChanged();
    }
}
