package cz.dorvezo.stubs.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.ContactSourceState;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.telecom.ConnectionService;
import cz.dorvezo.softphone.message.handler.BaseMessageHandler;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.startup.Embryo;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the state the native C++ engine (unavailable here) holds in memory: preferences,
 * accounts and their registration, events and streams, calls, contacts. The Robolectric shadows in
 * this package (listed in src/test/resources/robolectric.properties) implement the SDK's
 * {@code native} methods over it.
 * <p>
 * Plain where the engine would talk SIP or media: an enabled account registers at once when there
 * is a network, a posted call goes Trying → Ringing → Established on the main looper, a posted
 * message is stored and marked sent. Real where data comes in: preferences and accounts given by
 * provisioning, the phone's address book, the network state.
 * <p>
 * API for other stand-ins (e.g. the provisioning download):
 * <ul>
 * <li>{@link #prefs}: stored preference values as text by key name ("1"/"0" for booleans);
 * {@link #setPreference(String, String)} also reports the change to the app;</li>
 * <li>{@link #addAccount(Xml)}: adds or replaces an {@code <account id=".." type="sip|gsm">} element
 * with one child element per setting; {@link #accounts} holds the accounts in order;</li>
 * <li>{@link #simulateIncomingCall(String)}, {@link #simulateIncomingMessage(String, String)} for
 * events coming from the network;</li>
 * <li>{@link #reset()} forgets everything (tests).</li>
 * </ul>
 */
public final class Engine {
    /** Stored preference values by key name. */
    public static final Map<String, String> prefs = new ConcurrentHashMap<>();
    /** Engine defaults of preferences by key name (used when no value is stored). */
    public static final Map<String, String> DEFAULTS = new HashMap<>();
    /** Accounts by id, in order. */
    public static final Map<String, AccountXml> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Registration state by account id. */
    public static final Map<String, RegistrationState> registrationStates = new ConcurrentHashMap<>();
    /** Voicemail counts by account id. */
    public static final Map<String, Voicemail.Record> voicemails = new ConcurrentHashMap<>();
    /** Balance text by account id. */
    public static final Map<String, String> balances = new ConcurrentHashMap<>();
    /** Busy lamp states by "accountId|uri". */
    public static final Map<String, BusyLampField.State> blfStates = new ConcurrentHashMap<>();
    /** Add-on enablement by id. */
    public static final Map<String, Boolean> addons = new ConcurrentHashMap<>();
    /** Dial actions of the call action sheet. */
    public static final List<DialActionItem> dialActionItems = Collections.synchronizedList(new ArrayList<>());
    /** Stored events by id, in order. */
    public static final Map<Long, Event> events = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Streams by key. */
    public static final Map<String, EventStream> streams = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Message drafts by stream key. */
    public static final Map<String, MessageEvent> drafts = new ConcurrentHashMap<>();
    /** Typing state last sent to the parties, by stream key. */
    public static final Map<String, Boolean> composing = new ConcurrentHashMap<>();
    /** Calls in progress by conference id, in order. */
    public static final Map<String, List<CallEvent>> conferences = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Live call state by event id. */
    public static final Map<Long, Call.State> callStates = new ConcurrentHashMap<>();
    /** Live hold states by event id. */
    public static final Map<Long, Call.HoldStates> holdStates = new ConcurrentHashMap<>();
    /** System property naming the address-book data file (default stubs/contacts/address-book.txt). */
    public static final String ADDRESS_BOOK_PROPERTY = "cz.dorvezo.stubs.contacts.addressBook";
    /** Contacts by source, each a dictionary as documented in ContactIterator. */
    public static final Map<ContactSource, List<Json.Dict>> contacts = new ConcurrentHashMap<>();
    /** Loading state by contact source. */
    public static final Map<ContactSource, ContactSourceState> contactStates = new ConcurrentHashMap<>();
    /** Smart (in-app) contacts by uri. */
    public static final Map<String, Json.Dict> smartContacts = new ConcurrentHashMap<>();

    /** The network when set by a test, else null (read from the device). */
    @Nullable
    public static volatile Network networkOverride;
    @Nullable
    public static volatile String defaultAccountId;
    @Nullable
    public static volatile String activeConference;
    public static volatile boolean recording;
    @Nullable
    public static volatile Context context;
    public static volatile boolean started;

    private static final AtomicLong sNextId = new AtomicLong(1);

    static {
        setDefaults();
    }

    private static void setDefaults() {
        DEFAULTS.clear();
        DEFAULTS.put("incomingCallsMode", "keepAwake");
        DEFAULTS.put("callIntegrationMode", "off");
        DEFAULTS.put("contactSources", ContactSource.ADDRESS_BOOK.getId());
        DEFAULTS.put("contactSortOrder", "displayName");
        DEFAULTS.put("contactDisplayOrder", "firstNameFirst");
        DEFAULTS.put("importFavorites", "1");
        DEFAULTS.put("echoSuppression", "1");
        DEFAULTS.put("samplingRateOverride", "0");
        DEFAULTS.put("maxAccounts", "1");
        DEFAULTS.put("tabOrder", "keypad,qd,contacts,history,messages");
        DEFAULTS.put("initialTab", "keypad");
        DEFAULTS.put("showTabTitles", "1");
        DEFAULTS.put("swipeBetweenTabs", "1");
        DEFAULTS.put("showContactsWithoutNumber", "0");
        DEFAULTS.put("showContactsPhotoList", "1");
        DEFAULTS.put("accountBubbleTextSource", "Username");
        DEFAULTS.put("quickdialMode", "editable");
        DEFAULTS.put("sipCallInterruptionBehavior", "accept");
        DEFAULTS.put("gsmCallInterruptionBehavior", "accept");
        DEFAULTS.put("rejectEverywhereCode", "603");
        DEFAULTS.put("rejectEverywherePhrase", "Decline");
        DEFAULTS.put("iddPrefix", "00");
        DEFAULTS.put("editNumberField", "");
        DEFAULTS.put("dialActionOnTap", "autoCall");
        DEFAULTS.put("dialActionOnDoubleTap", "options");
        DEFAULTS.put("dialActionOnLongPress", "options");
        DEFAULTS.put("gsmDialActionOnTap", "gsmCall");
        DEFAULTS.put("gsmDialActionOnDoubleTap", "gsmOptions");
        DEFAULTS.put("gsmDialActionOnLongPress", "gsmOptions");
        DEFAULTS.put("defaultUriDialAction", "autoCall");
        DEFAULTS.put("msgActivationState", "active");
        DEFAULTS.put("showDialerCallButtonAnimation", "1");
        DEFAULTS.put("vmButtonAlwaysVisible", "1");
        DEFAULTS.put("showBlfStatusText", "1");
        DEFAULTS.put("usePersistentNotification", "1");
        DEFAULTS.put("collectCrashLogs", "1");
        DEFAULTS.put("mmmsgImageResolution", "1280");
        DEFAULTS.put("mmmsgMaxImageSizeInKilobytes", "1024");
        DEFAULTS.put("customTabRefreshIntervalSeconds", "0");
        DEFAULTS.put("locationPolicy", "never");
        DEFAULTS.put("regLocationPolicy", "never");
        DEFAULTS.put("outgoingCallBehavior", "ask");
        DEFAULTS.put("catchNewNativeOutgoingCall", "never");
    }

    /**
     * Forgets everything the engine holds (tests).
     */
    public static synchronized void reset() {
        prefs.clear();
        setDefaults();
        accounts.clear();
        registrationStates.clear();
        voicemails.clear();
        balances.clear();
        blfStates.clear();
        addons.clear();
        dialActionItems.clear();
        events.clear();
        streams.clear();
        drafts.clear();
        composing.clear();
        // The app's listeners of an earlier run (tests) would get this run's reports too.
        Listeners.clear();
        conferences.clear();
        callStates.clear();
        holdStates.clear();
        contacts.clear();
        contactStates.clear();
        smartContacts.clear();
        networkOverride = null;
        defaultAccountId = null;
        activeConference = null;
        recording = false;
        context = null;
        started = false;
        sNextId.set(1);
        ShadowDnDService.reset();
    }

    static long nextId() {
        return sNextId.getAndIncrement();
    }

    static void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /* Preferences */

    /**
     * Stores a preference (null removes it) and reports the change to the app when the SDK runs.
     */
    public static void setPreference(@NonNull String name, @Nullable String value) {
        final String before = prefs.get(name);
        if (value == null) {
            prefs.remove(name);
        } else {
            prefs.put(name, value);
        }
        if (started && !Objects.equals(before, value)) {
            onMain(() -> Preferences.notifyChanged(Set.of(name)));
        }
    }

    @Nullable
    public static String getPreference(@NonNull String name) {
        final String value = prefs.get(name);
        return value != null ? value : DEFAULTS.get(name);
    }

    /* Accounts */

    /**
     * Adds the account element (or replaces the account with the same id) and registers it.
     * Returns the account id.
     */
    @NonNull
    public static String addAccount(@NonNull Xml xml) {
        return addAccount(AccountXml.fromXml(xml));
    }

    @NonNull
    public static String addAccount(@NonNull AccountXml account) {
        final boolean known = accounts.containsKey(account.getId());
        accounts.put(account.getId(), account.clone());
        if (defaultAccountId == null || !accounts.containsKey(defaultAccountId)) {
            defaultAccountId = account.getId();
        }
        if (started) {
            final String id = account.getId();
            if (known) {
                onMain(() -> Listeners.dispatch(Listeners.OnAccountSettingsChanged.class,
                        l -> l.onAccountSettingsChanged(id)));
            }
            register(id);
        }
        return account.getId();
    }

    public static void removeAccount(@NonNull String accountId) {
        accounts.remove(accountId);
        registrationStates.remove(accountId);
        if (accountId.equals(defaultAccountId)) {
            final String[] ids = accountIds();
            defaultAccountId = ids.length > 0 ? ids[0] : null;
        }
        if (started) {
            onMain(() -> Listeners.dispatch(Listeners.OnAccountSettingsChanged.class,
                    l -> l.onAccountSettingsChanged(accountId)));
        }
    }

    @NonNull
    public static String[] accountIds() {
        synchronized (accounts) {
            return accounts.keySet().toArray(new String[0]);
        }
    }

    /**
     * Registers the account "at once": Registered with a network that its allowedWifiSSID and
     * allowedNetworks rules accept, else NotRegistered; None when it is disabled.
     */
    public static void register(@NonNull String accountId) {
        final AccountXml account = accounts.get(accountId);
        if (account == null) {
            return;
        }
        final RegistrationState state;
        if (!account.isEnabled()) {
            state = RegistrationState.None;
        } else if (currentNetwork() == Network.None || !ShadowStartupGuiContext.networkAllowed(account)
                || !ShadowStartupGuiContext.wifiSSIDAllowed(account.getString("allowedWifiSSID"))) {
            state = RegistrationState.NotRegistered;
        } else {
            state = RegistrationState.Registered;
        }
        setRegistrationState(accountId, state);
    }

    public static void setRegistrationState(@NonNull String accountId, @NonNull RegistrationState state) {
        final RegistrationState before = registrationStates.put(accountId, state);
        if (before != state) {
            onMain(() -> Listeners.dispatch(Listeners.OnRegistrationStateChanged.class,
                    l -> l.onRegistrationStateChanged(accountId, state)));
        }
    }

    public static void registerAll() {
        for (String id : accountIds()) {
            register(id);
        }
    }

    /* Network */

    @NonNull
    public static Network currentNetwork() {
        final Network override = networkOverride;
        if (override != null) {
            return override;
        }
        final Context ctx = context;
        if (ctx == null) {
            return Network.Other;
        }
        try {
            final ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            if (cm == null) {
                return Network.Other;
            }
            final android.net.Network active = cm.getActiveNetwork();
            if (active == null) {
                return Network.None;
            }
            final NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps == null) {
                return Network.Other;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return Network.Wifi;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return Network.Mobile;
            }
            return Network.Other;
        } catch (RuntimeException e) {
            return Network.Other;
        }
    }

    /**
     * Changes the network (tests): accounts register again and the app is told.
     */
    public static void setNetwork(@Nullable Network network) {
        networkOverride = network;
        final Network now = currentNetwork();
        onMain(() -> Listeners.dispatch(Listeners.OnNetworkChangeDetected.class,
                l -> l.onNetworkChangeDetected(now)));
        registerAll();
    }

    /* Events */

    /**
     * Gives an initial event its id and time and stores it.
     */
    public static void store(@NonNull Event event) {
        if (event.getEventId() == 0) {
            ReflectionHelpers.setField(event, "mEventId", nextId());
        }
        if (ReflectionHelpers.getField(event, "mTimestamp") == null) {
            ReflectionHelpers.setField(event, "mTimestamp", Timestamp.now());
        }
        events.put(event.getEventId(), event);
    }

    public static void eventsChanged() {
        onMain(() -> Listeners.dispatch(Listeners.OnEventsChanged.class, Listeners.OnEventsChanged::onEventsChanged));
    }

    /**
     * The stream whose only party has this address, made when missing.
     */
    @NonNull
    public static EventStream streamFor(@NonNull StreamParty party) {
        synchronized (streams) {
            for (EventStream stream : streams.values()) {
                if (stream.getStreamPartyCount() == 1 && sameAddress(stream.getStreamParty(0), party)) {
                    return stream;
                }
            }
            final EventStream stream = new EventStream("stream-" + nextId());
            ReflectionHelpers.<List<StreamParty>>getField(stream, "mParties").add(party);
            streams.put(stream.key, stream);
            return stream;
        }
    }

    static boolean sameAddress(StreamParty a, StreamParty b) {
        return sameNumber(a.genericUri, b.genericUri)
                || sameNumber(a.getCurrentTransportUri(), b.getCurrentTransportUri());
    }

    static boolean sameNumber(@Nullable String a, @Nullable String b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        final String na = stripScheme(a);
        final String nb = stripScheme(b);
        return na.equals(nb) || (isPhoneNumber(na) && isPhoneNumber(nb) && PhoneNumberUtils.compare(na, nb));
    }

    static String stripScheme(String uri) {
        String result = uri;
        final int colon = result.indexOf(':');
        if (colon >= 0 && colon < 5) {
            result = result.substring(colon + 1);
        }
        final int at = result.indexOf('@');
        if (at >= 0) {
            result = result.substring(0, at);
        }
        return result.trim();
    }

    static boolean isPhoneNumber(String text) {
        return text.matches("[+]?[0-9 ()\\-./]{3,}");
    }

    /**
     * A message arrives from the address; returns the stored event.
     */
    @NonNull
    public static MessageEvent simulateIncomingMessage(@NonNull String from, @NonNull String body) {
        final StreamParty party = new StreamParty(from);
        ShadowStreamParty.resolve(party, null);
        final EventStream stream = streamFor(party);
        final MessageEvent message = new MessageEvent();
        message.setDirection(Event.DIRECTION_INCOMING);
        message.setStream(stream);
        message.setBody(body);
        message.addRemoteUser(party.toRemoteUser());
        message.setResult(MessageEvent.RESULT_RECEIVED);
        store(message);
        eventsChanged();
        return message;
    }

    /**
     * A peer of the stream starts or stops typing: the engine hands the composing message to the
     * app's messaging service.
     */
    public static void simulatePeerTyping(@NonNull String streamKey, boolean typing) {
        onMain(() -> ((BaseMessageHandler) Embryo.getService(MessageHandler.class)).onPeerTyping(streamKey, typing));
    }

    /* Calls */

    /**
     * A call arrives from the address: it rings until answered, rejected or hung up.
     */
    @NonNull
    public static CallEvent simulateIncomingCall(@NonNull String from) {
        final StreamParty party = new StreamParty(from);
        ShadowStreamParty.resolve(party, null);
        final CallEvent call = new CallEvent();
        call.setDirection(Event.DIRECTION_INCOMING);
        call.setStream(streamFor(party));
        call.addRemoteUser(party.toRemoteUser());
        store(call);
        addCall(call);
        // The engine turns the call away while the app's DnD is on, and under the system's DnD unless
        // the caller may break through; it asks DndUtil while the call rings, before the app hears of it.
        callStates.put(call.getEventId(), Call.State.IncomingRinging);
        final boolean dnd = ShadowDnDService.isEnabled() || DndUtil.isDndOn() && !DndUtil.isPriorityNumberCalling();
        callStates.remove(call.getEventId());
        setCallState(call, dnd ? Call.State.IncomingRejected : Call.State.IncomingRinging);
        if (!dnd) {
            reportToTelecom(call);
        }
        return call;
    }

    static void addCall(@NonNull CallEvent call) {
        final String conference = "conf" + nextId();
        final List<CallEvent> list = Collections.synchronizedList(new ArrayList<>());
        list.add(call);
        conferences.put(conference, list);
        if (activeConference == null) {
            activeConference = conference;
        }
        final Call.HoldStates hold = new Call.HoldStates();
        hold.local = Call.HoldState.Active;
        hold.remote = Call.HoldState.Active;
        holdStates.put(call.getEventId(), hold);
        onMain(() -> Listeners.dispatch(Listeners.OnCallRepositoryChanged.class,
                Listeners.OnCallRepositoryChanged::onCallRepositoryChanged));
    }

    @Nullable
    static String conferenceOf(@NonNull CallEvent call) {
        synchronized (conferences) {
            for (Map.Entry<String, List<CallEvent>> entry : conferences.entrySet()) {
                for (CallEvent c : entry.getValue()) {
                    if (c.getEventId() == call.getEventId()) {
                        return entry.getKey();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves the call to a state and tells the app; a terminal state ends the call (it leaves its
     * conference and its result is stored).
     */
    public static void setCallState(@NonNull CallEvent call, @NonNull Call.State state) {
        final Call.State before = callStates.put(call.getEventId(), state);
        if (before == state) {
            return;
        }
        if (state.isTerminal()) {
            switch (state) {
                case IncomingMissed:
                    call.setResult(CallEvent.RESULT_MISSED);
                    break;
                case Terminated:
                    if (call.getResult() == 0) {
                        call.setResult(CallEvent.RESULT_FAILED);
                    }
                    break;
                default:
                    call.setResult(CallEvent.RESULT_FAILED);
            }
            final String conference = conferenceOf(call);
            if (conference != null) {
                final List<CallEvent> list = conferences.get(conference);
                if (list != null) {
                    list.removeIf(c -> c.getEventId() == call.getEventId());
                    if (list.isEmpty()) {
                        conferences.remove(conference);
                        if (conference.equals(activeConference)) {
                            synchronized (conferences) {
                                activeConference = conferences.isEmpty() ? null : conferences.keySet().iterator().next();
                            }
                        }
                    }
                }
            }
            events.put(call.getEventId(), call);
            eventsChanged();
        } else if (state == Call.State.Established || state == Call.State.IncomingAnswered) {
            call.setResult(CallEvent.RESULT_ESTABLISHED);
        }
        onMain(() -> {
            Listeners.dispatch(Listeners.OnCallStateChanged.class, l -> l.onCallStateChanged(call, state));
            if (state.isTerminal()) {
                Listeners.dispatch(Listeners.OnCallRepositoryChanged.class,
                        Listeners.OnCallRepositoryChanged::onCallRepositoryChanged);
            }
        });
    }

    /**
     * Hands the call to Android telecom when call integration is on (the engine's job).
     */
    static void reportToTelecom(@NonNull CallEvent call) {
        final String mode = getPreference("callIntegrationMode");
        if (mode == null || mode.equals("off")) {
            return;
        }
        onMain(() -> {
            try {
                ConnectionService.reportCall(call);
            } catch (RuntimeException | LinkageError e) {
                android.util.Log.w("Engine", "Reporting call to telecom failed", e);
            }
        });
    }

    /* Contacts */

    /**
     * Loads the address book from the phone's contacts data under stubs/ (needs READ_CONTACTS); other
     * sources keep what was put into {@link #contacts}.
     */
    static void loadContacts(@NonNull ContactSource source) {
        contactStates.put(source, ContactSourceState.QueryPending);
        dispatchContactState(source);
        boolean ok = true;
        if (source == ContactSource.ADDRESS_BOOK) {
            final List<Json.Dict> loaded = queryAddressBook();
            if (loaded != null) {
                contacts.put(source, loaded);
            } else if (!contacts.containsKey(source)) {
                ok = false;
            }
        }
        contactStates.put(source, ok ? ContactSourceState.Idle : ContactSourceState.Error);
        dispatchContactState(source);
        onMain(() -> Listeners.dispatch(Listeners.OnContactsChanged.class, l -> l.onContactsChanged(source)));
    }

    private static void dispatchContactState(ContactSource source) {
        onMain(() -> Listeners.dispatch(Listeners.OnContactSourceStateChanged.class,
                l -> l.onContactSourceStateChanged(source)));
    }

    /**
     * The address book, read now when not loaded yet (the real engine follows the phone's contacts
     * while it may read them); null without contacts permission.
     */
    @Nullable
    static List<Json.Dict> addressBook() {
        List<Json.Dict> loaded = contacts.get(ContactSource.ADDRESS_BOOK);
        if (loaded == null && (loaded = queryAddressBook()) != null) {
            contacts.put(ContactSource.ADDRESS_BOOK, loaded);
        }
        return loaded;
    }

    @Nullable
    private static List<Json.Dict> queryAddressBook() {
        final Context ctx = context;
        if (ctx == null || ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The phone's address book: one contact a line, "id;display name;starred (1/0);number,number".
        final File data = new File(System.getProperty(ADDRESS_BOOK_PROPERTY, "stubs/contacts/address-book.txt"));
        final List<Json.Dict> result = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
                final String[] fields = line.split(";", -1);
                if (line.startsWith("#") || fields.length < 4) {
                    continue;
                }
                final Json.Dict contact = contact(fields[0], fields[1], "1".equals(fields[2]));
                final Json.Array phones = new Json.Array();
                for (String number : fields[3].split(",")) {
                    if (!number.isEmpty()) {
                        phones.add(phone(number, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)));
                    }
                }
                contact.put("phones", phones);
                result.add(contact);
            }
        } catch (IOException e) {
            android.util.Log.w("Engine", "Address book not readable: " + data, e);
            return null;
        }
        return result;
    }

    /**
     * A contact dictionary without phones.
     */
    @NonNull
    public static Json.Dict contact(@NonNull String id, @Nullable String displayName, boolean starred) {
        final Json.Dict contact = new Json.Dict();
        contact.put("id", id);
        contact.put("displayName", displayName != null ? displayName : "");
        contact.put("starred", starred ? "1" : "0");
        return contact;
    }

    /**
     * A phone entry of a contact dictionary.
     */
    @NonNull
    public static Json.Dict phone(@NonNull String uri, @NonNull String label) {
        final Json.Dict phone = new Json.Dict();
        phone.put("uri", uri);
        phone.put("label", label);
        return phone;
    }

    /**
     * The contact owning the number in any source, or null.
     */
    @Nullable
    static Json.Dict findContactByNumber(@Nullable String uri) {
        if (uri == null) {
            return null;
        }
        for (List<Json.Dict> list : contacts.values()) {
            synchronized (list) {
                for (Json.Dict contact : list) {
                    final Json phones = contact.get("phones");
                    if (phones == null || !phones.isArray()) {
                        continue;
                    }
                    for (Json phone : phones.asArray()) {
                        final Json.Dict dict = phone.asDict();
                        if (dict != null && sameNumber(dict.getString("uri").orElse(null), uri)) {
                            return contact;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The smart contact owning the address, or null.
     */
    @Nullable
    static Json.Dict findSmartContact(@Nullable String uri) {
        if (uri == null) {
            return null;
        }
        for (Map.Entry<String, Json.Dict> entry : smartContacts.entrySet()) {
            if (sameNumber(entry.getKey(), uri)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Makes a new id text (e.g. for files and conferences).
     */
    @NonNull
    static String newIdText(@NonNull String prefix) {
        return prefix + nextId();
    }

    /**
     * The remote address of the first remote user of the event, or null.
     */
    @Nullable
    static String remoteAddress(@NonNull Event event) {
        final RemoteUser user = event.getRemoteUser();
        return user != null ? user.getTransportUri() : null;
    }
}
