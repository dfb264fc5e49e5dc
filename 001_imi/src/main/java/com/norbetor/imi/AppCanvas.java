/*
 * A full-screen canvas base for the game's screens. Key callbacks only queue key codes. A driving
 * loop calls update(), which passes the queued keys to handleKey, then runs onUpdate, then blocks
 * in repaintAndWait until paint has run. paint shows a pause dialog, a one-shot message, or the
 * subclass's onPaint. Hiding the canvas pauses it, and showing it only makes it resumable. Static
 * helpers load images, text, binary data and sound players from resources, and the draw helpers
 * use the Graphics stored by the latest paint.
 */
package com.norbetor.imi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AppCanvas extends Canvas {

	// Each key test accepts a device key code as well as a keypad key.
	public static final boolean isSelectKey(int keys) {
		return keys == Canvas.KEY_NUM5 || keys == -5 || keys == -6 || keys == 6;
	}

	public static final boolean isUpKey(int keys) {
		return keys == Canvas.KEY_NUM2 || keys == -1;
	}

	public static final boolean isDownKey(int keys) {
		return keys == Canvas.KEY_NUM8 || keys == -2;
	}

	public static final boolean isLeftKey(int keys) {
		return keys == Canvas.KEY_NUM4 || keys == -3;
	}
	
	public static final boolean isRightKey(int keys) {
		return keys == Canvas.KEY_NUM6 || keys == -4;
	}
	
	public static final boolean isBackKey(int keys) {
		return keys == 7 || keys == -7;
	}

	/**
	 * Key callbacks add to this vector and update() drains it. Both sides lock the vector, so a
	 * key that arrives during a drain waits rather than being wiped by removeAllElements.
	 */
	private Vector keyQueue = new Vector();
	/**
	 * Set by pause() and cleared only in update(), when a select key arrives after resume() has
	 * set resumed.
	 */
	private boolean paused = false;
	private boolean resumed = false; //是否允许继续游戏
	protected boolean pauseEnabled = true; //是否允许游戏暂停

	public AppCanvas() {
		setFullScreenMode(true);
	}

	protected void onUpdate() {
	}

	/**
	 * keyPressed and keyRepeated both enqueue, so a held key reaches handleKey once per repeat
	 * event.
	 */
	protected final void keyPressed(int key) {
		synchronized (keyQueue) {
			keyQueue.addElement(new Integer(key));
		}
	}

	protected final void keyRepeated(int key) {
		synchronized (keyQueue) {
			keyQueue.addElement(new Integer(key));
		}
	}

	protected void handleKey(int keys) {
	}

	/**
	 * Hiding pauses the canvas only if pauseEnabled is set. Showing it again only allows resuming,
	 * and the player must still press select.
	 */
	protected final void hideNotify() {
		pause();
	}

	protected final void showNotify() {
		resume();
	}

	/**
	 * Stored at the start of each paint and used by every draw helper, so the helpers draw on the
	 * Graphics of the latest paint call.
	 */
	protected Graphics g;
	protected static final Font captionFont = App.defaultFont;
	protected static final Font textFont = App.defaultFont;

	/**
	 * One branch runs. The message branch clears message after drawing it, so it appears on a
	 * single frame. Notifying repaintLock at the end releases any thread blocked in
	 * repaintAndWait.
	 */
	public final void paint(Graphics g) {
		this.g = g;
		if (paused) {
			clearScreen();
			drawDialog(textFont, 140, 200, "示例小组分享...");
			drawCaptionLeft("继续");
		} else if (message != null) {
			drawDialog(textFont, 140, 200, message);
			message = null;
		} else {
			onPaint();
		}

		synchronized (repaintLock) {
			repaintLock.notifyAll();
		}
	}

	protected void onPaint() {
	}

	/**
	 * One tick of the driving loop. While paused, keys are read only to detect select after
	 * resume(). Every queued key is then discarded, and the thread sleeps 500 ms to slow the loop.
	 */
	public final void update() {
		if (paused) {
			synchronized (keyQueue) {
				for (int i = 0; i < keyQueue.size(); i++) {
					int key = ((Integer) keyQueue.elementAt(i)).intValue();
					if (this.resumed) {
						if (isSelectKey(key)) {
							this.paused = false;
							onResume();
						}
					}
				}
				// Keys queued before the resume are dropped here too, so they never reach
				// handleKey.
				keyQueue.removeAllElements();
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		} else {
			synchronized (keyQueue) {
				for (int i = 0; i < keyQueue.size(); i++) {
					int key = ((Integer) keyQueue.elementAt(i)).intValue();
					handleKey(key);
				}
				keyQueue.removeAllElements();
			}
			// Input runs first, then game logic, then the wait for a paint, so each frame shows
			// this tick's results.
			onUpdate();
			repaintAndWait();
		}
	}

	private Object repaintLock = new Object();

	/**
	 * Holding repaintLock across repaint() and wait() means paint cannot reach its notifyAll
	 * before this thread waits, because paint needs the same lock and wait() releases it.
	 * Interruptions are ignored.
	 */
	public final void repaintAndWait() {
		synchronized (repaintLock) {
			repaint();
			try {
				repaintLock.wait();
			} catch (Exception e) {
			}
		}
	}

	private String message;

	/**
	 * The text is drawn by the next paint, and this call blocks until that paint has happened.
	 */
	public final void showLoading() {
		this.message = "加载中...";
		repaintAndWait();
	}

	public final void showSaving() {
		this.message = "保存中...";
		repaintAndWait();
	}

	/**
	 * Has no effect when pauseEnabled is false. Clearing resumed means a showNotify must come
	 * before select can unpause.
	 */
	public final void pause() {
		if (this.pauseEnabled) {
			this.paused = true;
			this.resumed = false;
			onPause();
		}
	}

	public final void resume() {
		this.resumed = true;
	}

	protected void loadResources() {
	}

	protected void onPause() {
	}

	protected void onResume() {
	}

	protected void onRelease() {
	}

	/**
	 * drawImageClipped narrows the clip to its tile, so each full-size helper resets it to the
	 * 240x320 screen first.
	 */
	public final void resetClip() {
		g.setClip(0, 0, 240, 320);
	}

	public final void drawText(Font font, String text, int color, int x, int y, int anchor) {
		resetClip();
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * A black copy is drawn one pixel down and to the right, then the colored text is drawn over
	 * it.
	 */
	public final void drawShadowText(Font font, String text, int color, int x, int y, int anchor) {
		resetClip();
		g.setFont(font);
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public final void drawCaptionLeft(String text) {
		drawShadowText(captionFont, text, 0xffffff, 2, 318, Graphics.BASELINE | Graphics.LEFT);
	}

	public final void drawCaptionRight(String text) {
		drawShadowText(captionFont, text, 0xffffff, 238, 318, Graphics.BASELINE | Graphics.RIGHT);
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int color) {
		resetClip();
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height, int color) {
		resetClip();
		g.setColor(color);
		g.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height, int color) {
		resetClip();
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public final void clearScreen() {
		fillRect(0, 0, 240, 320, 0);
	}

	/**
	 * The path has no slash or extension, so "title" loads "/title.png". Returns null on any
	 * failure.
	 */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage("/" + path + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	public final void drawImage(Image image, int x, int y) {
		resetClip();
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Copies the width x height region at (srcX, srcY) to (dstX, dstY) by clipping to the
	 * destination and shifting the whole image. Skips regions fully off-screen and leaves the clip
	 * narrowed.
	 */
	public final void drawImageClipped(Image image, int dstX, int dstY, int srcX, int srcY, int width, int height) {
		if (dstX + width > 0 && dstY + height > 0 && dstX < 240 && dstY < 320) {
			g.setClip(dstX, dstY, width, height);
			g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawSprite(Image image, int dst[], int src[]) {
		drawImageClipped(image, dst[0], dst[1], src[0], src[1], src[2], src[3]);
	}

	/**
	 * Tiles are numbered row by row. For example, a 100-wide image with 34 px tiles has 2 columns,
	 * so index 3 gives row 1, column 1 and source (34, 34).
	 */
	public final void drawTile(Image image, int dstX, int dstY, int index, int tileWidth, int tileHeight) {
		int columns = image.getWidth() / tileWidth;

		int row = index / columns;
		int column = index - row * columns;

		int srcX = column * tileWidth;
		int srcY = row * tileHeight;

		drawImageClipped(image, dstX, dstY, srcX, srcY, tileWidth, tileHeight);
	}

	public final void drawTileAt(Image image, int dst[], int index, int tileWidth, int tileHeight) {
		drawTile(image, dst[0], dst[1], index, tileWidth, tileHeight);
	}

	/**
	 * The image's first row holds seven tiles: 0 top-left, 1 horizontal edge, 2 top-right, 3 left
	 * edge, 4 right edge, 5 bottom-left, 6 bottom-right. Edge tiles repeat, and the last one is
	 * clipped to fit.
	 */
	public final void drawFramedPanel(int x, int y, int width, int height, Image image, int tileSize, int color) {
		int deltaY = 5;

		// The frame is drawn 5 px shorter than asked. For example, height 30 with tileSize 5
		// becomes 25, so the bottom row starts at y+20.
		height -= deltaY;

		int offset = height - tileSize;

		// draw top/bottom corners
		drawImageClipped(image, x, y, 0 * tileSize, 0, tileSize, tileSize);
		drawImageClipped(image, x, y + offset, 5 * tileSize, 0, tileSize, tileSize);

		// draw top/bottom edges
		int remaining = width - tileSize * 2;
		int dx = x + tileSize;
		while (remaining > 0) {
			int segmentWidth = Math.min(remaining, tileSize);
			drawImageClipped(image, dx, y, 1 * tileSize, 0, segmentWidth, tileSize);
			drawImageClipped(image, dx, y + offset, 1 * tileSize, 0, segmentWidth, tileSize);
			dx += segmentWidth;
			remaining -= segmentWidth;
		}

		// After the loop, dx equals x+width-tileSize when the width exceeds two tiles, so the
		// right corners sit flush.
		drawImageClipped(image, dx, y, 2 * tileSize, 0, tileSize, tileSize);
		drawImageClipped(image, dx, y + offset, 6 * tileSize, 0, tileSize, tileSize);

		// draw left/right edges
		remaining = height - tileSize * 2;
		dx = x;
		int rx = x + width - tileSize;
		int dy = y + tileSize;
		while (remaining > 0) {
			int segmentHeight = Math.min(remaining, tileSize);
			drawImageClipped(image, dx, dy, 3 * tileSize, 0, tileSize, segmentHeight);
			drawImageClipped(image, rx, dy, 4 * tileSize, 0, tileSize, segmentHeight);
			dy += segmentHeight;
			remaining -= segmentHeight;
		}

		// draw center
		fillRect(x + tileSize, y + tileSize, width - tileSize * 2, height - tileSize * 2, color);
	}

	public final void drawPanel(int x, int y, int width, int height) {
		drawFramedPanel(x, y, width, height, App.frameImage, 5, 0);
	}

	/**
	 * Reads "/path.txt" in 4 KB chunks and decodes it with the platform default encoding. A
	 * missing resource makes read() throw, which is caught, so the method returns null.
	 */
	public static final String readTextResource(String path) {
		try {
			byte buffer[] = new byte[4096];
			InputStream stream = App.app.getClass().getResourceAsStream("/" + path + ".txt");
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int length;
			while ((length = stream.read(buffer)) > 0) {
				data.write(buffer, 0, length);
			}
			stream.close();
			return new String(data.toByteArray());
		} catch (Exception e) {
			return null;
		}
	}

	public static final byte[] readBinaryResource(String path) {
		try {
			byte buffer[] = new byte[4096];
			InputStream stream = App.app.getClass().getResourceAsStream("/" + path + ".bin");
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int length;
			while ((length = stream.read(buffer)) > 0) {
				data.write(buffer, 0, length);
			}
			stream.close();
			return data.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Walks backward so that each deletion does not shift characters still to be checked.
	 */
	private static final String stripNewlines(String text) {
		StringBuffer buffer = new StringBuffer(text);
		for (int i = buffer.length() - 1; i >= 0; i--) {
			char chr = buffer.charAt(i);
			if (chr == '\r' || chr == '\n') {
				buffer.deleteCharAt(i);
			}
		}
		return buffer.toString();
	}

	/**
	 * Wraps greedily. lastIndex is the last break point, just after a space or newline. When the
	 * text from firstIndex up to i is too wide and no break point exists, the line is cut one
	 * character early. If a wrap would produce an empty line, wrapping stops and the remaining
	 * text is not added.
	 */
	public static final void wrapText(String text, Font font, int width, Vector lines) {
		int firstIndex = 0;
		int lastIndex = 0;
		for (int i = 0; i < text.length(); i++) {
			boolean wrap = false;
			int stringWidth = font.stringWidth(stripNewlines(text.substring(firstIndex, i)));

			char chr = text.charAt(i);
			if (stringWidth > width) {
				if (firstIndex == lastIndex) {
					lastIndex = i - 1;
				}
				wrap = true;
			} else if (chr == ' ') {
				// A space that still fits records a break after itself. A space at exactly the
				// width forces the wrap there.
				if (stringWidth < width) {
					lastIndex = i + 1;
				} else {
					if (firstIndex == lastIndex) {
						lastIndex = i + 1;
					}
					wrap = true;
				}
			} else if (chr == '\n') {
				wrap = true;
				lastIndex = i + 1;
			}

			if (wrap) {
				if (firstIndex == lastIndex) {
					return;
				}
				String line = stripNewlines(text.substring(firstIndex, lastIndex));
				lines.addElement(line);
				firstIndex = lastIndex;
				// Setting i to firstIndex-1 lets the loop's increment rescan from the start of the
				// new line.
				i = firstIndex - 1;
			}
		}

		// Whatever follows the last break becomes the final line.
		if (text.length() > firstIndex) {
			String line = stripNewlines(text.substring(firstIndex, text.length()));
			lines.addElement(line);
		}
	}

	/**
	 * Centred on the 240 px screen, with the height fitting one text line plus the top and bottom
	 * border.
	 */
	public final void drawTitledPanel(Font font, int y, int width, String text, Image image, int tileSize, int textColor, int panelColor) {
		int x = (240 - width) / 2;
		int height = font.getHeight() + tileSize * 2;
		drawFramedPanel(x, y, width, height, image, tileSize, panelColor);
		drawText(font, text, textColor, 120, y + tileSize, Graphics.TOP | Graphics.HCENTER);
	}

	public final void drawDialog(Font font, int y, int width, String message) {
		drawTitledPanel(font, y, width, message, App.frameImage, 5, 0xffffff, 0);
	}

	/**
	 * Tries "/path.wav" first, then "/path.mid". Returns the prefetched Player as an Object, or
	 * null if both fail.
	 */
	public static final Object loadPlayer(String path) {
		Player player = null;
		try {
			try {
				player = Manager.createPlayer(App.app.getClass().getResourceAsStream("/" + path + ".wav"), "audio/x-wav");
				player.prefetch();
				return player;
			} catch (Exception e) {
				closePlayer(player);
				player = Manager.createPlayer(App.app.getClass().getResourceAsStream("/" + path + ".mid"), "audio/midi");
				player.prefetch();
				return player;
			}
		} catch (Exception e) {
			// a player that failed to prefetch is released
			closePlayer(player);
			return null;
		}
	}

	/**
	 * Does nothing when App.soundEnabled is false, and playback errors are ignored.
	 */
	public static final void startPlayer(Object sound) {
		if (App.soundEnabled) {
			try {
				((Player) sound).start();
			} catch (Exception e) {
			}
		}
	}

	public static final boolean isPlaying(Object sound) {
		try {
			return ((Player) sound).getState() == Player.STARTED;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Rewinds after stopping so that the next start plays from the beginning.
	 */
	public static final void stopPlayer(Object sound) {
		try {
			((Player) sound).stop();
			((Player) sound).setMediaTime(0);
		} catch (Exception e) {
		}
	}

	public static final void closePlayer(Object sound) {
		try {
			((Player) sound).close();
		} catch (Exception e) {
		}
	}
}
