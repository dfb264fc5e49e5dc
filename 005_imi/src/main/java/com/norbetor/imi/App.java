package com.norbetor.imi;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * The MIDlet: holds the shared resources and options, builds the menu tree and runs the game loop.
 */
public final class App extends MIDlet implements Runnable {
	/* The running MIDlet */
	public static App instance;
	
	/* Fonts; the screens copy them when their classes load */
	public static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/* A strip of seven 5x5 panel frames */
	public static Image panelImage;
	
	/* The scroll arrows and their frames as { x, y, width, height } */
	public static Image arrowsImage;
	public static final int[] leftArrowFrame = { 0, 0, 7, 7 };
	public static final int[] rightArrowFrame = { 7, 0, 7, 7 };
	public static final int[] upArrowFrame = { 14, 0, 7, 7 };
	public static final int[] downArrowFrame = { 21, 0, 7, 7 };
	
	/* Options, saved with the campaign progress */
	public static boolean musicEnabled = true;
	public static boolean showHelp = true;
	public static boolean animations = true;
	
	/* Debug switches */
	public static boolean cheats = false;
	public static boolean revealAll = false;
	public static boolean unlockActions = false;
	
	public static final Random random = new Random();
	
	/* The canvas shown, and the one to show between two ticks */
	private volatile GameCanvas current;
	private volatile GameCanvas pending;
	
	/* Set when the MIDlet ends */
	private volatile boolean quit = false;
	
	/* The menu tree */
	private MenuPage mainPage;
	private MenuPage campaignPage;
	private MenuPage restartPage;
	private MenuPage versusPage;
	private MenuPage optionsPage;
	
	protected final void startApp() {
		if (instance != null) {
			/* Resumed: the paused canvas may go on once Select is pressed */
			current.onShow();
			return;
		}
		instance = this;
		
		/* Load shared images */
		panelImage = GameCanvas.loadImage("panel");
		arrowsImage = GameCanvas.loadImage("arrows");
		
		/* Restore options and campaign progress */
		MapProgress.loadProgress("imicss3");
		
		/* Build the menu tree */
		MenuPage publisherPage = new MenuPage(0, "", "", "", null, 0);
		MenuPage titlePage = new MenuPage(1, "", "", "", null, 0);
		mainPage = new MenuPage(2, "", "Select", "", null, 0);
		campaignPage = new MenuPage(3, "Campaign", "Select", "Back", mainPage, 0);
		restartPage = new MenuPage(4, "Are you sure?", "Yes", "No", campaignPage, 2);
		versusPage = new MenuPage(3, "Versus", "Select", "Back", mainPage, 1);
		optionsPage = new MenuPage(3, "Options", "Select", "Back", mainPage, 2);
		MenuPage helpPage = new MenuPage(5, "", "", "Back", mainPage, 3);
		MenuPage aboutPage = new MenuPage(6, "", "", "Back", mainPage, 4);
		MenuPage btPage = new MenuPage(7, "", "", "Back", versusPage, 4);
		
		publisherPage.entries = new MenuPage.Entry[] { new MenuPage.Entry("", titlePage) };
		titlePage.entries = new MenuPage.Entry[] { new MenuPage.Entry("", mainPage) };
		mainPage.entries = new MenuPage.Entry[] {
			new MenuPage.Entry("Campaign", campaignPage),
			new MenuPage.Entry("Versus", versusPage),
			new MenuPage.Entry("Options", optionsPage),
			new MenuPage.Entry("Help", helpPage),
			new MenuPage.Entry("About", aboutPage),
			new MenuPage.Entry("Exit", null)
		};
		campaignPage.entries = new MenuPage.Entry[] {
			new MenuPage.Entry("Continue", null),
			new MenuPage.Entry("Play", null),
			new MenuPage.Entry("Restart", restartPage)
		};
		restartPage.entries = new MenuPage.Entry[] { new MenuPage.Entry("Yes", null) };
		versusPage.entries = new MenuPage.Entry[] {
			new MenuPage.Entry("Hotseat", null),
			new MenuPage.Entry("Continue", null),
			new MenuPage.Entry("Host", null),
			new MenuPage.Entry("Join", null),
			new MenuPage.Entry("Bluetooth", btPage)
		};
		optionsPage.entries = new MenuPage.Entry[] {
			new MenuPage.Entry("", null),
			new MenuPage.Entry("", null),
			new MenuPage.Entry("", null)
		};
		
		/* Open the menu and start the game loop */
		new MenuScreen(publisherPage);
		new Thread(this).start();
	}
	
	protected final void pauseApp() {
		if (current != null) {
			current.onHide();
		}
	}
	
	protected final void destroyApp(boolean unconditional) {
		quit = true;
		if (current != null) {
			current.onDestroy();
		}
	}
	
	/*
	 * Ends the MIDlet
	 */
	private final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
	
	/*
	 * The game loop: switches canvases between ticks and ticks the current one
	 */
	public final void run() {
		while (!quit) {
			GameCanvas next = pending;
			if (next != null) {
				/* The canvas loads its resources before it is painted */
				next.init();
				Display.getDisplay(this).setCurrent(next);
				
				/* Until it is shown its repaints are dropped, and a tick would wait forever */
				while (!next.isShown() && !quit) {
					try {
						Thread.sleep(10);
					} catch (Exception ex) {
					}
				}
				
				GameCanvas old = current;
				current = next;
				pending = null;
				if (old != null) {
					old.onDestroy();
				}
			}
			
			try {
				current.tick();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/*
	 * Shows a canvas once the current tick has ended
	 */
	public final void showCanvas(GameCanvas canvas) {
		// MenuScreen calls this on every page change, so the pages' entries are refreshed here.
		updatePages();
		if (canvas != current && canvas != pending) {
			pending = canvas;
		}
	}
	
	/*
	 * Sets the entries that depend on saved games and options
	 */
	private final void updatePages() {
		campaignPage.entries[0].enabled = MapProgress.hasSelection() && hasStore("imicgs3");
		versusPage.entries[1].enabled = hasStore("imivgs3");
		optionsPage.entries[0].label = "Sound: " + (musicEnabled ? "On" : "Off");
		optionsPage.entries[1].label = "Help: " + (showHelp ? "On" : "Off");
		optionsPage.entries[2].label = "Animations: " + (animations ? "On" : "Off");
	}
	
	/*
	 * Tests if a record store exists
	 */
	private static final boolean hasStore(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; ++i) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Runs the action of the selected menu entry
	 */
	public final void handleSelection(MenuScreen menu) {
		MenuPage page = menu.state;
		int entry = menu.selected;
		
		if (page == mainPage) {
			if (entry == 5) {
				exit();
			}
		} else if (page == campaignPage) {
			if (entry == 0) {
				/* Continue the saved campaign battle */
				showCanvas(new BattleScreen(BattleState.load("imicgs3"), false));
			} else if (entry == 1) {
				showCampaign();
			}
		} else if (page == restartPage) {
			MapProgress.reset();
			showCampaign();
		} else if (page == versusPage) {
			if (entry == 0) {
				startVersus(1, false);
			} else if (entry == 1) {
				/* A Bluetooth battle is hosted again by the phone that hosted it */
				BattleState game = BattleState.load("imivgs3");
				showCanvas(new BattleScreen(game, game.mode == 2 && game.localPlayer == 0));
			} else if (entry == 2) {
				startVersus(2, true);
			} else if (entry == 3) {
				startVersus(2, false);
			}
		} else if (page == optionsPage) {
			if (entry == 0) {
				musicEnabled = !musicEnabled;
				menu.updateMusic();
			} else if (entry == 1) {
				showHelp = !showHelp;
			} else {
				animations = !animations;
			}
			MapProgress.saveProgress("imicss3");
			updatePages();
		}
	}
	
	/*
	 * Starts a versus battle on random islands
	 */
	private final void startVersus(int mode, boolean isHost) {
		startLevel(mode, Math.abs(random.nextInt()) % 4, Math.abs(random.nextInt()) % 4,
				1 + Math.abs(random.nextInt()) % 3, 1 + Math.abs(random.nextInt()) % 3,
				1, 1, 1, 0, isHost);
	}
	
	/*
	 * Shows the main menu
	 */
	public final void showMenu() {
		new MenuScreen(mainPage);
	}
	
	/*
	 * Leaves the campaign map for the campaign menu
	 */
	public final void returnToMenu() {
		new MenuScreen(campaignPage);
	}
	
	/*
	 * Shows the campaign map
	 */
	public final void showCampaign() {
		showCanvas(new CampaignScreen());
	}
	
	/*
	 * Starts a battle: the mode, each side's island and terrain set, three values that are 1 in
	 * every battle and not used, the CPU level and whether this phone hosts a Bluetooth battle
	 */
	public final void startLevel(int mode, int map0, int map1, int set0, int set1,
			int value0, int value1, int value2, int level, boolean isHost) {
		current.showLoading();
		showCanvas(new BattleScreen(new BattleState(mode, map0, map1, set0, set1, level), isHost));
	}
}
