package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;

/**
 * A stored dial action with the number rewriting rules that apply when it is used.
 */
public final class DialActionItem implements Cloneable {
    @NonNull
    @JNI
    private DialAction mAction;
    @NonNull
    @JNI
    private String mRewritingXml;

    @JNI
    public DialActionItem(@NonNull DialAction action, @NonNull String rewritingXml) {
        mAction = action;
        mRewritingXml = rewritingXml;
    }

    @NonNull
    public DialAction getAction() {
        return mAction;
    }

    /**
     * The rewriting rules as XML text ({@code <rewriting>…</rewriting>}), empty when there are none.
     */
    @NonNull
    public String getRewritingXml() {
        return mRewritingXml;
    }

    @NonNull
    @Override
    public DialActionItem clone() {
        try {
            return (DialActionItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
