/*
 * Checks how Strings resolves text: a key starting with "@" is read from the app's resources,
 * other text passes through unchanged, empty text gives null, and a JSON dictionary of
 * translations is looked up by the default locale. It also opens a variant that Theme's
 * addVariants, called by reflection, adds from a folder at the assets' root.
 */
package cz.dorvezo.theme;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.support.service.AndroidAssetService;
import cz.dorvezo.libsoftphone.support.service.AssetService;
import cz.dorvezo.theme.variant.Variants;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

public class ThemeStringsWidgetsTest extends AppTestCase {

    /**
     * Captured when the test object is built, before the test changes the default locale.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void keysComeFromResourcesAndDictionariesFollowTheLocale() throws Exception {
        launch();
        assertEquals("Silent", Strings.get("@ringtone_silent"));
        assertEquals("plain text", Strings.get("plain text"));
        assertNull(Strings.get(""));
        // Variants in a folder at the assets' root open.
        Variants html = new Variants();
        // The arguments are an empty base path and the folder "html".
        ReflectionHelpers.callInstanceMethod(Theme.instance(), "addVariants", from(Variants.class, html),
                from(AssetService.class, new AndroidAssetService()), from(File.class, new File("")), from(File.class, new File("html")));
        assertNotNull(html.values().iterator().next().open());

        // With de-AT the exact tag matches; with de-DE only the language "de" does; with fr-FR
        // neither does, so the "" entry is used.
        Json greeting = Json.parse("{\"de-AT\": \"Servus\", \"de\": \"Hallo\", \"\": \"Hello\"}");
        Locale.setDefault(new Locale("de", "AT"));
        assertEquals("Servus", Strings.get(greeting));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("Hallo", Strings.get(greeting));
        Locale.setDefault(Locale.FRANCE);
        assertEquals("Hello", Strings.get(greeting));
    }
}
