/*
 * Drives the headless MIDlet through its splash screens and menus with the Phone helpers, checking
 * the menu pages, help text wrapping, saved options, saving and continuing a battle, pausing and
 * exit. All tests share one running MIDlet, so their name order matters: each starts from whatever
 * screen the one before left, and mainMenu brings it back to the main menu. Settings and battles
 * saved in one step are read back by later steps, and f_exit runs last because it ends the MIDlet.
 */
package com.norbetor.imi;

import static com.norbetor.imi.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start and the menu, through the MIDlet started headless. The tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void startPhone() {
		// Phone.start launches the emulator only while App.instance is null, so this reuses a
		// MIDlet that another test class already started in the same JVM.
		start();
	}

	/**
	 * Returns to the main menu from any screen an earlier test left, then settles so the next key
	 * press reaches the menu.
	 */
	private static void mainMenu() {
		App.instance.showMenu();
		settle();
	}

	@Test
	public void a_startShowsBothSplashesThenTheMainMenu() {
		// a_ sorts first, so the start sequence is still under way and both splash kinds can be
		// awaited in turn.
		await(() -> page().kind == 1, "the title splash");
		await(() -> page().kind == 2, "the main menu");
		assertEquals("Campaign", page().entries[0].label);
	}

	@Test
	public void b_helpPageShowsTheHelpTextAndScrolls() {
		mainMenu();
		// Three RIGHT steps move from Campaign to the fourth entry, which opens the help page
		// (kind 5); index 3 is still selected after BACK.
		press(RIGHT, RIGHT, RIGHT, SELECT);
		assertEquals(5, page().kind);
		Vector<?> lines = (Vector<?>) get(canvas(), "helpLines");
		assertEquals("KEYS", lines.elementAt(0));
		assertTrue(lines.size() > 20);
		// On the help page DOWN scrolls, and the scroll position is kept in selected.
		press(DOWN, DOWN);
		assertEquals(2, ((MenuScreen) canvas()).selected);
		press(BACK);
		assertEquals(2, page().kind);
		assertEquals(3, ((MenuScreen) canvas()).selected);
	}

	@Test
	public void b_wrapBreaksAfterAWordThatFillsTheWidth() {
		Vector<String> lines = new Vector<>();
		// The width is exactly that of "Arrows", so the first line must keep that word with its
		// trailing space; joining the lines must give the input back unchanged.
		GameCanvas.wrapText("Arrows move the cursor", App.labelFont, App.labelFont.stringWidth("Arrows"), lines);
		assertEquals("Arrows ", lines.elementAt(0));
		assertEquals("no text is dropped", "Arrows move the cursor", String.join("", lines));
	}

	@Test
	public void c_optionToggledIsSavedAndReadBackAtStart() {
		mainMenu();
		press(RIGHT, RIGHT, SELECT);
		assertEquals("Sound: On", page().entries[0].label);
		// Entry 0 toggles sound; two DOWNs then SELECT toggle entry 2, animations.
		press(SELECT, DOWN, DOWN, SELECT);
		assertEquals("Sound: Off", page().entries[0].label);
		assertEquals("Animations: Off", page().entries[2].label);
		assertFalse(App.musicEnabled);
		// The flags are set back to true in memory first, so the asserts pass only if loadProgress
		// reads the values that toggling saved.
		App.musicEnabled = true;
		App.animations = true;
		MapProgress.loadProgress("imicss3"); // as startApp does
		assertFalse(App.musicEnabled);
		assertTrue(App.showHelp);
		assertFalse(App.animations);
	}

	@Test
	public void d_continueIsDisabledUntilSaveAndQuitThenReopensTheBattle() {
		mainMenu();
		press(RIGHT, SELECT);
		assertEquals("Versus", page().title);
		assertFalse(page().entries[1].enabled);
		assertEquals(0, ((MenuScreen) canvas()).selected);
		press(SELECT); // Hotseat
		await(() -> canvas() instanceof BattleScreen, "the battle");
		BattleState saved = game();
		press(BACK, SELECT, SELECT); // start, Missile Silo, build at the cursor
		assertEquals(4, saved.phase);
		press(BACK, DOWN, DOWN, DOWN, SELECT, SELECT); // options, Save and Quit, Yes
		assertEquals(2, page().kind);
		press(RIGHT, SELECT);
		assertTrue(page().entries[1].enabled);
		press(DOWN, SELECT);
		await(() -> canvas() instanceof BattleScreen, "the saved battle");
		BattleState loaded = game();
		// A new BattleState with the same mode, phase and building array shows the battle came
		// back through save and load, not as the same object.
		assertNotSame(saved, loaded);
		assertEquals(1, loaded.mode);
		assertEquals(4, loaded.phase);
		assertEquals(1, loaded.buildings[0].size());
		assertArrayEquals((int[]) saved.buildings[0].elementAt(0), (int[]) loaded.buildings[0].elementAt(0));
	}

	@Test
	public void e_hidingPausesTheScreenAndSelectResumesIt() throws Exception {
		mainMenu();
		// The emulator bridge calls pauseApp directly; the RIGHT press that follows must not move
		// the selection while paused.
		MIDletBridge.getMIDletAccess(App.instance).pauseApp();
		assertEquals(true, get(canvas(), "paused"));
		press(RIGHT);
		assertEquals(0, ((MenuScreen) canvas()).selected);
		MIDletBridge.getMIDletAccess(App.instance).startApp();
		// startApp alone does not unpause: the screen waits for SELECT, after which RIGHT moves
		// the selection again.
		await(() -> (Boolean) get(canvas(), "canResume"), "the screen is shown again");
		press(SELECT);
		assertEquals(false, get(canvas(), "paused"));
		press(RIGHT);
		assertEquals(1, ((MenuScreen) canvas()).selected);
	}

	@Test
	public void f_exitEndsTheMidlet() throws Exception {
		mainMenu();
		App app = App.instance;
		press(LEFT, SELECT);
		// Exit is the entry left of Campaign; the test waits until the bridge no longer reports
		// this App as current, then reads its quit flag.
		await(() -> MIDletBridge.getCurrentMIDlet() != app, "the MIDlet ends");
		assertEquals(true, get(app, "quit"));
	}
}
