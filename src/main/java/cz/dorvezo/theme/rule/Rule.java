package cz.dorvezo.theme.rule;

/**
 * Base of the values a {@link cz.dorvezo.theme.Stylesheet} hands to themed views.
 */
public abstract class Rule {

    protected Rule(String selector) {
    }
}
