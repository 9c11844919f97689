package cz.dorvezo.ali;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

/**
 * Screen size and density, read once when built.
 * <p>
 * The screen size is that of the whole display (or the largest window on it, on Android 11 and
 * later), in pixels; the metrics sizes are those of the resources' {@link DisplayMetrics}.
 */
public class AndroidMetrics {
    private static final Log LOG = new Log(AndroidMetrics.class);

    private final int mScreenWidth;
    private final int mScreenHeight;
    private final int mMetricsWidthPixels;
    private final int mMetricsHeightPixels;
    private final float mDensity;

    /**
     * Reads the metrics from the window manager (may be null) and resources.
     */
    public AndroidMetrics(@Nullable WindowManager windowManager, Resources resources) {
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        mMetricsWidthPixels = metrics.widthPixels;
        mMetricsHeightPixels = metrics.heightPixels;
        mDensity = metrics.density;

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (windowManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
                    width = bounds.width();
                    height = bounds.height();
                } else {
                    final DisplayMetrics real = new DisplayMetrics();
                    final Display display = windowManager.getDefaultDisplay();
                    display.getRealMetrics(real);
                    width = real.widthPixels;
                    height = real.heightPixels;
                }
            } catch (RuntimeException e) {
                LOG.warning("Can't read the display size, using resource metrics: %s", e);
            }
        }
        mScreenWidth = width;
        mScreenHeight = height;
    }

    /**
     * Width of the screen in pixels.
     */
    public int getScreenWidth() {
        return mScreenWidth;
    }

    /**
     * Height of the screen in pixels.
     */
    public int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * Height of the display area the resources describe, in pixels.
     */
    public int getMetricsHeightPixels() {
        return mMetricsHeightPixels;
    }

    /**
     * Logical density (1.0 at 160 dpi).
     */
    public float getScreenDensity() {
        return mDensity;
    }

    @Override
    public String toString() {
        return "AndroidMetrics{screen=" + mScreenWidth + "x" + mScreenHeight + ", metrics="
                + mMetricsWidthPixels + "x" + mMetricsHeightPixels + ", density=" + mDensity + "}";
    }
}
