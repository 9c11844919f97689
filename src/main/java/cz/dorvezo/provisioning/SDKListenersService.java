package cz.dorvezo.provisioning;

import cz.dorvezo.commons.Disposable;

/**
 * The registry of SDK event listeners: an object that implements any of the
 * {@code cz.dorvezo.libsoftphone.support.Listeners} interfaces receives those events until the
 * returned handle is disposed.
 */
public interface SDKListenersService {

    Disposable register(Object listener);
}
