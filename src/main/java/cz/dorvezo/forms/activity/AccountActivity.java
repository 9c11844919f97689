package cz.dorvezo.forms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.forms.storage.AccountStorage;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * The form of one account ("account"): edits an existing account, or creates one when started with
 * {@link PreferencesActivity#INTENT_EXTRA_NEW_ACCOUNT}. Edits are saved to the engine when the
 * screen is left; a new account is added with the Save item.
 */
public class AccountActivity extends FormActivity {

    private static final Log LOG = new Log(AccountActivity.class);

    public static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";
    public static final String EXTRA_ACCOUNT_XML = "ACCOUNT_XML";
    public static final String EXTRA_MODE = "ACCOUNT_MODE";
    public static final String EXTRA_POP = "ACCOUNT_POP";
    public static final String FORM_NAME = "account";

    /**
     * Mode: finish the import of a provisioned account.
     */
    public static final int MODE_IMPORT = 0;
    /**
     * Mode: edit the account.
     */
    public static final int MODE_EDIT = 1;
    /**
     * Mode: the account's settings.
     */
    public static final int MODE_SETTINGS = 3;

    private static final int MENU_SAVE = 1;

    private AccountStorage mStorage;
    private boolean mNewAccount;

    /**
     * The intent opening an account's form in a mode ({@link #MODE_IMPORT}, {@link #MODE_EDIT},
     * {@link #MODE_SETTINGS}).
     */
    @NonNull
    public static Intent getAccountActivityIntent(@NonNull Context context, @Nullable String accountId, int mode) {
        Intent intent = new Intent(context, AccountActivity.class)
                .putExtra(EXTRA_FORM_NAME, FORM_NAME)
                .putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_MODE, mode);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Adds the account and whether the form closes itself after saving.
     */
    public static void addAccountExtrasToIntent(@NonNull Intent intent, @Nullable String accountId, boolean pop) {
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId).putExtra(EXTRA_POP, pop);
        if (!intent.hasExtra(EXTRA_FORM_NAME)) {
            intent.putExtra(EXTRA_FORM_NAME, FORM_NAME);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mNewAccount = getIntent().getBooleanExtra(PreferencesActivity.INTENT_EXTRA_NEW_ACCOUNT, false);
        AccountXml account = null;
        if (mNewAccount) {
            account = newAccount(getIntent().getStringExtra(EXTRA_ACCOUNT_XML));
        } else {
            String id = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
            if (id != null) {
                account = Instance.Registration.getAccount(id);
            }
        }
        if (account == null) {
            LOG.warning("No account to show");
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        mStorage = new AccountStorage(account, mNewAccount);
        super.onCreate(savedInstanceState);
        if (!getIntent().hasExtra(EXTRA_LABEL)) {
            setTitle(mNewAccount ? R.string.account_new : R.string.account_edit);
        }
    }

    @NonNull
    private static AccountXml newAccount(@Nullable String xmlText) {
        Xml xml = xmlText != null ? Xml.parse(xmlText) : null;
        if (xml != null && xml.getChildren().length > 0) {
            return AccountXml.fromXml(xml);
        }
        return new AccountXml();
    }

    @Override
    protected String getFormName() {
        String name = super.getFormName();
        return name != null ? name : FORM_NAME;
    }

    @Override
    public Storage getStorage() {
        return mStorage != null ? mStorage : super.getStorage();
    }

    @Override
    public boolean save() {
        // A new account is only added by the Save item.
        return mNewAccount || super.save();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            saveAndClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the account (adding a new one) and closes the form.
     */
    public void saveAndClose() {
        if (mStorage != null) {
            mStorage.save();
            mNewAccount = false;
        }
        setResult(RESULT_OK);
        finish();
    }
}
