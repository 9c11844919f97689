package cz.dorvezo.cloudsoftphone;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.Log;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.process.ProcessServiceManager;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupLifecycle;

/**
 * The Cloudphone application: boots {@link Embryo} with the service registrars and supplies the
 * startup steps. {@link StartupLifecycle.State#SDKReady SDKReady} starts the SDK with the
 * {@link CloudphoneContext} as its preferences object and, before the first sign-in, creates the
 * engine's initial (pre-provisioning) context that the sign-in screens read;
 * {@link StartupLifecycle.State#Ready Ready} follows once the SDK's service is connected and settles
 * the process after a restart (restarted services that did not connect again are stopped). A
 * service that the system restarts brings the SDK up; the SDK's service shows the app's notification.
 */
public class CloudphoneApplication extends Application {

    private static final Log LOG = new Log(CloudphoneApplication.class);

    @Override
    public void onCreate() {
        super.onCreate();
        // FirebaseApp from the google-services values in the resources (push tokens).
        FirebaseApp.initializeApp(this);
        Embryo.init(this);
        Embryo.getStartupHandler().setStep(StartupLifecycle.State.SDKReady, this::startSdk);
        // Made with the process, so that services the system restarts are bound again at once.
        final ProcessServiceManager services = ProcessServiceManager.getInstance(this);
        Embryo.getStartupHandler().setStep(StartupLifecycle.State.Ready, services::notifyProcessSettledAfterRestart);
        services.setNotification(keepAliveNotification());
        // A service that the system restarts brings the SDK up again; Ready follows once it is bound.
        services.registerOnBackingServiceStartedAfterRestart(() ->
                Embryo.getStartupHandler().requireLifecycleUpgrade(StartupLifecycle.State.SDKReady, null));
    }

    /** The ongoing notification of the SDK's service: the app's name, opening the app. */
    private Notification keepAliveNotification() {
        final PendingIntent open = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, ProcessServiceManager.DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_black_24px)
                .setContentTitle(getText(R.string.app_name))
                .setContentIntent(open)
                .build();
    }

    private void startSdk() {
        Instance.initialize(this, CloudphoneContext.class);
        if (!Embryo.getService(ProvisioningService.class).isProvisioned()) {
            LOG.info("Not provisioned: creating the initial context");
            CloudphoneContext.createInitialContext();
        }
        // The notification service follows the engine's reports from the SDK's start on.
        Embryo.getService(SoftphoneNotificationService.class);
        // Ready once the SDK's service is connected.
        ProcessServiceManager.getInstance(this).getConnectedBindings().observeForever(bound -> {
            if (!bound.isEmpty()) {
                Embryo.getStartupHandler().requireLifecycleUpgrade(StartupLifecycle.State.Ready, null);
            }
        });
    }
}
