package cz.dorvezo.content;

import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfigEntry;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsDialogsTest extends AppTestCase {

    /** The app's action sheet screen, handing the event on (or dropping it) as the app would. */
    public static class Sheet extends CallActionSheetConfigDialogActivity {
        static Event sPosted;
        static Event sDismissed;

        @Override
        protected void onPostEvent(Event event) {
            sPosted = event;
        }

        @Override
        protected void onDismissEvent(Event event) {
            sDismissed = event;
        }
    }

    @Test
    public void theEulaShowsTheThemesTextAndAgreeingIsStored() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        new EulaDialogBase().show(home.getSupportFragmentManager(), "eula");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.findViewById(R.id.eula_web_web);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("licence agreement"));
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(GuiContext.instance().eulaAgreed.get());
    }

    private static AlertDialog sheetFor(CallEvent call) {
        CallActionSheetService service = Embryo.getService(CallActionSheetService.class);
        service.setCurrentActionSheetConfig(new CallActionSheetConfig(call, new CallActionSheetConfigEntry[]{
                new CallActionSheetConfigEntry(DialAction.VOICE_CALL, "Voice"),
                new CallActionSheetConfigEntry(DialAction.GSM_CALL, "Mobile")}));
        Sheet.sPosted = Sheet.sDismissed = null;
        Robolectric.setupActivity(Sheet.class);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theActionSheetHandsOnAnApplicableChoiceRefusesOthersAndDismisses() throws Exception {
        home("alice@acme", "wonderland");
        Engine.dialActionItems.add(new DialActionItem(DialAction.VOICE_CALL,
                "<rewriting><rule><dialAction>voiceCall</dialAction></rule></rewriting>"));
        Engine.dialActionItems.add(new DialActionItem(DialAction.GSM_CALL, "<rewriting><rule/></rewriting>"));
        CallEvent call = new CallEvent();
        call.addRemoteUser(new StreamParty("sip:bob@acme.example").toRemoteUser());

        shadowOf(sheetFor(call).getListView()).performItemClick(0);
        assertSame(call, Sheet.sPosted);
        assertEquals("voiceCall", call.transients.getString("dialAction").orElse(null));
        assertNull(Embryo.getService(CallActionSheetService.class).getCurrentActionSheetConfig());

        shadowOf(sheetFor(call).getListView()).performItemClick(1);
        assertNull(Sheet.sPosted);
        assertEquals("This action cannot be used here.", ShadowToast.getTextOfLatestToast());

        sheetFor(call).cancel();
        ShadowLooper.idleMainLooper();
        assertSame(call, Sheet.sDismissed);
    }
}
