package cz.dorvezo.theme.rule;

/**
 * Base of the values a {@link cz.dorvezo.theme.Stylesheet} hands to themed views.
 */
public abstract class Rule {
    private final String mSelector;

    protected Rule(String selector) {
        mSelector = selector;
    }

    /**
     * @return the stylesheet selector that matched, e.g. "TabView#keypad"
     */
    public String getSelector() {
        return mSelector;
    }
}
