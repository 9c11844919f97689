package cz.dorvezo.softphone.call;

/**
 * Whether the call screen is shown.
 */
public interface CallActivityLifecycleService {
    /** True while the call screen exists. */
    boolean isCallActivityCreated();

    /** True while the call screen is in front. */
    boolean isCallActivityResumed();
}
