package com.norbetor.imi;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet started headless in the test JVM, with its keys and a look inside its objects. */
final class Phone {
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = -6, BACK = -7;

	private Phone() {
	}

	/** Starts the MIDlet once per JVM and waits until its first screen is shown. */
	static void start() {
		if (App.instance == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "208", "208",
					"com.norbetor.imi.App" });
		}
		await(() -> App.instance != null && canvas() != null, "the MIDlet starts");
	}

	/** The canvas the game loop ticks. */
	static GameCanvas canvas() {
		return (GameCanvas) get(App.instance, "current");
	}

	static MenuPage page() {
		return canvas() instanceof MenuScreen ? ((MenuScreen) canvas()).state : null;
	}

	static BattleState game() {
		return (BattleState) get(canvas(), "game");
	}

	static int screen() {
		return (Integer) get(canvas(), "screenState");
	}

	/** Presses the keys one after another, each once the game loop has handled the one before. */
	static void press(int... keys) {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess(App.instance).getDisplayAccess().keyPressed(key);
			settle();
		}
	}

	/** Waits until no key is queued and no canvas switch is pending. */
	static void settle() {
		for (int i = 0; i < 2; i++) {
			pause(40);
			await(() -> get(App.instance, "pending") == null && ((Vector<?>) get(canvas(), "keyEvents")).isEmpty(),
					"the game loop catches up");
		}
	}

	static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			pause(10);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Reads a field of the object or of its superclasses, private ones included. */
	static Object get(Object object, String name) {
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException ex) {
				// look in the superclass
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
