/*
 * Draws Home's tab strip into bitmaps under Robolectric's native graphics and checks single
 * pixels: the selection indicator follows the pager's current page, and every tab's icon differs
 * in colour from the background and from the other icons while its title keeps enough contrast.
 * indicatorUnder renders the whole strip and samples its bottom row under a tab's centre, where
 * the tests expect the indicator.
 */
package cz.dorvezo.softphone.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.testing.AppTestCase;
import cz.dorvezo.widget.ViewPager;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * NATIVE mode makes draw() produce real pixels, which every check here reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabStripTest extends AppTestCase {

    private static int indicatorUnder(ViewPagerTabStrip strip, View tab) {
        Bitmap bitmap = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(bitmap));
        // tab.getLeft() is relative to the strip, matching the bitmap's coordinates, and height -
        // 1 is the bottom pixel row.
        return bitmap.getPixel(tab.getLeft() + tab.getWidth() / 2, strip.getHeight() - 1);
    }

    @Test
    public void themedIconsAndIndicatorFollowTheCurrentTab() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        ViewPagerTabs tabs = home.findViewById(R.id.tabs);
        ViewPagerTabStrip strip = (ViewPagerTabStrip) tabs.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            assertNotNull(((ImageView) strip.getChildAt(i).findViewWithTag("icon")).getDrawable());

        ViewPager pager = home.findViewById(R.id.pager);
        // false skips the smooth scroll, and idling the main looper lets the strip redraw for the
        // new page.
        pager.setCurrentItem(1, false);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Only the current tab has the indicator colour below it; the other tab's bottom pixel is
        // transparent.
        assertEquals(Color.parseColor("#1E88E5"), indicatorUnder(strip, strip.getChildAt(1)));
        assertEquals(Color.TRANSPARENT, indicatorUnder(strip, strip.getChildAt(0)));
    }

    @Test
    public void tabsShowOnABackgroundEachWithItsOwnIconAndAReadableTitle() throws Exception {
        ViewPagerTabs tabs = home("alice@acme", "wonderland").findViewById(R.id.tabs);
        Bitmap bitmap = Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888);
        tabs.draw(new Canvas(bitmap));
        // A pixel near the top-left corner is taken as the tabs' background colour.
        int background = bitmap.getPixel(1, 1);
        Set<Integer> icons = new HashSet<>();
        int[] origin = new int[2], at = new int[2];
        tabs.getLocationInWindow(origin);
        ViewPagerTabStrip strip = (ViewPagerTabStrip) tabs.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) strip.getChildAt(i);
            View icon = tab.findViewWithTag("icon");
            icon.getLocationInWindow(at);
            // Icon positions are in window coordinates, so subtracting the tabs' own window origin
            // turns them into bitmap coordinates.
            icons.add(bitmap.getPixel(at[0] - origin[0] + icon.getWidth() / 2, at[1] - origin[1] + icon.getHeight() / 2));
            // The title is taken as the tab's child at index 1 and must reach a contrast ratio
            // above 4.5 against the background.
            assertTrue(ColorUtils.calculateContrast(((TextView) tab.getChildAt(1)).getCurrentTextColor(), background) > 4.5);
        }
        icons.add(background);
        // The set reaches one entry per tab plus one only when all icon centre colours differ from
        // each other and from the background; e.g. four tabs need five distinct colours.
        assertEquals(strip.getChildCount() + 1, icons.size());
    }
}
