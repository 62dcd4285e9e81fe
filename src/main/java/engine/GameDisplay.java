package engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas that runs the game: a frame loop thread updates the current screen and repaints it,
 * and keys and commands reach the screen as key bits. Presses are queued and handed to the screen
 * on the loop thread, so all game logic runs there.
 */
public class GameDisplay extends Canvas implements Runnable, CommandListener {

    public static boolean running;
    /**
     * One entry per language: its name, the options entry that opens the language menu in that
     * language, the device locale that picks it, and the label of the OK command.
     */
    public static String[] languageNames = {"English", "Deutsch"};
    public static String[] languageLabels = {"Language", "Sprache"};
    public static String[] localeCodes = {"en-US", "de-DE"};
    public static String[] okLabels = {"Select", "W\u00e4hlen"};

    /**
     * Key bits as the screens read them.
     */
    private static final int KEY_SOFTLEFT = 0x2000;
    private static final int KEY_SOFTRIGHT = 0x4000;
    /**
     * Key codes of the two soft keys, which reach the canvas as keys while it has no commands.
     */
    private static final int CODE_SOFTLEFT = -6;
    private static final int CODE_SOFTRIGHT = -7;
    private static final int FRAME_TIME = 40;

    private SpriteRenderer screen;
    private final Vector commands = new Vector();
    private int heldKeys;
    /**
     * Pairs of key bits and key code, waiting for the next frame.
     */
    private final Vector presses = new Vector();

    public void init() {
        setCommandListener(this);
        SpriteRenderer.screenWidth = getWidth();
        SpriteRenderer.screenHeight = getHeight();
        try {
            SpriteRenderer.sheet = Image.createImage("/digits.png");
        } catch (IOException e) {
        }
    }

    /**
     * Shows the canvas and starts the frame loop unless it runs.
     */
    public void attach(Display display) {
        display.setCurrent(this);
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void setScreen(SpriteRenderer next) {
        screen = next;
        if (next != null) {
            next.requestRepaint();
        }
    }

    /**
     * The 72 entries of one language, one line each in the UTF-8 resource /texts_N.txt.
     */
    public String[] loadTexts(int language) {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream("/texts_" + language + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            reader.close();
        } catch (IOException e) {
        }
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        return texts;
    }

    /**
     * Adds the command in place of any command of the same type, so a new OK command relabels the
     * old one.
     */
    public void addCommand(Command command) {
        for (int i = commands.size(); --i >= 0;) {
            Command old = (Command) commands.elementAt(i);
            if (old.getCommandType() == command.getCommandType()) {
                removeCommand(old);
                commands.removeElementAt(i);
            }
        }
        commands.addElement(command);
        super.addCommand(command);
    }

    public void clearCommands() {
        for (int i = commands.size(); --i >= 0;) {
            removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
    }

    /**
     * Splits text at the line break sign U+00AC and wraps it at spaces to width px in the game
     * font; with margins, the side margins stay free. Rows starting with "|" stay as they are.
     */
    public static String[] wrapText(String text, int width, boolean margins) {
        if (margins) {
            width -= 2 * Screen.margin;
        }
        Vector rows = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\u00ac', start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end);
            if (part.startsWith("|")) {
                rows.addElement(part);
            } else {
                String row = "";
                int wordStart = 0;
                while (wordStart <= part.length()) {
                    int wordEnd = part.indexOf(' ', wordStart);
                    if (wordEnd < 0) {
                        wordEnd = part.length();
                    }
                    String word = part.substring(wordStart, wordEnd);
                    String longer = row.length() == 0 ? word : row + " " + word;
                    if (row.length() == 0 || SpriteRenderer.drawText(null, longer, 0, 0, 0) <= width) {
                        row = longer;
                    } else {
                        rows.addElement(row);
                        row = word;
                    }
                    wordStart = wordEnd + 1;
                }
                rows.addElement(row);
            }
            if (end == text.length()) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    /**
     * The key bits of a key code: game actions give UP 0x2, LEFT 0x4, RIGHT 0x20, DOWN 0x40 and
     * FIRE 0x100, digit n (1 to 9) gives 0x10000 << (n - 1), and the soft keys 0x2000 and 0x4000.
     */
    private int keyBits(int keyCode) {
        int bits = 0;
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            bits = 0x10000 << (keyCode - KEY_NUM1);
        } else if (keyCode == CODE_SOFTLEFT) {
            return KEY_SOFTLEFT;
        } else if (keyCode == CODE_SOFTRIGHT) {
            return KEY_SOFTRIGHT;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                bits |= 0x2;
                break;
            case LEFT:
                bits |= 0x4;
                break;
            case RIGHT:
                bits |= 0x20;
                break;
            case DOWN:
                bits |= 0x40;
                break;
            case FIRE:
                bits |= 0x100;
                break;
            default:
                break;
        }
        return bits;
    }

    private void queuePress(int bits, int keyCode) {
        synchronized (presses) {
            presses.addElement(new int[]{bits, keyCode});
        }
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        heldKeys |= bits;
        queuePress(bits, keyCode);
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~keyBits(keyCode);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            queuePress(KEY_SOFTLEFT, 0);
        } else if (command.getCommandType() == Command.CANCEL) {
            queuePress(KEY_SOFTRIGHT, 0);
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            SpriteRenderer current = screen;
            if (current != null) {
                current.currentTime = now;
                current.deltaTime = now - last;
                current.keyStates = heldKeys;
                int[][] pending;
                synchronized (presses) {
                    pending = new int[presses.size()][];
                    presses.copyInto(pending);
                    presses.removeAllElements();
                }
                for (int i = 0; i < pending.length; i++) {
                    current.keyPressed(pending[i][0], pending[i][1]);
                }
                current.update();
                if (current.continuous || current.repaintRequested) {
                    current.repaintRequested = false;
                    repaint();
                    serviceRepaints();
                }
            }
            last = now;
            long rest = FRAME_TIME - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        SpriteRenderer current = screen;
        if (current != null) {
            current.paint(g);
        }
    }
}
