package cz.dorvezo.softphone.call;

/**
 * The app's {@link CallFunctionsFactory}; the call screen does not ask it yet.
 */
public class CallFunctionsFactoryImpl implements CallFunctionsFactory {
}
