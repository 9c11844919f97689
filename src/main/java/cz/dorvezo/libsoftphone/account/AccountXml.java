package cz.dorvezo.libsoftphone.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.Account;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One account: its id, type and settings. In XML an account is
 * {@code <account id="…" type="sip|gsm" disabled="0|1"><username>…</username><host>…</host>…</account>}:
 * the attributes {@link Account.Attributes} and one child element per setting (names in
 * {@link Account}). An object is a copy; changes are kept by
 * {@code Instance.Registration.saveAccount(AccountXml)}.
 */
public class AccountXml implements Cloneable {
    private String mId;
    private AccountType mType;
    private boolean mDisabled;
    private boolean mImportPending;
    private LinkedHashMap<String, String> mValues = new LinkedHashMap<>();
    /** Priority of the change that set each value (see {@link MergeableNodeAttributes}). */
    private HashMap<String, Integer> mPriorities = new HashMap<>();

    /**
     * A new SIP account with a new id and no settings.
     */
    public AccountXml() {
        this(UUID.randomUUID().toString(), AccountType.SIP);
    }

    @JNI
    public AccountXml(@NonNull String id, @NonNull AccountType type) {
        mId = id;
        mType = type;
    }

    /**
     * Reads an account element; a missing id gets a new one. Values read count as provisioned.
     */
    @NonNull
    public static AccountXml fromXml(@NonNull Xml xml) {
        String id = xml.getAttribute(Account.Attributes.ID);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        final AccountXml account = new AccountXml(id, AccountType.fromId(xml.getAttribute(Account.Attributes.TYPE)));
        account.mDisabled = Account.TRUE.equals(xml.getAttribute(Account.Attributes.DISABLED));
        account.mImportPending = Account.TRUE.equals(xml.getAttribute("importPending"));
        for (Xml child : xml.getChildren()) {
            final String name = child.getName();
            if (name == null || account.mValues.containsKey(name)) {
                continue;
            }
            final String value = xml.getChildValue(name);
            account.mValues.put(name, value != null ? value : "");
            account.mPriorities.put(name, MergeableNodeAttributes.PRIORITY_PROVISIONING);
        }
        return account;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public AccountType getType() {
        return mType;
    }

    public boolean isEnabled() {
        return !mDisabled;
    }

    /**
     * True for an account provisioned but not yet shown to the user for review.
     */
    public boolean isImportPending() {
        return mImportPending;
    }

    /**
     * The value of a setting, "" when not set.
     */
    @NonNull
    public String getString(@NonNull String key) {
        final String value = mValues.get(key);
        return value != null ? value : "";
    }

    public boolean has(@NonNull String key) {
        return mValues.containsKey(key);
    }

    /**
     * Sets a setting unless it was set by a change of higher priority. Returns whether it was set.
     */
    public boolean mergeValue(@NonNull String key, @Nullable String value, @NonNull MergeableNodeAttributes attributes) {
        final Integer current = mPriorities.get(key);
        if (current != null && !attributes.canOverride(current)) {
            return false;
        }
        mValues.put(key, value != null ? value : "");
        mPriorities.put(key, attributes.priority);
        return true;
    }

    /**
     * The account as an XML element.
     */
    @NonNull
    public Xml getXml() {
        return Xml.parse(toXmlString());
    }

    @NonNull
    public String toXmlString() {
        final StringBuilder sb = new StringBuilder();
        sb.append('<').append(Account.ACCOUNT)
                .append(' ').append(Account.Attributes.ID).append("=\"").append(escape(mId)).append('"')
                .append(' ').append(Account.Attributes.TYPE).append("=\"").append(mType.getId()).append('"');
        if (mDisabled) {
            sb.append(' ').append(Account.Attributes.DISABLED).append("=\"").append(Account.TRUE).append('"');
        }
        if (mImportPending) {
            sb.append(" importPending=\"").append(Account.TRUE).append('"');
        }
        sb.append('>');
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            sb.append('<').append(entry.getKey()).append('>')
                    .append(escape(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        sb.append("</").append(Account.ACCOUNT).append('>');
        return sb.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public AccountXml clone() {
        try {
            final AccountXml copy = (AccountXml) super.clone();
            copy.mValues = (LinkedHashMap<String, String>) mValues.clone();
            copy.mPriorities = (HashMap<String, Integer>) mPriorities.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return toXmlString();
    }
}
