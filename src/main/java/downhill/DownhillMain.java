/*
 * Runs a downhill skiing game as a MIDlet: it starts up, loads a saved profile from a record
 * store, and then moves between numbered screens. showScreen builds screens 0, 1 and 3 itself and
 * hands every other number to run() on a new thread, while handleCommand reads the current
 * screen's item, key mask and pressed flag to choose the next screen. The settings, trophies, best
 * times and per-run records live in static fields. Race screens read them, and saveProgress and
 * loadProgress write and read them in one fixed order. Static helpers format and draw race times
 * and wrap SoundPlayer.
 */
package downhill;

import engine.GameDisplay;
import engine.SoundPlayer;
import engine.SpriteRenderer;
import platform.AppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that showScreen can start run() on a new thread; the instance is also the
 * listener or owner of every menu and text screen it builds.
 */
public class DownhillMain extends MIDlet implements Runnable {

    /**
     * Selected course type: 0 to 4 from the course panel, or -1 for a course seeded from the
     * clock. run() switches on it to pick the target and split times.
     */
    public static int courseType = 0;
    /**
     * Seed passed to the generated TrackScreen. Screen 25 derives it from the run and course type,
     * and the extra training entry takes it from System.currentTimeMillis().
     */
    private long seed;
    /**
     * Run picked in screen 25. run() multiplies it by the block size of the records arrays, so
     * only 0 to 4 index inside them.
     */
    private int selectedRun;
    /**
     * Holds one entry per course type 0 to 4. Reset sets every entry to 4. A value below 4 puts a
     * course into the training menu, and screen 30 checks the first four entries.
     */
    public static int[] trophies = new int[5];
    /**
     * Entries 0 to 2 are constants set in initGame and are never saved. Entries from 3 on are
     * stored in the profile: entry 3 is the target time and 4 to 7 are split times. The next three
     * arrays follow the same layout with fewer splits.
     */
    public static long[] downTimes = new long[8];
    public static long[] superTimes = new long[7];
    public static long[] giantTimes = new long[6];
    public static long[] slalomTimes = new long[5];
    /**
     * Entries 0 to 2 come from initGame; only entry 3 is saved and reset.
     */
    public static int[] funScores = new int[4];
    /**
     * Holds blocks of five longs per run: a target time followed by four split times, so 25
     * entries cover runs 0 to 4. The next three arrays use blocks of four, three and two.
     */
    public static long[] downRecords = new long[25];
    public static long[] superRecords = new long[20];
    public static long[] giantRecords = new long[15];
    public static long[] slalomRecords = new long[10];
    /**
     * Holds the index returned by addItem for each course entry of the training menu, or -1 when
     * that course is left out, so that no item can match it.
     */
    private int downCourseCmd;
    private int superCourseCmd;
    private int giantCourseCmd;
    private int slalomCourseCmd;
    private int randomCourseCmd;
    /**
     * Sound id from loadSound. It is -1 until the title music is loaded, and screen 7 loads it on
     * demand.
     */
    public static int titleMusicId = -1;
    /**
     * Set by initGame to the running MIDlet.
     */
    public static DownhillMain instance;
    private GameDisplay display;
    /**
     * Set at the start of showScreen and cleared once the new screen is in place, at the end of
     * either showScreen or run(). While it is set, handleCommand and showScreen return at once.
     */
    private boolean switching;
    /**
     * Screen whose input handleCommand interprets; nextScreen is the one run() builds next.
     */
    private int currentScreen;
    private int nextScreen;
    /**
     * Index into the language tables of GameDisplay. resetProgress sets it to -1, which makes
     * initGame offer the language menu.
     */
    private static int selectedLanguage;
    public static boolean soundOn;
    /**
     * Level that the options screens keep between 0 and 5.
     */
    public static int volume = 3;
    public static boolean vibrationEnabled;
    /**
     * Target time in milliseconds for the current race. 300000 is five minutes, the same value
     * run() uses for the generated course.
     */
    public static long targetTime = 300000L;
    /**
     * Scheme index given to TrackScreen.setInputMasks and saved in the profile.
     */
    private static int controlScheme = 0;
    /**
     * Split times for the current race; run() sizes the array per course type.
     */
    public static long[] splitTimes = new long[4];
    /**
     * Indexes returned by addItem for the entries of the menu being shown. The main, pause and
     * race-again menus reassign several of them, so they refer to whichever of those menus was
     * built last.
     */
    private int optionsCmd;
    private int helpCmd;
    private int aboutCmd;
    private int exitCmd;
    private int controlsCmd;
    private int languageCmd;
    private int resetCmd;
    private int restartCmd;
    private int continueCmd;
    private int selectedItem;
    private int vibrationToggleCmd;
    private int soundToggleCmd;
    private int volumeCmd;
    /**
     * Screen that showScreen uses in place of a request for screen 22.
     */
    private int returnScreen;
    /**
     * Entry that is highlighted again when the course panel, run panel or training menu is
     * rebuilt.
     */
    private int selectedCourseIndex;
    /**
     * Track being raced. It is kept while pause and option screens cover it, so it can be shown
     * again without being rebuilt. It is null when no race is running.
     */
    private SpriteRenderer activeScreen;
    /**
     * Localised strings from GameDisplay.loadTexts for selectedLanguage.
     */
    public static String[] texts;
    /**
     * Level name handed to TrackScreen for course types 0 to 4.
     */
    private String courseName;
    /**
     * Lets launch() run initGame only on its first call.
     */
    private boolean initialized;

    /**
     * Resets the session fields, creates the display, loads the profile and opens the first
     * screen. loadProgress must run before the language check, because it sets selectedLanguage
     * and so decides whether the language menu or the sound question comes first.
     */
    public void initGame() {
        seed = 0L;
        selectedRun = -1;
        downCourseCmd = -1;
        superCourseCmd = -1;
        giantCourseCmd = -1;
        slalomCourseCmd = -1;
        randomCourseCmd = -1;
        switching = false;
        selectedItem = 0;
        vibrationToggleCmd = -1;
        soundToggleCmd = -1;
        volumeCmd = -1;
        activeScreen = null;
        courseName = "level";
        instance = this;
        display = new GameDisplay();
        display.init();
        // On a first start this writes a default profile and leaves selectedLanguage at -1.
        loadProgress();
        new SoundPlayer();
        // With a single language the menu is skipped and language 0 is used. texts must be loaded
        // before screen 1, because that screen reads texts[5].
        if (selectedLanguage == -1) {
            if (GameDisplay.languageLabels.length > 1) {
                showScreen(0);
            } else {
                selectedLanguage = 0;
                texts = display.loadTexts(selectedLanguage);
                showScreen(1);
            }
        } else {
            texts = display.loadTexts(selectedLanguage);
            showScreen(1);
        }
        // These fixed entries are set after loadProgress because the profile covers only entries
        // from index 3 on.
        downTimes[0] = 123049;
        downTimes[1] = 142819;
        downTimes[2] = 161429;
        superTimes[0] = 92489;
        superTimes[1] = 109379;
        superTimes[2] = 127919;
        giantTimes[0] = 87789;
        giantTimes[1] = 112119;
        giantTimes[2] = 183669;
        slalomTimes[0] = 99239;
        slalomTimes[1] = 131089;
        slalomTimes[2] = 165999;
        funScores[0] = 0;
        funScores[1] = 2;
        funScores[2] = 5;
    }

    //----------------------  MIDlet Methods  --------------------------------------
    public void launch() throws MIDletStateChangeException {
        // launch may be called more than once; initialisation happens once, but the display is
        // attached on every call.
        if (!initialized) {
            initialized = true;
            initGame();
        }
        if (instance == null) {
            new DownhillMain();
        }
        display.attach(Display.getDisplay(this));
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The profile is saved before sound and the display loop stop, so settings changed on the
        // way out are kept.
        saveProgress();
        stopMusic();
        GameDisplay.running = false;
        AppContext.release();
        AppContext.release();
    }

    //--------------------  Command Handling  --------------------------------------
    public final void handleCommand(final int item, final int keys, final boolean pressed) {
        // Input that arrives while a screen is being built is dropped.
        if (switching) {
            return;
        }
        switch (currentScreen) {
            case 0:
                if (pressed) {
                    // Either bit of 0x2100 confirms the language. A change of highlight only
                    // relabels the OK command in the highlighted language.
                    if ((keys & 0x2100) != 0) {
                        selectedLanguage = item;
                        texts = display.loadTexts(selectedLanguage);
                        saveProgress();
                        showScreen(1);
                    }
                } else {
                    display.addCommand(new Command(GameDisplay.okLabels[item], Command.OK, 0));
                }
                break;
            case 1:
                if (pressed) {
                    // Bit 0x2000 turns sound on and bit 0x4000 turns it off. Any other confirmed
                    // key keeps the current soundOn and still moves on to the splash.
                    if ((keys & 0x2000) != 0) {
                        soundOn = true;
                    } else if ((keys & 0x4000) != 0) {
                        soundOn = false;
                    }
                    showScreen(3);
                }
                break;
            // Any input on the splash screen goes on to the main menu.
            case 3:
                showScreen(4);
                break;
            case 4:
                // Stored on every call, so the main menu is rebuilt with the same entry
                // highlighted.
                selectedItem = item;
                if (pressed && ((keys & 0x100) != 0 || (keys & 0x2000) != 0)) {
                    if (item == 0) {
                        selectedCourseIndex = 0;
                        showScreen(24);
                    } else if (item == 1) {
                        // Training opens only while some course has a trophies value below 4;
                        // otherwise screen 29 is shown. Right after a reset every value is 4.
                        boolean somethingOpen = false;
                        for (int i = 0; i < trophies.length; i++) {
                            if (trophies[i] < 4) {
                                somethingOpen = true;
                                break;
                            }
                        }

                        if (somethingOpen) {
                            selectedCourseIndex = 0;
                            showScreen(28);
                        } else {
                            showScreen(29);
                        }
                    } else if (item == optionsCmd) {
                        showScreen(7);
                    } else if (item == helpCmd) {
                        showScreen(31);
                    } else if (item == aboutCmd) {
                        showScreen(9);
                    } else if (item == exitCmd) {
                        showScreen(10);
                    }
                }
                break;
            case 5:
                break;
            case 7:
                if (pressed) {
                    // Bit 0x4000 saves and leaves the options; other confirmed keys act on the
                    // highlighted item.
                    if ((keys & 0x4000) != 0) {
                        saveProgress();
                        showScreen(4);
                    } else if (item == resetCmd) {
                        showScreen(12);
                    } else if (item == controlsCmd) {
                        showScreen(19);
                    } else if (item == languageCmd) {
                        showScreen(11);
                    } else if (item == vibrationToggleCmd) {
                        // run() builds the checkbox state from vibrationEnabled.
                        vibrationEnabled = !vibrationEnabled;
                    } else if (item == soundToggleCmd) {
                        // Turning sound on loads the title music if it is not loaded yet and
                        // starts it; turning it off stops all sound.
                        soundOn = !soundOn;
                        if (soundOn) {
                            if (titleMusicId < 0) {
                                titleMusicId = loadSound("/title.mid", 4);
                            }
                            playSound(titleMusicId, 1);
                        } else {
                            stopMusic();
                        }
                    }
                } else if (item == volumeCmd) {
                    volume = setVolume(keys);
                    stopMusic();
                    playSound(titleMusicId, 1);
                }
                break;
            case 8:
                if (pressed) {
                    showScreen(31);
                }
                break;
            case 9:
                // Any confirmed key, or bit 0x100, closes the about screen.
                if (pressed || (keys & 0x100) != 0) {
                    showScreen(4);
                }
                break;
            case 10:
                if (pressed) {
                    // Yes ends the app through destroyApp, which saves the profile first. The
                    // return skips all further handling.
                    if ((keys & 0x2000) != 0) {
                        try {
                            destroyApp(false);
                        } catch (final MIDletStateChangeException e) {
                        }
                        return;
                    } else if ((keys & 0x4000) != 0) {
                        showScreen(4);
                    }
                }
                break;
            case 11:
                if (pressed) {
                    // In this language list only a confirming key applies the highlighted
                    // language, but any confirmed key returns to the options.
                    if ((keys & 0x2000) != 0 || (keys & 0x100) != 0) {
                        selectedLanguage = item;
                        texts = display.loadTexts(item);
                    }
                    showScreen(7);
                } else {
                    display.addCommand(new Command(GameDisplay.okLabels[item], Command.OK, 0));
                }
                break;
            case 12:
                if (pressed) {
                    if ((keys & 0x2000) != 0) {
                        // Only yes clears the profile; either answer goes back to the options.
                        resetProgress();
                    }
                    showScreen(7);
                }
                break;
            case 13:
                selectedItem = item;
                if (pressed) {
                    if ((keys & 0x100) != 0 || (keys & 0x2000) != 0) {
                        // Continue shows the existing track again without rebuilding it. The
                        // 0x4000 branch below does the same.
                        if (item == continueCmd) {
                            display.clearCommands();
                            display.setScreen(activeScreen);
                        } else if (item == optionsCmd) {
                            showScreen(14);
                        } else if (item == helpCmd) {
                            showScreen(35);
                        } else if (item == exitCmd) {
                            showScreen(16);
                        } else if (item == restartCmd) {
                            showScreen(23);
                        }
                    } else if ((keys & 0x4000) != 0) {
                        display.clearCommands();
                        display.setScreen(activeScreen);
                    }
                }
                break;
            case 14:
                // Options opened from the pause menu. Unlike screen 7, the sound toggle here
                // changes only the flag and leaves any playing music alone, and the volume also
                // moves with key bits 4 and 0x20.
                if (pressed) {
                    if ((keys & 0x4000) != 0) {
                        saveProgress();
                        showScreen(13);
                    } else if (item == controlsCmd) {
                        showScreen(20);
                    } else if (item == languageCmd) {
                        showScreen(15);
                    } else if (item == vibrationToggleCmd) {
                        vibrationEnabled = !vibrationEnabled;
                    } else if (item == soundToggleCmd) {
                        soundOn = !soundOn;
                    } else if (item == volumeCmd) {
                        if ((keys & 4) != 0) {
                            // The volume is kept within 0 to 5.
                            volume--;
                            if (volume < 0) {
                                volume = 0;
                            }
                        } else if ((keys & 0x20) != 0) {
                            volume++;
                            if (volume > 5) {
                                volume = 5;
                            }
                        }
                    }
                } else if (item == volumeCmd) {
                    volume = setVolume(keys);
                }
                break;
            case 15:
                if (pressed) {
                    if ((keys & 0x2000) != 0 || (keys & 0x100) != 0) {
                        selectedLanguage = item;
                        texts = display.loadTexts(item);
                    }
                    showScreen(14);
                } else {
                    display.addCommand(new Command(GameDisplay.okLabels[item], Command.OK, 0));
                }
                break;
            case 16:
                if (pressed) {
                    // Leaving the race drops the track and moves the main menu highlight back to
                    // its first entry.
                    if ((keys & 0x2000) != 0) {
                        selectedItem = 0;
                        activeScreen = null;
                        showScreen(4);
                    } else if ((keys & 0x4000) != 0) {
                        showScreen(13);
                    }
                }
                break;
            case 17:
                if (pressed) {
                    showScreen(35);
                }
                break;
            case 19:
                if (pressed) {
                    // The chosen scheme is saved. Screen 20 also passes it to the running track,
                    // so activeScreen must be a TrackScreen there.
                    controlScheme = item;
                    saveProgress();
                    showScreen(7);
                }
                break;
            case 20:
                if (pressed) {
                    controlScheme = item;
                    ((TrackScreen) activeScreen).setInputMasks(controlScheme);
                    saveProgress();
                    showScreen(14);
                }
                break;
            case 22:
                if (pressed) {
                    // Restart resets the track in place, and exit drops it and goes to the main
                    // menu. Bit 0x4000 is checked separately and shows the track as it is.
                    if ((keys & 0x2100) != 0) {
                        if (item == restartCmd) {
                            ((TrackScreen) activeScreen).reset();
                            display.clearCommands();
                            display.setScreen(activeScreen);
                        } else if (item == exitCmd) {
                            activeScreen = null;
                            showScreen(4);
                        }
                    }
                    if ((keys & 0x4000) != 0) {
                        display.clearCommands();
                        display.setScreen(activeScreen);
                    }
                }
                break;
            case 23:
                if (pressed) {
                    // Yes resets and shows the track; any other confirmed key returns to the pause
                    // menu.
                    if ((keys & 0x2000) != 0) {
                        ((TrackScreen) activeScreen).reset();
                        display.clearCommands();
                        display.setScreen(activeScreen);
                    } else {
                        showScreen(13);
                    }
                }
                break;
            case 24:
                if (pressed) {
                    if ((keys & 0x2100) != 0) {
                        // courseType follows the item index, and courseName is the level name
                        // TrackScreen is built from. returnScreen records 24, so a later request
                        // for screen 22 leads back to this panel.
                        courseType = item;
                        switch (courseType) {
                            case 0:
                                courseName = "down";
                                break;
                            case 1:
                                courseName = "super";
                                break;
                            case 2:
                                courseName = "giant";
                                break;
                            case 3:
                                courseName = "slalom";
                                break;
                            case 4:
                                courseName = "fun";
                                break;
                            default:
                                break;
                        }
                        returnScreen = currentScreen;
                        selectedCourseIndex = item;
                        showScreen(5);
                    } else {
                        showScreen(4);
                    }
                }
                break;
            case 25:
                if (pressed) {
                    if ((keys & 0x2100) != 0) {
                        // Example: run 2 of course type 1 gives seed 2 × 1 × 25214903917 =
                        // 50429807834. With run 0 or course type 0 the product, and so the seed,
                        // is 0.
                        seed = item * courseType * 25214903917L;
                        selectedRun = item;
                        // A later request for screen 22 returns to this run panel.
                        returnScreen = 25;
                        selectedCourseIndex = item;
                        showScreen(26);
                    }
                    if ((keys & 0x4000) != 0) {
                        selectedCourseIndex = 0;
                        showScreen(28);
                    }
                }
                break;
            case 28:
                if (pressed) {
                    if ((keys & 0x2100) != 0) {
                        // The extra entry uses course type -1 and a clock seed. returnScreen is
                        // read only when screen 22 is requested, so setting it after
                        // showScreen(26) still applies to that later request and opens the
                        // race-again menu.
                        if (item == randomCourseCmd) {
                            courseType = -1;
                            seed = System.currentTimeMillis();
                            showScreen(26);
                            returnScreen = 22;
                            selectedCourseIndex = item;
                        } else {
                            // The item is matched against the stored entry indexes because leaving
                            // courses out shifts the positions. If nothing matches, courseType
                            // keeps its previous value.
                            if (downCourseCmd == item) {
                                courseType = 0;
                            } else if (superCourseCmd == item) {
                                courseType = 1;
                            } else if (giantCourseCmd == item) {
                                courseType = 2;
                            } else if (slalomCourseCmd == item) {
                                courseType = 3;
                            }
                            selectedCourseIndex = 0;
                            showScreen(25);
                        }
                    } else if ((keys & 0x4000) != 0) {
                        showScreen(4);
                    }
                }
                break;
            case 29:
                // A confirmed key or bit 0x100 returns to the main menu.
                if (pressed || (keys & 0x100) != 0) {
                    showScreen(4);
                }
                break;
            case 30:
                if (pressed || (keys & 0x100) != 0) {
                    // Medal news returns to the course panel and releases the finished track.
                    activeScreen = null;
                    showScreen(24);
                }
                break;
            case 31:
                if (pressed) {
                    if ((keys & 0x4000) != 0) {
                        showScreen(4);
                    } else if ((keys & 0x2100) != 0) {
                        // Item 0 opens screen 8, item 1 opens screen 33 and item 2 opens screen
                        // 32; all three come back here.
                        if (item == 0) {
                            showScreen(8);
                        } else if (item == 1) {
                            showScreen(33);
                        } else if (item == 2) {
                            showScreen(32);
                        }
                    }
                }
                break;
            case 32:
            case 33:
                if (pressed || (keys & 0x100) != 0) {
                    showScreen(31);
                }
                break;
            case 34:
                if (pressed || (keys & 0x100) != 0) {
                    showScreen(35);
                }
                break;
            case 35:
                // Help opened from the pause menu. It has two entries, and 0x4000 returns to the
                // pause menu.
                if (pressed) {
                    if ((keys & 0x4000) != 0) {
                        showScreen(13);
                    } else if ((keys & 0x2100) != 0) {
                        if (item == 0) {
                            showScreen(17);
                        } else if (item == 1) {
                            showScreen(34);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the screen for nextScreen on the thread started by showScreen, puts it on the display
     * and then records it as currentScreen. Clearing switching last means input is accepted only
     * after the new screen is in place.
     */
    public final void run() {
        SpriteRenderer screen = null;
        switch (nextScreen) {
            case 4:
                // Entering the main menu ends any race in progress.
                activeScreen = null;
                OptionMenu mainMenu = new OptionMenu(true, false);
                try {
                    // If header.png cannot be loaded, the menu is shown without a banner.
                    mainMenu.banner = new Sprite(Image.createImage("/header.png"));
                } catch (final Exception e) {
                }

                // The first two entries are items 0 and 1, which handleCommand tests by number.
                // The later entries are matched through the stored indexes.
                mainMenu.addItem(texts[53], 0, 0);
                mainMenu.addItem(texts[54], 0, 0);
                optionsCmd = mainMenu.addItem(texts[12], 0, 0);
                helpCmd = mainMenu.addItem(texts[13], 0, 0);
                aboutCmd = mainMenu.addItem(texts[14], 0, 0);
                exitCmd = mainMenu.addItem(texts[15], 0, 0);
                mainMenu.selected = selectedItem;
                display.addCommand(new Command(GameDisplay.okLabels[selectedLanguage], Command.OK, 0));
                mainMenu.listener = this;
                screen = mainMenu;
                break;

            case 5:
                stopMusic();
                // Target and split times come from the saved entries at index 3 and above. Course
                // types 0 to 3 get 4, 3, 2 or 1 splits, and the fun course gets a single zero
                // split and target 0.
                switch (courseType) {
                    case 0:
                        splitTimes = new long[]{downTimes[4], downTimes[5], downTimes[6], downTimes[7]};
                        targetTime = downTimes[3];
                        break;
                    case 1:
                        splitTimes = new long[]{superTimes[4], superTimes[5], superTimes[6]};
                        targetTime = superTimes[3];
                        break;
                    case 2:
                        splitTimes = new long[]{giantTimes[4], giantTimes[5]};
                        targetTime = giantTimes[3];
                        break;
                    case 3:
                        splitTimes = new long[]{slalomTimes[4]};
                        targetTime = slalomTimes[3];
                        break;
                    case 4:
                        splitTimes = new long[]{0};
                        targetTime = 0;
                        break;
                    default:
                        break;
                }
                // Kept in activeScreen so the pause screens can return to it.
                final TrackScreen track = new TrackScreen(courseName, courseType);
                track.setInputMasks(controlScheme);
                screen = track;
                activeScreen = track;
                break;
            case 7:
            case 14:
                final OptionMenu optionsMenu = new OptionMenu(true, true);
                // selectedLanguage is -1 after resetProgress, so it is raised to 0 before it indexes
                // languageLabels and okLabels.
                if (selectedLanguage < 0) {
                    selectedLanguage = 0;
                }
                // The language entry appears only when there is more than one language; otherwise
                // languageCmd -1 matches no item.
                if (GameDisplay.languageLabels.length != 1) {
                    languageCmd = optionsMenu.addItem(GameDisplay.languageLabels[selectedLanguage], 0, 0);
                } else {
                    languageCmd = -1;
                }
                // Type 1 items carry a 0 or 1 check value, and the type 2 item carries the volume
                // level.
                vibrationToggleCmd = optionsMenu.addItem(texts[20], 1, vibrationEnabled ? 1 : 0);
                soundToggleCmd = optionsMenu.addItem(texts[21], 1, soundOn ? 1 : 0);
                volumeCmd = optionsMenu.addItem(texts[22], 2, volume);
                controlsCmd = optionsMenu.addItem(texts[25], 0, 0);
                // The reset entry exists only in the main options; from the pause menu resetCmd is
                // -1.
                if (nextScreen != 14) {
                    resetCmd = optionsMenu.addItem(texts[23], 0, 0);
                } else {
                    resetCmd = -1;
                }
                display.addCommand(new Command(GameDisplay.okLabels[selectedLanguage], Command.OK, 0));
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                optionsMenu.listener = this;
                screen = optionsMenu;
                break;
            case 8:
            case 17:
                final IntroScreen howToPlay = new IntroScreen(true);
                howToPlay.setText(texts[32], Graphics.TOP | Graphics.HCENTER);
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                howToPlay.game = this;
                screen = howToPlay;
                break;
            case 9:
                final IntroScreen about = new IntroScreen(true);
                // The ¬ characters split this text into lines, as they do in the medal news built
                // for screen 30.
                about.setText(new StringBuffer().append("Alpine Challenge\u00acV 1.0.1\u00ac\u00ac").append(texts[33])
                        .toString(), Graphics.TOP | Graphics.HCENTER);
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                about.game = this;
                screen = about;
                break;
            case 10:
                final IntroScreen quitQuestion = new IntroScreen(true);
                quitQuestion.setText(texts[7], Graphics.TOP | Graphics.HCENTER);
                display.addCommand(new Command(texts[0], Command.OK, 0));
                display.addCommand(new Command(texts[1], Command.CANCEL, 0));
                quitQuestion.game = this;
                screen = quitQuestion;
                break;
            case 11:
            case 15:
                final OptionMenu langMenu = new OptionMenu(true, true);
                try {
                    langMenu.itemIcon = new Sprite(Image.createImage("/flags.png"), 16, 10);
                } catch (final Exception e) {
                }
                for (int i = 0; i < GameDisplay.languageNames.length; i++) {
                    // The current language is marked before the -1 check below, so after a reset
                    // no entry is marked.
                    langMenu.addItem(GameDisplay.languageNames[i], 0, i == selectedLanguage ? 1 : 0);
                }
                if (selectedLanguage < 0) {
                    selectedLanguage = 0;
                }
                langMenu.selected = selectedLanguage;
                // As on screen 0, the OK label is in the highlighted language.
                display.addCommand(new Command(GameDisplay.okLabels[langMenu.selected], Command.OK, 0));
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                langMenu.listener = this;
                screen = langMenu;
                break;
            case 12:
                final IntroScreen resetQuestion = new IntroScreen(true);
                resetQuestion.setText(texts[24], Graphics.TOP | Graphics.HCENTER);
                display.addCommand(new Command(texts[0], Command.OK, 0));
                display.addCommand(new Command(texts[1], Command.CANCEL, 0));
                resetQuestion.game = this;
                screen = resetQuestion;
                break;
            case 13:
                final OptionMenu pauseMenu = new OptionMenu(true, true);
                continueCmd = pauseMenu.addItem(texts[35], 0, 0);
                optionsCmd = pauseMenu.addItem(texts[12], 0, 0);
                helpCmd = pauseMenu.addItem(texts[13], 0, 0);
                restartCmd = pauseMenu.addItem(texts[34], 0, 0);
                exitCmd = pauseMenu.addItem(texts[41], 0, 0);
                pauseMenu.selected = 0;
                display.addCommand(new Command(GameDisplay.okLabels[selectedLanguage], Command.OK, 0));
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));

                pauseMenu.listener = this;
                screen = pauseMenu;
                break;
            case 16:
                final IntroScreen leaveQuestion = new IntroScreen(true);
                leaveQuestion.setText(texts[6], Graphics.TOP | Graphics.HCENTER);
                display.addCommand(new Command(texts[0], Command.OK, 0));
                display.addCommand(new Command(texts[1], Command.CANCEL, 0));
                leaveQuestion.game = this;
                screen = leaveQuestion;
                break;
            case 19:
            case 20:
                // MenuPanel gets 0 here, 1 for the course panel and 2 for the run panel, together
                // with the entry to select first.
                final MenuPanel controlsPanel = new MenuPanel(0, controlScheme);
                controlsPanel.game = this;
                display.addCommand(new Command(GameDisplay.okLabels[selectedLanguage], Command.OK, 0));
                screen = controlsPanel;
                break;
            case 22:
                final OptionMenu raceAgainMenu = new OptionMenu(true, true);
                restartCmd = raceAgainMenu.addItem(texts[34], 0, 0);
                exitCmd = raceAgainMenu.addItem(texts[41], 0, 0);
                display.addCommand(new Command(GameDisplay.okLabels[selectedLanguage], Command.OK, 0));
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                raceAgainMenu.listener = this;
                screen = raceAgainMenu;
                break;
            case 23:
                final IntroScreen restartQuestion = new IntroScreen(true);
                restartQuestion.setText(texts[42], Graphics.TOP | Graphics.HCENTER);
                display.addCommand(new Command(texts[0], Command.OK, 0));
                display.addCommand(new Command(texts[1], Command.CANCEL, 0));
                restartQuestion.game = this;
                screen = restartQuestion;
                break;
            case 24:
                final MenuPanel coursePanel = new MenuPanel(1, selectedCourseIndex);
                coursePanel.game = this;
                display.addCommand(new Command(GameDisplay.okLabels[selectedLanguage], Command.OK, 0));
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                screen = coursePanel;
                break;
            case 25:
                final MenuPanel runPanel = new MenuPanel(2, selectedCourseIndex);
                runPanel.game = this;
                display.addCommand(new Command(GameDisplay.okLabels[selectedLanguage], Command.OK, 0));
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                screen = runPanel;
                break;
            case 26:
                stopMusic();
                switch (courseType) {
                    case 0:
                        // Example: course type 0 and run 2 take targetTime from downRecords[10]
                        // and the splits from downRecords[11] to downRecords[14].
                        targetTime = downRecords[selectedRun * 5];
                        splitTimes = new long[]{
                            downRecords[selectedRun * 5 + 1],
                            downRecords[selectedRun * 5 + 2],
                            downRecords[selectedRun * 5 + 3],
                            downRecords[selectedRun * 5 + 4]
                        };
                        break;
                    case 1:
                        targetTime = superRecords[selectedRun * 4];
                        splitTimes = new long[]{
                            superRecords[selectedRun * 4 + 1],
                            superRecords[selectedRun * 4 + 2],
                            superRecords[selectedRun * 4 + 3]
                        };
                        break;
                    case 2:
                        targetTime = giantRecords[selectedRun * 3];
                        splitTimes = new long[]{
                            giantRecords[selectedRun * 3 + 1],
                            giantRecords[selectedRun * 3 + 2]
                        };
                        break;
                    case 3:
                        targetTime = slalomRecords[selectedRun * 2];
                        splitTimes = new long[]{slalomRecords[selectedRun * 2 + 1]};

                        break;
                    // Reached with courseType -1 from the extra entry in screen 28. It uses fixed
                    // times and does not read selectedRun.
                    default:
                        targetTime = 300000;
                        splitTimes = new long[]{150000};
                        break;
                }
                final TrackScreen generatedTrack = new TrackScreen(courseType, seed, selectedRun);
                generatedTrack.setInputMasks(controlScheme);
                screen = generatedTrack;
                activeScreen = generatedTrack;
                // Switching nextScreen to 5 makes currentScreen 5 below, so input during the race
                // reaches the empty case 5 of handleCommand.
                nextScreen = 5;
                break;
            case 28:
                final OptionMenu trainingMenu = new OptionMenu(true, true);

                boolean allOpen = true;
                // Each course whose trophies value is below 4 gets an entry. A left-out course
                // clears allOpen, so the extra entry needs all four courses listed and trophies[4]
                // below 4.
                if (trophies[0] < 4) {
                    downCourseCmd = trainingMenu.addItem(texts[57], 0, 0);
                } else {
                    downCourseCmd = -1;
                    allOpen = false;
                }
                if (trophies[1] < 4) {
                    superCourseCmd = trainingMenu.addItem(texts[58], 0, 0);
                } else {
                    superCourseCmd = -1;
                    allOpen = false;
                }
                if (trophies[2] < 4) {
                    giantCourseCmd = trainingMenu.addItem(texts[59], 0, 0);
                } else {
                    giantCourseCmd = -1;
                    allOpen = false;
                }
                if (trophies[3] < 4) {
                    slalomCourseCmd = trainingMenu.addItem(texts[56], 0, 0);
                } else {
                    slalomCourseCmd = -1;
                    allOpen = false;
                }
                if (allOpen && trophies[4] < 4) {
                    randomCourseCmd = trainingMenu.addItem(texts[61], 0, 0);
                } else {
                    randomCourseCmd = -1;
                }
                trainingMenu.selected = selectedCourseIndex;
                display.addCommand(new Command(GameDisplay.okLabels[selectedLanguage], Command.OK, 0));
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                trainingMenu.listener = this;
                screen = trainingMenu;
                break;

            case 29:
                final IntroScreen trainingLocked = new IntroScreen(true);
                trainingLocked.setText(texts[69], Graphics.TOP | Graphics.HCENTER);
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                trainingLocked.game = this;
                screen = trainingLocked;
                break;
            case 30:
                final IntroScreen medalNews = new IntroScreen(true);
                // activeScreen must be the finished TrackScreen; its firstMedal, levelId and
                // allMedals choose the messages.
                final TrackScreen finished = (TrackScreen) activeScreen;
                final StringBuffer news = new StringBuffer();
                if (finished.firstMedal) {
                    switch (finished.levelId) {
                        case 0:
                            news.append(texts[64]);
                            break;
                        case 1:
                            news.append(texts[65]);
                            break;
                        case 2:
                            news.append(texts[66]);
                            break;
                        case 3:
                            news.append(texts[63]);
                            break;
                        default:
                            break;
                    }
                }
                boolean allRacesWon = true;
                // allRacesWon stays true only if each of the first four trophies values is below
                // 4; the last entry is not checked.
                for (int i = 0; i < trophies.length - 1; i++) {
                    if (trophies[i] >= 4) {
                        allRacesWon = false;
                    }
                }
                // This message is added only for course types 0 to 3, not for the fun course or
                // the generated course.
                if (allRacesWon && (courseType < 4 && courseType >= 0)) {
                    news.append('¬');
                    news.append('¬');
                    news.append(texts[62]);
                }
                if (finished.allMedals) {
                    news.append('¬');
                    news.append('¬');
                    news.append(texts[67]);
                }
                // firstMedal is cleared once it has been read, so building this screen again for
                // the same track omits that message.
                finished.firstMedal = false;
                display.addCommand(new Command(texts[3], Command.OK, 0));
                medalNews.setText(news.toString(), Graphics.TOP | Graphics.HCENTER);
                medalNews.game = this;
                screen = medalNews;
                break;
            case 31:
            case 35:
                final OptionMenu helpMenu = new OptionMenu(true, true);
                helpMenu.addItem(texts[45], 0, 0);
                helpMenu.addItem(texts[44], 0, 0);
                // The third entry, which handleCommand opens as screen 32, appears only in the
                // help reached from the main menu.
                if (nextScreen != 35) {
                    helpMenu.addItem(texts[53], 0, 0);
                }
                display.addCommand(new Command(GameDisplay.okLabels[selectedLanguage], Command.OK, 0));
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                helpMenu.listener = this;
                screen = helpMenu;
                break;
            case 32:
                final IntroScreen championshipHelp = new IntroScreen(true);
                championshipHelp.setText(texts[55], Graphics.TOP | Graphics.HCENTER);
                championshipHelp.game = this;
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                screen = championshipHelp;
                break;
            case 33:
            case 34:
                final IntroScreen medalsHelp = new IntroScreen(true);
                medalsHelp.setText(texts[46], Graphics.TOP | Graphics.HCENTER);
                medalsHelp.game = this;
                display.addCommand(new Command(texts[2], Command.CANCEL, 0));
                screen = medalsHelp;
                break;
            default:
                break;
        }
        // This runs for every nextScreen; a number with no case sets a null screen.
        display.setScreen(screen);
        currentScreen = nextScreen;
        // The previous screen objects are now unreachable, so a collection is requested before
        // input is accepted again.
        System.gc();
        switching = false;
    }

    /**
     * Starts a screen change. Screens 0, 1 and 3 are built here directly, and every other number
     * is passed to run() on a new thread, which finishes the change. A call made while another
     * change is in progress is ignored.
     */
    public final void showScreen(int s) {
        if (switching) {
            return;
        }

        switching = true;
        SpriteRenderer screen;
        nextScreen = s;
        // The previous screen's commands are removed before the new screen adds its own.
        display.clearCommands();
        switch (s) {
            case 0:
                final OptionMenu langMenu = new OptionMenu(true, true);
                try {
                    langMenu.itemIcon = new Sprite(Image.createImage("/flags.png"), 16, 10);
                } catch (final Exception e) {
                }

                // Every entry starts with value 0. The highlight then moves to the language whose
                // locale code matches the device locale, ignoring case. It stays on entry 0 when
                // there is no match or the property is null, and the last match wins if several
                // codes match.
                for (int i = 0; i < GameDisplay.languageNames.length; i++) {
                    langMenu.addItem(GameDisplay.languageNames[i], 0, 0);
                }

                //search for the device language by its locale name
                final String locale = System.getProperty("microedition.locale");
                if (locale != null) {
                    for (int i = 0; i < GameDisplay.localeCodes.length; i++) {
                        if (locale.toLowerCase().equals(GameDisplay.localeCodes[i].toLowerCase())) {
                            langMenu.selected = i;
                        }
                    }
                }
                langMenu.listener = this;
                screen = langMenu;
                // The OK command is labelled in the language highlighted on entry.
                display.addCommand(new Command(GameDisplay.okLabels[langMenu.selected], Command.OK, 0));
                break;
            case 1:
                final IntroScreen soundQuestion = new IntroScreen(true);
                soundQuestion.setText(texts[5], Graphics.TOP | Graphics.HCENTER);
                display.addCommand(new Command(texts[0], Command.OK, 0));
                display.addCommand(new Command(texts[1], Command.CANCEL, 0));
                soundQuestion.game = this;
                screen = soundQuestion;
                break;
            case 3:
                Image splashImg = null;
                SplashScreen splash;
                Image splashImg2 = null;
                Image splashImg3 = null;
                try {
                    // An IOException leaves the images that follow it null. Without 1.png the
                    // splash shows title.png twice with 1700; otherwise it shows three images with
                    // 2000.
                    splashImg = Image.createImage("/title.png");
                    splashImg2 = Image.createImage("/1.png");
                    splashImg3 = Image.createImage("/2.png");
                } catch (final IOException e) {
                }
                // The music is loaded even with sound off so it can be started later; playback
                // starts only when soundOn is set.
                titleMusicId = loadSound("/title.mid", 4);
                setVolume(volume);
                if (soundOn) {
                    playSound(titleMusicId, 1);
                }

                if (splashImg2 == null) {
                    splash = new SplashScreen(new Image[]{splashImg, splashImg}, 1700, 0, texts[8]);
                } else {
                    splash = new SplashScreen(new Image[]{splashImg2, splashImg3, splashImg,}, 2000, 0, texts[8]);
                }
                splash.setOwner(this);
                screen = splash;
                break;

            case 5:
            case 26:
                // A loading text is shown at once, before the track is built on the other thread,
                // and control then falls through into the default case. The text is skipped while
                // texts is null.
                if (texts != null) {
                    final IntroScreen loading = new IntroScreen(false);

                    loading.setText(texts[9], Graphics.TOP | Graphics.HCENTER);
                    display.setScreen(loading);
                }
            default:
                // A request for screen 22 becomes returnScreen. A value of 24 or 25 shows the
                // panel the race was started from and drops the track. A value of 22 shows the
                // race-again menu and keeps the track so it can be restarted.
                if (s == 22) {
                    nextScreen = returnScreen;
                    if (nextScreen != 22) {
                        activeScreen = null;
                    }
                }
                // Going back to the main menu from the leave question or the race-again menu
                // releases the track.
                if ((currentScreen == 16 || currentScreen == 22) && s == 4) {
                    activeScreen = null;
                }
                // the remaining screens are built on a separate thread in run()
                (new Thread(this)).start();
                return;
        }
        // Only screens 0, 1 and 3 reach this point; switching is cleared here because no thread
        // was started.
        display.setScreen(screen);
        currentScreen = s;
        switching = false;
    }

    // the profile is kept in the last record of the "downhill" store
    public static final void saveProgress() {
        // Writes the settings and results in the exact order in which loadProgress reads them, so
        // any change here must be made there too.
        RecordStore rms = null;
        byte[] profile = null;
        DataOutputStream dos = null;
        try {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            dos = new DataOutputStream(bout);
            dos.writeInt(controlScheme);
            dos.writeInt(selectedLanguage);
            dos.writeBoolean(soundOn);
            dos.writeInt(volume);
            dos.writeBoolean(vibrationEnabled);
            //trophies
            for (int i = 0; i < trophies.length; i++) {
                dos.writeInt(trophies[i]);
            }
            //times
            for (int i = 3; i < downTimes.length; i++) {
                dos.writeLong(downTimes[i]);
            }
            for (int i = 3; i < superTimes.length; i++) {
                dos.writeLong(superTimes[i]);
            }
            for (int i = 3; i < giantTimes.length; i++) {
                dos.writeLong(giantTimes[i]);
            }
            for (int i = 3; i < slalomTimes.length; i++) {
                dos.writeLong(slalomTimes[i]);
            }
            for (int i = 3; i < funScores.length; i++) {
                dos.writeInt(funScores[i]);
            }
            //records
            for (int i = 0; i < downRecords.length; i++) {
                dos.writeLong(downRecords[i]);
            }
            for (int i = 0; i < superRecords.length; i++) {
                dos.writeLong(superRecords[i]);
            }
            for (int i = 0; i < giantRecords.length; i++) {
                dos.writeLong(giantRecords[i]);
            }
            for (int i = 0; i < slalomRecords.length; i++) {
                dos.writeLong(slalomRecords[i]);
            }
            profile = bout.toByteArray();
            // The store is opened without creating it, so saving relies on loadProgress having
            // created it; a RecordStoreException is ignored and nothing is stored. The record id
            // written is the record count, the same id loadProgress reads.
            rms = RecordStore.openRecordStore("downhill", false);
            rms.setRecord(rms.getNumRecords(), profile, 0, profile.length);
        } catch (final IOException ie) {
        } catch (final RecordStoreException re) {
        } finally {
            try {
                dos.close();
            } catch (final IOException ie) {
            }

            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (final RecordStoreException ie) {
                }
            }
        }
    }

    /**
     * Restores the defaults: every trophies value becomes 4, every saved time, fun score and
     * record becomes -1, and the language becomes -1. The result is saved at once.
     */
    public static final void resetProgress() {
        controlScheme = 0;
        selectedLanguage = -1;
        soundOn = true;
        volume = 3;
        vibrationEnabled = true;
        for (int i = 0; i < trophies.length; i++) {
            trophies[i] = 4;
        }
        downTimes[3] = -1;
        downTimes[4] = -1;
        downTimes[5] = -1;
        downTimes[6] = -1;
        downTimes[7] = -1;
        superTimes[3] = -1;
        superTimes[4] = -1;
        superTimes[5] = -1;
        superTimes[6] = -1;
        giantTimes[3] = -1;
        giantTimes[4] = -1;
        giantTimes[5] = -1;
        slalomTimes[3] = -1;
        slalomTimes[4] = -1;
        funScores[3] = -1;
        // records
        for (int i = 0; i < downRecords.length; i++) {
            downRecords[i] = -1;
        }
        for (int i = 0; i < superRecords.length; i++) {
            superRecords[i] = -1;
        }
        for (int i = 0; i < giantRecords.length; i++) {
            giantRecords[i] = -1;
        }
        for (int i = 0; i < slalomRecords.length; i++) {
            slalomRecords[i] = -1;
        }
        saveProgress();
    }

    /**
     * Reads the profile field by field in the order saveProgress writes it. For a new store an
     * empty record is added first, so resetProgress has a record to overwrite.
     */
    public static final void loadProgress() {
        RecordStore rms = null;
        byte[] profile = null;
        DataInputStream dis = null;

        try {
            rms = RecordStore.openRecordStore("downhill", true);

            if (rms.getNumRecords() == 0) {
                rms.addRecord(null, 0, 0);
                resetProgress();
            } else {
                // Reads the record whose id equals the record count. A null result leaves every
                // value unchanged.
                profile = rms.getRecord(rms.getNumRecords());

                if (profile != null) {
                    final ByteArrayInputStream bin = new ByteArrayInputStream(profile);
                    dis = new DataInputStream(bin);

                    controlScheme = dis.readInt();
                    selectedLanguage = dis.readInt();
                    soundOn = dis.readBoolean();
                    volume = dis.readInt();
                    vibrationEnabled = dis.readBoolean();
                    //trophies
                    for (int i = 0; i < trophies.length; i++) {
                        trophies[i] = dis.readInt();
                    }
                    //times
                    for (int i = 3; i < downTimes.length; i++) {
                        downTimes[i] = dis.readLong();
                    }
                    for (int i = 3; i < superTimes.length; i++) {
                        superTimes[i] = dis.readLong();
                    }
                    for (int i = 3; i < giantTimes.length; i++) {
                        giantTimes[i] = dis.readLong();
                    }
                    for (int i = 3; i < slalomTimes.length; i++) {
                        slalomTimes[i] = dis.readLong();
                    }
                    for (int i = 3; i < funScores.length; i++) {
                        funScores[i] = dis.readInt();
                    }
                    //records
                    for (int i = 0; i < downRecords.length; i++) {
                        downRecords[i] = dis.readLong();
                    }
                    for (int i = 0; i < superRecords.length; i++) {
                        superRecords[i] = dis.readLong();
                    }
                    for (int i = 0; i < giantRecords.length; i++) {
                        giantRecords[i] = dis.readLong();
                    }
                    for (int i = 0; i < slalomRecords.length; i++) {
                        slalomRecords[i] = dis.readLong();
                    }
                }
            }
        } catch (final IOException e) {
            // A profile that ends early raises an IOException, and resetProgress then replaces it
            // with the defaults.
            resetProgress();
        } catch (final RecordStoreException e) {
            resetProgress();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (final IOException e) {
                }
            }

            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (final RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Splits milliseconds into optional minutes, seconds and hundredths, and pads the seconds and
     * hundredths to two digits. Example: 123049 with minutes gives 2 minutes, remainder 3049, 3
     * seconds and 4 hundredths, so "2:03.04". Without minutes it gives "123.04".
     */
    public static final String formatTime(long time, boolean withMinutes) {
        long millis = time;
        long minutes = 0;
        if (withMinutes) {
            minutes = millis / 60000;
            millis = time - (minutes * 1000 * 60);
        }

        final long secs = millis / 1000;
        millis -= secs * 1000;
        final long partialSecs = millis / 10;
        final StringBuffer sb = new StringBuffer();
        if (withMinutes) {
            sb.append(minutes);
            sb.append(':');
        }

        if (secs < 10) {
            sb.append(0);
        }
        sb.append(secs);
        sb.append('.');

        if (partialSecs < 10) {
            sb.append(0);
        }
        sb.append(partialSecs);

        return sb.toString();
    }

    /**
     * Source rectangles on SpriteRenderer.sheet are 10 pixels high. They are 7 wide, except 5 for
     * digit 1 and 8 for digit 4.
     */
    public static final int drawDigit(final Graphics g, final int digit, int x, final int y) {
        // Only digits 0 to 9 draw anything. Any other value draws nothing and returns x unchanged.
        int srcX, srcY = 0, width = 7;
        switch (digit) {
            case 0:
                srcX = 93;
                break;
            case 1:
                srcX = 92;
                srcY = 20;
                width = 5;
                break;
            case 2:
                srcX = 12;
                srcY = 10;
                break;
            case 3:
                srcX = 37;
                srcY = 20;
                break;
            case 4:
                srcX = 25;
                srcY = 10;
                width = 8;
                break;
            case 5:
                srcX = 85;
                srcY = 20;
                break;
            case 6:
                srcX = 33;
                srcY = 10;
                break;
            case 7:
                srcX = 63;
                srcY = 21;
                break;
            case 8:
                srcX = 87;
                break;
            case 9:
                srcX = 34;
                break;
            default:
                return x;
        }

        // x is moved left before drawing, so the return value is the glyph's left edge: 7 for
        // width 5, 8 for width 7, and the width itself otherwise (8 for digit 4).
        if (width == 5) {
            x -= 7;
        } else if (width == 7) {
            x -= 8;
        } else {
            x -= width;
        }

        SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, srcX, srcY,
                width, 10, x, y, 0);
        return x;
    }

    /**
     * Draws a time in milliseconds from x leftwards with drawDigit. Hundredths, tenths and the
     * seconds units digit are always drawn. The seconds tens digit and the minutes appear only
     * when fullTime is set or a larger part is nonzero. Example: 5230 without fullTime draws only
     * 5.23.
     */
    public static final void drawTime(final Graphics g, long time, boolean withSign, boolean fullTime, int x, final int y) {
        boolean negative = false;
        // Negative times are drawn as their absolute value. With withSign set, a minus or a plus
        // sign is drawn on the left.
        if (time < 0) {
            negative = true;
            time = -time;
        }
        // Example: 92489 ms gives 1 minute, secs 32 (secondTens 3, secondUnits 2), tenths 4 and
        // hundredths 8, drawn as 1:32.48.
        long remainder = time;
        int minutes = (int) (remainder / 60000L);
        remainder -= minutes * 1000 * 60;

        // Example: 125 minutes gives minuteHundreds 1 and minuteTens 2; the units digit 5 is
        // worked out where it is drawn.
        final int minuteHundreds = minutes / 10 / 10;
        final int minuteTens = minutes / 10 - minuteHundreds * 10;

        final int secs = (int) (remainder / 1000);
        remainder -= secs * 1000;

        final int secondTens = secs / 10;
        final int secondUnits = secs - secondTens * 10;
        final int tenths = (int) (remainder / 100);
        remainder -= tenths * 100;

        final int hundredths = (int) (remainder / 10);

        // Digits are drawn right to left, hundredths first. x moves left by a fixed 7 per digit,
        // and the return value of drawDigit is not used.
        drawDigit(g, hundredths, x, y);
        x -= 7;
        drawDigit(g, tenths, x, y);
        // The extra 4 pixels leave room for the dot, which is drawn 6 pixels lower; x++ then
        // narrows the gap by one.
        x -= 7 + 4;

        SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, 95, 16, 4, 4, x, y + 6, 0);//dot
        x++;

        drawDigit(g, secondUnits, x, y);
        x -= 7;
        // A leading zero in the seconds tens is left out unless fullTime is set or minutes are
        // present.
        if (fullTime || secondTens != 0 || minutes != 0 || minuteTens != 0 || minuteHundreds != 0) {
            drawDigit(g, secondTens, x, y);
            x -= 7;
            if (fullTime || minutes != 0 || minuteTens != 0 || minuteHundreds != 0) {
                // The colon and the minute units digit come as a pair, so fullTime alone produces
                // a leading "0:".
                x -= 4;
                SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, 101, 11, 4, 8, x, y + 2, 0);//colon
                x++;
                drawDigit(g, minutes - minutes / 10 * 10, x, y);
                x -= 7;
                if (minuteTens != 0 || minuteHundreds != 0) {
                    drawDigit(g, minuteTens, x, y);
                    x -= 7;
                    if (minuteHundreds != 0) {
                        drawDigit(g, minuteHundreds, x, y);
                        x -= 7;
                    }
                }
            }

        }

        // The sign is drawn just left of the last position reached: the minus is 6 wide and the
        // plus is 7.
        if (withSign) {
            if (negative) {
                SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, 60, 19, 6, 3, x - 6, y + 4, 0);
            } else {
                SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, 51, 31, 7, 7, x - 7, y + 2, 0);
            }
        }
    }

    public static final int loadSound(final String filename, final int type) {
        // Passes straight through to SoundPlayer and returns its id.
        return SoundPlayer.load(filename, type);
    }

    public static final void playSound(final int id, final int numLoops) {
        // The soundOn check lets callers play sounds without testing the setting themselves.
        if (soundOn) {
            SoundPlayer.play(id, numLoops);
        }
    }

    public static final void stopMusic() {
        SoundPlayer.stopAll();
    }

    public static final int setVolume(final int level) {
        // Returns whatever SoundPlayer.setLevel returns; handleCommand stores that result in
        // volume.
        return SoundPlayer.setLevel(level);
    }

    public void startApp() {
        // Resumes the shared lifecycle in AppContext.
        AppContext.lifecycle.resume();
    }

    public DownhillMain() {
        // Registers this MIDlet with AppContext when it is constructed, before launch runs.
        AppContext.midlet = this;
    }
}
