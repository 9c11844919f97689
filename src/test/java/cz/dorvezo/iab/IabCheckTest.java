/*
 * Checks the in-app billing check run by the stubbed startup, whose result the startup shadow
 * stores in a static Boolean. result reads that field, with null meaning no check has finished
 * yet. checkAgainAfter moves the shadow clock forward, clears the field, starts a new check and
 * waits for its result, so the failure counter kept in the engine preference can be followed
 * across time windows.
 */
package cz.dorvezo.iab;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.stubs.engine.ShadowStartupSoftphoneGuiContext;
import cz.dorvezo.testing.AppTestCase;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IabCheckTest extends AppTestCase {

    private static Boolean result() {
        return ShadowStartupSoftphoneGuiContext.iabCheckResult;
    }

    /** The engine runs the check again (as it does on a later start) and waits for its result. */
    private static void checkAgainAfter(Duration elapsed) throws InterruptedException {
        ShadowSystemClock.advanceBy(elapsed);
        // Clearing the last result is what makes the wait below see the new run and not the
        // previous one.
        ShadowStartupSoftphoneGuiContext.iabCheckResult = null;
        SoftphoneGuiContext.instance().checkIab();
        waitFor(() -> result() != null);
    }

    @Test
    public void withNoAddOnForSaleTheCheckAtStartSucceeds() throws Exception {
        launch();
        waitFor(() -> result() != null);
        assertTrue(result());
    }

    @Test
    public void anAddOnForSaleStaysUnpaidWithoutAStoreAndFailuresCountInTheirWindow() throws Exception {
        // One add-on offered for sale, with no store in the test environment, makes the check
        // fail.
        Engine.setPreference("iabAddonProducts", "video");
        launch();
        waitFor(() -> result() != null);
        assertFalse(result());
        assertFalse(Instance.Settings.isAddonEnabled("video"));
        // The first failure starts the counter at "1".
        assertEquals("1", Engine.getPreference("iabCheckFailures"));

        // An hour later a second failure is counted in the same window, giving "2".
        checkAgainAfter(Duration.ofHours(1));
        assertFalse(result());
        assertEquals("2", Engine.getPreference("iabCheckFailures"));
        // Twelve hours after the first failure, with two failures seen, the window starts over.
        checkAgainAfter(Duration.ofHours(12));
        assertFalse(result());
        assertNull(Engine.getPreference("iabCheckFailures"));
    }
}
