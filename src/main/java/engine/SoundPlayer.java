package engine;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import platform.AppContext;

/**
 * Music, sounds and vibration. Loaded sounds are kept by id; every player follows one volume
 * level, 0 to 5.
 */
public class SoundPlayer {

    private static final Vector players = new Vector();
    private static int level = 3;

    /**
     * Starts a new set of sounds: any sound loaded before is stopped and dropped.
     */
    public SoundPlayer() {
        stopAll();
        players.removeAllElements();
    }

    /**
     * Loads a sound resource, type 4 MIDI or 0 WAV, and returns its id, or -1 where the device
     * cannot play it.
     */
    public static int load(String file, int type) {
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(file);
            Player player = Manager.createPlayer(in, type == 4 ? "audio/midi" : "audio/x-wav");
            player.realize();
            player.prefetch();
            players.addElement(player);
            setVolume(player);
            return players.size() - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Plays a loaded sound from its start, loops times (-1 without end). Unknown ids play nothing.
     */
    public static void play(int id, int loops) {
        if (id < 0 || id >= players.size()) {
            return;
        }
        Player player = (Player) players.elementAt(id);
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stopAll() {
        for (int i = 0; i < players.size(); i++) {
            try {
                ((Player) players.elementAt(i)).stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the volume of every player to level, 0 to 5, and returns it.
     */
    public static int setLevel(int newLevel) {
        level = newLevel;
        for (int i = 0; i < players.size(); i++) {
            setVolume((Player) players.elementAt(i));
        }
        return level;
    }

    private static void setVolume(Player player) {
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(level * 20);
        }
    }

    public static void vibrate(int ms) {
        if (AppContext.midlet != null) {
            Display.getDisplay(AppContext.midlet).vibrate(ms);
        }
    }
}
