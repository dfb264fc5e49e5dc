package com.norbetor.imi;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Represents a screen in the main menu
 */
public final class MenuScreen extends GameCanvas {
	/* The state of the screen */
	public MenuPage state;
	
	/* The index of the selected entry */
	public int selected;
	
	/* The time the screen became idle, or -1 if it is not idle */
	public long idleSince;
	
	/* Images for program title information */
	private Image publisherImage;
	private Image titleBarImage;
	private Image titleImage;
	
	/* Paragraphs for displaying text screens */
	private Vector aboutLines = new Vector();
	private Vector helpLines = new Vector();
	private Vector btLines = new Vector();
	
	/* Font used for menu entries and other labels */
	protected static final Font labelFont = App.labelFont;
	
	/* Font for drawing text paragraphs */
	protected static final Font bodyFont = App.bodyFont;
	
	/* The image for the cross icon used in the main menu */
	private Image crossImage;

	/* Positions used for drawing main menu icons */
	private static final int[][] buttonPositions = { 
		{ 43, 56 }, { 71, 78 }, { 91, 108 },
				{ 106, 63 }, { 141, 102 },
				{ 175, 72 } 
	};
	
	/* The music track handle */
	private Object music;

	/**
	 * Field initializers run before this body, so the line vectors already exist when show() uses
	 * them.
	 */
	public MenuScreen(MenuPage target) {
		show(target, 0);
	}

	protected final void init() {
		/* Load images */
		publisherImage = loadImage("publisher");
		titleBarImage = loadImage("titlebg");
		titleImage = loadImage("title");
		crossImage = loadImage("cross");
		
		/* Start music */
		music = GameCanvas.loadMusic("music");
		playMusic(music);
	}
	
	protected final void onDestroy() {
		/* Release music */
		closeMusic(music);
	}
	
	public final void render() {
		// Kinds: 0 intro, 1 title, 2 main menu, 3 submenu, 4 loading, 5 help, 6 about, 7 bt
		// notice.
		switch (state.kind) {
		/* Intro */
		case 0: {
			drawImage(publisherImage, 0, 0);
			break;
		}
		
		/* Title */
		case 1: {
			drawImage(titleBarImage, 0, 0);
			drawImage(titleImage, (208 - titleImage.getWidth()) / 2, 10);
			break;
		}
		
		/* Main menu */
		case 2: {
			drawImage(titleBarImage, 0, 0);
			drawImage(titleImage, (208 - titleImage.getWidth()) / 2, 10);

			/* Draw main menu icons */
			for (int i = 0; i < state.entries.length; ++i) {
				// buttonPositions has six slots, so the main menu may have at most six entries.
				// Cell 1 marks the selected one.
				drawSpriteCellAt(crossImage, buttonPositions[i], i == selected ? 1 : 0, 34, 34);
			}
			
			/* Main menu options */
			drawDefaultDialog(labelFont, 153, 188, state.entries[selected].label);
			
			/* Draw scroll arrows */
			if (System.currentTimeMillis() % 1000 > 200) {
				drawSpriteFrameAt(App.arrowsImage, new int[] { 15, 160 }, App.leftArrowFrame);
				drawSpriteFrameAt(App.arrowsImage, new int[] { 208 - 15 - 7, 160 }, App.rightArrowFrame);
			}
			
			break;
		}			

		/* Submenu */
		case 3: {
			drawImage(titleBarImage, 0, 0);
			drawDefaultDialog(labelFont, 5, 198, state.title);
			// The panel height is 15 px per entry plus 15, matching the entries drawn from y 60 at
			// 15 px steps.
			drawDefaultPanel(5, 5 + 50, 208 - 10, state.entries.length * 15 + 20
					- 5);
			
			/* Draw menu entries */
			for (int i = 0; i < state.entries.length; ++i) {
				int color = selected == i ? 0xffff00 : 0xffffff;
				
				if (!state.entries[i].enabled) {
					/* Darken color for greyed option */
					color = color & 0x7f7f7f;
				} 
				
				drawText(labelFont, state.entries[i].label, color, 208 / 2, 5 + 50 + 5 + i * 15, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}
		
		/* Loading */
		case 4: {
			drawImage(titleBarImage, 0, 0);
			drawDefaultDialog(labelFont, 74, 198, state.title);
			break;
		}
		
		/* Scrolling text */
		case 5:
		case 6:
		case 7: {
			drawImage(titleBarImage, 0, 0);
			drawDefaultPanel(5, 5, 208 - 10, 208 - 10 - 20);
			Vector lines = currentList();
			
			if (System.currentTimeMillis() % 1000 > 200) {
				/* Draw scroll arrows */
				if (selected > 0) {
					drawSpriteFrameAt(App.arrowsImage, new int[] { 100, 10 }, App.upArrowFrame);
				}
				
				// On text screens selected is the index of the top visible line. The arrow shows
				// while later lines exist.
				if (selected < lines.size() - 1) {
					drawSpriteFrameAt(App.arrowsImage, new int[] { 100, 168 }, App.downArrowFrame);
				}
			}
			
			/* Draw lines */
			int lineHeight = bodyFont.getHeight();
			int y = 20;
			for (int i = selected; i < lines.size() 
					&& y + lineHeight < 163; ++i, y += lineHeight) {
 				drawText(bodyFont, (String)lines.elementAt(i), 0xffffff, 15, y, Graphics.TOP | Graphics.LEFT);
			}
		} break;
		}

		/* Draw buttons */
		if (state.leftLabel.length() > 0 || state.rightLabel.length() > 0) {
			// The bar extends 5 px past each side edge so its side borders fall off-screen.
			drawPanel(-5, 188, 208 + 5 + 5, 30, App.panelImage, 5, 0x000000);
			drawLeftLabel(state.leftLabel);
			drawRightLabel(state.rightLabel);
		}
	}

	private final Vector currentList() {
		switch (state.kind) {
		case 7:
			return btLines; /* bt notice screen */
		case 6:
			return aboutLines; /* about screen */
		case 5:
			return helpLines; /* help screen */
		// Only text screens (5 to 7) call this. Other kinds get null.
		default:
			return null;
		}
	}

	protected final void onPause() {
		stopMusic(music);
	}

	protected final void onResume() {
		playMusic(music);
	}
	
	public final void updateMusic() {
		if (App.musicEnabled) {
			playMusic(music);
		} else {
			stopMusic(music);
		}
	}
	
	public final void show(MenuPage target, int entry) {
		state = target;
		selected = entry;
		idleSince = -1;

		switch (state.kind) {
		case 7: /* bt notice screen */
			// Each text is wrapped once and cached. The loading message is shown first because
			// loading blocks until done.
			if (btLines.size() == 0) {
				showLoading();
				wrapText(loadText("bt"), bodyFont, 208 - 15 * 2, btLines);
			}
			break;
		case 6: /* about screen */
			if (aboutLines.size() == 0) {
				showLoading();
				wrapText(loadText("about"), bodyFont, 208 - 15 * 2, aboutLines);
			}
			break;
		case 5: /* help screen */
			if (helpLines.size() == 0) {
				showLoading();
				wrapText(loadText("help"), bodyFont, 208 - 15 * 2, helpLines);
			}
			break;
		}

		// The canvas is shown only after any text is loaded.
		App.instance.showCanvas(this);

		/* Skip to valid entry */
		while (selected < state.entries.length - 1 && !state.entries[selected].enabled) {
			++selected;
		}
	}

	protected final void handleKey(int keyCode) {
		if (state.kind == 0 || state.kind == 1) {
			/* Intro screens ignore key input */
		} else if (state.kind == 5 || state.kind == 6 || state.kind == 7) {
			// Text screens clamp at the ends. The menus below wrap around instead.
			if (isUp(keyCode)) {
				if (selected > 0) {
					--selected;
				}
			} else if (isDown(keyCode)) {
				if (selected < currentList().size() - 1) {
					++selected;
				}
			}
		} else if (state.kind == 2) {
			if (isLeft(keyCode)) {
				if (selected > 0) {
					--selected;
				} else {
					selected = state.entries.length - 1;
				}
			} else if (isRight(keyCode)) {
				if (selected < state.entries.length - 1) {
					++selected;
				} else {
					selected = 0;
				}
			} else if (isSelect(keyCode)) {
				activate();
			}
		} else {
			if (isUp(keyCode)) {
				if (selected > 0) {
					--selected;
				} else {
					selected = state.entries.length - 1;
				}
			} else if (isDown(keyCode)) {
				if (selected < state.entries.length - 1) {
					++selected;
				} else {
					selected = 0;
				}
			} else if (isSelect(keyCode)) {
				activate();
			}
		}

		// Back is checked for every kind, including intro and title. Pages without a parent ignore
		// it.
		if (isBack(keyCode)) {
			/* Back operation */
			MenuPage target = state.parent;
			int entry = state.parentEntry;
			if (target != null) {
				show(target, entry);
			}
		}
	}

	protected final void update() {
		/* Advance from the intro screens after a delay */
		switch (state.kind) {
		/* Intro */
		case 0: {
			// show() resets idleSince to -1, so each intro page waits its own 3000 ms from its
			// first update.
			if (idleSince == -1) {
				idleSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - idleSince > 3000) {
				activate();
			}
			break;
		}
		
		/* Title */
		case 1: {
			if (idleSince == -1) {
				idleSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - idleSince > 3000) {
				activate();
			}
			break;
		}
		}
		
		/* Restart music if it is not playing */
		if (!isStarted(music)) {
			playMusic(music);
		}
	}

	/**
	 * Disabled entries do nothing. App sees the selection while state is still the old page,
	 * before show() switches it. Exceptions are printed and swallowed.
	 */
	private final void activate() {
		try {
			/* Select screen items */
			if (state.entries[selected].enabled) {
				MenuPage target = state.entries[selected].target;
	
				App.instance.handleSelection(this);
	
				if (target != null) {
					show(target, 0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
