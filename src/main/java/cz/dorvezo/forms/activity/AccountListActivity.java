/*
 * Lists every account the engine reports and lets the user open one or add a new one. The list is
 * rebuilt in each onResume, so accounts edited or added in AccountActivity show up when the user
 * returns. Taps and the Add item both go through the inherited open, while getFormName returns
 * null, so the inherited form machinery builds no form and saves nothing on pause.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.AccountUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accounts; a tap opens the account's form, the Add item a new-account form. Started with
 * {@link PreferencesActivity#INTENT_EXTRA_NEW_ACCOUNT} it opens the new-account form at once.
 */
public class AccountListActivity extends FormActivity {

    private static final int MENU_ADD = 1;

    /**
     * Account ids in the same order as the adapter's rows, so a row's position is also the index
     * of its id here.
     */
    private final List<String> mAccountIds = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().hasExtra(EXTRA_LABEL)) {
            setTitle(R.string.accounts_title);
        }
        ListView list = new ListView(this);
        list.setId(R.id.account_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mAdapter);
        // Each tap opens that account's form in edit mode.
        list.setOnItemClickListener((parent, view, position, id) ->
                open(AccountActivity.getAccountActivityIntent(this, mAccountIds.get(position), AccountActivity.MODE_EDIT)));
        setContentView(list);
        // Asked for a new account (PreferencesActivity): the new-account form opens at once.
        if (savedInstanceState == null && getIntent().getBooleanExtra(PreferencesActivity.INTENT_EXTRA_NEW_ACCOUNT, false)) {
            // The null check on savedInstanceState keeps a recreated activity from opening the
            // new-account form a second time.
            openNewAccount();
        }
    }

    private void openNewAccount() {
        open(new Intent(this, AccountActivity.class)
                .putExtra(PreferencesActivity.INTENT_EXTRA_NEW_ACCOUNT, true)
                .putExtra(FormActivity.EXTRA_FORM_NAME, AccountActivity.FORM_NAME));
    }

    @Override
    protected String getFormName() {
        // With no form name, FormActivity returns before building a form, leaving mForm null. This
        // activity then sets its own list as the content.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ids and the names are filled together so that positions keep matching.
        mAccountIds.clear();
        List<String> names = new ArrayList<>();
        // Before the engine is initialised, the list is shown empty rather than calling into
        // Registration.
        String[] ids = Instance.isInitialized() ? Instance.Registration.getAccounts() : new String[0];
        if (ids != null) {
            for (String id : ids) {
                mAccountIds.add(id);
                // An account with no name is shown by its id.
                names.add(AccountUtil.getAccountName(id).orElse(id));
            }
        }
        mAdapter.clear();
        mAdapter.addAll(names);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.account_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            openNewAccount();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
