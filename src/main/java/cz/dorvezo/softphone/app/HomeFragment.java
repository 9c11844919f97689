/*
 * Serves as the base for fragments shown as switchable pages of the home activity. It tracks
 * whether this fragment is the selected page, sets the window's soft input mode on selection, and
 * forwards selection and back presses to the home action bar adapter. While the fragment is
 * selected and added, it checks the standard and OEM permissions that subclasses list and shows
 * one shared snack bar for the first one still missing. It rechecks on start, on selection and on
 * permission results. It also launches speech recognition, puts the first recognized phrase into
 * the action bar's search view, and keeps the last URL command routed to it.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.libsoftphone.internal.oem.OEMPermission;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.tracking.TrackingService;
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.softphone.widget.SearchView;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A Fragment that is intended to be used by {@link HomeActivity} as implicit fragments.
 *
 * These fragments receive {@link #onSelected()} and {@link #onDeselected()} calls when they
 * become the main view of the HomeActivity and when otherwise.
 */
public abstract class HomeFragment extends Fragment implements SearchView.Listener, OnPermissionResult {
    private static final Log LOG = new Log(HomeFragment.class);

    /**
     * Set by onSelected and cleared by onDeselected. It is read in onViewCreated and onStart,
     * because selection can happen before the view exists or while the fragment is stopped.
     */
    private boolean mSelected;
    private String mFragmentTag;

    /**
     * Registered in onCreate, because the activity result API needs registration before the
     * fragment starts; startVoiceSearch launches it.
     */
    private ActivityResultLauncher<Intent> mVoiceSearchLauncher;
    /**
     * One snack bar shared by the standard and OEM permission prompts; it is null when none has
     * been built or after hidePermissionDeniedSnack.
     */
    private Snackbar mDeniedSnack;
    /** The permission that mDeniedSnack was built for. */
    private Object mDeniedSnackPermission;

    /**
     * Holds the last command passed to handleUrlCommand, including null, which clears it.
     */
    @Nullable
    private UrlCommandService.URLCommand mLastUrlCommand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mVoiceSearchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Null stands for a non-OK result, missing data or an empty match list; in
                    // those cases the search view is left unchanged.
                    final String searchString = getVoiceSearchResult(result);
                    if (searchString == null) {
                        LOG.debug("Recognition failed, result code %d", result.getResultCode());
                        return;
                    }
                    getHomeActionBarAdapter().getSearchView().setText(searchString);
                }
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If onSelected ran before the view existed, the adapter is told about the selection again
        // now that the view is ready.
        if (mSelected) {
            HomeActionBarAdapter homeActionBarAdapter = getHomeActionBarAdapter();
            if (homeActionBarAdapter != null) {
                homeActionBarAdapter.onFragmentSelected(this);
            }
        }
    }

    /** Called when the fragment becomes active view of the HomeActivity. */
    @CallSuper
    protected void onSelected() {
        final Activity activity = Activity.getLast();
        if (activity != null) {
            final Window window = activity.getWindow();
            if (window != null) {
                // Setting the soft input mode may reset the status bar appearance, so preserve it.
                final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, activity.getContentView());
                final boolean lightStatusBars = windowInsetsController.isAppearanceLightStatusBars();
                window.setSoftInputMode(getSoftInputMode());
                // restore status bar appearance
                windowInsetsController.setAppearanceLightStatusBars(lightStatusBars);
            }
        }
        // mSelected is set before the adapter is notified, so isSelected() already returns true
        // inside onFragmentSelected.
        mSelected = true;
        HomeActionBarAdapter adapter = getHomeActionBarAdapter();
        if (adapter != null) {
            adapter.onFragmentSelected(this);
        }
        // The permission snack needs requireContext and requireView, so it is only touched while
        // the fragment is added; onStart repeats the check for the other cases.
        if (isAdded()) {
            handlePermissionState();
        }
    }

    /** Called when the fragment stops being the active view of the HomeActivity. */
    @CallSuper
    protected void onDeselected() {
        mSelected = false;
        if (isAdded()) {
            hidePermissionDeniedSnack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checking on every start means a permission granted in system settings hides the snack
        // when the user comes back.
        if (isAdded() && mSelected) {
            handlePermissionState();
        }
    }

    /**
     * Delegates the back press to the home action bar adapter, if there is one.
     */
    @CallSuper
    @Override
    public boolean onBackPressed() {
        final HomeActionBarAdapter homeActionBarAdapter = getHomeActionBarAdapter();
        if (homeActionBarAdapter != null) {
            // Returns the adapter's answer; false means the press was not consumed here.
            return homeActionBarAdapter.onBackPressed();
        }
        return false;
    }

    /**
     * Shows or hides the permission denied snack bar depending on the pending permissions.
     */
    protected void handlePermissionState() {
        // Standard permissions come first. The OEM snack appears only when no merged standard
        // permission is pending, and the snack is hidden only when neither kind is pending.
        findPendingPermission().ifPresentOrElse(this::showPermissionDeniedSnack, () -> {
            findPendingOEMPermission().ifPresentOrElse(this::showOEMPermissionDeniedSnack, this::hidePermissionDeniedSnack);
        });
    }

    private Optional<Permission> findPendingPermission() {
        // All needed permissions are merged into one Permission, so a single snack covers the
        // combined set; Optional.of throws if merge returns null.
        return Optional.of(Permission.merge(getNeededPermissions()))
                .filter(permission -> !permission.checkCurrentStatus().isGranted());
    }

    private Optional<OEMPermission> findPendingOEMPermission() {
        return getNeededOEMPermissions().stream()
                .filter(permission -> Objects.equals(permission.isGranted(requireContext()).orElse(null), Boolean.FALSE))
                .findFirst();
    }

    @Override
    public void onPermission(@NonNull AggregatePermissionResult aggregatePermissionResult) {
        handlePermissionState();
    }

    private void showPermissionDeniedSnack(Permission permission) {
        // Built once and reused until hidePermissionDeniedSnack clears it. A later call with
        // another permission replaces it with a snack for that permission.
        if (mDeniedSnack == null || !permission.equals(mDeniedSnackPermission)) {
            hidePermissionDeniedSnack();
            mDeniedSnack = new Permissions.PermissionDeniedSnackBarBuilder(requireContext(), requireView())
                    .withMessageAndActionForPermission(permission, this)
                    .withCallback(SoftphoneTrackingContract.INSTANCE.permissionSnack(getService(TrackingService.class), permission))
                    .build();
            mDeniedSnackPermission = permission;
        }
        mDeniedSnack.show();
    }

    private void showOEMPermissionDeniedSnack(OEMPermission permission) {
        // Shares mDeniedSnack with the standard-permission snack, and replaces one built for
        // another permission.
        if (mDeniedSnack == null || !permission.equals(mDeniedSnackPermission)) {
            hidePermissionDeniedSnack();
            mDeniedSnack = new Permissions.PermissionDeniedSnackBarBuilder(requireContext(), requireView())
                    .withMessageAndActionForPermission(permission)
                    .withCallback(SoftphoneTrackingContract.INSTANCE.permissionSnack(getService(TrackingService.class), permission.toString()))
                    .build();
            mDeniedSnackPermission = permission;
        }
        mDeniedSnack.show();
    }

    private void hidePermissionDeniedSnack() {
        // The snack is dismissed only if it is shown or queued, but the reference is cleared
        // either way, so the next show builds a new snack.
        if (mDeniedSnack != null && mDeniedSnack.isShownOrQueued()) {
            mDeniedSnack.dismiss();
        }
        mDeniedSnack = null;
    }

    @Nullable
    protected HomeActionBarAdapter getHomeActionBarAdapter() {
        FragmentActivity activity = getActivity();
        // Only hosts that implement HomeActionBarActivity supply an adapter; a detached fragment,
        // whose activity is null, also ends up here and logs a warning.
        if (activity instanceof HomeActionBarAdapter.HomeActionBarActivity) {
            return ((HomeActionBarAdapter.HomeActionBarActivity) activity).getHomeActionBarAdapter();
        }
        LOG.warning("Could not obtain HomeActionBarAdapter.");
        return null;
    }

    //region Soft input mode
    /**
     * Return a <code>SoftInputMode</code> that is preferred whilst this fragment is active.
     */
    protected abstract int getSoftInputMode();
    //endregion

    // region Voice search
    private String getVoiceSearchResult(ActivityResult result) {
        // Each missing piece returns null, which the launcher callback treats as a failed
        // recognition.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return null;
        }
        Intent data = result.getData();
        if (data == null) {
            return null;
        }
        List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches == null) {
            return null;
        }
        // Only the first match is used, which fits EXTRA_MAX_RESULTS being 1; an empty list gives
        // null.
        return matches.stream().findFirst().orElse(null);
    }

    @Override
    public void updateQueryString(String query) {
        // Implemented by fragments that want to change parent activity query string.
    }

    @Override
    public void startVoiceSearch() {
        Intent voiceSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // With no activity able to handle speech recognition, launching would throw
        // ActivityNotFoundException, so the search does nothing here.
        if (voiceSearchIntent.resolveActivity(AndroidUtil.getApplicationContext().getPackageManager()) == null) {
            LOG.debug("Voice search intent not available.");
            return;
        }
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        mVoiceSearchLauncher.launch(voiceSearchIntent);
    }
    // endregion

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The flag passed to applyFontToMenu is false here and true for context menus.
        ViewUtil.API.applyFontToMenu(menu, false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ViewUtil.API.applyFontToMenu(menu, true);
    }

    public boolean isSelected() {
        return mSelected;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }

    public void setFragmentTag(String fragmentTag) {
        mFragmentTag = fragmentTag;
    }

    // region Permission Checking

    /**
     * List of permissions that the fragment needs.
     */
    protected List<Permission> getNeededPermissions() {
        // Subclasses override this to list what they need; handlePermissionState merges the list
        // into one Permission.
        return new ArrayList<>();
    }

    /**
     * List of OEM permissions that the fragment needs.
     */
    protected List<OEMPermission> getNeededOEMPermissions() {
        // With this default empty list, findPendingOEMPermission finds nothing, so no OEM snack is
        // ever shown.
        return new ArrayList<>();
    }
    // endregion

    // region Url Commands
    /**
     * Called when the system url navigates to this fragment
     */
    protected void onUrlCommand(@NonNull UrlCommandService.URLCommand command) {
        // override me
    }

    public final void handleUrlCommand(UrlCommandService.URLCommand command) {
        // The command is stored before the null check, so a null command clears what getUrlCommand
        // returns without calling onUrlCommand.
        mLastUrlCommand = command;
        if (command == null) return;
        onUrlCommand(command);
    }

    @MainThread
    protected final Optional<UrlCommandService.URLCommand> getUrlCommand() {
        // Lets a subclass read the last routed command at a later point, not only inside
        // onUrlCommand.
        return Optional.ofNullable(mLastUrlCommand);
    }
    // endregion
}
