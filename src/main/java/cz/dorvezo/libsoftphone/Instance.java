package cz.dorvezo.libsoftphone;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactIterator;
import cz.dorvezo.libsoftphone.contacts.ContactQuery;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.ContactSourceState;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.internal.process.ProcessServiceManager;
import cz.dorvezo.libsoftphone.internal.process.SdkService;
import cz.dorvezo.libsoftphone.internal.process.ServiceRestartPolicy;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * Entry point of the SDK: the engine and its facades (accounts, calls, events, contacts, ...).
 * <p>
 * <b>Start-up.</b> The app starts the SDK once per process, on the main thread, with
 * {@link #initialize(Context, Class)}, passing its preferences class (in this app
 * {@code CloudphoneContext.class}; its constructor may be package-private). The engine then
 * <ol>
 * <li>starts with the application context (accounts and preferences provisioned so far are read
 * back from the engine's store),</li>
 * <li>constructs the preferences object, records its key types and calls its
 * {@code overrideDefaults()},</li>
 * <li>publishes it as {@link #preferences}; from then on {@link #isInitialized()} is true, so
 * {@code GuiContext.instance()} works,</li>
 * <li>calls its {@code onInitialized()} (GuiContext / SoftphoneGuiContext set-up). The caller must
 * not call it again.</li>
 * </ol>
 * Repeated calls return the object made by the first. {@link #teardown()} stops the SDK (e.g. on
 * reset) so a later initialize starts afresh.
 * <p>
 * <b>Events.</b> What the engine reports (registration states, calls, messages, settings, contacts)
 * reaches objects registered with {@code cz.dorvezo.libsoftphone.support.Listeners#add}; the app's
 * SDK listeners service registers its listeners there.
 */
public final class Instance {
    private static final Log LOG = new Log(Instance.class);

    /**
     * The app's preferences object (constructed by the engine), or null before initialization.
     */
    @Nullable
    public static volatile Preferences preferences;

    private static volatile boolean sInitialized;

    /** The SDK's foreground service while the SDK runs, else null. */
    @Nullable
    private static ComponentName sService;

    private Instance() {
    }

    /**
     * True once the SDK is up and {@link #preferences} is set.
     */
    public static boolean isInitialized() {
        return sInitialized && preferences != null;
    }

    /**
     * Starts the engine and makes the preferences object; see the class description. Returns the
     * preferences object, or the existing one when the SDK already runs.
     *
     * @throws IllegalStateException when the preferences class cannot be constructed
     */
    @NonNull
    public static synchronized <T extends Preferences> T initialize(@NonNull Context context,
            @NonNull Class<T> preferencesClass) {
        if (isInitialized()) {
            return preferencesClass.cast(preferences);
        }
        LOG.info("Initializing SDK with %s", preferencesClass.getSimpleName());
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        start(appContext);
        sService = new ComponentName(appContext, SdkService.class);
        ProcessServiceManager.getInstance(appContext).bind(sService, ServiceRestartPolicy.AttemptRestart);

        final T prefs;
        try {
            final Constructor<T> constructor = preferencesClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            prefs = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + preferencesClass.getName(), e);
        }
        prefs.bindKeys();
        prefs.overrideDefaults();

        preferences = prefs;
        sInitialized = true;
        prefs.onInitialized();
        return prefs;
    }

    /**
     * Stops the SDK; {@link #isInitialized()} is false afterwards.
     */
    public static synchronized void teardown() {
        LOG.info("Tearing down SDK");
        sInitialized = false;
        preferences = null;
        stop();
        if (sService != null) {
            ProcessServiceManager.getInstance(AndroidUtil.getContext()).unbind(sService);
            sService = null;
        }
        Preferences.resetState();
    }

    /**
     * Starts the engine itself (store, network, registrations).
     */
    @JNI
    private static native void start(Context context);

    @JNI
    private static native void stop();

    /**
     * Accounts and their registration.
     */
    public static final class Registration {
        private Registration() {
        }

        /**
         * Ids of all accounts, in their order.
         */
        @NonNull
        public static native String[] getAccounts();

        /**
         * The account with that id, or null.
         */
        @Nullable
        public static native AccountXml getAccount(String accountId);

        /**
         * The account at that position of {@link #getAccounts()}, or null when out of range.
         */
        @Nullable
        public static AccountXml getAccount(int index) {
            final String[] ids = getAccounts();
            return index >= 0 && index < ids.length ? getAccount(ids[index]) : null;
        }

        public static int getAccountCount() {
            return getAccounts().length;
        }

        /**
         * Stores the account (a new one is added), then registers it again.
         */
        public static native void saveAccount(AccountXml account);

        /**
         * The account used when the user picks none, or null with no accounts.
         */
        @Nullable
        public static native String getDefaultAccountId();

        @Nullable
        public static AccountXml getDefaultAccount() {
            final String id = getDefaultAccountId();
            return id == null ? null : getAccount(id);
        }

        public static native void setDefaultAccount(String accountId);

        public static boolean isAccountEnabled(String accountId) {
            final AccountXml account = getAccount(accountId);
            return account != null && account.isEnabled();
        }

        @NonNull
        public static String[] getEnabledAccounts() {
            return Arrays.stream(getAccounts()).filter(Registration::isAccountEnabled).toArray(String[]::new);
        }

        @NonNull
        public static String[] getDisabledAccounts() {
            return Arrays.stream(getAccounts()).filter(id -> !isAccountEnabled(id)).toArray(String[]::new);
        }

        @NonNull
        public static native RegistrationState getRegistrationState(String accountId);

        /**
         * Voicemail counts of the account, or null when it has not reported any.
         */
        @Nullable
        public static native Voicemail.Record getVoicemail(String accountId);

        /**
         * Balance of the account; the text is empty when unknown.
         */
        @NonNull
        public static native Balance.Record getBalance(String accountId);

        /**
         * Busy lamp state of the uri watched through the account.
         */
        @NonNull
        public static native BusyLampField getBlf(String accountId, String uri);

        /**
         * Refreshes registrations and subscriptions (e.g. busy lamps) of all accounts.
         */
        public static native void updateAll();
    }

    /**
     * Calls in progress.
     */
    public static final class Calls {
        private Calls() {
        }

        public static native void hangup(CallEvent call, String reason);

        /**
         * Rejects an incoming call on this device only.
         */
        public static native void rejectIncomingHere(CallEvent call, Call.RejectReason reason);

        /**
         * Rejects an incoming call on all devices of the account.
         */
        public static native void rejectIncomingEverywhere(CallEvent call, Call.RejectReason reason);

        /**
         * Answers an incoming call.
         */
        public static native void answerIncoming(CallEvent call, Call.DesiredMedia media);

        /**
         * The state of the call, Unknown for a call the engine does not know.
         */
        @NonNull
        public static native Call.State getState(CallEvent call);

        @NonNull
        public static native Call.HoldStates getHoldStates(CallEvent call);

        /**
         * Calls that are not in a terminal state.
         */
        public static int getNonTerminalCount() {
            int count = 0;
            for (String conference : Conferences.list()) {
                for (CallEvent call : Conferences.getCalls(conference)) {
                    if (!getState(call).isTerminal()) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Calls grouped into conferences; a lone call is a conference of one.
         */
        public static final class Conferences {
            private Conferences() {
            }

            /**
             * Ids of all conferences.
             */
            @NonNull
            public static native String[] list();

            @NonNull
            public static native CallEvent[] getCalls(String conferenceId);

            /**
             * The id of the conference the call is in ("" when the engine does not know the call).
             */
            @NonNull
            public static native String get(CallEvent call);

            /**
             * A new unique conference id starting with the prefix.
             */
            @NonNull
            public static native String generate(String prefix);

            public static native void setActive(String conferenceId);
        }
    }

    /**
     * Event history (calls, messages) and posting of new events.
     */
    public static final class Events {
        private Events() {
        }

        /**
         * Posts a new event: an outgoing call event places the call, a message event sends the
         * message. Returns 0 on success, else an error code.
         */
        public static native int post(Event event);

        /**
         * Sends a failed message again (its "dialAction" transient, if set, says how).
         */
        public static native void repost(Event event);

        /**
         * Keeps the message as a draft of its stream.
         */
        public static native void saveDraft(Event event);

        @NonNull
        public static native EventFetchResult fetch(CallEventQuery query, EventPaging paging);

        /**
         * The stored messages of the stream (of all streams for null), oldest first.
         */
        @NonNull
        public static native MessageEvent[] fetchMessages(@Nullable String streamKey);

        /**
         * Deletes the stored event (for the other parties too when asked).
         */
        public static native void delete(long eventId, boolean forAll);

        /**
         * Tells the parties of the stream whether the user is typing.
         */
        public static native void sendComposing(String streamKey, boolean isTyping);
    }

    /**
     * Contacts of the contact sources.
     */
    public static final class Contacts {
        private Contacts() {
        }

        /**
         * The data of a contact, or null for an unknown id.
         */
        @Nullable
        public static native Json.Dict get(String contactId);

        @NonNull
        public static native ContactSourceState getContactSourceState(ContactSource source);

        /**
         * Starts loading the source unless it is loaded or loading.
         */
        public static native void ensureValidState(ContactSource source);

        @NonNull
        public static native ContactIterator iterateAlphabetically(ContactSource source, ContactQuery query);

        /**
         * Contacts reachable in the app (smart contacts).
         */
        public static final class Smart {
            private Smart() {
            }

            /**
             * The smart contact owning the uri, or null.
             */
            @Nullable
            public static native Json.Dict find(String uri);
        }
    }

    /**
     * Add-ons and other engine settings.
     */
    public static final class Settings {
        private Settings() {
        }

        public static native boolean isAddonEnabled(String addonId);

        public static native void setAddonEnabled(String addonId, boolean enabled);

        @Nullable
        public static String getAddonId(Addon addon) {
            return addon == null ? null : addon.getId();
        }
    }

    /**
     * Stored configuration lists.
     */
    public static final class Storage {
        private Storage() {
        }

        /**
         * The dial actions offered in the call action sheet, with their rewriting rules.
         */
        public static final class DialAction {
            private DialAction() {
            }

            public static native int getActionCount();

            @NonNull
            public static native DialActionItem getActionItem(int index);
        }
    }

    public static final class Recording {
        private Recording() {
        }

        /**
         * True while a call is being recorded.
         */
        public static native boolean isRecording();
    }

    public static final class Playback {
        private Playback() {
        }

        /**
         * Length of the recording in milliseconds, or null when it cannot be read.
         */
        @Nullable
        public static native Integer getDuration(Uri recording);
    }

    public static final class Network {
        private Network() {
        }

        /**
         * The network the engine uses now.
         */
        @NonNull
        public static native cz.dorvezo.libsoftphone.network.Network get();
    }
}
