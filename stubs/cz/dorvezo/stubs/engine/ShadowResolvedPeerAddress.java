package cz.dorvezo.stubs.engine;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * STAND-IN for the engine's number resolution ({@link ResolvedPeerAddress}): parsing, country
 * detection and formatting are handed on to libphonenumber. A number starting with "+" is read in
 * international form (the calling code picks the country); any other number in the region of the
 * default locale. Addresses that are no phone numbers are kept as they are.
 * <p>
 * The resolved state is kept per object in a weak map (not in shadow fields), because the address
 * is set from the superclass constructor, before the object is fully built.
 */
@Implements(ResolvedPeerAddress.class)
public class ShadowResolvedPeerAddress {
    private static final Map<ResolvedPeerAddress, Resolved> sResolved = new WeakHashMap<>();

    /** IOC codes that differ from ISO 3166 alpha-3. */
    private static final Map<String, String> OLYMPIC = Map.ofEntries(
            Map.entry("DEU", "GER"), Map.entry("NLD", "NED"), Map.entry("CHE", "SUI"),
            Map.entry("PRT", "POR"), Map.entry("GRC", "GRE"), Map.entry("DNK", "DEN"),
            Map.entry("HRV", "CRO"), Map.entry("BGR", "BUL"), Map.entry("SVN", "SLO"),
            Map.entry("LVA", "LAT"), Map.entry("MYS", "MAS"), Map.entry("IDN", "INA"),
            Map.entry("PHL", "PHI"), Map.entry("VNM", "VIE"), Map.entry("ZAF", "RSA"),
            Map.entry("ARE", "UAE"), Map.entry("SAU", "KSA"), Map.entry("CHL", "CHI"),
            Map.entry("URY", "URU"), Map.entry("PRY", "PAR"), Map.entry("IRN", "IRI"),
            Map.entry("DZA", "ALG"), Map.entry("NGA", "NGR"), Map.entry("LBN", "LIB"),
            Map.entry("MNG", "MGL"), Map.entry("NPL", "NEP"), Map.entry("TWN", "TPE"));

    private static final class Resolved {
        String raw = "";
        /** The address without bidi markers, spaces and a trailing "*". */
        String clean = "";
        boolean star;
        String region = "";
        int callingCode;
        Phonenumber.PhoneNumber number;
    }

    private Resolved state(ResolvedPeerAddress address) {
        synchronized (sResolved) {
            return sResolved.computeIfAbsent(address, a -> new Resolved());
        }
    }

    @RealObject
    private ResolvedPeerAddress mReal;

    private static String stripMarkers(String text) {
        final StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ((c >= '\u202A' && c <= '\u202E') || c == '\u200E' || c == '\u200F' || c == '\u061C'
                    || (c >= '\u2066' && c <= '\u2069')) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString().trim();
    }

    private static boolean isNumber(String text) {
        return text.matches("[+]?[0-9 ()\\-./]*") && !text.isEmpty();
    }

    private static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    private static String defaultRegion() {
        final String country = Locale.getDefault().getCountry();
        return country == null || country.isEmpty() ? "US" : country.toUpperCase(Locale.ROOT);
    }

    @Implementation
    protected void setRaw(String address) {
        final Resolved r = new Resolved();
        r.raw = address != null ? address : "";
        String clean = stripMarkers(r.raw);
        if (clean.startsWith("sip:") || clean.startsWith("sips:") || clean.startsWith("tel:")) {
            // A SIP or tel uri of a number resolves as the number; other uris stay as they are.
            final String user = Engine.stripScheme(clean);
            if (isNumber(user)) {
                clean = user;
            }
        }
        if (clean.endsWith("*")) {
            r.star = true;
            clean = clean.substring(0, clean.length() - 1);
        }
        r.clean = clean;
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        if (isNumber(clean)) {
            final String digits = digits(clean);
            if (clean.startsWith("+")) {
                for (int len = 1; len <= 3 && len <= digits.length(); len++) {
                    final int code = Integer.parseInt(digits.substring(0, len));
                    final String region = util.getRegionCodeForCountryCode(code);
                    if (!PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(region) && !"ZZ".equals(region)) {
                        r.callingCode = code;
                        r.region = region;
                        break;
                    }
                }
                if (r.callingCode != 0 && digits.length() > String.valueOf(r.callingCode).length()) {
                    try {
                        r.number = util.parse("+" + digits, r.region);
                        final String region = util.getRegionCodeForNumber(r.number);
                        if (region != null && !"ZZ".equals(region)) {
                            r.region = region;
                        }
                    } catch (NumberParseException e) {
                        r.number = null;
                    }
                }
            } else if (!digits.isEmpty()) {
                final String region = defaultRegion();
                try {
                    final Phonenumber.PhoneNumber number = util.parse(digits, region);
                    if (util.isPossibleNumber(number)) {
                        r.number = number;
                        r.region = region;
                        r.callingCode = number.getCountryCode();
                    }
                } catch (NumberParseException e) {
                    r.number = null;
                }
            }
        }
        synchronized (sResolved) {
            sResolved.put(mReal, r);
        }
    }

    @Implementation
    protected String getHumanReadableRaw() {
        final Resolved r = state(mReal);
        if (!isNumber(r.clean)) {
            return r.clean + (r.star ? "*" : "");
        }
        final String digits = digits(r.clean);
        final String formatted;
        if (r.clean.startsWith("+")) {
            // Typed-as-you-go formatting keeps the form of a prefix a prefix of the longer form.
            final AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance()
                    .getAsYouTypeFormatter(r.region.isEmpty() ? defaultRegion() : r.region);
            String out = formatter.inputDigit('+');
            for (char c : digits.toCharArray()) {
                out = formatter.inputDigit(c);
            }
            formatted = out.trim();
        } else if (r.number != null) {
            final AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(r.region);
            String out = "";
            for (char c : digits.toCharArray()) {
                out = formatter.inputDigit(c);
            }
            formatted = out.trim();
        } else {
            formatted = r.clean;
        }
        return formatted + (r.star ? "*" : "");
    }

    @Implementation
    protected String getCountryCode() {
        final Resolved r = state(mReal);
        return r.callingCode != 0 ? "+" + r.callingCode : "";
    }

    @Implementation
    protected String getCountryIso2() {
        return state(mReal).region;
    }

    @Implementation
    protected String getCountryOlympicCode() {
        final String iso2 = state(mReal).region;
        if (iso2.isEmpty()) {
            return "";
        }
        try {
            final String iso3 = new Locale("", iso2).getISO3Country().toUpperCase(Locale.ROOT);
            return OLYMPIC.getOrDefault(iso3, iso3);
        } catch (RuntimeException e) {
            return "";
        }
    }

    @Implementation
    protected String getCountryTitle() {
        final String iso2 = state(mReal).region;
        return iso2.isEmpty() ? "" : new Locale("", iso2).getDisplayCountry(Locale.getDefault());
    }

    @Implementation
    protected String getE164() {
        final Resolved r = state(mReal);
        final String suffix = r.star ? "*" : "";
        if (r.number != null) {
            return PhoneNumberUtil.getInstance().format(r.number, PhoneNumberUtil.PhoneNumberFormat.E164) + suffix;
        }
        if (isNumber(r.clean)) {
            return (r.clean.startsWith("+") ? "+" : "") + digits(r.clean) + suffix;
        }
        return r.clean + suffix;
    }

    @Implementation
    protected String getRegionalPrefix() {
        final String region = state(mReal).region;
        if (region.isEmpty()) {
            return "";
        }
        final String prefix = PhoneNumberUtil.getInstance().getNddPrefixForRegion(region, true);
        return prefix != null ? prefix : "";
    }

    @Implementation
    protected boolean isCountryResolved() {
        return !state(mReal).region.isEmpty();
    }
}
