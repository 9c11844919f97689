package cz.dorvezo.softphone.quickdial;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.util.Types;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One quick-dial entry: a mergeable node of string values ("uri", "displayName", "portrait",
 * ...). Each value remembers the priority of the layer that set it (GUI, provisioning); a value is
 * changed only by a layer of the same or a higher priority. The item's priority is the highest of
 * its layers: items above the GUI's priority are locked in the GUI.
 */
public class QuickDialItem implements Cloneable {

    static final String KEY_DOWNLOADED_PORTRAIT = "downloadedPortrait";
    static final String KEY_DOWNLOADED_PORTRAIT_EXT = "downloadedPortraitExt";
    static final String KEY_ASSOCIATED_ACCOUNT = "associatedAccount";
    static final String KEY_ASSOCIATED_ACCOUNT_BLF = "associatedAccountBlf";
    static final String KEY_ASSOCIATED_ACCOUNT_CALLS = "associatedAccountCalls";

    /**
     * A value with the priority of the layer that set it.
     */
    static final class Value {
        final String value;
        final int priority;

        Value(String value, int priority) {
            this.value = value;
            this.priority = priority;
        }
    }

    private final String mId;
    private int mPriority;
    private final LinkedHashMap<String, Value> mValues = new LinkedHashMap<>();
    private boolean mClosed = false;

    /**
     * A new, empty item of the given layer, with a new unique id.
     */
    public QuickDialItem(@NonNull MergeableNodeAttributes attributes) {
        this(UUID.randomUUID().toString(), attributes.priority);
    }

    QuickDialItem(@NonNull String id, int priority) {
        mId = id;
        mPriority = priority;
    }

    /**
     * The unique id of the item.
     */
    @NonNull
    public String getId() {
        return mId;
    }

    /**
     * Sets a value when the layer may override the current one; "" clears it.
     */
    public void mergeValue(@NonNull String key, @Nullable String value, @NonNull MergeableNodeAttributes attributes) {
        Value current = mValues.get(key);
        if (current != null && !attributes.canOverride(current.priority)) {
            return;
        }
        mValues.put(key, new Value(value != null ? value : "", attributes.priority));
        if (attributes.priority > mPriority) {
            mPriority = attributes.priority;
        }
    }

    /**
     * A value, "" when unset.
     */
    @NonNull
    public String getValue(@NonNull String key) {
        Value value = mValues.get(key);
        return value != null && value.value != null ? value.value : "";
    }

    Map<String, Value> getValues() {
        return Collections.unmodifiableMap(mValues);
    }

    void putValue(String key, String value, int priority) {
        mValues.put(key, new Value(value, priority));
    }

    @NonNull
    public String getUri() {
        return getValue(QuickDialContract.URI);
    }

    @NonNull
    public String getDisplayName() {
        return getValue(QuickDialContract.DISPLAY_NAME);
    }

    /**
     * The file id of the user's portrait, "" when none.
     */
    @NonNull
    public String getFileId() {
        return getValue(QuickDialContract.PORTRAIT);
    }

    /**
     * The file extension of the user's portrait.
     */
    @NonNull
    public String getFileExt() {
        return getValue(QuickDialContract.PORTRAIT_EXT);
    }

    /**
     * The file id of a portrait delivered by provisioning, "" when none.
     */
    @NonNull
    public String getDownloadedPortrait() {
        return getValue(KEY_DOWNLOADED_PORTRAIT);
    }

    @NonNull
    public String getDownloadedPortraitExt() {
        return getValue(KEY_DOWNLOADED_PORTRAIT_EXT);
    }

    /**
     * Whether the item was imported from the starred contacts.
     */
    public boolean isImported() {
        return Types.toBoolean(getValue(QuickDialContract.IMPORTED), false);
    }

    public void setAssociatedAccount(@Nullable String accountId) {
        mergeValue(KEY_ASSOCIATED_ACCOUNT, accountId, MergeableNodeAttributes.gui());
    }

    /**
     * The account linked to the item, or null.
     */
    @Nullable
    public String getAssociatedAccount() {
        String value = getValue(KEY_ASSOCIATED_ACCOUNT);
        return value.isEmpty() ? null : value;
    }

    public void removeAssociatedAccount() {
        mergeValue(KEY_ASSOCIATED_ACCOUNT, "", MergeableNodeAttributes.gui());
        mergeValue(KEY_ASSOCIATED_ACCOUNT_BLF, "", MergeableNodeAttributes.gui());
        mergeValue(KEY_ASSOCIATED_ACCOUNT_CALLS, "", MergeableNodeAttributes.gui());
    }

    public void useAssociatedAccountForBlf(boolean use) {
        mergeValue(KEY_ASSOCIATED_ACCOUNT_BLF, Types.toString(use), MergeableNodeAttributes.gui());
    }

    public boolean usesAssociatedAccountForBlf() {
        return Types.toBoolean(getValue(KEY_ASSOCIATED_ACCOUNT_BLF), false);
    }

    public void useAssociatedAccountForCalls(boolean use) {
        mergeValue(KEY_ASSOCIATED_ACCOUNT_CALLS, Types.toString(use), MergeableNodeAttributes.gui());
    }

    public boolean usesAssociatedAccountForCalls() {
        return Types.toBoolean(getValue(KEY_ASSOCIATED_ACCOUNT_CALLS), false);
    }

    /**
     * The highest priority of the layers that set the item.
     */
    public int getItemPriority() {
        return mPriority;
    }

    /**
     * Whether the item was removed from the storage.
     */
    public boolean isClosed() {
        return mClosed;
    }

    void close() {
        mClosed = true;
    }

    /**
     * A deep copy with the same id.
     */
    @Override
    public QuickDialItem clone() {
        QuickDialItem copy = new QuickDialItem(mId, mPriority);
        copy.mValues.putAll(mValues);
        return copy;
    }

    @Override
    public String toString() {
        return "QuickDialItem{" + mId + ", " + getDisplayName() + ", " + getUri() + "}";
    }
}
