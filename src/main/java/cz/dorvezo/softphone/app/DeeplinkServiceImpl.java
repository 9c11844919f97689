/*
 * Sorts a deep-link intent into one of three kinds and routes it. Command links go to the bound
 * DeeplinkDispatcherService, call links put the number on the home keypad, and provisioning links
 * send a parsed CloudAccount to sign-in or web registration. The kind comes from the
 * EXTRA_DEEPLINK_TYPE extra when present; otherwise the URI scheme is matched against
 * getSupportedSchemes, which builds a new map on each call. tryHandleDeeplink returns true only
 * when something was dispatched or started. A missing URI, an unknown scheme or an unparsable link
 * returns false.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.provisioning.InitialScreenService;
import cz.dorvezo.cloudsoftphone.registration.WebRegistrationActivity;
import cz.dorvezo.deeplink.DeeplinkDispatcherService;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.startup.Embryo;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The deep links of the softphone:
 * <ul>
 * <li>Command ({@code app:}): handed to the {@link DeeplinkDispatcherService};</li>
 * <li>Call ({@code tel:}, {@code sip:}): the number goes to the home keypad;</li>
 * <li>Provisioning (the application's own scheme, the last part of its id): the link's account
 * goes to the sign-in screen, or to the web registration when the app registers on the web.</li>
 * </ul>
 */
public class DeeplinkServiceImpl implements DeeplinkService {
    private static final Log LOG = new Log(DeeplinkServiceImpl.class);

    /** Extra naming the {@link SupportedScheme.Type} of a link. */
    public static final String EXTRA_DEEPLINK_TYPE = "cz.dorvezo.softphone.EXTRA_DEEPLINK_TYPE";
    /** Action and extra of the home screen's routed phone number. */
    public static final String ACTION_ROUTER_PHONE = "cz.dorvezo.softphone.ROUTER_PHONE";
    /** Action and extra of a cloud account routed to sign-in. */
    public static final String ACTION_ROUTER_CLOUD_ACCOUNT = "cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT";

    @Override
    public Map<SupportedScheme.Type, Set<SupportedScheme>> getSupportedSchemes() {
        // EnumMap iterates in the enum's declaration order, so typeOf checks the types in that
        // order and the first type owning a matching scheme wins.
        final Map<SupportedScheme.Type, Set<SupportedScheme>> schemes = new EnumMap<>(SupportedScheme.Type.class);
        schemes.put(SupportedScheme.Type.Command, set(new SupportedScheme("app", SupportedScheme.Type.Command)));
        schemes.put(SupportedScheme.Type.Call, set(new SupportedScheme("tel", SupportedScheme.Type.Call),
                new SupportedScheme("sip", SupportedScheme.Type.Call)));
        // The provisioning scheme comes from the application id, so each application id answers to
        // its own scheme.
        schemes.put(SupportedScheme.Type.Provisioning, set(new SupportedScheme(provisioningScheme(),
                SupportedScheme.Type.Provisioning)));
        return schemes;
    }

    /**
     * Builds a fresh mutable set for each map entry.
     */
    private static Set<SupportedScheme> set(SupportedScheme... schemes) {
        final Set<SupportedScheme> set = new HashSet<>();
        Collections.addAll(set, schemes);
        return set;
    }

    /** The application's own scheme: the last part of its id (e.g. "cloudsoftphone"). */
    @NonNull
    static String provisioningScheme() {
        final String id = AndroidUtil.getApplicationId();
        // For an id "a.b.cloudsoftphone" the text after the last dot is lowercased to
        // "cloudsoftphone". An id with no dot yields the whole id, since lastIndexOf returns -1
        // and the substring starts at 0.
        return id.substring(id.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean tryHandleDeeplink(@NonNull Context context, @NonNull Intent intent) {
        final Uri uri = intent.getData();
        // A URI with a scheme is required, because typeOf lowercases the scheme.
        if (uri == null || TextUtils.isEmpty(uri.getScheme())) {
            LOG.warning("No deep link in %s", intent);
            return false;
        }
        final SupportedScheme.Type type = typeOf(intent, uri);
        if (type == null) {
            LOG.info("Unsupported deep link scheme %s", uri.getScheme());
            return false;
        }
        LOG.info("Deep link %s: %s", type, uri.getScheme());
        switch (type) {
            case Command:
                // With no dispatcher service bound this returns false instead of failing;
                // otherwise the dispatcher's own result is returned.
                return Embryo.hasService(DeeplinkDispatcherService.class)
                        && Embryo.getService(DeeplinkDispatcherService.class).dispatch(context, uri);
            case Call: {
                // For tel:+420123 the scheme-specific part is "+420123"; for sip:100@host it is
                // "100@host".
                final String number = uri.getSchemeSpecificPart();
                if (TextUtils.isEmpty(number))
                    return false;
                context.startActivity(new Intent(context, HomeActivity.class)
                        .setAction(ACTION_ROUTER_PHONE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(ACTION_ROUTER_PHONE, new Parcelable[]{TelecomNumber.parse(number), null}));
                return true;
            }
            case Provisioning: {
                final CloudAccount account = CloudAccount.parse(uri);
                if (account == null)
                    return false;
                // A non-empty web registration URL on the initial screen selects
                // WebRegistrationActivity. A null screen or an empty URL selects LoginActivity.
                final InitialScreen screen = Embryo.getService(InitialScreenService.class).getInitialScreen();
                final boolean web = screen != null && !TextUtils.isEmpty(screen.webRegistrationUrl);
                context.startActivity(new Intent(context, web ? WebRegistrationActivity.class : LoginActivity.class)
                        .setAction(ACTION_ROUTER_CLOUD_ACCOUNT)
                        .putExtra(ACTION_ROUTER_CLOUD_ACCOUNT, account)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
            default:
                return false;
        }
    }

    @Nullable
    private SupportedScheme.Type typeOf(@NonNull Intent intent, @NonNull Uri uri) {
        // An explicit type extra wins over the scheme, so a caller can force a kind whatever the
        // URI's scheme is.
        final Serializable extra = intent.getSerializableExtra(EXTRA_DEEPLINK_TYPE);
        if (extra instanceof SupportedScheme.Type)
            return (SupportedScheme.Type) extra;
        // Lowercased with Locale.ROOT so the result does not depend on the device locale;
        // equalsIgnoreCase below also accepts registered values in any case.
        final String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        for (Map.Entry<SupportedScheme.Type, Set<SupportedScheme>> entry : getSupportedSchemes().entrySet()) {
            for (SupportedScheme supported : entry.getValue()) {
                if (supported.getValue().equalsIgnoreCase(scheme))
                    return entry.getKey();
            }
        }
        // Null means no type claims this scheme; the caller logs it and returns false.
        return null;
    }
}
