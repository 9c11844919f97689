/*
 * Dialog fragment for choosing a country from a searchable, sectioned list. The list arrives as a
 * parcelable argument set by create. It is sorted by name, with the fragment acting as its own
 * collator-based comparator, and then copied into a second list that the adapter displays. Typing
 * in the search field refills that second list and notifies the adapter. A tap hands the country
 * at that position in the filtered list to the listener.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.widget.PinnedHeaderListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class CountryPicker extends DialogFragment implements Comparator<CountryData> {
	public static final String DIALOG_COUNTRIES_LIST = "COUNTRIES_LIST";

	private CountryListAdapter mCountryAdapter;
	private ArrayList<CountryData> mAllCountriesList;
	private ArrayList<CountryData> mSelectedCountriesList;
	private Collator mCollator;
	private EditText mSearchEditText;
	private PinnedHeaderListView mCountryListView;

	public interface Listener {
		void onSelectedCountry(CountryData country);
	}

	private Listener mListener;

	public EditText getSearchEditText() {
		return mSearchEditText;
	}

	public PinnedHeaderListView getCountryListView() {
		return mCountryListView;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public int compare(CountryData a, CountryData b) {
		// The collator is created lazily with PRIMARY strength, the same strength the adapter uses
		// for sections, so case and accents don't change the order.
		if( mCollator == null ) {
			mCollator = Collator.getInstance();
			mCollator.setStrength(Collator.PRIMARY);
		}
		return mCollator.compare(a.getName(), b.getName());
	}

	private void setCountries(ArrayList<CountryData> countries) {
		mAllCountriesList = countries;
		// Sorts the argument list in place; the adapter's sections rely on this name order.
		mAllCountriesList.sort(this);
		// A separate list is needed because search clears and refills it, while the full sorted
		// list stays intact as the source.
		mSelectedCountriesList = new ArrayList<>();
		mSelectedCountriesList.addAll(mAllCountriesList);
	}

	/**
	 * The list travels in the arguments bundle rather than a field, so Android restores it when
	 * the fragment is recreated.
	 */
	public static CountryPicker create(ArrayList<CountryData> countryList) {
		CountryPicker countryPicker = new CountryPicker();
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(DIALOG_COUNTRIES_LIST, countryList);
		countryPicker.setArguments(bundle);
		return countryPicker;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_country_picker, null);
		Bundle bundle = getArguments();
		if(bundle != null) {
			setCountries(bundle.getParcelableArrayList(DIALOG_COUNTRIES_LIST));
		}

		mSearchEditText = view.findViewById(R.id.country_picker_search);

		mCountryListView = view.findViewById(R.id.country_picker_list);
		// The adapter shares the list that search mutates, so notifyDataSetChanged shows the
		// filtered rows and their sections.
		mCountryAdapter = new CountryListAdapter(mSelectedCountriesList, getActivity());

		Drawable drawable = AndroidUtil.getDrawable(R.drawable.ic_search);
		mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		mCountryListView.setAdapter(mCountryAdapter);
		mCountryListView.setFastScrollEnabled(true);
		mCountryListView.setOnItemClickListener((parent1, view1, position, id) -> {
			if (mListener != null) {
				// The position indexes the filtered list, the one the adapter shows, not the full
				// list.
				mListener.onSelectedCountry(mSelectedCountriesList.get(position));
			}
		});

		mSearchEditText.addTextChangedListener((TextChangedListener) s -> {
			search(s);
		});

		return view;
	}

	private void search(String name) {
		final Locale locale = LocaleUtil.getDefaultFormatLocale();
		// Both sides are lower-cased in the format locale, making this a case-insensitive
		// substring test; an empty query keeps every country.
		name = name.toLowerCase(locale);

		mSelectedCountriesList.clear();
		for (CountryData country : mAllCountriesList) {
			String countryName = country.getName().toLowerCase(locale);
			if (countryName.contains(name)) {
				mSelectedCountriesList.add(country);
			}
		}
		mCountryAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter exists only once onCreateView has run; its onDestroy stops pending flag
		// fetches.
		if(mCountryAdapter != null) {
			mCountryAdapter.onDestroy();
		}
	}
}
