package cz.dorvezo.libsoftphone.mergeable;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;

/**
 * Says who made a change to a mergeable configuration node. A change made by the user or by
 * provisioning takes effect over any value; a default does not overwrite a value either of them set.
 */
public final class MergeableNodeAttributes {
    public static final int PRIORITY_GUI = 10;
    public static final int PRIORITY_PROVISIONING = 20;

    @JNI
    public final int priority;

    @JNI
    public MergeableNodeAttributes(int priority) {
        this.priority = priority;
    }

    /**
     * A change made by the user in the app.
     */
    @NonNull
    public static MergeableNodeAttributes gui() {
        return new MergeableNodeAttributes(PRIORITY_GUI);
    }

    /**
     * A change made by provisioning.
     */
    @NonNull
    public static MergeableNodeAttributes provisioning() {
        return new MergeableNodeAttributes(PRIORITY_PROVISIONING);
    }

    /**
     * True when a change with these attributes may replace a value set with the other priority:
     * a change of the user or of provisioning always may, a lower one not over a higher one.
     */
    public boolean canOverride(int otherPriority) {
        return priority >= PRIORITY_GUI || priority >= otherPriority;
    }
}
