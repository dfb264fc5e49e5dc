package com.norbetor.imi;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Draws the archipelago for selecting the next invasion for a campaign
 */
public final class CampaignScreen extends GameCanvas {
	/* The background */
	private Image campaignImage;
	
	/* The portrait shown beside messages */
	private Image headsImage;
	
	/* Any text displayed to the user */
	private Vector messages = new Vector();
	
	/* The possible routes between islands, represented as rows in the form:
	 *      { x, y, up, down, left, right }
	 * for each island position
	 */
	private static final int[][] islandLayout =
		{
			{ 47, 160, -1, -1, -1, 1 },
			{ 93, 142, 3, -1, 0, 2 },
			{ 149, 159, 4, -1, 1, -1 },
			{ 62, 106, -1, 1, -1, 5 },
			{ 139, 115, 6, 2, 5, -1 },
			{ 101, 79, 7, 4, 3, 6 },
			{ 149, 69, 8, 4, 5, 9 },
			{ 58, 44, -1, 5, -1, 8 },
			{ 107, 31, -1, 6, 7, 9 },
			{ 165, 6, -1, 6, 8, -1 }
		};

	/* The font for displaying messages */
	protected static final Font messageFont = App.bodyFont;

	/* The owned island the invasion starts from */
	private int origin = 0;

	/* The island where the cursor is focused */
	private int cursor = 0;

	public final void init() {
		/* Load images */
		campaignImage = loadImage("campaign");
		headsImage = loadImage("heads");
		
		/* Display a welcome or congratulations message depending on the state
		 * of the campaign
		 */
		String initialMessage = null;
		
		// The campaign counts as won once the last island is conquered. The flag is saved
		// immediately so the message appears only once.
		if (!MapProgress.finishedShown 
				&& MapProgress.isUnlocked(MapProgress.levelCount() - 1)) {
			/* Won the campaign, no more enemies left */
			initialMessage = "Congratulations!\nYou finished the game!";
			MapProgress.finishedShown = true;
			MapProgress.saveProgress("imicss3");
		} else if (!MapProgress.welcomeShown) {
			/* Campaign is new, explain gameplay */
			initialMessage = "Welcome to Islands Missile Invasion, a turn based strategy game. Your goal is to conquer the enemy island in the top right corner. You can choose your own path to victory. Good luck!";
			MapProgress.welcomeShown = true;
			MapProgress.saveProgress("imicss3");
		}

		if (initialMessage != null) {
			// The 99 px width keeps lines inside the panel when drawn from x 84, ending at 183,
			// within the border at 188.
			wrapText(initialMessage, messageFont, 99, messages);
		}

		/* Start selection from the last free island that has an owned neighbour */
		for (int i = MapProgress.levelCount() - 1; i >= 0; --i) {
			// The scan runs from the highest index down, so the highest-numbered free island with
			// an owned neighbour wins. If none exists, origin and cursor stay 0.
			if (!MapProgress.isUnlocked(i)) {
				int prev = findNeighbor(i, -1);
				
				if (prev >= 0) {
					/* Neighbour found, set cursor to free island and origin to owned neighbour */
					origin = prev;
					cursor = i;
					break;
				}
			}
		}
	}

	public final void render() {
		drawImage(campaignImage, 0, 0);
		
		/* Highlight the origin and current selection with a line if possible */
		boolean canSelect = MapProgress.isUnlocked(origin)
				&& !MapProgress.isUnlocked(cursor);
		if (canSelect) {
			int[] first = islandLayout[origin];
			int[] second = islandLayout[cursor];
			// Both ends are offset (-2, +19) from each island's marker position.
			drawLine(first[0] - 2, first[1] + 20 - 1, second[0] - 2, second[1]
					+ 20 - 1, 0xffffff);
		}

		/* Draw all the islands */
		for (int i = 0; i < islandLayout.length; ++i) {
			int[] island = islandLayout[i];
			fillRect(island[0], island[1], 10, 7, 
					MapProgress.isUnlocked(i) ? 0x00ff00 
							: 0xff0000);

			/* Indicate cursor with a border */
			if (cursor == i) {
				// The 11x8 outline sits one pixel around the 10x7 marker.
				drawRect(island[0] - 1, island[1] - 1, 11, 8, 0xffffff);
			}
		}

		/* Display any messages if available */
		if (!messages.isEmpty()) {
			drawPanel(15, 49, 178, 61, App.panelImage, 5, 0xffffff);
			drawSpriteCell(headsImage, 20, 54, 0, 59, 51);

			int lineHeight = messageFont.getHeight();
			int y = 54;
			// Text stops above y 105, the panel bottom (49 + 61) minus its 5 px border. With a 15
			// px font, lines start at 54, 69 and 84, so 3 fit.
			for (int i = 0; i < messages.size() && y + lineHeight < 49
					+ 61 - 5; ++i, y += lineHeight) {
				drawText(messageFont, (String) messages.elementAt(i), 0, 20
						+ 64, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		/* Display labels */
		if (!messages.isEmpty()) {
			drawLeftLabel("Next");
		} else if (canSelect) {
			drawLeftLabel("Select");
		}
		drawRightLabel("Menu");
	}

	protected final void handleKey(int keyCode) {
		if (!messages.isEmpty()) {
			/* Process key input for messages */
			if (isSelect(keyCode)) {
				/* Skip to the next page of the message */
				int numMessages = 51 / messageFont
						.getHeight();
				for (int i = numMessages; i > 0
						&& !messages.isEmpty(); --i) {
					messages.removeElementAt(0);
				}
			} else if (isBack(keyCode)) {
				/* Return to menu without changing anything */
				App.instance.returnToMenu();
			}
		} else {
			/* Process key input for selection */
			if (isSelect(keyCode)) {
				// Invasion uses the same condition that render() uses to offer Select.
				if (MapProgress.isUnlocked(origin)
						&& !MapProgress
								.isUnlocked(cursor)) {
					/* Player selected an island to invade, start mission */
					MapProgress.startMove(origin, cursor);
					// Returning skips the cursor update below.
					return;
				}
			} else if (isBack(keyCode)) {
				/* Return to menu without invading any islands */
				App.instance.returnToMenu();
				return;
			}

			/* Update selection */
			int dest = -1;

			if (isUp(keyCode)) {
				// Columns 2 to 5 hold the up, down, left and right neighbours. -1 means no route.
				dest = islandLayout[cursor][0 + 2];
			} else if (isDown(keyCode)) {
				dest = islandLayout[cursor][1 + 2];
			} else if (isLeft(keyCode)) {
				dest = islandLayout[cursor][2 + 2];
			} else if (isRight(keyCode)) {
				dest = islandLayout[cursor][3 + 2];
			}
			
			/* Update cursor if possible */
			if (dest >= 0) {
				cursor = dest;
			}
			
			if (!MapProgress.isUnlocked(cursor)) {
				/* Not conquered, find owned neighbour */
				int prev = findNeighbor(cursor, origin);
	
				/* Set movement origin to the cursor if invalid */
				if (prev >= 0) {
					origin = prev;
				} else {
					// With origin equal to an unconquered cursor, Select is not offered.
					origin = cursor;
				}
			} else {
				/* Already conquered, set origin to cursor */
				origin = cursor;
			}
		}
	}
	
	/* Finds a neighbouring conquered island, preferring the given one */
	private final int findNeighbor(int pos, int prev) {
		// This returns prev if it is an owned neighbour. Otherwise it returns the last owned one
		// in up, down, left, right order, or -1. Passing -1 as prev means no preference.
		int[] data = islandLayout[pos];
		int next = -1;
		
		/* Search neighbouring islands */
		for (int i = 2; i < 0 + 2 + 4; ++i) {
			int candidate = data[i];
			
			if (candidate >= 0 && MapProgress.isUnlocked(candidate)) {
				if (candidate == prev) {
					/* Found the preferred neighbour */
					return candidate;
				}
				
				/* Found any spare neighbour */
				next = candidate;
			}
		}
		
		return next;
	}
}
