package cz.dorvezo.libsoftphone.internal.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contact look-ups in the phone's address book, and the sign-in of contact sources that need one
 * (done by the engine).
 */
public final class ContactsUtil {
    private static final Log LOG = new Log(ContactsUtil.class);

    private ContactsUtil() {
    }

    /**
     * True when the source is listed in the contactSources preference (comma separated ids).
     */
    public static boolean isContactSourceConfigured(@NonNull ContactSource source) {
        Preferences preferences = Instance.preferences;
        if (preferences == null) {
            return false;
        }
        String sources = preferences.contactSources.get();
        if (sources == null) {
            return false;
        }
        for (String id : sources.split(",")) {
            if (id.trim().equals(source.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids of the starred contacts of the address book; empty without contacts permission.
     */
    @NonNull
    public static List<String> getStarredContacts() {
        if (!canReadContacts()) {
            return Collections.emptyList();
        }
        // The ids must be the engine's contact ids, so the engine's address book is asked.
        List<String> ids = new ArrayList<>();
        try (ContactIterator iterator = Instance.Contacts.iterateAlphabetically(ContactSource.ADDRESS_BOOK, ContactQuery.all())) {
            while (iterator != null && iterator.hasNext()) {
                Json.Dict contact = iterator.next();
                if ("1".equals(contact.getString("starred").orElse(null))) {
                    ids.add(contact.getString("id").orElse(null));
                }
            }
        }
        return ids;
    }

    /**
     * True when the caller of the event is in the address book. Null gives false.
     */
    public static boolean isInContacts(@Nullable CallEvent event) {
        RemoteUser remoteUser = getRemoteUser(event);
        if (remoteUser == null) {
            return false;
        }
        if (remoteUser.getContactId() != null && !remoteUser.getContactId().isEmpty()) {
            return true;
        }
        return lookUp(remoteUser) != LookupResult.NotFound;
    }

    /**
     * True when the caller of the event is a starred contact of the address book. Null gives
     * false.
     */
    public static boolean isFavouriteContact(@Nullable CallEvent event) {
        RemoteUser remoteUser = getRemoteUser(event);
        return remoteUser != null && lookUp(remoteUser) == LookupResult.Starred;
    }

    /**
     * The sign-in state of the source; Undetermined for sources without sign-in.
     */
    @NonNull
    public static LoginState getLoginState(@NonNull ContactSource source) {
        if (!source.requiresLogin()) {
            return LoginState.Undetermined;
        }
        LoginState state = getLoginStateNative(source);
        return state != null ? state : LoginState.LoggedOut;
    }

    /**
     * Starts the sign-in of the source. Progress is reported through
     * {@code Listeners.OnContactSourceLoginStateChanged}.
     */
    public static void logIn(@Nullable ContactSource source) {
        if (source == null || !source.requiresLogin()) {
            return;
        }
        LOG.info("Logging in to %s", source.getId());
        logInNative(source);
    }

    /**
     * Signs out of the source and drops its contacts.
     */
    public static void logOut(@Nullable ContactSource source) {
        if (source == null || !source.requiresLogin()) {
            return;
        }
        LOG.info("Logging out of %s", source.getId());
        logOutNative(source);
    }

    @JNI
    private static native LoginState getLoginStateNative(ContactSource source);

    @JNI
    private static native void logInNative(ContactSource source);

    @JNI
    private static native void logOutNative(ContactSource source);

    private enum LookupResult {
        NotFound,
        Found,
        Starred
    }

    private static LookupResult lookUp(RemoteUser remoteUser) {
        if (!canReadContacts()) {
            return LookupResult.NotFound;
        }
        Uri address = TelecomUtil.toCompatibleUri(remoteUser.getTransportUri());
        if (address == null || !"tel".equals(address.getScheme())) {
            return LookupResult.NotFound;
        }
        String number = address.getSchemeSpecificPart();
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        try (Cursor cursor = resolver.query(lookupUri,
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.STARRED},
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return LookupResult.NotFound;
            }
            do {
                if (cursor.getInt(1) == 1) {
                    return LookupResult.Starred;
                }
            } while (cursor.moveToNext());
            return LookupResult.Found;
        } catch (RuntimeException e) {
            LOG.error("Failed to look up contact: %s", e);
            return LookupResult.NotFound;
        }
    }

    @Nullable
    private static RemoteUser getRemoteUser(@Nullable CallEvent event) {
        if (event == null || event.getRemoteUserCount() == 0) {
            return null;
        }
        return event.getRemoteUser();
    }

    private static boolean canReadContacts() {
        if (AndroidUtil.getContext() == null) {
            return false;
        }
        Context context = AndroidUtil.getContext();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
