/*
 * Adds the softphone-only service bindings to a service bundle, on top of the bindings the general
 * GUI registrar makes. The single override first runs the parent registrations and then maps each
 * interface type to a lambda that produces its implementation. Two lazily created objects are each
 * shared across several interface types, so those types resolve to one instance. One binding is
 * made only when a runtime check against the given context passes.
 */
package cz.dorvezo.softphone.app

import android.content.Context
import cz.dorvezo.app.GuiServiceRegistrar
import cz.dorvezo.deeplink.ActivityRouterService
import cz.dorvezo.deeplink.DeeplinkDispatcherService
import cz.dorvezo.deeplink.DeeplinkService
import cz.dorvezo.font.FontService
import cz.dorvezo.lifecycle.ResetService
import cz.dorvezo.notification.GuiNotificationService
import cz.dorvezo.notification.NotificationsChannelsService
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.provisioning.ProvisioningService
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.push.PushService
import cz.dorvezo.softphone.call.CallActivityLifecycleService
import cz.dorvezo.softphone.call.CallActivityLifecycleServiceImpl
import cz.dorvezo.softphone.call.CallActivityLifecycleServiceNotifier
import cz.dorvezo.softphone.call.CallControlFeaturesService
import cz.dorvezo.softphone.call.CallControlFeaturesServiceImpl
import cz.dorvezo.softphone.call.CallFunctionsFactory
import cz.dorvezo.softphone.call.CallFunctionsFactoryImpl
import cz.dorvezo.softphone.call.CallUIService
import cz.dorvezo.softphone.call.GuiCallHandler
import cz.dorvezo.softphone.call.NativeCallLogProvider
import cz.dorvezo.softphone.call.TogetherStateService
import cz.dorvezo.softphone.chime.notification.ChimeNotificationService
import cz.dorvezo.softphone.message.handler.MessageHandler
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.softphone.notification.channel.ChannelManager
import cz.dorvezo.softphone.notification.impl.CommonNotificationServiceImpl
import cz.dorvezo.softphone.overlay.InCallOverlayService
import cz.dorvezo.softphone.push.GoogleServicesJsonChangeDetector
import cz.dorvezo.softphone.push.PushHandlerOwner
import cz.dorvezo.softphone.push.PushTokenChangeNotifier
import cz.dorvezo.softphone.util.RecordingPlayer
import cz.dorvezo.startup.ServiceRegistrar
import cz.dorvezo.telecom.PhoneAccountService
import cz.dorvezo.wizard.WizardFragmentService

/**
 * Extension of [GuiServiceRegistrar], only for softphone applications. Register here the services
 * which do not exist in other types of GUI.
 */
open class GuiSoftphoneServiceRegistrar : GuiServiceRegistrar() {

    /**
     * Subclasses can override this method again; if they call super, every binding below is made
     * before their own.
     */
    override fun registerServices(
        context: Context,
        serviceBundle: ServiceRegistrar.ServiceBundle,
    ) {
        // The parent registrations must run first, so any type registered both there and here is
        // bound again here afterwards. How the bundle treats such a repeated type is up to
        // ServiceRegistrar.ServiceBundle.
        super.registerServices(context, serviceBundle)

        serviceBundle(PushService::class) { PushServiceImpl() }

        serviceBundle(GoogleServicesJsonChangeDetector::class) { FirebaseTokenChangeDetector() }

        serviceBundle(PushTokenChangeNotifier::class) { FirebasePushTokenChangeNotifier() }

        serviceBundle(PushHandlerOwner::class) { FirebasePushHandlerOwner() }

        serviceBundle(SDKListenersService::class) { FirebaseListenerService() }

        serviceBundle(PreferenceKeyService::class) { DefaultPreferenceKeyService() }

        serviceBundle(PhoneAccountService::class) { PhoneAccountImpl() }

        serviceBundle(ActivityRouterService::class) { ActivityRouterImpl() }

        // The lambda captures the context passed to this method, so the channel manager is built
        // with that same context whenever the factory runs.
        serviceBundle(ChannelManager::class) { ChannelManagerImpl(context) }

        // One shared instance serves all notification service interfaces
        val commonNotificationService by lazy { CommonNotificationServiceImpl() }

        // Because the value comes from a lazy delegate, this lambda and the two below return the
        // same CommonNotificationServiceImpl. That instance is created on the first call to any of
        // them.
        serviceBundle(SoftphoneNotificationService::class) { commonNotificationService }

        serviceBundle(ChimeNotificationService::class) { commonNotificationService }

        serviceBundle(GuiNotificationService::class) { commonNotificationService }

        serviceBundle(NotificationsChannelsService::class) { NotificationsChannelsServiceImpl() }

        serviceBundle(GuiCallHandler::class) { GuiCallHandlerImpl() }

        serviceBundle(MessageHandler::class) { GuiMessageHandlerImpl() }

        serviceBundle(InCallOverlayService::class) { InCallOverlayServiceImpl() }

        serviceBundle(RecordingPlayer::class) { GuiRecordingPlayer() }

        serviceBundle(TogetherStateService::class) { TogetherStateServiceImpl() }

        // The availability check runs once, while registration is happening. If it returns false,
        // this method makes no binding for NativeCallLogProvider at all.
        if (NativeCallLogProvider.isAvailable(context)) serviceBundle(NativeCallLogProvider::class) { NativeCallLogProvider() }

        serviceBundle(WizardFragmentService::class) { DefaultWizardFragmentService() }

        serviceBundle(DeeplinkDispatcherService::class) { DeeplinkDispatcherImpl() }

        serviceBundle(FontService::class) { AppFontService() }

        serviceBundle(DeeplinkService::class) { DeeplinkServiceImpl() }

        serviceBundle(ResetService::class) { DefaultResetService() }

        serviceBundle(ProvisioningService::class) { DefaultProvisioningService() }

        // One shared instance serves both the lifecycle service and its notifier
        val callActivityLifecycleService by lazy { CallActivityLifecycleServiceImpl() }
        // Like the notification services, this binding and the notifier below share one lazily
        // created CallActivityLifecycleServiceImpl. A notification sent through the notifier type
        // therefore reaches the same object that the lifecycle type returns.
        serviceBundle(CallActivityLifecycleService::class) { callActivityLifecycleService }
        serviceBundle(CallActivityLifecycleServiceNotifier::class) { callActivityLifecycleService }
        // Unlike the shared bindings, this lambda builds a new factory and calls create on it each
        // time it is run, so it keeps no instance of its own.
        serviceBundle(CallUIService::class) { CallUIServiceFactory().create() }
        serviceBundle(CallControlFeaturesService::class) { CallControlFeaturesServiceImpl() }
        serviceBundle(CallFunctionsFactory::class) { CallFunctionsFactoryImpl() }
    }
}
