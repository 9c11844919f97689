/*
 * Builds one tab cell with an icon, an optional title and an unread-count badge in a FrameLayout.
 * The icon comes from the theme through onTheme, and onThemed shows or hides the title according
 * to the showTabTitles setting. The badge is placed using the tab width given to the constructor.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.font.FontService;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.OnThemedListener;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.rule.ImageRule;
import cz.dorvezo.theme.rule.Rule;
import cz.dorvezo.util.Units;

import static cz.dorvezo.commons.util.CollectionUtil.coalesce;

public class TabView extends FrameLayout implements OnThemeListener, OnThemedListener {
    private final ImageView mIcon;
    private final TextView  mTabTitle;
    private final TextView  mBadge;

    /**
     * Vertical margin in dp used below the icon when no title is shown, and below the title.
     */
    private static final int TITLE_MARGIN_VERTICAL = 4;

    public TabView(Context context, int tabWidth) {
        this(context, null, tabWidth);
    }

    public TabView(Context context, AttributeSet attrs, int tabWidth) {
        super(context, attrs);
        mIcon = new ImageView(context);
        // The tag lets the icon be found by its tag among the children.
        mIcon.setTag("icon");
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = Units.dp(TITLE_MARGIN_VERTICAL);
        addView(mIcon, layoutParams);

        mTabTitle = new TextView(context);
        mTabTitle.setTypeface(Embryo.getService(FontService.class).getDefaultFont());
        mTabTitle.setTextColor(Theme.getColorInt("@badge_text"));
        mTabTitle.setSingleLine();
        mTabTitle.setPadding(0, 0, 0, 0);
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = Units.dp(TITLE_MARGIN_VERTICAL);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        mTabTitle.setGravity(Gravity.CENTER);
        // The title starts hidden; setTabTitle shows it.
        mTabTitle.setVisibility(View.GONE);
        addView(mTabTitle, layoutParams);

        // Badge is placed to the top right corner of the icon.
        int badgeSize = Units.dp(20);
        layoutParams = new FrameLayout.LayoutParams(badgeSize, badgeSize);
        layoutParams.topMargin = Units.dp(7);
        int iconSize = Units.dp(24);
        // Places the badge 5 dp right of the centre of an icon 24 dp wide centred in the tab; for
        // example at a density of 1 with tabWidth 100 this is 38 + 12 + 5 = 55.
        layoutParams.leftMargin = (tabWidth - iconSize) / 2 + iconSize / 2 + Units.dp(5);
        layoutParams.gravity     = Gravity.TOP;
        mBadge = new TextView(context);
        mBadge.setTag("badge");
        // The badge background is a gradient drawable in the theme's badge color.
        mBadge.setBackground(DrawableUtil.getGradient(Theme.getColorInt("@badge"), Units.dp(11), 1));
        mBadge.setText("");
        mBadge.setTextColor(Theme.getColorInt("@badge_text"));
        mBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        mBadge.setTypeface(Embryo.getService(FontService.class).getDefaultFont());
        mBadge.setGravity(Gravity.CENTER);
        // INVISIBLE rather than GONE keeps the badge in the layout while there are no unread
        // items.
        mBadge.setVisibility(View.INVISIBLE);
        addView(mBadge, layoutParams);
    }

    /**
     * With titles on, the title shows the content description and the icon moves to the top with a
     * 10 dp margin; with titles off, the icon is centred again.
     */
    public void setTabTitle(boolean enabled) {
        FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) mIcon.getLayoutParams();
        if (enabled) {
            mTabTitle.setText(getContentDescription());
            mTabTitle.setVisibility(View.VISIBLE);
            iconLayoutParams.bottomMargin = Units.dp(10);
            iconLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else {
            iconLayoutParams.bottomMargin = Units.dp(TITLE_MARGIN_VERTICAL);
            mTabTitle.setVisibility(View.GONE);
            iconLayoutParams.gravity = Gravity.CENTER;
        }
        mIcon.setLayoutParams(iconLayoutParams);
    }

    /**
     * Returns the title text, which stays empty until setTabTitle(true) has copied in the content
     * description.
     */
    public String getTitle() {
        return mTabTitle.getText().toString();
    }

    /**
     * Null counts as 0; the count is always written, but the badge is shown only for values above
     * 0, so 3 shows "3" and 0 or -1 hide it.
     */
    public void setUnreadNotification(Integer unread) {
        unread = coalesce(unread, 0);
        mBadge.setText(String.valueOf(unread));
        mBadge.setVisibility(unread <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Takes only image rules, using the drawable as the tab icon; returns false for other rule
     * types.
     */
    @Override
    public boolean onTheme(Rule rule) {
        if (rule instanceof ImageRule) {
            Drawable icon = ((ImageRule) rule).get();
            mIcon.setImageDrawable(icon);
            return true;
        }
        return false;
    }

    @Override
    public void onThemed() {
        boolean showTabTitles = SoftphoneGuiContext.instance().showTabTitles.get();
        setTabTitle(showTabTitles);
    }
}
