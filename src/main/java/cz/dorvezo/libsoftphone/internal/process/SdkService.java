package cz.dorvezo.libsoftphone.internal.process;

/**
 * The SDK's own service: bound by {@link cz.dorvezo.libsoftphone.Instance} while the SDK runs, it
 * keeps the process in the foreground with the ongoing notification and, being sticky, is
 * started and bound again after the system restarts it.
 */
public class SdkService extends ServiceBundle.ServiceBase {
}
