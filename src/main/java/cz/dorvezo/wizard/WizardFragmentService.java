package cz.dorvezo.wizard;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.wizard.fragment.LocationPermissionFragment;

/**
 * Decides which pages the welcome wizard shows, in order.
 */
public interface WizardFragmentService {

    /**
     * The page classes of the wizard for the current configuration; empty when the wizard has
     * nothing to ask.
     */
    default List<Class<? extends androidx.fragment.app.Fragment>> getWizardFragments() {
        List<Class<? extends androidx.fragment.app.Fragment>> pages = new ArrayList<>();
        if (LocationPermissionFragment.checkIfLocationPolicyRequired()) {
            pages.add(LocationPermissionFragment.class);
        }
        return pages;
    }
}
