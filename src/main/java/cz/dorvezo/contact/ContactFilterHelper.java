package cz.dorvezo.contact;

import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the contact filter selected in the contacts screens and knows which sources are enabled.
 * <p>
 * The enabled sources come from the {@code contactSources} preference, a list of source names
 * separated by commas, semicolons or spaces, named by {@link ContactSource#getId()} ("addressBook",
 * "google", ...). An empty value means the address book alone.
 */
public final class ContactFilterHelper {

    private static final Log LOG = new Log(ContactFilterHelper.class);

    private static final Map<String, ContactFilter> sKnownFilters = new LinkedHashMap<>();
    private static ContactFilter sCurrentFilter;

    static {
        sKnownFilters.put(ContactFilter.ADDRESS_BOOK.getName().toLowerCase(Locale.ROOT), ContactFilter.ADDRESS_BOOK);
        for (ContactSource source : ContactSource.values()) {
            registerContactSource(source.getId(), source);
        }
    }

    private ContactFilterHelper() {
    }

    /**
     * Makes a contact source known under the name the {@code contactSources} preference uses.
     */
    public static synchronized ContactFilter registerContactSource(@NonNull String name, @NonNull ContactSource source) {
        String key = name.toLowerCase(Locale.ROOT);
        ContactFilter filter = sKnownFilters.get(key);
        if (filter == null) {
            filter = new ContactFilter(source, name);
            sKnownFilters.put(key, filter);
        }
        return filter;
    }

    /**
     * The filters of the enabled sources, in the preference's order.
     */
    @NonNull
    public static synchronized List<ContactFilter> getEnabledFilters() {
        String value = readContactSources();
        if (value == null || value.trim().isEmpty()) {
            return Collections.singletonList(ContactFilter.ADDRESS_BOOK);
        }
        List<ContactFilter> result = new ArrayList<>();
        for (String name : value.split("[,;\\s]+")) {
            if (name.isEmpty()) {
                continue;
            }
            ContactFilter filter = sKnownFilters.get(name.toLowerCase(Locale.ROOT));
            if (filter == null) {
                LOG.debug("Unknown contact source %s", name);
                continue;
            }
            if (!result.contains(filter)) {
                result.add(filter);
            }
        }
        return result;
    }

    /**
     * The selected filter: the stored one while its source is enabled, else the first enabled
     * filter; the address book when no known source is enabled.
     */
    @NonNull
    public static synchronized ContactFilter getCurrentContactFilter() {
        List<ContactFilter> enabled = getEnabledFilters();
        if (sCurrentFilter != null && enabled.contains(sCurrentFilter)) {
            return sCurrentFilter;
        }
        return enabled.isEmpty() ? ContactFilter.ADDRESS_BOOK : enabled.get(0);
    }

    /**
     * Stores the filter selected by the user.
     */
    public static synchronized void setCurrentContactFilter(@Nullable ContactFilter filter) {
        sCurrentFilter = filter;
    }

    /**
     * Whether the device address book is among the enabled sources.
     */
    public static boolean isAddressBookEnabled() {
        return getEnabledFilters().contains(ContactFilter.ADDRESS_BOOK);
    }

    /**
     * Whether more than one source is enabled, i.e. the source picker is worth showing.
     */
    public static boolean isMultipleContactSources() {
        return getEnabledFilters().size() > 1;
    }

    /**
     * Adds one item per enabled source; the item id maps back with {@link #filterFromMenuItemId(int)}.
     */
    public static void populateMenu(@NonNull Menu menu) {
        List<ContactFilter> filters = getEnabledFilters();
        for (int i = 0; i < filters.size(); i++) {
            menu.add(Menu.NONE, i, i, filters.get(i).getLabel());
        }
    }

    /**
     * The filter of a menu item added by {@link #populateMenu(Menu)}; the current filter for an
     * unknown id.
     */
    public static ContactFilter filterFromMenuItemId(int itemId) {
        List<ContactFilter> filters = getEnabledFilters();
        if (itemId >= 0 && itemId < filters.size()) {
            return filters.get(itemId);
        }
        return getCurrentContactFilter();
    }

    @Nullable
    private static String readContactSources() {
        if (!Instance.isInitialized()) {
            return null;
        }
        try {
            Object value = SoftphoneGuiContext.instance().contactSources.get();
            return value != null ? value.toString() : null;
        } catch (RuntimeException e) {
            LOG.warning("Cannot read contact sources: %s", e);
            return null;
        }
    }
}
