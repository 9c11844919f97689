/*
 * List adapter for the country picker that shows each country's name and flag and groups rows into
 * alphabetical sections for fast scrolling. Flags are looked up in a small soft LRU cache. On a
 * miss the image is cleared and a fetch runs on a three-thread pool, which loads the drawable,
 * caches it and posts a message to a main-looper handler. The handler re-reads the cache and
 * applies the flag only if the view holder still shows that country, because recycled rows may
 * have been rebound meanwhile. onDestroy shuts the pool down.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.support.ReverseListIterator;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.SoftLruCache;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CountryListAdapter extends BaseAdapter implements SectionIndexer {
	private static final Log LOG = new Log(CountryListAdapter.class);

	/**
	 * Shared by all adapters: one main-looper handler whose weak reference is rebound to whichever
	 * adapter was constructed most recently.
	 */
	private static CountryFetchHandler sHandler;
	private static final int FETCH_FLAG_MSG = 1111;

	private final ArrayList<CountryData> mCountries;
	/**
	 * Holds up to 15 flags keyed by lower-cased olympic code; the values are soft, so they may
	 * vanish before the handler reads them.
	 */
	private final SoftLruCache<String, Drawable> mFlagCache = new SoftLruCache<>(15);
	private final LayoutInflater mInflater;
	private final FragmentActivity mActivity;
	private ExecutorService mCountryDrawableFetchThreadPool;
	private final ArrayList<Section> mSections = new ArrayList<>();

	private static class Section {
		final String title;
		final int index;
		
		public Section(String title, int index) {
			this.title = title;
			this.index = index;
		}
		
		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Starts a new section whenever a name's first character differs at PRIMARY strength, so case
	 * and accents are ignored. This assumes the list is sorted by name. It runs from the
	 * constructor and again on each change of the list, so the sections follow a filtered list. An
	 * empty name makes substring throw.
	 */
	private void resetSections() {
		mSections.clear();
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		String previousLetter =  null;
		int index = 0;
		for (CountryData country : mCountries ) {
			String currentLetter = country.getName().substring(0, 1);
			if (previousLetter == null || !collator.equals(currentLetter, previousLetter)) {
				mSections.add(new Section(currentLetter, index));
			}
			index++;
			previousLetter = currentLetter;
		}
	}

	/**
	 * Payload posted from a fetch thread: the code that was loaded and the holder it was loaded
	 * for.
	 */
	private static class MessageData {
		String countryCode;
		CountryViewHolder holder;
	}

	private static class CountryFetchHandler extends Handler {
		private WeakReference<CountryListAdapter> mAdapter;
		private static CountryFetchHandler sInstance;

		private CountryFetchHandler(Looper mainLooper) {
			super(mainLooper);
		}

		/**
		 * Creates the singleton lazily on the main looper and, on every call, points it at the
		 * given adapter.
		 */
		public static CountryFetchHandler instance(CountryListAdapter adapter) {
			if(sInstance == null) {
				sInstance = new CountryFetchHandler(Looper.getMainLooper());
			}
			sInstance.setAdapter(new WeakReference<>(adapter));
			return sInstance;
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets a discarded adapter be collected; messages that arrive after
			// that, or while the activity is finishing, are dropped.
			CountryListAdapter adapter = mAdapter.get();
			if (adapter == null) {
				return;
			}
			if (adapter.mActivity.isFinishing()) {
				return;
			}

			if(msg.what == FETCH_FLAG_MSG) {
				MessageData data = (MessageData)msg.obj;
				CountryViewHolder holder = data.holder;
				String countryCode = data.countryCode;
				if(holder == null || countryCode == null ) {
					return;
				}

				synchronized(adapter.mFlagCache) {
					/*
					 * Ensures that the flag is still in the cache. This check is needed since the
					 * cache might clear the soft reference before this handler even receives the
					 * message.
					 */
					Drawable cachedFlag = adapter.mFlagCache.get(countryCode);
					if (cachedFlag == null) {
						return;
					}

					/*
					 * Ensures that the country which this request was created for is still the one
					 * associated with the view. If not, the most recent request takes precedence.
					 */
					if(countryCode.equals(holder.countryCode)) {
						holder.countryFlag.setImageDrawable(cachedFlag);
					}
				}
			}
		}

		public void setAdapter(WeakReference<CountryListAdapter> adapter) {
			mAdapter = adapter;
		}
	}
	
	public CountryListAdapter(ArrayList<CountryData> countries, FragmentActivity activity) {
		mCountries = countries;
		mInflater = LayoutInflater.from(activity);
		// Binds the shared handler to this adapter before any fetch from this adapter can post to
		// it.
		sHandler = CountryFetchHandler.instance(this);
		mActivity = activity;
		resetSections();
	}

	@Override
	public void notifyDataSetChanged() {
		// Sections are rebuilt before the notification, so the list's section queries already
		// match the new contents.
		resetSections();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCountries.size();
	}

	@Override
	public CountryData getItem(int position) {
		return mCountries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryViewHolder holder;
		if (convertView == null) {
			holder = new CountryViewHolder();
			convertView = mInflater.inflate(R.layout.country_list_item, parent, false);

			holder.countryTextView = convertView.findViewById(R.id.country_name);
			holder.countryFlag = convertView.findViewById(R.id.country_flag_img);
			convertView.setTag(R.id.holder, holder);
		} else {
			holder = (CountryViewHolder)convertView.getTag(R.id.holder);
		}

		CountryData country = mCountries.get(position);
		holder.countryTextView.setText(country.getName());
		// The lower-cased olympic code is both the cache key and part of the flag drawable name;
		// keeping it on the holder lets the handler ignore late results for a recycled row.
		holder.countryCode = getItem(position).getOlympicCode().toLowerCase(LocaleUtil.getDefaultFormatLocale());

		trySetFlag(holder.countryCode, holder);

		return convertView;
	}

	@Override
	public Object[] getSections() {
		return mSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		// Section numbers at or beyond the section count yield -1.
		if ( section < mSections.size() ) {
			return mSections.get(section).index;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Walks the sections from last to first and stops at the first one whose start index is at
		// or below the position, answering with the iterator's previousIndex; if no section
		// qualifies, for example on an empty list, it falls through to 0.
		ReverseListIterator<Section> it = ReverseListIterator.from(mSections);
		for (Section next : it) {
			if ( position >= next.index ) {
				return it.previousIndex();
			}
		}
		return 0;
	}

	protected static class CountryViewHolder {
		ImageView countryFlag;
		String countryCode;
		TextView countryTextView;
	}

	protected void fetchFlag(CountryViewHolder holder, String countryCode) {
		// Locking on the activity keeps concurrent callers from creating two pools; the pool has
		// three threads and is reused for every later fetch.
		synchronized(mActivity) {
			if(mCountryDrawableFetchThreadPool == null) {
				mCountryDrawableFetchThreadPool = Executors.newFixedThreadPool(3);
			}
			mCountryDrawableFetchThreadPool.execute(new CountryFlagFetcher(holder, countryCode));
		}
	}

	protected void trySetFlag(String countryCode, CountryViewHolder holder) {
		if (countryCode == null) {
			return;
		}

		Drawable flag = mFlagCache.get(countryCode);
		if(flag != null) {
			// Set flag from cache if available
			holder.countryFlag.setImageDrawable(flag);
		} else {
			/* Clear the flag and load it on a background thread.
			 */
			holder.countryFlag.setImageDrawable(null);
			// The image is cleared first, so a recycled row doesn't keep the previous country's
			// flag while the new one loads.
			fetchFlag(holder, countryCode);
		}
	}

	private class CountryFlagFetcher implements Runnable {
		private final CountryViewHolder mCountryViewHolder;
		private final String mCountryCode;

		public CountryFlagFetcher(CountryViewHolder holder, String countryCode) {
			mCountryViewHolder = holder;
			mCountryCode = countryCode;
		}

		@Override
		public void run() {
			// Stops early once the activity is finishing, or once the thread has been interrupted,
			// as shutdownNow in onDestroy does.
			if (mActivity.isFinishing()) {
				return;
			}

			// Stop if the thread was interrupted
			if(Thread.interrupted()) {
				return;
			}

			// The image view's tag is cleared here and set to the code under the cache lock once a
			// drawable loads. A null drawable ends the task without caching or posting anything.
			mCountryViewHolder.countryFlag.setTag(null);
			// Flag drawables are resolved from the theme by name, as "@flag_" followed by the
			// lower-cased code.
			Drawable flag = Theme.getDrawable("@flag_"+mCountryCode);
			if (flag == null) {
				return;
			}
			synchronized(mFlagCache) {
				mCountryViewHolder.countryFlag.setTag(mCountryCode);
				mFlagCache.put(mCountryCode, flag);
			}
			if(Thread.interrupted()) {
				return;
			}

			MessageData data = new MessageData();
			data.holder = mCountryViewHolder;
			data.countryCode = mCountryCode;

			// Notify UI thread that we got what we needed
			Message refreshMsg = new Message();
			refreshMsg.what = FETCH_FLAG_MSG;
			refreshMsg.obj = data;
			// The message moves the view update onto the main thread, where handleMessage reads
			// the flag from the cache again.
			sHandler.sendMessage(refreshMsg);
		}
	}

	public void onDestroy() {
		// Waits up to one second for running fetches, then interrupts them and waits one more
		// second, logging if they still run. If this thread is interrupted while waiting, it
		// forces shutdown and restores its interrupt flag.
		if(mCountryDrawableFetchThreadPool != null) {
			mCountryDrawableFetchThreadPool.shutdown();
			try {
				// Wait a while for existing tasks to terminate
				if(!mCountryDrawableFetchThreadPool.awaitTermination(1, TimeUnit.SECONDS)) {
					mCountryDrawableFetchThreadPool.shutdownNow();
					// Wait a while for tasks to respond to being cancelled
					if(!mCountryDrawableFetchThreadPool.awaitTermination(1, TimeUnit.SECONDS)) {
						LOG.debug("Thread pool did not terminate");
					}
				}
			} catch (InterruptedException ie) {
				mCountryDrawableFetchThreadPool.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
	}

}
