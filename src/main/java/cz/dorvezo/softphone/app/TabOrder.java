package cz.dorvezo.softphone.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The tabs of the home screen in the order they are shown, and the tab selected at start.
 * <p>
 * Built from the user's order ({@code userTabOrder}), else the configured order ({@code tabOrder}),
 * else the default order. Unknown tags and tabs that cannot be shown are dropped (contacts without a
 * contact source), duplicates are kept once, and tabs with {@link DefaultOrderPolicy#LAST} go to
 * the end.
 */
public class TabOrder implements Parcelable {
    /** Tabs shown on the strip; later tabs go to the overflow menu. */
    private static final int MAX_TABS = 5;
    /** Order used when neither the user nor the configuration gives one. */
    static final String DEFAULT_ORDER = "qd,history,keypad,contacts";

    private final List<Tab> mTabs;
    private final Tab mInitialTab;

    TabOrder(@NonNull List<Tab> tabs, @Nullable Tab initialTab) {
        mTabs = new ArrayList<>(tabs);
        mInitialTab = initialTab != null && mTabs.contains(initialTab) ? initialTab
                : (mTabs.isEmpty() ? null : mTabs.get(0));
    }

    /**
     * Builds the tab order now in effect.
     */
    @NonNull
    public static TabOrder build(@NonNull Context context) {
        final SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();
        final List<Tab> tabs = parse(getOrderString(guiContext));
        // The contacts tab needs at least one contact source.
        if (TextUtils.isEmpty(guiContext.contactSources.get()) && tabs.size() > 1)
            tabs.remove(Tab.CONTACTS);
        return new TabOrder(tabs, Tab.from(guiContext.initialTab.get()));
    }

    private static String getOrderString(SoftphoneGuiContext guiContext) {
        final String userOrder = guiContext.userTabOrder.get();
        if (!TextUtils.isEmpty(userOrder) && !parse(userOrder).isEmpty())
            return userOrder;
        final String configOrder = guiContext.tabOrder.get();
        if (!TextUtils.isEmpty(configOrder) && !parse(configOrder).isEmpty())
            return configOrder;
        return DEFAULT_ORDER;
    }

    /**
     * Known, showable tabs of a comma separated tag list, each once, LAST tabs at the end.
     */
    @NonNull
    static List<Tab> parse(@Nullable String csv) {
        final List<Tab> tabs = new ArrayList<>();
        if (csv == null)
            return tabs;
        for (String tag : csv.split(",")) {
            final Tab tab = Tab.from(tag.trim());
            if (tab != null && !tabs.contains(tab) && TabFragmentHandler.isSupported(tab))
                tabs.add(tab);
        }
        final List<Tab> last = tabs.stream()
                .filter(t -> t.defaultOrderPolicy == DefaultOrderPolicy.LAST)
                .collect(Collectors.toList());
        tabs.removeAll(last);
        tabs.addAll(last);
        return tabs;
    }

    /** Tabs on the strip; tabs from this position on go to the overflow menu. */
    public static int getMaxTabs() {
        return MAX_TABS;
    }

    /**
     * Comma separated tags of the order now in effect (known tags only).
     */
    @NonNull
    public static String getTabOrderValue() {
        return build(AndroidUtil.getContext()).toValue();
    }

    /** Comma separated tags of this order. */
    @NonNull
    public String toValue() {
        return mTabs.stream().map(t -> t.tag).collect(Collectors.joining(","));
    }

    /** The tab selected at start. */
    @Nullable
    public Tab getInitialTab() {
        return mInitialTab;
    }

    /** Position of the initial tab, 0 when there is none. */
    public int getInitialTabPos() {
        final int pos = getTabPosition(mInitialTab);
        return Math.max(pos, 0);
    }

    /** The tab at a position, null when out of range. */
    @Nullable
    public Tab tabForPosition(int position) {
        return position >= 0 && position < mTabs.size() ? mTabs.get(position) : null;
    }

    /** Position of a tab, -1 when absent. */
    public int getTabPosition(@Nullable Tab tab) {
        return tab == null ? -1 : mTabs.indexOf(tab);
    }

    /** The tab of this order with the given tag, null when absent. */
    @Nullable
    public Tab findTabByTag(@Nullable String tag) {
        final Tab tab = Tab.from(tag);
        return mTabs.contains(tab) ? tab : null;
    }

    /** The tabs in order (a copy). */
    @NonNull
    public List<Tab> getTabs() {
        return new ArrayList<>(mTabs);
    }

    /** Replaces the order with the given tags, keeping only tabs of this order. */
    void reorder(@NonNull String csv) {
        final List<Tab> newOrder = new ArrayList<>();
        for (String tag : csv.split(",")) {
            final Tab tab = Tab.from(tag.trim());
            if (tab != null && mTabs.contains(tab) && !newOrder.contains(tab))
                newOrder.add(tab);
        }
        for (Tab tab : mTabs) {
            if (!newOrder.contains(tab))
                newOrder.add(tab);
        }
        mTabs.clear();
        mTabs.addAll(newOrder);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TabOrder))
            return false;
        final TabOrder other = (TabOrder) o;
        return mTabs.equals(other.mTabs) && mInitialTab == other.mInitialTab;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mTabs, mInitialTab);
    }

    @NonNull
    @Override
    public String toString() {
        return "TabOrder{" + toValue() + ", initial=" + mInitialTab + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toValue());
        dest.writeString(mInitialTab == null ? null : mInitialTab.tag);
    }

    public static final Creator<TabOrder> CREATOR = new Creator<TabOrder>() {
        @Override
        public TabOrder createFromParcel(Parcel in) {
            final String order = in.readString();
            final String initial = in.readString();
            return new TabOrder(parse(order), Tab.from(initial));
        }

        @Override
        public TabOrder[] newArray(int size) {
            return new TabOrder[size];
        }
    };
}
