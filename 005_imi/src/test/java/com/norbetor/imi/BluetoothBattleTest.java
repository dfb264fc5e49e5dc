package com.norbetor.imi;

import static com.norbetor.imi.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * A Bluetooth battle between two BattleScreens in this JVM, each on its own device of BlueCove's
 * in-process emulator. The screens are not displayed: the test is their game loop and calls
 * handleKey and update itself.
 */
public class BluetoothBattleTest {
	private BattleScreen host, joiner;

	@Test(timeout = 60000)
	public void hostAndJoinerPlayInStepUntilTheJoinerSurrenders() throws Exception {
		start(); // App.instance, which BattleState needs to load the islands
		assertFalse("only phones are searched for", BluetoothConnection.allowComputers);
		File config = new File("bluecove.emulator.properties"); // deviceClass=0x0200: phones
		assertTrue(config.isFile());
		System.setProperty("bluecove.emulator.properties", config.getAbsolutePath());
		devicesFollowTheStartingThread();

		host = new BattleScreen(new BattleState(2, 1, 2, 1, 3, 0), true);
		joiner = new BattleScreen(new BattleState(2, 0, 0, 2, 2, 0), false);
		// a new device of the in-process emulator (port 0) for this thread; init() starts the
		// BluetoothConnection thread, which keeps the device this thread has then
		EmulatorTestsHelper.useThreadLocalEmulator();
		String hostAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
		host.init();
		assertEquals(0, screen(host));
		BlueCoveImpl.releaseThreadBluetoothStack();
		EmulatorTestsHelper.useThreadLocalEmulator();
		assertNotEquals(hostAddress, LocalDevice.getLocalDevice().getBluetoothAddress());
		joiner.init();
		assertEquals(1, screen(joiner));

		// connected: the host moves first and the joiner gets the host's whole state
		await(() -> screen(host) == 3 && screen(joiner) == 4, "the phones connect and the state is sent");
		BattleState h = game(host), j = game(joiner);
		assertEquals(0, h.localPlayer);
		assertEquals(1, j.localPlayer);
		assertArrayEquals(new int[] { 1, 3 }, j.terrainSets);
		assertArrayEquals((int[]) get(h, "maps"), (int[]) get(j, "maps"));
		assertArrayEquals(bytes(h, 1), bytes(j, 1)); // the whole state, as the joiner sees it

		// the host builds a Missile Silo and ends its turn
		press(host, SELECT, SELECT); // start, Missile Silo
		int[] silo = buildAt(host, 0);
		press(host, UP, SELECT, SELECT); // End Turn, then the turn summary
		await(() -> screen(host) == 4 && screen(joiner) == 3, "the turn passes to the joiner");
		assertBuilt(j, 0, silo);

		// the joiner builds, then surrenders from the options
		press(joiner, SELECT, SELECT);
		int[] joinerSilo = buildAt(joiner, 1);
		await(() -> game(host).buildings[1].size() == 1, "the joiner's building reaches the host");
		assertBuilt(h, 1, joinerSilo);
		press(joiner, BACK, DOWN, DOWN, SELECT, SELECT); // options, Surrender, Yes
		assertEquals(9, screen(joiner));
		await(() -> screen(host) == 8, "the host hears of the surrender");
		assertEquals(9, screen(joiner));
		assertArrayEquals(bytes(h, 0), bytes(j, 0)); // both boards ended in step

		// leaving the screens closes both links (not in a finally: after a failure a link may
		// never close, and the forked JVM ends anyway)
		host.onDestroy();
		joiner.onDestroy();
	}

	@Test(timeout = 20000)
	public void cancelWhileJoiningEndsEvenWithoutARadio() throws Exception {
		start();
		devicesFollowTheStartingThread();
		BlueCoveImpl.releaseThreadBluetoothStack(); // no device here, so every search fails at once
		BattleScreen lonely = new BattleScreen(new BattleState(2, 0, 0, 1, 1, 0), false);
		lonely.init();
		pause(300);
		Thread search = Thread.getAllStackTraces().entrySet().stream()
				.filter(e -> java.util.Arrays.stream(e.getValue())
						.anyMatch(f -> f.getClassName().equals(BluetoothConnection.class.getName())))
				.findFirst().get().getKey();
		long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(search.getId());
		pause(500);
		cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(search.getId()) - cpu;
		assertTrue("the failing search waits between tries, " + cpu / 1000000 + " ms CPU", cpu < 100000000);
		lonely.onDestroy(); // what Cancel leads to, when App leaves the battle for the menu
		assertNull(get(lonely, "connection"));
	}

	/**
	 * BlueCove keeps each thread's emulated device in a ThreadLocal, so a thread started by
	 * BluetoothConnection has no device at all ("No BluetoothStack or Adapter for current thread").
	 * An InheritableThreadLocal in its place gives such a thread the device of the thread that
	 * started it, as a phone's single radio would.
	 */
	private static void devicesFollowTheStartingThread() throws Exception {
		BlueCoveImpl.useThreadLocalBluetoothStack();
		Object wrapper = field(BlueCoveImpl.class, "threadStack").get(null);
		field(wrapper.getClass(), "threadLocal").set(wrapper, new InheritableThreadLocal<Object>());
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Places a Missile Silo on the first free cell of the player's island, moving the cursor there. */
	private int[] buildAt(BattleScreen screen, int player) {
		BattleState game = game(screen);
		assertEquals(3, game.phase);
		for (int y = game.minY; y < game.maxY; y++) {
			for (int x = game.minX; x < game.maxX; x++) {
				if (game.canBuild(player, x, y, 0)) {
					while ((Integer) get(screen, "cursorX") != x) {
						press(screen, (Integer) get(screen, "cursorX") < x ? RIGHT : LEFT);
					}
					while ((Integer) get(screen, "cursorY") != y) {
						press(screen, (Integer) get(screen, "cursorY") < y ? DOWN : UP);
					}
					press(screen, SELECT);
					assertEquals(4, game.phase);
					assertBuilt(game, player, new int[] { x, y });
					return new int[] { x, y };
				}
			}
		}
		throw new AssertionError("no free cell for player " + player);
	}

	private static void assertBuilt(BattleState game, int player, int[] place) {
		assertEquals(1, game.buildings[player].size());
		assertArrayEquals(new int[] { place[0], place[1], 0 }, (int[]) game.buildings[player].elementAt(0));
		assertTrue(BattleState.hasBuilding(game.cell(player, place[0], place[1])));
	}

	/** The state as written to the peer, with the given local player. */
	private static byte[] bytes(BattleState game, int localPlayer) throws Exception {
		int local = game.localPlayer;
		game.localPlayer = localPlayer;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		game.write(new DataOutputStream(out));
		game.localPlayer = local;
		return out.toByteArray();
	}

	private void press(BattleScreen screen, int... keys) {
		for (int key : keys) {
			screen.handleKey(key);
			tick();
		}
	}

	/** One pass of both game loops. */
	private void tick() {
		host.update();
		joiner.update();
	}

	private void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			assertNotEquals("connection failed while waiting until " + what, 2, screen(host));
			assertNotEquals("connection failed while waiting until " + what, 2, screen(joiner));
			pause(10);
			tick();
		}
	}

	private static int screen(BattleScreen screen) {
		return (Integer) get(screen, "screenState");
	}

	private static BattleState game(BattleScreen screen) {
		return (BattleState) get(screen, "game");
	}
}
