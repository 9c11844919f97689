package cz.dorvezo.softphone.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.softphone.message.data.Participant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Lets the user pick a contact (and one of its numbers) from the app's contacts in
 * {@link ContactPickerActivity}. Create it while the activity is being constructed (a field
 * initializer), since the result launcher has to be registered before the activity starts.
 */
public class ContactPicker {

    /**
     * What the picker lists.
     */
    public static class ContactPickerConfig {
        private final ArrayList<ContactLoader.ContentFilter> mContentFilters = new ArrayList<>();

        public ContactPickerConfig() {
        }

        /**
         * Restricts the listed contacts, e.g. to those with a number.
         */
        public ContactPickerConfig withContentFilters(ContactLoader.ContentFilter... filters) {
            mContentFilters.addAll(Arrays.asList(filters));
            return this;
        }

        public List<ContactLoader.ContentFilter> getContentFilters() {
            return mContentFilters;
        }
    }

    private static final class Contract extends ActivityResultContract<ContactPickerConfig, Participant> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, ContactPickerConfig config) {
            ArrayList<String> filters = new ArrayList<>();
            for (ContactLoader.ContentFilter filter : config.getContentFilters()) {
                filters.add(filter.name());
            }
            return new Intent(context, ContactPickerActivity.class)
                    .putStringArrayListExtra(ContactPickerActivity.EXTRA_CONTENT_FILTERS, filters);
        }

        @Override
        public Participant parseResult(int resultCode, @Nullable Intent intent) {
            if (resultCode != Activity.RESULT_OK || intent == null) {
                return null;
            }
            return intent.getParcelableExtra(ContactPickerActivity.EXTRA_PARTICIPANT);
        }
    }

    private final ActivityResultLauncher<ContactPickerConfig> mLauncher;
    private Function1<? super Participant, Unit> mCallback;

    public ContactPicker(@NonNull ComponentActivity activity) {
        mLauncher = activity.registerForActivityResult(new Contract(), result -> {
            Function1<? super Participant, Unit> callback = mCallback;
            mCallback = null;
            if (callback != null) {
                callback.invoke(result);
            }
        });
    }

    /**
     * Opens the picker; the callback gets the chosen participant, or null when cancelled.
     */
    public void pickContact(@NonNull ContactPickerConfig config, @NonNull Function1<? super Participant, Unit> callback) {
        mCallback = callback;
        mLauncher.launch(config);
    }
}
