/*
 * Drives a started phone through the menus and battle screens with key presses, reading
 * BattleScreen's private fields by reflection through get, and separately checks BattleState's
 * rules on fresh states from battle() with no screen at all. startPhone must run before any UI
 * test, and open begins each UI test from showMenu, so a test does not rely on the screen another
 * test left behind.
 */
package com.norbetor.imi;

import static com.norbetor.imi.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battles through BattleScreen's own turn flow, and the rules of BattleState they rest on. */
public class BattleTest {
	/**
	 * Waits for page kind 2, the main menu in MenuPage's numbering, before any test presses keys.
	 */
	@BeforeClass
	public static void startPhone() {
		start();
		await(() -> page() != null && page().kind == 2, "the main menu");
	}

	/** A battle against the first island of the campaign, or else a hotseat battle. */
	private static BattleState open(boolean campaign) {
		App.instance.showMenu();
		settle();
		if (campaign) {
			press(SELECT, SELECT); // Campaign, Play
			// The canvas keeps a queue of messages; each SELECT dismisses one, and only the SELECT
			// after the queue is empty starts the battle.
			while (!((java.util.Vector<?>) get(canvas(), "messages")).isEmpty()) {
				press(SELECT);
			}
			press(SELECT);
		} else {
			press(RIGHT, SELECT, SELECT); // Versus, Hotseat
		}
		await(() -> canvas() instanceof BattleScreen, "the battle");
		return game();
	}

	@Test
	public void cpuBattleIsPlayedToItsResult() {
		// Turning animations off and fixing the random seed makes every run of the CPU battle take
		// the same course, so the result can be asserted.
		App.animations = false;
		App.random.setSeed(5);
		BattleState game = open(true);
		assertEquals(0, game.mode);
		boolean built = false;
		// The loop acts only on screen 3 and otherwise pauses 5 ms; 3000 passes bound the test if
		// neither end screen 8 nor 9 arrives.
		for (int i = 0; i < 3000 && screen() != 8 && screen() != 9; i++) {
			if (screen() != 3) {
				pause(5);
				continue;
			}
			switch (game.phase) {
			case 2:
				// Only one building is ever placed, so the CPU has to ruin just that one for
				// isDefeated(0) to hold.
				if (!built) {
					press(SELECT, SELECT); // a Missile Silo at the cursor
					built = true;
				} else {
					press(UP, SELECT); // End Phase
				}
				break;
			case 4:
				press(UP, SELECT); // End Turn
				break;
			default:
				press(SELECT);
			}
		}
		assertEquals("the CPU ruins the only building", 9, screen());
		assertTrue(game.isDefeated(0));
		assertTrue(game.round > 3);
		assertFalse(MapProgress.hasSelection());
		assertFalse(MapProgress.isUnlocked(1));
	}

	@Test
	public void hotseatTurnPassesToTheOtherPlayer() {
		BattleState game = open(false);
		assertEquals(1, game.mode);
		press(SELECT);
		assertEquals("hotseat starts with Back", 0, game.phase);
		// From phase 0 these keys reach phase 6 with player 0 still current; the next SELECT hands
		// the turn to player 1 at phase 0.
		press(BACK, UP, SELECT, UP, SELECT);
		assertEquals(6, game.phase);
		assertEquals(0, game.currentPlayer);
		press(SELECT);
		assertEquals(0, game.phase);
		assertEquals(1, game.currentPlayer);
		assertEquals(3, screen());
	}

	@Test
	public void surrenderGivesTheMatchToTheOtherSide() {
		BattleState game = open(false);
		press(BACK, BACK, DOWN, DOWN, SELECT);
		press(BACK); // No
		assertEquals(6, screen());
		press(SELECT, SELECT); // Surrender, Yes
		assertEquals(9, screen());
		press(SELECT);
		assertEquals(10, screen());
		press(SELECT);
		await(() -> page() != null && page().kind == 2, "the main menu");
	}

	@Test
	public void aimingKeepsTheWholePatternOnTheFieldAndRecentringRedrawsTheView() {
		App.unlockActions = true;
		try {
			BattleState game = open(false);
			press(SELECT, BACK, UP, SELECT, SELECT); // start, End Phase, Missile
			assertEquals(5, game.phase);
			int[] centred = pixels();
			// The Missile pattern is one cell, so pressing RIGHT stops the cursor at maxX - 1,
			// which is 21 for maxX 22.
			for (int i = 0; i < 12; i++) {
				press(RIGHT, UP);
			}
			assertEquals(game.maxX - 1, get(canvas(), "cursorX"));
			assertNotEquals("the view scrolled", 0, get(canvas(), "scrollX"));
			// Artillery covers 2x2 cells (pattern 0, 1, 4, 5), so choosing it recentres the
			// cursor, and from there RIGHT stops at maxX - 2, which is 20.
			press(BACK, DOWN, DOWN, SELECT); // the 2x2 Artillery does not fit there
			assertEquals(0, get(canvas(), "scrollX"));
			assertArrayEquals("the view is drawn at the new scroll", centred, pixels());
			for (int i = 0; i < 12; i++) {
				press(RIGHT);
			}
			assertEquals("the pattern's last column is the field's", game.maxX - 2, get(canvas(), "cursorX"));
		} finally {
			App.unlockActions = false;
		}
	}

	private static int[] pixels() {
		// The frame buffer is 208 by 208 pixels, read row by row with a scan length of 208.
		int[] pixels = new int[208 * 208];
		((javax.microedition.lcdui.Image) get(canvas(), "frameBuffer")).getRGB(pixels, 0, 208, 0, 0, 208, 208);
		return pixels;
	}

	/** A fresh battle on island 0 against island 1 (terrain set 1 for both). */
	private static BattleState battle() {
		// Arguments are mode 1 (hotseat), islands 0 and 1, terrain sets 1 and 2, and level 0.
		return new BattleState(1, 0, 1, 1, 2, 0);
	}

	@Test
	public void canBuildNeedsOpenUnhitGroundInsideTheFieldAndAMove() {
		BattleState game = battle();
		// island 0: row 5 is open ground from x 10 to 21, (15,3) and (16,3) burnable, (14,6) terrain 2
		assertTrue(game.canBuild(0, 20, 5, 2));
		// A Power Plant is 2 wide: at x 20 it covers 20 and 21, inside maxX 22; at x 21 it reaches
		// x 22 and fitsArea fails.
		assertFalse("leaves the field", game.canBuild(0, 21, 5, 2));
		assertFalse("water", game.canBuild(0, 10, 0, 0));
		assertFalse("not open ground", game.canBuild(0, 15, 3, 0));
		// A Factory is 2x2, so at (13,5) it also covers (14,6), whose terrain type is not 0.
		assertFalse("part on other terrain", game.canBuild(0, 13, 5, 5));
		game.build(0, 20, 5, 2);
		assertEquals(0, game.movesLeft[0]);
		assertFalse("no move left", game.canBuild(0, 10, 5, 0));
		game.movesLeft[0] = 1;
		assertFalse("built on", game.canBuild(0, 19, 5, 2));
		game.build(0, 15, 3, 0);
		assertEquals("an invalid build is ignored", 1, game.movesLeft[0]);
		// The striker is player 1, whose Missile stock is 0, so useAction leaves it unchanged and
		// the hit still lands.
		game.strike(0, 10, 5, 0);
		assertFalse("hit", game.canBuild(0, 10, 5, 0));
		assertEquals(1, game.buildings[0].size());
	}

	@Test
	public void strikeRuinsABuildingOnceAllItsPartsAreHitAndCountsIt() {
		BattleState game = battle();
		game.currentPlayer = 1;
		game.movesLeft[1] = 1;
		game.build(1, 14, 5, 2); // Power Plant on (14,5) and (15,5)
		assertFalse(game.isDefeated(1));
		game.actionStock[0][0] = 2;
		// Stock goes from 2 to 1, and only (14,5) is hit, so the plant stands until (15,5) is hit
		// as well.
		game.strike(1, 14, 5, 0);
		assertEquals(1, game.actionStock[0][0]);
		assertEquals(1, game.blocksHit[1]);
		assertFalse(BattleState.isRuin(game.cell(1, 14, 5)));
		game.strike(1, 14, 5, 0);
		assertEquals("a hit part is not counted twice", 1, game.blocksHit[1]);
		game.strike(1, 15, 5, 0);
		assertEquals(2, game.blocksHit[1]);
		assertTrue(BattleState.isRuin(game.cell(1, 14, 5)));
		assertTrue(BattleState.isRuin(game.cell(1, 15, 5)));
		assertEquals(1, game.buildingsDestroyed[1][2]);
		assertEquals("stock never goes below 0", 0, game.actionStock[0][0]);
		assertTrue(game.isDefeated(1));
		assertFalse("who built nothing is not defeated", game.isDefeated(0));
	}

	@Test
	public void shieldTakesOneHitForEachCellItCoversButNotForShieldGenerators() {
		BattleState game = battle();
		game.build(0, 11, 5, 1); // Shield Generator
		game.actionStock[0][5] = 1;
		// The 3x3 pattern at (10,4) covers x 10 to 12 and y 4 to 6; (11,5) holds an unhit Shield
		// Generator and (10,4) is water, so neither gets a mark.
		game.shield(0, 10, 4);
		assertEquals(0, game.actionStock[0][5]);
		assertEquals(1, BattleState.markLevel(game.cell(0, 10, 5)));
		assertEquals(0, BattleState.markLevel(game.cell(0, 11, 5)));
		assertEquals("water is not shielded", 0, BattleState.markLevel(game.cell(0, 10, 4)));
		// The first strike only lowers the mark from 1 to 0; the second finds no mark and sets
		// HIT.
		game.strike(0, 10, 5, 0);
		assertFalse(BattleState.isHit(game.cell(0, 10, 5)));
		assertEquals(0, BattleState.markLevel(game.cell(0, 10, 5)));
		game.strike(0, 10, 5, 0);
		assertTrue(BattleState.isHit(game.cell(0, 10, 5)));
		game.strike(0, 11, 5, 0);
		assertTrue(BattleState.isRuin(game.cell(0, 11, 5)));
	}

	@Test
	public void spyRevealsTheCellsOfItsPatternOnly() {
		BattleState game = battle();
		// The 4x4 pattern at (12,2) covers x 12 to 15 and y 2 to 5, so (16,5) and (12,6) are
		// outside it, and player 0's field is not touched.
		game.spy(1, 12, 2);
		assertTrue(BattleState.visibility(game.cell(1, 12, 2)) > 0);
		assertTrue(BattleState.visibility(game.cell(1, 15, 5)) > 0);
		assertEquals(0, BattleState.visibility(game.cell(1, 16, 5)));
		assertEquals(0, BattleState.visibility(game.cell(1, 12, 6)));
		assertEquals(0, BattleState.visibility(game.cell(0, 12, 2)));
	}

	@Test
	public void startRoundPassesTheTurnAndRunsConstructionAndProduction() {
		BattleState game = battle();
		game.build(0, 14, 5, 2); // Power Plant, 1 turn
		game.endTurn();
		// Construction runs only for the player whose turn starts, so player 1 gets the turn while
		// player 0's plant keeps its count of 1.
		game.startRound();
		assertEquals(1, game.currentPlayer);
		assertEquals(1, game.round);
		assertEquals(1, game.movesLeft[1]);
		assertEquals(1, BattleState.hintCount(game.cell(0, 14, 5)));
		game.startRound();
		assertEquals(0, game.currentPlayer);
		assertEquals(2, game.round);
		assertEquals(0, BattleState.hintCount(game.cell(0, 15, 5)));
		assertEquals(1, game.buildingCounts(0)[2]);
		assertEquals(120, game.energy[0]);
		game.build(0, 12, 5, 0); // Missile Silo, 2 turns
		assertFalse(game.canUseAction(0, 0));
		// Traced: the Silo's count drops to 1 at player 0's next turn, which produces nothing
		// since it is unfinished; at the turn after, it is finished and Missile progress reaches
		// its 1 turn, giving stock 1.
		for (int i = 0; i < 4; i++) {
			game.startRound();
		}
		assertEquals(0, game.constructionLeft(0)[0]);
		assertEquals(1, game.actionStock[0][0]);
		assertTrue(game.canUseAction(0, 0));
		assertEquals("no production without the buildings", 0, game.actionProgress[0][1] + game.actionStock[0][1]);
	}

	@Test
	public void writeThenReadGivesTheSameState() throws Exception {
		BattleState game = battle();
		game.build(0, 14, 5, 3);
		game.startRound();
		game.build(1, 12, 5, 0);
		// Artillery's 2x2 at (14,5) hits all four cells of the Air Field built there, so the saved
		// state includes a ruin.
		game.strike(0, 14, 5, 2);
		game.spy(0, 10, 2);
		game.phase = 4;
		byte[] first = bytes(game);
		BattleState copy = BattleState.read(new DataInputStream(new ByteArrayInputStream(first)));
		// Equal bytes after a round trip show that read restores every field write stores; tiles
		// and row bounds are rebuilt by loading the island again from its number.
		assertArrayEquals(first, bytes(copy));
		assertEquals(game.cell(0, 14, 5), copy.cell(0, 14, 5));
		assertEquals(game.rowStart(1, 5), copy.rowStart(1, 5));
		assertEquals(game.tileIndex(1, 8, 4), copy.tileIndex(1, 8, 4));
		assertEquals(2, copy.terrainSets[1]);
	}

	private static byte[] bytes(BattleState game) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		game.write(new DataOutputStream(out));
		return out.toByteArray();
	}
}
