package cz.dorvezo.softphone.message.mvxview;

import android.view.View;
import android.view.Window;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * The address bar of a new conversation: the chosen recipients and a contact list to add them.
 */
public interface AddressViewMvx {

    /**
     * User actions on the address bar.
     */
    interface Listener {
        void onBackClick();

        /**
         * The recipients changed.
         */
        void onRecipientViewsChanged();
    }

    /**
     * The recipients' numbers, in the order added.
     */
    LiveData<List<String>> getRecipientsList();

    View getRootView();

    void showContactList(boolean show);

    /**
     * Focuses the recipient input and opens the keyboard.
     */
    void showAddressInputEdit(Window window);

    void registerListener(Listener listener);

    void unregisterListener(Listener listener);
}
