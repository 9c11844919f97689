package cz.dorvezo.stubs.engine;

import cz.dorvezo.ali.PeerAddress;

import org.robolectric.annotation.Implements;

/**
 * Shadows nothing: it is listed only so that {@link PeerAddress} is instrumented. Its constructor
 * calls the overridable set(), which in ResolvedPeerAddress reaches a native method; an
 * instrumented superclass makes Robolectric create the subclass's shadow
 * ({@link ShadowResolvedPeerAddress}) before that call, not after the superclass constructor.
 */
@Implements(PeerAddress.class)
public class ShadowPeerAddress {
}
