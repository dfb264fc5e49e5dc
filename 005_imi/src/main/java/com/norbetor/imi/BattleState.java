package com.norbetor.imi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * The battle between two islands: the fields of both players, their buildings, production and
 * the turn. Every rule is deterministic, so two phones that apply the same moves stay in step.
 */
public final class BattleState {
	/* Bits of a cell */
	private static final int TERRAIN = 0x7;
	private static final int LAND = 1 << 3;
	private static final int HIT = 1 << 4;
	private static final int BUILDING = 1 << 5;
	private static final int TYPE_SHIFT = 6;
	private static final int RUIN = 1 << 9;
	private static final int COUNT_SHIFT = 10;
	private static final int MARK_SHIFT = 14;
	private static final int VISIBLE_SHIFT = 17;
	
	/* Width, height and construction turns of each building type */
	public static final int[][] buildingSpecs = {
		{ 1, 1, 2 }, /* Missile Silo */
		{ 1, 1, 2 }, /* Shield Generator */
		{ 2, 1, 1 }, /* Power Plant */
		{ 2, 2, 3 }, /* Air Field */
		{ 2, 2, 3 }, /* Laboratory */
		{ 2, 2, 3 }  /* Factory */
	};
	
	/* Buildings needed (bit i for building type i, besides a Power Plant) and production turns of each action */
	public static final int[][] actionSpecs = {
		{ 1 << 0, 1 },            /* Missile: Missile Silo */
		{ 1 << 3, 2 },            /* Air Strike: Air Field */
		{ 1 << 5, 2 },            /* Artillery: Factory */
		{ 1 << 4, 2 },            /* Spy Satellite: Laboratory */
		{ 1 << 0 | 1 << 4, 4 },   /* Nuke: Missile Silo and Laboratory */
		{ 1 << 1, 2 }             /* Shield: Shield Generator */
	};
	
	/* The cells each action covers: cell (i, j) of the 4x4 square at the target is i + j * 4 */
	public static final boolean[][] actionPatterns = {
		pattern(new int[] { 0 }),
		pattern(new int[] { 0, 1, 2, 3 }),
		pattern(new int[] { 0, 1, 4, 5 }),
		pattern(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }),
		pattern(new int[] { 0, 1, 2, 4, 5, 6, 8, 9, 10 }),
		pattern(new int[] { 0, 1, 2, 4, 5, 6, 8, 9, 10 })
	};
	
	/* The field box shared by both islands, in cells */
	public int minX = 10;
	public int maxX = 22;
	public int minY = 0;
	public int maxY = 11;
	public int fieldWidth = maxX - minX;
	public int fieldHeight = maxY - minY;
	
	/* 0 against the CPU, 1 hotseat, 2 Bluetooth */
	public int mode;
	
	/* The CPU's build order */
	public int level;
	
	/* The island map and terrain set (1 to 3) of each player */
	private int[] maps = new int[2];
	public int[] terrainSets = new int[2];
	
	/* Background tile codes, field cells and the land columns of each row, per player */
	private byte[][] tiles = new byte[2][];
	private int[][] cells = new int[2][];
	private int[][] rowStarts = new int[2][];
	private int[][] rowEnds = new int[2][];
	
	/* Placed buildings as { x, y, type }, ruins included */
	public Vector[] buildings = { new Vector(), new Vector() };
	
	/* Building parts hit and buildings ruined on each player's field */
	public int[] blocksHit = new int[2];
	public int[][] buildingsDestroyed = new int[2][6];
	
	/* The turn */
	public int currentPlayer = 0;
	public int localPlayer = 0;
	public int round = 1;
	public int phase = 0;
	
	/* Power of each player */
	public int[] energy = new int[2];
	
	/* Buildings each player may still place this turn */
	public int[] movesLeft = { 1, 0 };
	
	/* Usable units of each action and the progress toward the next one */
	public int[][] actionStock = new int[2][6];
	public int[][] actionProgress = new int[2][6];
	
	/*
	 * Creates a battle on the given islands (0 to 3) and terrain sets, ready for player 0's first turn
	 */
	public BattleState(int mode, int map0, int map1, int set0, int set1, int level) {
		this.mode = mode;
		this.level = level;
		terrainSets[0] = set0;
		terrainSets[1] = set1;
		loadMap(0, map0);
		loadMap(1, map1);
	}
	
	private static final boolean[] pattern(int[] indices) {
		boolean[] result = new boolean[16];
		for (int i = 0; i < indices.length; ++i) {
			result[indices[i]] = true;
		}
		return result;
	}
	
	/*
	 * Loads an island: 23x20 background tile codes, then one byte per field cell, 0 for water or
	 * 8 plus the terrain class for land
	 */
	private final void loadMap(int player, int map) {
		byte[] data = GameCanvas.loadBytes("island" + map);
		maps[player] = map;
		tiles[player] = data;
		cells[player] = new int[fieldWidth * fieldHeight];
		rowStarts[player] = new int[fieldHeight];
		rowEnds[player] = new int[fieldHeight];
		for (int j = 0; j < fieldHeight; ++j) {
			rowStarts[player][j] = maxX;
			rowEnds[player][j] = minX;
			for (int i = 0; i < fieldWidth; ++i) {
				int value = data[23 * 20 + j * fieldWidth + i];
				cells[player][j * fieldWidth + i] = value;
				if ((value & LAND) != 0) {
					rowStarts[player][j] = Math.min(rowStarts[player][j], minX + i);
					rowEnds[player][j] = minX + i + 1;
				}
			}
		}
	}
	
	/* Cell accessors */
	public static final boolean isLand(int cell) {
		return (cell & LAND) != 0;
	}
	
	public static final int terrainType(int cell) {
		return cell & TERRAIN;
	}
	
	public static final boolean isHit(int cell) {
		return (cell & HIT) != 0;
	}
	
	public static final boolean hasBuilding(int cell) {
		return (cell & BUILDING) != 0;
	}
	
	public static final int buildingType(int cell) {
		return (cell >> TYPE_SHIFT) & 0x7;
	}
	
	public static final boolean isRuin(int cell) {
		return (cell & RUIN) != 0;
	}
	
	/* Turns left until the building on the cell is finished */
	public static final int hintCount(int cell) {
		return (cell >> COUNT_SHIFT) & 0xf;
	}
	
	/* Hits the shield over the cell still takes */
	public static final int markLevel(int cell) {
		return (cell >> MARK_SHIFT) & 0x7;
	}
	
	/* Above 0 once the opponent has spied the cell */
	public static final int visibility(int cell) {
		return (cell >> VISIBLE_SHIFT) & 0x7;
	}
	
	/* Geometry */
	public final int rowStart(int player, int row) {
		return rowStarts[player][row - minY];
	}
	
	public final int rowEnd(int player, int row) {
		return rowEnds[player][row - minY];
	}
	
	public final boolean fitsArea(int x, int y, int width, int height) {
		return x >= minX && x + width <= maxX && y >= minY && y + height <= maxY;
	}
	
	public final boolean isInArea(int x, int y) {
		return fitsArea(x, y, 1, 1);
	}
	
	/*
	 * The background tiles { left, top, width, height } that the cells of the area cover within
	 * the field, or null if none
	 */
	public final int[] areaBounds(int x, int y, int width, int height) {
		int left = Math.max(x, minX);
		int top = Math.max(y, minY);
		int right = Math.min(x + width, maxX);
		int bottom = Math.min(y + height, maxY);
		if (left >= right || top >= bottom) {
			return null;
		}
		int tileTop = (left + top) / 2;
		return new int[] { left - bottom + 1, tileTop, right - left + bottom - top,
				(right + bottom + 1) / 2 - tileTop };
	}
	
	public final int tileIndex(int player, int column, int row) {
		return tiles[player][row * 23 + column];
	}
	
	public final int cell(int player, int x, int y) {
		if (!isInArea(x, y)) {
			return 0;
		}
		return cells[player][(y - minY) * fieldWidth + x - minX];
	}
	
	private final void setCell(int player, int x, int y, int value) {
		cells[player][(y - minY) * fieldWidth + x - minX] = value;
	}
	
	/*
	 * Counts the player's finished buildings of each type that still stand
	 */
	public final int[] buildingCounts(int player) {
		int[] counts = new int[6];
		for (int i = 0; i < buildings[player].size(); ++i) {
			int[] place = (int[]) buildings[player].elementAt(i);
			int origin = cell(player, place[0], place[1]);
			if (!isRuin(origin) && hintCount(origin) == 0) {
				counts[place[2]]++;
			}
		}
		return counts;
	}
	
	/*
	 * Counts the player's buildings of each type that still stand, finished or not
	 */
	public final int[] ownedBuildings(int player) {
		int[] counts = new int[6];
		for (int i = 0; i < buildings[player].size(); ++i) {
			int[] place = (int[]) buildings[player].elementAt(i);
			if (!isRuin(cell(player, place[0], place[1]))) {
				counts[place[2]]++;
			}
		}
		return counts;
	}
	
	/*
	 * The turns left on the most advanced standing building of each type, the full construction
	 * time if there is none
	 */
	public final int[] constructionLeft(int player) {
		int[] left = new int[6];
		for (int i = 0; i < 6; ++i) {
			left[i] = buildingSpecs[i][2];
		}
		for (int i = 0; i < buildings[player].size(); ++i) {
			int[] place = (int[]) buildings[player].elementAt(i);
			int origin = cell(player, place[0], place[1]);
			if (!isRuin(origin)) {
				left[place[2]] = Math.min(left[place[2]], hintCount(origin));
			}
		}
		return left;
	}
	
	/*
	 * Tests if the player may place the building there this turn: every cell of it must be open
	 * ground that is neither built on nor hit
	 */
	public final boolean canBuild(int player, int x, int y, int type) {
		if (movesLeft[player] <= 0 || !fitsArea(x, y, buildingSpecs[type][0], buildingSpecs[type][1])) {
			return false;
		}
		for (int j = 0; j < buildingSpecs[type][1]; ++j) {
			for (int i = 0; i < buildingSpecs[type][0]; ++i) {
				int data = cell(player, x + i, y + j);
				if (!isLand(data) || terrainType(data) != 0 || hasBuilding(data) || isHit(data)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/*
	 * Starts a building, spending one move; a building that can't be placed there is ignored
	 */
	public final void build(int player, int x, int y, int type) {
		if (!canBuild(player, x, y, type)) {
			return;
		}
		for (int j = 0; j < buildingSpecs[type][1]; ++j) {
			for (int i = 0; i < buildingSpecs[type][0]; ++i) {
				setCell(player, x + i, y + j, cell(player, x + i, y + j) | BUILDING | type << TYPE_SHIFT
						| buildingSpecs[type][2] << COUNT_SHIFT);
			}
		}
		buildings[player].addElement(new int[] { x, y, type });
		movesLeft[player]--;
	}
	
	/*
	 * Tests if the player has the action in stock and the standing, finished buildings it needs
	 */
	public final boolean canUseAction(int player, int action) {
		return actionStock[player][action] > 0 && hasBuildingsFor(player, action);
	}
	
	private final boolean hasBuildingsFor(int player, int action) {
		int[] counts = buildingCounts(player);
		int mask = actionSpecs[action][0] | 1 << 2;
		for (int i = 0; i < 6; ++i) {
			if ((mask & 1 << i) != 0 && counts[i] == 0) {
				return false;
			}
		}
		return true;
	}
	
	/* Spends one unit of an action */
	private final void useAction(int player, int action) {
		if (actionStock[player][action] > 0) {
			actionStock[player][action]--;
		}
	}
	
	/*
	 * Hits the target's land under the action's pattern. A shield takes the hit instead, and a
	 * building whose parts are all hit becomes a ruin.
	 */
	public final void strike(int target, int x, int y, int action) {
		useAction(target ^ 1, action);
		for (int k = 0; k < 16; ++k) {
			int cx = x + k % 4;
			int cy = y + k / 4;
			int data = cell(target, cx, cy);
			if (!actionPatterns[action][k] || !isLand(data) || isHit(data)) {
				continue;
			}
			if (markLevel(data) > 0) {
				setCell(target, cx, cy, data - (1 << MARK_SHIFT));
				continue;
			}
			setCell(target, cx, cy, data | HIT);
			if (hasBuilding(data)) {
				blocksHit[target]++;
				ruinIfDestroyed(target, cx, cy);
			}
		}
	}
	
	/* Makes the building over the cell a ruin once all its parts are hit */
	private final void ruinIfDestroyed(int player, int x, int y) {
		for (int n = 0; n < buildings[player].size(); ++n) {
			int[] place = (int[]) buildings[player].elementAt(n);
			int[] spec = buildingSpecs[place[2]];
			if (x < place[0] || y < place[1] || x >= place[0] + spec[0] || y >= place[1] + spec[1]) {
				continue;
			}
			for (int j = 0; j < spec[1]; ++j) {
				for (int i = 0; i < spec[0]; ++i) {
					if (!isHit(cell(player, place[0] + i, place[1] + j))) {
						return;
					}
				}
			}
			for (int j = 0; j < spec[1]; ++j) {
				for (int i = 0; i < spec[0]; ++i) {
					int data = cell(player, place[0] + i, place[1] + j);
					setCell(player, place[0] + i, place[1] + j, (data & ~(0xf << COUNT_SHIFT)) | RUIN);
				}
			}
			buildingsDestroyed[player][place[2]]++;
			return;
		}
	}
	
	/*
	 * Reveals the target's cells under the spy satellite's pattern to its opponent
	 */
	public final void spy(int target, int x, int y) {
		useAction(target ^ 1, 3);
		for (int k = 0; k < 16; ++k) {
			if (actionPatterns[3][k] && isInArea(x + k % 4, y + k / 4)) {
				setCell(target, x + k % 4, y + k / 4, cell(target, x + k % 4, y + k / 4) | 1 << VISIBLE_SHIFT);
			}
		}
	}
	
	/*
	 * Shields the player's land under the pattern against one more hit; standing Shield
	 * Generators are left out
	 */
	public final void shield(int player, int x, int y) {
		useAction(player, 5);
		for (int k = 0; k < 16; ++k) {
			int data = cell(player, x + k % 4, y + k / 4);
			if (actionPatterns[5][k] && isLand(data) && markLevel(data) < 7
					&& !(hasBuilding(data) && buildingType(data) == 1 && !isHit(data))) {
				setCell(player, x + k % 4, y + k / 4, data + (1 << MARK_SHIFT));
			}
		}
	}
	
	/*
	 * Passes the turn: the new current player's buildings go on with construction, their
	 * actions with production, and they get a move
	 */
	public final void startRound() {
		currentPlayer ^= 1;
		if (currentPlayer == 0) {
			round++;
		}
		int player = currentPlayer;
		
		/* Construction */
		for (int n = 0; n < buildings[player].size(); ++n) {
			int[] place = (int[]) buildings[player].elementAt(n);
			int[] spec = buildingSpecs[place[2]];
			if (hintCount(cell(player, place[0], place[1])) > 0) {
				for (int j = 0; j < spec[1]; ++j) {
					for (int i = 0; i < spec[0]; ++i) {
						setCell(player, place[0] + i, place[1] + j, cell(player, place[0] + i, place[1] + j) - (1 << COUNT_SHIFT));
					}
				}
			}
		}
		
		/* Production */
		for (int a = 0; a < 6; ++a) {
			if (hasBuildingsFor(player, a)) {
				if (++actionProgress[player][a] >= actionSpecs[a][1]) {
					actionProgress[player][a] = 0;
					actionStock[player][a]++;
				}
			}
		}
		
		/* Energy is the output of the standing Power Plants */
		for (int p = 0; p < 2; ++p) {
			energy[p] = 120 * buildingCounts(p)[2];
		}
		
		movesLeft[player] = 1;
	}
	
	/*
	 * Ends the current player's turn; moves not used are lost
	 */
	public final void endTurn() {
		movesLeft[currentPlayer] = 0;
	}
	
	/*
	 * Tests if the player has built and has nothing left standing
	 */
	public final boolean isDefeated(int player) {
		if (buildings[player].isEmpty()) {
			return false;
		}
		int[] owned = ownedBuildings(player);
		for (int i = 0; i < 6; ++i) {
			if (owned[i] > 0) {
				return false;
			}
		}
		return true;
	}
	
	/*
	 * Writes the battle to a stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeInt(mode);
		out.writeInt(level);
		for (int p = 0; p < 2; ++p) {
			out.writeInt(maps[p]);
			out.writeInt(terrainSets[p]);
		}
		out.writeInt(currentPlayer);
		out.writeInt(localPlayer);
		out.writeInt(round);
		out.writeInt(phase);
		for (int p = 0; p < 2; ++p) {
			out.writeInt(blocksHit[p]);
			out.writeInt(energy[p]);
			out.writeInt(movesLeft[p]);
			for (int i = 0; i < 6; ++i) {
				out.writeInt(buildingsDestroyed[p][i]);
				out.writeInt(actionStock[p][i]);
				out.writeInt(actionProgress[p][i]);
			}
			for (int i = 0; i < cells[p].length; ++i) {
				out.writeInt(cells[p][i]);
			}
			out.writeInt(buildings[p].size());
			for (int i = 0; i < buildings[p].size(); ++i) {
				int[] place = (int[]) buildings[p].elementAt(i);
				out.writeInt(place[0]);
				out.writeInt(place[1]);
				out.writeInt(place[2]);
			}
		}
	}
	
	/*
	 * Reads a battle written by write
	 */
	public static final BattleState read(DataInputStream in) throws IOException {
		int mode = in.readInt();
		int level = in.readInt();
		int map0 = in.readInt();
		int set0 = in.readInt();
		int map1 = in.readInt();
		int set1 = in.readInt();
		BattleState game = new BattleState(mode, map0, map1, set0, set1, level);
		game.currentPlayer = in.readInt();
		game.localPlayer = in.readInt();
		game.round = in.readInt();
		game.phase = in.readInt();
		for (int p = 0; p < 2; ++p) {
			game.blocksHit[p] = in.readInt();
			game.energy[p] = in.readInt();
			game.movesLeft[p] = in.readInt();
			for (int i = 0; i < 6; ++i) {
				game.buildingsDestroyed[p][i] = in.readInt();
				game.actionStock[p][i] = in.readInt();
				game.actionProgress[p][i] = in.readInt();
			}
			for (int i = 0; i < game.cells[p].length; ++i) {
				game.cells[p][i] = in.readInt();
			}
			for (int i = in.readInt(); i > 0; --i) {
				game.buildings[p].addElement(new int[] { in.readInt(), in.readInt(), in.readInt() });
			}
		}
		return game;
	}
	
	/*
	 * Saves the battle as the only record of a record store
	 */
	public final void save(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
		
		RecordStore store = null;
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			write(new DataOutputStream(data));
			byte[] record = data.toByteArray();
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			// an open store could not be deleted by the next save
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
	}
	
	/*
	 * Takes a saved battle out of its record store, or returns null if there is none
	 */
	public static final BattleState load(String name) {
		BattleState game = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				game = read(new DataInputStream(new ByteArrayInputStream(records.nextRecord())));
			}
			store.closeRecordStore();
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
		return game;
	}
}
