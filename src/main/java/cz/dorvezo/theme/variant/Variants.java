package cz.dorvezo.theme.variant;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

/**
 * All variants of one theme resource, keyed by their qualifiers (resolution, language, ...). The
 * entry with an empty qualifier set is the default variant.
 * <p>
 * Qualifiers come from the local name of each file: "ring.mp3" has none, "icon.hdpi.png" has
 * "hdpi"; in a folder variant "icon/xhdpi.png" or "ring/cs/default.mp3" the inner folder names and
 * the file's name parts other than "default" and the extension are the qualifiers.
 */
public class Variants extends LinkedHashMap<Set<String>, Variant> {
    public static final String DEFAULT = "default";

    /**
     * Adds a variant under the qualifiers derived from its local name.
     *
     * @param variant   the variant
     * @param localized its name relative to the resource, e.g. "icon.hdpi.png" or "icon/hdpi.png"
     * @return the variant the qualifiers held before, or null
     */
    public Variant put(Variant variant, File localized) {
        return put(qualifiersOf(localized), variant);
    }

    /**
     * @return the qualifiers of a local name, see the class description
     */
    public static Set<String> qualifiersOf(File localized) {
        Set<String> result = new TreeSet<>();
        String[] parts = localized.getPath().replace('\\', '/').split("/");
        String last = parts[parts.length - 1];
        String[] tokens = last.split("\\.");
        // The extension is never a qualifier.
        int end = tokens.length > 1 ? tokens.length - 1 : tokens.length;
        if (parts.length == 1) {
            // Single file: the first token is the resource name itself.
            for (int i = 1; i < end; i++) {
                addQualifier(result, tokens[i]);
            }
        } else {
            // Folder variant: the first part is the resource folder.
            for (int i = 1; i < parts.length - 1; i++) {
                addQualifier(result, parts[i]);
            }
            for (int i = 0; i < end; i++) {
                addQualifier(result, tokens[i]);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    private static void addQualifier(Set<String> result, String token) {
        if (!token.isEmpty() && !DEFAULT.equals(token)) {
            result.add(token);
        }
    }
}
