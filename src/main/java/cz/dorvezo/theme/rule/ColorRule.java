package cz.dorvezo.theme.rule;

import android.widget.TextView;

/**
 * A color from the stylesheet, resolved against the theme colors.
 */
public class ColorRule extends Rule {
    private final Integer mColor;

    public ColorRule(String selector, Integer color) {
        super(selector);
        mColor = color;
    }

    /**
     * @return the color, or null if it could not be resolved
     */
    public Integer get() {
        return mColor;
    }

    /**
     * Sets the color as the text color of the view. Nothing happens for an unresolved color.
     */
    public void apply(TextView view) {
        if (mColor != null && view != null) {
            view.setTextColor(mColor);
        }
    }
}
