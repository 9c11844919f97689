package cz.dorvezo.theme;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

import cz.dorvezo.ali.Json;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ThemeStringsWidgetsTest extends AppTestCase {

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

        Json greeting = Json.parse("{\"de-AT\": \"Servus\", \"de\": \"Hallo\", \"\": \"Hello\"}");
        Locale.setDefault(new Locale("de", "AT"));
        assertEquals("Servus", Strings.get(greeting));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("Hallo", Strings.get(greeting));
        Locale.setDefault(Locale.FRANCE);
        assertEquals("Hello", Strings.get(greeting));
    }
}
