package downhill;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProfileTest {

    @Test
    public void aRestartKeepsTheProfileAndADamagedProfileIsReset() throws Exception {
        File home = new File("target/profile-home");
        deleteAll(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.toMainMenu("file");
        DownhillMain.trophies[1] = 2;
        DownhillMain.superTimes[3] = 100000;
        DownhillMain.slalomRecords[2] = 80000;
        DownhillMain.helpOn = false;
        Phone.keys(Phone.DOWN, 5);
        Phone.key(Phone.FIRE);
        Phone.await(10);
        Phone.ok();
        Phone.pause(500);

        // The next start finds the profile: it asks about sound in the language chosen before.
        Phone.restart();
        Phone.await(1);
        DownhillMain.trophies[1] = 4;
        DownhillMain.superTimes[3] = -1;
        DownhillMain.slalomRecords[2] = -1;
        DownhillMain.helpOn = true;
        DownhillMain.loadProgress();
        assertEquals(2, DownhillMain.trophies[1]);
        assertEquals(100000L, DownhillMain.superTimes[3]);
        assertEquals(80000L, DownhillMain.slalomRecords[2]);
        assertEquals(false, DownhillMain.helpOn);

        RecordStore store = RecordStore.openRecordStore("downhill", false);
        store.setRecord(store.getNumRecords(), new byte[]{0, 0, 0}, 0, 3);
        store.closeRecordStore();
        DownhillMain.loadProgress();
        assertEquals(4, DownhillMain.trophies[1]);
        assertEquals(-1L, DownhillMain.superTimes[3]);
        store = RecordStore.openRecordStore("downhill", false);
        assertEquals(710, store.getRecordSize(store.getNumRecords()));
        store.closeRecordStore();
    }

    private static void deleteAll(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            deleteAll(inside[i]);
        }
        file.delete();
    }
}
