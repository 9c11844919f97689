/*
 * Checks the ringtone list and playback. Two custom files are written to the handler's folder and
 * a reload is forced; the list must show them by title in alphabetical order along with the silent
 * tone. The default tone then plays from the device setting, and an unknown resource yields no
 * player.
 */
package cz.dorvezo.ringtone;

import android.media.MediaPlayer;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RingtonesTest extends AppTestCase {

    @Test
    public void customRingtonesAreListedSortedWithSilenceAndTheDeviceTonePlays() throws Exception {
        launch();
        File dir = RingtoneHandler.CUSTOM_PATH;
        dir.mkdirs();
        // Only a header's first bytes are written; the file needs to exist and carry an extension
        // to be listed.
        Files.write(new File(dir, "Chimes.wav").toPath(), new byte[]{'R', 'I', 'F', 'F'});
        Files.write(new File(dir, "Bells.mp3").toPath(), new byte[]{'I', 'D', '3'});
        // The handler is reloaded after the files are written, so they appear in the list it
        // returns.
        RingtoneHandler.reload();
        RingtoneHandler handler = RingtoneHandler.getInstance();

        List<String> titles = new ArrayList<>();
        for (RingtoneItem item : handler.getRingtones(RingtoneHandler.TYPE_RINGTONE))
            titles.add(item.getTitle());
        // Titles drop the extension, and "Bells" must precede "Chimes" even though it was written
        // second.
        assertTrue(titles.toString(), titles.indexOf("Bells") >= 0 && titles.indexOf("Bells") < titles.indexOf("Chimes"));
        assertTrue(titles.contains(handler.getSilentTone().getTitle()));

        // The device's ringtone setting; Robolectric cannot stat a dup()ed descriptor, so the
        // custom files are listed but the device tone is the one played here.
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE,
                "content://media/internal/audio/media/7");
        // Every source gets an 800 ms duration and no preparation delay, so the shadow player can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        MediaPlayer player = handler.getRingtonePlayer(context, handler.getDefaultTone().getResource());
        player.start();
        assertTrue(player.isPlaying());
        // A resource that names no known tone gives null, not a player.
        assertNull(handler.getRingtonePlayer(context, "Missing.wav"));
    }
}
