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

/*
 * A canvas that queues key input, handles pausing and provides utilities for drawing.
 */
public class GameCanvas extends Canvas {
	/* Whether the canvas is paused */
	private boolean paused = false;
	
	/* Whether the canvas can be resumed */
	private boolean canResume = false;
	
	/* Whether the canvas pauses when it is hidden */
	protected boolean running = true;
	
	/* The key event queue */
	private Vector keyEvents = new Vector();
	
	/* The current graphics context */
	protected Graphics graphics;

	/* The font for rendering labels */
	protected static final Font buttonFont = App.labelFont;
	
	/* The font used when rendering text */
	protected static final Font textFont = App.labelFont;
	
	/* Lock object for thread synchronisation */
	private Object lock = new Object();
	
	/* A status message shown once instead of the next frame */
	private String message;
	
	/* Utility functions for checking directional keys */
	public final boolean isUp(int keyCode) {
		// The number key and the device's game action both count, so either keypad layout works.
		// The three helpers below follow the same rule.
		return keyCode == KEY_NUM2 || (getGameAction(keyCode) == UP);
	}
	
	public final boolean isDown(int keyCode) {
		return keyCode == KEY_NUM8 || (getGameAction(keyCode) == DOWN);
	}
	
	public final boolean isLeft(int keyCode) {
		return keyCode == KEY_NUM4 || (getGameAction(keyCode) == LEFT);
	}
	
	public final boolean isRight(int keyCode) {
		return keyCode == KEY_NUM6 || (getGameAction(keyCode) == RIGHT);
	}
	
	/* Utility functions for checking action keys */
	public final boolean isSelect(int keyCode) {
		// Both -6 and 6 are accepted in addition to FIRE, so either sign of that code selects.
		return keyCode == -6 || keyCode == 6 || (getGameAction(keyCode) == FIRE);
	}
	
	public final boolean isBack(int keyCode) {
		// Back has no game action fallback. Only -7 and 7 count.
		return keyCode == -7 || keyCode == 7;
	}

	/* Construct a full screen canvas */
	public GameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Keys arrive on the UI thread and are drained by tick() on the game thread, so every access
	 * to the queue holds the queue's lock.
	 */
	protected final void keyPressed(int keyCode) {
		// Queue key for the game loop
		synchronized (keyEvents) {
			keyEvents.addElement(new Integer(keyCode));
		}
	}
	
	/**
	 * Repeats are queued like presses, so a held key acts once per repeat event.
	 */
	protected final void keyRepeated(int keyCode) {
		// Queue key for the game loop
		synchronized (keyEvents) {
			keyEvents.addElement(new Integer(keyCode));
		}
	}
	
	protected final void hideNotify() {
		onHide();
	}
	
	protected final void showNotify() {
		onShow();
	}

	/**
	 * Exactly one of the paused screen, a pending message or the game is drawn. Waiters are woken
	 * only after drawing finishes.
	 */
	public final void paint(Graphics g) {
		// Set graphics context
		graphics = g;
		
		// Update screen
		if (paused) {
			// Display paused message
			clearScreen();
			drawDefaultDialog(textFont, 84, 168, "Paused...");
			drawLeftLabel("Continue");
		} else if (message != null) {
			// Display message
			drawDefaultDialog(textFont, 84, 168, message);
			// The message is dropped after one paint, so the following frame renders the game
			// again.
			message = null;
		} else {
			render();
		}
		
		// Notify render complete
		synchronized (lock) {
			// This releases requestFrame(). Without it the game thread would wait forever.
			lock.notifyAll();
		}
	}

	/*
	 * Run a single game tick
	 */
	public final void tick() {
		// Update game logic if not paused
		if (paused) {
			// While paused, every queued key is consumed and discarded. Only a select key resumes,
			// and only after showNotify() has set canResume.
			synchronized (keyEvents) {
				for (int i = 0; i < keyEvents.size(); ++i) {
					int keyCode = ((Integer)keyEvents.elementAt(i)).intValue();
					
					// Resume if possible
					if (canResume && isSelect(keyCode)) {
						paused = false;
						onResume();
					}
				}
				
				// Keys queued after a resume in the same batch are also dropped rather than passed
				// to handleKey.
				keyEvents.removeAllElements();
			}
			
			// Yield
			try {
				// No frame is requested while paused. The loop only polls keys every 500 ms.
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		} else {
			// Handle key input before updating the game
			synchronized (keyEvents) {
				// Keys are handled in arrival order and before update(), all while holding the
				// queue lock.
				for (int i = 0; i < keyEvents.size(); ++i) {
					handleKey(((Integer)keyEvents.elementAt(i)).intValue());
				}
				
				keyEvents.removeAllElements();
			}
			
			update();
			
			// Update screen
			requestFrame();
		}
	}
	
	/*
	 * Update screen and wait until it has been painted
	 */
	public final void requestFrame() {
		// The lock is taken before repaint() so paint() cannot notify before this thread is
		// waiting. paint() blocks on the lock until wait() releases it.
		synchronized (lock) {
			// Update screen
			repaint();
			try {
				// This blocks the calling thread until paint() has run. An interrupt ends the wait
				// silently.
				lock.wait();
			} catch (Exception ex) {
			}
		}
	}
	
	/*
	 * Show loading screen
	 */
	public final void showLoading() {
		// requestFrame() blocks until this text is on screen, so it is visible before the slow
		// work the caller does next.
		message = "Loading...";
		requestFrame();
	}
	
	/*
	 * Show saving screen
	 */
	public final void showSaving() {
		message = "Saving...";
		requestFrame();
	}

	/*
	 * Handle hide event
	 */
	public final void onHide() {
		// This only pauses when running is set. canResume stays false until the canvas is shown
		// again, so a select key pressed while hidden cannot resume.
		if (running) {
			// Indicate paused
			paused = true;
			canResume = false;

			// Notify subclass of new pause event
			onPause();
		}
	}
	
	/*
	 * Handle show event
	 */
	public final void onShow() {
		// Indicate can resume
		canResume = true;
	}

	/*
	 * Initialise canvas
	 * 
	 * Should be overridden by subclasses.
	 */
	protected void init() {
	}
	
	/*
	 * Handle key input
	 */
	protected void handleKey(int keyCode) {
	}

	/*
	 * Update game state
	 * 
	 * Should be overridden by subclasses.
	 */
	protected void update() {
	}

	/*
	 * Render game to drawing context
	 * 
	 * Should be overriden by subclasses.
	 */
	protected void render() {
	}

	/*
	 * Function called when pause occurs.
	 * 
	 * Should be overriden by subclasses.
	 */
	protected void onPause() {
	}

	/*
	 * Function called when game is resumed from pause state.
	 */
	protected void onResume() {
	}
	
	/*
	 * Releases any loaded resources.
	 */
	protected void onDestroy() {
	}

	/*
	 * Resets the graphics clip region
	 */
	public final void resetClip() {
		// drawSpriteFrame() narrows the clip, so every other draw helper resets it to the full
		// 208x208 area first.
		graphics.setClip(0, 0, 208, 208);
	}

	/*
	 * Draw a line of text
	 */
	public final void drawText(Font font, String text, int color, int x, int y,
			int anchor) {
		resetClip();
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/*
	 * Draw a line of text with a shadow
	 */
	public final void drawShadowText(Font font, String text, int color, int x,
			int y, int anchor) {
		resetClip();
		graphics.setFont(font);
		graphics.setColor(0x000000);
		// The black copy goes 1 px right and down and is drawn first, so the coloured text sits on
		// top.
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/*
	 * Draw a button labelled with text
	 */
	public final void drawLeftLabel(String text) {
		// Labels sit on the baseline at y 206, 2 px in from the left or right edge.
		drawShadowText(buttonFont, text, 0xffffff, 2, 206, Graphics.BASELINE | Graphics.LEFT);
	}

	/*
	 * Draw a button labelled with text
	 */
	public final void drawRightLabel(String text) {
		drawShadowText(buttonFont, text, 0xffffff, 206, 206, Graphics.BASELINE | Graphics.RIGHT);
	}

	/*
	 * Draw a line
	 */
	public final void drawLine(int x0, int y0, int x1, int y1, int color) {
		resetClip();
		graphics.setColor(color);
		graphics.drawLine(x0, y0, x1, y1);
	}

	/*
	 * Draw the outline of a rectangle
	 */
	public final void drawRect(int x, int y, int width, int height, int color) {
		resetClip();
		graphics.setColor(color);
		graphics.drawRect(x, y, width, height);
	}

	/*
	 * Draw a solid rectangle
	 */
	public final void fillRect(int x, int y, int width, int height, int color) {
		resetClip();
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/*
	 * Fill the graphics context with black
	 */
	public final void clearScreen() {
		fillRect(0, 0, 208, 208, 0x000000);
	}

	/*
	 * Load an image as a resource
	 */
	public static final Image loadImage(String name) {
		try {
			// Names are given without the leading slash or extension. Any failure, including a
			// missing file, returns null.
			return Image.createImage("/" + name + ".png");
		} catch (Exception ex) {
			return null;
		}
	}

	/*
	 * Draw an image to the graphics context
	 */
	public final void drawImage(Image image, int x, int y) {
		resetClip();
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/*
	 * Draw a rectangular region of an existing image
	 */
	public final void drawSpriteFrame(Image image, int x, int y, int regionX, int regionY, int regionWidth, int regionHeight) {
		// Frames wholly outside the 208x208 area are skipped. Otherwise the clip shows only the
		// region, and the image is shifted so the region's top-left lands at (x, y). Example:
		// region (34, 0, 34, 34) at (10, 20) draws the image at (-24, 20) with clip (10, 20, 34,
		// 34).
		if (x + regionWidth > 0 && y + regionHeight > 0 && x < 208 && y < 208) {
			graphics.setClip(x, y, regionWidth, regionHeight);
			graphics.drawImage(image, x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * pos is {x, y}. frame is {regionX, regionY, regionWidth, regionHeight}.
	 */
	public final void drawSpriteFrameAt(Image image, int[] pos, int[] frame) {
		drawSpriteFrame(image, pos[0], pos[1], frame[0], frame[1], frame[2], frame[3]);
	}

	/*
	 * Draw a cell of a sprite sheet laid out as a grid
	 */
	public final void drawSpriteCell(Image image, int x, int y, int cell, int width, int height) {
		// Cells are numbered left to right, then top to bottom. width must not exceed the image
		// width, or xcells is 0 and the division below throws. Example: 68 px wide image, 34 px
		// cells, cell 3 gives row 1, col 1, region (34, 34).
		int xcells = image.getWidth() / width;
		
		// Select frame
		int row = cell / xcells;
		int col = cell - (row * xcells);
		
		// Draw frame
		drawSpriteFrame(image, x, y, col * width, row * height, width, height);
	}
	
	public final void drawSpriteCellAt(Image image, int[] pos, int cell, int width, int height) {
		drawSpriteCell(image, pos[0], pos[1], cell, width, height);
	}

	/*
	 * Draw a border using the standard dialog box template
	 */
	public final void drawPanel(int x, int y, int width, int height, Image template, int borderSize, int bgcolor) {
		// Frames of the template strip; the top and bottom edges share one frame
		int topLeft = 0;
		// The template is one horizontal strip of square frames, each borderSize wide. Frame n
		// starts at x = n * borderSize, y 0.
		int edge = 1;
		int topRight = 2;
		int left = 3;
		int right = 4;
		int bottomLeft = 5;
		int bottomRight = 6;
		
		int bottomY = y + height - borderSize;
		
		// Draw top and bottom
		drawSpriteFrame(template, x, y, topLeft * borderSize, 0, borderSize, borderSize);
		drawSpriteFrame(template, x, bottomY, bottomLeft * borderSize, 0, borderSize, borderSize);

		int edgeX = x + borderSize;
		// Edges are tiled in steps of up to one frame, and the last step is clipped to what
		// remains. Example: width 23, border 5 leaves 13, drawn as 5, 5 and 3.
		int remainingWidth = width - 2 * borderSize;
		while (remainingWidth > 0) {
			int rem = Math.min(remainingWidth, borderSize);
			drawSpriteFrame(template, edgeX, y, edge * borderSize, 0, rem, borderSize);
			drawSpriteFrame(template, edgeX, bottomY, edge * borderSize, 0, rem, borderSize);
			edgeX += rem;
			remainingWidth -= rem;
		}

		// After the loop edgeX equals x + width - borderSize when width is at least two borders.
		drawSpriteFrame(template, edgeX, y, topRight * borderSize, 0, borderSize, borderSize);
		drawSpriteFrame(template, edgeX, bottomY, bottomRight * borderSize, 0, borderSize, borderSize);

		// Draw left and right
		int edgeY = y + borderSize;
		int remainingHeight = height - 2 * borderSize;
		while (remainingHeight > 0) {
			int rem = Math.min(remainingHeight, borderSize);
			drawSpriteFrame(template, x, edgeY, left * borderSize, 0, borderSize, rem);
			drawSpriteFrame(template, x + width - borderSize, edgeY, right * borderSize, 0, borderSize, rem);
			edgeY += rem;
			remainingHeight -= rem;
		}

		// Fill background
		fillRect(x + borderSize, y + borderSize, width - 2 * borderSize, height - 2 * borderSize, bgcolor);
	}

	public final void drawDefaultPanel(int x, int y, int width, int height) {
		drawPanel(x, y, width, height, App.panelImage, 5, 0x000000);
	}

	/*
	 * Draw a dialog using the standard dialog box template
	 */
	public final void drawDialog(Font font, int y, int width, String text, Image template, int borderSize, int fgcolor, int bgcolor) {
		// The box fits exactly one line of the font between the top and bottom borders. It is
		// centred horizontally on the 208 px width.
		int height = 2 * borderSize + font.getHeight();
		drawPanel((208 - width) / 2, y, width, height, template, borderSize, bgcolor);
		
		// Draw text
		drawText(font, text, fgcolor, 208 / 2, y + borderSize, Graphics.TOP | Graphics.HCENTER);
	}

	public final void drawDefaultDialog(Font font, int y, int width, String text) {
		drawDialog(font, y, width, text, App.panelImage, 5, 0xffffff, 0x000000);
	}

	/*
	 * Loads plain text from a resource
	 */
	public static final String loadText(String name) {
		try {
			byte[] buffer = new byte[4096];
			InputStream stream = App.instance.getClass().getResourceAsStream("/"
					+ name + ".txt");
			// A null stream throws below and is reported as null. Reads go on to the end.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int len;
			while ((len = stream.read(buffer)) > 0) {
				data.write(buffer, 0, len);
			}
			stream.close();

			return new String(data.toByteArray());
		} catch (Exception ex) {
			return null;
		}
	}

	/*
	 * Loads binary data from a resource
	 */
	public static final byte[] loadBytes(String name) {
		try {
			byte[] buffer = new byte[4096];
			InputStream stream = App.instance.getClass().getResourceAsStream("/"
					+ name + ".bin");
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int len;
			while ((len = stream.read(buffer)) > 0) {
				data.write(buffer, 0, len);
			}
			stream.close();

			return data.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}

	/*
	 * Strips newline characters from a string
	 */
	private static final String stripNewlines(String text) {
		StringBuffer buffer = new StringBuffer(text);

		// The scan runs backwards so deleting a character does not shift indices still to be
		// visited.
		for (int i = buffer.length() - 1; i >= 0; --i) {
			char ch = buffer.charAt(i);

			if (ch == '\r' || ch == '\n') {
				buffer.deleteCharAt(i);
			}
		}

		return buffer.toString();
	}

	/*
	 * Wraps a string of text to the specified width, returning the lines in a
	 * vector
	 */
	public static final void wrapText(String text, Font font, int width,
			Vector lines) {
		// last is the start of the current line. sep is the end (exclusive) of the best break
		// found so far.
		int last = 0;
		int sep = 0;

		for (int pos = 0; pos < text.length(); ++pos) {
			boolean emit = false;
			// Newlines are excluded from the measured width.
			int len = font.stringWidth(stripNewlines(text.substring(last, pos)));
			char ch = text.charAt(pos);

			if (len > width) {
				// Exceeded string length, wrap on separator if possible
				emit = true;

				// With no space seen on this line, a hard break is made at pos - 1. That is the
				// longest prefix that measured within width on the previous step.
				if (last == sep) {
					// Not been able to find a separator, send line from the
					// "last" position to here
					sep = pos - 1;
				}
			} else if (ch == ' ') {
				// sep is placed after the space, so the space ends the emitted line.
				if (len < width) {
					// More room left, update separator
					sep = pos + 1;
				} else {
					// No more room, emit up to the last separator, or up to here if there is none
					if (last == sep) {
						sep = pos + 1;
					}
					emit = true;
				}
			} else if (ch == '\n') {
				// Newline detected, wrap to here
				sep = pos + 1;
				emit = true;
			}

			if (emit) {
				// When no progress is possible, wrapping stops. Lines already added stay in the
				// vector and the rest of the text is dropped.
				if (last == sep) {
					// No progress made, string too long for width
					return;
				}

				// Emit line from last character to here
				lines.addElement(stripNewlines(text.substring(last, sep)));

				// Reset string index to beginning of next line
				last = sep;
				// The loop's increment then moves to sep, so its character is examined too.
				pos = sep - 1;
			}
		}

		// Emit remaining characters
		if (text.length() > last) {
			// Lines are appended to the caller's vector. It is never cleared here.
			lines.addElement(stripNewlines(text.substring(last, text.length())));
		}
	}

	/*
	 * Loads midi music from a resource
	 */
	public static final Object loadMusic(String name) {
		Player music = null;
		try {
			InputStream stream = App.instance.getClass().getResourceAsStream("/"
					+ name + ".mid");
			music = Manager.createPlayer(stream, "audio/midi");
			// Prefetching acquires the player's resources now, so a later start() has less to do.
			music.prefetch();
			return music;
		} catch (Exception ex) {
			// A player that failed to prefetch is closed, which releases it and its stream.
			closeMusic(music);
			return null;
		}
	}

	/*
	 * Plays music
	 */
	public static final void playMusic(Object music) {
		// The music helpers catch every exception, so a null handle from a failed load is
		// tolerated. isStarted() returns false for it.
		if (App.musicEnabled) {
			try {
				((Player) music).start();
			} catch (Exception ex) {
			}
		}
	}
	
	/*
	 * Tests if music is playing
	 */
	public static final boolean isStarted(Object music) {
		try {
			return ((Player)music).getState() == Player.STARTED;
		} catch (Exception ex) {
			return false;
		}
	}

	/*
	 * Stops music
	 */
	public static final void stopMusic(Object music) {
		// The player is rewound after stopping so the next start plays from the beginning.
		try {
			((Player) music).stop();
			((Player) music).setMediaTime(0);
		} catch (Exception ex) {
		}
	}

	/*
	 * Disposes music
	 */
	public static final void closeMusic(Object music) {
		try {
			((Player) music).close();
		} catch (Exception ex) {
		}
	}
}
