// Stand-in for the native engine's side of cz.dorvezo.libsoftphone.telecom.ConnectionService
// (its two native methods). The engine takes over a telecom connection and is told the state of
// the telecom binding; here both are recorded so the rest of the stand-in and tests can read them.
package cz.dorvezo.stubs.engine;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.telecom.Connection;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(ConnectionService.class)
public class ShadowConnectionService extends ShadowService {
    private static final Log LOG = new Log("EngineStandIn.ConnectionService");

    private static final List<Connection> sConnections = new ArrayList<>();
    private static volatile ConnectionService.State sReportedState = ConnectionService.State.Idle;

    /**
     * The engine ties the connection to its call. The Java Connection already follows the call
     * through the engine's listeners, so the stand-in only keeps it.
     */
    @Implementation
    protected void onNewConnection(Connection connection) {
        synchronized (sConnections) {
            sConnections.add(connection);
        }
        LOG.info("Connection for call %d handed over", connection.getCallEvent().getEventId());
    }

    /**
     * The engine learns whether telecom handles audio (anything but Idle and Error).
     */
    @Implementation
    protected static void onStateChanged(ConnectionService.State state) {
        sReportedState = state;
        LOG.info("Telecom state reported: %s", state);
    }

    /** The connections handed over so far. */
    public static List<Connection> getHandedOverConnections() {
        synchronized (sConnections) {
            return Collections.unmodifiableList(new ArrayList<>(sConnections));
        }
    }

    /** The last state reported to the engine. */
    public static ConnectionService.State getReportedState() {
        return sReportedState;
    }
}
