/*
 * Checks that the profile lives on into a new JVM and that a damaged profile record is replaced by
 * a reset one. The test plays with a file record store under a fresh user.home: it picks the
 * second language, sets some progress values and quits, so that the profile is written. It then
 * starts this class's main in a child JVM, which boots from the same store and prints what it
 * read. Finally it overwrites the last record with three bytes and expects loadProgress to fall
 * back to defaults and write a full record.
 */
package downhill;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import engine.GameDisplay;

public class ProfileTest {

    @Test
    public void aRestartKeepsTheProfileAndADamagedProfileIsReset() throws Exception {
        File home = new File("target/profile-home");
        // An empty directory keeps a store left by an earlier run from affecting this one.
        deleteAll(home);
        // The file store lives under user.home, so the property must be set before boot.
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.boot("file");
        Phone.await(0);
        // DOWN selects the second language, which is why the child JVM is expected to print the
        // German sound prompt.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.await(1);
        Phone.ok();
        Phone.await(3);
        Phone.key(Phone.FIRE);
        Phone.await(4);
        DownhillMain.trophies[1] = 2;
        DownhillMain.superTimes[3] = 100000;
        DownhillMain.slalomRecords[2] = 80000;
        DownhillMain.vibrationEnabled = false;
        // Five DOWN presses then FIRE choose quit; OK on screen 10 ends the MIDlet, and the loop
        // waits up to 4 s for the frame loop to stop.
        Phone.keys(Phone.DOWN, 5);
        Phone.key(Phone.FIRE);
        Phone.await(10);
        Phone.ok();
        for (int n = 0; GameDisplay.running && n < 200; n++) {
            Phone.pause(20);
        }

        // The next start, in a new JVM, reads it all back from the file.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), ProfileTest.class.getName()).redirectErrorStream(true).start();
        // Every line of the child's output is read until it exits, and the last line that starts
        // with profile: is kept.
        BufferedReader output = new BufferedReader(new InputStreamReader(restart.getInputStream(), "UTF-8"));
        String line;
        String profile = null;
        while ((line = output.readLine()) != null) {
            if (line.startsWith("profile:")) {
                profile = line;
            }
        }
        assertEquals("profile: 2 100000 80000 false Mit Ton spielen?", profile);

        RecordStore store = RecordStore.openRecordStore("downhill", false);
        // Three zero bytes are too short to be a profile; the last record ID equals getNumRecords
        // here, because record IDs start at 1.
        store.setRecord(store.getNumRecords(), new byte[]{0, 0, 0}, 0, 3);
        store.closeRecordStore();
        DownhillMain.loadProgress();
        assertEquals(4, DownhillMain.trophies[1]);
        assertEquals(-1L, DownhillMain.superTimes[3]);
        store = RecordStore.openRecordStore("downhill", false);
        // After the fallback, the rewritten last record must have the full size of 710 bytes.
        assertEquals(710, store.getRecordSize(store.getNumRecords()));
        store.closeRecordStore();
    }

    /**
     * The second start: prints what the game read from its profile when it asks about sound.
     */
    public static void main(String[] args) {
        Phone.boot("file");
        // A start with a saved language goes straight to screen 1, the sound question, and by then
        // the profile has been read.
        Phone.await(1);
        System.out.println("profile: " + DownhillMain.trophies[1] + " " + DownhillMain.superTimes[3] + " "
                + DownhillMain.slalomRecords[2] + " " + DownhillMain.vibrationEnabled + " " + DownhillMain.texts[5]);
        System.exit(0);
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // contents are removed before their directory, since delete leaves a non-empty directory
        // in place.
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            deleteAll(inside[i]);
        }
        file.delete();
    }
}
