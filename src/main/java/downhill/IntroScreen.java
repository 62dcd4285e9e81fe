package downhill;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.GameDisplay;

/**
 * Text screen with phases 0 fade in, 1 show and wait, 2 fade out, 3 done.
 */
public final class IntroScreen extends engine.Screen 
{
	/** Current offset in pixels when scrolling text. */
	public int scrollPos = 0;
	public int textAnchor = 0;
	/** Time of the last key repeat. */
	public long lastTick = currentTime;
	/** Amount of time in ms between key repeats. */
	public int repeatDelay = 300;
	public String[] textLines = null;
	/** Current fade phase of the screen. */
	public int phase = 0;
	public int phaseTime = 0;
	public int phaseDuration = 800;

	private int pendingKeys;

	public DownhillMain game = null;
	
	/** Flag indicating if we should fade in/out when screen changes. */
	private boolean fades;
	public Image backgroundImage;

	private boolean exiting;

    private Image medalImage = null;

	public IntroScreen(boolean fadeAway) 
	{
		super(false);
		backgroundColor = 0xFFFFFF;
		lineColor = 0x92C9;
		fades = fadeAway;
		// Without fading there is no intro phase, and phase 2 ends on its first update.
		if (!fadeAway) 
		{
			// Start with displayed text already
			phase = 1;
		}
	}

	public final void setText(String text, int anchor) 
	{
		// A null text keeps the previous lines; the anchor is always replaced.
		if (text != null) {
			textLines = GameDisplay.wrapText(text, screenWidth, true);
		}
		textAnchor = anchor;
	}

	public final void keyPressed(int keys, int keyCode) 
	{
		if (phase == 1) 
		{
			// Start to scroll up/down
			if ((keys & 0x40)!=0) {
				scrollPos++;
				// scroll() only auto-steps once scrollTimer is above 0, so a manual scroll holds
				// off auto-scrolling.
				scrollTimer = Integer.MIN_VALUE+1;
			}
			else if ((keys & 2)!=0) {
				scrollPos--;
				if(scrollPos<0) scrollPos=0;
				scrollTimer = Integer.MIN_VALUE+1;
			}

			if (game != null && !exiting) 
			{
				// Keys 0x2000, 0x4000, and 0x100 without text go through phase 2 first; phase 2 is
				// only entered with game set.
				if ((keys & 0x2000) == 0 && (keys & 0x4000) == 0 && ((keys & 0x100) == 0 || textLines != null)) {
					// Pass the key straight to the game
					game.handleCommand(0, keys, false);
				}
				else 
				{
					// Remember the key and fade out before passing it on
					pendingKeys = keys;
					phase = 2;
				}
			}
			// The held-key repeat in update then waits a full repeatDelay after this press.
			lastTick = currentTime;
			requestRepaint();
		}
	}

	public final void update() 
	{
		// Check if next key repeat was reached
		if ((currentTime - lastTick) > repeatDelay) {
			if ((keyStates & 0x40)!=0) {
				// Scrolling down, increase line number
				scrollPos++;
				requestRepaint();
			}
			else if ((keyStates & 2)!=0) {
				// Scrolling up, decrease line number
				scrollPos--;
				if(scrollPos<0) scrollPos=0;
				requestRepaint();
			}
			lastTick = currentTime;
		}
		
		phaseTime+=deltaTime;

		switch(phase) {
		case 0:
			// Wait until timer finished
			if(phaseTime >= phaseDuration) {
				phase++;
				phaseTime = 0;
			}
			requestRepaint();
			return;
		case 1:
			// Wait for key press
			phaseTime=0;
			return;
		case 2:
			// Wait finished?
			if(phaseTime >= phaseDuration || !fades || textLines==null) {
				// Pass the stored key to the game
				phase++;
                game.handleCommand(0, pendingKeys, true);
			}
			requestRepaint();
		}
	}

	public final void paint(Graphics g) 
	{
		if (fades) {
			switch (phase) {
			case 0: OptionMenu.renderProgress(g, 100* phaseTime/phaseDuration);
			break;
			case 1: OptionMenu.paintSplitBackground(g);
			break;
			case 2: OptionMenu.renderProgress(g, 100-100*phaseTime/phaseDuration);
			break;
			}
		}
		else {
			g.setColor(backgroundColor);
			g.fillRect (0, 0, screenWidth, screenHeight);
			if (backgroundImage != null) {
				drawFrame(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), screenWidth/2, screenHeight/2, Graphics.VCENTER|Graphics.HCENTER);
			}
		}

		// Draw text while waiting for input
        if (phase == 1 && textLines != null) {
			// Draw text to screen
			scrollPos = drawLines(g, textLines, scrollPos, 0, 0, 0, 0, textAnchor, false);
		}
	}

	public final void scroll(Graphics g, long dt) 
	{
        scrollTimer = (int) (scrollTimer + dt);

        int len;
		// Twice the longer side, so diagonals every 2 px cover the screen: 240x320 draws 320
		// lines.
		if(screenWidth>screenHeight) 
			len = (screenWidth<<1);
		else 
			len = (screenHeight<<1);

		// Draw diagonal background lines
		g.setColor(lineColor);
		g.setClip(0, 0, screenWidth, screenHeight);
		while(len>0)  {
			g.drawLine(len, 0, 0, len);
			len-=2;
		}


		// Superimpose scrolling text
		if (phase == 1 && textLines != null) 
		{
			if(scrollTimer>0) {
				if(scrollDown) scrollPos++; else scrollPos--;
				if(scrollPos<0) { scrollPos=0; scrollDown=!scrollDown; }
				// One auto-scroll step per 1000 units of dt.
				scrollTimer = -1000;
				// Draw text to screen
				if(drawLines(g, textLines, scrollPos, 0, 0, 0, 0, textAnchor, false)!=scrollPos) {
					// Change direction if we can not draw past end or start
					scrollDown = !scrollDown;
				}
			}
			else
				scrollPos=drawLines(g, textLines, scrollPos, 0, 0, 0, 0, textAnchor, false);
		}
	}

    public int scrollTimer = -1000;
    public boolean scrollDown = true;

    public final void drawItem(Graphics g, int id, int x, int y, int w, int h, String text, int selected, boolean width) 
	{
		// Ids above 10 draw medal frame id-11 from a vertical strip of 13 px cells (id 12 reads y
		// 13), then item 6; if the image cannot load, nothing is drawn.
		if(id>10) {
			if(medalImage==null) {
				try {
					medalImage = Image.createImage("/medal.png");
				} catch (IOException e) {
					return;
				}
				
			}
			drawFrame(g, medalImage, 0, (id-11)*13, 13, 13, x+(w>>1)-30, y+34, Graphics.VCENTER|Graphics.HCENTER);
			super.drawItem(g, 6, x,y,w,h,text,selected,width);	
		}
		else
			super.drawItem(g, id, x,y,w,h,text,selected,width);
	}

}
