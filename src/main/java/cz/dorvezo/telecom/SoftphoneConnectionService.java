package cz.dorvezo.telecom;

import cz.dorvezo.libsoftphone.telecom.ConnectionService;

/**
 * The app's connection service, declared in the manifest; the app's phone accounts point to it.
 * All the work is done by {@link ConnectionService}.
 */
public class SoftphoneConnectionService extends ConnectionService {
}
