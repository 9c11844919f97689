package cz.dorvezo.softphone.contact;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Loads the contacts of the source behind a {@link ContactFilter} from the engine, in alphabetical
 * order, and applies the content filters, the "contacts without number" setting and a search
 * query. The listener is told after each (re)load.
 */
public class ContactLoader {

    private static final Log LOG = new Log(ContactLoader.class);

    /**
     * Restrictions on which contacts are listed.
     */
    public enum ContentFilter {
        /**
         * Only contacts with at least one phone number.
         */
        HasPhoneNumber,
        /**
         * Only starred (favourite) contacts.
         */
        Starred
    }

    /**
     * Told when the loaded contacts changed.
     */
    public interface Listener {
        void onContactsLoaded();
    }

    private ContactFilter mGuiFilter;
    private final Set<ContentFilter> mContentFilters = EnumSet.noneOf(ContentFilter.class);
    /** Starts from the setting's current value; its changes come through the setter. */
    private boolean mShowContactsWithoutNumber =
            !Boolean.FALSE.equals(GuiContext.instance().showContactsWithoutNumber.get());
    private String mQuery = "";
    private int mLimit = -1;
    private Listener mListener;

    private List<Contact> mAllContacts = Collections.emptyList();
    private List<Contact> mContacts = Collections.emptyList();
    private boolean mLoaded = false;

    public ContactLoader(@Nullable ContactFilter filter) {
        this(filter, new ContentFilter[0]);
    }

    public ContactLoader(@Nullable ContactFilter filter, ContentFilter... contentFilters) {
        mGuiFilter = filter;
        if (contentFilters != null) {
            mContentFilters.addAll(Arrays.asList(contentFilters));
        }
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * Whether contacts without any number are listed (unless {@link ContentFilter#HasPhoneNumber}
     * is set). Applied at once.
     */
    public void setShowContactsWithoutNumber(Boolean show) {
        boolean value = show == null || show;
        if (value != mShowContactsWithoutNumber) {
            mShowContactsWithoutNumber = value;
            if (mLoaded) {
                applyFilter();
            }
        }
    }

    /**
     * Switches to the source of another filter and reloads.
     */
    public void setGuiFilter(@Nullable ContactFilter filter) {
        mGuiFilter = filter;
        reloadContacts();
    }

    @Nullable
    public ContactFilter getGuiFilter() {
        return mGuiFilter;
    }

    /**
     * Lists only contacts whose name or number contains the query (case and accents ignored), at
     * most {@code limit} of them (no limit when negative). An empty query lists all.
     */
    public void searchContacts(@Nullable String query, int limit) {
        mQuery = query == null ? "" : query.trim();
        mLimit = mQuery.isEmpty() ? -1 : limit;
        ensureLoaded();
        applyFilter();
    }

    /**
     * Loads the contacts from the source again.
     */
    public void reloadContacts() {
        mAllContacts = load();
        mLoaded = true;
        applyFilter();
    }

    /**
     * The number of contacts listed.
     */
    public int getCount() {
        ensureLoaded();
        return mContacts.size();
    }

    /**
     * The listed contact at a position.
     */
    public Contact getContact(int position) {
        ensureLoaded();
        return mContacts.get(position);
    }

    private void ensureLoaded() {
        if (!mLoaded) {
            mAllContacts = load();
            mLoaded = true;
            mContacts = filter(mAllContacts);
        }
    }

    private List<Contact> load() {
        ContactSource source = mGuiFilter != null ? mGuiFilter.getUnderlyingContactSource() : null;
        if (source == null || !Instance.isInitialized()) {
            return Collections.emptyList();
        }
        List<Contact> result = new ArrayList<>();
        try {
            ContactIterator iterator = Instance.Contacts.iterateAlphabetically(source, ContactQuery.all());
            while (iterator != null && iterator.hasNext()) {
                result.add(new Contact(iterator.next()));
            }
        } catch (RuntimeException e) {
            LOG.error("Loading contacts of %s failed: %s", source, e);
        }
        return result;
    }

    private void applyFilter() {
        mContacts = filter(mAllContacts);
        if (mListener != null) {
            mListener.onContactsLoaded();
        }
    }

    private List<Contact> filter(List<Contact> contacts) {
        boolean needNumber = mContentFilters.contains(ContentFilter.HasPhoneNumber) || !mShowContactsWithoutNumber;
        boolean starredOnly = mContentFilters.contains(ContentFilter.Starred);
        String query = normalize(mQuery);
        String digits = mQuery.replaceAll("[^0-9+]", "");
        List<Contact> result = new ArrayList<>();
        for (Contact contact : contacts) {
            if (needNumber && contact.getPhones().isEmpty()) {
                continue;
            }
            if (starredOnly && !contact.isStarred()) {
                continue;
            }
            if (!query.isEmpty() && !matches(contact, query, digits)) {
                continue;
            }
            result.add(contact);
            if (mLimit >= 0 && result.size() >= mLimit) {
                break;
            }
        }
        return result;
    }

    private static boolean matches(Contact contact, String query, String digits) {
        if (normalize(contact.getDisplayName()).contains(query)) {
            return true;
        }
        for (Contact.Entry entry : contact.getPhones()) {
            if (entry.uri == null) {
                continue;
            }
            if (entry.uri.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
            if (!TextUtils.isEmpty(digits) && entry.uri.replaceAll("[^0-9+]", "").contains(digits)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
