package cz.dorvezo.libsoftphone.internal.process;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeepAliveTest extends AppTestCase {

    /** After sign-in the SDK's service is in the foreground; restarted by the system, it is bound again and calls are notified. */
    @Test
    public void sdkServiceRunsInForegroundAndIsReboundAfterRestart() throws Exception {
        signIn("alice@acme", "wonderland");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertOngoing(manager);

        // The service's process dies: it is no longer connected, and the teardown still releases its binding.
        ServiceConnection bound = shadowOf((Application) context).getBoundServiceConnections().get(0);
        bound.onServiceDisconnected(new ComponentName(context, SdkService.class));
        assertTrue(ProcessServiceManager.getInstance(context).getConnectedBindings().getValue().isEmpty());
        // The process goes down; the system starts the sticky service again with a null intent.
        Instance.teardown();
        assertTrue(shadowOf((Application) context).getUnboundServiceConnections().contains(bound));
        manager.cancelAll();
        Service restarted = Robolectric.buildService(SdkService.class).create().get();
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        ShadowLooper.idleMainLooper();
        assertOngoing(manager);
        // With no screen opened since, an incoming call still rings with its notification.
        Engine.simulateIncomingCall("+420601123456");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(manager).getNotification(NotificationType.IncomingCall.getNotificationId()) != null);
    }

    /** A service restarted before the app starts is bound again and kept; once it is connected the process settles. */
    @Test
    public void processSettlesOnceTheRestartedServiceIsConnected() throws Exception {
        Robolectric.buildService(SdkService.class).create().get().onStartCommand(null, 0, 1);
        launch();
        ShadowLooper.idleMainLooper();
        assertOngoing(context.getSystemService(NotificationManager.class));
        assertTrue(RestartedServiceRegistry.getInstance().getRestartedServices().getValue().isEmpty());
    }

    /** A service that the system restarts in a new process brings the SDK up, shown by the app's notification. */
    @Test
    public void restartedServiceStartsTheSdkWithTheAppsNotification() throws Exception {
        Robolectric.buildService(SdkService.class).create().get().onStartCommand(null, 0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(Instance.isInitialized());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertOngoing(manager);
        Notification n = shadowOf(manager).getNotification(ProcessServiceManager.DEFAULT_NOTIFICATION_ID);
        assertEquals(context.getString(R.string.app_name), shadowOf(n).getContentTitle());
    }

    private static void assertOngoing(NotificationManager manager) {
        Notification n = shadowOf(manager).getNotification(ProcessServiceManager.DEFAULT_NOTIFICATION_ID);
        assertTrue("no foreground notification", n != null && (n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
    }
}
