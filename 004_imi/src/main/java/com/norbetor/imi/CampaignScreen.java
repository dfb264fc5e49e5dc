/*
 * Shows the campaign map: ten nodes, each a row holding a screen position and the node index
 * reached by Up, Down, Left and Right (-1 for none). cursor is the highlighted node and selected
 * is a completed node from which a march can start; pressing select calls
 * SoundPlayer.travel(selected, cursor) when selected is completed and cursor is not. An intro or
 * finale message, wrapped into lines, covers the map until it is paged away with select.
 */
package com.norbetor.imi;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CampaignScreen extends BaseCanvas {
	private Image background;
	private Vector messages = new Vector();

	/**
	 * Columns: x, y, then the neighbour for Up, Down, Left and Right, as read in onKey.
	 */
	private static final int[][] nodes = {
		{ 23, 126, -1, -1, -1,  1 },
		{ 56, 115,  3, -1,  0,  2 },
		{ 97, 125,  4, -1,  1, -1 },
		{ 34,  93, -1,  1, -1,  5 },
		{ 90,  98,  6,  2,  5, -1 },
		{ 62,  77,  7,  4,  3,  6 },
		{ 97,  71,  8,  4,  5,  9 },
		{ 31,  56, -1,  5, -1,  8 },
		{ 67,  48, -1,  6,  7,  9 },
		{109,  40, -1,  6,  8, -1 },
	};

	protected static final Font font = App.bodyFont;
	private int selected = 0;
	private int cursor = 0;

	public final void onStart() {
		this.background = loadImage("campaign");
		String msg = null;
		// The finale flag is checked first and the intro flag second; each flag is set and saved
		// so that its message appears once.
		if (!SoundPlayer.finaleShown && SoundPlayer.isCompleted(SoundPlayer.levelCount() - 1)) {
			msg = "Congratulations!\nYou finished the game!";
			SoundPlayer.finaleShown = true;
			SoundPlayer.saveRecord("imicss3");
		} else if (!SoundPlayer.introShown) {
			msg = "Welcome to Islands Missile Invasion, a turn based strategy game. Your goal is to conquer the enemy island in the top right corner. You can choose your own path to victory. Good luck!";
			SoundPlayer.introShown = true;
			SoundPlayer.saveRecord("imicss3");
		}
		if (msg != null) {
			wrapText(msg, font, 82, messages);
		}
		// Starts the cursor on the highest-numbered node that is not completed and has a completed
		// neighbour, with selected set to that neighbour.
		for (int i = SoundPlayer.levelCount() - 1; i >= 0; i--) {
			if (!SoundPlayer.isCompleted(i)) {
				int next = pickLink(i, -1);
				if (next >= 0) {
					this.cursor = i;
					this.selected = next;
					break;
				}
			}
		}
	}

	public final void render() {
		drawImage(background, 0, 0);
		boolean canMarch = SoundPlayer.isCompleted(selected) && !SoundPlayer.isCompleted(cursor);
		if (canMarch) {
			int[] next = nodes[selected];
			int[] last = nodes[cursor];
			// The march line joins the two nodes with an offset of -2 and +10 from each node's
			// stored position.
			drawLine(next[0] - 2, next[1] + 10, last[0] - 2, last[1] + 10, 0xffffff);
		}
		for (int i = 0; i < nodes.length; i++) {
			int[] n = nodes[i];
			fillRect(n[0], n[1], 7, 4, SoundPlayer.isCompleted(i) ? 0xff00 : 0xff0000);
			if (cursor == i) {
				drawRect(n[0] - 1, n[1] - 1, 8, 5, 0xffffff);
			}
		}
		if (!messages.isEmpty()) {
			drawPanel(15, 38, 102, 60, App.panelImage, 5, 0xffffff);
			int height = font.getHeight();
			int skip = 0;
			// Lines are shown from index 0 for as long as they fit above y 93; paging removes
			// lines from the front.
			for (int y = 38 + 5;
				skip < messages.size() && y + height < 93;
				skip++, y += height)
			{
				drawText(font, (String)messages.elementAt(skip),
					0, 25, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (!messages.isEmpty()) {
			drawLeftLabel("Next");
		} else if (canMarch) {
			drawLeftLabel("Select");
		}
		drawRightLabel("Menu");
	}

	protected final void onKey(int key) {
		if (!messages.isEmpty()) {
			if (isSelect(key)) {
				// A page is 50 / font height lines, so a 12 px font removes 4 lines per select.
				int maxLines = 50 / font.getHeight();
				while (maxLines > 0 && !messages.isEmpty()) {
					maxLines--;
					messages.removeElementAt(0);
				}
			} else if (isBack(key)) {
				App.app.back();
			}
			return;
		}

		if (isSelect(key)) {
			if (SoundPlayer.isCompleted(selected) && !SoundPlayer.isCompleted(cursor)) {
				SoundPlayer.travel(selected, cursor);
				return;
			}
		} else if (isBack(key)) {
			App.app.back();
			return;
		}

		int next = -1;
		if      (isUp(key))    next = nodes[cursor][2];
		else if (isDown(key))  next = nodes[cursor][3];
		else if (isLeft(key))  next = nodes[cursor][4];
		else if (isRight(key)) next = nodes[cursor][5];
		if (next >= 0) {
			cursor = next;
		}
		// A completed cursor node is its own origin and offers no march; otherwise the current
		// origin is kept if it is a completed neighbour, and failing that another completed
		// neighbour is chosen.
		if (SoundPlayer.isCompleted(cursor)) {
			selected = cursor;
		} else {
			next = pickLink(cursor, selected);
			if (next >= 0) {
				selected = next;
			} else {
				selected = cursor;
			}
		}
	}

	/**
	 * Scans the four links in Up, Down, Left, Right order and returns preference if it is a
	 * completed link, otherwise the last completed link, or -1. For node 5 with nodes 4 and 3
	 * completed and -1 as preference, it returns 3.
	 */
	private final int pickLink(int current, int preference) {
		int[] n = nodes[current];
		int found = -1;
		for (int dir = 2; dir < 6; dir++) {
			int link = n[dir];
			if (link >= 0 && SoundPlayer.isCompleted(link)) {
				if (link == preference) {
					return link;
				}
				found = link;
			}
		}
		return found;
	}
}
