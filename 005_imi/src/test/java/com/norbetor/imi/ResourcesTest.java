/*
 * Loads each image, map, sound and text resource from the classpath and checks it has the size and
 * cells the drawing code reads. startEmulator runs first so the lcdui Image and Graphics calls
 * have an emulated device behind them. The island maps are scanned for their highest tile index,
 * which then bounds each tile sheet. The fog test draws the fog cells over a black and a white
 * field and compares the results, and tile colours are compared against BattleScreen's private
 * shade table.
 */
package com.norbetor.imi;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Every resource the program loads is there, with the size and the cells its drawing needs. */
public class ResourcesTest {
	@BeforeClass
	public static void startEmulator() {
		System.setProperty("java.awt.headless", "true");
		// Only a 208 by 208 device is given here, with no MIDlet class.
		Headless.main(new String[] { "--resizableDevice", "208", "208" });
	}

	private static Image image(String name) throws Exception {
		Image image = Image.createImage("/" + name + ".png");
		assertNotNull(name, image);
		return image;
	}

	/**
	 * A missing resource fails the assertion with its name instead of a NullPointerException.
	 */
	private static byte[] bytes(String name) throws Exception {
		try (InputStream in = ResourcesTest.class.getResourceAsStream("/" + name)) {
			assertNotNull(name, in);
			return in.readAllBytes();
		}
	}

	/** The sheet holds the cell, counted row by row in cells of the given size. */
	private static void holdsCell(String name, int width, int height, int cell) throws Exception {
		Image image = image(name);
		// Integer division counts only whole cells, and an index is held when it is below columns
		// times rows; a 48 by 24 sheet of 24 by 12 cells holds 2 * 2 = 4 cells, indexes 0 to 3.
		assertTrue(name, (image.getWidth() / width) * (image.getHeight() / height) > cell);
	}

	@Test
	public void everyImageHoldsWhatItsDrawingReads() throws Exception {
		for (String name : new String[] { "publisher", "titlebg", "campaign", "victory", "defeat" }) {
			assertEquals(name, 208, image(name).getWidth());
			assertEquals(name, 208, image(name).getHeight());
		}
		assertTrue(image("title").getWidth() <= 208 && image("title").getHeight() <= 46);
		holdsCell("cross", 34, 34, 1);
		holdsCell("heads", 59, 51, 1);
		holdsCell("rectangles", 24, 12, 14);
		assertTrue("fog states 0 to 7 in the first row", image("rectangles").getWidth() >= 8 * 24);
		holdsCell("buildings", 24, 24, 15);
		holdsCell("flames", 10, 18, 3);
		holdsCell("menu", 15, 15, 13);
		holdsCell("numbers", 7, 8, 21);
		holdsCell("explosions", 13, 13, 5);
		holdsCell("menuback", 38, 19, 1);
		holdsCell("panel", 5, 5, 6);
		assertTrue(image("panel").getHeight() == 5);
		assertTrue(image("weapons").getWidth() >= 69 && image("weapons").getHeight() >= 34);
		assertTrue(image("arrows").getWidth() >= 28 && image("arrows").getHeight() >= 7);
		int highestTile = 0;
		for (int island = 0; island < 4; island++) {
			byte[] map = bytes("island" + island + ".bin");
			// Each file is 23 * 20 = 460 tile bytes plus 12 * 11 = 132 more, 592 in all; only the
			// first 460 are scanned as tile indexes.
			assertEquals(23 * 20 + 12 * 11, map.length);
			for (int i = 0; i < 23 * 20; i++) {
				highestTile = Math.max(highestTile, map[i]);
			}
		}
		for (int set = 1; set <= 3; set++) {
			holdsCell("tiles" + set, 12, 12, highestTile);
		}
	}

	/** Fog cells laid as BattleScreen.drawShadows lays them let nothing through; land is unlike water. */
	@Test
	public void fogHidesWhatIsUnderItAndLandIsUnlikeWater() throws Exception {
		Image rectangles = image("rectangles");
		// For each of the 8 fog states the field is drawn over black and over white; identical
		// pixels in the sampled square mean the fog cells hide the background completely.
		for (int state = 0; state < 8; state++) {
			int[][] seen = new int[2][48 * 48];
			for (int under = 0; under < 2; under++) {
				Image field = Image.createImage(208, 208);
				Graphics g = field.getGraphics();
				g.setColor(under == 0 ? 0x000000 : 0xffffff);
				g.fillRect(0, 0, 208, 208);
				for (int column = 0; column < 12; column++) {
					for (int row = 0; row < 12; row++) {
						// Cells lie on a diamond grid: each column steps 12 right and 6 down, each
						// row 12 left and 6 down, from x 96; column 1, row 0 gives x 108, y 6.
						int x = (column - row) * 12 + 96;
						int y = (column + row) * 12 / 2;
						g.setClip(x, y, 24, 12);
						// The clip keeps one 24 by 12 cell, and shifting the sheet left by state *
						// 24 puts that state's cell from the first row under it.
						g.drawImage(rectangles, x - state * 2 * 12, y, Graphics.LEFT | Graphics.TOP);
					}
				}
				// The 48 by 48 square at 84, 60 lies near the centre of the field, where the laid
				// cells overlap.
				field.getRGB(seen[under], 0, 48, 84, 60, 48, 48);
			}
			assertArrayEquals("fog cell " + state + " shows what is under it", seen[0], seen[1]);
		}
		java.lang.reflect.Field shades = BattleScreen.class.getDeclaredField("shadeColors");
		shades.setAccessible(true);
		for (int set = 1; set <= 3; set++) {
			int[] water = new int[12 * 12];
			int[] land = new int[12 * 12];
			// Cell 0 of each tile sheet is taken as water and cell 1, at x 12, as land; every land
			// pixel must differ from that set's shade colour and from every water pixel, alpha
			// ignored.
			image("tiles" + set).getRGB(water, 0, 12, 0, 0, 12, 12);
			image("tiles" + set).getRGB(land, 0, 12, 12, 0, 12, 12);
			for (int pixel : land) {
				assertNotEquals("tiles" + set, ((int[]) shades.get(null))[set - 1], pixel & 0xffffff);
				for (int other : water) {
					assertNotEquals("tiles" + set, other & 0xffffff, pixel & 0xffffff);
				}
			}
		}
	}

	@Test
	public void soundsAreMidiAndTextsAreShortAscii() throws Exception {
		for (String name : new String[] { "music", "explosion", "spy", "shield" }) {
			// Every MIDI file must begin with the MThd header chunk ID.
			assertEquals(name, "MThd", new String(bytes(name + ".mid"), 0, 4, "US-ASCII"));
		}
		for (String name : new String[] { "help", "about", "bt" }) {
			byte[] text = bytes(name + ".txt");
			// Texts must be non-empty, at most 4096 bytes, and hold only newlines and printable
			// ASCII 32 to 126.
			assertTrue(name, text.length > 0 && text.length <= 4096);
			for (byte b : text) {
				assertTrue(name, b == '\n' || b >= 32 && b < 127);
			}
		}
	}
}
