package cz.dorvezo.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Converts density-independent sizes to pixels for the current display.
 */
public final class Units {
    private Units() {
    }

    /**
     * The pixels of the given dp, rounded.
     */
    public static int dp(int dp) {
        return dp((float) dp);
    }

    /**
     * The pixels of the given dp, rounded.
     */
    public static int dp(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()));
    }

    private static DisplayMetrics metrics() {
        return AndroidUtil.getResources().getDisplayMetrics();
    }
}
