package cz.dorvezo.font;

import android.graphics.Typeface;

/**
 * Supplies the application's fonts. The defaults are the system sans-serif faces; an
 * implementation may supply the fonts of the theme instead.
 */
public interface FontService {
    /**
     * @return the font of ordinary text
     */
    default Typeface getDefaultFont() {
        return Typeface.DEFAULT;
    }

    /**
     * @return the light font, used for large text such as the dialled number
     */
    default Typeface getLightFont() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
