/*
 * Runs one downhill race: it builds a track from a level resource or from a seeded generator,
 * counts down, steps the rider physics, times the run against stored splits and ends with a
 * results panel. Track points are 20 px apart, each holding a ground height in its low 16 bits and
 * gate, side-hint and gust flags above, while segmentData holds the tile profile and vertical
 * shift of the segment after each point. A constructor must create the rider through loadGameData
 * and build the track before initAssets, because initAssets calls reset, which places the rider
 * and reads the first checkpoint. update moves state through 1 (countdown), 0 (racing), 2 (run-out
 * past the finish line) and 3 (results), and paint draws sky, background, three object layers
 * walked with per-layer cursors, terrain, rider and the HUD for that state. Best times, splits and
 * medals are written to static tables in DownhillMain once the rider passes finishDistance.
 */
package downhill;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import engine.FixedMath;
import engine.ImageScaler;
import engine.SpriteRenderer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackScreen extends SpriteRenderer {

    /**
     * Bits 1 left, 2 right, 4 jump, 8 brake; set by keyPressed and by held keys in each physics
     * step, and cleared right after rider.applyInput so a press counts for a single step.
     */
    private int inputFlags = 0;
    /**
     * Gate style selector: drawTerrain and paint use the 17 px marker frames from sprite row 0
     * when it is 3, and the 18 px frames from row 17 otherwise.
     */
    private int mode = 0;
    public Rider rider;
    // low 16 bits: ground height, upper bits: gate, slope and gust flags
    public int pathPoints[] = new int[0];
    private int pointCount;
    /**
     * Fixed-point clocks: update adds frame time to frameClock and one step of toFixed(10) to
     * stepClock per physics step, so their difference is the physics time still owed.
     */
    private long stepClock = 0L;
    private long frameClock = 0L;
    /**
     * Negative milliseconds left before the start; reset sets -5000 and update starts the race
     * when it reaches 0.
     */
    private long countdown = -5000L;
    private long elapsedTime = 0L;
    /**
     * One int per segment: a signed vertical shift in the high 16 bits, read back through a short
     * cast, and a profileTable index in the low 16 bits.
     */
    private int segmentData[];
    private Image terrainImage;
    private Image backgroundImage;
    private int backgroundWidth;
    private int backgroundHeight;
    /**
     * 1 counting down, 0 racing, 2 rolling out past the finish line, 3 showing results.
     */
    private int state = 1;
    public int finishLineX;
    public int startOffset;
    public int checkpoints[] = new int[0];
    /**
     * Counts physics steps since rider.collide last reported a contact; reset and resolveContacts
     * zero it.
     */
    private int idleTicks = 0;
    /**
     * Margin in pixels left of the screen edge: drawObjectLayer treats an object as off to the
     * left only once its x is more than this far out of view.
     */
    private int rowOffset = 77;
    // each entry: x << 48 | y << 32 | sprite code (width << 24 | height << 16 | srcX << 8 | srcY)
    public long objectsLayerA[] = new long[0];
    public long objectsLayerB[] = new long[0];
    public long objectsLayerC[] = new long[0];
    /**
     * Index each layer starts drawing from, kept between frames so the seek in drawObjectLayer
     * moves only a few entries as the view scrolls.
     */
    public int layerCursorA = 0;
    public int layerCursorB = 0;
    public int layerCursorC = 0;
    public Image spriteSheet;
    /**
     * Codes copied from entries 5, 6, 7, 11, 12 and 14 of the sprite table in game.dat;
     * drawObjectLayer compares whole entries against them to pick special handling.
     */
    private int startSpriteCode;
    private int finishSpriteCode;
    private int checkpointSpriteCode;
    private int hazardSpriteCode;
    private int bonusSpriteCode;
    private int goalSpriteCode;
    /**
     * Milliseconds left before the wind sound may play again; update subtracts frame time.
     */
    private int windTimer = -1;
    /**
     * Packed x << 16 | y of the last bonus and goal entries met by drawObjectLayer, 0 for none;
     * update clears both each frame so they must be met again while drawing.
     */
    private int bonusPos = 0;
    private int goalPos = 0;
    private StringBuffer textBuffer = new StringBuffer();
    public int profileTable[];
    /**
     * Key bits for the default scheme 0 of setInputMasks.
     */
    private int jumpMask = 4;
    private int brakeMask = 32;
    private int leftMask = 2;
    private int rightMask = 64;
    /**
     * x the rider must pass next; after the last checkpoint it becomes finishLineX, so the
     * approach hint also shows before the finish.
     */
    private int nextCheckpointX = 0;
    private int checkpointIndex = 0;
    /**
     * Elapsed time recorded at each checkpoint this run, indexed like checkpoints.
     */
    private long checkpointTimes[];
    /**
     * Elapsed time minus the reference at the last checkpoint or at the finish line; positive
     * means slower than the reference.
     */
    private long splitDelta;
    /**
     * -1 while the rider is within 1000 px of the next checkpoint, elapsed time + 3000 just after
     * passing one, 0 after reset; drawStatusBar picks its layout from it.
     */
    private long hintUntil = 0L;
    public int distance;
    public int height;
    /**
     * -1 or 1 when a point two ahead of the first visible one carries a side flag, set each frame
     * by drawTerrain and read by paint for the steering arrow.
     */
    private int steerDir = 0;
    private boolean blinkOn = true;
    /**
     * Milliseconds into the 600 ms blink cycle; blinkOn is true for the first 400 ms and false for
     * the last 200.
     */
    private int blinkTimer = 0;
    /**
     * Jump length shown in metres and the elapsed time until which it stays on screen.
     */
    private int shownJump = 0;
    private long displayUntil = 0L;
    /**
     * Four clouds, each packed as x << 16 | y in screen pixels.
     */
    private int cloudPositions[];
    private Image badgeImage;
    private Graphics badgeGraphics;
    private Image badgeScratch;
    private IntroScreen resultPanel = null;
    private int finishDistance; /* x position past the finish line where the results appear */
    /**
     * Speed in km/h at the finish line divided by 8, used to slow the rider over the run-out.
     */
    private int speedScale;
    private int windSoundId;
    /**
     * Stored time for the next checkpoint, or the target time after the last one; 0 or less means
     * no reference and hides the comparison boxes.
     */
    private long referenceTime;
    /**
     * Index of the one gate point whose marker drawTerrain defers so paint draws it over the
     * rider; 0 means none is pending.
     */
    private int pendingMarker = 0;
    private boolean generatedLevel = false;
    public int levelId = -1;
    /**
     * 48-bit state of the generator in seedRandom and nextRandom.
     */
    private long rngState = 0L;
    /**
     * Set to -2000 when results start and increased by frame time, so the results panel takes over
     * after 2000 ms.
     */
    private long resultTimer = 1L;
    private boolean newRecord = false;
    /**
     * Best medal for this level after the run, 1 to 3, with 4 meaning none.
     */
    public int medalTier = 4;
    public boolean firstMedal = false;
    public boolean allMedals = false;
    /**
     * Which record slot a generated level writes in recordResult.
     */
    private int scoreSlot;

    /**
     * Builds a generated track; generateLevel creates the rider through loadGameData before
     * initAssets needs it.
     */
    public TrackScreen(int levelId, long seed, int scoreSlot)
    {
        super(true);
        this.levelId = levelId;
        this.scoreSlot = scoreSlot;
        generateLevel(levelId, seed);
        initAssets();
    }

    /**
     * Builds a track from the resource named name; loadGameData runs first so the rider and sprite
     * table exist for loadLevel and initAssets.
     */
    public TrackScreen(String name, int levelId)
    {
        super(true);
        this.levelId = levelId;
        mode = levelId;
        loadLevel(name, loadGameData());
        initAssets();
    }

    /**
     * Finishes setup shared by both constructors once the track, checkpoints and rider exist.
     */
    private void initAssets()
    {
        // The run-out is 140 px: results appear once the rider passes 140 px beyond the finish
        // line.
        finishDistance = finishLineX + 140;
        pointCount = pathPoints.length;
        // reset reads checkpoints[0] and DownhillMain.splitTimes[0], so both must be non-empty
        // here.
        reset();
        try
        {
            // An IOException leaves the images that were not yet loaded null; drawTerrain then has
            // no background width to wrap with.
            spriteSheet = Image.createImage("/sprites.png");
            terrainImage = Image.createImage("/terrain.png");
            backgroundImage = Image.createImage("/bg.png");
            backgroundWidth = backgroundImage.getWidth();
            backgroundHeight = backgroundImage.getHeight();
        }
        catch(IOException ex) { }
        cloudPositions = new int[4];
        Random random = new Random();
        for(int cloud = 0; cloud < 4; cloud++)
        {
            // nextInt() >>> 16 is 0 to 65535, so x spans 0 to screenWidth and y 0 to a quarter of
            // the screen; with width 176 the largest x is (65535 * 176 + 50) / 65535 = 176.
            int cloudX = ((random.nextInt() >>> 16) * screenWidth + 50) / 65535;
            int cloudY = (random.nextInt() >>> 16) * (screenHeight >> 2) / 65535;
            // Clouds 1 and 3 start at half width and an eighth of the height instead of a random
            // spot.
            if((cloud & 1) != 0)
            {
                cloudX = screenWidth >> 1;
                cloudY = screenHeight >> 3;
            }
            cloudPositions[cloud] = (cloudX & 0xffff) << 16 | cloudY & 0xffff;
        }
        windSoundId = DownhillMain.loadSound("/fan.wav", 0);
    }

    /**
     * Maps the four actions to key bits for one of three layouts; any other scheme leaves the
     * current masks as they are.
     */
    public final void setInputMasks(int scheme)
    {
        switch(scheme)
        {
        case 0:
            jumpMask = 4;
            brakeMask = 32;
            leftMask = 2;
            rightMask = 64;
            break;

        case 1:
            jumpMask = 0x100000;
            brakeMask = 0x200000;
            leftMask = 0x10000;
            rightMask = 0x80000;
            break;

        case 2:
            jumpMask = 0x80000;
            brakeMask = 0x100000;
            leftMask = 0x40000;
            rightMask = 0x200000;
            break;
        }
    }

    // Draws the sky, clouds, background, terrain and gates
    public final void drawTerrain(Graphics g, int offsetX, int offsetY)
    {
        int index;
        // First track point at or left of the screen's left edge, clamped to 0 when the track
        // starts inside the view.
        if((index = -offsetX / 20) < 0)
            index = 0;
        int x = index * 20 + offsetX;
        int y = (pathPoints[index] & 0xffff) + offsetY;
        int bgScroll;
        // Background scrolls at a quarter of track speed; the modulo is wrapped to stay in 0 to
        // backgroundWidth - 1 when the scroll is negative.
        if((bgScroll = (-offsetX >> 2) % backgroundWidth) < 0)
            bgScroll += backgroundWidth;
        backgroundHeight = backgroundImage.getHeight();
        int horizon = (screenHeight >> 1) - (backgroundHeight >> 2);
        // bgY moves up by a quarter of the image height over the course: offsetX 0 gives the
        // horizon, and offsetX -finishLineX gives horizon minus backgroundHeight / 4.
        int bgY = horizon + (backgroundHeight >> 2) * offsetX / finishLineX;
        // Sky gradient runs 65 px past the background's top edge so no gap shows behind its upper
        // rows.
        fillGradient(g, 0, 0, screenWidth, bgY + 65, 0x1976d5, 0xcbe7f4, 4, OptionMenu.DIRECTION_UP);
        int bgBottom;
        // Below the background image the screen is filled white.
        if((bgBottom = backgroundHeight + bgY) < screenHeight)
        {
            g.setColor(0xffffff);
            g.fillRect(0, bgBottom, screenWidth, screenHeight - bgBottom);
        }
        int farScroll;
        // Clouds 0 and 1 shift by 1/40 of the track scroll and clouds 2 and 3 by 1/64, each
        // wrapped modulo screenWidth + 50 so they leave one side and come back on the other.
        if((farScroll = -offsetX / 40 % (screenWidth + 50)) < 0)
            farScroll += screenWidth + 50;
        int nearScroll;
        if((nearScroll = (-offsetX >> 6) % (screenWidth + 50)) < 0)
            nearScroll += screenWidth + 50;
        int cloud = 4;
        while(--cloud >= 0)
        {
            int packed = cloudPositions[cloud];
            int cloudY = packed & 0xffff;
            int cloudX = packed >>> 16;
            int drawX;
            if(cloud < 2)
                drawX = cloudX - farScroll;
            else
                drawX = cloudX - nearScroll;
            // A cloud more than 45 px off the left is moved a full cycle to the right; the cloud
            // frame is 41 px wide.
            if(drawX < -45)
                drawX += screenWidth + 50;
            drawFrame(g, spriteSheet, 81, 54, 41, 17, drawX, cloudY, 0);
        }
        // When the visible window runs past the image's end, the tail is drawn first, then whole
        // copies, then the remaining strip from the image's start.
        if(bgScroll + screenWidth > backgroundWidth)
        {
            int drawnWidth = backgroundWidth - bgScroll;
            drawFrame(g, backgroundImage, bgScroll, 0, drawnWidth, backgroundHeight, 0, bgY, 0);
            int rest;
            for(rest = screenWidth - drawnWidth; rest > backgroundWidth; rest -= backgroundWidth)
            {
                drawFrame(g, backgroundImage, 0, 0, backgroundWidth, backgroundHeight, drawnWidth, bgY, 0);
                drawnWidth += backgroundWidth;
            }
            drawFrame(g, backgroundImage, 0, 0, rest, backgroundHeight, drawnWidth, bgY, 0);
        } else
        {
            drawFrame(g, backgroundImage, bgScroll, 0, screenWidth, backgroundHeight, 0, bgY, 0);
        }
        // Layers 1 and 2 are drawn before the terrain so ground tiles cover their lower parts.
        drawObjectLayer(g, 1, offsetX, offsetY);
        drawObjectLayer(g, 2, offsetX, offsetY);
        int ahead;
        // Two points after the first drawn one, or the same point near the end of the track where
        // index + 2 would be out of range.
        if(index + 2 >= pointCount)
            ahead = pathPoints[index];
        else
            ahead = pathPoints[index + 2];
        if((ahead & 0x100000) != 0)
            steerDir = -1;
        else if((ahead & 0x200000) != 0)
            steerDir = 1;
        else
            steerDir = 0;
        int point = pathPoints[index];
        // windTimer counts down from 3000 after the wind sound, so the sound plays at most once
        // every 3 s. Its start value of -1 lets the first gust play.
        if(windTimer < 0 && (point & 0x400000) != 0)
        {
            DownhillMain.playSound(windSoundId, 1);
            windTimer = 3000;
        }
        // Drawing walks segment by segment from the first drawn point; next indexes the segment's
        // end point.
        index++;
        int next = index;
        while(x < screenWidth)
        {
            g.setColor(0);
            // Flags come from the segment's start point, so each gate marker is drawn at the x
            // where its segment begins.
            int flags = point;
            int nextX;
            int nextY;
            int segment;
            // Past the last point the ground continues flat in 20 px steps using segment 2's tile.
            if(next < pointCount)
            {
                point = pathPoints[next];
                nextX = next * 20 + offsetX;
                nextY = (point & 0xffff) + offsetY;
                segment = segmentData[next - 1];
            } else
            {
                nextX = x + 20;
                nextY = y;
                segment = segmentData[2];
            }
            // The shift is where the previous tile ended minus this point's true height, so
            // consecutive tiles join.
            short shift = (short)(segment >>> 16);
            int profile = segment & 0xffff;
            int tile = profileTable[profile];
            int tileHeight = tile & 0xff;
            // The low byte of the profile entry lifts the tile above the ground line, with a
            // further 15 px offset.
            int tileY = y + shift - 15 - tileHeight;
            int slope;
            if((slope = profile - 2) < 0)
                slope = -slope;
            int gap;
            // When the tile and its slope, 3 px per profile step from the flat profile 2, stop
            // short of the bottom, the rest of that column is filled white.
            if((gap = screenHeight - (tileY + tileHeight + slope * 3)) > 0)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(x, screenHeight - gap, 20, gap);
            }
            drawFrame(g, terrainImage, tile >>> 24, tile >> 16 & 0xff, 20, tile >> 8 & 0xff, x, tileY, 0);
            // Flags 0x10000 and 0x40000 draw their marker 18 px above the ground; 0x20000 and
            // 0x80000 draw 9 px above it.
            if(mode != 3)
            {
                if((flags & 0x10000) != 0)
                    drawFrame(g, spriteSheet, 66, 17, 5, 18, x, y - 15 - 3, 0);
                else
                if((flags & 0x40000) != 0)
                    drawFrame(g, spriteSheet, 71, 17, 5, 18, x, y - 15 - 3, 0);
                else
                if((flags & 0x20000) != 0)
                {
                    // The first 0x20000 or 0x80000 point met in a frame is only recorded; paint
                    // draws it after the rider, and later ones in the same frame are drawn here.
                    if(pendingMarker == 0)
                        pendingMarker = next - 1;
                    else
                        drawFrame(g, spriteSheet, 66, 17, 5, 18, x, (y - 15) + 6, 0);
                } else
                if((flags & 0x80000) != 0)
                {
                    if(pendingMarker == 0)
                        pendingMarker = next - 1;
                    else
                        drawFrame(g, spriteSheet, 71, 17, 5, 18, x, (y - 15) + 6, 0);
                }
            } else
            if((flags & 0x10000) != 0)
                drawFrame(g, spriteSheet, 66, 0, 5, 17, x, y - 15 - 3, 0);
            else
            if((flags & 0x40000) != 0)
                drawFrame(g, spriteSheet, 71, 0, 5, 17, x, y - 15 - 3, 0);
            else
            if((flags & 0x20000) != 0)
            {
                if(pendingMarker == 0)
                    pendingMarker = next - 1;
                else
                    drawFrame(g, spriteSheet, 66, 0, 5, 17, x, (y - 15) + 6, 0);
            } else
            if((flags & 0x80000) != 0)
            {
                if(pendingMarker == 0)
                    pendingMarker = next - 1;
                else
                    drawFrame(g, spriteSheet, 71, 0, 5, 17, x, (y - 15) + 6, 0);
            }
            x = nextX;
            y = nextY;
            next++;
        }
        // Bonus and goal objects met in layers 1 and 2 are drawn here, after the terrain, so the
        // ground does not cover them.
        if(bonusPos != 0)
            drawFrame(g, spriteSheet, bonusSpriteCode >> 8 & 0xff, bonusSpriteCode & 0xff, bonusSpriteCode >> 24 & 0xff, bonusSpriteCode >> 16 & 0xff, (bonusPos >> 16) + offsetX, (bonusPos & 0xffff) + offsetY, 0);
        if(goalPos != 0)
            drawFrame(g, spriteSheet, goalSpriteCode >> 8 & 0xff, goalSpriteCode & 0xff, goalSpriteCode >> 24 & 0xff, goalSpriteCode >> 16 & 0xff, (goalPos >> 16) + offsetX, (goalPos & 0xffff) + offsetY, 0);
    }

    /**
     * Draws one of three object layers from its saved cursor until an object starts right of the
     * screen; any other layer number draws nothing.
     */
    public final void drawObjectLayer(Graphics g, int layer, int offsetX, int offsetY)
    {
        int skipped = 0;
        // Cleared on every call, so after paint the flag reflects only the hazards met in the last
        // layer drawn.
        rider.frozen = false;
        long objects[];
        int cursor;
        int length;
        switch(layer)
        {
        case 1:
            objects = objectsLayerA;
            cursor = layerCursorA;
            length = objectsLayerA.length;
            break;

        case 2:
            objects = objectsLayerB;
            cursor = layerCursorB;
            length = objectsLayerB.length;
            break;

        case 3:
            objects = objectsLayerC;
            cursor = layerCursorC;
            length = objectsLayerC.length;
            break;

        default:
            return;
        }
        // An empty layer draws nothing and keeps its cursor.
        if(length == 0)
            return;
        if(cursor < 0)
            cursor = 0;
        long entry;
        // Upper 32 bits of an entry hold x << 16 | y; the lower 32 bits are the sprite code.
        int position = (int)((entry = objects[cursor]) >>> 32);
        int scrollX = rowOffset + offsetX;
        // offLeft records on which side of the margin the saved cursor started, and so which way
        // to walk.
        boolean offLeft = (position >>> 16) + rowOffset + offsetX < 0;
        while(true)
        {
            // move the cursor to the first object that reaches into the view
            seek:
            {
                // Starting left of the margin, the cursor moves right to the first object inside
                // it; starting inside, it moves left to the last object beyond it, or to 0. This
                // walk relies on entries being ordered by x.
                if((position >>> 16) + scrollX < 0)
                {
                    if(offLeft)
                    {
                        cursor++;
                        offLeft = true;
                        if(cursor >= length)
                            return;
                        break seek;
                    }
                } else
                if(!offLeft)
                {
                    cursor--;
                    offLeft = false;
                    if(cursor >= 0)
                        break seek;
                    cursor = 0;
                }
                // The found cursor is saved so the next frame's seek starts near the right place.
                switch(layer)
                {
                case 1:
                    layerCursorA = cursor;
                    break;

                case 2:
                    layerCursorB = cursor;
                    break;

                case 3:
                    layerCursorC = cursor;
                    break;
                }
                int sprite = (int)entry;
                while(true)
                {
                    int drawX = (position >>> 16) + offsetX;
                    int drawY = (position & 0xffff) + offsetY;
                    int spriteWidth = sprite >>> 24;
                    int spriteHeight = sprite >>> 16 & 0xff;
                    // Entries are in x order, so the first one starting right of the screen ends
                    // the layer.
                    if(drawX > screenWidth)
                        return;
                    if(drawX + spriteWidth > 0 && (drawY - spriteHeight < screenHeight || drawY + spriteHeight > 0))
                    {
                        // These three codes swap to a fixed alternate frame once their screen x is
                        // 50 px or less, with small left shifts of 3, 0 and 5 px.
                        if(sprite == startSpriteCode)
                        {
                            if(drawX > 50)
                                drawFrame(g, spriteSheet, sprite >> 8 & 0xff, sprite & 0xff, spriteWidth, spriteHeight, drawX, drawY, 0);
                            else
                                drawFrame(g, spriteSheet, 12, 48, 16, 22, drawX - 3, drawY, 0);
                        } else
                        if(sprite == finishSpriteCode)
                        {
                            if(drawX > 50)
                                drawFrame(g, spriteSheet, sprite >> 8 & 0xff, sprite & 0xff, spriteWidth, spriteHeight, drawX, drawY, 0);
                            else
                                drawFrame(g, spriteSheet, 7, 70, 13, 19, drawX, drawY, 0);
                        } else
                        if(sprite == checkpointSpriteCode)
                        {
                            if(drawX > 50)
                                drawFrame(g, spriteSheet, sprite >> 8 & 0xff, sprite & 0xff, spriteWidth, spriteHeight, drawX, drawY, 0);
                            else
                                drawFrame(g, spriteSheet, 22, 68, 17, 22, drawX - 5, drawY, 0);
                        } else
                        if(sprite == bonusSpriteCode)
                            bonusPos = position;
                        else
                        if(sprite == goalSpriteCode)
                            goalPos = position;
                        else
                        {
                            // A hazard object less than 150 px from the left edge sets
                            // rider.frozen for the rider.
                            if(sprite == hazardSpriteCode && drawX < 150)
                                rider.frozen = true;
                            drawFrame(g, spriteSheet, sprite >> 8 & 0xff, sprite & 0xff, spriteWidth, spriteHeight, drawX, drawY, 0);
                        }
                    }
                    // Reaching the end of the array ends drawing; the cursor stays where the seek
                    // left it.
                    if(++cursor >= length)
                        return;
                    long nextEntry;
                    position = (int)((nextEntry = objects[cursor]) >>> 32);
                    sprite = (int)nextEntry;
                }
            }
            // Rereads the entry at the moved cursor before the next seek test.
            position = (int)((entry = objects[cursor]) >>> 32);
        }
    }

    /**
     * Draws the world with the camera on the rider, then the HUD for the current state.
     */
    public final void paint(Graphics g)
    {
        int riderX = distance;
        int riderY = height;
        g.setColor(0);
        // The camera keeps the rider 30 px from the left edge and centred vertically.
        int offsetX = 30 - riderX;
        int offsetY = (screenHeight >> 1) - riderY;
        // Outside racing the camera stops at -finishLineX - 20 and then follows again once the
        // rider passes mid-screen. With finishLineX 10100 it locks when distance reaches 10150
        // and, on a 176 px screen, resumes at distance 10208.
        if(state != 0 && offsetX <= -finishLineX - 20)
        {
            offsetX = -finishLineX - 20;
            if(distance + offsetX > screenWidth >> 1)
                offsetX = -(distance - (screenWidth >> 1));
        }
        drawTerrain(g, offsetX, offsetY);
        rider.draw(g, offsetX, offsetY);
        // Draws the gate marker drawTerrain deferred, so it appears in front of the rider, then
        // clears it for the next frame.
        if(pendingMarker != 0)
        {
            int point = pathPoints[pendingMarker];
            int markerX = pendingMarker * 20 + offsetX;
            int markerY = (point & 0xffff) + offsetY;
            if(mode != 3)
            {
                if((point & 0x20000) != 0)
                    drawFrame(g, spriteSheet, 66, 17, 5, 18, markerX, (markerY - 15) + 6, 0);
                else
                    drawFrame(g, spriteSheet, 71, 17, 5, 18, markerX, (markerY - 15) + 6, 0);
            } else
            if((point & 0x20000) != 0)
                drawFrame(g, spriteSheet, 66, 0, 5, 17, markerX, (markerY - 15) + 6, 0);
            else
                drawFrame(g, spriteSheet, 71, 0, 5, 17, markerX, (markerY - 15) + 6, 0);
            pendingMarker = 0;
        }
        // The steering arrow blinks only while racing and not in ragdoll, and disappears once
        // rider.torque reaches FixedMath.ONE in the hinted direction.
        if(blinkOn && !rider.ragdoll && state == 0)
        {
            if(steerDir < 0 && rider.torque < FixedMath.ONE)
                drawFrame(g, spriteSheet, 69, 70, 10, 10, 50, screenHeight / 2, 0);
            else
            if(steerDir > 0 && rider.torque > -FixedMath.ONE)
                drawFrame(g, spriteSheet, 69, 80, 10, 10, 50, screenHeight / 2, 0);
        }
        // Layer 3 is drawn last among the world layers so it covers the rider.
        drawObjectLayer(g, 3, offsetX, offsetY);
        // small red arrow in the bottom left corner
        int rows = 7;
        int left = 9;
        int bottom = screenHeight - 3;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffbaba);
        g.drawLine(3, bottom - 7, 15, bottom - 7);
        g.setColor(0xaa0000);
        g.drawLine(9, bottom, 3, bottom - 7 + 1);
        g.drawLine(10, bottom - 1, 15, bottom - 7 + 1);
        g.setColor(0xff0000);
        // Rows grow by one pixel on each side going up, from a single pixel at x 9 one row above
        // bottom to x 4 to 14 six rows above it, giving a point at the bottom.
        int right = 9;
        right--;
        left++;
        while(--rows > 0)
        {
            left--;
            bottom--;
            right++;
            g.drawLine(left, bottom, right, bottom);
        }
        if(state != 3)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Bar length is proportional to distance over finishLineX; with width 176, distance
            // 5000 and finishLineX 10000 it is 172 * 5000 / 10000 = 86 px.
            int progress = ((screenWidth - 4) * riderX) / finishLineX;
            g.setColor(0x111111);
            g.drawRect(0, 0, screenWidth - 1, 5);
            g.setColor(0xff0000);
            if(progress > 0)
                g.fillRect(2, 2, progress, 2);
            g.setColor(0xffbaba);
            g.drawLine(1, 1, 2 + progress, 1);
            g.drawLine(1, 2, 1, 3);
            g.setColor(0xaa0000);
            g.drawLine(1, 4, 2 + progress, 4);
            g.drawLine(2 + progress, 2, 2 + progress, 3);
            g.setColor(0);
            int index = checkpoints.length;
            while(--index >= 0)
            {
                // Checkpoint ticks use the same scale, offset by the bar's 2 px inner margin.
                int markX = ((screenWidth - 4) * checkpoints[index]) / finishLineX + 2;
                g.drawLine(markX, 0, markX, 5);
            }
        }
        switch(state)
        {
        case 0:
            drawStatusBar(g);
            int jump;
            // A jumpLength over 300 is shown as jumpLength / 10 m for 2000 ms. It blinks when it
            // equals or beats the run's maximum.
            if((jump = rider.jumpLength) > 300)
            {
                shownJump = jump / 10;
                displayUntil = elapsedTime + 2000L;
            }
            if(displayUntil > elapsedTime)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xff);
                g.fillRect(0, 11, 50, 12);
                g.setColor(0xbabaff);
                g.drawLine(0, 10, 50, 10);
                g.setColor(0x45);
                g.drawLine(50, 10, 50, 23);
                g.drawLine(0, 23, 50, 23);
                textBuffer.append(shownJump);
                textBuffer.append('m');
                if(shownJump >= rider.maxJumpLength / 10)
                {
                    if(blinkOn)
                        drawText(g, textBuffer.toString(), 48, 10, Graphics.TOP | Graphics.RIGHT);
                } else
                {
                    drawText(g, textBuffer.toString(), 48, 10, Graphics.TOP | Graphics.RIGHT);
                }
                textBuffer.setLength(0);
            } else
            {
                shownJump = 0;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xff);
            // Speed box in the top right, showing the rider's speed converted from fixed point.
            g.fillRect(screenWidth - 56, 11, 69, 12);
            g.setColor(0x45);
            g.drawLine(screenWidth - 57, 23, screenWidth, 23);
            g.setColor(0xbabaff);
            g.drawLine(screenWidth - 57, 10, screenWidth, 10);
            g.drawLine(screenWidth - 57, 10, screenWidth - 57, 23);
            textBuffer.append(FixedMath.toInt(rider.speed));
            textBuffer.append(" km/h");
            drawText(g, textBuffer.toString(), screenWidth - 2, 10, Graphics.TOP | Graphics.RIGHT);
            textBuffer.setLength(0);
            return;

        case 1:
            drawStatusBar(g);
            int badgeSize;
            // The badge shrinks during each second of the countdown: at countdown -4500 the
            // remainder 500 gives 25 px, above -4400 it stays at 30, and near -4000 it clamps to
            // 1.
            if((badgeSize = (int)((-countdown) % 1000L) * 50 / 1000) > 30)
                badgeSize = 30;
            else
            if(badgeSize <= 0)
                badgeSize = 1;
            // Digit is the whole seconds left plus one, so -4999 to -4001 shows 5 and -999 to -1
            // shows 1.
            drawBadge(g, (int)((-countdown) / 1000L + 1L), badgeSize);
            return;

        case 2:
            drawStatusBar(g);
            return;

        case 3:
            // For the first 2000 ms of results the HUD stays; after that the results panel scrolls
            // in its place.
            if(resultTimer > 0L)
            {
                resultPanel.scroll(g, deltaTime);
                return;
            }
            drawStatusBar(g);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the countdown digit on a 14 x 14 red tile, scaled to size x size at screen centre. The
     * tile and its border are built once and freed by update when the countdown ends. The 30 x 30
     * scratch image matches the largest badge size.
     */
    private void drawBadge(Graphics g, int number, int size)
    {
        if(badgeImage == null)
        {
            badgeImage = Image.createImage(14, 14);
            badgeGraphics = badgeImage.getGraphics();
            badgeGraphics.setColor(0xffbaba);
            badgeGraphics.drawLine(0, 0, 0, 13);
            badgeGraphics.drawLine(0, 0, 13, 0);
            badgeGraphics.setColor(0xaa0000);
            badgeGraphics.drawLine(0, 13, 13, 13);
            badgeGraphics.drawLine(13, 1, 13, 13);
        }
        if(badgeScratch == null)
            badgeScratch = Image.createImage(30, 30);
        // The inner 12 x 12 area is refilled each call, clearing the previous digit while keeping
        // the border.
        badgeGraphics.setColor(0xff0000);
        badgeGraphics.fillRect(1, 1, 12, 12);
        // Only 1 to 5 get a digit; at countdown exactly -5000 the number is 6 and a plain tile is
        // drawn. Digit 4 is drawn 1 px further left.
        switch(number)
        {
        default:
            break;

        case 1:
        case 2:
        case 3:
        case 5:
            DownhillMain.drawDigit(badgeGraphics, number, 12, 2);
            break;

        case 4:
            DownhillMain.drawDigit(badgeGraphics, number, 11, 2);
            break;
        }
        // The scaled badge is centred on screen; the shift applies to the difference, giving
        // (screenWidth - size) / 2.
        ImageScaler.drawScaled(g, badgeImage, badgeScratch, 0, 0, 14, 14, screenWidth - size >> 1, screenHeight - size >> 1, size, size);
    }

    /**
     * Draws the bottom boxes: elapsed or checkpoint time on the right, and on the left a reference
     * time or a split shown red when slower and green when faster or equal.
     */
    private void drawStatusBar(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xff);
        g.fillRect(screenWidth - 52, screenHeight - 16, 52, 12);
        g.setColor(0x45);
        g.drawLine(screenWidth - 53, screenHeight - 17 + 13, screenWidth, screenHeight - 17 + 13);
        g.setColor(0xbabaff);
        g.drawLine(screenWidth - 53, screenHeight - 17, screenWidth, screenHeight - 17);
        g.drawLine(screenWidth - 53, screenHeight - 16, screenWidth - 53, screenHeight - 17 + 12);
        // While approaching a checkpoint, with a reference time known, the left box shows the
        // reference and the right box the running time.
        if(hintUntil < 0L && referenceTime > 0L)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xff);
            g.fillRect(0, screenHeight - 16, 53, 12);
            g.setColor(0xbabaff);
            g.drawLine(0, screenHeight - 17, 53, screenHeight - 17);
            g.setColor(0x45);
            g.drawLine(0, screenHeight - 17 + 13, 53, screenHeight - 17 + 13);
            g.drawLine(53, screenHeight - 16, 53, screenHeight - 17 + 12);
            DownhillMain.drawTime(g, referenceTime, false, true, 51, screenHeight - 15);
            DownhillMain.drawTime(g, elapsedTime, false, true, screenWidth - 2, screenHeight - 15);
        } else
        if(hintUntil > elapsedTime)
        {
            // For 3000 ms after a checkpoint, the left box shows the split against the stored time
            // and the right box freezes on the checkpoint time.
            g.setClip(0, 0, screenWidth, screenHeight);
            if(referenceTime > 0L)
            {
                if(splitDelta > 0L && referenceTime > 0L)
                {
                    g.setColor(0xff0000);
                    g.fillRect(0, screenHeight - 16, 53, 13);
                    g.setColor(0xffbaba);
                    g.drawLine(0, screenHeight - 17, 53, screenHeight - 17);
                    g.setColor(0xaa0000);
                    g.drawLine(0, screenHeight - 17 + 13, 53, screenHeight - 17 + 13);
                    g.drawLine(53, screenHeight - 16, 53, screenHeight - 17 + 12);
                } else
                {
                    g.setColor(0xff00);
                    g.fillRect(0, screenHeight - 16, 53, 13);
                    g.setColor(0xbaffba);
                    g.drawLine(0, screenHeight - 17, 53, screenHeight - 17);
                    g.setColor(0xaa00);
                    g.drawLine(0, screenHeight - 17 + 13, 53, screenHeight - 17 + 13);
                    g.drawLine(53, screenHeight - 16, 53, screenHeight - 17 + 12);
                }
                DownhillMain.drawTime(g, splitDelta, true, false, 51, screenHeight - 15);
            }
            // hintUntil only exceeds elapsed time after a checkpoint was passed, so
            // checkpointIndex is at least 1 here.
            DownhillMain.drawTime(g, checkpointTimes[checkpointIndex - 1], false, true, screenWidth - 2, screenHeight - 15);
        } else
        {
            DownhillMain.drawTime(g, elapsedTime, false, true, screenWidth - 2, screenHeight - 15);
        }
        // After the finish line the left box shows the final difference from the target time over
        // whatever the branches above drew.
        if((state == 2 || state == 3) && referenceTime > 0L)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            if(splitDelta > 0L && referenceTime > 0L)
            {
                g.setColor(0xff0000);
                g.fillRect(0, screenHeight - 16, 53, 13);
                g.setColor(0xffbaba);
                g.drawLine(0, screenHeight - 17, 53, screenHeight - 17);
                g.setColor(0xaa0000);
                g.drawLine(0, screenHeight - 17 + 13, 53, screenHeight - 17 + 13);
                g.drawLine(53, screenHeight - 16, 53, screenHeight - 17 + 12);
            } else
            if(referenceTime > 0L)
            {
                g.setColor(0xff00);
                g.fillRect(0, screenHeight - 16, 53, 13);
                g.setColor(0xbaffba);
                g.drawLine(0, screenHeight - 17, 53, screenHeight - 17);
                g.setColor(0xaa00);
                g.drawLine(0, screenHeight - 17 + 13, 53, screenHeight - 17 + 13);
                g.drawLine(53, screenHeight - 16, 53, screenHeight - 17 + 12);
            }
            DownhillMain.drawTime(g, splitDelta, true, false, 51, screenHeight - 15);
        }
    }

    /**
     * Advances timers once per frame and, while racing or rolling out, runs the physics steps owed
     * for the elapsed time.
     */
    public final void update()
    {
        // Cleared here so paint records bonus and goal positions afresh from the layers it draws.
        bonusPos = 0;
        goalPos = 0;
        blinkTimer = (int)(blinkTimer + deltaTime);
        windTimer = (int)(windTimer - deltaTime);
        if(blinkTimer > 400)
        {
            blinkOn = false;
            if(blinkTimer > 600)
            {
                blinkTimer -= 600;
                blinkOn = true;
            }
        }
        switch(state)
        {
        // Elapsed time counts only while racing; state 2 runs physics without adding time.
        case 0:
            elapsedTime += deltaTime;
            // falls through

        case 2:
            frameClock += FixedMath.ratio(deltaTime, 5L);
            // Physics runs in fixed steps. Each step adds toFixed(10) to stepClock, and steps
            // repeat until stepClock passes frameClock, so a slow frame runs several steps and a
            // fast one may run none. Keys held at each step are OR'd with any presses keyPressed
            // recorded since the last step.
            while(stepClock < frameClock)
            {
                // Held keys are sampled at every step and merged with presses keyPressed recorded
                // since the last step.
                idleTicks++;
                if((keyStates & leftMask) != 0)
                    inputFlags |= 1;
                if((keyStates & rightMask) != 0)
                    inputFlags |= 2;
                if((keyStates & jumpMask) != 0)
                    inputFlags |= 4;
                if((keyStates & brakeMask) != 0)
                    inputFlags |= 8;
                // Over the 140 px run-out the value passed falls linearly from 1 + speedScale to
                // 1: at 80 km/h speedScale is 10, giving 11 at the line, 6 at 70 px past it and 1
                // at finishDistance.
                if(state == 2)
                    rider.setVelocity(1 + speedScale - (speedScale * (distance - finishLineX)) / (finishDistance - finishLineX));
                rider.applyInput(inputFlags);
                inputFlags = 0;
                // Contacts with the ground are resolved before constraints are satisfied, then the
                // body position is read back as distance and height.
                resolveContacts();
                rider.satisfyConstraints();
                stepClock += FixedMath.toFixed(10L);
                int bodyX = rider.bodyScreenX();
                int bodyY = rider.bodyScreenY();
                distance = bodyX;
                height = bodyY;
                if(bodyX > finishLineX)
                {
                    if(state == 0)
                    {
                        // Crossing the line fixes the split against the target time; turnDir is -1
                        // when the run was slower or equal against a positive reference and 1
                        // otherwise.
                        state = 2;
                        rider.crashFrames = -1000;
                        splitDelta = elapsedTime - DownhillMain.targetTime;
                        rider.turnDir = splitDelta >= 0L && referenceTime > 0L ? -1 : 1;
                        speedScale = FixedMath.toInt(rider.speed) >> 3;
                    }
                    if(bodyX > finishDistance && state != 3)
                    {
                        // Results start once: resultTimer -2000 holds the HUD for 2000 ms before
                        // the panel shows.
                        state = 3;
                        resultTimer = -2000L;
                        // recordResult must run before DownhillMain.targetTime is overwritten
                        // below, because one of its branches compares against it.
                        int medal = recordResult(elapsedTime);
                        // Panel text is fields separated by '\254', with '|' and a number starting
                        // each group for IntroScreen to read.
                        StringBuffer buffer = new StringBuffer();
                        String texts[] = DownhillMain.texts;
                        buffer.append("|4\254");
                        buffer.append(texts[36]);
                        if(newRecord)
                        {
                            buffer.append("\254|9\254");
                            buffer.append(texts[71]);
                        }
                        // Generated levels and runs without a medal use group code 6; a medal of 1
                        // to 3 becomes code 11 to 13.
                        if(generatedLevel || medal >= 4)
                            buffer.append("\254|6\254");
                        else
                            buffer.append("\254|").append(medal + 10).append('\254');
                        // Level 4 shows the reset count where other levels show the finish time.
                        if(levelId == 4)
                        {
                            buffer.append(texts[40]);
                            buffer.append('\254');
                            buffer.append(rider.resetCount);
                            buffer.append("\254");
                        } else
                        {
                            buffer.append(texts[17]);
                            buffer.append('\254');
                            buffer.append(DownhillMain.formatTime(elapsedTime, true));
                            buffer.append("\254");
                            // With a target time, the absolute difference follows with its sign;
                            // formatTime gets true only when it exceeds one minute.
                            if(DownhillMain.targetTime > 0L)
                            {
                                if(splitDelta < 0L)
                                    buffer.append('-');
                                else
                                    buffer.append('+');
                                long delta = splitDelta < 0L ? -splitDelta : splitDelta;
                                buffer.append(DownhillMain.formatTime(delta, delta > 60000L));
                                buffer.append("\254");
                            }
                        }
                        buffer.append("|6\254");
                        buffer.append(texts[38]);
                        buffer.append('\254');
                        buffer.append(FixedMath.toInt(rider.topSpeed));
                        buffer.append("km/h\254");
                        buffer.append("|6\254");
                        buffer.append(texts[39]);
                        buffer.append('\254');
                        buffer.append(rider.maxJumpLength / 10);
                        buffer.append("m\254");
                        if(levelId != 4)
                        {
                            buffer.append("|6\254");
                            buffer.append(texts[40]);
                            buffer.append('\254');
                            buffer.append(rider.resetCount);
                        }
                        resultPanel = new IntroScreen(false);
                        resultPanel.setText(buffer.toString(), Graphics.TOP | Graphics.HCENTER);
                        // This run and its splits become the target for the next one.
                        DownhillMain.targetTime = elapsedTime;
                        System.arraycopy(checkpointTimes, 0, DownhillMain.splitTimes, 0, checkpointTimes.length);
                    }
                } else
                if(bodyX + 1000 > nextCheckpointX)
                {
                    // Within 1000 px of the next checkpoint the status bar switches to the
                    // approach view.
                    hintUntil = -1L;
                    // Passing it records the time and split and moves to the next checkpoint; this
                    // branch never runs past the finish line, so checkpointIndex never passes the
                    // last slot.
                    if(bodyX > nextCheckpointX)
                    {
                        checkpointTimes[checkpointIndex] = elapsedTime;
                        splitDelta = elapsedTime - DownhillMain.splitTimes[checkpointIndex];
                        hintUntil = elapsedTime + 3000L;
                        checkpointIndex++;
                        if(checkpointIndex < checkpoints.length)
                        {
                            nextCheckpointX = checkpoints[checkpointIndex];
                            referenceTime = DownhillMain.splitTimes[checkpointIndex];
                        } else
                        {
                            nextCheckpointX = finishLineX;
                            referenceTime = DownhillMain.targetTime;
                        }
                    }
                }
                // The rider is never left behind x 60; restart puts it back there.
                if(bodyX < 60)
                    rider.restart(60, 0L);
            }
            break;

        case 1:
            // When the countdown reaches 0 racing starts, the badge images are released, and
            // countdown is reused to hold currentTime.
            countdown += deltaTime;
            if(countdown >= 0L)
            {
                state = 0;
                badgeScratch = null;
                badgeGraphics = null;
                badgeImage = null;
                countdown = currentTime;
                return;
            }
            break;

        case 3:
            resultTimer += deltaTime;
            break;

        default:
            break;
        }
    }

    /**
     * Returns the run to the start of the countdown; checkpoints and DownhillMain.splitTimes need
     * at least one entry.
     */
    public final void reset()
    {
        rider.topSpeed = 0L;
        rider.steer = 0L;
        rider.resetCount = 0;
        rider.turnDir = 0;
        rider.maxJumpLength = 0;
        // Rider starts 5 px before startOffset; resetCount is cleared both before and after
        // restart so the run starts at 0 whatever restart does to it.
        rider.restart(startOffset - 5, 0L);
        rider.resetCount = 0;
        distance = rider.bodyScreenX();
        height = rider.bodyScreenY();
        stepClock = 0L;
        frameClock = 0L;
        countdown = -5000L;
        elapsedTime = 0L;
        idleTicks = 0;
        state = 1;
        hintUntil = 0L;
        checkpointIndex = 0;
        // First reference is the stored split for checkpoint 0.
        referenceTime = DownhillMain.splitTimes[0];
        nextCheckpointX = checkpoints[0];
        shownJump = 0;
        displayUntil = 0L;
    }

    /**
     * Records action presses for the next physics step and handles leaving the screen.
     */
    public final void keyPressed(int keys, int keyCode)
    {
        if((keys & leftMask) != 0)
            inputFlags |= 1;
        if((keys & rightMask) != 0)
            inputFlags |= 2;
        if((keys & jumpMask) != 0)
            inputFlags |= 4;
        if((keys & brakeMask) != 0)
            inputFlags |= 8;
        // During results, keys go to the panel only once it shows; keys matching 0x6100 then open
        // screen 30 after a first medal and screen 22 otherwise.
        if(state == 3)
        {
            if(resultTimer > 0L)
            {
                resultPanel.keyPressed(keys, keyCode);
                if((keys & 0x6100) != 0)
                {
                    if(firstMedal)
                    {
                        DownhillMain.instance.showScreen(30);
                        return;
                    }
                    DownhillMain.instance.showScreen(22);
                    return;
                }
            }
        } else
        if((keys & 0x6000) != 0)
            DownhillMain.instance.showScreen(13);
    }

    // Ground height at a fixed-point x, interpolated between two track points
    public final long trackPositionAt(long x)
    {
        // Linear interpolation in FixedMath units: with heights 100 at point 5 and 110 at point 6,
        // x = toFixed(105) gives 100 + 10 * 5 / 20 = 102.5. x must lie before the last point so
        // index + 1 exists.
        int index = FixedMath.toInt(x) / 20;
        int point = pathPoints[index];
        int nextPoint = pathPoints[index + 1];
        long startX = FixedMath.toFixed(index * 20);
        long startY = FixedMath.toFixed(point & 0xffff);
        long endX = startX + FixedMath.toFixed(20L);
        return startY + FixedMath.div(FixedMath.mul(FixedMath.toFixed(nextPoint & 0xffff) - startY, x - startX), endX - startX);
    }

    /**
     * Tests every rider point against the ground segment under it.
     */
    public final void resolveContacts()
    {
        int points[];
        // The upper 16 bits of each packed rider point are taken as its x.
        int index = (points = rider.packPoints()).length;
        while(--index >= 0)
        {
            int segment;
            // Points over segment 0 or the last two segments are skipped, keeping segment + 1 in
            // range.
            if((segment = (points[index] >>> 16) / 20) > 0 && segment < pointCount - 2)
            {
                int point = pathPoints[segment];
                int nextPoint = pathPoints[segment + 1];
                // The start point's full value is passed with the segment ends, so collide also
                // receives its flags.
                if(rider.collide(index, segment * 20, point & 0xffff, segment * 20 + 20, nextPoint & 0xffff, point))
                    idleTicks = 0;
            }
        }
    }

    /**
     * Reads game.dat in order: five int arrays for the Rider, the sprite code table, then the
     * terrain profile table.
     */
    private int[] loadGameData()
    {
        int sprites[] = null;
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/game.dat"));
            rider = new Rider(this, readIntArray(stream), readIntArray(stream), readIntArray(stream), readIntArray(stream), readIntArray(stream));
            sprites = readIntArray(stream);
            // Any exception leaves the fields not yet read unset and returns null if the sprite
            // table was not reached.
            startSpriteCode = sprites[5];
            finishSpriteCode = sprites[6];
            checkpointSpriteCode = sprites[7];
            hazardSpriteCode = sprites[11];
            bonusSpriteCode = sprites[12];
            goalSpriteCode = sprites[14];
            profileTable = readIntArray(stream);
            stream.close();
        }
        catch(Exception ex) { }
        return sprites;
    }

    /**
     * Reads a level resource: start offset, finish x, a checkpoint array, the track, a string
     * array, an int array and three object layers.
     */
    private void loadLevel(String name, int sprites[])
    {
        generatedLevel = false;
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + name + ".dat"));
            startOffset = stream.readInt();
            finishLineX = stream.readInt();
            // The stored checkpoints are read to keep the stream aligned, then replaced by evenly
            // spaced ones, one per entry in DownhillMain.splitTimes.
            checkpoints = readIntArray(stream);
            checkpointIndex = 0;
            checkpoints = new int[DownhillMain.splitTimes.length];
            // Checkpoints are spaced from x 0: start 100, finish 10100 and three splits give
            // spacing 10000 / 4 = 2500 and checkpoints at 2500, 5000 and 7500.
            int spacing = (finishLineX - startOffset) / (DownhillMain.splitTimes.length + 1);
            for(int index = 0; index < DownhillMain.splitTimes.length; index++)
                checkpoints[index] = (index + 1) * spacing;

            nextCheckpointX = checkpoints[checkpointIndex];
            checkpointTimes = new long[checkpoints.length];
            readTrack(stream);
            // Both arrays are read only to reach the object layers that follow.
            readStringArray(stream);
            readIntArray(stream);
            objectsLayerA = readObjectLayer(stream, sprites);
            objectsLayerB = readObjectLayer(stream, sprites);
            objectsLayerC = readObjectLayer(stream, sprites);
            // A level with no objects in any layer gets generated ones, seeded from its name so
            // each name always gets the same placement.
            if(objectsLayerA.length + objectsLayerB.length + objectsLayerC.length == 0)
            {
                seedRandom(name.hashCode());
                placeObjects(sprites, (pathPoints.length * 20 + 400) / 80, 80, 75);
            }
            stream.close();
        }
        catch(Exception ex) { }
    }

    /**
     * Reads the track points, builds segment tiles and marks the side hint before each gate.
     */
    private void readTrack(DataInputStream stream)
    throws IOException
    {
        int count = stream.readInt();
        pointCount = count;
        pathPoints = new int[count];
        segmentData = new int[count - 1];
        int previous = 0;
        int carry = 0;
        int step = 0;
        for(int index = 0; index < count; index++)
        {
            if(index == 0)
            {
                // The first point is stored as a full int; each later one is a byte delta with an
                // optional flags byte.
                pathPoints[index] = stream.readInt();
            } else
            {
                byte flags = 0;
                byte delta;
                // The delta's high bit says a flags byte follows; its low 7 bits give a height
                // change of -20 to +107, so byte 26 after height 100 gives 106.
                if(((delta = stream.readByte()) & 0x80) != 0)
                    flags = stream.readByte();
                pathPoints[index] = flags << 16 | previous + (delta & 0x7f) - 20;
            }
            int y = pathPoints[index] & 0xffff;
            if(index != 0)
            {
                int diff;
                // Height change is rounded to a multiple of 3 and the rounding error carried as
                // the next shift. From 100 to 105 the diff 5 becomes 6, profile 4 and step 1; then
                // 107 gives diff 107 - 106 = 1, rounded to 0, profile 2, shift 1, step -1.
                int rest = (diff = y - (previous + step)) % 3;
                int lastStep = step;
                if(rest != 0)
                {
                    if(rest != 1 && rest != -2)
                    {
                        diff++;
                        step = 1;
                    } else
                    {
                        diff--;
                        step = -1;
                    }
                } else
                {
                    step = 0;
                }
                int profile;
                // Profile 2 is flat; each 3 px of change moves one index, clamped to the table.
                if((profile = diff / 3 + 2) >= profileTable.length)
                    profile = profileTable.length - 1;
                if(profile < 0)
                    profile = 0;
                segmentData[index - 1] = lastStep << 16 | profile & 0xffff;
            }
            previous = y;
        }

        // mark the 20 points before each gate with its side
        int sideFlag = 0;
        int remaining = 0;
        // Walks from the end toward index 1, so index 0 never gets a side flag.
        int index = pathPoints.length;
        while(--index > 0)
        {
            // Side bits from a previous pass are cleared before being reassigned.
            int cleared = pathPoints[index] & ~0x300000;
            if((cleared & 0x50000) != 0)
            {
                sideFlag = 0x100000;
                remaining = 20;
            } else
            if((cleared & 0xa0000) != 0)
            {
                sideFlag = 0x200000;
                remaining = 20;
            }
            // A gate point and the 19 points before it get its side flag; a nearer gate met first
            // restarts the count with its own side.
            if(remaining > 0)
                remaining--;
            else
                sideFlag = 0;
            pathPoints[index] = cleared | sideFlag;
        }
    }

    /**
     * Packs an object as x << 48 | top y << 32 | sprite code, with its base on the lower of two
     * ground samples under it.
     */
    private long encodeObject(int sprites[], int kind, int x, int yOffset)
    {
        int sprite = sprites[kind];
        int left = x;
        int right = x;
        // Each kind narrows its sample points and lowers its y by a few pixels; other kinds use x
        // for both samples.
        switch(kind)
        {
        case 1:
            left += 6;
            right += 13;
            yOffset += 3;
            break;

        case 2:
            left += 4;
            right += 10;
            yOffset += 2;
            break;

        case 3:
            left += 0;
            right += 12;
            yOffset += 4;
            break;

        case 4:
            left += 4;
            right += 21;
            yOffset += 3;
            break;

        case 5:
            left += 0;
            right += 7;
            yOffset++;
            break;

        case 6:
            left += 4;
            right += 10;
            yOffset++;
            break;

        case 7:
            left += 2;
            right += 7;
            yOffset++;
            break;

        default:
            break;
        }
        int leftIndex;
        // Sample indices are clamped to the last segment so index + 1 stays in range.
        if((leftIndex = left / 20) >= pathPoints.length - 1)
            leftIndex = pathPoints.length - 2;
        int leftY = (pathPoints[leftIndex] & 0xffff) + ((pathPoints[leftIndex + 1] & 0xffff) - (pathPoints[leftIndex] & 0xffff)) * (leftIndex * 20 - left) / 20;
        int rightIndex;
        if((rightIndex = (right + (sprite >>> 24)) / 20) >= pathPoints.length - 1)
            rightIndex = pathPoints.length - 2;
        int rightY = (pathPoints[rightIndex] & 0xffff) + ((pathPoints[rightIndex + 1] & 0xffff) - (pathPoints[rightIndex] & 0xffff)) * (rightIndex * 20 - right) / 20;
        // Screen y grows downward, so the larger sample is the lower ground; the top is that minus
        // the sprite height plus yOffset. Kind 1 at x 400 with a 10 px wide sprite samples at 406
        // and 423.
        return (long)x << 48 | (long)((leftY > rightY ? leftY : rightY) - (sprite >> 16 & 0xff) + yOffset) << 32 | sprite;
    }

    /**
     * Fills layers A and C with count generated objects each, leaving layer B as it was, and
     * places a finish object and a start object in each.
     */
    private void placeObjects(int sprites[], int count, int spacing, int spread)
    {
        // Gust marks from any earlier placement are cleared first.
        for(int index = 0; index < pathPoints.length; index++)
            pathPoints[index] &= ~0x400000;

        objectsLayerA = new long[count];
        objectsLayerC = new long[count];
        // Objects come in groups: a new group starts with a wide gap and later members follow
        // closely. The first group has 2 to 4 objects and later ones 2 to 5.
        int baseGap = spacing;
        int gapRange = spread;
        int position = 0;
        boolean finishPlaced = false;
        int groupLeft;
        if((groupLeft = nextRandom() % 3) < 0)
            groupLeft = -groupLeft;
        groupLeft++;
        int groupType;
        if((groupType = nextRandom() % 3) < 0)
            groupType = -groupType;
        boolean markGust = false;
        for(int index = 0; index < count; index++)
        {
            int kind = 0;
            int gap;
            int range;
            if(groupLeft < 0)
            {
                if((groupType = nextRandom() % 3) < 0)
                    groupType = -groupType;
                if((groupLeft = nextRandom() % 4) < 0)
                    groupLeft = -groupLeft;
                groupLeft++;
                gap = baseGap * 2;
                range = gapRange * 2;
                // A group of kinds 5 to 7 with 4 or 5 objects marks a gust point before its first
                // object.
                if(groupType == 0 && groupLeft >= 3)
                    markGust = true;
            } else
            {
                gap = baseGap / 3;
                range = gapRange / 3;
            }
            groupLeft--;
            // Group type picks kinds 5 to 7, 1 to 2 or 3 to 4; one group keeps one type.
            switch(groupType)
            {
            case 0:
                if((kind = nextRandom() % 3) < 0)
                    kind = -kind;
                kind += 5;
                break;

            case 1:
                if((kind = nextRandom() % 2) < 0)
                    kind = -kind;
                kind++;
                break;

            case 2:
                if((kind = nextRandom() % 2) < 0)
                    kind = -kind;
                kind += 3;
                break;

            default:
                break;
            }
            int sprite = sprites[kind];
            // nextRandom can be negative, so the remainder spans -range + 1 to range - 1. With
            // spacing 80 and spread 75 a new group adds 160 ± 149 plus the sprite width, and a
            // group member 26 ± 24, so x always increases.
            if((position += gap + nextRandom() % range + (sprite >> 24 & 0xff)) > finishLineX && !finishPlaced)
            {
                // The first object to pass finishLineX is replaced by the sprites[14] entry at
                // finishLineX, 35 px above the ground there plus its segment shift.
                objectsLayerA[index] = (long)finishLineX << 48 | (long)(pathPoints[finishLineX / 20] & 0xffff) + (segmentData[finishLineX / 20] >> 16) - 35L << 32 | sprites[14];
                finishPlaced = true;
            } else
            {
                objectsLayerA[index] = encodeObject(sprites, kind, position, -15);
                // The gust flag goes on the point 40 px before the group's first object, where
                // drawTerrain plays the wind sound.
                if(markGust)
                {
                    int marker;
                    if((marker = (position - 40) / 20) > 0 && marker < pathPoints.length)
                        pathPoints[marker] |= 0x400000;
                    markGust = false;
                }
            }
        }
        // If no object reached the finish line the last slot takes the finish entry.
        if(!finishPlaced)
            objectsLayerA[objectsLayerA.length - 1] = (long)finishLineX << 48 | (long)(pathPoints[finishLineX / 20] & 0xffff) + (segmentData[finishLineX / 20] >> 16) - 35L << 32 | sprites[14];
        int positionC = 0;
        boolean finishPlacedC = false;
        int groupLeftC;
        if((groupLeftC = nextRandom() % 3) < 0)
            groupLeftC = -groupLeftC;
        groupLeftC++;
        int groupTypeC;
        if((groupTypeC = nextRandom() % 2) < 0)
            groupTypeC = -groupTypeC;
        // Layer C uses kinds 1 to 2 or 3 to 4 in groups of 2 to 4, with the same gap rules.
        for(int index = 0; index < count; index++)
        {
            int kind = 0;
            int gap;
            int range;
            if(groupLeftC < 0)
            {
                if((groupTypeC = nextRandom() % 2) < 0)
                    groupTypeC = -groupTypeC;
                if((groupLeftC = nextRandom() % 3) < 0)
                    groupLeftC = -groupLeftC;
                groupLeftC++;
                gap = baseGap * 2;
                range = gapRange * 2;
            } else
            {
                gap = baseGap / 3;
                range = gapRange / 3;
            }
            groupLeftC--;
            switch(groupTypeC)
            {
            case 0:
                if((kind = nextRandom() % 2) < 0)
                    kind = -kind;
                kind++;
                break;

            case 1:
                if((kind = nextRandom() % 2) < 0)
                    kind = -kind;
                kind += 3;
                break;

            default:
                break;
            }
            int sprite = sprites[kind];
            if((positionC += gap + nextRandom() % range + (sprite >> 24 & 0xff)) > finishLineX && !finishPlacedC)
            {
                finishPlacedC = true;
                objectsLayerC[index] = finishLineX - 6L << 48 | (long)(pathPoints[finishLineX / 20] & 0xffff) + (segmentData[finishLineX / 20] >> 16) + 3L - 35L << 32 | sprites[13];
            } else
            {
                // yOffset 50 ± 29 places these objects 21 to 79 px lower than their ground base.
                objectsLayerC[index] = encodeObject(sprites, kind, positionC, 50 + nextRandom() % 30);
            }
        }

        if(!finishPlacedC)
            objectsLayerC[objectsLayerC.length - 1] = finishLineX - 6L << 48 | (long)(pathPoints[finishLineX / 20] & 0xffff) + (segmentData[finishLineX / 20] >> 16) + 3L - 35L << 32 | sprites[13];
        // Slot 0 of both layers is overwritten with start entries beside startOffset, based on
        // point 5's height.
        objectsLayerA[0] = startOffset - 5L << 48 | (pathPoints[5] & 0xffff) - 37L << 32 | sprites[14];
        objectsLayerC[0] = startOffset - 11L << 48 | (pathPoints[5] & 0xffff) + 3L - 37L << 32 | sprites[13];
    }

    /**
     * Reads count entries, each an int that becomes the high 32 bits and a byte indexing the
     * sprite table.
     */
    private long[] readObjectLayer(DataInputStream stream, int sprites[])
    throws IOException
    {
        int count = stream.readInt();
        long objects[] = new long[count];
        for(int index = 0; index < count; index++)
            objects[index] = (long)stream.readInt() << 32 | sprites[stream.readByte()];

        return objects;
    }

    /**
     * Reads an int count followed by that many ints.
     */
    private int[] readIntArray(DataInputStream stream)
    throws IOException
    {
        int count = stream.readInt();
        int values[] = new int[count];
        for(int index = 0; index < count; index++)
            values[index] = stream.readInt();

        return values;
    }

    /**
     * Reads an int count followed by that many UTF strings.
     */
    private String[] readStringArray(DataInputStream stream)
    throws IOException
    {
        int count = stream.readInt();
        String values[] = new String[count];
        for(int index = 0; index < count; index++)
            values[index] = stream.readUTF();

        return values;
    }

    /**
     * Recomputes every segment's profile and shift from the current heights, with the same
     * rounding and carry as readTrack; generateLevel needs it because it writes heights directly.
     */
    public final void rebuildSlopes()
    {
        int previous = pathPoints[0] & 0xffff;
        int step = 0;
        int length = pathPoints.length;
        for(int index = 1; index < length; index++)
        {
            int y;
            int diff;
            int rest = (diff = (y = pathPoints[index] & 0xffff) - (previous + step)) % 3;
            int lastStep = step;
            if(rest != 0)
            {
                if(rest != 1 && rest != -2)
                {
                    diff++;
                    step = 1;
                } else
                {
                    diff--;
                    step = -1;
                }
            } else
            {
                step = 0;
            }
            int profile;
            if((profile = diff / 3 + 2) >= profileTable.length)
                profile = profileTable.length - 1;
            if(profile < 0)
                profile = 0;
            segmentData[index - 1] = lastStep << 16 | profile & 0xffff;
            previous = y;
        }
    }

    /**
     * Compares the run with stored results, updates them on a new best and returns the medal
     * earned, 1 to 3, or 4 for none.
     */
    private int recordResult(long time)
    {
        int medal = 4;
        // Generated levels with a levelId keep one best time and its splits per slot; levelId 0 to
        // 3 picks the table.
        if(generatedLevel && levelId >= 0)
        {
            long records[] = null;
            switch(levelId)
            {
            case 0:
                records = DownhillMain.downRecords;
                break;

            case 1:
                records = DownhillMain.superRecords;
                break;

            case 2:
                records = DownhillMain.giantRecords;
                break;

            case 3:
                records = DownhillMain.slalomRecords;
                break;

            default:
                break;
            }
            newRecord = false;
            // Each slot holds the time then the splits: with 3 checkpoints, slot 2 uses index 8
            // for the time and 9 to 11 for splits. 0 or less means empty.
            if(records[scoreSlot * (checkpointTimes.length + 1)] <= 0L || records[scoreSlot * (checkpointTimes.length + 1)] > time)
            {
                records[scoreSlot * (checkpointTimes.length + 1)] = time;
                System.arraycopy(checkpointTimes, 0, records, scoreSlot * (checkpointTimes.length + 1) + 1, checkpointTimes.length);
                newRecord = true;
                DownhillMain.saveProgress();
            }
        } else
        if(!generatedLevel)
        {
            // Stored levels 0 to 3 use arrays holding three medal limit times, the best time at 3
            // (negative when none) and the best run's splits from 4.
            long times[];
            switch(levelId)
            {
            case 0:
                times = DownhillMain.downTimes;
                break;

            case 1:
                times = DownhillMain.superTimes;
                break;

            case 2:
                times = DownhillMain.giantTimes;
                break;

            case 3:
                times = DownhillMain.slalomTimes;
                break;

            default:
                newRecord = false;
                // Other levels are scored by reset count, fewer being better; funScores holds
                // three medal limits and the best count at index 3, negative when none.
                if(DownhillMain.funScores[3] < 0)
                    newRecord = true;
                else
                if(DownhillMain.funScores[3] > rider.resetCount)
                    newRecord = true;
                if(DownhillMain.funScores[0] >= rider.resetCount)
                    medal = 1;
                else
                if(DownhillMain.funScores[1] >= rider.resetCount)
                    medal = 2;
                else
                if(DownhillMain.funScores[2] >= rider.resetCount)
                    medal = 3;
                // medalTier is the better of the stored trophy and this run's medal, and is saved
                // only with a new best.
                medalTier = DownhillMain.trophies[levelId];
                if(DownhillMain.trophies[levelId] > medal)
                    medalTier = medal;
                if(DownhillMain.trophies[levelId] == 4 && medalTier < 4)
                {
                    firstMedal = true;
                    allMedals = true;
                }
                if(newRecord)
                {
                    DownhillMain.trophies[levelId] = medalTier;
                    DownhillMain.funScores[3] = rider.resetCount;
                    DownhillMain.saveProgress();
                }
                return medal;
            }
            newRecord = false;
            if(times[3] < 0L)
                newRecord = true;
            else
            if(times[3] > time)
                newRecord = true;
            medalTier = DownhillMain.trophies[levelId];
            // Limits are checked best first, so a time equal to a limit earns that medal.
            if(times[0] >= time)
                medal = 1;
            else
            if(times[1] >= time)
                medal = 2;
            else
            if(times[2] >= time)
                medal = 3;
            if(DownhillMain.trophies[levelId] > medal)
                medalTier = medal;
            // firstMedal is set whenever a level whose stored tier was 4 earns any medal.
            if(DownhillMain.trophies[levelId] == 4 && medalTier < 4)
            {
                firstMedal = true;
                allMedals = true;
                for(int index = 0; index < DownhillMain.trophies.length && allMedals; index++)
                    if(DownhillMain.trophies[index] >= 4)
                        allMedals = false;

            }
            if(newRecord)
            {
                DownhillMain.trophies[levelId] = medalTier;
                times[3] = time;
                System.arraycopy(checkpointTimes, 0, times, 4, checkpointTimes.length);
                DownhillMain.saveProgress();
            }
        } else
        {
            // Generated levels without a levelId compare against DownhillMain.targetTime, which
            // update overwrites only after this returns.
            newRecord = DownhillMain.targetTime <= 0L || DownhillMain.targetTime > time;
        }
        return medal;
    }

    /**
     * Builds a track from a seed: parameters for the course type, evenly spaced checkpoints, noisy
     * descending ground with alternating gates, then objects and segment tiles.
     */
    private void generateLevel(int type, long seed)
    {
        generatedLevel = true;
        seedRandom(seed);
        int length = 10000;
        int drop = 3500;
        int gateSpacing = 200;
        int gateJitter = 50;
        int baseOffset = 0;
        int mediumScale = 5000;
        int phase = 0;
        int coarseDivisor = 125;
        int mediumDivisor = 2000;
        int fineDivisor = 5000;
        boolean randomType = false;
        // A negative type picks one of the four types from the generator and also creates new
        // reference times.
        if(type < 0)
        {
            type = nextRandom() % 4;
            randomType = true;
        }
        if(type < 0)
            type = -type;
        mode = type;
        startOffset = 100;
        int splits = 1;
        switch(type)
        {
        case 0:
            length = 20000;
            drop = 5000;
            gateSpacing = 40;
            gateJitter = 30;
            mediumScale = 5000;
            coarseDivisor = 140;
            mediumDivisor = 2000;
            fineDivisor = 5000;
            splits = 4;
            break;

        case 1:
            length = 15000;
            drop = 3700;
            gateSpacing = 30;
            gateJitter = 10;
            mediumScale = 5000;
            coarseDivisor = 150;
            mediumDivisor = 2100;
            fineDivisor = 5500;
            splits = 3;
            break;

        case 2:
            length = 12000;
            drop = 3500;
            gateSpacing = 15;
            gateJitter = 5;
            mediumScale = 5000;
            coarseDivisor = 150;
            mediumDivisor = 2100;
            fineDivisor = 5500;
            splits = 2;
            break;

        case 3:
            length = 10000;
            drop = 3000;
            gateSpacing = 6;
            gateJitter = 3;
            mediumScale = 4000;
            coarseDivisor = 500000;
            mediumDivisor = 2100;
            fineDivisor = 5500;
            splits = 1;
            break;

        default:
            break;
        }
        // The finish sits 5 points past the course length: 20000 gives (1000 + 5) * 20 = 20100.
        finishLineX = (length / 20 + 5) * 20;
        checkpoints = new int[splits];
        checkpointTimes = new long[splits];
        // With a random type the references are one minute per section: type 2 has 2 splits, so
        // checkpoints at 1 and 2 minutes and a target of 3.
        if(randomType)
        {
            DownhillMain.splitTimes = new long[splits];
            DownhillMain.targetTime = (splits + 1) * 60 * 1000;
        }
        for(int index = 0; index < splits; index++)
        {
            // Spacing counts from x 0: type 1 gives finishLineX 15100 and checkpoints at 3750,
            // 7500 and 11250.
            checkpoints[index] = ((finishLineX - startOffset) * (index + 1)) / (splits + 1);
            checkpointTimes[index] = 0L;
            if(randomType)
                DownhillMain.splitTimes[index] = (index + 1) * 60 * 1000;
        }

        // Three random ints seed the noise coordinates; noiseX moves by one per point.
        int noiseX = nextRandom();
        int noiseY = nextRandom();
        int noiseZ = nextRandom();
        // First gate at point 15; leftGate picks its side from the generator's sign.
        int nextGate = 15;
        boolean leftGate = nextRandom() < 0;
        pathPoints = new int[length / 20 + 20];
        segmentData = new int[length / 20 + 20];
        int index = 0;
        int baseHeight = 100;
        // Points 0 to 5 are flat at height 100.
        while(index < 6)
            pathPoints[index++] = 100;
        // Base height falls by drop spread over the points: type 0 gives 5000 / 1000 = 5 px per
        // point.
        int slope = drop / (length / 20);
        while(index < length / 20 + 5)
        {
            baseHeight += slope;
            // fade the noise in over the first 30 points
            int amplitude = 65536;
            // Amplitude rises linearly from point 5: point 6 gets 65536 / 30 = 2184, and from
            // point 35 the full 65536.
            if(index < 35)
                amplitude = (index - 5 << 16) / 30;
            int flags = 0;
            // The 19 points before a gate carry its side flag and the gate point its gate flag;
            // type 0 uses 0x80000 for right gates, the others 0x20000.
            if(index > nextGate - 20 && nextGate < length / 20 + 5)
            {
                if(index == nextGate)
                {
                    if(type != 0)
                        flags = leftGate ? 0x40000 : 0x20000;
                    else
                        flags = leftGate ? 0x40000 : 0x80000;
                    leftGate = !leftGate;
                    // Next gate follows gateSpacing points later, plus a remainder that may be
                    // negative: type 3 gives 6 ± 2 points, 80 to 160 px.
                    nextGate = index + gateSpacing + nextRandom() % gateJitter;
                } else
                {
                    flags = leftGate ? 0x100000 : 0x200000;
                }
            }
            noiseX++;
            int ground;
            // Three Noise.value samples scaled by their divisors are summed, scaled by the fade,
            // added to the base height, and the result is kept at 80 or more.
            if((ground = baseHeight + ((Noise.value(noiseX * 500, noiseY, noiseZ) / coarseDivisor + Noise.value(noiseY, noiseX * mediumScale, noiseZ) / mediumDivisor
                    + Noise.value(noiseY, noiseZ, noiseX * 10000) / fineDivisor) * amplitude >> 16)) < 80)
                ground = 80;
            pathPoints[index++] = flags | ground;
        }
        // 15 flat points after the finish cover the 140 px run-out and the two-point look-ahead.
        int last = pathPoints[index - 1] & 0xffff;
        while(index < length / 20 + 20)
            pathPoints[index++] = last;
        // loadGameData creates the rider here; 20000 px of course gives (20000 + 400) / 80 = 255
        // objects per layer.
        placeObjects(loadGameData(), (length + 400) / 80, 80, 75);
        rebuildSlopes();
    }

    /**
     * Uses the scrambling, multiplier, increment and 48-bit mask of java.util.Random, so
     * nextRandom yields the same sequence as new Random(seed).nextInt().
     */
    private void seedRandom(long seed)
    {
        rngState = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    /**
     * Returns the top 32 of the 48 state bits, which may be negative; callers take absolute values
     * of remainders where they need them.
     */
    private int nextRandom()
    {
        rngState = rngState * 25214903917L + 11L & 0xffffffffffffL;
        return (int)(rngState >>> 16);
    }
}
