/*
 * Decides whether the welcome wizard needs a location page and, if so, shows that page. The static
 * check reads the policy values from the shared GuiContext singleton, and the view reads an
 * optional custom text from the same place. The allow button requests fine and coarse location
 * together and moves the wizard on whatever the result, so a refusal does not block the wizard.
 */
package cz.dorvezo.wizard.fragment;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/**
 * Wizard page asking for the location permission, shown when the provisioning's location policy
 * requires it (for example for location-based number rewriting).
 */
public class LocationPermissionFragment extends Fragment {

    private static final Log LOG = new Log(LocationPermissionFragment.class);

    /** Policy value that makes location required. */
    public static final String POLICY_REQUIRED = "required";

    /**
     * True when the provisioning requires location: the location policy (or the registration
     * location policy) is "required", or the number rewriting needs the location.
     */
    public static boolean checkIfLocationPolicyRequired() {
        GuiContext context = GuiContext.peekInstance();
        // No GuiContext yet means there is no provisioning to read, so no location page is added.
        if (context == null) {
            return false;
        }
        if (isRequired(context.locationPolicy.get()) || isRequired(context.regLocationPolicy.get())) {
            return true;
        }
        // Asking the rewriter can fail, including with UnsatisfiedLinkError when a native method
        // cannot be linked. Any such failure is logged and counted as not required, so the wizard
        // still opens.
        try {
            return context.rewriterRequiresLocation();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            LOG.warning("Cannot ask the rewriter about location: %s", e);
            return false;
        }
    }

    private static boolean isRequired(String policy) {
        // Compares in lowercase with the root locale, so "Required" and "REQUIRED" both match
        // whatever the device language; null counts as not required.
        return policy != null && POLICY_REQUIRED.equals(policy.toLowerCase(Locale.ROOT));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_location_permission, container, false);
        TextView text = view.findViewById(R.id.wizard_location_text);
        GuiContext context = GuiContext.peekInstance();
        String custom = context == null ? null : context.locationPermissionText.get();
        // An absent or empty custom text keeps the layout's own text.
        if (!TextUtils.isEmpty(custom)) {
            text.setText(custom);
        }
        Button allow = view.findViewById(R.id.wizard_location_allow);
        allow.setOnClickListener(v -> Permission
                .fromStrings(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .request(result -> nextPage()));
        return view;
    }

    private void nextPage() {
        // Only a WelcomeWizardActivity host has pages to advance. In any other host, or when
        // detached (a null activity fails instanceof), the callback does nothing.
        if (getActivity() instanceof WelcomeWizardActivity) {
            ((WelcomeWizardActivity) getActivity()).nextPage();
        }
    }
}
