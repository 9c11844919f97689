/*
 * Checks what call-integration mode the app keeps at startup on a given device maker.
 * integrationModeAtStartOn fakes the manufacturer, clears the cached OEM wrapper so it is chosen
 * again for that maker, turns on the telecom feature, asks for managed mode and signs in, then
 * returns the mode that the engine ends up with.
 */
package cz.dorvezo.libsoftphone.internal.oem;

import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OemQuirksTest extends AppTestCase {

    @After
    public void forgetTheDevice() {
        // The wrapper is kept in a static field, so it is cleared after each test to stop the
        // faked maker reaching later tests.
        ReflectionHelpers.setStaticField(OEMProvider.class, "sWrapper", null);
    }

    private String integrationModeAtStartOn(String manufacturer) throws Exception {
        ShadowBuild.setManufacturer(manufacturer);
        // Without this reset a wrapper cached for an earlier maker would still be used.
        ReflectionHelpers.setStaticField(OEMProvider.class, "sWrapper", null);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELECOM, true);
        Engine.setPreference("callIntegrationMode", "managed");
        signIn("alice@acme", "wonderland");
        return Engine.getPreference("callIntegrationMode");
    }

    @Test
    public void pixelFallsBackToSelfManagedCallIntegration() throws Exception {
        // On the Google maker the requested managed mode is replaced by "bestEffort".
        assertEquals("bestEffort", integrationModeAtStartOn("Google"));
    }

    @Test
    public void oppoGetsNoCallIntegration() throws Exception {
        // On OPPO the mode becomes "off".
        assertEquals("off", integrationModeAtStartOn("OPPO"));
    }
}
