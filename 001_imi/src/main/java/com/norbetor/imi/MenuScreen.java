/*
 * A single canvas that shows whichever MenuState it is given. The state's kind picks the splash,
 * menu, list or scrolling-text layout, its items are the choices, and actionTarget is where the
 * back key goes. enterState switches state, and on first visit it loads and wraps the help, about
 * or bt text. handleKey moves the selection, and activateSelected enters the chosen item's target.
 * onUpdate advances splash screens after three seconds and restarts the music whenever it is not
 * playing.
 */
package com.norbetor.imi;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends AppCanvas {

	public MenuState state;

	public int selected;

	/**
	 * Enters the first state with item 0 as the starting point, which also shows this screen
	 * through App.
	 */
	public MenuScreen(MenuState state) {
		enterState(state, 0);
	}

	private Image titleImage;
	private Image titleBackground;

	protected static final Font menuFont = App.defaultFont, bodyFont = App.textFont;

	/**
	 * Loads every image and the music, and starts the music at once.
	 */
	protected final void loadResources() {
		this.publisherLogo = loadImage("publisher");
		this.titleBackground = loadImage("titlebg");
		this.titleImage = loadImage("title");
		this.crossImage = loadImage("cross");
		this.music = AppCanvas.loadPlayer("music");
		startPlayer(music);
	}

	protected final void onRelease() {
		closePlayer(music);
	}

	private Image publisherLogo;

	public final void onPaint() {
		switch (this.state.kind) {
			case MenuScreen.Kind_Publisher:
				drawImage(this.publisherLogo, 0, 0);
				break;
			case MenuScreen.Kind_Title:
				drawImage(this.titleBackground, 0, 0);
				drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 10);
				break;
			case MenuScreen.Kind_Menu: //菜单页面
			{
				drawImage(titleBackground, 0, 0);
				drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 10);

				for (int i = 0; i < this.state.items.length; i++) {
					// Selected items use tile 1 and others tile 0. Each item index must be below
					// the six entries of crossPositions.
					drawTileAt(crossImage, crossPositions[i], i == this.selected ? 1 : 0, 34, 34);
				}

				drawDialog(menuFont, 255, 220, this.state.items[this.selected].label);

				// The arrows are hidden for the first 200 ms of each second, so they blink.
				if (System.currentTimeMillis() % 1000 > 200) {
					drawSprite(App.arrowsImage, new int[] { 15, 262 }, App.leftArrowRect);
					drawSprite(App.arrowsImage, new int[] { 218, 262 }, App.rightArrowRect);
				}
			}
				break;
			case MenuScreen.Kind_MenuList:
				drawImage(titleBackground, 0, 0);
				drawDialog(menuFont, 5, 230, this.state.title);
				// The panel is 19 px per item plus a 15 px margin. Rows start at y 64, inside the
				// panel that starts at y 55.
				drawPanel(5, 55, 230, this.state.items.length * 19 + 20 - 5);

				for (int i = 0; i < this.state.items.length; i++) {
					int color = 0xffffff;
					if (this.selected == i) {
						color = 0xFFFF00;
					}
					if (!this.state.items[i].enabled) {
						// Masking with 0x7f7f7f roughly halves each channel, so white becomes
						// 0x7f7f7f and yellow becomes 0x7f7f00.
						color &= 0x7f7f7f;
					}
					drawText(menuFont, this.state.items[i].label, color, 120, 64 + i * 19 + 0, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case MenuScreen.Kind_MenuOverlay:
				drawImage(titleBackground, 0, 0);
				drawDialog(menuFont, 130, 230, this.state.title);
				break;
			case MenuScreen.Kind_HelpScreen:
			case MenuScreen.Kind_AboutScreen:
			case MenuScreen.Kind_BtScreen: {
				drawImage(titleBackground, 0, 0);
				drawPanel(5, 5, 230, 290);

				// On text screens, selected is the first visible line, that is, the scroll offset.
				Vector lines = currentList();
				if (System.currentTimeMillis() % 1000 > 200) {
					if (this.selected > 0) {
						drawSprite(App.arrowsImage, new int[] { 116, 10 }, App.upArrowRect);
					}
					if (this.selected < lines.size() - 1) {
						drawSprite(App.arrowsImage, new int[] { 116, 270 }, App.downArrowRect);
					}
				}

				int lineHeight = bodyFont.getHeight();
				int y = 20;
				for (int i = this.selected; i < lines.size(); i++) {
					// Stops before a line would reach y 285, keeping the text inside the panel.
					if (y + lineHeight >= 285) {
						break;
					}
					String text = (String) lines.elementAt(i);
					drawText(bodyFont, text, 0xffffff, 15, y, Graphics.TOP | Graphics.LEFT);
					y += lineHeight;
				}
			}
				break;
		}

		// draw hint/message
		if (this.state.hintText.length() > 0 || this.state.messageText.length() > 0) {
			// Starts at x -5 and is 250 wide, so the side borders fall off the 240 px screen and
			// only the top edge shows.
			drawFramedPanel(-5, 300, 250, 30, App.frameImage, 5, 0);
			drawCaptionLeft(this.state.hintText);
			drawCaptionRight(this.state.messageText);
		}
	}

	/**
	 * Returns null for kinds without text. Callers use it only on the three text screens.
	 */
	private Vector currentList() {
		switch (this.state.kind) {
			case MenuScreen.Kind_HelpScreen:
				return helpLines;
			case MenuScreen.Kind_AboutScreen:
				return aboutLines;
			case MenuScreen.Kind_BtScreen:
				return btLines;
		}
		return null;
	}

	protected final void onPause() {
		stopPlayer(music);
	}

	protected final void onResume() {
		startPlayer(music);
	}

	/**
	 * Brings the music in line with App.soundEnabled after that flag changes.
	 */
	public final void syncMusic() {
		if (App.soundEnabled) {
			startPlayer(music);
		} else {
			stopPlayer(music);
		}
	}

	private static final int Kind_Publisher = 0;

	private static final int Kind_Title = 1;

	private static final int Kind_Menu = 2;

	private static final int Kind_MenuList = 3;

	private static final int Kind_MenuOverlay = 4;

	private static final int Kind_HelpScreen = 5;

	private static final int Kind_AboutScreen = 6;

	private static final int Kind_BtScreen = 7;

	public final void enterState(MenuState newState, int selected) {
		this.state = newState;
		this.selected = selected;
		// -1 tells onUpdate to start the splash timer on its next tick.
		this.startTime = -1;

		switch (this.state.kind) {
			case MenuScreen.Kind_HelpScreen:
				// Each text is wrapped once into a 210 px cache. showLoading paints a message
				// before the slow read.
				if (helpLines.size() == 0) {
					showLoading();
					wrapText(readTextResource("help"), bodyFont, 210, helpLines);
				}
				break;
			case MenuScreen.Kind_AboutScreen:
				if (aboutLines.size() == 0) {
					showLoading();
					wrapText(readTextResource("about"), bodyFont, 210, aboutLines);
				}
				break;
			case MenuScreen.Kind_BtScreen:
				if (btLines.size() == 0) {
					showLoading();
					wrapText(readTextResource("bt"), bodyFont, 210, btLines);
				}
				break;
		}

		App.app.showScreen(this);

		// Moves past disabled items but stops at the last item even if it is disabled. For
		// example, with item 0 disabled and item 1 enabled, selection 0 becomes 1.
		while (this.selected < newState.items.length - 1) {
			if (newState.items[this.selected].enabled ) {
				break;
			}
			this.selected++;
		}
	}

	private Image crossImage;

	private static final int[][] crossPositions = new int[][] { { 59, 112 }, { 87, 134 }, { 107, 164 }, { 122, 119 }, { 157, 158 }, { 191, 128 } };


	/**
	 * Splash screens ignore navigation. Text screens scroll without wrapping, Kind_Menu wraps with
	 * left and right, and lists wrap with up and down.
	 */
	protected final void handleKey(int keys) {
		if (this.state.kind != MenuScreen.Kind_Publisher && this.state.kind != MenuScreen.Kind_Title) {

			if (this.state.kind == MenuScreen.Kind_HelpScreen || this.state.kind == MenuScreen.Kind_AboutScreen || this.state.kind == MenuScreen.Kind_BtScreen) {
				if (isUpKey(keys)) {
					if (this.selected > 0)
						this.selected--;
				} else if (isDownKey(keys)) {
					if (this.selected < this.currentList().size() - 1)
						this.selected++;
				}
			} else if (this.state.kind == MenuScreen.Kind_Menu) {
				if (isLeftKey(keys)) {
					if (this.selected > 0)
						this.selected--;
					else
						this.selected = this.state.items.length - 1;
				} else if (isRightKey(keys)) {
					if (this.selected < this.state.items.length - 1)
						this.selected++;
					else
						this.selected = 0;
				} else if (isSelectKey(keys)) {
					activateSelected();
				}
			} else {
				if (isUpKey(keys)) {
					if (this.selected > 0)
						this.selected--;
					else
						this.selected = this.state.items.length - 1;
				} else if (isDownKey(keys)) {
					if (this.selected < this.state.items.length - 1)
						this.selected++;
					else
						this.selected = 0;
				} else if (isSelectKey(keys)) {
					activateSelected();
				}
			}
		}

		// Back works in every kind and returns to actionTarget with actionValue selected. It is
		// ignored when actionTarget is null.
		if (isBackKey(keys)) {
			MenuState target = (MenuState) this.state.actionTarget;
			int selection = this.state.actionValue;
			if (target != null) {
				enterState(target, selection);
			}
		}
	}

	/**
	 * Disabled items do nothing. An enabled item hides this screen and then enters its target, and
	 * a null target leaves the screen hidden.
	 */
	private final void activateSelected() {
		try {
			if (this.state.items[this.selected].enabled) {
				MenuState target = (MenuState) this.state.items[this.selected].target;
				App.app.hideScreen(this);
				if (target != null) {
					enterState(target, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long startTime;

	protected final void onUpdate() {
		switch (this.state.kind) {
			case Kind_Publisher:
			case Kind_Title:
				// The first tick records the time, and a tick more than 3000 ms later activates
				// item 0.
				if (this.startTime == -1L) {
					this.startTime = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - this.startTime > 3000) {
					activateSelected();
				}
				break;
			case Kind_Menu:
			case Kind_MenuList:
			case Kind_MenuOverlay:
				break;
		}

		// Starting the music again whenever it stops makes it loop. startPlayer still respects
		// App.soundEnabled.
		if (!isPlaying(this.music)) {
			startPlayer(this.music);
		}
	}

	/**
	 * Wrapped-line caches. An empty vector means the text has not been loaded yet.
	 */
	private Vector aboutLines = new Vector();

	private Vector helpLines = new Vector();

	private Vector btLines = new Vector();

	private Object music;
}
