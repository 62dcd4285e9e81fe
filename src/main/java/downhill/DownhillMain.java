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
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screens are identified by number. handleCommand reacts by currentScreen. showScreen builds
 * screens 0, 1 and 3 directly and hands all others to run() on a new thread. Game state is static
 * so the drawing and saving helpers can reach it without an instance.
 */
public class DownhillMain extends MIDlet implements Runnable {

    /**
     * 0 to 4 for the course types chosen in screen 24, -1 for the extra entry from screen 28.
     */
    public static int courseType = 0;
    private long m_seed;
    private int m_selRun;
    /**
     * One value per course type. A value below 4 lists that course in screen 28; resetProgress
     * sets all to 4.
     */
    public static int[] trophies = new int[5];
    /**
     * Indexes 0 to 2 are fixed times set in initGame and never saved. Index 3 is the target time
     * and the rest are split times, copied by run() for screen 5. The other time arrays follow the
     * same layout with fewer splits.
     */
    public static long[] downTimes = new long[8];
    public static long[] superTimes = new long[7];
    public static long[] giantTimes = new long[6];
    public static long[] slalomTimes = new long[5];
    public static int[] funScores = new int[4];
    /**
     * Per-run target and split times, five runs per array; see run() screen 26 for the stride.
     * resetProgress fills them with -1.
     */
    public static long[] downRecords = new long[25];
    public static long[] superRecords = new long[20];
    public static long[] giantRecords = new long[15];
    public static long[] slalomRecords = new long[10];
    private int downCourseCmd;
    private int superCourseCmd;
    private int giantCourseCmd;
    private int slalomCourseCmd;
    private int funCourseCmd;
    public static int titleMusicId = -1;
    public static DownhillMain instance;
    private GameDisplay screens;
    private boolean switching;
    private int currentScreen;
    private int nextScreen;
    /**
     * Index of the chosen language, used to load texts and pick labels; -1 until one is chosen.
     */
    private static int selectedLevel;
    public static boolean soundOn;
    public static int difficulty = 3;
    public static boolean helpOn;
    /**
     * Set, together with splitTimes, from the time or record arrays before each track is built.
     */
    public static long targetTime = 300000L;
    private static int selectedSlot = 0;
    public static long[] splitTimes = new long[4];
    private int playCmd;
    private int creditsCmd;
    private int optionsCmd;
    private int startCmd;
    private int helpCmd;
    private int scoresCmd;
    private int resetCmd;
    private int backCmd;
    private int cancelCmd;
    private int selectedItem;
    private int musicToggleCmd;
    private int soundToggleCmd;
    private int difficultyCmd;
    private int returnScreen;
    private int selectedCourseIndex;
    private SpriteRenderer activeScreen;
    public static String[] texts;
    private String courseName;
    private boolean initialized;

    public void initGame() {
        m_seed = 0L;
        m_selRun = -1;
        downCourseCmd = -1;
        superCourseCmd = -1;
        giantCourseCmd = -1;
        slalomCourseCmd = -1;
        funCourseCmd = -1;
        switching = false;
        selectedItem = 0;
        musicToggleCmd = -1;
        soundToggleCmd = -1;
        difficultyCmd = -1;
        activeScreen = null;
        courseName = "level";
        instance = this;
        screens = new GameDisplay();
        screens.init();
        loadProgress();
        new SoundPlayer();
        if (selectedLevel == -1) {
            if (GameDisplay.languageLabels.length > 1) {
                showScreen(0);
            } else {
                selectedLevel = 0;
                texts = screens.loadTexts(selectedLevel);
                showScreen(1);
            }
        } else {
            texts = screens.loadTexts(selectedLevel);
            showScreen(1);
        }
        // These fill indexes 0 to 2. saveProgress skips them and loadProgress above only touches
        // index 3 onward, so they must be set on every start.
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
        // Guard so a second start neither rebuilds the screens nor reloads the profile.
        if (!initialized) {
            initialized = true;
            initGame();
        }
        if (instance == null) {
            new DownhillMain();
        }
        screens.attach(Display.getDisplay(this));
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // The profile is saved before sound and the display loop are stopped.
        saveProgress();
        stopMusic();
        GameDisplay.running = false;
        AppContext.release();
        AppContext.release();
    }

    //--------------------  Command Handling  --------------------------------------
    public final void handleCommand(final int item, final int keys, final boolean pressed) {
        // Input arriving while a screen is being built is dropped.
        if (switching) {
            return;
        }
        switch (currentScreen) {
            case 0:
                if (pressed) {
                    if ((keys & 0x2100) != 0) {
                        selectedLevel = item;
                        texts = screens.loadTexts(selectedLevel);
                        saveProgress();
                        showScreen(1);
                    }
                } else {
                    // While the highlight moves (pressed false), the OK command is relabelled with
                    // the label of the language under the cursor.
                    screens.addCommand(new Command(GameDisplay.okLabels[item], Command.OK, 0));
                }
                break;
            case 1:
                if (pressed) {
                    if ((keys & 0x2000) != 0) {
                        soundOn = true;
                    } else if ((keys & 0x4000) != 0) {
                        soundOn = false;
                    }
                    showScreen(3);
                }
                break;
            case 3:
                showScreen(4);
                break;
            case 4:
                selectedItem = item;
                if (pressed && ((keys & 0x100) != 0 || (keys & 0x2000) != 0)) {
                    // Items 0 and 1 are matched by position: they are the first two entries added
                    // in run() screen 4. Those two addItem calls must stay first.
                    if (item == 0) {
                        selectedCourseIndex = 0;
                        showScreen(24);
                    } else if (item == 1) {
                        boolean somethingOpen = false;
                        for (int i = 0; i < trophies.length; i++) {
                            // Screen 28 is shown only while some trophy is below 4; otherwise
                            // screen 29 appears instead.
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
                    } else if (item == playCmd) {
                        showScreen(7);
                    } else if (item == creditsCmd) {
                        showScreen(31);
                    } else if (item == optionsCmd) {
                        showScreen(9);
                    } else if (item == startCmd) {
                        showScreen(10);
                    }
                }
                break;
            case 5:
                break;
            case 7:
                if (pressed) {
                    if ((keys & 0x4000) != 0) {
                        saveProgress();
                        showScreen(4);
                    } else if (item == resetCmd) {
                        showScreen(12);
                    } else if (item == helpCmd) {
                        showScreen(19);
                    } else if (item == scoresCmd) {
                        showScreen(11);
                    } else if (item == musicToggleCmd) {
                        // This item toggles helpOn; run() builds its state from helpOn.
                        helpOn = !helpOn;
                    } else if (item == soundToggleCmd) {
                        soundOn = !soundOn;
                        if (soundOn) {
                            // The title music is loaded once, on first need, and reused
                            // afterwards.
                            if (titleMusicId < 0) {
                                titleMusicId = playMusic("/title.mid", (byte) 4);
                            }
                            playSound(titleMusicId, 1);
                        } else {
                            stopMusic();
                        }
                    }
                } else if (item == difficultyCmd) {
                    difficulty = selectDifficulty(keys);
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
                if (pressed || (keys & 0x100) != 0) {
                    showScreen(4);
                }
                break;
            case 10:
                if (pressed) {
                    // Confirming runs destroyApp, which saves the profile and stops sound.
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
                    if ((keys & 0x2000) != 0 || (keys & 0x100) != 0) {
                        selectedLevel = item;
                        texts = screens.loadTexts(item);
                    }
                    showScreen(7);
                } else {
                    screens.addCommand(new Command(GameDisplay.okLabels[item], Command.OK, 0));
                }
                break;
            case 12:
                if (pressed) {
                    if ((keys & 0x2000) != 0) {
                        resetProgress();
                    }
                    showScreen(7);
                }
                break;
            case 13:
                selectedItem = item;
                if (pressed) {
                    if ((keys & 0x100) != 0 || (keys & 0x2000) != 0) {
                        if (item == cancelCmd) {
                            // Returns to the stored track as it is, without rebuilding it.
                            screens.clearCommands();
                            screens.setScreen(activeScreen);
                        } else if (item == playCmd) {
                            showScreen(14);
                        } else if (item == creditsCmd) {
                            showScreen(35);
                        } else if (item == startCmd) {
                            showScreen(16);
                        } else if (item == backCmd) {
                            showScreen(23);
                        }
                    } else if ((keys & 0x4000) != 0) {
                        screens.clearCommands();
                        screens.setScreen(activeScreen);
                    }
                }
                break;
            case 14:
                if (pressed) {
                    if ((keys & 0x4000) != 0) {
                        saveProgress();
                        showScreen(13);
                    } else if (item == helpCmd) {
                        showScreen(20);
                    } else if (item == scoresCmd) {
                        showScreen(15);
                    } else if (item == musicToggleCmd) {
                        helpOn = !helpOn;
                    } else if (item == soundToggleCmd) {
                        soundOn = !soundOn;
                    } else if (item == difficultyCmd) {
                        if ((keys & 4) != 0) {
                            // Difficulty is kept within 0 to 5.
                            difficulty--;
                            if (difficulty < 0) {
                                difficulty = 0;
                            }
                        } else if ((keys & 0x20) != 0) {
                            difficulty++;
                            if (difficulty > 5) {
                                difficulty = 5;
                            }
                        }
                    }
                } else if (item == difficultyCmd) {
                    difficulty = selectDifficulty(keys);
                }
                break;
            case 15:
                if (pressed) {
                    if ((keys & 0x2000) != 0 || (keys & 0x100) != 0) {
                        selectedLevel = item;
                        texts = screens.loadTexts(item);
                    }
                    showScreen(14);
                } else {
                    screens.addCommand(new Command(GameDisplay.okLabels[item], Command.OK, 0));
                }
                break;
            case 16:
                if (pressed) {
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
                    selectedSlot = item;
                    saveProgress();
                    showScreen(7);
                }
                break;
            case 20:
                if (pressed) {
                    selectedSlot = item;
                    ((TrackScreen) activeScreen).setInputMasks(selectedSlot);
                    saveProgress();
                    showScreen(14);
                }
                break;
            case 22:
                if (pressed) {
                    if ((keys & 0x2100) != 0) {
                        if (item == backCmd) {
                            ((TrackScreen) activeScreen).reset();
                            screens.clearCommands();
                            screens.setScreen(activeScreen);
                        } else if (item == startCmd) {
                            activeScreen = null;
                            showScreen(4);
                        }
                    }
                    if ((keys & 0x4000) != 0) {
                        screens.clearCommands();
                        screens.setScreen(activeScreen);
                    }
                }
                break;
            case 23:
                if (pressed) {
                    if ((keys & 0x2000) != 0) {
                        ((TrackScreen) activeScreen).reset();
                        screens.clearCommands();
                        screens.setScreen(activeScreen);
                    } else {
                        showScreen(13);
                    }
                }
                break;
            case 24:
                if (pressed) {
                    if ((keys & 0x2100) != 0) {
                        // item is the course type, 0 to 4. courseName selects the course handed to
                        // TrackScreen in run() screen 5.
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
                        // Remembered so that screen 22 can come back here.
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
                        // Example: run 2 of course type 1 gives seed 2 * 1 * 25214903917 =
                        // 50429807834. Run 0, or course type 0, always gives seed 0.
                        m_seed = item * courseType * 25214903917L;
                        m_selRun = item;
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
                        // This entry plays with courseType -1 and a seed taken from the clock, so
                        // each run differs.
                        if (item == this.funCourseCmd) {
                            courseType = -1;
                            m_seed = System.currentTimeMillis();
                            showScreen(26);
                            // returnScreen is set after showScreen(26), but only a later
                            // showScreen(22) reads it, so the order here does not matter.
                            returnScreen = 22;
                            selectedCourseIndex = item;
                        } else {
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
                if (pressed || (keys & 0x100) != 0) {
                    showScreen(4);
                }
                break;
            case 30:
                if (pressed || (keys & 0x100) != 0) {
                    activeScreen = null;
                    showScreen(24);
                }
                break;
            case 31:
                if (pressed) {
                    if ((keys & 0x4000) != 0) {
                        showScreen(4);
                    } else if ((keys & 0x2100) != 0) {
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

    public final void run() {
        SpriteRenderer screen = null;
        switch (nextScreen) {
            case 4:
                activeScreen = null;
                OptionMenu menu = new OptionMenu(true, false);
                try {
                    menu.banner = new javax.microedition.lcdui.game.Sprite(Image.createImage("/header.png"));
                } catch (final Exception e) {
                }

                menu.addItem(texts[53], 0, 0);
                menu.addItem(texts[54], 0, 0);
                playCmd = menu.addItem(texts[12], 0, 0);
                creditsCmd = menu.addItem(texts[13], 0, 0);
                optionsCmd = menu.addItem(texts[14], 0, 0);
                startCmd = menu.addItem(texts[15], 0, 0);
                menu.selected = selectedItem;
                screens.addCommand(new Command(GameDisplay.okLabels[selectedLevel], Command.OK, 0));
                menu.listener = this;
                screen = menu;
                break;

            case 5:
                stopMusic();
                // Type 4 has no target. Any other value keeps the previous targetTime and
                // splitTimes.
                switch (courseType) {
                    case 0:
                        splitTimes = new long[]{downTimes[4], downTimes[5], downTimes[6], downTimes[7]};
                        for (int i = 0; i < 4; i++) {
                            splitTimes[i] = downTimes[i + 4];
                        }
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
                final TrackScreen track = new TrackScreen(courseName, courseType);
                track.setInputMasks(selectedSlot);
                screen = track;
                activeScreen = track;
                break;
            case 7:
            case 14:
                final OptionMenu menu3 = new OptionMenu(true, true);
                // selectedLevel is -1 after resetProgress, so it is raised to 0 before it indexes
                // languageLabels and okLabels.
                if (selectedLevel < 0) {
                    selectedLevel = 0;
                }
                if (GameDisplay.languageLabels.length != 1) {
                    scoresCmd = menu3.addItem(GameDisplay.languageLabels[selectedLevel], 0, 0);
                } else {
                    scoresCmd = -1;
                }
                musicToggleCmd = menu3.addItem(DownhillMain.texts[20], 1, helpOn ? 1 : 0);
                soundToggleCmd = menu3.addItem(DownhillMain.texts[21], 1, soundOn ? 1 : 0);
                difficultyCmd = menu3.addItem(DownhillMain.texts[22], 2, difficulty);
                helpCmd = menu3.addItem(DownhillMain.texts[25], 0, 0);
                // The copy built for screen 14 has no reset entry. -1 keeps resetCmd from matching
                // an item.
                if (nextScreen != 14) {
                    resetCmd = menu3.addItem(DownhillMain.texts[23], 0, 0);
                } else {
                    resetCmd = -1;
                }
                screens.addCommand(new Command(GameDisplay.okLabels[selectedLevel], Command.OK, 0));
                screens.addCommand(new Command(DownhillMain.texts[2], Command.CANCEL, 0));
                menu3.listener = this;
                screen = menu3;
                break;
            case 8:
            case 17:
                final IntroScreen intro8 = new IntroScreen(true);
                intro8.setText(texts[32], 17);
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                intro8.game = this;
                screen = intro8;
                break;
            case 9:
                final IntroScreen intro6 = new IntroScreen(true);
                intro6.setText(new StringBuffer().append("Alpine Challenge\u00acV 1.0.1\u00ac\u00ac").append(texts[33])
                        .toString(), 17);
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                intro6.game = this;
                screen = intro6;
                break;
            case 10:
                final IntroScreen intro9 = new IntroScreen(true);
                intro9.setText(texts[7], 17);
                screens.addCommand(new Command(texts[0], Command.OK, 0));
                screens.addCommand(new Command(texts[1], Command.CANCEL, 0));
                intro9.game = this;
                screen = intro9;
                break;
            case 11:
            case 15:
                final OptionMenu langMenu = new OptionMenu(true, true);
                try {
                    langMenu.itemIcon = new javax.microedition.lcdui.game.Sprite(Image.createImage("/flags.png"), 16, 10);
                } catch (final Exception e) {
                }
                for (int i = 0; i < GameDisplay.languageNames.length; i++) {
                    langMenu.addItem(GameDisplay.languageNames[i], 0, i == selectedLevel ? 1 : 0);
                }
                if (selectedLevel < 0) {
                    selectedLevel = 0;
                }
                langMenu.selected = selectedLevel;
                screens.addCommand(new Command(GameDisplay.okLabels[langMenu.selected], Command.OK, 0));
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                langMenu.listener = this;
                screen = langMenu;
                break;
            case 12:
                final IntroScreen introReset = new IntroScreen(true);
                introReset.setText(texts[24], 17);
                screens.addCommand(new Command(texts[0], Command.OK, 0));
                screens.addCommand(new Command(texts[1], Command.CANCEL, 0));
                introReset.game = this;
                screen = introReset;
                break;
            case 13:
                final OptionMenu menu10 = new OptionMenu(true, true);
                cancelCmd = menu10.addItem(texts[35], 0, 0);
                playCmd = menu10.addItem(texts[12], 0, 0);
                creditsCmd = menu10.addItem(texts[13], 0, 0);
                backCmd = menu10.addItem(texts[34], 0, 0);
                startCmd = menu10.addItem(texts[41], 0, 0);
                menu10.selected = 0;
                screens.addCommand(new Command(GameDisplay.okLabels[selectedLevel], Command.OK, 0));
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));

                menu10.listener = this;
                screen = menu10;
                break;
            case 16:
                final IntroScreen intro10 = new IntroScreen(true);
                intro10.setText(texts[6], 17);
                screens.addCommand(new Command(texts[0], Command.OK, 0));
                screens.addCommand(new Command(texts[1], Command.CANCEL, 0));
                intro10.game = this;
                screen = intro10;
                break;
            case 19:
            case 20:
                final MenuPanel menu8 = new MenuPanel(0, selectedSlot);
                menu8.game = this;
                screens.addCommand(new Command(GameDisplay.okLabels[selectedLevel], Command.OK, 0));
                screen = menu8;
                break;
            case 22:
                final OptionMenu menu9 = new OptionMenu(true, true);
                backCmd = menu9.addItem(texts[34], 0, 0);
                startCmd = menu9.addItem(texts[41], 0, 0);
                screens.addCommand(new Command(GameDisplay.okLabels[selectedLevel], Command.OK, 0));
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                menu9.listener = this;
                screen = menu9;
                break;
            case 23:
                final IntroScreen intro11 = new IntroScreen(true);
                intro11.setText(texts[42], 17);
                screens.addCommand(new Command(texts[0], Command.OK, 0));
                screens.addCommand(new Command(texts[1], Command.CANCEL, 0));
                intro11.game = this;
                screen = intro11;
                break;
            case 24:
                final MenuPanel menuWorld = new MenuPanel(1, selectedCourseIndex);
                menuWorld.game = this;
                screens.addCommand(new Command(GameDisplay.okLabels[selectedLevel], Command.OK, 0));
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                screen = menuWorld;
                break;
            case 25:
                final MenuPanel menuChamp = new MenuPanel(2, selectedCourseIndex);
                menuChamp.game = this;
                screens.addCommand(new Command(GameDisplay.okLabels[selectedLevel], Command.OK, 0));
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                screen = menuChamp;
                break;
            case 26:
                stopMusic();
                switch (courseType) {
                    case 0:
                        // Records hold one block per run: the target time, then the split times,
                        // so the stride is the number of splits plus one. Example: run 2 on course
                        // type 0 reads target downRecords[10] and splits downRecords[11..14].
                        // Every record array holds five runs (25/5, 20/4, 15/3, 10/2).
                        targetTime = downRecords[m_selRun * 5];
                        splitTimes = new long[]{
                            downRecords[m_selRun * 5 + 1],
                            downRecords[m_selRun * 5 + 2],
                            downRecords[m_selRun * 5 + 3],
                            downRecords[m_selRun * 5 + 4]
                        };
                        break;
                    case 1:
                        targetTime = superRecords[m_selRun * 4];
                        splitTimes = new long[]{
                            superRecords[m_selRun * 4 + 1],
                            superRecords[m_selRun * 4 + 2],
                            superRecords[m_selRun * 4 + 3]
                        };
                        break;
                    case 2:
                        targetTime = giantRecords[m_selRun * 3];
                        splitTimes = new long[]{
                            giantRecords[m_selRun * 3 + 1],
                            giantRecords[m_selRun * 3 + 2]
                        };
                        break;
                    case 3:
                        targetTime = slalomRecords[m_selRun * 2];
                        splitTimes = new long[]{slalomRecords[m_selRun * 2 + 1]};

                        break;
                    // Reached with courseType -1 from the extra entry in screen 28. It uses fixed
                    // times and does not read m_selRun.
                    default:
                        targetTime = 300000;
                        splitTimes = new long[]{150000};
                        break;
                }
                final TrackScreen track3 = new TrackScreen(courseType, m_seed, m_selRun);
                track3.setInputMasks(selectedSlot);
                screen = track3;
                activeScreen = track3;
                // The track is recorded as screen 5, not 26, so handleCommand finds no action for
                // it and input goes to the track itself. The two differ only in where the target
                // and split times come from.
                nextScreen = 5;
                break;
            case 28:
                final OptionMenu menu2 = new OptionMenu(true, true);

                // allOpen turns false once any of the first four trophies reaches 4. The extra
                // entry is listed only when all four are below 4 and trophies[4] is too.
                boolean allOpen = true;
                if (trophies[0] < 4) {
                    downCourseCmd = menu2.addItem(texts[57], 0, 0);
                } else {
                    downCourseCmd = -1;
                    allOpen = false;
                }
                if (trophies[1] < 4) {
                    superCourseCmd = menu2.addItem(texts[58], 0, 0);
                } else {
                    superCourseCmd = -1;
                    allOpen = false;
                }
                if (trophies[2] < 4) {
                    giantCourseCmd = menu2.addItem(texts[59], 0, 0);
                } else {
                    giantCourseCmd = -1;
                    allOpen = false;
                }
                if (trophies[3] < 4) {
                    slalomCourseCmd = menu2.addItem(texts[56], 0, 0);
                } else {
                    slalomCourseCmd = -1;
                    allOpen = false;
                }
                if (allOpen && trophies[4] < 4) {
                    funCourseCmd = menu2.addItem(texts[61], 0, 0);
                } else {
                    // -1 marks an absent entry, so the comparisons in handleCommand screen 28 do
                    // not match it.
                    funCourseCmd = -1;
                }
                menu2.selected = selectedCourseIndex;
                screens.addCommand(new Command(GameDisplay.okLabels[selectedLevel], Command.OK, 0));
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                menu2.listener = this;
                screen = menu2;
                break;

            case 29:
                final IntroScreen intro = new IntroScreen(true);
                intro.setText(texts[69], 17);
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                intro.game = this;
                screen = intro;
                break;
            case 30:
                final IntroScreen intro5 = new IntroScreen(true);
                final TrackScreen t2 = (TrackScreen) activeScreen;
                final StringBuffer sb2 = new StringBuffer();
                if (t2.goldMedal) {
                    switch (t2.levelId) {
                        case 0:
                            sb2.append(texts[64]);
                            break;
                        case 1:
                            sb2.append(texts[65]);
                            break;
                        case 2:
                            sb2.append(texts[66]);
                            break;
                        case 3:
                            sb2.append(texts[63]);
                            break;
                        default:
                            break;
                    }
                }
                // Stays true only when none of the first four trophies is 4 or more.
                boolean isLastTrack2 = true;
                for (int i = 0; i < trophies.length - 1; i++) {
                    if (trophies[i] >= 4) {
                        isLastTrack2 = false;
                    }
                }
                if (isLastTrack2 && (courseType < 4 && courseType >= 0)) {
                    sb2.append('¬');
                    sb2.append('¬');
                    sb2.append(texts[62]);
                }
                if (t2.allMedals) {
                    sb2.append('¬');
                    sb2.append('¬');
                    sb2.append(texts[67]);
                }
                // Cleared so the same medal text is not repeated on the next result.
                t2.goldMedal = false;
                screens.addCommand(new Command(texts[3], Command.OK, 0));
                intro5.setText(sb2.toString(), 17);
                intro5.game = this;
                screen = intro5;
                break;
            case 31:
            case 35:
                final OptionMenu menuCreds = new OptionMenu(true, true);
                menuCreds.addItem(texts[45], 0, 0);
                menuCreds.addItem(texts[44], 0, 0);
                if (nextScreen != 35) {
                    menuCreds.addItem(texts[53], 0, 0);
                }
                screens.addCommand(new Command(GameDisplay.okLabels[selectedLevel], Command.OK, 0));
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                menuCreds.listener = this;
                screen = menuCreds;
                break;
            case 32:
                final IntroScreen intro3 = new IntroScreen(true);
                intro3.setText(texts[55], 17);
                intro3.game = this;
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                screen = intro3;
                break;
            case 33:
            case 34:
                final IntroScreen intro4 = new IntroScreen(true);
                intro4.setText(texts[46], 17);
                intro4.game = this;
                screens.addCommand(new Command(texts[2], Command.CANCEL, 0));
                screen = intro4;
                break;
            default:
                break;
        }
        screens.setScreen(screen);
        // currentScreen changes only after the new screen is set, and switching is cleared last. A
        // command arriving in between is ignored rather than dispatched under the old screen
        // number.
        currentScreen = nextScreen;
        System.gc();
        switching = false;
    }

    public final void showScreen(int s) {
        if (switching) {
            return;
        }

        switching = true;
        SpriteRenderer basicScreen;
        this.nextScreen = s;
        screens.clearCommands();
        switch (s) {
            case 0:
                final OptionMenu langMenu = new OptionMenu(true, true);
                try {
                    langMenu.itemIcon = new javax.microedition.lcdui.game.Sprite(Image.createImage("/flags.png"), 16, 10);
                } catch (final Exception e) {
                }

                for (int i = 0; i < GameDisplay.languageNames.length; i++) {
                    langMenu.addItem(GameDisplay.languageNames[i], 0, 0);
                }

                //search for the device language by its locale name
                final String sysLang = System.getProperty("microedition.locale");
                if (sysLang != null) {
                    for (int i = 0; i < GameDisplay.localeCodes.length; i++) {
                        // Case is ignored. If several codes match, the last one wins; if none
                        // match, the menu keeps its default selection.
                        if (sysLang.toLowerCase().equals(GameDisplay.localeCodes[i].toLowerCase())) {
                            langMenu.selected = i;
                        }
                    }
                }
                langMenu.listener = this;
                basicScreen = langMenu;
                screens.addCommand(new Command(GameDisplay.okLabels[langMenu.selected], Command.OK, 0));
                break;
            case 1:
                final IntroScreen intro = new IntroScreen(true);
                intro.setText(texts[5], 17);
                screens.addCommand(new Command(texts[0], Command.OK, 0));
                screens.addCommand(new Command(texts[1], Command.CANCEL, 0));
                intro.game = this;
                basicScreen = intro;
                break;
            case 3:
                Image splashImg = null;
                SplashScreen splash;
                Image splashImg2 = null;
                Image splashImg3 = null;
                try {
                    splashImg = Image.createImage("/title.png");
                    splashImg2 = Image.createImage("/1.png");
                    splashImg3 = Image.createImage("/2.png");
                } catch (final IOException e) {
                }
                // The music is loaded whether or not sound is on; only playback depends on
                // soundOn.
                titleMusicId = playMusic("/title.mid", (byte) 4);
                selectDifficulty(difficulty);
                if (soundOn) {
                    playSound(titleMusicId, 1);
                }

                // Without /1.png, the title image alone is shown twice, with 1700 in place of
                // 2000.
                if (splashImg2 == null) {
                    splash = new SplashScreen(new Image[]{splashImg, splashImg}, 1700, 0, texts[8]);
                } else {
                    splash = new SplashScreen(new Image[]{splashImg2, splashImg3, splashImg,}, 2000, 0, texts[8]);
                }
                splash.setOwner(this);
                basicScreen = splash;
                break;

            case 5:
            case 26:
                if (texts != null) {
                    final IntroScreen loading = new IntroScreen(false);

                    loading.setText(texts[9], 17);
                    screens.setScreen(loading);
                }
            // Screens 5 and 26 fall through on purpose. The loading text goes up at once, and
            // run() then builds the track on the worker thread, like every other screen not
            // handled above.
            default:
                // Screen 22 is a redirect: the screen actually built is returnScreen (24, 25 or
                // 22, set when a course was chosen). Leaving for any screen other than 22 drops
                // the stored track.
                if (s == 22) {
                    nextScreen = returnScreen;
                    if (nextScreen != 22) {
                        activeScreen = null;
                    }
                }
                if ((currentScreen == 16 || currentScreen == 22) && s == 4) {
                    activeScreen = null;
                }
                // the remaining screens are built on a separate thread in run()
                (new Thread(this)).start();
                return;
        }
        screens.setScreen(basicScreen);
        currentScreen = s;
        switching = false;
    }

    // the profile is kept in the last record of the "downhill" store
    public static final void saveProgress() {
        // Field order and count must match loadProgress exactly. A profile written with another
        // layout fails to read, and loadProgress then resets everything. With these array sizes
        // the record is 710 bytes: 14 for the settings, 20 for trophies, 116 for times from index
        // 3 on and 560 for records.
        RecordStore rms = null;
        byte[] profile = null;
        DataOutputStream dos = null;
        try {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            dos = new DataOutputStream(bout);
            dos.writeInt(selectedSlot);
            dos.writeInt(selectedLevel);
            dos.writeBoolean(soundOn);
            dos.writeInt(difficulty);
            dos.writeBoolean(helpOn);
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
            // The store is opened without creating it, so loadProgress must have run first; it
            // creates the store and its record.
            rms = RecordStore.openRecordStore("downhill", false);
            // getNumRecords() is used as the record id. That is the last record as long as ids run
            // from 1 with none deleted.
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

    public static final void resetProgress() {
        selectedSlot = 0;
        // -1 means no language has been chosen yet. initGame then opens the language menu when
        // more than one language exists.
        selectedLevel = -1;
        soundOn = true;
        difficulty = 3;
        helpOn = true;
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

    public static final void loadProgress() {
        RecordStore rms = null;
        byte[] profile = null;
        DataInputStream dis = null;

        try {
            rms = RecordStore.openRecordStore("downhill", true);

            // A new store first gets an empty record, so the setRecord call in saveProgress,
            // reached through resetProgress, has an id to write to.
            if (rms.getNumRecords() == 0) {
                rms.addRecord(null, 0, 0);
                resetProgress();
            } else {
                // getRecord returns null for a record with no data, which leaves the static
                // defaults in place.
                profile = rms.getRecord(rms.getNumRecords());

                if (profile != null) {
                    final ByteArrayInputStream bin = new ByteArrayInputStream(profile);
                    dis = new DataInputStream(bin);

                    selectedSlot = dis.readInt();
                    selectedLevel = dis.readInt();
                    soundOn = dis.readBoolean();
                    difficulty = dis.readInt();
                    helpOn = dis.readBoolean();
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
            // A profile that is too short or unreadable ends here, and the whole profile is reset
            // and saved again.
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

    public static final String formatTime(long time, boolean hundredths) {
        // With the flag set, whole minutes are split off; without it, the seconds field carries
        // them. Example: 123049 gives "2:03.04" with the flag and "123.04" without. The last two
        // digits are hundredths, truncated.
        long millis = time;
        long minutes = 0;
        if (hundredths) {
            minutes = millis / 60000;
            millis = time - (minutes * 1000 * 60);
        }

        final long secs = millis / 1000;
        millis -= secs * 1000;
        final long partialSecs = millis / 10;
        final StringBuffer sb = new StringBuffer();
        if (hundredths) {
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

    public static final int drawIcon(final Graphics g, final int id, int x, final int y) {
        // Only ids 0 to 9 draw anything. Any other id draws nothing and returns x unchanged.
        int frameId, minWidth = 0, width = 7;
        switch (id) {
            case 0:
                frameId = 93;
                break;
            case 1:
                frameId = 92;
                minWidth = 20;
                width = 5;
                break;
            case 2:
                frameId = 12;
                minWidth = 10;
                break;
            case 3:
                frameId = 37;
                minWidth = 20;
                break;
            case 4:
                frameId = 25;
                minWidth = 10;
                width = 8;
                break;
            case 5:
                frameId = 85;
                minWidth = 20;
                break;
            case 6:
                frameId = 33;
                minWidth = 10;
                break;
            case 7:
                frameId = 63;
                minWidth = 21;
                break;
            case 8:
                frameId = 87;
                break;
            case 9:
                frameId = 34;
                break;
            default:
                return x;
        }

        // x is moved left before drawing, so the return value is the glyph's left edge: 7 for
        // width 5, 8 for width 7, and the width itself otherwise (8 for id 4).
        if (width == 5) {
            x -= 7;
        } else if (width == 7) {
            x -= 8;
        } else {
            x -= width;
        }

        SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, frameId, minWidth,
                width, 10, x, y, 0);
        return x;
    }

    public static final void drawTime(final Graphics g, long time, boolean medal, boolean fullTime, int x, final int y) {
        boolean negative = false;
        // Negative times are drawn as their absolute value. The sign only changes which frame the
        // medal flag adds on the left.
        if (time < 0) {
            negative = true;
            time = -time;
        }
        // Example: 92489 ms gives n = 1 minute, secs 32 (n7 = 3, n3 = 2), n2 = 4 and n4 = 8, drawn
        // as 1:32.48.
        long remainder = time;
        int n = (int) (remainder / 60000L);
        remainder -= n * 1000 * 60;

        final int n6 = n / 10 / 10;
        final int n5 = n / 10 - n6 * 10;

        final int secs = (int) (remainder / 1000);
        remainder -= secs * 1000;

        final int n7 = secs / 10;
        final int n3 = secs - n7 * 10;
        final int n2 = (int) (remainder / 100);
        remainder -= n2 * 100;

        final int n4 = (int) (remainder / 10);

        // Digits are drawn right to left, hundredths first. x moves left by a fixed 7 per digit,
        // and the return value of drawIcon is not used.
        drawIcon(g, n4, x, y);
        x -= 7;
        drawIcon(g, n2, x, y);
        x -= 7 + 4;

        SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, 95, 16, 4, 4, x, y + 6, 0);//dot
        x++;

        drawIcon(g, n3, x, y);
        x -= 7;
        // Leading zero fields are skipped unless fullTime is set. Tens of seconds appear only when
        // they or a minute field are nonzero, and the colon and minute units only with nonzero
        // minutes. Tens and hundreds of minutes appear only when nonzero.
        if (fullTime || n7 != 0 || n != 0 || n5 != 0 || n6 != 0) {
            drawIcon(g, n7, x, y);
            x -= 7;
            if (fullTime || n != 0 || n5 != 0 || n6 != 0) {
                x -= 4;
                SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, 101, 11, 4, 8, x, y + 2, 0);//colon
                x++;
                drawIcon(g, n - n / 10 * 10, x, y);
                x -= 7;
                if (n5 != 0 || n6 != 0) {
                    drawIcon(g, n5, x, y);
                    x -= 7;
                    if (n6 != 0) {
                        drawIcon(g, n6, x, y);
                        x -= 7;
                    }
                }
            }

        }

        if (medal) {
            if (negative) {
                SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, 60, 19, 6, 3, x - 6, y + 4, 0);
            } else {
                SpriteRenderer.drawFrame(g, SpriteRenderer.sheet, 51, 31, 7, 7, x - 7, y + 2, 0);
            }
        }
    }

    public static final int playMusic(final String filename, final byte type) {
        return SoundPlayer.load(filename, type);
    }

    /**
     * Nothing plays while soundOn is false, even when the music is loaded.
     */
    public static final void playSound(final int id, final int numLoops) {
        if (soundOn) {
            SoundPlayer.play(id, numLoops);
        }
    }

    public static final void stopMusic() {
        SoundPlayer.stopAll();
    }

    public static final int selectDifficulty(final int d) {
        return SoundPlayer.setLevel(d);
    }

    public void startApp() {
        AppContext.lifecycle.resume();
    }

    public DownhillMain() {
        AppContext.midlet = this;
    }
}
