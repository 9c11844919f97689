package cz.dorvezo.provisioning;

import cz.dorvezo.ali.Xml;

/**
 * Whether and how the application is provisioned, and the hand-over of a downloaded provisioning
 * to the engine.
 */
public interface ProvisioningService {

    /**
     * True once the engine holds a provisioning (the sign-in is done).
     */
    boolean isProvisioned();

    /**
     * True when the current provisioning came from the test portal (cloud id entered with a
     * trailing '*').
     */
    boolean isTestProvisioning();

    /**
     * The cloud id of the current provisioning, or null when not provisioned.
     */
    String getCurrentCloudId();

    /**
     * Takes a successfully downloaded provisioning into the engine. Afterwards
     * {@link #isProvisioned()} is true.
     *
     * @param externalProvisioning       the external provisioning downloaded with it, may be null
     * @param globalExternalProvisioning the global external provisioning, may be null
     */
    void onProvisioned(Xml externalProvisioning, Xml globalExternalProvisioning);

    /**
     * Drops whatever a failed download left behind.
     */
    void clearProvisioning();
}
