package cz.dorvezo.theme.rule;

import android.graphics.drawable.Drawable;

/**
 * An image from the stylesheet, resolved against the theme drawables.
 */
public class ImageRule extends Rule {
    private final Drawable mDrawable;

    public ImageRule(String selector, Drawable drawable) {
        super(selector);
        mDrawable = drawable;
    }

    /**
     * @return the drawable, or null if it could not be resolved
     */
    public Drawable get() {
        return mDrawable;
    }
}
