package downhill;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Screen;

/**
 * Class SplashScreen
 * Displays the splash screens
 */
public final class SplashScreen extends Screen
{
    // Owner
    private DownhillMain owner;

    // All the image frames for the animation
    public Image[] frames;

    // Index of the current animation frame
    public int frameIndex;

    // The current frame to be rendered
    public Image currentFrame;

    // The amount of time to wait for the animation frame to play before advancing to the next
    public int frameTime;

    // True while the animation is playing
    public boolean playing;

    // The background color
    public int backgroundColor;

    // Time left until the next frame or the next caption blink
    public long timeLeft;

    // The caption to show after the animation has completed
    public String caption;

    // Whether the caption should be visible
    public boolean captionVisible = true;

    /**
     * Initialization.
     * @param animation all the animation frames
     * @param duration the amount of time to wait for the animation frame to play before advancing to the next
     * @param backgroundColor the background color to paint the background with before rendering the current frame
     * @param caption the caption to display when the animation has stopped
     */
    public SplashScreen(Image[] animation, int duration, int backgroundColor, String caption)
    {
        // Handle base initialization
        super(false);

        // Start at the beginning
        frameIndex = 0;

        // Set the animation frames
        frames = animation;

        // Get the first frame
        currentFrame = frames[0];

        // Set animation time
        frameTime = duration;

        // Set caption
        this.caption = caption;

        // Set background color
        this.backgroundColor = backgroundColor;

        // Start playing
        playing = true;

        // Start counting
        timeLeft = frameTime;
    }

    /**
     * Sets the owner of this instance.
     * @param o the owner
     */
    public final void setOwner(DownhillMain o)
    {
        // Must be set before the animation ends, because keyPressed then forwards every key to the
        // owner.
        owner = o;
    }

    /**
     * Ticks the splash screens.
     */
    public final void update()
    {
        // Advance the animation
        if (!playing)
        {
            // Repaints every tick while waiting, so the blinking caption shows.
            requestRepaint();

            // Waiting for a key to be pressed
            timeLeft -= deltaTime;

            // Blink the caption
            if (timeLeft < 0)
            {
                // The caption toggles every half frameTime. Example: frameTime 400 blinks about
                // every 200.
                timeLeft = frameTime / 2;
                captionVisible = !captionVisible;
            }
        }
        else
        {
            // Animation still playing
            timeLeft -= deltaTime;

            // Advance frames
            if (timeLeft < 0)
            {
                // The counter reloads instead of carrying the overshoot, so each frame lasts at
                // least frameTime.
                timeLeft = frameTime;

                ++frameIndex;
            }

            // The constructor reads frames[0], so at least one frame is required. After the last
            // frame, currentFrame keeps showing it.
            if (frameIndex < frames.length)
            {
                // Update the current frame
                currentFrame = frames[frameIndex];

                requestRepaint();
            }
            else
            {
                // We are finished; wait for a key to be pressed
                playing = false;

                // Start blinking
                timeLeft = frameTime / 2;
            }
        }
    }

    /**
     * Renders the current frame on the background color.
     * @param g The graphics object
     */
    public final void paint(Graphics g)
    {
        // Clear background
        g.setColor(backgroundColor);
        // The caption is drawn 10 px above the bottom edge and only while a frame exists.
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Render the current frame, if available
        if (currentFrame != null)
        {
            // Draw the next animation frame
            g.drawImage(currentFrame, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

            // Write the caption, if animation is finished
            g.setColor(0xffffff);
            if (!playing && captionVisible)
                drawText(g, caption, (screenWidth / 2), (screenHeight - 10), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Handles a key press.
     * @param keys the key bits
     * @param keyCode unused
     */
    public final void keyPressed(int keys, int keyCode)
    {
        // If the animation is finished, pass the key on to the owner
        if (!playing)
            owner.handleCommand(0, keys, true);
    }
}
