package cz.dorvezo.deeplink;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.Set;

import cz.dorvezo.deeplink.entity.SupportedScheme;

/**
 * Knows the URI schemes the application answers to and opens the screen a deep link asks for.
 */
public interface DeeplinkService {

    /**
     * The supported schemes, grouped by what a link of that scheme does.
     */
    Map<SupportedScheme.Type, Set<SupportedScheme>> getSupportedSchemes();

    /**
     * Handles a VIEW intent with a deep link. The extra
     * {@code cz.dorvezo.softphone.EXTRA_DEEPLINK_TYPE} may name the {@link SupportedScheme.Type}.
     *
     * @return true when the link was recognised and handled
     */
    boolean tryHandleDeeplink(Context context, Intent intent);
}
