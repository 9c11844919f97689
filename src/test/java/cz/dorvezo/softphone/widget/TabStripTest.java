package cz.dorvezo.softphone.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.testing.AppTestCase;
import cz.dorvezo.widget.ViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabStripTest extends AppTestCase {

    private static int indicatorUnder(ViewPagerTabStrip strip, View tab) {
        Bitmap bitmap = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(bitmap));
        return bitmap.getPixel(tab.getLeft() + tab.getWidth() / 2, strip.getHeight() - 1);
    }

    @Test
    public void themedIconsAndIndicatorFollowTheCurrentTab() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        ViewPagerTabs tabs = home.findViewById(R.id.tabs);
        ViewPagerTabStrip strip = tabs.getStrip();
        for (int i = 0; i < strip.getChildCount(); i++)
            assertNotNull(((ImageView) strip.getChildAt(i).findViewWithTag("icon")).getDrawable());

        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(Color.parseColor("#1E88E5"), indicatorUnder(strip, strip.getChildAt(1)));
        assertEquals(Color.TRANSPARENT, indicatorUnder(strip, strip.getChildAt(0)));
    }
}
