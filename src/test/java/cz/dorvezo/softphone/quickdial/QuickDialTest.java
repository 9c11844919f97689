/*
 * Robolectric tests that drive Home's quick-dial tab through its real views: items are made and
 * changed in EditQuickDialActivity, then checked in the grid, in QuickDialStorage and in the
 * events that the Engine from the stubs package records. Each test first signs in through
 * openQuickDial, which sets mHome and mTab; the other helpers read these fields, so it must run
 * before them. The helpers press menu items, send raw touch events and turn screens, and most of
 * them run frames() afterwards so the view tree has caught up before the next assertion. The
 * sign-ins differ: dave@duo brings more than one account and a provisioned item, carol@globex a
 * single account.
 */
package cz.dorvezo.softphone.quickdial;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.content.CallActionSheetService;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuickDialTest extends AppTestCase {

    /**
     * Set by openQuickDial and replaced when a test recreates Home; edit, sheet and the menu
     * clicks all act on whatever it holds at that moment.
     */
    private HomeActivity mHome;
    /**
     * Root view of the quick-dial fragment; after Home is recreated it must be looked up again
     * with openTab, since the old one belongs to the old view tree.
     */
    private View mTab;

    /** Signs in and opens Home's quick-dial tab. */
    private void openQuickDial(String cloudId, String password) throws Exception {
        mHome = home(cloudId, password);
        mTab = openTab(mHome, "qd", QuickDialFragment.class);
    }

    /** Types into the editor that opened last and taps Done (or presses back). */
    private EditQuickDialActivity edit(String name, String number, boolean back) throws Exception {
        // The editor is taken as the activity Home started last, so the click that opens it must
        // come just before this call.
        EditQuickDialActivity editor = (EditQuickDialActivity) next(mHome);
        ((EditText) editor.findViewById(R.id.qd_title)).setText(name);
        ((EditText) editor.findViewById(R.id.qd_number)).setText(number);
        // Only a key-up is delivered, straight to onKeyUp with no key-down before it; in the tests
        // both this path and Done save a valid item.
        if (back) {
            editor.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            menu(editor, EditQuickDialActivity.QD_MENU_DONE);
        }
        return editor;
    }

    /** The screen that the system makes again in the place of a turned one. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T recreated(T activity) {
        // recreate() replaces the activity with a new instance, so the passed-in reference no
        // longer points at the live screen.
        activity.recreate();
        frames();
        // The shadow's controller field holds the ActivityController, whose get() gives the new
        // instance after recreation; the cast is unchecked because the generic type is erased.
        return (T) ReflectionHelpers.<ActivityController<?>>getField(shadowOf(activity), "controller").get();
    }

    /**
     * Fires the toolbar action by its id without opening the overflow, then lets the main thread
     * run so the action's effects are in place.
     */
    private static void menu(Activity editor, int id) {
        ((Toolbar) editor.findViewById(R.id.qd_action_toolbar)).getMenu().performIdentifierAction(id, 0);
        frames();
    }

    /**
     * Runs pending frames first so the RecyclerView has laid out the latest adapter changes before
     * its children are read.
     */
    private RecyclerView grid() {
        frames();
        return mTab.findViewById(R.id.qd_recycler);
    }

    /**
     * Names come in on-screen child order, the order the asserts compare; only children the
     * RecyclerView has attached are counted.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            names.add(((TextView) grid().getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Both downTime and eventTime are t, so callers give each event of a gesture its own time
     * stamp; x and y are in the receiving view's coordinates.
     */
    private static void touch(View view, int action, float x, float y, long t) {
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        frames();
    }

    @Test
    public void addTwoEditOneReorderDeleteAndUndo() throws Exception {
        // alice@acme starts with no items, so the empty view is shown.
        openQuickDial("alice@acme", "wonderland");
        assertTrue(mTab.findViewById(R.id.no_qd_view).isShown());
        mTab.findViewById(R.id.action_button).performClick();
        // An empty name is refused: the editor stays open and sets the invalid_name error on the
        // title field.
        EditQuickDialActivity editor = edit("", "+420601111111", false);
        assertEquals(editor.getString(R.string.invalid_name),
                String.valueOf(((EditText) editor.findViewById(R.id.qd_title)).getError()));
        ((EditText) editor.findViewById(R.id.qd_title)).setText("Anna");
        menu(editor, EditQuickDialActivity.QD_MENU_DONE);
        assertTrue(editor.isFinishing());
        // The empty-state text opens a new editor too; the back key then saves Bruno as the second
        // item.
        mTab.findViewById(R.id.no_qd_textview).performClick();
        assertTrue(edit("Bruno", "+420602222222", true).isFinishing());
        assertEquals(List.of("Anna", "Bruno"), names());
        assertFalse(mTab.findViewById(R.id.no_qd_view).isShown());

        // Edit mode: a tap edits the item; it gets a new name and a photo from the camera
        shadowOf(mHome).clickMenuItem(1);
        grid().getChildAt(0).performClick();
        editor = (EditQuickDialActivity) next(mHome);
        // The camera action opens a chooser dialog; its first entry starts an activity for result,
        // whose answer is faked below with a 64 by 48 bitmap in the data extra.
        menu(editor, EditQuickDialActivity.QD_MENU_CAMERA);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        ((EditText) editor.findViewById(R.id.qd_title)).setText("Anna N");
        menu(editor, EditQuickDialActivity.QD_MENU_DONE);
        assertEquals(List.of("Anna N", "Bruno"), names());

        // A long press drags the first item past the second
        View first = grid().getChildAt(0);
        // dx is the second cell's left edge. The ten moves step by dx/8, so step 8 reaches x + dx
        // and step 10 reaches x + 1.25·dx, where the finger lifts at t + 300; e.g. with cells 100
        // wide, x = 50 and the finger goes 62.5, 75, … 175.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f, dx = grid().getChildAt(1).getLeft();
        long t = SystemClock.uptimeMillis();
        // The DOWN reaches the grid before performLongClick, so the moves that follow belong to a
        // touch the grid has already seen.
        touch(grid(), MotionEvent.ACTION_DOWN, x, y, t);
        first.performLongClick();
        for (int i = 1; i <= 10; i++) {
            touch(grid(), MotionEvent.ACTION_MOVE, x + dx * i / 8, y, t + 20 * i);
        }
        touch(grid(), MotionEvent.ACTION_UP, x + dx * 1.25f, y, t + 300);
        assertEquals(List.of("Bruno", "Anna N"), names());
        // The new order is written to storage as well: index 1 now holds the moved item.
        assertEquals("Anna N", new QuickDialStorage().getItem(1).getDisplayName());

        // Delete the item with the photo, then undo: it comes back in place with its photo
        grid().getChildAt(1).findViewById(R.id.delete_qd).performClick();
        assertEquals(List.of("Bruno"), names());
        // Deleting shows a snackbar on Home, and its action button is the undo.
        mHome.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(List.of("Bruno", "Anna N"), names());
        assertTrue(QuickDialUtil.getPhotoFile(QuickDialUtil.getStorage().getItem(1)).isFile());
    }

    @Test
    public void provisionedItemsAreLockedAndDimmedInEditMode() throws Exception {
        // dave@duo comes with a provisioned Front desk item, which shows ahead of the user's own
        // item.
        openQuickDial("dave@duo", "twolines");
        mTab.findViewById(R.id.action_button).performClick();
        edit("Mine", "+420601111111", false);
        shadowOf(mHome).clickMenuItem(1);
        assertEquals(List.of("Front desk", "Mine"), names());
        View provisioned = grid().getChildAt(0), own = grid().getChildAt(1);
        // Half alpha, no click and no delete button mark an item the user can't change; the user's
        // own item keeps full alpha, click and delete.
        assertEquals(0.5f, provisioned.getAlpha(), 0);
        assertFalse(provisioned.isClickable() || provisioned.findViewById(R.id.delete_qd).isShown());
        assertEquals(1f, own.getAlpha(), 0);
        assertTrue(own.isClickable() && own.findViewById(R.id.delete_qd).isShown());

        // A tap opens no editor, a long press drags nothing
        while (shadowOf(mHome).getNextStartedActivity() != null) ;
        // The loop above drained the activities started so far, so the assertNull below sees only
        // what the tap starts; x, y is the provisioned cell's centre and dx the user's cell's left
        // edge.
        float x = provisioned.getWidth() / 2f, y = provisioned.getHeight() / 2f, dx = own.getLeft();
        long t = SystemClock.uptimeMillis();
        // A DOWN at t and an UP at t + 50 make a plain tap; the one-second idle lets any delayed
        // click handling run before checking that no editor started.
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(mHome).getNextStartedActivity());
        // This DOWN is held through a second of idle time, longer than the platform's long-press
        // timeout; the five moves then step by dx/4 from t + 1020, reaching x + dx at step 4 and x
        // + 1.25·dx at step 5, where the UP lands at t + 1200.
        touch(grid(), MotionEvent.ACTION_DOWN, x, y, t = SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= 5; i++) {
            touch(grid(), MotionEvent.ACTION_MOVE, x + dx * i / 4, y, t + 1000 + 20 * i);
        }
        touch(grid(), MotionEvent.ACTION_UP, x + dx * 1.25f, y, t + 1200);
        // The order is unchanged, so the provisioned item was not dragged.
        assertEquals(List.of("Front desk", "Mine"), names());
    }

    @Test
    public void listModeIsRememberedAndGesturesDial() throws Exception {
        openQuickDial("alice@acme", "wonderland");
        // The view of a turned screen hears no more changes
        View old = mTab.findViewById(R.id.no_qd_view);
        // After recreation the tab has to be opened again on the new Home, and the item is added
        // there while the old view is kept for the check below.
        mHome = recreated(mHome);
        mTab = openTab(mHome, "qd", QuickDialFragment.class);
        mTab.findViewById(R.id.action_button).performClick();
        edit("Desk", "+420601111111", false);
        assertEquals(View.VISIBLE, old.getVisibility());
        // The switch turns the grid into a list: the layout manager is no longer a
        // GridLayoutManager, and mode 1 is stored as the last used mode.
        assertTrue(shadowOf(mHome).clickMenuItem(QuickDialFragment.MENU_VIEW_SWITCH_MODE));
        assertFalse(grid().getLayoutManager() instanceof GridLayoutManager);
        assertEquals(1, QuickDialUtil.getLastUsedQDMode());

        // A tap calls the number through the default account
        grid().getChildAt(0).performClick();
        // The call reaches the engine later, so the test waits until exactly one event is
        // recorded.
        waitFor(() -> Engine.events.size() == 1);
        assertEquals("autoCall", Engine.events.values().iterator().next().transients.get("dialAction").asString());
    }

    /** Starts the call action sheet that the engine opened and returns its dialog. */
    private AlertDialog sheet() throws Exception {
        // Call only right after a gesture that opens a sheet; otherwise the latest dialog may be
        // an older one.
        next(mHome);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void doubleTapAndLongPressOfferTheProvisionedDialActions() throws Exception {
        openQuickDial("dave@duo", "twolines");
        // Clears the activities started during sign-in, so sheet() starts the one the gesture
        // opens.
        shadowOf(mHome).clearNextStartedActivities();
        View cell = grid().getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Four events at (10, 10) share down time t: DOWN at t, UP at t + 50, DOWN at t + 100, UP
        // at t + 150, a double tap within 150 ms.
        for (int i = 0; i < 4; i++) {
            cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_UP, 10, 10, 0));
        }
        frames();
        // The mobile call's rewriting sets no dial action: refused
        shadowOf(sheet().getListView()).performItemClick(1);
        assertEquals(mHome.getString(R.string.dial_action_cannot_apply), ShadowToast.getTextOfLatestToast());

        // A long press on the same cell opens the sheet again, listing the voice call first and
        // the mobile call second.
        cell.performLongClick();
        AlertDialog sheet = sheet();
        assertEquals(List.of("Voice call", "Mobile call"), List.of(sheet.getListView().getItemAtPosition(0).toString(),
                sheet.getListView().getItemAtPosition(1).toString()));
        shadowOf(sheet.getListView()).performItemClick(0);
        waitFor(() -> Engine.events.size() == 1);
        CallEvent call = (CallEvent) Engine.events.values().iterator().next();
        // The provisioned item's number reaches the engine as 200, tagged with the voiceCall dial
        // action.
        assertEquals("200", call.getRemoteUser().getTransportUri());
        assertEquals("voiceCall", call.transients.get("dialAction").asString());

        // Backing out of a third sheet clears the service's current config and places no call, so
        // the event count stays at one.
        cell.performLongClick();
        sheet().onBackPressed();
        frames();
        assertNull(Embryo.getService(CallActionSheetService.class).getCurrentActionSheetConfig());
        assertEquals(1, Engine.events.size());
    }

    @Test
    public void busyLampShowsTheStateOfAnExtension() throws Exception {
        openQuickDial("carol@globex", "secret42");
        mTab.findViewById(R.id.action_button).performClick();
        EditQuickDialActivity editor = (EditQuickDialActivity) next(mHome);
        // One account: no account chooser; the BLF switch only for a number that can be watched
        ((EditText) editor.findViewById(R.id.qd_number)).setText("+420601111111");
        assertFalse(editor.findViewById(R.id.associated_account_blf_scope_layout).isShown());
        assertFalse(editor.findViewById(R.id.associated_account_selection_layout).isShown());
        ((EditText) editor.findViewById(R.id.qd_number)).setText("201");
        assertTrue(editor.findViewById(R.id.associated_account_blf_scope_layout).isShown());
        ((EditText) editor.findViewById(R.id.qd_title)).setText("Reception");
        menu(editor, EditQuickDialActivity.QD_MENU_DONE);
        // A new BLF item starts in the idle state.
        TextView status = grid().getChildAt(0).findViewById(R.id.blf_status);
        assertEquals(mHome.getString(R.string.dorvezo_blf_state_idle), status.getText().toString());
        // The engine keys BLF state as account, "|" and number; the view only updates after
        // OnDialogEvent is dispatched for that account and frames run.
        String account = Engine.accounts.keySet().iterator().next();
        Engine.blfStates.put(account + "|201", BusyLampField.State.Ringing);
        Listeners.dispatch(Listeners.OnDialogEvent.class, l -> l.onDialogEvent(account));
        frames();
        assertEquals(mHome.getString(R.string.dorvezo_blf_state_ringing), status.getText().toString());
        // With the text switched off only Error shows its text
        SoftphoneGuiContext.instance().showBlfStatusText.set(false);
        // Error keeps the status visible and Idle hides it, checked with isShown after each
        // dispatch.
        for (BusyLampField.State state : new BusyLampField.State[]{BusyLampField.State.Error, BusyLampField.State.Idle}) {
            Engine.blfStates.put(account + "|201", state);
            Listeners.dispatch(Listeners.OnDialogEvent.class, l -> l.onDialogEvent(account));
            frames();
            assertEquals(state == BusyLampField.State.Error, status.isShown());
        }
    }

    @Test
    public void importStarredContactsAfterThePermissionIsGranted() throws Exception {
        openQuickDial("alice@acme", "wonderland");
        // Three rounds: round 0 denies READ_CONTACTS and gets the denied toast, round 1 grants it
        // and imports, round 2 answers no request and still imports.
        for (int i = 0; i < 3; i++) {
            shadowOf(mHome).clickMenuItem(QuickDialFragment.MENU_IMPORT);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            frames();
            if (i < 2) {
                // Denied first, then granted
                answerPermissionRequest(mHome, i == 1);
                frames();
            }
            assertEquals(mHome.getString(i == 0 ? R.string.fav_import_read_contact_denied : R.string.fav_import_done),
                    ShadowToast.getTextOfLatestToast());
        }
        // Two successful imports still leave each starred contact once, so a second import adds no
        // duplicates.
        assertEquals(List.of("Anna Novak", "Clara Svoboda"), names());
    }

    @Test
    public void starredContactsWithoutAPhotoAreImportedWithoutAPortrait() throws Exception {
        // READ_CONTACTS is granted before sign-in, so the import below needs no permission answer.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        openQuickDial("alice@acme", "wonderland");
        mTab.findViewById(R.id.action_button).performClick();
        EditQuickDialActivity editor = (EditQuickDialActivity) next(mHome);
        menu(editor, EditQuickDialActivity.QD_MENU_CAMERA);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        ((EditText) editor.findViewById(R.id.qd_title)).setText("Desk");
        ((EditText) editor.findViewById(R.id.qd_number)).setText("201");
        menu(editor, EditQuickDialActivity.QD_MENU_DONE);
        shadowOf(mHome).clickMenuItem(QuickDialFragment.MENU_IMPORT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Imported contacts follow the item that was already there.
        assertEquals(List.of("Desk", "Anna Novak", "Clara Svoboda"), names());
        assertTrue(QuickDialUtil.getPhotoFile(QuickDialUtil.getStorage().getItem(0)).isFile());
        // For a contact without a photo getPhotoFile returns null rather than a file that doesn't
        // exist.
        assertNull(QuickDialUtil.getPhotoFile(QuickDialUtil.getStorage().getItem(1)));
    }

    @Test
    public void editorPicksAContactThenDeletesTheItem() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        openQuickDial("alice@acme", "wonderland");
        mTab.findViewById(R.id.action_button).performClick();
        EditQuickDialActivity editor = (EditQuickDialActivity) next(mHome);
        // Add-contact starts a picker for result; the test launches that same intent itself and
        // passes the picker's result code and data back to the editor.
        menu(editor, EditQuickDialActivity.QD_MENU_ADD_CONTACT);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity picker = start(pick);
        ListView list = picker.findViewById(R.id.contact_picker_list);
        frames();
        // Child 1 of the picker is tapped, then entry 1 of the dialog that follows; that choice
        // fills the number checked below.
        list.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        frames();
        assertEquals("+420222333444", ((EditText) editor.findViewById(R.id.qd_number)).getText().toString());
        menu(editor, EditQuickDialActivity.QD_MENU_DONE);
        assertEquals(List.of("Bruno Dvorak"), names());

        shadowOf(mHome).clickMenuItem(1);
        grid().getChildAt(0).performClick();
        editor = (EditQuickDialActivity) next(mHome);
        // Delete asks for confirmation; the positive button removes the only item, closes the
        // editor and brings back the empty view.
        menu(editor, EditQuickDialActivity.QD_MENU_DELETE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(), names());
        assertTrue(editor.isFinishing());
        assertTrue(mTab.findViewById(R.id.no_qd_view).isShown());
    }

    @Test
    public void withTwoAccountsTheItemKeepsTheChosenAccountAndScopes() throws Exception {
        openQuickDial("dave@duo", "twolines");
        mTab.findViewById(R.id.action_button).performClick();
        EditQuickDialActivity editor = (EditQuickDialActivity) next(mHome);
        ((EditText) editor.findViewById(R.id.qd_title)).setText("Desk");
        ((EditText) editor.findViewById(R.id.qd_number)).setText("201");
        // The chooser lists three entries for this sign-in; position 2 is the second key of
        // Engine.accounts, whose name then shows in the editor.
        editor.findViewById(R.id.associated_account_dropdown_icon).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, chooser.getListView().getCount());
        chooser.getListView().performItemClick(null, 2, 2);
        assertEquals("dave mobile", ((TextView) editor.findViewById(R.id.associated_account_select)).getText().toString());
        // One tap on the calls switch turns call scope off while BLF scope stays on, as the stored
        // item shows.
        editor.findViewById(R.id.calls_scope_switch).performClick();
        // Turning the phone keeps the choice
        editor = recreated(editor);
        menu(editor, EditQuickDialActivity.QD_MENU_DONE);

        // The new item is the last one in storage, after the provisioned item.
        QuickDialItem item = new QuickDialStorage().getItem(new QuickDialStorage().getItemCount() - 1);
        assertEquals("Desk", item.getDisplayName());
        assertEquals(new ArrayList<>(Engine.accounts.keySet()).get(1), item.getAssociatedAccount());
        assertTrue(item.usesAssociatedAccountForBlf());
        assertFalse(item.usesAssociatedAccountForCalls());
    }

    @Test
    public void anItemWithAnAccountForCallsCallsThroughIt() throws Exception {
        openQuickDial("dave@duo", "twolines");
        mTab.findViewById(R.id.action_button).performClick();
        EditQuickDialActivity editor = (EditQuickDialActivity) next(mHome);
        // Position 2 picks the second account again; the calls scope switch is left alone, so
        // calls go through that account.
        editor.findViewById(R.id.associated_account_dropdown_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ((EditText) editor.findViewById(R.id.qd_title)).setText("Desk");
        ((EditText) editor.findViewById(R.id.qd_number)).setText("201");
        menu(editor, EditQuickDialActivity.QD_MENU_DONE);
        // Child 1 is the new item, as child 0 is the provisioned one.
        grid().getChildAt(1).performClick();
        waitFor(() -> Engine.events.size() == 1);
        assertEquals(Engine.accountIds()[1], Engine.events.values().iterator().next().getAttribute("account"));
    }
}
