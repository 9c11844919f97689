package cz.dorvezo.cloudsoftphone.registration;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Keeps the phone number being registered, its country code and the confirmation response, so a
 * later start can resume the registration. The values live in shared preferences; a missing value
 * reads as "".
 */
public final class RegistrationUtil {

    private static final String PREFERENCES = "REGISTRATION_PREFERENCES";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_PHONE_NUMBER = "phone_number";
    private static final String KEY_RESPONSE = "response";

    private RegistrationUtil() {
    }

    private static SharedPreferences preferences() {
        return AndroidUtil.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String read(String key) {
        return preferences().getString(key, "");
    }

    private static void write(String key, String value) {
        preferences().edit().putString(key, value == null ? "" : value).apply();
    }

    /** The country calling code, e.g. "+420". */
    public static String getCountryCode() {
        return read(KEY_COUNTRY_CODE);
    }

    public static void setCountryCode(String countryCode) {
        write(KEY_COUNTRY_CODE, countryCode);
    }

    /** The national part of the number as entered. */
    public static String getPhoneNumber() {
        return read(KEY_PHONE_NUMBER);
    }

    public static void setPhoneNumber(String phoneNumber) {
        write(KEY_PHONE_NUMBER, phoneNumber);
    }

    /** The XML text of the last confirmation response. */
    public static String getResponse() {
        return read(KEY_RESPONSE);
    }

    public static void setResponse(String response) {
        write(KEY_RESPONSE, response);
    }
}
