package cz.dorvezo.stubs.engine;

import androidx.annotation.Nullable;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.event.StreamParty;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Locale;

/**
 * STAND-IN for the engine's address resolution of stream parties ({@link StreamParty#match}): the
 * number is put into E.164 form with libphonenumber and looked up in the contacts held by
 * {@link Engine}.
 */
@Implements(StreamParty.class)
public class ShadowStreamParty {
    @RealObject
    private StreamParty mRealParty;

    @Implementation
    protected StreamParty match(String accountId) {
        resolve(mRealParty, accountId);
        return mRealParty;
    }

    /**
     * Fills the general address, contact id, name and contact source of the party.
     */
    static void resolve(StreamParty party, @Nullable String accountId) {
        final String uri = party.getCurrentTransportUri();
        if (uri == null) {
            return;
        }
        party.genericUri = toE164(uri);
        final Json.Dict contact = Engine.findContactByNumber(uri);
        if (contact != null) {
            party.contactId = contact.getString("id").orElse(null);
            party.displayName = contact.getString("displayName").orElse(party.displayName);
            party.contactSource = "contacts";
            return;
        }
        final Json.Dict smart = Engine.findSmartContact(uri);
        if (smart != null) {
            party.contactId = smart.getString("id").orElse(null);
            party.displayName = smart.getString("displayName").orElse(party.displayName);
            party.contactSource = "smartContacts";
        }
    }

    /**
     * The number in E.164 form (region of the default locale for national numbers), or the
     * address unchanged when it is no phone number.
     */
    static String toE164(String uri) {
        final String address = Engine.stripScheme(uri);
        if (!Engine.isPhoneNumber(address)) {
            return uri;
        }
        try {
            final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            final Phonenumber.PhoneNumber number = util.parse(address, Locale.getDefault().getCountry());
            return util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return address;
        }
    }
}
