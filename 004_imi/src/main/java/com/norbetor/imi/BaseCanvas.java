/*
 * Gives each game screen a shared base: key presses are queued on the event thread and handed to
 * onKey on whichever thread calls tick, which then runs onUpdate and blocks until paint has drawn
 * the frame. paint draws, in priority order, a pause dialog, a one-shot message dialog, or the
 * subclass's render. The screen pauses through hideNotify or when a tick overruns, and it resumes
 * only after showNotify has run and a select key arrives. The drawing helpers use the Graphics
 * object saved by the current paint and treat 132x176 as the whole screen. Static loaders read
 * PNG, text, binary and MIDI resources and return null on failure.
 */
package com.norbetor.imi;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class BaseCanvas extends Canvas {
	/**
	 * Static, so it is shared by all canvases and reset by each constructor, which gives the
	 * newest screen a 4000 ms window in which hideNotify is ignored.
	 */
	static long startTime;

	private long lastTickTime;
	/**
	 * Once set, the overrun check at the end of tick does not fire again.
	 */
	boolean timedOut;
	private boolean paused = false;
	private boolean shown = false;
	protected boolean pausable = true;
	/**
	 * Written by the event thread through keyPressed and keyRepeated and drained by tick, so every
	 * access locks on the vector.
	 */
	private Vector keyQueue = new Vector();
	protected Graphics graphics;

	protected static final Font textFont = App.baseFont;
	protected static final Font titleFont = App.baseFont;

	// for handling async screen refreshes
	private Object lock = new Object();
	/**
	 * Drawn by the next paint in place of render and then cleared, so it appears for exactly one
	 * frame.
	 */
	private String message;

	public final boolean isUp(int key) {
		if (key == Canvas.KEY_NUM2 || getGameAction(key) == Canvas.UP) return true;
		return false;
	}

	public final boolean isDown(int key) {
		if (key == Canvas.KEY_NUM8 || getGameAction(key) == Canvas.DOWN) return true;
		return false;
	}

	public final boolean isLeft(int key) {
		if (key == Canvas.KEY_NUM4 || getGameAction(key) == Canvas.LEFT) return true;
		return false;
	}

	public final boolean isRight(int key) {
		if (key == Canvas.KEY_NUM6 || getGameAction(key) == Canvas.RIGHT) return true;
		return false;
	}

	public final boolean isSelect(int key) {
		// Matches two raw key codes and KEY_NUM5 only; the FIRE game action is not checked.
		if (key == -26 || key == -1 || key == Canvas.KEY_NUM5) return true;
		return false;
	}

	public final boolean isBack(int key) {
		if (key == -4) return true;
		return false;
	}


	public BaseCanvas() {
		setFullScreenMode(true);
		startTime = System.currentTimeMillis();
	}

	protected void onStart() {
	}

	protected final void keyPressed(int key) {
		synchronized (keyQueue) {
			keyQueue.addElement(new Integer(key));
		}
	}

	/**
	 * Repeats are queued like presses, so holding a key keeps moving a cursor.
	 */
	protected final void keyRepeated(int key) {
		synchronized (keyQueue) {
			keyQueue.addElement(new Integer(key));
		}
	}

	protected final void hideNotify() {
		// Hides within 4000 ms of the latest construction are ignored, so showing a new screen
		// does not pause it.
		if (System.currentTimeMillis() - startTime < 4000) return;
		pause();
	}

	protected final void showNotify() {
		onShow();
	}

	public final void paint(Graphics g) {
		this.graphics = g;
		if (paused) {
			clearScreen();
			// The dialog is 92 px wide at y 68 and is centred by drawDialog.
			drawDefaultDialog(titleFont, 68, 92, "Paused...");
			drawLeftLabel("Continue");
		} else if (message != null) {
			// No clearScreen here, so the message dialog is drawn over whatever the screen last
			// showed.
			drawDefaultDialog(titleFont, 68, 92, message);
			message = null;
		} else {
			render();
		}
		// Wakes a thread blocked in waitForRepaint; this runs after every branch, so the paused
		// and message frames also release it.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	protected void onKey(int key) {
	}

	protected void onUpdate() {
	}

	public final void tick() {
		lastTickTime = System.currentTimeMillis();
		// While paused, keys are discarded and render is not called; only a select key after
		// showNotify clears the pause, and the 500 ms sleep slows the caller's loop.
		if (paused) {
			synchronized (keyQueue) {
				for (int i = 0; i < keyQueue.size(); i++) {
					int key = ((Integer)keyQueue.elementAt(i)).intValue();
					if (shown && isSelect(key)) {
						paused = false;
						onResume();
					}
				}
				keyQueue.removeAllElements();
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		} else {
			synchronized (keyQueue) {
				for (int i = 0; i < keyQueue.size(); i++) {
					int key = ((Integer)keyQueue.elementAt(i)).intValue();
					onKey(key);
				}
				keyQueue.removeAllElements();
			}
			onUpdate();
			waitForRepaint();
		}

		// lastTickTime was taken at the start of this tick, so this catches a single tick longer
		// than 3000 ms, for example one whose waitForRepaint was blocked that long.
		if (System.currentTimeMillis() - lastTickTime > 3000 && !timedOut) {
			timedOut = true;
			pause();
		}
	}

	/**
	 * repaint is requested while holding the lock, and paint must take the same lock to notify, so
	 * the notify cannot come before the wait starts. The caller must not be the thread that runs
	 * paint, and it stays blocked until a paint completes.
	 */
	public final void waitForRepaint() {
		synchronized (lock) {
			repaint();
			try {
				lock.wait();
			} catch (Exception e) {
			}
		}
	}

	public final void showLoading() {
		message = "Loading...";
		waitForRepaint();
	}

	public final void showSaving() {
		message = "Saving...";
		waitForRepaint();
	}

	public final void pause() {
		if (pausable) {
			paused = true;
			shown = false;
			onPause();
		}
	}

	/**
	 * Sets the flag that tick checks before a select key may resume from pause.
	 */
	public final void onShow() {
		shown = true;
	}

	protected void render() {
	}

	protected void onPause() {
	}

	protected void onResume() {
	}

	protected void onClose() {
	}


	// Graphics routines

	public final void resetClip() {
		// drawImageRegion narrows the clip, so each helper resets it before drawing.
		graphics.setClip(0, 0, 132, 176);
	}

	public final void drawText(Font font, String text, int color, int x, int y, int align) {
		resetClip();
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, y, align);
	}

	public final void drawShadowText(Font font, String text, int color, int x, int y, int align) {
		resetClip();
		graphics.setFont(font);
		// A black copy offset by one pixel down and right is drawn first as the shadow.
		graphics.setColor(0);
		graphics.drawString(text, x + 1, y + 1, align);
		graphics.setColor(color);
		graphics.drawString(text, x, y, align);
	}

	public final void drawLeftLabel(String text) {
		drawShadowText(textFont, text, 0xffffff, 2, 172,
			Graphics.LEFT | Graphics.BASELINE);
	}

	public final void drawRightLabel(String text) {
		drawShadowText(textFont, text, 0xffffff, 132 - 2, 172,
			Graphics.RIGHT | Graphics.BASELINE);
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int color) {
		resetClip();
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int w, int h, int color) {
		resetClip();
		graphics.setColor(color);
		graphics.drawRect(x, y, w, h);
	}

	public final void fillRect(int x, int y, int w, int h, int color) {
		resetClip();
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	public final void clearScreen() {
		fillRect(0, 0, 132, 176, 0);
	}

	public static final Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
		}
		return null;
	}

	public final void drawImage(Image image, int x, int y) {
		resetClip();
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImageRegion(Image image, int x, int y, int ox, int oy, int w, int h) {
		// Skips regions lying wholly outside the 132x176 area.
		if (x + w <= 0 || y + h <= 0 || x >= 132 || y >= 176) return;
		graphics.setClip(x, y, w, h);
		// The clip is the destination rectangle and the image is shifted so that source point (ox,
		// oy) lands at (x, y). For example, x 20, ox 10 and w 5 draws the image at 10 and shows
		// source columns 10 to 14.
		graphics.drawImage(image, x - ox, y - oy, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImageRegionAt(Image image, int[] at, int[] region) {
		drawImageRegion(image, at[0], at[1], region[0], region[1], region[2], region[3]);
	}

	public final void drawFrame(Image image, int x, int y, int frame, int w, int h) {
		// Frames are laid out in rows across the sheet. With a 64 px wide sheet and w 16, rowLen
		// is 4, so frame 6 gives row 1 and column 2, which is source (32, h). The sheet must be at
		// least w wide, or rowLen is 0 and the division throws.
		int rowLen = image.getWidth() / w;
		int row = frame / rowLen;
		frame -= row * rowLen;
		drawImageRegion(image, x, y, frame * w, row * h, w, h);
	}

	public final void drawFrameAt(Image image, int[] at, int frame, int w, int h) {
		drawFrame(image, at[0], at[1], frame, w, h);
	}

	// panel stuff
	public final void drawPanel(int x, int y, int w, int h,
		Image img, int border, int fillColor)
	{
		// The source image is one strip of border-sized tiles at y 0: tile 0 is the top-left
		// corner, 1 the top and bottom edge, 2 the top-right corner, 3 the left edge, 4 the right
		// edge, 5 the bottom-left corner and 6 the bottom-right corner.
		int fx = x;
		int fy = y;
		int sx = 0;
		int sy = 0;

		// Draw corners and top/bottom edges
		drawImageRegion(img, fx, fy, sx + border * 0, sy + 0, border, border);
		drawImageRegion(img, fx, fy + h - border, sx + border * 5, sy + 0, border, border);
		fx += border;
		// i is the edge width still to cover, and the last tile is cut to what remains. With w 17
		// and border 5, the inner 7 px take one 5 px tile and one 2 px tile, which leaves fx at x
		// + 12 for the right corners.
		for (int i = w - border * 2; i > 0; fx += Math.min(border, i), i -= border) {
			drawImageRegion(img, fx, fy, sx + border * 1, sy + 0, Math.min(border, i), border);
			drawImageRegion(img, fx, fy + h - border, sx + border * 1, sy + 0, Math.min(border, i), border);
		}
		drawImageRegion(img, fx, fy, sx + border * 2, sy + 0, border, border);
		drawImageRegion(img, fx, fy + h - border, sx + border * 6, sy + 0, border, border);

		// Left and right edges
		fx = x;
		fy += border;
		fx += w - border;
		// Covers the h - 2*border pixels between the corners in the same way; the left edge is
		// drawn at x and the right edge at x + w - border.
		for (int i = h - border * 2; i > 0; i -= border, fy += border) {
			drawImageRegion(img, x, fy, sx + border * 3, sy + 0, border, Math.min(border, i));
			drawImageRegion(img, fx, fy, sx + border * 4, sy + 0, border, Math.min(border, i));
		}

		// Fill
		fillRect(x + border, y + border,
			w - border * 2, h - border * 2, fillColor);
	}

	public final void drawDefaultPanel(int x, int y, int w, int h) {
		drawPanel(x, y, w, h, App.panelImage, 5, 0x000000);
	}

	public final void drawDialog(Font font, int y, int width, String text,
		Image img, int border, int textColor, int fillColor)
	{
		int height = font.getHeight();
		// Centred on the 132 px screen, one font line tall between top and bottom borders; the
		// text is centred at x 66.
		drawPanel((132 - width) / 2, y,
			width, border + height + border, img, border, fillColor);
		drawText(font, text, textColor, 66, y + border,
			Graphics.HCENTER | Graphics.TOP);
	}

	public final void drawDefaultDialog(Font font, int y, int width, String text) {
		drawDialog(font, y, width, text, App.panelImage, 5, 0xffffff, 0x000000);
	}


	// utility routine(s)

	public static final String loadText(String name) {
		try {
			int bufferSize = 4096;
			byte[] buffer = new byte[bufferSize];
			java.io.InputStream is;
			// Reads into a 4096-byte buffer until the end. Bytes are decoded with the platform
			// default encoding. A missing resource throws inside the try and yields null.
			is = App.app.getClass().getResourceAsStream("/" + name + ".txt");
			java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
			int size;
			// Each read appends up to 4096 bytes until read reports the end.
			while ((size = is.read(buffer)) > 0) {
				text.write(buffer, 0, size);
			}
			is.close();
			return new String(text.toByteArray());
		} catch (Exception e) {
		}
		return null;
	}

	public static final byte[] loadBinary(String name) {
		try {
			int bufferSize = 4096;
			byte[] buffer = new byte[bufferSize];
			int size;
			java.io.InputStream is;
			is = App.app.getClass().getResourceAsStream("/" + name + ".bin");
			java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
			while ((size = is.read(buffer)) > 0) {
				result.write(buffer, 0, size);
			}
			is.close();
			return result.toByteArray();
		} catch (Exception e) {
		}
		return null;
	}

	private static final String stripNewlines(String str) {
		StringBuffer buf = new StringBuffer(str);
		// Walks backwards so that deleting a character does not shift the indices still to be
		// checked.
		for (int i = buf.length() - 1; i >= 0; i--) {
			char ch = buf.charAt(i);
			if (ch == '\r' || ch == '\n')
				buf.deleteCharAt(i);
		}
		return buf.toString();
	}

	public static final void wrapText(String text, Font font, int width, Vector result) {
		// start is where the current line begins and latest is the best break found so far, just
		// after a space or newline; start == latest means there is no break yet.
		int latest = 0, start = 0;
		for (int i = 0; i < text.length(); i++) {
			boolean flush = false;
			String part = text.substring(start, i);
			// Measures text[start, i), which excludes the current character.
			int strwidth = font.stringWidth(stripNewlines(part));
			char ch = text.charAt(i);
			// When the line overflows with no space in it, the word is cut before i - 1, the last
			// length that fitted. If that break would equal start, as with one character wider
			// than width, the method returns and the rest of the text is dropped.
			if (strwidth > width) {
				if (start == latest) {
					latest = i - 1;
				}
				flush = true;
			} else if (ch == ' ') {
				if (strwidth < width) {
					latest = i + 1;
				} else {
					// a word that fills the line exactly breaks after this space
					if (start == latest) {
						latest = i + 1;
					}
					flush = true;
				}
			} else if (ch == '\n') {
				flush = true;
				latest = i + 1;
			}

			if (flush) {
				if (start == latest) {
					return;
				}
				// Lines keep their trailing space. With 6 px characters and width 20, "ab cd ef"
				// records a break after "ab " at the space, overflows at "ab c", emits "ab ", then
				// "cd ", and the loop end adds "ef".
				result.addElement(stripNewlines(text.substring(start, latest)));
				// the loop's i++ resumes at the new line start, so its character is examined too
				start = latest;
				i = start - 1;
			}
		}

		// The remaining tail is added without a width check.
		if (text.length() > start) {
			result.addElement(stripNewlines(text.substring(start, text.length())));
		}
	}

	public static final Object loadMusic(String name) {
		Player player = null;
		try {
			InputStream stream = App.app.getClass().getResourceAsStream("/" + name + ".mid");
			// The Player is returned as Object; callers pass it back to the helpers below, which
			// cast it.
			player = Manager.createPlayer(stream, "audio/midi");
			player.prefetch();
			return player;
		} catch (Exception e) {
			// a player that failed to prefetch is released
			closePlayer(player);
		}
		return null;
	}

	public static final void playMusic(Object player) {
		// When sound is disabled, this does nothing; an error, such as a null player from a failed
		// load, is ignored.
		if (!App.soundEnabled) return;
		try {
			((Player)player).start();
		} catch (Exception e) {
		}
	}

	public static final boolean isPlaying(Object player) {
		try {
			return ((Player)player).getState() ==
				Player.STARTED;
		} catch (Exception e) {
		}
		return false;
	}

	public static final void stopMusic(Object player) {
		try {
			((Player)player).stop();
		} catch (Exception e) {
		}
	}

	public static final void closePlayer(Object player) {
		try {
			((Player)player).close();
		} catch (Exception e) {
		}
	}
}
