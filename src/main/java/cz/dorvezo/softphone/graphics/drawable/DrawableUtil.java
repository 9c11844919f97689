package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import cz.dorvezo.softphone.quickdial.QuickDialItem;

/**
 * Small helpers for drawables.
 */
public class DrawableUtil {
    /**
     * @return the placeholder avatar of a quick-dial item: its initials on a color of its number
     */
    public static AvatarDrawable getDefaultAvatarForQuickDial(QuickDialItem item) {
        String name = item != null ? item.getDisplayName() : null;
        String uri = item != null ? item.getUri() : null;
        return new AvatarDrawable(name, AvatarDrawable.pickColor(uri != null ? uri : name));
    }

    /**
     * Tints the drawable with the color. Does nothing for null.
     */
    public static void setDrawableColor(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /**
     * @param color        the fill color
     * @param cornerRadius the corner radius in pixels
     * @param strokeWidth  the width of the border, in the same color, in pixels
     * @return a rounded rectangle filled with the color, e.g. the background of a badge
     */
    public static Drawable getGradient(int color, int cornerRadius, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, color);
        }
        return drawable;
    }
}
