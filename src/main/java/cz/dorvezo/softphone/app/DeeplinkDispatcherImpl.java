/*
 * Handles app command links: the URI host selects the command and the path segments are its
 * arguments. It then starts HomeActivity or PreferencesActivity with a matching action and extras.
 * It returns true only when an activity was started. An empty host, a missing argument, an unknown
 * tab or an unknown command returns false. DeeplinkServiceImpl hands Command-type links here and
 * shares its ACTION_ROUTER_PHONE action and extra for dial links.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.deeplink.DeeplinkDispatcherService;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.forms.activity.FormActivity;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.softphone.R;

import java.util.List;

/**
 * Acts on application command links ({@code app://COMMAND/...}):
 * <ul>
 * <li>{@code tab/TAG[?query]}: shows the home tab, the link being the tab's URL command;</li>
 * <li>{@code dial/NUMBER}: puts the number on the keypad;</li>
 * <li>{@code history}: shows the call history as after a missed call;</li>
 * <li>{@code settings}: opens the settings.</li>
 * </ul>
 */
public class DeeplinkDispatcherImpl implements DeeplinkDispatcherService {
    private static final Log LOG = new Log(DeeplinkDispatcherImpl.class);

    @Override
    public boolean dispatch(@NonNull Context context, @NonNull Uri uri) {
        final String command = uri.getHost();
        final List<String> path = uri.getPathSegments();
        if (TextUtils.isEmpty(command)) {
            LOG.warning("No command in %s", uri);
            return false;
        }
        // NEW_TASK is needed because the given context need not be an activity. SINGLE_TOP lets a
        // HomeActivity already on top receive the intent instead of a second instance being
        // created.
        final Intent home = new Intent(context, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        switch (command) {
            case "tab":
                if (path.isEmpty() || Tab.from(path.get(0)) == null)
                    return false;
                context.startActivity(home.setAction(HomeActivity.ACTION_SHOW_TAB)
                        .putExtra(HomeActivity.EXTRA_TAB_ID, path.get(0))
                        .putExtra(HomeActivity.EXTRA_TAB_QUERY_PARAMS, uri));
                return true;
            case "dial":
                if (path.isEmpty())
                    return false;
                context.startActivity(home.setAction(DeeplinkServiceImpl.ACTION_ROUTER_PHONE)
                        .putExtra(DeeplinkServiceImpl.ACTION_ROUTER_PHONE,
                                new Parcelable[]{TelecomNumber.parse(path.get(0)), null}));
                return true;
            case "history":
                context.startActivity(home.setAction(HomeActivity.ACTION_MISSED_CALL));
                return true;
            case "settings":
                context.startActivity(new Intent(context, PreferencesActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(FormActivity.EXTRA_FORM_NAME, PreferencesActivity.ENTRY_FORM_NAME)
                        .putExtra(FormActivity.EXTRA_LABEL, String.valueOf(R.string.settings)));
                return true;
            default:
                // Unknown commands are logged at info level and reported as not handled.
                LOG.info("Unknown command %s", command);
                return false;
        }
    }
}
