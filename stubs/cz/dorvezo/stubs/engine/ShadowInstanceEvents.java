package cz.dorvezo.stubs.engine;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.content.CallActionSheetService;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfigEntry;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.softphone.app.CallActionSheetDialogActivity;
import cz.dorvezo.startup.Embryo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the engine's event history and transport ({@link Instance.Events}): a posted call
 * goes Trying → Ringing → Established on the main looper; a posted message is stored and marked
 * sent at once; an "options" dial action opens the app's call action sheet instead.
 */
@Implements(Instance.Events.class)
public class ShadowInstanceEvents {
    /** Post result: the event has no remote user to go to. */
    public static final int ERROR_NO_RECIPIENT = 1;
    /** Post result: no account is registered. */
    public static final int ERROR_NOT_REGISTERED = 2;

    @Implementation
    protected static int post(Event event) {
        if (event == null || (event.getRemoteUserCount() == 0 && event.getStreamKey() == null)) {
            return ERROR_NO_RECIPIENT;
        }
        if (event.getDirection() == 0) {
            event.setDirection(Event.DIRECTION_OUTGOING);
        }
        // The event goes out from the account it names, else from any registered one.
        final String account = event.getAttribute("account");
        if (account != null ? Engine.registrationStates.get(account) != RegistrationState.Registered
                : !anyAccountRegistered()) {
            return ERROR_NOT_REGISTERED;
        }
        if (event.getRemoteUserCount() == 0) {
            final EventStream stream = Engine.streams.get(event.getStreamKey());
            if (stream == null || stream.getStreamPartyCount() == 0) {
                return ERROR_NO_RECIPIENT;
            }
            for (int i = 0; i < stream.getStreamPartyCount(); i++) {
                event.addRemoteUser(stream.getStreamParty(i).toRemoteUser());
            }
        }
        if (offerChoice(event)) {
            return 0;
        }
        if (event instanceof CallEvent) {
            final CallEvent call = (CallEvent) event;
            Engine.store(call);
            Engine.addCall(call);
            Engine.setCallState(call, Call.State.Trying);
            Engine.reportToTelecom(call);
            Engine.post(() -> {
                if (Engine.callStates.get(call.getEventId()) == Call.State.Trying) {
                    Engine.setCallState(call, Call.State.Ringing);
                    Engine.post(() -> {
                        if (Engine.callStates.get(call.getEventId()) == Call.State.Ringing) {
                            Engine.setCallState(call, Call.State.Established);
                        }
                    });
                }
            });
        } else {
            send(event);
        }
        return 0;
    }

    /**
     * When the event's dial action leaves the choice to the user ("options"), hands the app a
     * call action sheet of the stored dial actions that fit the event (else the plain voice call or
     * text) and opens it; the app posts the event again with the chosen action.
     */
    private static boolean offerChoice(Event event) {
        final Json action = event.transients.get("dialAction");
        final Json.Dict set = action != null ? action.asDict() : null;
        final String id = set != null ? set.getString(DialActionSet.MESSAGE).orElse(null)
                : action != null ? action.asString() : null;
        if (id == null || !DialActionSet.isOptions(DialAction.from(id))) {
            return false;
        }
        final boolean call = event instanceof CallEvent;
        final List<CallActionSheetConfigEntry> entries = new ArrayList<>();
        synchronized (Engine.dialActionItems) {
            for (DialActionItem item : Engine.dialActionItems) {
                if ((call ? DialAction.CALL_DIAL_ACTIONS : DialAction.TEXT_DIAL_ACTIONS).contains(item.getAction())) {
                    entries.add(new CallActionSheetConfigEntry(item.getAction(), null));
                }
            }
        }
        if (entries.isEmpty()) {
            entries.add(new CallActionSheetConfigEntry(call ? DialAction.VOICE_CALL : DialAction.TEXT, null));
        }
        Embryo.getService(CallActionSheetService.class).setCurrentActionSheetConfig(
                new CallActionSheetConfig(event, entries.toArray(new CallActionSheetConfigEntry[0])));
        final Context context = AndroidUtil.getApplicationContext();
        Engine.onMain(() -> context.startActivity(new Intent(context, CallActionSheetDialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        return true;
    }

    private static void send(Event event) {
        event.setResult(MessageEvent.RESULT_SENT);
        if (event.getStreamKey() != null) {
            Engine.drafts.remove(event.getStreamKey());
        }
        Engine.store(event);
        Engine.eventsChanged();
    }

    private static boolean anyAccountRegistered() {
        for (RegistrationState state : Engine.registrationStates.values()) {
            if (state == RegistrationState.Registered) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a failed message again; the "dialAction" transient (an id, or a dictionary with the
     * "msg" scope) says how, which the stand-in notes in the "dialAction" attribute.
     */
    @Implementation
    protected static void repost(Event event) {
        if (event == null) {
            return;
        }
        final Json action = event.transients.get("dialAction");
        if (action != null) {
            final Json.Dict dict = action.asDict();
            final String id = dict != null ? dict.getString(DialActionSet.MESSAGE).orElse(null) : action.asString();
            if (id != null) {
                event.setAttribute("dialAction", id);
            }
        }
        if (anyAccountRegistered()) {
            send(event);
        } else {
            event.setResult(MessageEvent.RESULT_FAILED);
            Engine.store(event);
            Engine.eventsChanged();
        }
    }

    @Implementation
    protected static void saveDraft(Event event) {
        if (event instanceof MessageEvent && event.getStreamKey() != null) {
            Engine.drafts.put(event.getStreamKey(), (MessageEvent) event);
            Engine.eventsChanged();
        }
    }

    @Implementation
    protected static EventFetchResult fetch(CallEventQuery query, EventPaging paging) {
        final List<Event> matching = new ArrayList<>();
        synchronized (Engine.events) {
            for (Event event : Engine.events.values()) {
                if (event instanceof CallEvent && matches((CallEvent) event, query)) {
                    matching.add(event);
                }
            }
        }
        Collections.reverse(matching);
        int from = paging != null ? Math.max(0, paging.offset) : 0;
        int to = matching.size();
        if (paging != null && paging.limit > 0) {
            to = Math.min(to, from + paging.limit);
        }
        from = Math.min(from, to);
        return new EventFetchResult(matching.size(), matching.subList(from, to).toArray(new Event[0]));
    }

    @Implementation
    protected static MessageEvent[] fetchMessages(String streamKey) {
        final List<MessageEvent> matching = new ArrayList<>();
        synchronized (Engine.events) {
            for (Event event : Engine.events.values()) {
                if (event instanceof MessageEvent && (streamKey == null || streamKey.equals(event.getStreamKey()))) {
                    matching.add((MessageEvent) event);
                }
            }
        }
        return matching.toArray(new MessageEvent[0]);
    }

    @Implementation
    protected static void delete(long eventId, boolean forAll) {
        if (Engine.events.remove(eventId) != null) {
            Engine.eventsChanged();
        }
    }

    @Implementation
    protected static void sendComposing(String streamKey, boolean isTyping) {
        if (streamKey != null) {
            Engine.composing.put(streamKey, isTyping);
        }
    }

    private static boolean matches(CallEvent event, CallEventQuery query) {
        if (query == null) {
            return true;
        }
        if (query.directionMask != 0 && (query.directionMask & event.getDirection()) == 0) {
            return false;
        }
        final long time = event.getTime();
        if (query.olderThan != null && time >= query.olderThan.toMilliseconds()) {
            return false;
        }
        if (query.newerThan != null && time <= query.newerThan.toMilliseconds()) {
            return false;
        }
        if (query.remoteUserPattern != null) {
            final String address = Engine.remoteAddress(event);
            return Engine.sameNumber(address, query.remoteUserPattern);
        }
        return true;
    }
}
