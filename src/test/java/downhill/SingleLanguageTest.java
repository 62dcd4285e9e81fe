/*
 * With GameDisplay.languageLabels cut to one entry before boot, expects the first start to skip
 * the language menu and ask about sound in English. It also expects the reset entry to sit four
 * rows down in the options, one row higher than OptionsTest finds it, and expects it to still
 * reset progress.
 */
package downhill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import engine.GameDisplay;

public class SingleLanguageTest {

    @Test
    public void aBuildWithOneLanguageStartsInItAndItsOptionsResetProgress() {
        // The list is replaced before boot, so the start already sees one language.
        GameDisplay.languageLabels = new String[]{"Language"};
        Phone.boot();
        Phone.await(1);
        assertEquals("Play with sound?", ((IntroScreen) Phone.shown()).textLines[0]);
        Phone.ok();
        Phone.await(3);
        Phone.key(Phone.FIRE);
        Phone.await(4);
        Phone.keys(Phone.DOWN, 2);
        Phone.key(Phone.FIRE);
        Phone.await(7);
        assertEquals(DownhillMain.texts[20], ((OptionMenu) Phone.shown()).labels[0]);

        DownhillMain.trophies[0] = 2;
        Phone.keys(Phone.DOWN, 4);
        Phone.key(Phone.FIRE);
        Phone.await(12);
        Phone.ok();
        Phone.await(7);
        assertEquals(4, DownhillMain.trophies[0]);
    }
}
