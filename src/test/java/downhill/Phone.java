package downhill;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import engine.GameDisplay;
import engine.SpriteRenderer;

/**
 * Boots the MIDlet in MicroEmulator's headless device and works it the way a player does: keys
 * through the device, OK and CANCEL commands into GameDisplay, and a race stepped frame by frame.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;

    static GameDisplay display;
    private static Graphics graphics;

    private Phone() {
    }

    /**
     * Starts the MIDlet as the host does, with the record store in memory; a first start ends on
     * the language menu.
     */
    static void boot() {
        boot("memory");
    }

    /**
     * Starts the MIDlet with the record store of that kind: "memory", or "file" for the store under
     * user.home that the window uses too.
     */
    static void boot(String recordStore) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", recordStore, "--appclassloader", "system", "downhill.DownhillMain"});
        findDisplay();
        graphics = Image.createImage(SpriteRenderer.screenWidth, SpriteRenderer.screenHeight).getGraphics();
    }

    /**
     * Starts the MIDlet again in the same emulator, which keeps its record store.
     */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        findDisplay();
    }

    private static void findDisplay() {
        for (int n = 0; !(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameDisplay); n++) {
            if (n > 500) {
                fail("the MIDlet did not start");
            }
            pause(20);
        }
        display = (GameDisplay) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * A first start taken through English, sound on and the splash.
     */
    static void toMainMenu() {
        toMainMenu("memory");
    }

    static void toMainMenu(String recordStore) {
        boot(recordStore);
        await(0);
        key(FIRE);
        await(1);
        ok();
        await(3);
        key(FIRE);
        await(4);
    }

    static void key(int keyCode) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        settle();
    }

    static void keys(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    static void ok() {
        display.commandAction(new Command("", Command.OK, 0), display);
        settle();
    }

    static void cancel() {
        display.commandAction(new Command("", Command.CANCEL, 0), display);
        settle();
    }

    /**
     * Waits until the frame loop has handed the last press to the screen.
     */
    private static void settle() {
        for (int n = 0; GameDisplay.running && ((Vector) field(display, "presses")).size() > 0 && n < 100; n++) {
            pause(20);
        }
        pause(100);
    }

    static int screen() {
        return ((Integer) field(DownhillMain.instance, "currentScreen")).intValue();
    }

    static SpriteRenderer shown() {
        return (SpriteRenderer) field(display, "screen");
    }

    /**
     * Waits until DownhillMain shows screen n and that screen takes keys. Only screen 5 is a race:
     * a race resumed from a menu keeps the menu's number.
     */
    static void await(int n) {
        long end = System.currentTimeMillis() + 20000;
        while (screen() != n || ((Boolean) field(DownhillMain.instance, "switching")).booleanValue() || !ready(shown())
                || (n != 5 && shown() instanceof TrackScreen)) {
            if (System.currentTimeMillis() > end) {
                fail("screen " + n + " not reached, still on " + screen());
            }
            pause(20);
        }
    }

    /**
     * Waits until the frame loop runs this screen, whatever screen number DownhillMain keeps.
     */
    static void awaitShown(SpriteRenderer screen) {
        for (int n = 0; shown() != screen; n++) {
            if (n > 1000) {
                fail("screen not shown");
            }
            pause(20);
        }
    }

    private static boolean ready(SpriteRenderer screen) {
        if (screen instanceof OptionMenu) {
            return ((OptionMenu) screen).phase == 1;
        } else if (screen instanceof IntroScreen) {
            return ((IntroScreen) screen).phase == 1;
        } else if (screen instanceof MenuPanel) {
            return ((MenuPanel) screen).state == 1;
        } else if (screen instanceof SplashScreen) {
            return !((SplashScreen) screen).playing;
        }
        return screen != null;
    }

    /**
     * Stops the frame loop, so that the race on screen can be stepped here.
     */
    static TrackScreen holdRace() {
        GameDisplay.running = false;
        pause(150);
        return (TrackScreen) shown();
    }

    static void resumeLoop() {
        display.attach(Display.getDisplay(DownhillMain.instance));
    }

    /**
     * One 50 ms frame with these key bits held: update, then paint, as the frame loop does it.
     */
    static void frame(TrackScreen track, int keyBits) {
        track.keyStates = keyBits;
        track.deltaTime = 50;
        track.currentTime += 50;
        track.update();
        track.paint(graphics);
    }

    static void frames(TrackScreen track, int keyBits, int count) {
        for (int i = 0; i < count; i++) {
            frame(track, keyBits);
        }
    }

    static int state(TrackScreen track) {
        return ((Integer) field(track, "state")).intValue();
    }

    /**
     * Rides to the end of the race, holding the key that turns the rider to the side of the next
     * gate and, when the rider is slow, the brake key that pushes on; then waits out the 2 s
     * before the results take keys.
     */
    static void ride(TrackScreen track, int leftBit, int rightBit, int brakeBit) {
        int[] points = track.pathPoints;
        for (int n = 0; state(track) != 3; n++) {
            if (n > 40000) {
                fail("the race did not end");
            }
            int bits = 0;
            for (int i = track.distance / 20; i < points.length && i < track.distance / 20 + 30; i++) {
                if ((points[i] & 0x50000) != 0) {
                    bits = rightBit;
                    break;
                } else if ((points[i] & 0xa0000) != 0) {
                    bits = leftBit;
                    break;
                }
            }
            if (track.rider.speed < 20L << 16) {
                bits |= brakeBit;
            }
            frame(track, bits);
        }
        frames(track, 0, 45);
    }

    static Object field(Object owner, String name) {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
