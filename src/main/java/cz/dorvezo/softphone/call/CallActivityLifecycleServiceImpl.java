package cz.dorvezo.softphone.call;

/**
 * Takes the call screen's lifecycle as its notifier reports it; nothing reads it yet.
 */
public class CallActivityLifecycleServiceImpl implements CallActivityLifecycleService, CallActivityLifecycleServiceNotifier {
    @Override
    public void onCallActivityCreated() {
    }

    @Override
    public void onCallActivityResumed() {
    }

    @Override
    public void onCallActivityPaused() {
    }

    @Override
    public void onCallActivityDestroyed() {
    }
}
