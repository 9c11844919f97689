package cz.dorvezo.softphone.call;

/**
 * Receives the lifecycle of the call screen, for {@link CallActivityLifecycleService}.
 */
public interface CallActivityLifecycleServiceNotifier {
    void onCallActivityCreated();

    void onCallActivityResumed();

    void onCallActivityPaused();

    void onCallActivityDestroyed();
}
