/*
 * Keeps the recipient numbers of a new conversation in a LiveData list that changes only through
 * addRecipient and removeLastRecipient, which both go through setRecipients. Each change publishes
 * a fresh unmodifiable list and then tells every listener, while an observer bound to the owner's
 * lifecycle renders the list as comma-separated text. Typing in the input feeds the contact
 * search, whose results refresh the list adapter; picking a contact or confirming typed text ends
 * in addRecipient, which also clears the input.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;

/**
 * The address bar, inflated from {@code message_address_view} into its container. Typing filters
 * the contact list; tapping a contact adds its number (asking which one when it has several), and
 * the add button or the keyboard's done action adds the typed number.
 */
public class AddressViewMvxImpl extends BaseObservableViewMvx<AddressViewMvx.Listener> implements AddressViewMvx {

    /**
     * Starts as an empty list rather than null; every later value is a new unmodifiable list, so
     * changes must copy it first.
     */
    private final MutableLiveData<List<String>> mRecipients = new MutableLiveData<>(Collections.emptyList());
    private final EditText mInput;
    private final TextView mRecipientsView;
    private final ListView mContactList;
    private final ContactLoader mContactLoader;

    public AddressViewMvxImpl(@NonNull Context context, @NonNull LifecycleOwner owner, @NonNull ViewGroup container,
                              @NonNull ContactLoader contactLoader, @Nullable ImageLoader imageLoader) {
        // Inflated without attaching so the next line can add it to the container explicitly.
        setRootView(LayoutInflater.from(context).inflate(R.layout.message_address_view, container, false));
        container.addView(getRootView());
        mContactLoader = contactLoader;
        mInput = findViewById(R.id.address_input);
        mRecipientsView = findViewById(R.id.address_recipients);
        mContactList = findViewById(R.id.address_contact_list);

        ContactAdapter adapter = new ContactAdapter(context, imageLoader, contactLoader);
        adapter.setOnContactClicked((contact, source) -> onContactPicked(context, contact));
        // Each load from the contact loader refreshes the adapter, which reads its rows from the
        // same loader.
        contactLoader.setListener(adapter::notifyDataSetChanged);
        mContactList.setAdapter(adapter);

        mInput.addTextChangedListener((TextChangedListener) s -> {
            // Every edit reruns the search with the whole current text, so the list follows the
            // input as it changes.
            mContactLoader.searchContacts(s, 100);
        });
        mInput.setOnEditorActionListener((v, actionId, event) -> {
            // Both keyboard actions add the typed number; returning true consumes the action so
            // the keyboard's default handling does not run.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                addTypedRecipient();
                return true;
            }
            return false;
        });
        findViewById(R.id.address_add).setOnClickListener(v -> addTypedRecipient());
        findViewById(R.id.address_remove).setOnClickListener(v -> removeLastRecipient());
        findViewById(R.id.address_back).setOnClickListener(v -> {
            for (Listener l : getListeners()) l.onBackClick();
        });
        // Runs only while the owner is at least started; an empty list hides the line instead of
        // showing blank text.
        mRecipients.observe(owner, list -> {
            mRecipientsView.setText(TextUtils.join(", ", list));
            mRecipientsView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    private void onContactPicked(Context context, Contact contact) {
        final List<Contact.Entry> phones = contact.getPhones();
        // A contact without phone entries adds nothing and shows no dialog.
        if (phones.isEmpty()) {
            return;
        }
        if (phones.size() == 1) {
            addRecipient(phones.get(0).uri);
            return;
        }
        // The dialog lists the entries' uris in the same order, so the tapped index maps straight
        // back into numbers.
        String[] numbers = new String[phones.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = phones.get(i).uri;
        }
        new AlertDialog.Builder(context)
                .setTitle(contact.getDisplayName())
                .setItems(numbers, (dialog, which) -> addRecipient(numbers[which]))
                .show();
    }

    private void addTypedRecipient() {
        // Surrounding spaces are trimmed, so input of only spaces adds nothing.
        String text = mInput.getText() != null ? mInput.getText().toString().trim() : "";
        if (!text.isEmpty()) {
            addRecipient(text);
        }
    }

    /**
     * Adds a recipient number (ignored when already there).
     */
    public void addRecipient(@NonNull String number) {
        // The stored list is unmodifiable, so edits happen on a copy that setRecipients then
        // publishes.
        List<String> list = new ArrayList<>(current());
        // Exact string match: a duplicate returns early and leaves the typed text in the input.
        if (list.contains(number)) {
            return;
        }
        list.add(number);
        // The input is cleared only when a number was really added.
        mInput.setText("");
        setRecipients(list);
    }

    /**
     * Removes the recipient added last.
     */
    public void removeLastRecipient() {
        List<String> list = new ArrayList<>(current());
        if (list.isEmpty()) {
            return;
        }
        list.remove(list.size() - 1);
        setRecipients(list);
    }

    private List<String> current() {
        List<String> list = mRecipients.getValue();
        // Guards the LiveData value, which is never null here but is typed as nullable.
        return list != null ? list : Collections.emptyList();
    }

    private void setRecipients(List<String> list) {
        // LiveData.setValue must run on the main thread; listeners run after it, so they read the
        // new list through getRecipientsList.
        mRecipients.setValue(Collections.unmodifiableList(list));
        for (Listener l : getListeners()) l.onRecipientViewsChanged();
    }

    @Override
    public LiveData<List<String>> getRecipientsList() {
        return mRecipients;
    }

    @Override
    public void showContactList(boolean show) {
        // Hiding uses GONE, so the list also gives up its layout space.
        mContactList.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAddressInputEdit(Window window) {
        mInput.requestFocus();
        // A null window still gets the focus, but the soft input mode is left unchanged.
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
