package cz.dorvezo.softphone.message.mvxview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.util.Utils;

import java.util.List;

/**
 * Finds the existing conversation with the chosen recipients of the address bar.
 */
public class AddressViewPresenter {

    /**
     * The existing one-to-one conversation with a single recipient, or null (none yet, or several
     * recipients, whose conversation is created when the first message is sent).
     */
    @Nullable
    public EventStream loadUserStream(@NonNull List<String> recipients) {
        if (recipients.size() != 1) {
            return null;
        }
        String accountId = Instance.isInitialized() ? Instance.Registration.getDefaultAccountId() : null;
        return EventStream.getSingle(Utils.getStreamParty(recipients.get(0), accountId), false);
    }
}
