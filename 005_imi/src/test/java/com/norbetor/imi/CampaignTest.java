package com.norbetor.imi;

import static com.norbetor.imi.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The campaign map and its progress, kept by MapProgress. */
public class CampaignTest {
	@Test
	public void winningTheBattleForAReachableIslandConquersItForGood() throws Exception {
		start();
		await(() -> page() != null && page().kind == 2, "the main menu");
		App.animations = false;
		press(SELECT, SELECT); // Campaign, Play
		assertTrue(canvas() instanceof CampaignScreen);
		while (!((Vector<?>) get(canvas(), "messages")).isEmpty()) {
			press(SELECT);
		}
		assertFalse(MapProgress.isUnlocked(1));
		press(SELECT); // invade island 1 from island 0
		await(() -> canvas() instanceof BattleScreen, "the battle");
		BattleState game = game();
		assertEquals(0, game.mode);
		assertTrue(MapProgress.hasSelection());

		press(SELECT, UP, SELECT, UP, SELECT, SELECT); // a turn without building or attacking
		await(() -> screen() == 3 && game.currentPlayer == 0, "the CPU's turn");
		assertEquals(1, game.buildings[1].size());
		int[] place = (int[]) game.buildings[1].elementAt(0);
		int[] size = BattleState.buildingSpecs[place[2]];
		for (int i = 0; i < size[0] * size[1]; i++) {
			game.strike(1, place[0] + i % size[0], place[1] + i / size[0], 0);
		}
		press(SELECT, UP, SELECT, UP, SELECT); // end the turn with the CPU's only building ruined
		assertEquals(8, screen());
		assertTrue(MapProgress.isUnlocked(1));
		assertFalse(MapProgress.hasSelection());

		// the progress as the next start loads it
		java.lang.reflect.Field unlocked = MapProgress.class.getDeclaredField("unlocked");
		unlocked.setAccessible(true);
		((boolean[]) unlocked.get(null))[1] = false;
		MapProgress.loadProgress("imicss3");
		assertTrue(MapProgress.isUnlocked(1));
		assertFalse(MapProgress.isUnlocked(2));

		press(SELECT, SELECT); // the fields after the match, then back to the map
		assertTrue(canvas() instanceof CampaignScreen);
	}
}
