package cz.dorvezo.softphone.call;

/**
 * Whether the call screen is shown.
 */
public interface CallActivityLifecycleService {
}
