package cz.dorvezo.softphone.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the softphone screens: placing calls and other dial actions, registration state
 * colours, view weights.
 */
public final class Utils {
    private static final Log LOG = new Log(Utils.class);

    private static final int COLOR_REGISTERED = Color.rgb(0x2e, 0x9e, 0x3e);
    private static final int COLOR_ERROR = Color.rgb(0xd3, 0x2f, 0x2f);
    private static final int COLOR_PROGRESS = Color.rgb(0xf5, 0xa6, 0x23);
    private static final int COLOR_NONE = Color.rgb(0x8a, 0x8a, 0x8a);

    private Utils() {
    }

    /** The URL of the browser tab. */
    @Nullable
    public static String getTabUrl() {
        return SoftphoneGuiContext.instance().customTabUrl.get();
    }

    /**
     * The party for a number or uri, resolved against an account (null: the default account).
     */
    @NonNull
    public static StreamParty getStreamParty(@NonNull String uri, @Nullable String accountId) {
        final StreamParty party = new StreamParty(uri);
        party.match(accountId);
        return party;
    }

    /**
     * Runs the dial action of the set for a number, with the default account.
     *
     * @param source where the action comes from (for the log)
     * @param extra  not used by the standard actions
     */
    public static void performCallAction(@NonNull String uri, @NonNull DialActionSet dialActionSet,
                                         @NonNull String source, @Nullable Object extra) {
        final String accountId = Instance.Registration.getDefaultAccountId();
        performCallAction(getStreamParty(uri, accountId), dialActionSet, source, extra, accountId);
    }

    /**
     * Runs the dial action of the set for a party: a call goes to the engine (from the account, in
     * its "account" attribute), a text action opens the conversation, copy puts the number on the
     * clipboard, "off" does nothing.
     */
    public static void performCallAction(@NonNull StreamParty party, @NonNull DialActionSet dialActionSet,
                                         @NonNull String source, @Nullable Object extra,
                                         @Nullable String accountId) {
        final DialAction action = dialActionSet.dialActionForScope(DialActionSet.SIP);
        final String uri = party.getCurrentTransportUri();
        LOG.info("Dial action %s for %s from %s", action, uri, source);
        final Context context = AndroidUtil.getContext();
        if (DialAction.OFF.equals(action) || DialAction.isEmpty(action)) {
            return;
        }
        if (DialAction.TEXT.equals(action) || DialAction.LINKUP_TEXT.equals(action)
                || DialAction.FORCE_OFFNET_TEXT.equals(action)) {
            context.startActivity(MessageDetailActivity.Contract.displayConversation(party).build(context)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        if (DialAction.COPY_NUMBER.equals(action)) {
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
                clipboard.setPrimaryClip(ClipData.newPlainText(uri, uri));
            return;
        }
        if (TextUtils.isEmpty(uri)) {
            LOG.warning("Nothing to dial");
            return;
        }
        final CallEvent call = new CallEvent();
        call.setDirection(Event.DIRECTION_OUTGOING);
        call.setAttribute("gui", source);
        call.setAttribute("account", accountId);
        call.transients.put("dialAction", action.id);
        call.setStream(EventStream.getSingle(party, true));
        call.addRemoteUser(party.toRemoteUser());
        final int result = Instance.Events.post(call);
        if (result != 0) {
            LOG.warning("Call to %s failed with code %d", uri, result);
            Toast.makeText(context, context.getString(R.string.call_failed, result), Toast.LENGTH_SHORT).show();
        }
    }

    /** Whether the stream's first party is a smart (in-app) contact. */
    public static boolean isSmartContact(@Nullable EventStream stream) {
        if (stream == null || stream.getStreamPartyCount() < 1)
            return false;
        final String uri = stream.getStreamParty(0).getCurrentTransportUri();
        return uri != null && Instance.Contacts.Smart.find(uri) != null;
    }

    /** Gives the toolbar's close (navigation) icon a description and a tooltip. */
    public static void setupTooltipForCloseIcon(@NonNull Toolbar toolbar) {
        final CharSequence description = AndroidUtil.getResources().getString(R.string.close);
        toolbar.setNavigationContentDescription(description);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);
            if (TextUtils.equals(child.getContentDescription(), description))
                TooltipCompat.setTooltipText(child, description);
        }
    }

    /**
     * Colours of a registration state: one colour for a steady state, two to pulse between while
     * the state is in progress.
     */
    @NonNull
    public static List<Integer> getRegistrationStateColorArray(@NonNull RegistrationState state) {
        switch (state.name()) {
            case "Registered":
                return Collections.singletonList(themeColor("@status_registered", COLOR_REGISTERED));
            case "None":
                return Collections.singletonList(themeColor("@status_none", COLOR_NONE));
            case "NotRegistered":
            case "Error":
                return Collections.singletonList(themeColor("@status_error", COLOR_ERROR));
            default: {
                // Registering, unregistering and other transitions pulse.
                final List<Integer> colors = new ArrayList<>();
                colors.add(themeColor("@status_progress", COLOR_PROGRESS));
                colors.add(themeColor("@status_none", COLOR_NONE));
                return colors;
            }
        }
    }

    private static int themeColor(String name, int fallback) {
        Integer color = null;
        try {
            color = Theme.getColor(name);
        } catch (RuntimeException e) {
            LOG.debug("No theme colour %s", name);
        }
        return color != null ? color : fallback;
    }

    /**
     * Sets the weights of the views by their share of the content. The values are the content
     * amounts of each view (as ratios only, so any positive scale works).
     */
    public static void adjustViewWeights(@NonNull Map<ViewWeightHandler, Float> viewLoad) {
        double total = 0;
        for (Float load : viewLoad.values())
            total += load == null ? 0 : Math.max(0, load);
        for (Map.Entry<ViewWeightHandler, Float> entry : viewLoad.entrySet()) {
            final float load = entry.getValue() == null ? 0 : Math.max(0, entry.getValue());
            entry.getKey().applyShare(total > 0 ? (float) (load / total) : 0.5f);
        }
    }
}
