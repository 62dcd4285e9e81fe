/*
 * Drives OptionMenu directly by calling keyPressed with key bits, with no frame loop involved. The
 * helper builds a four-row menu of a button, a text row, a check box and a slider, and then sets
 * phase 1 by hand. The tests check that moving the selection skips text rows and wraps, that
 * sliders and check boxes change value, that the first radio box starts set, that the item count
 * is capped, and how FIRE and CANCEL close the menu.
 */
package downhill;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionMenuTest {

    /**
     * These are the bits that keyPressed takes, not the device key codes that Phone sends through
     * the emulator.
     */
    private static final int DOWN = 0x40;
    private static final int UP = 0x2;
    private static final int LEFT = 0x4;
    private static final int RIGHT = 0x20;
    private static final int FIRE = 0x100;
    private static final int CANCEL = 0x4000;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
        Phone.await(0);
        // The menus under test report to DownhillMain, which drops input while it builds a screen.
        Field switching = DownhillMain.class.getDeclaredField("switching");
        switching.setAccessible(true);
        // Nothing in the class clears the flag, so it stays set for every test that follows.
        switching.setBoolean(DownhillMain.instance, true);
    }

    private static OptionMenu menu(boolean exitable) {
        OptionMenu menu = new OptionMenu(false, exitable);
        menu.listener = DownhillMain.instance;
        menu.addItem("button", 0, 0);
        menu.addItem("a line of text", 4, 0);
        menu.addItem("check", 1, 0);
        // A start value of 9 lies outside the slider range; the test below expects it to be stored
        // as 5.
        menu.addItem("slider", 2, 9);
        // No frame loop runs here to advance the phase, so it is set to 1, the phase in which the
        // menu takes keys.
        menu.phase = 1;
        return menu;
    }

    @Test
    public void upAndDownSkipTextRowsAndWrapAround() {
        OptionMenu menu = menu(true);
        // The text row counts as a single item, so four rows give a count of 4.
        assertEquals(4, menu.count);
        // From row 0, DOWN passes over the text row at 1 and lands on 2; two more presses go to 3
        // and wrap to 0, and UP from 0 wraps to 3.
        menu.keyPressed(DOWN, 0);
        assertEquals(2, menu.selected);
        menu.keyPressed(DOWN, 0);
        menu.keyPressed(DOWN, 0);
        assertEquals(0, menu.selected);
        menu.keyPressed(UP, 0);
        assertEquals(3, menu.selected);
        menu.keyPressed(UP, 0);
        menu.keyPressed(UP, 0);
        assertEquals(0, menu.selected);
    }

    @Test
    public void slidersStayWithinOneToFiveAndCheckBoxesToggle() {
        OptionMenu menu = menu(true);
        assertEquals(5, menu.values[3]);
        menu.selected = 3;
        menu.keyPressed(RIGHT, 0);
        assertEquals(5, menu.values[3]);
        // Six presses starting from 5 walk the slider down to 1, where it stops; addItem, by
        // contrast, stores -3 as 0.
        for (int i = 0; i < 6; i++) {
            menu.keyPressed(LEFT, 0);
        }
        assertEquals(1, menu.values[3]);
        menu.addItem("low", 2, -3);
        assertEquals(0, menu.values[4]);

        menu.selected = 2;
        // FIRE on the check box flips it 0 to 1 and back, and unlike a button it leaves the menu
        // in phase 1.
        menu.keyPressed(FIRE, 0);
        assertEquals(1, menu.values[2]);
        menu.keyPressed(FIRE, 0);
        assertEquals(0, menu.values[2]);
        assertEquals(1, menu.phase);
    }

    @Test
    public void theFirstRadioboxStartsSetAndAFullMenuTakesNoMoreTextLines() {
        OptionMenu menu = new OptionMenu(false, true);
        menu.addItem("first", 3, 0);
        menu.addItem("second", 3, 0);
        assertEquals(1, menu.values[0]);
        assertEquals(0, menu.values[1]);
        // 17 buttons bring the menu to 19 items, and the long text, which would wrap over several
        // rows, adds only one, so the count stops at 20.
        for (int i = 2; i < 19; i++) {
            menu.addItem("button", 0, 0);
        }
        menu.addItem("a text that is far too long to stand on one row of the menu and wraps", 4, 0);
        assertEquals(20, menu.count);
    }

    @Test
    public void aButtonOrCancelClosesTheMenuOnlyWhereCancelIsAllowed() {
        OptionMenu fixed = menu(false);
        // With exitable false, CANCEL is ignored, while FIRE on the button at row 0 moves the menu
        // to phase 2.
        fixed.keyPressed(CANCEL, 0);
        assertEquals(1, fixed.phase);
        fixed.keyPressed(FIRE, 0);
        assertEquals(2, fixed.phase);
        OptionMenu exitable = menu(true);
        exitable.keyPressed(CANCEL, 0);
        assertEquals(2, exitable.phase);
        // A closing menu takes no more keys.
        exitable.keyPressed(DOWN, 0);
        assertEquals(0, exitable.selected);
    }
}
