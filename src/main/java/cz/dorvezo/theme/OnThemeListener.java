package cz.dorvezo.theme;

import cz.dorvezo.theme.rule.Rule;

/**
 * Implemented by views that want to be themed by the {@link Stylesheet}. The stylesheet hands each
 * matching rule to {@link #onTheme(Rule)}.
 */
public interface OnThemeListener {
    /**
     * @param rule the rule matching this view
     * @return true if the rule was consumed by the view
     */
    boolean onTheme(Rule rule);
}
