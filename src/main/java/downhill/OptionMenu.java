package downhill;

import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.game.Sprite;
import engine.FixedMath;
import engine.GameDisplay;
import engine.Screen;

/**
 * Menu screen holding up to MAX_OPTIONS_PER_MENU items of the MENU_TYPE_* kinds. phase runs 0
 * (opening), 1 (open), 2 (closing), 3 (closed). Keys are accepted only in phase 1, and the
 * listener hears the closing key once phase 2 finishes.
 */
public final class OptionMenu extends Screen
{
    public static int selectionColor = 0xdbf1fc;
    public static int borderColor = 0x314b74;

    /**
     * Capacity of the labels, values and types arrays. addItem returns -1 once count reaches it.
     */
    private static final int MAX_OPTIONS_PER_MENU = 20;

    // Item types
    private static final int MENU_TYPE_BUTTON = 0;
    private static final int MENU_TYPE_CHECKBOX = 1;
    private static final int MENU_TYPE_SLIDER = 2;
    private static final int MENU_TYPE_RADIOBOX = 3;
    private static final int MENU_TYPE_TEXT = 4;
    private static final int MENU_TYPE_SPIN = 5;

    // Arrow directions
    static final int DIRECTION_RIGHT = 4;
    static final int DIRECTION_LEFT = 8;
    static final int DIRECTION_UP = 16;
    static final int DIRECTION_DOWN = 32;

    // Key flags
    private static final int KEY_UP = 0x02;
    private static final int KEY_LEFT = 0x04;
    private static final int KEY_RIGHT = 0x20;
    private static final int KEY_DOWN = 0x40;
    private static final int KEY_FIRE = 0x100;
    private static final int KEY_SOFTLEFT = 0x2000;
    private static final int KEY_SOFTRIGHT = 0x4000;

    // Default menu bounds and cursor position
    public int left;
    public int top;
    public int width;
    public int height;
    public int headerHeight;
    public int gap;
    public int indent;
    public int headerPadding;
    public int selected;

    // Menu item data
    public String[] labels;
    public int[] values;
    public int[] types;
    public int count;

    // Pagination/scrolling
    public int visibleCount;
    public int scrollTop;

    // Optional icon shown in front of entries
    public Sprite itemIcon;

    // Optional banner shown above the menu
    public Sprite banner;

    // Receives item changes and menu actions
    public DownhillMain listener;

    // True when the menu slides/fades in and out
    private boolean animate;

    // Tick-driven state for slide/fade transitions
    public int phase;
    public int elapsed;
    public int duration;

    // Key code queued when a transition is triggered
    private int pendingKey;

    // True when the menu can exit itself via the cancel key
    private boolean allowExit;

    // Labels and detail texts that spin items (MENU_TYPE_SPIN) cycle through;
    // the active entry's index is values[selected].
    private String[] cycleLabels;
    private String[] cycleDetails;

    public OptionMenu(boolean animated, boolean exitable)
    {
        super(false);
        left = 0;
        top = 0;
        width = 0;
        height = 0;
        headerHeight = 0;
        gap = 0;
        indent = 2;
        headerPadding = 0;
        selected = 0;
        labels = new String[MAX_OPTIONS_PER_MENU];
        values = new int[MAX_OPTIONS_PER_MENU];
        types = new int[MAX_OPTIONS_PER_MENU];
        count = 0;
        visibleCount = 0;
        scrollTop = 0;
        itemIcon = null;
        banner = null;
        listener = null;
        animate = animated;
        allowExit = exitable;
        phase = 0;
        elapsed = 0;
        duration = 800;
    }

    /**
     * Appends an item to the menu, filling in the label/type/value
     * arrays and growing the menu bounds as needed.
     * <p>
     * Text items are wrapped onto as many rows as needed.
     * Slider values are clamped to 0..5.
     * @param label the text to be displayed for this option
     * @param type the option type
     * @param value the initial option value
     * @return the index of the last added row, or -1 if the label is null or the menu is full
     */
    public final int addItem(String label, int type, int value)
    {
        if ((label == null) || (count >= MAX_OPTIONS_PER_MENU))
            return -1;

        // Text items write their labels and types per wrapped line further down, so they are
        // skipped here.
        if (type != MENU_TYPE_TEXT)
        {
            labels[count] = label;
            types[count] = type;
        }

        if (type == MENU_TYPE_RADIOBOX)
        {
            if (value != 0) // a set box unsets all earlier radioboxes
            {
                // Only items added earlier are visited, counting down from count - 1.
                for (int i = count; --i >= 0;)
                {
                    if (types[i] == MENU_TYPE_RADIOBOX)
                        values[i] = 0;
                }
            }
            else // mark the first radiobox
            {
                int num = 0;

                for (int i = count; --i >= 0;)
                {
                    if (types[i] == MENU_TYPE_RADIOBOX)
                        ++num;
                }

                if (num == 0)
                    value = 1;
            }
        }

        // Clamp slider values
        if (type == MENU_TYPE_SLIDER)
        {
            // Sliders start within 0..5. The left and right keys then keep them within 1..5.
            if (value > 5)
                value = 5;

            if (value < 0)
                value = 0;
        }

        // For wrapped text this ends up as the widest wrapped line, not the whole label.
        int labelWidth = 0;

        if (type == MENU_TYPE_TEXT)
        {
            if (label.length() != 0)
            {
                // Text options have potentially multiple lines
                String[] lines = GameDisplay.wrapText(label, Screen.screenWidth - 21, false);

                // Each wrapped line takes its own row and raises count, so one text item can use
                // several slots; lines past a full menu are dropped.
                for (int i = 0; (i < lines.length) && (count < MAX_OPTIONS_PER_MENU); ++i)
                {
                    labels[count] = lines[i];
                    types[count] = type;
                    ++count;

                    // Called without Graphics, only for the width it returns.
                    int w = drawText(null, lines[i], 0, 0, 0);

                    if (w > labelWidth)
                        labelWidth = w;
                }
            }
            else
            {
                labels[count] = label;
                types[count] = type;
                ++count;
            }
        }
        else
        {
            // Text rows never store a value, so their slots in values keep whatever was there
            // before.
            values[count] = value;
            ++count;
        }

        // indent still at its constructor default of 2 means no control item has been added yet.
        // The first control widens indent once to boxSize + 4 and the menu width with it. Later
        // controls see indent != 2 and skip this.
        if ((indent == 2) && ((type == MENU_TYPE_CHECKBOX) || (type == MENU_TYPE_SLIDER) || (type == MENU_TYPE_RADIOBOX) || (type == MENU_TYPE_SPIN)))
        {
            indent = boxSize + 4;
            width += indent;
        }

        if (labelWidth == 0)
            labelWidth = drawText(null, label, 0, 0, 0);

        // Icon space is reserved only while no control indent has been applied.
        if ((itemIcon != null) && (indent == 2))
            indent += itemIcon.getWidth() + 3;

        // Extra room for spin items, whose arrows are drawn inside the menu box.
        if (type == MENU_TYPE_SPIN)
            labelWidth += 8;

        // Width only grows, and clearItems never resets it. Example: labelWidth 60 and screenWidth
        // 240 give 60 + 10 + indent 2 + 2 = 74.
        if (labelWidth + Screen.screenWidth / 24 + indent + 2 > width)
            width = labelWidth + Screen.screenWidth / 24 + indent + 2;

        // Layout is recomputed after every added item, so visibleCount and the scroll bar always
        // match count.
        layout();

        return (count - 1);
    }

    /**
     * Clears the banner.
     */
    public final void clearBanner()
    {
        banner = null;
    }

    /**
     * Clears all options.
     */
    public final void clearItems()
    {
        // Only count is reset. Old labels, values and types stay in the arrays, and width and
        // indent keep their grown values.
        count = 0;
    }

    /**
     * Triggers recalculation of the menu size and position.
     */
    public final void refresh()
    {
        layout();
    }

    /**
     * Recalculates the menu size and position.
     */
    public final void layout()
    {
        int border = margin;
        int fontHeight = listPaddingTop + listPaddingBottom;
        int gapCount;

        // Calculate positions and sizes
        if (banner != null)
        {
            headerHeight = banner.getHeight() + headerPadding;
            // With a banner, the free space is split into three gaps: above the banner, between
            // banner and list, and below the list. Without one there are two: above and below the
            // list.
            gapCount = 3;
        }
        else
        {
            headerHeight = 0;
            gapCount = 2;
        }

        left = (Screen.screenWidth - width) / 2;

        // Height available to the list after the bottom bar, the gaps and the header are taken
        // off.
        height = screenHeight - softkeyHeight + margin - gapCount * border - headerHeight;

        // Calculate the number of rows that fit
        visibleCount = (height - fontHeight) / lineHeight;

        // Limit the number of visible rows and make room for the scroll bar if necessary
        if (count > visibleCount)
        {
            // The list is cut to whole rows.
            height = visibleCount * lineHeight + fontHeight;
            // Shifts the menu left so the scroll bar, drawn at left + width + margin, still fits.
            left -= margin + scrollBarWidth - 2;
        }
        else
        {
            // Everything fits, so the list shrinks to exactly count rows.
            visibleCount = count;
            height = count * lineHeight + fontHeight;
        }

        // Spread the remaining space evenly around the banner and the list
        int spacing = (screenHeight - softkeyHeight + margin - height - headerHeight) / gapCount;

        // Example: screenHeight 320, softkeyHeight 20, margin 4, height 200 and headerHeight 40
        // give spacing (320 - 20 + 4 - 200 - 40) / 3 = 21. That puts the banner at y 21 and the
        // list at top 82.
        if (gapCount == 3)
        {
            gap = spacing;
            top = 2 * spacing + headerHeight;

            return;
        }

        gap = 0;
        // Without a banner the list is centred vertically, and gap is not used.
        top = spacing;
    }

    /**
     * Ticks the menu.
     */
    public final void update()
    {
        // Update the transition animations
        elapsed += deltaTime;

        // elapsed grows on every tick. Phase 0 resets it when it ends, and phase 1 keeps it at 0,
        // so a close started by keyPressed always begins its timing from 0.
        switch (phase)
        {
            case 0: // opening
            {
                if (elapsed >= duration)
                {
                    phase = 1;
                    elapsed = 0;
                }

                requestRepaint();

                return;
            }

            case 1: // open
            {
                elapsed = 0;

                return;
            }

            case 2: // closing
            {
                if (elapsed >= duration)
                {
                    // Reported once only. The phase then moves past 2, which stops further calls
                    // and makes paint return early.
                    listener.handleCommand(selected, pendingKey, true);

                    ++phase;
                }

                requestRepaint();

                break;
            }
        }
    }

    /**
     * Paints the background, the banner, the cursor, and the list entries.
     * @param g the Graphics object to render the menu with
     */
    public final void paint(Graphics g)
    {
        // Scroll the menu
        if ((selected - scrollTop) >= visibleCount)
            scrollTop = selected - visibleCount + 1;

        // Render the background
        if (animate)
        {
            // Progress is 0..100 of duration. Example: elapsed 200 of 800 gives 25.
            switch (phase)
            {
                case 0: // opening
                {
                    // Calculate progress [0-100]
                    renderProgress(g, (100 * elapsed / duration));

                    break;
                }

                case 1: // open
                {
                    paintSplitBackground(g);

                    break;
                }

                case 2: // closing
                {
                    // Closing runs the same blend backwards, from 100 down to 0.
                    renderProgress(g, (100 - (100 * elapsed / duration)));

                    break;
                }
            }
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        // Nothing more to draw once the menu has closed
        if (phase > 2)
            return;

        // Render banner
        if (banner != null)
        {
            int y = gap;

            // The banner swings in and out with a damped oscillation
            switch (phase)
            {
                case 0: // opening
                {
                    // The offset is (remaining fraction)^3 * (banner height + gap) * cos(...). At
                    // elapsed 0 the banner sits at gap - (height + gap) = -height, just above the
                    // screen. At elapsed == duration the offset is 0 and the banner rests at gap.
                    y = gap - FixedMath.toInt(FixedMath.mul(FixedMath.mul(FixedMath.pow(FixedMath.div(duration - elapsed, duration), 3L),
                            FixedMath.toFixed(banner.getHeight() + gap)), FixedMath.cos(FixedMath.mul(514730L, FixedMath.div(elapsed, duration)))));

                    break;
                }

                case 2: // closing
                {
                    // The mirror of opening. At elapsed 0 this gives -height + height + gap = gap,
                    // the rest position, and at the end -height, just off the top.
                    y = -banner.getHeight() + FixedMath.toInt(FixedMath.mul(FixedMath.mul(FixedMath.pow(FixedMath.div(duration - elapsed, duration), 3L),
                            FixedMath.toFixed(banner.getHeight() + gap)), FixedMath.cos(FixedMath.mul(514730L, FixedMath.div(elapsed, duration)))));

                    break;
                }
            }

            banner.setPosition((screenWidth - banner.getWidth()) / 2, y);
            banner.paint(g);
        }

        // The list and cursor are drawn with a full-screen clip, whatever the banner paint left
        // behind.
        g.setClip(0, 0, screenWidth, screenHeight);

        // Render the cursor
        if (phase == 1)
        {
            // Scroll bar
            if (count > visibleCount)
            {
                g.setColor(scrollBarColor);
                g.fillRect(left + width + margin, top, scrollBarWidth, height);

                // Thumb size is proportional to the visible share. Example: height 100 with 5 of
                // 10 rows visible gives 50.
                int barHeight = height * visibleCount / count;
                // The step per scrolled row is integer-divided before the multiply. With the
                // numbers above it is (100 - 50) / 5 = 10 px.
                int barY = top + scrollTop * ((height - barHeight) / (count - visibleCount));

                g.setColor(selectionColor);
                g.fillRect(left + width + margin, barY, scrollBarWidth, barHeight);
                g.setColor(textColor);
                g.drawRect(left + width + margin, barY, scrollBarWidth, barHeight);
                g.drawRect(left + width + margin, top, scrollBarWidth, height);
            }

            // Text rows never show the cursor.
            if (types[selected] != MENU_TYPE_TEXT)
            {
                int w = width;
                int x = left;

                // For spin items the cursor is narrowed to sit between the arrows drawn at left +
                // 8 and left + width - 4.
                if (types[selected] == MENU_TYPE_SPIN)
                {
                    w -= 20;
                    x += 12;
                }

                g.setColor(selectionColor);
                g.fillRect(x + 1, top + 1 + (selected - scrollTop) * lineHeight, w - 2, lineHeight + listPaddingBottom);
                g.setColor(borderColor);
                g.drawRect(x + 1, top + 1 + (selected - scrollTop) * lineHeight, w - 2, lineHeight + listPaddingBottom);
            }
        }

        // Render the items
        if (labels != null)
        {
            g.setColor(textColor);

            // i is the row on screen, and i + scrollTop is the item index.
            for (int i = 0; i < visibleCount; ++i)
            {
                int x = left + 2 + indent;
                int y = top + i * lineHeight + listPaddingTop;

                if ((i + scrollTop) < labels.length)
                {
                    // Transition effect
                    switch (phase)
                    {
                        case 0: // opening
                        {
                            // Rows start off the right edge and slide in, 15 px apart per row, so
                            // upper rows arrive first. The clamp below stops each row at its
                            // resting x.
                            x += screenWidth + visibleCount * 15;
                            x -= (screenWidth + visibleCount * 15) * elapsed / duration;
                            x -= (visibleCount - i) * 15;

                            if (x < (left + 2 + indent))
                                x = (left + 2 + indent);

                            break;
                        }

                        case 2: // closing
                        {
                            // Rows slide off to the left. Each lower row trails by 15 px, and none
                            // may move right of its resting x.
                            x -= (visibleCount * 15 + x + width) * elapsed / duration;
                            x += i * 15;

                            if (x > (left + 2 + indent))
                                x = (left + 2 + indent);

                            break;
                        }
                    }

                    // Render the icon
                    if (itemIcon != null)
                    {
                        itemIcon.setPosition((x - indent) + 2, y + 2);
                        // The icon sprite is expected to have one frame per item index.
                        itemIcon.setFrame(i + scrollTop);
                        itemIcon.paint(g);

                        g.setColor(0);
                        g.drawRect((x - indent) + 1, y + 1, itemIcon.getWidth() + 1, itemIcon.getHeight() + 1);
                    }

                    // Render the label text
                    if (labels[i + scrollTop] != null)
                        drawText(g, labels[i + scrollTop], x, y, Graphics.TOP | Graphics.LEFT);
                }

                // Render the control
                if (types[i + scrollTop] == MENU_TYPE_CHECKBOX)
                {
                    g.setColor(0xffffff);
                    g.fillRect(x - indent, y + 2, boxSize, boxSize);
                    g.setColor(0);
                    g.drawRect(x - indent, y + 2, boxSize, boxSize);

                    // Draw the check mark, if selected
                    if ((values != null) && ((i + scrollTop) < values.length) && (values[i + scrollTop] != 0))
                    {
                        // Draws a tick three pixels thick by repeating both strokes one row lower,
                        // twice.
                        int x1 = x - indent + 2;
                        int y1 = y + 6;
                        int x2 = x1 + 2;
                        int y2 = y1 + 2;
                        int x3 = x2 + 4;
                        int y3 = y2 - 4;

                        g.setColor(0);
                        g.drawLine(x1, y1, x2, y2);
                        g.drawLine(x2, y2, x3, y3);
                        g.drawLine(x1, y1 + 1, x2, y2 + 1);
                        g.drawLine(x2, y2 + 1, x3, y3 + 1);
                        g.drawLine(x1, y1 + 2, x2, y2 + 2);
                        g.drawLine(x2, y2 + 2, x3, y3 + 2);
                    }
                }
                else if (types[i + scrollTop] == MENU_TYPE_RADIOBOX)
                {
                    // An 8x8 ring drawn from black outline segments with a white inner border.
                    int xp = x - indent;
                    int yp = top + i * lineHeight + (boxSize >> 1);

                    g.setColor(0);
                    g.drawLine(xp + 2, yp, xp + 5, yp);
                    g.drawLine(xp + 1, yp + 1, xp + 1, yp + 1);
                    g.drawLine(xp + 6, yp + 1, xp + 6, yp + 1);
                    g.drawLine(xp, yp + 2, xp, yp + 5);
                    g.drawLine(xp + 7, yp + 2, xp + 7, yp + 5);
                    g.drawLine(xp + 1, yp + 6, xp + 1, yp + 6);
                    g.drawLine(xp + 6, yp + 6, xp + 6, yp + 6);
                    g.drawLine(xp + 2, yp + 7, xp + 5, yp + 7);

                    g.setColor(0xffffff);
                    g.drawLine(xp + 2, yp + 1, xp + 5, yp + 1);
                    g.drawLine(xp + 2, yp + 6, xp + 5, yp + 6);
                    g.drawLine(xp + 1, yp + 2, xp + 1, yp + 5);
                    g.drawLine(xp + 6, yp + 2, xp + 6, yp + 5);

                    // Draw the dot, if selected
                    if ((values != null) && ((i + scrollTop) < values.length) && (values[i + scrollTop] != 0))
                        g.setColor(0);

                    // When unset, the colour is still the white from the inner border, so this
                    // square blends in and the box looks empty.
                    g.fillRect(xp + 2, yp + 2, 4, 4);
                }
                else if (types[i + scrollTop] == MENU_TYPE_SLIDER)
                {
                    // One bar per value step, each 2 px wide and bottom-aligned. Example: value 3
                    // gives bars 2, 4 and 6 px high. The arrows that follow appear only where a
                    // key can still change the value (above 1, below 5).
                    for (int j = 0; j < values[i + scrollTop]; ++j)
                    {
                        g.setColor(0xffffff);
                        g.fillRect(x - indent + j * 2, y + 2 + boxSize - (j + 1) * 2, 2, (j + 1) * 2);
                        g.setColor(0);
                        g.drawRect(x - indent + j * 2, y + 2 + boxSize - (j + 1) * 2, 2, (j + 1) * 2);
                    }

                    // Draw the arrows, if available
                    if (((i + scrollTop) == selected) && (phase == 1))
                    {
                        // Left arrow
                        if ((values != null) && ((i + scrollTop) < values.length) && (values[i + scrollTop] > 1))
                            drawArrow(g, left - 4, y + 2 + boxSize / 2, DIRECTION_LEFT);

                        // Right arrow
                        if ((values != null) && ((i + scrollTop) < values.length) && (values[i + scrollTop] < 5))
                            drawArrow(g, left + width + 4, y + 2 + boxSize / 2, DIRECTION_RIGHT);
                    }
                }
                else if ((types[i + scrollTop] == MENU_TYPE_SPIN) && ((i + scrollTop) == selected) && (phase == 1))
                {
                    // Left arrow
                    if ((values != null) && ((i + scrollTop) < values.length))
                        drawArrow(g, left + 8, y + 2 + boxSize / 2, DIRECTION_LEFT);

                    // Right arrow
                    if ((values != null) && ((i + scrollTop) < values.length))
                        drawArrow(g, left + width - 4, y + 2 + boxSize / 2, DIRECTION_RIGHT);
                }
            }
        }
    }

    /**
     * Draws a filled, outlined arrow pointing either left, up, right, or down.
     * @param g the Graphics object to use for rendering
     * @param x position of the center of the arrow
     * @param y position of the center of the arrow
     * @param direction UP, DOWN, LEFT, or RIGHT
     */
    public static final void drawArrow(Graphics g, int x, int y, int direction)
    {
        // Arrow size is 6x9, or 8x13 on screens wider than 200 px.
        int arrowWidth = 6;
        int arrowHeight = 9;
        int fillColor = 0x92c9;
        int borderColor = OptionMenu.borderColor;

        if (screenWidth > 200)
        {
            arrowWidth = 8;
            arrowHeight = 13;
        }

        if ((direction == DIRECTION_LEFT) || (direction == DIRECTION_RIGHT))
        {
            // Draw a horizontal arrow (pointing left or right)
            int px = x - arrowWidth / 2 + 1;
            int py = y - (arrowHeight - 1) / 2 - 1;

            g.setColor(fillColor);

            if (direction == DIRECTION_RIGHT)
            {
                // Vertical fill lines shorten by one pixel at each end per column, narrowing
                // toward the tip.
                for (int i = 1; i < (arrowWidth - 1); ++i)
                    g.drawLine(px + i, py + i, px + i, py + (arrowHeight - i));

                g.setColor(borderColor);
                g.drawLine(px + (arrowWidth - 1), py + 1 + (arrowHeight / 2), px, py);
                g.drawLine(px, py + arrowHeight + 1, px + (arrowWidth - 1), py + 1 + (arrowHeight / 2));
            }
            else
            {
                px = x + arrowWidth / 2 - 1;

                for (int i = 1; i < (arrowWidth - 1); ++i)
                    g.drawLine(px - i, py + i, px - i, py + (arrowHeight - i));

                g.setColor(borderColor);
                g.drawLine(px, py, px - (arrowWidth - 1), py + 1 + (arrowHeight / 2));
                g.drawLine(px, py + arrowHeight + 1, px - (arrowWidth - 1), py + 1 + (arrowHeight / 2));
            }

            // Closing edge of the arrow's flat back.
            g.drawLine(px, py, px, py + arrowHeight);
        }
        else if ((direction == DIRECTION_UP) || (direction == DIRECTION_DOWN))
        {
            // Draw a vertical arrow (pointing up or down)
            int px = x - (arrowHeight - 1) / 2 - 1;
            int py = y - arrowWidth / 2 + 1;

            g.setColor(fillColor);

            if (direction == DIRECTION_DOWN)
            {
                for (int i = 1; i < (arrowWidth - 1); ++i)
                    g.drawLine(px + i, py + i, px + (arrowHeight - i), py + i);

                g.setColor(borderColor);
                g.drawLine(px, py, px + 1 + (arrowHeight / 2), py + (arrowWidth - 1));
                g.drawLine(px + arrowHeight + 1, py, px + 1 + (arrowHeight / 2), py + (arrowWidth - 1));
            }
            else
            {
                py = y + arrowWidth / 2 - 1;

                for (int i = 1; i < (arrowWidth - 1); ++i)
                    g.drawLine(px + i, py - i, px + (arrowHeight - i), py - i);

                g.setColor(borderColor);
                g.drawLine(px, py, px + 1 + (arrowHeight / 2), py - (arrowWidth - 1));
                g.drawLine(px + arrowHeight + 1, py, px + 1 + (arrowHeight / 2), py - (arrowWidth - 1));
            }

            g.drawLine(px, py, px + arrowHeight, py);
        }
    }

    /**
     * Handles a key press.
     * @param keys the pressed key flags
     * @param keyCode unused
     */
    public final void keyPressed(int keys, int keyCode)
    {
        // Keys are ignored while opening or closing. This also stops a second close from
        // overwriting pendingKey.
        if (phase != 1)
            return;

        // Only one key flag is handled per call, in this priority: down, up, right, left, fire or
        // soft-left, then soft-right.
        if ((keys & KEY_DOWN) != 0)
        {
            ++selected;

            // Wrapping past the last item returns to the first and scrolls back to the top.
            if (selected >= count)
            {
                selected = 0;
                scrollTop = 0;
            }

            if ((selected - scrollTop) >= visibleCount)
                ++scrollTop;

            // Skip text items
            if (types[selected] == MENU_TYPE_TEXT)
            {
                // Skips text rows, but only within the visible window. It stops at the first
                // non-text row, at the end of the list, or at the window's bottom edge.
                while ((selected < count) && ((scrollTop + visibleCount) > selected) && (types[selected] == MENU_TYPE_TEXT))
                    ++selected;

                // Ran past the last item, so wrap to the first.
                if (selected >= count)
                    selected = 0;

                if ((selected - scrollTop) < 0)
                    --scrollTop;
            }

            // Moving onto an item reports its index and value. Sliders are left out because they
            // report from the left and right keys instead.
            if (types[selected] != MENU_TYPE_SLIDER)
                listener.handleCommand(selected, values[selected], false);
        }
        else if ((keys & KEY_UP) != 0)
        {
            --selected;

            if (selected < 0)
            {
                // Wrapping to the last item scrolls so that it sits on the bottom visible row.
                // Example: count 10 and visibleCount 4 give scrollTop 6.
                selected = count - 1;
                scrollTop = selected - visibleCount + 1;
            }

            if ((selected - scrollTop) < 0)
                --scrollTop;

            // Skip text items
            if (types[selected] == MENU_TYPE_TEXT)
            {
                // Skips text rows upward, stopping at item 0 or at the top of the visible window.
                while ((selected > 0) && (selected > scrollTop) && (types[selected] == MENU_TYPE_TEXT))
                    --selected;

                if (selected < 0)
                {
                    selected = count - 1;
                    scrollTop = count - visibleCount;
                }

                if ((selected - scrollTop) < 0)
                    --scrollTop;
            }

            if (types[selected] != MENU_TYPE_SLIDER)
                listener.handleCommand(selected, values[selected], false);
        }
        else if ((keys & KEY_RIGHT) != 0)
        {
            // Handle right action
            switch (types[selected])
            {
                case MENU_TYPE_BUTTON:
                {
                    // Only buttons with value 2 pass left and right to the listener, and the menu
                    // stays open.
                    if (values[selected] == 2)
                        listener.handleCommand(selected, keys, false);

                    break;
                }

                case MENU_TYPE_SLIDER:
                {
                    ++values[selected];

                    // At the maximum of 5, further presses are swallowed without notifying the
                    // listener.
                    if (values[selected] > 5)
                        values[selected] = 5;
                    else
                        listener.handleCommand(selected, values[selected], false);

                    break;
                }

                case MENU_TYPE_SPIN:
                {
                    // Spin values wrap through cycleLabels in both directions, so both arrows are
                    // always drawn.
                    ++values[selected];

                    if (values[selected] >= cycleLabels.length)
                        values[selected] = 0;

                    int entry = values[selected];

                    // The menu is rebuilt as the spin item followed by its detail text. selected
                    // is left unchanged, and the key is reported only after the rebuild.
                    clearItems();
                    addItem(cycleLabels[entry], MENU_TYPE_SPIN, entry);
                    addItem(cycleDetails[entry], MENU_TYPE_TEXT, entry);
                    listener.handleCommand(selected, entry, false);

                    break;
                }
            }
        }
        else if ((keys & KEY_LEFT) != 0)
        {
            // Handle left action
            switch (types[selected])
            {
                case MENU_TYPE_BUTTON:
                {
                    if (values[selected] == 2)
                        listener.handleCommand(selected, keys, false);

                    break;
                }

                case MENU_TYPE_SLIDER:
                {
                    --values[selected];

                    // Sliders cannot be lowered below 1 by key, even though addItem accepts 0.
                    if (values[selected] < 1)
                        values[selected] = 1;
                    else
                        listener.handleCommand(selected, values[selected], false);

                    break;
                }

                case MENU_TYPE_SPIN:
                {
                    --values[selected];

                    // Wraps from the first entry back to the last.
                    if (values[selected] < 0)
                        values[selected] = cycleLabels.length - 1;

                    int entry = values[selected];

                    clearItems();
                    addItem(cycleLabels[entry], MENU_TYPE_SPIN, entry);
                    addItem(cycleDetails[entry], MENU_TYPE_TEXT, entry);
                    listener.handleCommand(selected, entry, false);

                    break;
                }
            }
        }
        else if (((keys & KEY_FIRE) != 0) || ((keys & KEY_SOFTLEFT) != 0))
        {
            // Handle select action
            switch (types[selected])
            {
                case MENU_TYPE_BUTTON:
                {
                    // Close the menu
                    phase = 2;
                    // Remembered so that update can pass it to the listener once the closing
                    // animation ends.
                    pendingKey = keys;

                    break;
                }

                case MENU_TYPE_CHECKBOX:
                {
                    // Toggles between 0 and 1 and reports the change immediately, without closing.
                    if (values[selected] != 0)
                        values[selected] = 0;
                    else
                        values[selected] = 1;

                    if (types[selected] != MENU_TYPE_SLIDER)
                        listener.handleCommand(selected, values[selected], true);

                    break;
                }

                case MENU_TYPE_RADIOBOX:
                {
                    // Soft-left on a radiobox forwards the key without changing the selection.
                    // Fire on an already set box does nothing.
                    if ((keys & KEY_SOFTLEFT) != 0)
                        listener.handleCommand(selected, keys, true);
                    else if (values[selected] == 0)
                    {
                        // Unset all the other radioboxes
                        for (int i = values.length; --i >= 0;)
                        {
                            // Clears radioboxes over the whole array, including slots past count
                            // left from earlier items.
                            if (types[i] == MENU_TYPE_RADIOBOX)
                                values[i] = 0;
                        }

                        values[selected] = 1;
                        listener.handleCommand(selected, keys, true);
                    }

                    break;
                }

                case MENU_TYPE_SPIN:
                {
                    // Close the menu
                    phase = 2;
                    pendingKey = keys;

                    break;
                }

                default: { break; }
            }
        }
        else if ((keys & KEY_SOFTRIGHT) != 0)
        {
            // Handle cancel action
            if (allowExit)
            {
                // Close the menu
                phase = 2;
                pendingKey = keys;
            }
        }

        // Repaints after any key handled in the open phase, even one that changed nothing.
        requestRepaint();
    }

    /**
     * Paints the background for the menu without transition effects.
     * @param g the Graphics object to use for rendering
     */
    public static final void paintSplitBackground(Graphics g)
    {
        // Gradients on both sides of a solid center strip
        fillGradient(g, 0, 0, (screenWidth / 2 - screenWidth / 12), screenHeight, 0x3cd7ff, 0x92c9, 2, DIRECTION_RIGHT);
        // Three bands: left gradient, solid centre, right gradient. Example: at width 240 the left
        // band is 0..99, the strip 100..139, and the right band 140..239.
        g.setColor(0x92c9);
        g.fillRect((screenWidth / 2 - screenWidth / 12), 0, screenWidth / 6, screenHeight);
        fillGradient(g, (screenWidth / 2 + screenWidth / 12), 0, (screenWidth / 2 - screenWidth / 12), screenHeight, 0x3cd7ff, 0x92c9, 2, DIRECTION_LEFT);
    }

    /**
     * Paints the menu background with its colors blended towards white,
     * as used during the transitions.
     * @param g the Graphics object to use for rendering
     * @param t the transition progress from 0 to 100
     */
    public static final void renderProgress(Graphics g, int t)
    {
        // Interpolate color with white
        int bgColor = blendColor(0x92c9, 0xffffff, t);
        // Same band layout as paintSplitBackground, with both colours blended toward white by t
        // (0..100).
        int shineColor = blendColor(0x3cd7ff, 0xffffff, t);

        // Gradients on both sides of a solid center strip
        fillGradient(g, 0, 0, (screenWidth / 2 - screenWidth / 12), screenHeight, shineColor, bgColor, 2, DIRECTION_RIGHT);
        g.setColor(bgColor);
        g.fillRect((screenWidth / 2 - screenWidth / 12), 0, screenWidth / 6, screenHeight);
        fillGradient(g, (screenWidth / 2 + screenWidth / 12), 0, (screenWidth / 2 - screenWidth / 12), screenHeight, shineColor, bgColor, 2, DIRECTION_LEFT);
    }
}
