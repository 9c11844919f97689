package cz.dorvezo.libsoftphone.telecom;

import android.telecom.PhoneAccountHandle;

import androidx.annotation.NonNull;

/**
 * A conference of this app's connections, as telecom sees it. The calls are merged by the engine;
 * this object only mirrors the merge towards telecom.
 */
public class Conference extends android.telecom.Conference {
    private final String mConferenceId;

    public Conference(@NonNull PhoneAccountHandle phoneAccount, @NonNull String conferenceId) {
        super(phoneAccount);
        mConferenceId = conferenceId;
        setConnectionCapabilities(android.telecom.Connection.CAPABILITY_HOLD
                | android.telecom.Connection.CAPABILITY_SUPPORT_HOLD | android.telecom.Connection.CAPABILITY_MUTE);
        setActive();
    }

    /**
     * The engine's id of the conference.
     */
    @NonNull
    public String getConferenceId() {
        return mConferenceId;
    }

    @Override
    public void onDisconnect() {
        for (android.telecom.Connection connection : getConnections()) {
            connection.onDisconnect();
        }
    }

    @Override
    public void onHold() {
        for (android.telecom.Connection connection : getConnections()) {
            connection.onHold();
        }
        setOnHold();
    }

    @Override
    public void onUnhold() {
        for (android.telecom.Connection connection : getConnections()) {
            connection.onUnhold();
        }
        setActive();
    }
}
