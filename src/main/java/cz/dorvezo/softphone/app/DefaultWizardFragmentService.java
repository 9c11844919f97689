package cz.dorvezo.softphone.app;

import cz.dorvezo.wizard.WizardFragmentService;

/**
 * The welcome wizard pages of the softphone: the standard ones.
 */
public class DefaultWizardFragmentService implements WizardFragmentService {
}
