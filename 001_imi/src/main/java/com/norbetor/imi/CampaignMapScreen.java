/*
 * Draws the campaign map of ten level nodes, green if completed and red otherwise, with a white
 * frame on the cursor node, and starts a level when the cursor sits on an uncompleted node next to
 * a completed one. A one-time intro or completion text is shown first in a panel and paged away
 * with the select key. LevelProgress supplies completion status and stores the shown flags.
 */
package com.norbetor.imi;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CampaignMapScreen extends AppCanvas {
	private Image campaignImage;
	private Image headsImage;
	private Vector messages = new Vector();
	/**
	 * Each row holds x, y, then the neighbour reached by up, down, left and right, with -1 meaning
	 * no link. For example, row 5 moves up to 7, down to 4, left to 3 and right to 6.
	 */
	private static final int[][] nodes = new int[][] {
		new int[] {63, 234, -1, -1, -1, 1},
		new int[] {109, 216, 3, -1, 0, 2},
		new int[] {165, 233, 4, -1, 1, -1},
		new int[] {78, 180, -1, 1, -1, 5},
		new int[] {155, 189, 6, 2, 5, -1},
		new int[] {117, 153, 7, 4, 3, 6},
		new int[] {165, 143, 8, 4, 5, 9},
		new int[] {74, 118, -1, 5, -1, 8},
		new int[] {123, 105, -1, 6, 7, 9},
		new int[] {181, 80, -1, 6, 8, -1}
	};
	protected static final Font font = App.font;
	/**
	 * selectedNode is the completed node the level is launched from. cursorNode is the highlighted
	 * node, which is the level to play.
	 */
	private int selectedNode = 0;
	private int cursorNode = 0;

	public final void loadResources() {
		campaignImage = loadImage("campaign");
		headsImage = loadImage("heads");
		
		String text = null;
		// The completion text takes priority over the intro, and each is shown once because its
		// flag is saved.
		if (!LevelProgress.completionShown && LevelProgress.isCompleted(LevelProgress.getLevelCount() - 1)) {
			text = "恭喜你!\n你通关了!";
			LevelProgress.completionShown = true;
			LevelProgress.save("imicss3");
		} else if (!LevelProgress.introShown) {
			text = "欢迎加入导弹入侵之战,这是个充满着智慧的战略游戏."
					+ "你的任务就是打败右上角的敌人,现在你可以开始发挥你独特的智慧来指挥你的军队去赢得胜利,"
					+ "祝你好运!";
			LevelProgress.introShown = true;
			LevelProgress.save("imicss3");
		}
		if (text != null) {
			wrapText(text, font, 131, messages);
		}
		
		// The start cursor is the highest-indexed uncompleted node that has a completed neighbour.
		// If there is none, both stay at 0.
		for (int node = LevelProgress.getLevelCount() - 1; node >= 0; node--) {
			if (!LevelProgress.isCompleted(node)) {
				int linkedNode = findLinkedNode(node, -1);
				if (linkedNode >= 0) {
					selectedNode = linkedNode;
					cursorNode = node;
					break;
				}
			}
		}
	}

	public final void onPaint() {
		// Background
		drawImage(campaignImage, 0, 0);
		
		// Links to selected node
		boolean completedSelected = LevelProgress.isCompleted(selectedNode);
		boolean completedCursor = LevelProgress.isCompleted(cursorNode);
		boolean drawLinkedToCursor = completedSelected && !completedCursor;
		if (drawLinkedToCursor) {
			int[] selectedNodeData = nodes[selectedNode];
			int[] cursorNodeData = nodes[cursorNode];
			drawLine(selectedNodeData[0] - 2, selectedNodeData[1] + 19, 
					cursorNodeData[0] - 2, cursorNodeData[1] + 19, 0xffffff);
		}
		
		// Nodes
		for (int i = 0; i < nodes.length; i++) {
			int[] nodeData = nodes[i];
			fillRect(nodeData[0], nodeData[1], 10, 7, LevelProgress.isCompleted(i) ? 0x00ff00 : 0xff0000);
			if (cursorNode == i) {
				drawRect(nodeData[0] - 1, nodeData[1] - 1, 11, 8, 0xffffff);
			}
		}
		
		// Message
		if (!messages.isEmpty()) {
			int lineHeight = font.getHeight();
			int y = 89;
			drawFramedPanel(15, 84, 210, 66, 
					App.panelBackground, 5, 0xffffff);
			drawTile(headsImage, 20, y, 0, 59, 51);
			for (int i = 0; i < messages.size(); i++) {
				// Lines are drawn only while they fit below y 89 within 51 pixels, and the rest
				// waits for the next page.
				if (y + lineHeight >= 89 + 51) {
					break;
				}
				String message = (String)messages.elementAt(i);
				drawText(font, message, 0, 84, y, Graphics.LEFT | Graphics.TOP);
				y += lineHeight;
			}
		}
		
		// Caption
		if (!messages.isEmpty()) {
			drawCaptionLeft("继续");
		} else if (drawLinkedToCursor) {
			drawCaptionLeft("选择");
		}
		drawCaptionRight("菜单");
	}
	
	protected final void handleKey(int key) {
		if (!messages.isEmpty()) {
			if (isSelectKey(key)) {
				// One select press removes a page of 51 / lineHeight lines. For example, a
				// 12-pixel font removes 4 lines.
				int linesPerMessage = 51 / font.getHeight();
				for (int i = linesPerMessage; i > 0; i--) {
					if (messages.isEmpty()) {
						break;
					}
					messages.removeElementAt(0);
				}
			} else if (isBackKey(key)) {
				App.instance.showMenu();
			}
		} else {
			if (isSelectKey(key)) {
				boolean completedSelected = LevelProgress.isCompleted(selectedNode);
				boolean completedCursor = LevelProgress.isCompleted(cursorNode);
				if (completedSelected && !completedCursor) {
					LevelProgress.startLevel(selectedNode, cursorNode);
					return;
				}
			} else if (isBackKey(key)) {
				App.instance.showMenu();
				return;
			}
			
			// Moves along the link for the pressed direction; -1 leaves the cursor where it is.
			int newNode = -1;
			if (isUpKey(key)) {
				newNode = nodes[cursorNode][2];
			} else if (isDownKey(key)) {
				newNode = nodes[cursorNode][3];
			} else if (isLeftKey(key)) {
				newNode = nodes[cursorNode][4];
			} else if (isRightKey(key)) {
				newNode = nodes[cursorNode][5];
			}
			if (newNode >= 0) {
				cursorNode = newNode;
			}
			
			if (!LevelProgress.isCompleted(cursorNode)) {
				// Choose the linked node, preferably the current selection (if one exists)
				int linkedNode = findLinkedNode(cursorNode, selectedNode);
				if (linkedNode >= 0) {
					selectedNode = linkedNode;
				} else {
					selectedNode = cursorNode;
				}
			} else {
				selectedNode = cursorNode;
			}
		}
	}
	
	/**
	 * Scans the neighbours in up, down, left, right order. It returns prioritizedNode if that node
	 * is a completed neighbour, otherwise the last completed neighbour found, or -1. For node 4
	 * with nodes 2 and 5 completed and no priority, it returns 5.
	 */
	private final int findLinkedNode(int node, int prioritizedNode) {
		int[] data = nodes[node];
		int linkedNode = -1;
		for (int i = 2; i < 6; i++) {
			int linkedTo = data[i];
			if ((linkedTo >= 0) && LevelProgress.isCompleted(linkedTo)) {
				if (linkedTo == prioritizedNode) {
					linkedNode = linkedTo;
					break;
				}
				linkedNode = linkedTo;
			}
		}
		return linkedNode;
	}
}
