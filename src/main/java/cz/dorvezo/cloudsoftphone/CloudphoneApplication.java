package cz.dorvezo.cloudsoftphone;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import cz.dorvezo.ali.Log;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.process.ProcessServiceManager;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupLifecycle;

/**
 * The Cloudphone application: boots {@link Embryo} with the service registrars and supplies the
 * startup steps. {@link StartupLifecycle.State#SDKReady SDKReady} starts the SDK with the
 * {@link CloudphoneContext} as its preferences object and, before the first sign-in, creates the
 * engine's initial (pre-provisioning) context that the sign-in screens read;
 * {@link StartupLifecycle.State#Ready Ready} follows once the SDK's service is connected and settles
 * the process after a restart (restarted services that did not connect again are stopped).
 */
public class CloudphoneApplication extends Application {

    private static final Log LOG = new Log(CloudphoneApplication.class);

    /** Registrars run when the manifest names none. */
    static final String[] DEFAULT_REGISTRARS = {
            "cz.dorvezo.softphone.app.GuiSoftphoneServiceRegistrar",
            CloudServiceRegistrar.class.getName(),
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // FirebaseApp from the google-services values in the resources (push tokens).
        FirebaseApp.initializeApp(this);
        Embryo.init(this, DEFAULT_REGISTRARS);
        Embryo.getStartupHandler().setStep(StartupLifecycle.State.SDKReady, this::startSdk);
        // Made with the process, so that services the system restarts are bound again at once.
        Embryo.getStartupHandler().setStep(StartupLifecycle.State.Ready,
                ProcessServiceManager.getInstance(this)::notifyProcessSettledAfterRestart);
    }

    private void startSdk() {
        Instance.initialize(this, CloudphoneContext.class);
        if (!Embryo.getService(ProvisioningService.class).isProvisioned()) {
            LOG.info("Not provisioned: creating the initial context");
            CloudphoneContext.createInitialContext();
        }
        // Ready once the SDK's service is connected.
        ProcessServiceManager.getInstance(this).getConnectedBindings().observeForever(bound -> {
            if (!bound.isEmpty()) {
                Embryo.getStartupHandler().requireLifecycleUpgrade(StartupLifecycle.State.Ready, null);
            }
        });
    }
}
