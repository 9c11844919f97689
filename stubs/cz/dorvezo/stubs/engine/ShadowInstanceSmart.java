package cz.dorvezo.stubs.engine;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's smart (in-app) contact lookup ({@link Instance.Contacts.Smart}) over
 * {@link Engine#smartContacts}.
 */
@Implements(Instance.Contacts.Smart.class)
public class ShadowInstanceSmart {
    @Implementation
    protected static Json.Dict find(String uri) {
        return Engine.findSmartContact(uri);
    }
}
