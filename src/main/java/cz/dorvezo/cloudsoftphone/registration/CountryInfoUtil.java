/*
 * Builds CountryData records from the countries string-array resource and finds them by two-letter
 * ISO code or by olympic code. It also picks a default country for the initial screen. Every
 * lookup parses the whole resource again, and the lookups return null when no entry matches.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.content.GuiContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CountryInfoUtil {
	private static final String DEFAULT_CODE = "US";

	/**
	 * Starts from the device default ISO2 code. If that code is empty, or the screen's supported
	 * list is non-empty and lacks it, the first supported country is used, and US when the list is
	 * empty. Example: device US with supported {CZ, SK} gives CZ.
	 */
	public static CountryData getDefaultCountryInfo(InitialScreen screen) {
		String iso2 = GuiContext.getDefaultCountryIso2();
		if (TextUtils.isEmpty(iso2)) {
			if (screen.supportedCountries.length == 0) {
				iso2 = DEFAULT_CODE;
			} else {
				iso2 = screen.supportedCountries[0];
			}
		} else if (screen.supportedCountries.length != 0
				&& !Arrays.asList(screen.supportedCountries).contains(iso2)) {
			iso2 = screen.supportedCountries[0];
		}
		return getCountryInfoIso2(iso2);
	}

	public static CountryData getCountryInfoIso2(String iso2) {
		ArrayList<CountryData> allCountries = loadDefaultCountryList();
		for (CountryData country : allCountries) {
			// The match ignores case, so "cz" and "CZ" find the same entry.
			if (iso2.equalsIgnoreCase(country.getIso2())) {
				return country;
			}
		}
		return null;
	}

	public static boolean areAllNull(List<CountryData> countriesData) {
		// An empty list also returns true, since no element ever clears the flag.
		boolean allAreNull = true;
		for (CountryData country : countriesData) {
			if (country != null) {
				allAreNull = false;
				break;
			}
		}
		return allAreNull;
	}

	public static boolean isCountryAvailable(List<CountryData> availableCountries, String countryCode) {
		// An empty list means no restriction, so any code counts as available; the comparison
		// below is case-sensitive, unlike getCountryInfoIso2.
		if (availableCountries.isEmpty()) {
			return true;
		}
		for (CountryData country : availableCountries) {
			if (country.getIso2().equals(countryCode)) {
				return true;
			}
		}
		return false;
	}

	public static CountryData getCountryInfo(String olympicCode) {
		ArrayList<CountryData> countries = loadDefaultCountryList();
		for (CountryData country : countries) {
			if (olympicCode.equalsIgnoreCase(country.getOlympicCode())) {
				return country;
			}
		}
		return null;
	}

	public static ArrayList<CountryData> loadDefaultCountryList() {
		String[] countries = AndroidUtil.getResources().getStringArray(R.array.countries);
		ArrayList<CountryData> data = new ArrayList<>();
		for (String country : countries) {
			// Each entry is colon-separated. Fields 2 and 3 become the first two constructor
			// arguments, and fields 0 and 1, upper-cased, the last two; an entry with fewer than
			// four fields throws ArrayIndexOutOfBoundsException.
			String[] fields = country.split(":");
			data.add(new CountryData(fields[2], fields[3], fields[0].toUpperCase(Locale.ROOT), fields[1].toUpperCase(Locale.ROOT)));
		}
		return data;
	}

	public static ArrayList<CountryData> fetchCountryData(String[] iso2Countries) {
		ArrayList<CountryData> allCountries = loadDefaultCountryList();

		ArrayList<CountryData> filteredData = new ArrayList<>();
		for (CountryData data : allCountries) {
			if (Arrays.asList(iso2Countries).contains(data.getIso2())) {
				filteredData.add(data);
			}
		}

		// When none of the requested codes match, the full list is returned instead of an empty
		// one; the order follows the resource, not iso2Countries.
		return !filteredData.isEmpty() ? filteredData : allCountries;
	}
}
