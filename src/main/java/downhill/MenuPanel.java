package downhill;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import engine.GameDisplay;

/**
 * Slide-in panel for options (mode 0), course results (mode 1) or track records (mode 2); state
 * runs 0 slide in, 1 wait for a key, 2 slide out, 3 closed.
 */
public final class MenuPanel extends engine.Screen
{

	/** Reference to main game object. */
	public DownhillMain game = null;

	/**
	 * 0 slide in, 1 waiting, 2 slide out, 3 done; paint draws nothing above 2.
	 */
	public int state = 0;
	public int stateTimer = 0;
	public int stateDuration = 800;

	// Key that closed the panel
	private int pressedKeys;

	/**
	 * 0 option text, 1 best time and next medal time, 2 track record; also picks the wrap range in
	 * keyPressed.
	 */
	private int mode;

	// Current level / record
	private int selected = 0;
	// Title
	private String title;

	/**
	 * Only set in mode 0; in mode 1 and 2 paint reuses linesWidth as scratch for label widths.
	 */
	private String[] lines;
	private int linesWidth;

	private int titleWidth;
		
	private int optionCount;

	private int[] trophies;
	
	private Sprite medalImage;
	
	private String bestTime;
	private int medalIndex = 3;

	private String nextMedalTime;
	private int nextMedalIndex = 3;


	// Panel
	private int panelX = 0;
	private int panelY = 0;
	// Direction for changing menu options
	private int direction = 1;
	private boolean animated = true;

	public MenuPanel(int mode, int index) 
	{
		super(false);
		this.mode = mode;
		selected = index;
		switch (mode) {
		case 0:
			// Setup the panel to display option
			setupOption(index); break;
		case 1:
			// Setup panel for selecting level
			panelY = (screenHeight - softkeyHeight - 5 * lineHeight - 5 - 5) >> 1;
			// Start offset of the slide; paint moves xOff from panelX down to 0 over
			// stateDuration.
			panelX = screenWidth + 105;
			optionCount = 0;
			// Same array as DownhillMain.trophies, not a copy.
			trophies = DownhillMain.trophies;
			// Counts entries below 4; fewer than four such entries leaves 4 options, otherwise the
			// fifth (index 4) is offered.
			for (int i=0; i<trophies.length; i++) 
				if(trophies[i]<4) optionCount++;
			// Bonus not unlocked
			if(optionCount<4) optionCount=4;
			else optionCount=5;
			// Sprite frames are 13x13; if loading fails medalImage stays null.
			try {
				medalImage = new Sprite(Image.createImage("/medal.png"), 13, 13);
			} catch (NullPointerException e) {
			} catch (IOException e) {
			}
			setupLevel(index);
			break;
		case 2:
			// Setup panel for selecting track
			panelY = (screenHeight - softkeyHeight - 2 * lineHeight - 5) >> 1;
			panelX = screenWidth + 45;
			setupRecord(index);
			break;
		}
	}

	private void setupOption(int index) 
	{
		// Load appropriate string
		if (index < 0) index = 0;
		else if (index > 2) index = 2;
		selected = index;
		// Title and body are parallel tables: index 1 uses texts[27] and texts[30].
		title = DownhillMain.texts[26 + index];
		// A null Graphics only measures; the return value is the text width.
		titleWidth = drawText(null, title, 0,0, 0);
		lines = GameDisplay.wrapText(DownhillMain.texts[29 + index], (screenWidth - 2*charWidth), false);
		int n=0;
		linesWidth = 0;
		for (int i=0; i<lines.length; i++) {
			n = drawText(null, lines[i], 0,0, 0);
			if(n>linesWidth) linesWidth = n;
		}

		// More lines give a longer slide: 3 lines start at screenWidth + 60.
		panelX = screenWidth + (1 + lines.length) * 15;
		// Centres title plus body lines (and 2 px gap) above the softkey area.
		panelY = (screenHeight-softkeyHeight-((1+lines.length)*lineHeight+2)) >> 1;
	}

	private void setupLevel(int index) 
	{
		// Load appropriate string
		if (index < 0) index = 0;
		else if (index >= optionCount) index = optionCount-1;
		selected = index;
		switch(index) {
		case 0:
			title = DownhillMain.texts[57]; break;
		case 1:
			title = DownhillMain.texts[58]; break;
		case 2:
			title = DownhillMain.texts[59]; break;
		case 3:
			// Index 3 uses texts[56], the same title setupRecord uses for course type 3.
			title = DownhillMain.texts[56]; break;
		case 4:
			title = DownhillMain.texts[60]; break;
		}
		titleWidth = drawText(null, title, 0,0, 0);

		long bestTimeLong = 0;
		long nextMedalTimeLong = 0;
		// A trophy value below 2 gives a negative index, meaning no better medal is left; trophy 3
		// reads element 1, the silver time.
		int nextMedal = DownhillMain.trophies[index] - 2;
		switch (index) {
		case 0:
			bestTimeLong = DownhillMain.downTimes[3];
			if(nextMedal>=0) nextMedalTimeLong = DownhillMain.downTimes[nextMedal];
			break;
		case 1:
			bestTimeLong = DownhillMain.superTimes[3];
			if(nextMedal>=0) nextMedalTimeLong = DownhillMain.superTimes[nextMedal];
			break;
		case 2:
			bestTimeLong = DownhillMain.giantTimes[3];
			if(nextMedal>=0) nextMedalTimeLong = DownhillMain.giantTimes[nextMedal];
			break;
		case 3:
			bestTimeLong = DownhillMain.slalomTimes[3];
			if(nextMedal>=0) nextMedalTimeLong = DownhillMain.slalomTimes[nextMedal];
			break;
		case 4:
			// Index 4 holds scores, not times: zero is shown as a score, and only negative means
			// none.
			bestTimeLong = DownhillMain.funScores[3];
			if(nextMedal>=0) 
				nextMedalTime = DownhillMain.funScores[nextMedal] + " "+DownhillMain.texts[70];
			else
				nextMedalTime = "-";
			
			if(bestTimeLong<0) bestTime = "-";
			else bestTime = bestTimeLong + " "+DownhillMain.texts[70];

			medalIndex = DownhillMain.trophies[index]-1;
			nextMedalIndex = nextMedal;
			return;
		}
		// Times of zero or less count as no record.
		if(bestTimeLong<=0) bestTime = "-";
		else bestTime = DownhillMain.formatTime(bestTimeLong, true);
		// Only 0..2 draw a medal in paint; other values show text alone.
		medalIndex = DownhillMain.trophies[index]-1;
		if(nextMedal >=0) 
			nextMedalTime = DownhillMain.formatTime(nextMedalTimeLong, true);
		else
			nextMedalTime = "-";
		nextMedalIndex = nextMedal;
	}

	private void setupRecord(int index) 
	{
		// Load appropriate string
		if (index < 0) index = 0;
		else if (index > 4) index = 4;
		selected = index;
		long timeLong=0;
		switch (DownhillMain.courseType) {
		case 0: 
			// Record arrays are strided per course: downhill index 2 reads element 10, slalom
			// index 2 reads element 4.
			timeLong = DownhillMain.downRecords[index*5]; 
			title = DownhillMain.texts[57]+" "+(index+1);
			break;
		case 1: 
			timeLong = DownhillMain.superRecords[index*4];
			title = DownhillMain.texts[58]+" "+(index+1);
			break;
		case 2: 
			timeLong = DownhillMain.giantRecords[index*3]; 
			title = DownhillMain.texts[59]+" "+(index+1);
			break;
		case 3: 
			timeLong = DownhillMain.slalomRecords[index*2]; 
			title = DownhillMain.texts[56]+" "+(index+1);
			break;
		}
		if(timeLong>0) bestTime = DownhillMain.formatTime(timeLong, true);
		else bestTime = "-";
		titleWidth = drawText(null, title, 0,0, 0);
	}

	public final void update() 
	{
		// State 1 resets the timer each frame so it cannot grow while waiting.
		stateTimer+= deltaTime;
		switch(state) {
		case 0:
			// Wait until timer finished
			if(stateTimer >= stateDuration) {
				state++;
				stateTimer = 0;
			}
			requestRepaint();
			return;
		case 1:
			// Wait for key press
			stateTimer=0;
			return;
		case 2:
			// Wait finished?
			if(stateTimer >= stateDuration) {
				// Display again with new data (left / right)
				if ((pressedKeys & 0x24) != 0) {
					switch (mode) {
					case 0:
						// Setup the panel to select option
						setupOption(selected);
						break;
					case 1:
						// Setup panel for selecting level
						setupLevel(selected);
						break;
					case 2:
						// Setup panel for selecting track
						setupRecord(selected);
						break;
					}
					// Reset for new panel
					state=0;
					stateTimer = 0;
				}
				else if((pressedKeys & 0x6100)!=0) {
					// Close this panel and continue game
					state++;
					// State 3 stops painting; the stored key lets the game tell which key closed
					// the panel.
					game.handleCommand(selected, pressedKeys, true);
				}
			}
			requestRepaint();
		}
	}

	public final void paint(Graphics g) 
	{
		if (state > 2) return;
		// X-offset of whole panel 
		int xOff=0;
		
		switch (state) {
		case 0:
			// Animated pull out
			xOff = panelX - (panelX * stateTimer / stateDuration);
			if(animated)
				OptionMenu.renderProgress(g, 100*stateTimer/stateDuration);
			else
				OptionMenu.paintSplitBackground(g);
			break;
		case 1:
			OptionMenu.paintSplitBackground(g);
			xOff=0;
			break;
		case 2:
			// Slides from 0 to -panelX; direction -1 mirrors both slides.
			xOff = -(panelX * stateTimer / (stateDuration));
			if(animated)
				OptionMenu.renderProgress(g, 100*(stateDuration-stateTimer)/stateDuration);
			else
				OptionMenu.paintSplitBackground(g);
			
			break;
		}
		xOff *= direction;

		// Y-offset of current item
		int itemY=0;
		int m;
		// Y-offset of whole panel
		int yOff = panelY;

		// Draw title
		m = (screenWidth - titleWidth) >> 1;
		// Highlight and arrows only while the panel is waiting for input.
		if(state==1) {
			g.setColor(OptionMenu.borderColor);
			g.drawRect(m-20, yOff-3, titleWidth+40, lineHeight);
			g.setColor(OptionMenu.selectionColor);
			g.fillRect(m-19, yOff-2, titleWidth+39, lineHeight-1);
			OptionMenu.drawArrow(g, m-10, yOff+4, OptionMenu.DIRECTION_LEFT);
			OptionMenu.drawArrow(g, screenWidth-(m-10), yOff+4, OptionMenu.DIRECTION_RIGHT);
		}
		drawText(g, title, m+xOff, yOff, 0);
		itemY=yOff + lineHeight;
		switch (mode) {
		case 0:
			// Draw instruction text
			itemY+=2;
			m=((screenWidth-linesWidth) >> 1)+xOff;
			for (int i=0; i<lines.length; i++) {
				drawText(g, lines[i], m, itemY, 0);
				itemY+=lineHeight;
			}
			break;
		case 1:
			// Draw best time
			itemY+=5;
			linesWidth = drawText(null, DownhillMain.texts[16], 0,0,0);
			g.setColor(OptionMenu.borderColor);
			g.drawRect(((screenWidth - linesWidth) >> 1)+xOff, itemY+textBaseline, linesWidth, 2);
			g.setColor(OptionMenu.selectionColor);
			g.drawLine(((screenWidth - linesWidth) >> 1)+1+xOff, itemY+textBaseline+1, ((screenWidth - linesWidth) >> 1)+linesWidth-1+xOff, itemY+textBaseline+1);

			drawText(g, DownhillMain.texts[16], ((screenWidth - linesWidth) >> 1)+xOff, itemY, 0);
			itemY+=lineHeight;
			linesWidth = drawText(null, bestTime, 0,0,0);
			m=((screenWidth-linesWidth) >> 1)+xOff;
			if(medalIndex<3 && medalIndex>=0)
			{
				medalImage.setFrame(medalIndex);
				medalImage.setPosition(m-10, itemY);
				medalImage.paint(g);
				drawText(g, bestTime, m+10, itemY, 0);
			}
			else
				drawText(g, bestTime, m, itemY, 0);
				
			itemY+=lineHeight;
			
			// Draw the time the next medal needs
			itemY+=5;
			linesWidth = drawText(null, DownhillMain.texts[68], 0,0,0);
			g.setColor(OptionMenu.borderColor);
			g.drawRect(((screenWidth - linesWidth) >> 1)+xOff, itemY+textBaseline, linesWidth, 2);
			g.setColor(OptionMenu.selectionColor);
			g.drawLine(((screenWidth - linesWidth) >> 1)+1+xOff, itemY+textBaseline+1, ((screenWidth - linesWidth) >> 1)+linesWidth-1+xOff, itemY+textBaseline+1);

			drawText(g, DownhillMain.texts[68], ((screenWidth - linesWidth) >> 1)+xOff, itemY, 0);
			itemY+=lineHeight;
			linesWidth = drawText(null, nextMedalTime, 0,0,0);
			m=((screenWidth-linesWidth) >> 1)+xOff;
			if(nextMedalIndex>=0)
			{
				medalImage.setFrame(nextMedalIndex);
				medalImage.setPosition(m-10, itemY);
				medalImage.paint(g);
				drawText(g, nextMedalTime, m+10, itemY, 0);
			}
			else
				drawText(g, nextMedalTime, m, itemY, 0);
			
			break;
		case 2:
			// Draw best time
			itemY+=5;
			linesWidth = drawText(null, DownhillMain.texts[16], 0,0,0);
			g.setColor(OptionMenu.borderColor);
			g.drawRect(((screenWidth - linesWidth) >> 1)+xOff, itemY+textBaseline, linesWidth, 2);
			g.setColor(OptionMenu.selectionColor);
			g.drawLine(((screenWidth - linesWidth) >> 1)+1+xOff, itemY+textBaseline+1, ((screenWidth - linesWidth) >> 1)+linesWidth-1+xOff, itemY+textBaseline+1);

			drawText(g, DownhillMain.texts[16], ((screenWidth - linesWidth) >> 1)+xOff, itemY, 0);
			itemY+=lineHeight;
			linesWidth = drawText(null, bestTime, 0,0,0);
			drawText(g, bestTime, ((screenWidth-linesWidth) >> 1)+xOff, itemY, 0);
			break;
		}
	}

	public final void keyPressed(int keys, int keyCode) 
	{
		if (state == 1) {
			switch (mode) {
			case 0:
				if ((keys & 4) != 0) {
					selected--;
					// Left wraps to the last entry and makes the panel slide the other way.
					if(selected<0) selected = 2;
					// Change direction 
					direction=-1;
					// Don't use animated panel
					animated=false;
				}
				else if ((keys & 0x20) != 0) {
					selected++;
					if(selected>2) selected = 0;
					// Direction back to default
					direction=1;
					// Don't use animated panel
					animated=false;
				}
				break;
			case 1:
				if ((keys & 4) != 0) {
					selected--;
					if(selected<0) 
						selected=optionCount-1;
					// Change direction 
					direction=-1;
					// Don't use animated panel
					animated=false;
				}
				else if ((keys & 0x20) != 0) {
					selected++;
					if(selected>=optionCount) selected = 0;
					// Direction back to default
					direction=1;
					// Don't use animated panel
					animated=false;
				}
				break;
			case 2:
				if ((keys & 4) != 0) {
					selected--;
					if(selected<0) selected=4;
					// Change direction 
					direction=-1;
					// Don't use animated panel
					animated=false;
				}
				else if ((keys & 0x20) != 0) {
					selected++;
					if(selected>4) selected = 0;
					// Direction back to default
					direction=1;
					// Don't use animated panel
					animated=false;
				}
				break;
			}
			// Check fire
			if ((keys & 0x6100)!=0) {
				direction=1;
				animated=true;
			}
			// Next state
			if ((keys & 0x6124)!=0) {
				state++;
				stateTimer = 0;
				// Remember this key for later continue
				pressedKeys = keys;
			}

			stateDuration = 800;
		}
	}
}
