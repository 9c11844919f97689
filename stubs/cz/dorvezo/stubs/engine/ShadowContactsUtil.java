// Stand-in for the native engine's contact-source sign-in behind
// cz.dorvezo.libsoftphone.internal.contacts.ContactsUtil (getLoginStateNative, logInNative,
// logOutNative). The real engine runs an OAuth sign-in with the provider; the stand-in signs in at
// once and reports the changes like the engine does.
package cz.dorvezo.stubs.engine;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.internal.contacts.ContactsUtil;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.EnumMap;
import java.util.Map;

@Implements(ContactsUtil.class)
public class ShadowContactsUtil {
    private static final Log LOG = new Log("EngineStandIn.ContactsUtil");
    private static final Map<ContactSource, LoginState> sStates = new EnumMap<>(ContactSource.class);

    @Implementation
    protected static LoginState getLoginStateNative(ContactSource source) {
        synchronized (sStates) {
            return sStates.getOrDefault(source, LoginState.LoggedOut);
        }
    }

    @Implementation
    protected static void logInNative(ContactSource source) {
        setState(source, LoginState.LoggingIn);
        setState(source, LoginState.LoggedIn);
    }

    @Implementation
    protected static void logOutNative(ContactSource source) {
        setState(source, LoginState.LoggedOut);
    }

    private static void setState(ContactSource source, LoginState state) {
        synchronized (sStates) {
            sStates.put(source, state);
        }
        LOG.info("Contact source %s: %s", source.getId(), state);
        Listeners.dispatch(Listeners.OnContactSourceLoginStateChanged.class,
                listener -> listener.onContactSourceLoginStateChanged(source));
    }
}
