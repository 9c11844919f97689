package cz.dorvezo.data.nrewrite;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;

import java.util.Locale;

/**
 * Number rewriting rules, read from their XML ({@code <rewriting>} with {@code <rule>} elements,
 * each holding conditions and actions).
 */
public class NRewriting {

    private static final String DIAL_ACTION = "dialaction";

    private final Xml mRoot;

    /**
     * @param rewritingXml the rules' XML text; null or empty means no rules
     */
    public NRewriting(@Nullable String rewritingXml) {
        mRoot = rewritingXml == null || rewritingXml.trim().isEmpty() ? null : Xml.parse(rewritingXml);
    }

    /**
     * Whether a rule sets a dial action: a {@code <dialAction>} element, or an {@code <action>}
     * whose type is "dialAction".
     */
    public boolean containsDialAction() {
        return mRoot != null && containsDialAction(mRoot);
    }

    private static boolean containsDialAction(Xml element) {
        String name = element.getName();
        if (name != null && name.toLowerCase(Locale.ROOT).equals(DIAL_ACTION)) {
            return true;
        }
        if ("action".equals(name)) {
            String type = element.getAttribute("type");
            if (type != null && type.toLowerCase(Locale.ROOT).equals(DIAL_ACTION)) {
                return true;
            }
        }
        for (Xml child : element.getChildren()) {
            if (containsDialAction(child)) {
                return true;
            }
        }
        return false;
    }
}
