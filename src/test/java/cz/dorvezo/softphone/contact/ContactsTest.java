/*
 * Robolectric tests of the contacts tab. They cover the permission snackbar flow, the count label
 * under search, the contact detail with in-app (smart) numbers, listing by the address book of the
 * engine stub, the switch to a Google source with sign-in and sign-out, and re-syncing after a
 * contact is added. openContacts() signs in and opens the tab, storing the home activity and tab
 * view that count() and grant() read, so it must run first in each test. Tests that need a
 * particular address book write a temp file, name it in the engine's system property, and clear
 * the property and delete the file in finally so later tests see the default book again.
 */
package cz.dorvezo.softphone.contact;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.widget.SearchView;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestCase {

    /**
     * Set by openContacts; count() and grant() dereference both, so neither works before it.
     */
    private HomeActivity mHome;
    private View mTab;

    private void openContacts(String cloudId, String password) throws Exception {
        mHome = home(cloudId, password);
        mTab = openTab(mHome, "contacts", ContactsFragment.class);
    }

    private String count() {
        // Runs pending frames first, so the label reflects the last load or filter before it is
        // read.
        frames();
        return ((TextView) mTab.findViewById(R.id.contacts_count_text_view)).getText().toString();
    }

    private void grant(boolean grant) throws Exception {
        // The snackbar's action starts the permission request, and the request is answered in the
        // activity the click started next.
        mHome.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        answerPermissionRequest(next(mHome), grant);
    }

    @Test
    public void threeContactsSearchAndOpenAfterPermissionDeniedThenGranted() throws Exception {
        openContacts("alice@acme", "wonderland");
        // READ_CONTACTS is not granted here, so opening the tab shows the denial snackbar.
        assertEquals(mHome.getString(R.string.ali_permission_denied_contact), ((TextView) mHome.findViewById(
                com.google.android.material.R.id.snackbar_text)).getText().toString());
        grant(false);
        // A denied request leaves the list empty, and a later grant loads the 3 contacts of the
        // default book.
        assertEquals("0 contacts", count());
        grant(true);
        assertEquals("3 contacts", count());

        SearchView search = mHome.findViewById(R.id.action_bar_search);
        for (String query : new String[]{"svob", "nobody", ""}) {
            search.setText(query);
            // Expected labels: "svob" gives "1 contact" in the singular, "nobody" gives "0
            // contacts", and the empty query restores all "3 contacts".
            assertEquals(query.isEmpty() ? "3 contacts" : query.equals("svob") ? "1 contact" : "0 contacts", count());
        }

        // One number of Bruno is an in-app (smart) contact
        Engine.smartContacts.put("+420222333444", new Json.Dict());
        ListView list = mTab.findViewById(android.R.id.list);
        // The second row is Bruno, as the detail's name assertion confirms.
        list.getChildAt(1).performClick();
        Activity detail = next(mHome);
        assertEquals("Bruno Dvorak", ((TextView) detail.findViewById(R.id.contact_detail_name)).getText().toString());
        ListView phones = detail.findViewById(R.id.contact_detail_phones);
        frames();
        // Bruno has two numbers; the smart-contact entry above is put in place before the detail
        // opens, so its rows are built with it.
        assertEquals(2, phones.getChildCount());
        assertEquals(View.VISIBLE, phones.getChildAt(0).findViewById(R.id.call_phone).getVisibility());
        assertEquals(View.INVISIBLE, phones.getChildAt(1).findViewById(R.id.call_phone).getVisibility());
        // The two rows differ: the first shows the call button and no message button, and the
        // second hides its call button (INVISIBLE, so it keeps its space) and shows the message
        // button.
        assertEquals(View.GONE, phones.getChildAt(0).findViewById(R.id.message_phone).getVisibility());
        assertEquals(View.VISIBLE, phones.getChildAt(1).findViewById(R.id.message_phone).getVisibility());
    }

    @Test
    public void aContactWithoutANumberIsNotListedByDefault() throws Exception {
        File book = File.createTempFile("address-book", ".txt");
        // Two entries, the second with an empty last field (its number); the engine reads this
        // file through the property set next.
        Files.writeString(book.toPath(), "1;Anna Novak;1;+420601111111\n2;Dora Mala;0;\n");
        System.setProperty(Engine.ADDRESS_BOOK_PROPERTY, book.getPath());
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            openContacts("alice@acme", "wonderland");
            // Only Anna is counted, as Dora has no number.
            assertEquals("1 contact", count());
            // No contacts app to add one with: no add button
            assertFalse(mTab.findViewById(R.id.action_button).isShown());
        } finally {
            System.clearProperty(Engine.ADDRESS_BOOK_PROPERTY);
            book.delete();
        }
    }

    @Test
    public void pickTheGoogleSourceThenSignInAndOut() throws Exception {
        // Granting up front skips the snackbar flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openContacts("carol@globex", "secret42");
        TextView filter = mHome.findViewById(R.id.action_bar_contact_filter);
        assertTrue(filter.isShown());
        assertEquals("3 contacts", count());
        filter.performClick();
        // Menu item id 1 is the Google source, as the filter text asserted below shows.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        TextView login = mTab.findViewById(R.id.login_desc);
        assertEquals("Google", filter.getText().toString());
        assertEquals(mHome.getString(R.string.source_sign_in_desc, "Google"), login.getText().toString());
        // While the source is signed out, the sign-in prompt replaces the contact list.
        assertTrue(login.isShown() && !mTab.findViewById(R.id.contactListView).isShown());

        // Clicking the prompt signs in, and frames lets the tab swap the prompt for the logout
        // row.
        mTab.findViewById(R.id.login_text_frame).performClick();
        frames();
        View logout = mTab.findViewById(R.id.logout_text);
        assertTrue(logout.isShown() && !login.isShown());
        ((View) logout.getParent().getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the sign-out dialog brings the sign-in prompt back once frames have run.
        frames();
        assertTrue(login.isShown());
    }

    @Test
    public void aContactAddedInTheContactsAppOrElsewhereShowsAfterAReSync() throws Exception {
        File book = File.createTempFile("address-book", ".txt");
        // Copies the shared stub book so that the appends below change only the temp file; the
        // path is relative to the working directory.
        Files.copy(new File("stubs/contacts/address-book.txt").toPath(), book.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty(Engine.ADDRESS_BOOK_PROPERTY, book.getPath());
        try {
            // The phone has a contacts app that adds contacts
            ComponentName app = new ComponentName("com.android.contacts", "Insert");
            // An activity registered for ACTION_INSERT on the contacts type with the default
            // category makes an insert intent resolve, so the add button appears, unlike the test
            // above.
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
            IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE);
            insert.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, insert);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            openContacts("alice@acme", "wonderland");
            assertEquals("3 contacts", count());

            mTab.findViewById(R.id.action_button).performClick();
            Intent add = shadowOf(mHome).getNextStartedActivityForResult().intent;
            // Dora is appended while the add activity is open; returning RESULT_OK makes the tab
            // re-sync and count 4.
            Files.writeString(book.toPath(), "4;Dora Mala;0;+420604444444\n", StandardOpenOption.APPEND);
            shadowOf(mHome).receiveResult(add, Activity.RESULT_OK, null);
            assertEquals("4 contacts", count());

            // Pulled down at the top of the list
            Files.writeString(book.toPath(), "5;Emil Vesely;0;+420605555555\n", StandardOpenOption.APPEND);
            View list = mTab.findViewById(R.id.contactListView);
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
            // A synthetic drag with no move events: down at y=10 and up at y=300 within 200 ms
            // pulls the list from its top, the re-sync then counts Emil and gives 5.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 300, 0));
            assertEquals("5 contacts", count());
        } finally {
            System.clearProperty(Engine.ADDRESS_BOOK_PROPERTY);
            book.delete();
        }
    }
}
