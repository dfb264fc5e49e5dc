/*
 * Shows the campaign map as coloured node boxes, lets the player move a cursor along the node
 * links and starts a battle from a conquered node into an adjacent unconquered one. initialize
 * picks a one-time finish or intro message, wraps it into lines and places the cursor. While
 * wrapped lines remain, render shows them in a panel and handleKey only pages through them or
 * opens the menu. After that, keys move the cursor and keep source on a conquered neighbour of it;
 * render and handleKey both treat "source conquered, cursor not" as attackable.
 */
package com.norbetor.imi;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CampaignMapScreen extends GameScreen {
   private Image campaignImage;
   private Image headsImage;
   private Vector lines = new Vector();
   // Each node: x, y, then the neighbour reached by up, down, left, right (-1 for none).
   private static final int[][] nodes = new int[][]{{31, 160, -1, -1, -1, 1}, {77, 142, 3, -1, 0, 2}, {133, 159, 4, -1, 1, -1}, {46, 106, -1, 1, -1, 5}, {123, 115, 6, 2, 5, -1}, {85, 79, 7, 4, 3, 6}, {133, 69, 8, 4, 5, 9}, {42, 44, -1, 5, -1, 8}, {91, 31, -1, 6, 7, 9}, {149, 6, -1, 6, 8, -1}};
   protected static final Font font;
   private int source;
   private int cursor;

   public CampaignMapScreen() {
      this.source = 0;
      this.cursor = 0;
   }

   public final void initialize() {
      this.campaignImage = loadImage("campaign");
      this.headsImage = loadImage("heads");
      String message = null;
      // The finish message takes priority over the intro, and each flag is saved right after it is
      // set.
      if (!GameState.finishedShown && GameState.isConquered(GameState.getLevelCount() - 1)) {
         message = "Congratulations!\nYou finished the game!";
         GameState.finishedShown = true;
         GameState.save("imicss3");
      } else if (!GameState.introShown) {
         message = "Welcome to Islands Missile Invasion, a turn based strategy game. Your goal is to conquer the enemy island in the top right corner. You can choose your own path to victory. Good luck!";
         GameState.introShown = true;
         GameState.save("imicss3");
      }

      if (message != null) {
         byte dialogWidth = 67;
         wrapText(message, font, dialogWidth, this.lines);
      }

      // Scanning from the last level down puts the cursor on the highest-numbered unconquered node
      // that has a conquered neighbour; with preferred -1 the last conquered link wins. If none
      // qualifies, both stay at node 0.
      for (int i = GameState.getLevelCount() - 1; i >= 0; --i) {
         int neighbor;
         if (!GameState.isConquered(i) && (neighbor = this.findNeighbor(i, -1)) >= 0) {
            this.source = neighbor;
            this.cursor = i;
            return;
         }
      }
   }

   public final void render() {
      this.drawImage(this.campaignImage, 0, 0);
      boolean canAttack;
      if ((canAttack = GameState.isConquered(this.source) && !GameState.isConquered(this.cursor))) {
         int[] from = nodes[this.source];
         int[] to = nodes[this.cursor];
         this.drawLine(from[0] - 2, from[1] + 19, to[0] - 2, to[1] + 19, 16777215);
      }

      for(int i = 0; i < nodes.length; ++i) {
         int[] node = nodes[i];
         // Conquered nodes are filled green (65280), the rest red (16711680).
         this.fillRect(node[0], node[1], 10, 7, GameState.isConquered(i) ? 65280 : 16711680);
         if (this.cursor == i) {
            this.drawRect(node[0] - 1, node[1] - 1, 11, 8, 16777215);
         }
      }

      if (!this.lines.isEmpty()) {
         this.drawPanel(15, 35, 146, 61, App.panelImage, 5, 16777215);
         this.drawFrame(this.headsImage, 20, 40, 0, 59, 51);
         int lineOffsetY = font.getHeight();

         int lineIndex = 0;
         // Lines start at y 40 and stop before reaching y 91, the panel's inner bottom (35 + 61 -
         // 5); a 13 px font fits y 40, 53 and 66, three lines.
         for(int lineY = 40; lineIndex < this.lines.size() && lineY + lineOffsetY < 91; lineY += lineOffsetY) {
            this.drawText(font, (String)this.lines.elementAt(lineIndex), 0, 84, lineY, Graphics.TOP | Graphics.LEFT);
            ++lineIndex;
         }
      }

      if (!this.lines.isEmpty()) {
         this.drawLeftSoftKey("Next");
      } else if (canAttack) {
         this.drawLeftSoftKey("Select");
      }

      this.drawRightSoftKey("Menu");
   }

   protected final void handleKey(int key) {
      int value;
      if (!this.lines.isEmpty()) {
         if (isSelect(key)) {
            // Drops one page: 51 is the panel's inner height (61 - 2 * 5), so a 13 px font removes
            // 3 lines, matching what render showed.
            for(value = 51 / font.getHeight(); value > 0 && !this.lines.isEmpty(); --value) {
               this.lines.removeElementAt(0);
            }
         } else if (isMenu(key)) {
            App.instance.showMenu();
         }
      } else {
         if (isSelect(key)) {
            // A Select that cannot attack falls through; no direction matches it, so only source
            // is recomputed.
            if (GameState.isConquered(this.source) && !GameState.isConquered(this.cursor)) {
               GameState.startBattle(this.source, this.cursor);
               return;
            }
         } else if (isMenu(key)) {
            App.instance.showMenu();
            return;
         }

         value = -1;
         if (isUp(key)) {
            value = nodes[this.cursor][2];
         } else if (isDown(key)) {
            value = nodes[this.cursor][3];
         } else if (isLeft(key)) {
            value = nodes[this.cursor][4];
         } else if (isRight(key)) {
            value = nodes[this.cursor][5];
         }

         if (value >= 0) {
            this.cursor = value;
         }

         // Source keeps the previous source if it is still a conquered neighbour, else takes
         // another one; with none, or on a conquered cursor node, source equals cursor and no
         // attack is offered.
         if (!GameState.isConquered(this.cursor)) {
            if ((value = this.findNeighbor(this.cursor, this.source)) >= 0) {
               this.source = value;
            } else {
               this.source = this.cursor;
            }
         } else {
            this.source = this.cursor;
         }
      }
   }

   // Returns a conquered neighbour of the node, the preferred one if it qualifies, or -1.
   private final int findNeighbor(int node, int preferred) {
      int found = -1;
      int[] links = nodes[node];

      // Links are tried up, down, left, right, so without a preferred match the last conquered one
      // found wins.
      for(int i = 2; i < 6; ++i) {
         int neighbor;
         if ((neighbor = links[i]) >= 0 && GameState.isConquered(neighbor)) {
            if (neighbor == preferred) {
               return neighbor;
            }

            found = neighbor;
         }
      }

      return found;
   }

   static {
      // Read once at class initialisation, so App.dialogFont must already be set when this class
      // is first used.
      font = App.dialogFont;
   }
}
