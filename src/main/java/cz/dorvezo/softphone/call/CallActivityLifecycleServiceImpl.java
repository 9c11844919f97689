package cz.dorvezo.softphone.call;

/**
 * Keeps the call screen's lifecycle as its notifier reports it. Several screens may exist at once,
 * so creations and resumes are counted.
 */
public class CallActivityLifecycleServiceImpl implements CallActivityLifecycleService, CallActivityLifecycleServiceNotifier {
    private int mCreated;
    private int mResumed;

    @Override
    public synchronized boolean isCallActivityCreated() {
        return mCreated > 0;
    }

    @Override
    public synchronized boolean isCallActivityResumed() {
        return mResumed > 0;
    }

    @Override
    public synchronized void onCallActivityCreated() {
        mCreated++;
    }

    @Override
    public synchronized void onCallActivityResumed() {
        mResumed++;
    }

    @Override
    public synchronized void onCallActivityPaused() {
        mResumed = Math.max(0, mResumed - 1);
    }

    @Override
    public synchronized void onCallActivityDestroyed() {
        mCreated = Math.max(0, mCreated - 1);
    }
}
