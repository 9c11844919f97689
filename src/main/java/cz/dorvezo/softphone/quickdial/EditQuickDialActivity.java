/*
 * Lets the user edit one quick-dial entry: its name, number, photo and, when several accounts
 * exist, an associated account with BLF and call scopes. onCreate picks the item from the intent,
 * either a clone of a stored item or a new one, fills the views from its Setup, and installs
 * listeners. Account choices go only through the mAssociatedAccount LiveData, whose observer
 * redraws the account row and switches. The header colour and photo are rebuilt by
 * setHeaderBackground whenever the number, photo or contact changes. Saving, from the done item or
 * the back key, validates the fields, applies a new Setup to a fresh clone and merges it into
 * QuickDialStorage.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.blf.BlfHelpers;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.font.FontService;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.app.AvatarManipActivity;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.contact.ContactPicker;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.MappingSelectDialog;
import cz.dorvezo.widget.StringMappingItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import kotlin.Unit;

/**
 * Also acts as the ImageLoader listener, so avatars loaded for the item or for an imported contact
 * arrive in onBitmapLoadFinished.
 */
public class EditQuickDialActivity extends AvatarManipActivity implements ImageLoader.BitmapLoadListener
{
    public final static Log LOG = new Log(EditQuickDialActivity.class);

    /**
     * Menu item ids used when the items are added in onCreate and matched in
     * mOnMenuItemClickListener; any other id is reported as not handled.
     */
    public static final int QD_MENU_DONE = 0,
            QD_MENU_CAMERA = 1,
            QD_MENU_ADD_CONTACT = 2,
            QD_MENU_DELETE = 3;

    /**
     * EXTRA_ID carries the int id of a stored item, EXTRA_NEW_ITEM is only tested for presence,
     * and EXTRA_IMPORT_CONTACT carries a Participant whose contact fills the fields.
     */
    public static final String EXTRA_IMPORT_CONTACT = "import_contact";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NEW_ITEM = "new_item";

    /**
     * Bundle keys for the associated account id and its scope set; both are written only when an
     * account is set.
     */
    private static final String STATE_ACCOUNT = "associated_account",
            STATE_SCOPES = "associated_account_scopes";

    private CollapsingToolbarLayout mCollapsingToolbarLayout;

    /**
     * -1 marks that no header colour has been calculated yet, which setDefaultSystemBarColors
     * checks.
     */
    private int mHeaderColor = -1;
    private ImageView mPhotoView;

    private EditText mNameField;
    private EditText mNumberTextField;

    private TextView mAssociatedAccountSelect;
    private ImageView mAssociatedAccountSelectButton;

    private SwitchCompat mBlfScopeSwitch;
    private ViewGroup mBlfScopeLayout;

    private SwitchCompat mCallsScopeSwitch;
    private ViewGroup mCallsScopeLayout;

    private ViewGroup mAssociatedAccountLayout;

    /**
     * Working copy being edited; for a stored item it is a clone, so storage is untouched until
     * saveQuickDial merges it.
     */
    private QuickDialItem mItem;
    private ImageLoader mImageLoader;

    private Toolbar mToolbar;

    // Single instance so that a pending header update can be removed again
    private final Runnable mHeaderBackgroundUpdater = this::setHeaderBackground;

    /**
     * Current account and scopes for the item; null means no account, and every change is rendered
     * by onAssociatedAccountChanged.
     */
    private final MutableLiveData<QuickDialContract.AssociatedAccount> mAssociatedAccount = new MutableLiveData<>();

    private final ContactPicker mContactPicker = new ContactPicker(this);

    /**
     * Returns true for the four known ids and false for others. Done exits only when saveQuickDial
     * succeeds, so invalid input keeps the screen open with errors shown; delete runs clearEntry
     * only after the dialog is confirmed.
     */
    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = item -> {
        switch (item.getItemId()) {
            case QD_MENU_DONE:
                if (saveQuickDial()) {
                    exit();
                }
                break;
            case QD_MENU_CAMERA:
                createAvatarPhoto();
                break;
            case QD_MENU_ADD_CONTACT:
                mContactPicker.pickContact(
                    new ContactPicker.ContactPickerConfig().withContentFilters(ContactLoader.ContentFilter.HasPhoneNumber),
                    contact -> {
                        onAddContact(contact);
                        return Unit.INSTANCE;
                    });

                break;
            case QD_MENU_DELETE:
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.quickdial_delete_title)
                        .setMessage(R.string.quickdial_delete_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.delete, (dialogInterface, which) -> clearEntry())
                        .create();
                ViewUtil.setDialogShowListener(dialog);
                dialog.show();
                break;
            default:
                return false;
        }

        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // EXTRA_ID wins over EXTRA_NEW_ITEM when both are present; an id of -1 or one not found in
        // storage leaves mItem null.
        if (getIntent().hasExtra(EXTRA_ID)) {
            final int id = getIntent().getIntExtra(EXTRA_ID, -1);
            if (id != -1) {
                final QuickDialItem item = QuickDialUtil.getStorage().getItem(id);
                mItem = item != null ? item.clone() : null;
            }
        } else if (getIntent().hasExtra(EXTRA_NEW_ITEM)) {
            mItem = new QuickDialItem(MergeableNodeAttributes.gui());
        }

        // Without an item there is nothing to edit, so the activity closes before any layout or
        // listener is set up.
        if (mItem == null) {
            finish();
            return;
        }

        // Initial values for the name, number, account and delete menu are all read from this one
        // Setup snapshot.
        final QuickDialContract.Setup setup = QuickDialContract.Setup.getFrom(mItem);

        setContentView(R.layout.edit_quick_dial);

        mToolbar = findViewById(R.id.qd_action_toolbar);
        mNameField = findViewById(R.id.qd_title);
        mNumberTextField = findViewById(R.id.qd_number);
        mPhotoView = findViewById(R.id.qd_photo);
        mAssociatedAccountLayout = findViewById(R.id.associated_account_selection_layout);
        mAssociatedAccountSelect = findViewById(R.id.associated_account_select);
        mAssociatedAccountSelectButton = findViewById(R.id.associated_account_dropdown_icon);
        mBlfScopeSwitch = findViewById(R.id.blf_scope_switch);
        mBlfScopeLayout = findViewById(R.id.associated_account_blf_scope_layout);
        mCallsScopeSwitch = findViewById(R.id.calls_scope_switch);
        mCallsScopeLayout = findViewById(R.id.associated_account_calls_scope_layout);
        mCollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        // In right-to-left layouts the collapsing title is aligned to the end edge in both states.
        if (ViewUtil.API.isRtl()) {
            mCollapsingToolbarLayout.setExpandedTitleGravity(Gravity.BOTTOM | Gravity.END);
            mCollapsingToolbarLayout.setCollapsedTitleGravity(Gravity.TOP | Gravity.END);
        }
        mToolbar.setNavigationIcon(AndroidUtil.getDrawable(R.drawable.ic_close_24dp));
        mToolbar.setNavigationContentDescription(AndroidUtil.getResources().getString(R.string.close));
        mToolbar.setNavigationOnClickListener(view -> finish());
        mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);
        Utils.setupTooltipForCloseIcon(mToolbar);

        mCollapsingToolbarLayout.setTitle(setup.displayName);
        mNameField.setText(setup.displayName);
        mNumberTextField.setText(setup.uri);

        mImageLoader = ImageLoader.create(this);
        // The stored avatar loads asynchronously and is delivered to onBitmapLoadFinished, which
        // also refreshes the header.
        mImageLoader.loadQuickDialAvatar(mItem, true, this);

        // The default account with both scopes is only applied to new items on a fresh start. When
        // the activity is recreated, the account and scopes saved in onSaveInstanceState are set.
        if (savedInstanceState == null) {
            QuickDialContract.AssociatedAccount defaultAccount =
                getIntent().hasExtra(EXTRA_NEW_ITEM) ?
                    QuickDialContract.AssociatedAccount.getDefault(
                        QuickDialContract.AssociatedAccount.Scope.Blf,
                        QuickDialContract.AssociatedAccount.Scope.Calls) :
                    null;
            // A stored account takes priority; only new items fall back to the default account
            // with both scopes, so an existing item without an account stays at null.
            mAssociatedAccount.setValue(setup.associatedAccount != null ?
                setup.associatedAccount : defaultAccount);
        } else if (savedInstanceState.containsKey(STATE_ACCOUNT)) {
            @SuppressWarnings("unchecked")
            final Set<QuickDialContract.AssociatedAccount.Scope> scopes =
                (Set<QuickDialContract.AssociatedAccount.Scope>) savedInstanceState.getSerializable(STATE_SCOPES);
            // If the saved account id no longer matches an account, the association becomes null
            // instead of failing.
            mAssociatedAccount.setValue(AccountExt.findAccount(savedInstanceState.getString(STATE_ACCOUNT))
                .map(acc -> new QuickDialContract.AssociatedAccount(acc, scopes))
                .orElse(null));
        }

        // Observing after the initial value is set means the first callback already renders that
        // value.
        mAssociatedAccount.observe(this, this::onAssociatedAccountChanged);

        setHeaderBackground();

        final FontService fontService = Embryo.getService(FontService.class);

        mCollapsingToolbarLayout.setExpandedTitleTypeface(fontService.getDefaultFont());
        mCollapsingToolbarLayout.setCollapsedTitleTypeface(fontService.getDefaultFont());

        // Every number edit updates the error and the BLF switch visibility at once, since BLF
        // availability depends on the number text, while the header colour is only recomputed 200
        // ms after the last non-empty change.
        mNumberTextField.addTextChangedListener((TextChangedListener) text -> {
            mNumberTextField.setError(text.isEmpty()
                ? getString(R.string.invalid_number)
                : null);
            mBlfScopeLayout.setVisibility(isBlfScopeEditAvailable()? View.VISIBLE : View.GONE);
            // An empty number shows an error and leaves the header colour as it was.
            if (text.isEmpty()) return;

            // Remove and repost to avoid multiple successive callbacks when the text changes
            AndroidUtil.handler.removeCallbacks(mHeaderBackgroundUpdater);
            AndroidUtil.handler.postDelayed(mHeaderBackgroundUpdater, 200);
        });
        // Pressing done on the keyboard applies the header colour at once instead of waiting for
        // the delay.
        mNumberTextField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setHeaderBackground();
                return true;
            }
            return false;
        });

        // An empty name shows the new quick-dial title in the header and sets an error; any text
        // becomes the header title.
        mNameField.addTextChangedListener((TextChangedListener) text -> {
            if (!text.isEmpty()) {
                mCollapsingToolbarLayout.setTitle(text);
                mNameField.setError(null);
            } else {
                mCollapsingToolbarLayout.setTitle(getString(R.string.qd_new_quickdial));
                mNameField.setError(Util.getFontSpannableString(
                        getString(R.string.invalid_name)));
            }
        });

        mAssociatedAccountSelectButton.setOnClickListener(v -> showAccountSelectionDialog());

        // setChecked calls in onAssociatedAccountChanged also reach these listeners; they then set
        // an equal value, and the second setChecked does not change the state, so the loop ends.
        mBlfScopeSwitch.setOnCheckedChangeListener((v, checked) ->
            onAssociatedAccountScopeSelected(QuickDialContract.AssociatedAccount.Scope.Blf, checked));

        mCallsScopeSwitch.setOnCheckedChangeListener((v, checked) ->
            onAssociatedAccountScopeSelected(QuickDialContract.AssociatedAccount.Scope.Calls, checked));

        // Items are added in the order camera, contact import, delete, done, and each is shown in
        // the toolbar if there is room.
        final MenuItem takePictureMenuItem = mToolbar.getMenu().add(Menu.NONE, QD_MENU_CAMERA, Menu.NONE, "");
        final MenuItem importContactMenuItem = mToolbar.getMenu().add(Menu.NONE, QD_MENU_ADD_CONTACT, Menu.NONE, "");
        // Delete is offered only when the stored item already has a number, so new or empty
        // entries have no delete action.
        if (!TextUtils.isEmpty(setup.uri)) {
            final MenuItem clearMenu = mToolbar.getMenu().add(Menu.NONE, QD_MENU_DELETE, Menu.NONE, "");
            tintMenuItemIcon(clearMenu, R.drawable.ic_delete_24dp, Color.WHITE);

            clearMenu.setTitle(AndroidUtil.getResources().getString(R.string.delete));
            clearMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        final MenuItem okMenu = mToolbar.getMenu().add(Menu.NONE, QD_MENU_DONE, Menu.NONE, "");
        tintMenuItemIcon(okMenu, R.drawable.ic_done_24dp, Color.WHITE);

        okMenu.setTitle(AndroidUtil.getResources().getString(R.string.save));
        okMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        tintMenuItemIcon(takePictureMenuItem, R.drawable.attachment_camera, Color.WHITE);

        takePictureMenuItem.setTitle(AndroidUtil.getResources().getString(R.string.qd_photo));
        takePictureMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        tintMenuItemIcon(importContactMenuItem, R.drawable.ic_add_contact_24dp, Color.WHITE);

        importContactMenuItem.setTitle(AndroidUtil.getResources().getString(R.string.qd_import_contact));
        importContactMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        ViewUtil.API.applyFontToMenu(mToolbar.getMenu(), false);

        // Import contact from Contacts
        final Participant importContact = getIntent().getParcelableExtra(EXTRA_IMPORT_CONTACT);
        if (importContact != null) {
            onAddContact(importContact);
        }
    }

    /**
     * Keeps only the account id and scopes; name, number and photo are not stored here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final QuickDialContract.AssociatedAccount associatedAccount = mAssociatedAccount.getValue();
        if (associatedAccount != null) {
            outState.putString(STATE_ACCOUNT, associatedAccount.account.getId());
            // The scopes are copied into a HashSet so a Serializable set is put into the bundle,
            // the type onCreate casts it back to.
            outState.putSerializable(STATE_SCOPES, new HashSet<>(associatedAccount.scopes));
        }
    }

    /**
     * Offers a none entry with a null value first, followed by every enabled account, keyed by
     * account id and labelled with its title property.
     */
    private void showAccountSelectionDialog() {
        final List<StringMappingItem<String>> mapping = new ArrayList<>();
        mapping.add(new StringMappingItem<>(getString(R.string.none), null));
        AccountExt.filterAccounts(AccountExt.AccountFilter.Enabled).forEach((acc) -> {
            mapping.add(new StringMappingItem<>(acc.getStringProp("title").orElse(null), acc.getId()));
        });

        StringMappingItem<String> selected = null;
        final QuickDialContract.AssociatedAccount associatedAccount = mAssociatedAccount.getValue();
        if (associatedAccount != null) {
            selected = new StringMappingItem<>(
                associatedAccount.account.getStringProp("title").orElse(null),
                associatedAccount.account.getId());
        }

        new MappingSelectDialog<>(this, mapping, selected,
            R.string.associated_account,
            (it) -> onAssociatedAccountSelected(it.getValue())
        ).show();
    }

    /**
     * Looks the chosen id up among the accounts; an id with no match clears the association to
     * null.
     */
    private void onAssociatedAccountSelected(String accountId) {
        final QuickDialContract.AssociatedAccount current = mAssociatedAccount.getValue();
        // Switching accounts keeps the current scopes; with no previous account both BLF and Calls
        // are selected.
        final Set<QuickDialContract.AssociatedAccount.Scope> currentScopes =
            current != null ? current.scopes : Set.of(QuickDialContract.AssociatedAccount.Scope.Blf, QuickDialContract.AssociatedAccount.Scope.Calls);
        final QuickDialContract.AssociatedAccount newValue = AccountExt.findAccount(accountId)
            .map(acc -> new QuickDialContract.AssociatedAccount(acc, currentScopes))
            .orElse(null);
        mAssociatedAccount.setValue(newValue);
    }

    /**
     * With no account set and no account choice shown, the toggle starts from the default account;
     * if account choice is shown and nothing is selected, the toggle is ignored.
     */
    private void onAssociatedAccountScopeSelected(QuickDialContract.AssociatedAccount.Scope scope, boolean selected) {
        final QuickDialContract.AssociatedAccount current =
            mAssociatedAccount.getValue() != null || isAssociatedAccountEditAvailable() ? mAssociatedAccount.getValue() : QuickDialContract.AssociatedAccount.getDefault();
        if (current == null) return;

        // A new set is built each time so the previous value's scopes are not changed in place.
        final Set<QuickDialContract.AssociatedAccount.Scope> newScopes = new HashSet<>(current.scopes);
        if (selected) {
            newScopes.add(scope);
        } else {
            newScopes.remove(scope);
        }

        final QuickDialContract.AssociatedAccount newValue = new QuickDialContract.AssociatedAccount(current.account, newScopes);
        mAssociatedAccount.setValue(newValue);
    }

    /**
     * Shows none and unchecks both switches when there is no account, then recalculates which rows
     * are visible, as all three depend on the current value.
     */
    private void onAssociatedAccountChanged(QuickDialContract.AssociatedAccount associatedAccount) {
        if (associatedAccount != null) {
            mAssociatedAccountSelect.setText(associatedAccount.account.getStringProp("title")
                .orElse(getString(R.string.none)));
            mBlfScopeSwitch.setChecked(associatedAccount.hasScope(QuickDialContract.AssociatedAccount.Scope.Blf));
            mCallsScopeSwitch.setChecked(associatedAccount.hasScope(QuickDialContract.AssociatedAccount.Scope.Calls));
        } else {
            mAssociatedAccountSelect.setText(getString(R.string.none));
            mBlfScopeSwitch.setChecked(false);
            mCallsScopeSwitch.setChecked(false);
        }
        mAssociatedAccountLayout.setVisibility(isAssociatedAccountEditAvailable()? View.VISIBLE : View.GONE);
        mBlfScopeLayout.setVisibility(isBlfScopeEditAvailable()? View.VISIBLE : View.GONE);
        mCallsScopeLayout.setVisibility(isCallsScopeEditAvailable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Account choice appears only with multiple accounts enabled and more than one account in
     * total, counting disabled ones too.
     */
    private boolean isAssociatedAccountEditAvailable() {
        return AccountUtil.isMultipleAccountEnabled() &&
            AccountExt.filterAccounts(AccountExt.AccountFilter.All).count() > 1;
    }

    /**
     * BLF scope needs BLF enabled, a number that is not read-only for BLF and a default account;
     * when account choice is shown an account must also be set.
     */
    private boolean isBlfScopeEditAvailable() {
        return GuiContext.instance().enableBlf.get()
            && !BlfHelpers.isReadOnly(mNumberTextField.getText().toString())
            && AccountExt.findDefaultAccount().isPresent()
            && (mAssociatedAccount.getValue() != null || !isAssociatedAccountEditAvailable());
    }

    /**
     * The calls scope row appears only while an account is set and account choice is available.
     */
    private boolean isCallsScopeEditAvailable() {
        return mAssociatedAccount.getValue() != null
            && AccountExt.findDefaultAccount().isPresent()
            && isAssociatedAccountEditAvailable();
    }

    /**
     * An empty number gets a random colour from the palette, so it can change between calls; a
     * number is matched against the default account and gets a colour picked for that party, so
     * the same number keeps the same colour.
     */
    private void calculateHeaderColor()
    {
        final String uri = mNumberTextField.getText().toString();
        if (TextUtils.isEmpty(uri)) {
            final Random random = new Random();
            mHeaderColor = sColorList.getColor(random.nextInt(sColorList.length()), 0);
        } else {
            final StreamParty party = new StreamParty(uri);
            party.match(Instance.Registration.getDefaultAccountId());
            mHeaderColor = AvatarDrawable.pickColor(party);
        }
    }

    /**
     * The back key is consumed: with both fields empty the screen closes without a result;
     * otherwise it saves, and on invalid input it stays open with errors.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mNameField.getText().length() == 0 && mNumberTextField.getText().length() == 0) { //empty quick dial &  back pressed
                finish();
            } else if (saveQuickDial()) {
                exit();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Closing with RESULT_OK tells the caller that the item was saved.
     */
    private void exit()
    {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns false after marking empty fields. Otherwise a fresh clone of mItem receives a Setup
     * built from the original one with the current number, name, photo and account, so a null
     * photo or account clears them on the item.
     */
    private boolean saveQuickDial()
    {
        if (!isInputValid()) {
            highlightErrors();
            return false;
        }

        final QuickDialItem newItem = mItem.clone();
        QuickDialContract.Setup.getFrom(mItem).toBuilder()
                .setUri(mNumberTextField.getText().toString())
                .setDisplayName(mNameField.getText().toString())
                .setImage(mPhoto != null ? QuickDialContract.Image.createFromBitmap(mPhoto) : null)
                .setAccount(mAssociatedAccount.getValue())
                .build().applyTo(newItem);

        // The item is merged, written and then announced in this order, so listeners see the saved
        // state.
        final QuickDialStorage storage = QuickDialUtil.getStorage();
        storage.mergeItem(newItem);
        storage.save();
        storage.onStorageChanged();

        // Registrations are refreshed after the quick-dial items change.
        Instance.Registration.updateAll();

        return true;
    }

    private void highlightErrors()
    {
        if (mNameField.getText().length() == 0) {
            mNameField.setError(getString(R.string.invalid_name));
        }

        if (mNumberTextField.getText().length() == 0) {
            mNumberTextField.setError(getString(R.string.invalid_number));
        }
    }

    /**
     * The header shows the colour alone, or with a photo layered over it at 30 percent opacity:
     * 0.3 times 255 is 76.5, cast to alpha 76. The status bar and collapsed scrim use the same
     * colour.
     */
    private void setHeaderBackground()
    {
        calculateHeaderColor();
        final Drawable color = new ColorDrawable(mHeaderColor);

        if (hasPhoto()) {
            final Drawable fadedPhoto = new BitmapDrawable(getResources(), mPhoto);
            fadedPhoto.setAlpha((int) (.3 * 255));

            LayerDrawable ld = new LayerDrawable(new Drawable[]{color, fadedPhoto});
            mPhotoView.setImageDrawable(ld);
        } else {
            mPhotoView.setImageDrawable(color);
        }

        setStatusBarColor(mHeaderColor);
        mCollapsingToolbarLayout.setContentScrimColor(mHeaderColor);
    }

    /**
     * Once a header colour exists the status bar keeps it instead of the default system colours.
     */
    @Override
    public void setDefaultSystemBarColors()
    {
        if (this.mHeaderColor != -1) {
            setStatusBarColor(mHeaderColor);
        } else {
            super.setDefaultSystemBarColors();
        }
    }

    @Override
    protected void onCreateAvatarSuccess()
    {
        setHeaderBackground();
    }

    /**
     * Cancelling leaves the photo and header unchanged.
     */
    @Override
    protected void onCreateAvatarCancelled()
    {
    }

    /**
     * Ignores a missing participant and contacts without phones. A negative number position falls
     * back to the first phone, so position -1 picks index 0 and position 2 picks the third phone.
     */
    private void onAddContact(@Nullable Participant result)
    {
        if (result == null)
            return;

        final Contact contact = result.getContact();
        if (contact == null || contact.getPhones().isEmpty()) {
            return;
        }
        mNameField.setText(contact.getDisplayName());
        //We want to be sure we always get some phone to display on add
        final int defaultPhonePosition = Math.max(result.getNumberPosition(), 0);
        mNumberTextField.setText(contact.getPhones().get(defaultPhonePosition).uri);
        // The contact's avatar loads asynchronously and replaces the photo via
        // onBitmapLoadFinished, which redraws the header again.
        mImageLoader.loadContactAvatar(contact.getContactId(), true, this);
        setHeaderBackground();
    }

    /**
     * A null bitmap clears the photo, which deletePhoto relies on; the header is rebuilt to match.
     */
    @Override
    public void onBitmapLoadFinished(Bitmap bitmap) {
        setPhoto(bitmap);
        setHeaderBackground();
    }

    /**
     * Valid means both name and number are non-empty; the number text is not checked further.
     */
    private boolean isInputValid()
    {
        return mNameField.getText().length() != 0 && mNumberTextField.getText().length() != 0;
    }

    /**
     * Clears the item's setup, removes it from storage by id and saves; the activity then closes
     * without setting RESULT_OK.
     */
    private void clearEntry()
    {
        QuickDialContract.Setup.clearFor(mItem);

        final QuickDialStorage storage = QuickDialUtil.getStorage();
        storage.deleteItem(mItem.getId());
        storage.save();
        // The grid refreshes only on a storage change, as after a save.
        storage.onStorageChanged();

        finish();
    }

    /**
     * Adds a choice for the downloaded image when one exists and a delete choice when a photo is
     * set, after the base class choices.
     */
    @Override
    protected List<Pair<String, Runnable>> getAvatarPhotoCallbacks()
    {
        final List<Pair<String, Runnable>> callbackList = super.getAvatarPhotoCallbacks();
        if (hasDownloadedPhoto()) {
            callbackList.add(new Pair<>(getString(R.string.lbl_downloaded_image), this::createAvatarFromDownloadedImage));
        }

        if (hasPhoto()) {
            callbackList.add(new Pair<>(getString(R.string.lbl_delete_image), this::deletePhoto));
        }

        return callbackList;
    }

    protected boolean hasDownloadedPhoto()
    {
        return QuickDialUtil.getDownloadedImage(mItem) != null;
    }

    /**
     * The image is looked up again here, because it may have gone since the menu was built.
     */
    private void createAvatarFromDownloadedImage()
    {
        final Uri downloadedImage = QuickDialUtil.getDownloadedImage(mItem);
        if (downloadedImage != null) {
            createAvatarPhoto(downloadedImage);
        }
    }

    /**
     * Removing the photo goes through the same path as a finished load, with a null bitmap.
     */
    private void deletePhoto()
    {
        onBitmapLoadFinished(null);
    }

    /**
     * Loads the icon, tints it with the given colour and sets it on the menu item.
     */
    private void tintMenuItemIcon(MenuItem item, @DrawableRes int resId, @ColorInt int color)
    {
        Drawable drawable = AndroidUtil.getDrawable(resId);
        DrawableCompat.setTint(drawable, color);
        item.setIcon(drawable);
    }

    /**
     * Palette for random header colours, loaded once when the class is initialised and shared by
     * all instances.
     */
    private static final TypedArray sColorList = AndroidUtil.getTypedArray(R.array.color_list_500);
}
