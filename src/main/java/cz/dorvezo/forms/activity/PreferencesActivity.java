/*
 * The settings entry screen, built on FormActivity. It can jump straight into the account form
 * when asked to create an account, and it remembers through saved state whether the activity is
 * being recreated so the jump is not repeated. open() adds account extras to AccountActivity
 * intents and a reset action to ResetActivity intents before passing them on. getStorage creates
 * PreferencesStorage lazily after requiring the startup lifecycle to reach Ready. The
 * refreshWidgets pair walks nested widget lists to refresh every leaf widget.
 */
package cz.dorvezo.forms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.forms.action.FormAction;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.forms.widget.WidgetList;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.startup.StartupLifecycle;

import java.util.List;

public class PreferencesActivity extends FormActivity {
    public static final String ENTRY_FORM_NAME = "settings";
    /**
     * Saved-state key whose value is the result of save(), not simply "activity was saved".
     */
    public static final String ACTIVITY_RECREATE = "recreating";
    public static final String INTENT_EXTRA_NEW_ACCOUNT = "INTENT_EXTRA_NEW_ACCOUNT";

    private PreferencesStorage mStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing more to do when the base class built no form.
        if (mForm == null)
            return;

        // The flag comes from save() in onSaveInstanceState. If save() returned false, a recreated
        // activity counts as new and the account jump runs again.
        final boolean recreating = savedInstanceState != null && savedInstanceState.getBoolean(ACTIVITY_RECREATE);

        // Open the account form directly when asked to create a new account
        if (getIntent().hasExtra(INTENT_EXTRA_NEW_ACCOUNT) && !recreating) {
            final Widget widget = findAccountWidget(mForm.getChildren());
            // With no account widget in the form, the normal settings screen stays open.
            if (widget == null)
                return;

            // findAccountWidget only returns widgets whose action is a FormAction, so these casts
            // hold.
            Class<?> cls = ((FormAction)widget.getAction()).getNestedFormClass();
            final Context context = AndroidUtil.getContext();
            final Intent intent = new Intent(context, cls).
                    putExtra(INTENT_EXTRA_NEW_ACCOUNT, true).
                    putExtra(EXTRA_LABEL, widget.getTitleJson());
            // Only the single "account" type gets an Xml with root "account" for the new form. An
            // "accountList" target opens without it.
            if (((FormAction)widget.getAction()).getType().equals("account")) {
                final Xml xml = new Xml("account");
                intent.putExtra(AccountActivity.EXTRA_ACCOUNT_XML, xml.toString());
            }

            open(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ACTIVITY_RECREATE, save());
    }

    /**
     * Depth-first search in child order that returns the first widget whose FormAction type is
     * "accountList" or "account". Nested lists are searched before later siblings, and the result
     * is null when nothing matches.
     */
    private Widget findAccountWidget(List<Widget> children) {
        for (Widget w: children) {
            if (w instanceof WidgetList) {
                Widget result = findAccountWidget(((WidgetList)w).getChildren());
                if (result != null)
                    return result;
            } else {
                final Action action = w.getAction();
                if (action instanceof FormAction) {
                    final String formType = ((FormAction)action).getType();
                    if (formType != null && (formType.equals("accountList") ||
                            formType.equals("account")))
                        return w;
                }
            }
        }
        return null;
    }

    @Override
    public void open(Intent intent) {

        // Targets are recognised by a substring of the component class name, so getComponent must
        // be set on every intent passed here.
        if (intent.getComponent().getClassName().contains("AccountActivity")) {
            boolean shouldPop = true;
            // No popping while there is no usable default account yet
            if (Instance.Registration.getDefaultAccount() == null ||
                    Instance.Registration.getDefaultAccount().isImportPending())
                shouldPop = false;

            // shouldPop is true only when a default account exists and is not waiting for an
            // import.
            AccountActivity.addAccountExtrasToIntent(intent, Instance.Registration.getDefaultAccountId(), shouldPop);

        }
        if (intent.getComponent().getClassName().contains("ResetActivity")) {
            // The action is formatted from reset_intent_action and the application ID, the same
            // pattern ResetActivity uses for RESET_APP_ACTION, so the reset screen asks for
            // confirmation.
            intent.setAction(AndroidUtil.getResources().getString(R.string.reset_intent_action, AndroidUtil.getApplicationId()));
        }
        super.open(intent);
    }

    @Override
    public PreferencesStorage getStorage() {
        if (mStorage == null) {
            // The startup lifecycle must reach Ready before PreferencesStorage is built. The
            // upgrade is requested only on the first call.
            Embryo.getStartupHandler().requireLifecycleUpgrade(StartupLifecycle.State.Ready, this.getComponentName());
            mStorage = new PreferencesStorage();
        }

        return mStorage;
    }


    /**
     * Calls refreshWidget on all widgets of the form
     */
    public void refreshWidgets(){
        if (mForm != null){
            refreshWidgets(mForm.getChildren());
        }
    }

    /**
     * Calls refreshWidget on all widgets in the given list, descending into nested lists
     */
    public void refreshWidgets(List<Widget> children){
        // WidgetList containers are only descended into; refreshWidget is called only on leaf
        // widgets.
        for (Widget widget : children){
            if (widget instanceof WidgetList) {
                refreshWidgets(((WidgetList) widget).getChildren());
            } else {
                widget.refreshWidget();
            }
        }
    }
}
