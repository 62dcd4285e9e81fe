/*
 * Follows a first start from the language menu, with no texts loaded yet, through choosing German
 * and declining sound to the splash. It ends on the six-row German main menu. It then reads the
 * last saved record and checks its second int.
 */
package downhill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartGoesFromLanguageAndSoundThroughTheSplashToTheMainMenu() throws Exception {
        Phone.boot();
        Phone.await(0);
        // Texts stay null until a language is chosen.
        assertNull(DownhillMain.texts);
        assertTrue(Phone.shown() instanceof OptionMenu);

        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.await(1);
        assertEquals("Mit Ton spielen?", ((IntroScreen) Phone.shown()).textLines[0]);

        // CANCEL answers no to the sound question, so soundOn must be false.
        Phone.cancel();
        Phone.await(3);
        assertTrue(!DownhillMain.soundOn);
        Phone.key(Phone.FIRE);
        Phone.await(4);
        OptionMenu menu = (OptionMenu) Phone.shown();
        assertEquals(6, menu.count);
        assertEquals("Meisterschaft", menu.labels[0]);

        RecordStore store = RecordStore.openRecordStore("downhill", false);
        DataInputStream profile = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNumRecords())));
        store.closeRecordStore();
        // The first int is skipped; the second is expected to be 1, matching the single DOWN press
        // on the language menu.
        profile.readInt();
        assertEquals(1, profile.readInt());
    }
}
