package cz.dorvezo.softphone.call;

/**
 * Decides which functions the call screen offers for a call.
 */
public interface CallFunctionsFactory {
}
