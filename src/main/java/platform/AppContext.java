package platform;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import downhill.DownhillMain;

/**
 * Holds the running MIDlet and its life cycle: the host's start goes through resume(), and
 * release() ends the MIDlet.
 */
public final class AppContext {

    /**
     * Set by the DownhillMain constructor; null once the MIDlet has ended.
     */
    public static MIDlet midlet;
    public static final AppContext lifecycle = new AppContext();

    private AppContext() {
    }

    /**
     * Starts the game, or brings it back after a pause.
     */
    public void resume() {
        try {
            ((DownhillMain) midlet).launch();
        } catch (MIDletStateChangeException e) {
            // launch never refuses a start; the host would retry it later.
        }
    }

    /**
     * Tells the host that the MIDlet has ended. Only the first call after a start does so.
     */
    public static void release() {
        if (midlet != null) {
            MIDlet ended = midlet;
            midlet = null;
            ended.notifyDestroyed();
        }
    }
}
