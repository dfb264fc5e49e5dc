/*
 * Runs the battle screen of a two-player isometric game: it draws each player's map and the turn
 * menus, routes key presses and update ticks, animates attacks and plays a computer opponent.
 * Control rests on two values: screenState picks the top-level mode (turn screens, waiting, attack
 * animation, options, exit hint, result, map review), and battle.phase picks the step within a
 * turn. subState lays a yes/no confirmation over either one. render and onKey dispatch on these
 * values; screenState changes only in setState, and within this class battle.phase changes only in
 * enterScreen. One off-screen image caches a pre-drawn map, and setting cachedIndex to -1 forces a
 * redraw after scrolling, building or an attack.
 */
package com.norbetor.imi;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map is a grid of 12-pixel tiles projected isometrically, with one grid per player read
 * through BattleModel. The visible window is at most 11 columns by 15 rows, and scrollX (0..12)
 * and scrollY (0..5) keep it inside a 23 by 20 tile area.
 */
public final class BattleScreen extends BaseCanvas {
   // Subtracted from the clock so that time spent rebuilding the map cache does not count
   long timeOffset = 0L;
   /**
    * Rows 0 and 1 are filled in by drawOptions on every draw so they show the current help and
    * animation settings. Rows 2 and 3 never change.
    */
   private static final String[] optionLabels = new String[]{null, null, "Surrender", "Save and Quit"};
   /**
    * 3 shows the turn screens picked by battle.phase, 4 is waiting for the other side, 5 is the
    * attack animation, 6 is options, 7 is the exit hint, 8 and 9 are the victory and defeat
    * results, and 10 is map review.
    */
   private int screenState = 3;
   private int optionIndex = 0;
   /**
    * Nonzero puts up the "Are you sure?" box: 2 saves and quits, 3 surrenders, and 1 quits without
    * saving. 0 means no dialog.
    */
   private int subState = 0;
   private int scrollX = 0;
   private int scrollY = 0;
   /**
    * Cursor is the top-left map cell of the footprint selWidth by selHeight, and canPlace checks
    * that whole footprint.
    */
   private int cursorX = 0;
   private int cursorY = 0;
   private int selWidth = 1;
   private int selHeight = 1;
   /**
    * Menu rows 0..5 are building or unit types, and row 6 ends the phase.
    */
   private int buildIndex = 0;
   private int unitIndex = 0;
   /**
    * attackStart is a gameTime value in milliseconds. The other attack fields hold the shooter,
    * the target anchor cell and the unit type until updateAttack ends the animation.
    */
   private long attackStart;
   private int attackPlayer;
   private int attackX;
   private int attackY;
   private int attackType;
   /**
    * Set once the effect of the current attack has been applied, so the effect is not applied
    * again on later frames of the same animation.
    */
   private boolean attackFired;
   private Image[] tiles = new Image[2];
   /**
    * Indexed by a player's theme minus one, as a background fill for drawTerrain.
    */
   private static final int[] shadeColors = new int[]{16721, 1729391, 1729391};
   private static final int ORIGIN_X;
   private static final int ORIGIN_Y;
   private Image tileRects;
   private Image menuImage;
   private Image digitsImage;
   private Image resultImage;
   private int shownPlayer = 0;
   private Object explosionSound;
   private Object spySound;
   private Object shieldSound;
   private Image buildingsImage;
   /**
    * First frame in the buildings sheet for each building type. The frames that follow it cover
    * the other tiles of that building's footprint.
    */
   private static final int[] buildingFrames;
   public static final String[] buildingNames;
   private Image flamesImage;
   private Image explosionsImage;
   private Image weaponsImage;
   /**
    * One row per unit type. Columns 4-5 give the pixel offset of the projectile's end point, 6-7
    * its velocity in pixels per second, 8 a vertical acceleration, and 9 the impact time in ms. A
    * nonzero column 10 hides the projectile after impact, a nonzero column 11 shows explosions,
    * and column 12 is how long in ms after impact the animation lasts. Columns 0-3 are passed as
    * they are to drawImageRegionAt.
    */
   private static final int[][] attackTimings;
   public static final String[] unitNames;
   /**
    * Cyclic build sequences of building types, one per AI profile, selected by battle.aiOrder.
    */
   private static final int[][] buildOrders;
   private static final Font headingFont;
   private static final Font menuFont;
   private static final Font infoFont;
   private static final Font statsFont;
   /**
    * The cache holds the map of player cachedIndex. cachedIndex is -1 when the cache is stale.
    */
   private Image frameCache;
   private int cachedIndex;
   private boolean cacheTerrainOnly;
   private BattleModel battle;

   /**
    * Leaves the cache empty and invalid. Images and sounds load later in onStart.
    */
   public BattleScreen(BattleModel battle, boolean resume) {
      super();
      this.frameCache = null;
      this.cachedIndex = -1;
      this.cacheTerrainOnly = true;
      this.battle = battle;
   }

   /**
    * resetCamera comes last because it needs the battle bounds and sets up the cache state for the
    * first draw.
    */
   protected final void onStart() {
      this.loadTiles();
      this.tileRects = this.loadImage("rectangles");
      this.buildingsImage = this.loadImage("buildings");
      this.flamesImage = this.loadImage("flames");
      this.menuImage = this.loadImage("menu");
      this.digitsImage = this.loadImage("numbers");
      this.explosionsImage = this.loadImage("explosions");
      this.weaponsImage = this.loadImage("weapons");
      this.explosionSound = this.loadMusic("explosion");
      this.spySound = this.loadMusic("spy");
      this.shieldSound = this.loadMusic("shield");
      this.resetCamera();
   }

   /**
    * Releases the three effect players. resetGraphics releases the same players again before a
    * result screen.
    */
   protected final void onClose() {
      closePlayer(this.explosionSound);
      closePlayer(this.spySound);
      closePlayer(this.shieldSound);
   }

   protected final void onPause() {
      stopMusic(this.explosionSound);
      stopMusic(this.spySound);
      stopMusic(this.shieldSound);
   }

   /**
    * Clock for all animation, in milliseconds. It runs slower than wall time by the time spent on
    * cache rebuilds.
    */
   private final long gameTime() {
      return System.currentTimeMillis() + this.timeOffset;
   }

   /**
    * Each player has a tileset chosen by that player's theme, so the two islands can look
    * different.
    */
   private final void loadTiles() {
      for(int player = 0; player < 2; ++player) {
         this.tiles[player] = this.loadImage("tiles" + this.battle.themes[player]);
      }

   }

   // Isometric projection of a map cell to screen coordinates
   private final int[] tileToScreen(int tileX, int tileY) {
      // With no scroll and zero origins, tile (3,1) maps to x = (3-1)*12 = 24 and y = (3+1)*12/2 =
      // 24. One step in x moves right and down by half a tile, and one step in y moves left and
      // down.
      return new int[]{(tileX - tileY - this.scrollX) * 12 + ORIGIN_X, (tileX + tileY) * 12 / 2 - this.scrollY * 12 + ORIGIN_Y};
   }

   /**
    * Returns the tile's screen point shifted by a sprite's own pixel offset. Used for flames,
    * buildings, explosions and projectiles.
    */
   private final int[] tileOffset(int tileX, int tileY, int dx, int dy) {
      int[] point = this.tileToScreen(tileX, tileY);
      point[0] += dx;
      point[1] += dy;
      return point;
   }

   /**
    * Smallest map x in a row that can still show on screen, from the map's minX and from solving
    * the projection for the left and top edges. For example, with zero scroll and origins, row 5
    * gives max(minX, 3, -7).
    */
   private final int minTileX(int row) {
      int first = Math.max(this.battle.minX, row + this.scrollX - 2 - ORIGIN_X / 12);
      return Math.max(first, 2 * this.scrollY - row - 2 - 2 * ORIGIN_Y / 12);
   }

   /**
    * Largest map x (exclusive) in a row that can show on screen, from maxX and from the right and
    * bottom edges of the 11 by 14 tile view.
    */
   private final int maxTileX(int row) {
      int last = Math.min(this.battle.maxX, 11 + row + this.scrollX + 1 - ORIGIN_X / 12);
      return Math.min(last, 2 * (this.scrollY + 14) - row + 1 - 2 * ORIGIN_Y / 12);
   }

   /**
    * Narrows the visible span to the part of the row that the model reports as the player's own
    * range.
    */
   private final int firstTileInRow(int player, int row) {
      return Math.max(this.minTileX(row), this.battle.rangeStart(player, row));
   }

   private final int lastTileInRow(int player, int row) {
      return Math.min(this.maxTileX(row), this.battle.rangeEnd(player, row));
   }

   /**
    * Puts the cursor at the centre of the playable bounds, then scrolls from the origin just far
    * enough to show it.
    */
   private final void resetCamera() {
      this.cursorX = (this.battle.minX + this.battle.maxX) / 2;
      this.cursorY = (this.battle.minY + this.battle.maxY) / 2;
      this.scrollX = 0;
      this.scrollY = 0;
      // The cached terrain was drawn at the scroll before this reset.
      this.cachedIndex = -1;
      this.clampCamera();
   }

   /**
    * Reads indices 0 and 1 of findBounds as a scroll position and indices 2 and 3 as its extent,
    * for the cursor footprint with a two-cell margin. It scrolls only as far as needed to bring
    * that extent into the 11 by 15 window. For example, with bounds[0]=9, bounds[2]=4 and
    * scrollX=0, 13 >= 11, so scrollX becomes min(12, 2) = 2. A null result leaves the scroll
    * unchanged.
    */
   private final void clampCamera() {
      int oldScrollX = this.scrollX;
      int oldScrollY = this.scrollY;
      int[] bounds = this.battle.findBounds(this.cursorX - 2, this.cursorY - 2, this.selWidth + 4, this.selHeight + 4);
      if (bounds != null) {
         if (bounds[0] < this.scrollX) {
            this.scrollX = Math.max(0, bounds[0]);
         }

         if (bounds[1] < this.scrollY) {
            this.scrollY = Math.max(0, bounds[1]);
         }

         if (bounds[0] + bounds[2] >= this.scrollX + 11) {
            this.scrollX = Math.min(12, bounds[0] + bounds[2] - 11);
         }

         if (bounds[1] + bounds[3] >= this.scrollY + 15) {
            this.scrollY = Math.min(5, bounds[1] + bounds[3] - 15);
         }
      }

      // The cache is a picture at the old scroll, so any scroll change has to invalidate it.
      if (oldScrollX != this.scrollX || oldScrollY != this.scrollY) {
         this.cachedIndex = -1;
      }

   }

   /**
    * Scrolls one step per key within 0..12 and 0..5. It invalidates the cache only when the scroll
    * really moves.
    */
   private final void moveCamera(int key) {
      if (isUp(key)) {
         if (this.scrollY > 0) {
            --this.scrollY;
            this.cachedIndex = -1;
         }
      } else if (isDown(key)) {
         if (this.scrollY < 5) {
            ++this.scrollY;
            this.cachedIndex = -1;
         }
      }

      if (isLeft(key)) {
         if (this.scrollX > 0) {
            --this.scrollX;
            this.cachedIndex = -1;
            return;
         }
      } else if (isRight(key)) {
         if (this.scrollX < 12) {
            ++this.scrollX;
            this.cachedIndex = -1;
         }
      }

   }

   /**
    * A diagonal key can change both axes. If canPlace rejects the whole footprint at the new spot,
    * the cursor stays put. The camera is clamped either way.
    */
   private final void moveCursor(int key) {
      int newX = this.cursorX;
      int newY = this.cursorY;
      if (isUp(key)) {
         --newY;
      } else if (isDown(key)) {
         ++newY;
      }

      if (isLeft(key)) {
         --newX;
      } else if (isRight(key)) {
         ++newX;
      }

      if (this.battle.canPlace(newX, newY, this.selWidth, this.selHeight)) {
         this.cursorX = newX;
         this.cursorY = newY;
      }

      this.clampCamera();
   }

   /**
    * Draws the ground tiles and then overlays ownership and damage markers. It writes through
    * this.graphics, so it draws into the cache when the caller has swapped that in.
    */
   private final void drawTerrain(int player) {
      if (ORIGIN_X > 0 || ORIGIN_Y > 0) {
         this.fillRect(0, 0, 132, 176, shadeColors[this.battle.themes[player] - 1]);
      }

      Image tileset = this.tiles[player];
      // The sheet is read as a grid of 12 by 12 cells. For example, with a 60-pixel-wide sheet (5
      // per row), tile 7 is sheet row 1 and column 2, so the sheet is drawn 24 pixels left and 12
      // up.
      int tilesPerRow = tileset.getWidth() / 12;
      int row = this.scrollY;

      // The loop stops at 20 rows and 23 columns even when scrolled to the limit, matching the
      // scroll ranges allowed elsewhere.
      for(int screenY = ORIGIN_Y; row < Math.min(this.scrollY + 15, 20); screenY += 12) {
         int col = this.scrollX;

         for(int screenX = ORIGIN_X; col < Math.min(this.scrollX + 11, 23); screenX += 12) {
            int tile = this.battle.tileAt(player, col, row);
            int tileRow = tile / tilesPerRow;
            int tileCol = tile - tileRow * tilesPerRow;
            this.graphics.setClip(screenX, screenY, 12, 12);
            // The clip set above limits drawing to one 12x12 cell of the sheet.
            this.graphics.drawImage(tileset, screenX - tileCol * 12, screenY - tileRow * 12, Graphics.TOP | Graphics.LEFT);
            ++col;
         }

         ++row;
      }

      // Built cells get frame 10 when the isMine bit is set and 10 plus the theme otherwise.
      // Unbuilt cells with damage get frame 1.
      int ownColor = 10 + this.battle.themes[player];

      for(int y = this.battle.minY; y < this.battle.maxY; ++y) {
         int last = this.lastTileInRow(player, y);

         for(int x = this.firstTileInRow(player, y); x < last; ++x) {
            int cell = this.battle.cellAt(player, x, y);
            if (BattleModel.isBuilt(cell)) {
               this.drawFrameAt(this.tileRects, this.tileToScreen(x, y), BattleModel.isMine(cell) ? 10 : ownColor, 24, 12);
            } else {
               int damage = BattleModel.damageLevel(cell);
               if (damage > 0) {
                  this.drawFrameAt(this.tileRects, this.tileToScreen(x, y), 1, 24, 12);
               }
            }
         }
      }

   }

   /**
    * Flames go only on built cells whose terrainHeight is 4. They are drawn every frame on top of
    * the cached image, so they animate without a cache rebuild.
    */
   private final void drawFlames(int player) {
      int tick = (int)(this.gameTime() / 100L);

      for(int y = this.battle.minY; y < this.battle.maxY; ++y) {
         int last = this.lastTileInRow(player, y);

         for(int x = this.firstTileInRow(player, y); x < last; ++x) {
            int cell = this.battle.cellAt(player, x, y);
            if (BattleModel.isBuilt(cell) && BattleModel.terrainHeight(cell) == 4) {
               // Each cell's frame is offset by a hash of its position, so neighbouring flames are
               // out of step. For example, at tick 10 the cell (1,0) gives 5061 % 4 = 1. The frame
               // advances every 100 ms.
               int frame = Math.abs(tick + x * 5051 + y * 7919) % 4;
               this.drawFrameAt(this.flamesImage, this.tileOffset(x, y, 7, -9), frame, 10, 18);
            }
         }
      }

   }

   /**
    * Each marker is an int array whose first two entries are the anchor cell of a building. A
    * damaged, unruined building shows its damage level as a digit on a black box. An undamaged one
    * is drawn tile by tile from its buildingDefs footprint (width at index 0, height at index 1).
    * After that, smoke is drawn over every visible cell that has a smoke level.
    */
   private final void drawObjects(int player) {
      Enumeration elements = this.battle.markers[player].elements();

      while(elements.hasMoreElements()) {
         int[] marker = (int[])elements.nextElement();
         int cell = this.battle.cellAt(player, marker[0], marker[1]);
         if (!BattleModel.isRuin(cell)) {
            int damage;
            if ((damage = BattleModel.damageLevel(cell)) > 0) {
               int[] point;
               // The digit sits near the right corner of the tile's diamond, and the box is one
               // pixel larger on each side than the 7 by 8 digit.
               int digitX = (point = this.tileToScreen(marker[0], marker[1]))[0] + 12 - 3;
               int digitY = point[1] + 6 - 4;
               this.fillRect(digitX - 1, digitY - 1, 9, 10, 0);
               this.drawFrame(this.digitsImage, digitX, digitY, damage, 7, 8);
            } else {
               int type = BattleModel.buildingType(cell);
               int[] def = BattleModel.buildingDefs[type];
               int frame = buildingFrames[type];

               // The frame increases for every footprint tile in row-major order, even for skipped
               // tiles, so each tile keeps its own sprite. For example, for a 2 by 2 footprint
               // starting at frame f, tiles (0,0), (1,0), (0,1) and (1,1) use f through f+3.
               for(int dy = 0; dy < def[1]; ++dy) {
                  for(int dx = 0; dx < def[0]; ++dx) {
                     // A footprint tile is drawn only where the cell is not marked built.
                     if (!BattleModel.isBuilt(this.battle.cellAt(player, marker[0] + dx, marker[1] + dy))) {
                        this.drawFrameAt(this.buildingsImage, this.tileOffset(marker[0] + dx, marker[1] + dy, 0, -13), frame, 24, 24);
                     }

                     ++frame;
                  }
               }
            }
         }
      }

      for(int y = this.battle.minY; y < this.battle.maxY; ++y) {
         int last = this.maxTileX(y);

         for(int x = this.minTileX(y); x < last; ++x) {
            int cell = this.battle.cellAt(player, x, y);
            if (BattleModel.smokeLevel(cell) > 0) {
               this.drawFrameAt(this.tileRects, this.tileToScreen(x, y), 14, 24, 12);
            }
         }
      }

   }

   private final void drawMapCached(int player) {
      // The cache is shared with drawMapFresh, and cacheTerrainOnly records what it holds: true means
      // terrain only (this method), false means terrain, objects and shading (drawMapFresh).
      // Switching between the two methods forces a rebuild.
      if (this.frameCache == null || this.cachedIndex != player || !this.cacheTerrainOnly) {
         // The rebuild time is measured so that timeOffset can take it back out. For example, a 40
         // ms rebuild lowers timeOffset by 40, so flames and attack timing do not jump forward.
         long start = this.gameTime();
         if (this.frameCache == null) {
            this.frameCache = Image.createImage(132, 176);
         }

         Graphics saved = this.graphics;
         this.graphics = this.frameCache.getGraphics();
         this.drawTerrain(player);
         this.graphics = saved;
         this.cachedIndex = player;
         this.cacheTerrainOnly = true;
         this.timeOffset -= this.gameTime() - start;
      }

      // The cached terrain is copied first. Flames and objects are then drawn live on top, so
      // building changes appear without waiting for a rebuild.
      this.drawImage(this.frameCache, 0, 0);
      this.drawFlames(player);
      this.drawObjects(player);
   }

   /**
    * Covers each cell that has no hazard with a shade frame unless App.revealAll is set. Frame 7
    * is for impassable cells. For passable cells, frame 1 is a ruin, frame 0 is a built cell with
    * the isMine bit, and otherwise the frame is 2 plus the height, with built cells counted as at
    * least height 1.
    */
   private void drawShading(int player) {
      if (!App.revealAll) {
         for(int y = this.battle.minY; y < this.battle.maxY; ++y) {
            int last = this.maxTileX(y);

            for(int x = this.minTileX(y); x < last; ++x) {
               int cell = this.battle.cellAt(player, x, y);
               if (BattleModel.hazardLevel(cell) == 0) {
                  int frame = 7;
                  if (BattleModel.isPassable(cell)) {
                     if (BattleModel.isRuin(cell)) {
                        frame = 1;
                     } else if (BattleModel.isMine(cell) && BattleModel.isBuilt(cell)) {
                        frame = 0;
                     } else {
                        int height = BattleModel.terrainHeight(cell);
                        if (BattleModel.isBuilt(cell)) {
                           height = Math.max(height, 1);
                        }

                        frame = 2 + height;
                     }
                  }

                  // The projection is repeated inline, and the clip is 24 by 12 so that one frame
                  // of the strip (frame * 24 pixels in) fills the tile's diamond.
                  int screenX = (x - y - this.scrollX) * 12 + ORIGIN_X;
                  int screenY = (x + y) * 12 / 2 - this.scrollY * 12 + ORIGIN_Y;
                  this.graphics.setClip(screenX, screenY, 24, 12);
                  this.graphics.drawImage(this.tileRects, screenX - frame * 2 * 12, screenY, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

      }
   }

   /**
    * Builds the full picture of the map (terrain, objects and shading) into the cache and then
    * only copies it each frame. Only a cache invalidation or a switch from drawMapCached brings in
    * new objects. This is the view of a player's map as seen by the opponent.
    */
   private final void drawMapFresh(int player) {
      if (this.frameCache == null || this.cachedIndex != player || this.cacheTerrainOnly) {
         long start = this.gameTime();
         if (this.frameCache == null) {
            this.frameCache = Image.createImage(132, 176);
         }

         Graphics saved = this.graphics;
         this.graphics = this.frameCache.getGraphics();
         this.drawTerrain(player);
         this.drawObjects(player);
         this.drawShading(player);
         this.graphics = saved;
         this.cachedIndex = player;
         this.cacheTerrainOnly = false;
         this.timeOffset -= this.gameTime() - start;
      }

      this.drawImage(this.frameCache, 0, 0);
   }

   /**
    * Lists the blocks hit and then one line for each building type with at least one destroyed.
    * Types with a count of zero are skipped, so the list may stay short.
    */
   private final void drawStats(int player) {
      this.drawDefaultPanel(2, 2, 128, 156);
      int lineHeight = statsFont.getHeight() + 1;
      this.drawText(statsFont, "Blocks Hit", 16777215, 12, 12, Graphics.TOP | Graphics.LEFT);
      this.drawText(statsFont, "" + this.battle.blocksHit[player], 16777215, 117, 12, Graphics.TOP | Graphics.RIGHT);
      int y = 12 + (lineHeight + 5);
      this.drawText(statsFont, "Buildings Destroyed", 16777215, 12, y, Graphics.TOP | Graphics.LEFT);
      y += lineHeight;

      for(int type = 0; type < 6; ++type) {
         if (this.battle.buildingsDestroyed[player][type] > 0) {
            this.drawText(statsFont, buildingNames[type], 16777215, 12, y, Graphics.TOP | Graphics.LEFT);
            this.drawText(statsFont, "" + this.battle.buildingsDestroyed[player][type], 16777215, 117, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
         }
      }

   }

   /**
    * Stops the screen's music and starts a track for the mode: one name for mode 0 and another for
    * any other mode. Then it plays a further sound through SoundPlayer.
    */
   private final void saveGame() {
      this.stopMusic();
      if (this.battle.mode == 0) {
         this.battle.playTrack("imicgs3");
      } else {
         this.battle.playTrack("imivgs3");
      }

      SoundPlayer.play("imicss3");
   }

   private final void handleStartInput(int key) {
      // In mode 1 the Back key starts the turn and in the other modes Select does, which matches
      // the Start label that drawStartScreen puts on the right in mode 1 and on the left
      // otherwise. When the current player has no blocks hit, the stats screen is skipped and play
      // goes straight to the build menu.
      if (this.battle.mode != 1 ? isSelect(key) : isBack(key)) {
         this.goToScreen(this.battle.blocksHit[this.battle.currentPlayer] == 0 ? 2 : 1);
      } else if (App.cheatsEnabled) {
         // With cheats on, star makes the current player win and pound makes the opponent win.
         if (key == KEY_STAR) {
            this.finishTurn(this.battle.currentPlayer);
         } else if (key == KEY_POUND) {
            this.finishTurn(this.battle.currentPlayer ^ 1);
         }
      }

   }

   /**
    * Draws ten segments on a grey backing. Segment i is coloured when value > 325*i/9, so the
    * thresholds are 0, 36, 72 and so on up to 325. For example, a width of 102 gives segments 9
    * pixels wide and a 100-pixel backing, and a value of 40 colours two segments.
    */
   private final void drawBar(int x, int y, int width, int height, int value, int color) {
      int segment = (width - 11) / 10;
      this.fillRect(x, y, (segment + 1) * 10, height, 8355711);

      for(int i = 0; i < 10; ++i) {
         this.fillRect(x + 1 + i * (segment + 1), y + 1, segment, height - 2, value > 325 * i / 9 ? color : 16777215);
      }

   }

   private final void drawStartScreen() {
      this.fillRect(0, 0, 132, 176, this.battle.currentPlayer == 0 ? 541443 : 8257537);
      this.drawDefaultPanel(5, 5, 122, 156);
      this.drawText(headingFont, "Round: " + this.battle.round, 16777215, 66, 15, Graphics.HCENTER | Graphics.TOP);
      this.drawText(headingFont, "Player: " + (this.battle.currentPlayer + 1), 16777215, 66, 30, Graphics.HCENTER | Graphics.TOP);
      this.drawText(headingFont, "Player 1", 16777215, 15, 45, Graphics.TOP | Graphics.LEFT);
      this.drawBar(15, 60, 102, 10, this.battle.meters[0], 65280);
      this.drawText(headingFont, this.battle.mode == 0 ? "CPU" : "Player 2", 16777215, 15, 75, Graphics.TOP | Graphics.LEFT);
      this.drawBar(15, 90, 102, 10, this.battle.meters[1], 16711680);
      if (this.battle.mode != 1) {
         this.drawLeftLabel("Start");
      } else {
         this.drawRightLabel("Start");
      }

   }

   private final void handleContinueInput(int key) {
      if (isSelect(key)) {
         this.goToScreen(2);
      }

   }

   /**
    * Shows the current player's own map under their stats, before building starts.
    */
   private final void drawContinueScreen() {
      this.drawMapCached(this.battle.currentPlayer);
      this.drawStats(this.battle.currentPlayer);
      this.drawLeftLabel("Continue");
   }

   /**
    * Up and Down wrap around the seven rows. Select on row 6 goes to the unit menu and on any
    * other row to placement with that building. Back opens the options, and 0 opens the exit hint.
    */
   private final void handleBuildMenuInput(int key) {
      if (isUp(key)) {
         if (this.buildIndex > 0) {
            --this.buildIndex;
         } else {
            this.buildIndex = 6;
         }
      } else if (isDown(key)) {
         if (this.buildIndex < 6) {
            ++this.buildIndex;
         } else {
            this.buildIndex = 0;
         }
      } else if (isSelect(key)) {
         if (this.buildIndex == 6) {
            this.goToScreen(4);
         } else {
            this.goToScreen(3);
         }
      } else if (isBack(key)) {
         this.setState(6);
      } else if (key == KEY_NUM0) {
         this.setState(7);
      }

   }

   private final void drawBuildMenu() {
      this.drawMapCached(this.battle.currentPlayer);
      // counts gives the player's buildings per type, and remaining gives what is still to be
      // constructed per type. The two are shown as a digit and as a progress line.
      int[] counts = this.battle.buildingsOf(this.battle.currentPlayer);
      int[] remaining = this.battle.unitsOf(this.battle.currentPlayer);
      this.fillRect(119, 2, 11, 12, 0);
      this.drawRect(119, 2, 11, 12, 16777215);
      // Digit frames go up to 10, so each count is capped at 10 before it is drawn.
      this.drawFrame(this.digitsImage, 122, 5, Math.min(this.battle.silos[this.battle.currentPlayer], 10), 7, 8);
      this.fillRect(2, 2, 28, 109, 0);
      this.drawRect(2, 2, 28, 109, 16777215);

      for(int i = 0; i <= 6; ++i) {
         // Building icons use the even frames of the menu sheet, and the unit menu uses the odd
         // ones.
         this.drawFrame(this.menuImage, 4, 4 + i * 15, 2 * i, 15, 15);
         if (i < 6) {
            int count = Math.min(counts[i], 10);
            this.drawFrame(this.digitsImage, 21, 8 + i * 15, count, 7, 8);
            int lineY = 4 + i * 15 + 15 - 1;
            int total = BattleModel.buildingDefs[i][2];
            // Progress line of up to 22 pixels. For example, with a total of 4 and 1 remaining, it
            // is (4-1)*22/4 = 16 pixels.
            int length = (total - remaining[i]) * 22 / total;
            if (length > 0) {
               this.drawLine(5, lineY, 5 + length, lineY, 65280);
            }
         }
      }

      this.drawRect(4, 4 + this.buildIndex * 15, 24, 15, 16776960);
      if (App.helpEnabled && this.buildIndex < 6) {
         int lineHeight = infoFont.getHeight() + 1;
         this.drawShadowText(infoFont, buildingNames[this.buildIndex], 16777215, 81, 20, Graphics.HCENTER | Graphics.TOP);
         this.drawShadowText(infoFont, "Construction: " + BattleModel.buildingDefs[this.buildIndex][2], 16777215, 81, 20 + 2 * lineHeight, Graphics.HCENTER | Graphics.TOP);
      }

      this.drawLeftLabel("Select");
      this.drawRightLabel("Menu");
   }

   /**
    * The cursor moves first, so a key that both moves and selects would build at the new spot.
    * After a build, play returns to the build menu while silos remain and otherwise goes on to the
    * unit menu.
    */
   private final void handlePlacementInput(int key) {
      this.moveCursor(key);
      if (isSelect(key)) {
         if (this.battle.canBuild(this.battle.currentPlayer, this.cursorX, this.cursorY, this.buildIndex)) {
            this.buildAt(this.battle.currentPlayer, this.cursorX, this.cursorY, this.buildIndex);
            if (this.battle.silos[this.battle.currentPlayer] > 0) {
               this.goToScreen(2);
            } else {
               this.goToScreen(4);
            }
         }
      } else if (isBack(key)) {
         this.goToScreen(2);
      }

   }

   private final void drawPlacement() {
      this.drawMapCached(this.battle.currentPlayer);
      // Frame 8 marks a valid spot and frame 9 an invalid one, shown on every cell of the
      // footprint.
      int frame = this.battle.canBuild(this.battle.currentPlayer, this.cursorX, this.cursorY, this.buildIndex) ? 8 : 9;

      for(int x = this.cursorX; x < this.cursorX + BattleModel.buildingDefs[this.buildIndex][0]; ++x) {
         for(int y = this.cursorY; y < this.cursorY + BattleModel.buildingDefs[this.buildIndex][1]; ++y) {
            this.drawFrameAt(this.tileRects, this.tileToScreen(x, y), frame, 24, 12);
         }
      }

      this.drawLeftLabel("Build");
      this.drawRightLabel("Back");
   }

   /**
    * Select on row 6 ends the turn by going to phase 6. A unit row opens aiming only when that
    * unit is available or App.unlockAll is set.
    */
   private final void handleUnitMenuInput(int key) {
      if (isUp(key)) {
         if (this.unitIndex > 0) {
            --this.unitIndex;
         } else {
            this.unitIndex = 6;
         }
      } else if (isDown(key)) {
         if (this.unitIndex < 6) {
            ++this.unitIndex;
         } else {
            this.unitIndex = 0;
         }
      } else if (isSelect(key)) {
         if (this.unitIndex == 6) {
            this.goToScreen(6);
         } else if (App.unlockAll || this.battle.isAvailable(this.battle.currentPlayer, this.unitIndex)) {
            this.goToScreen(5);
         }
      } else if (isBack(key)) {
         this.setState(6);
      } else if (key == KEY_NUM0) {
         this.setState(7);
      }

   }

   private final void drawUnitMenu() {
      // The menu sits over the opponent's shaded map, since most units are aimed there.
      this.drawMapFresh(this.battle.currentPlayer ^ 1);
      this.fillRect(102, 2, 28, 109, 0);
      this.drawRect(102, 2, 28, 109, 16777215);

      for(int i = 0; i <= 6; ++i) {
         this.drawFrame(this.menuImage, 104, 4 + i * 15, 2 * i + 1, 15, 15);
         if (i < 6) {
            int count = Math.min(this.battle.stock[this.battle.currentPlayer][i], 10);
            if (!this.battle.isAvailable(this.battle.currentPlayer, i)) {
               // Unavailable units show their digit from a second set 11 frames further on.
               count += 11;
            }

            this.drawFrame(this.digitsImage, 121, 8 + i * 15, count, 7, 8);
            int lineY = 4 + i * 15 + 15 - 1;
            // Progress line scaled to 22 pixels against the unit's production cost in unitDefs
            // column 1.
            int length = this.battle.progress[this.battle.currentPlayer][i] * 22 / BattleModel.unitDefs[i][1];
            if (length > 0) {
               this.drawLine(105, lineY, 105 + length, lineY, 65280);
            }
         }
      }

      this.drawRect(104, 4 + this.unitIndex * 15, 24, 15, 16776960);
      if (App.helpEnabled && this.unitIndex < 6) {
         int lineHeight = infoFont.getHeight() + 1;
         this.drawShadowText(infoFont, unitNames[this.unitIndex], 16777215, 51, 20, Graphics.HCENTER | Graphics.TOP);
         int y = 20 + 2 * lineHeight;
         this.drawShadowText(infoFont, "Production: " + BattleModel.unitDefs[this.unitIndex][1], 16777215, 51, y, Graphics.HCENTER | Graphics.TOP);
         y += lineHeight;
         this.drawShadowText(infoFont, "Buildings:", 16777215, 51, y, Graphics.HCENTER | Graphics.TOP);
         y += lineHeight;
         int required = BattleModel.unitDefs[this.unitIndex][0];

         for(int type = 0; type < 6; ++type) {
            // Column 0 of unitDefs is a bitmask of required building types. Type 2 is listed for
            // every unit whatever the mask holds.
            if (type == 2 || (required & 1 << type) != 0) {
               this.drawShadowText(infoFont, buildingNames[type], 16777215, 51, y, Graphics.HCENTER | Graphics.TOP);
               y += lineHeight;
            }
         }
      }

      this.drawLeftLabel("Select");
      this.drawRightLabel("Menu");
   }

   /**
    * attackAt switches to the attack state before the phase is set to 4, so the turn comes back to
    * the unit menu once the animation ends.
    */
   private final void handleAimInput(int key) {
      this.moveCursor(key);
      if (isSelect(key)) {
         this.attackAt(this.battle.currentPlayer, this.cursorX, this.cursorY, this.unitIndex);
         this.goToScreen(4);
      } else if (isBack(key)) {
         this.goToScreen(4);
      }

   }

   private final void drawUseScreen() {
      // Unit 5 is aimed at the player's own map and every other unit at the opponent's.
      if (this.unitIndex == 5) {
         this.drawMapCached(this.battle.currentPlayer);
      } else {
         this.drawMapFresh(this.battle.currentPlayer ^ 1);
      }

      for(int dx = 0; dx < 4; ++dx) {
         for(int dy = 0; dy < 4; ++dy) {
            // Each unit's shape is a 4 by 4 row-major mask, with entry dx + dy*4 set for the cells
            // it covers.
            if (BattleModel.shapeMasks[this.unitIndex][dx + dy * 4]) {
               this.drawFrameAt(this.tileRects, this.tileToScreen(this.cursorX + dx, this.cursorY + dy), 8, 24, 12);
            }
         }
      }

      if (this.unitIndex == 5) {
         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               if (BattleModel.shapeMasks[this.unitIndex][dx + dy * 4]) {
                  int cell = this.battle.cellAt(this.battle.currentPlayer, this.cursorX + dx, this.cursorY + dy);
                  // For unit 5, cells in the shape that hold an unbuilt own building of type 1 are
                  // also marked with frame 9.
                  if (!BattleModel.isBuilt(cell) && BattleModel.isMine(cell) && BattleModel.buildingType(cell) == 1) {
                     this.drawFrameAt(this.tileRects, this.tileToScreen(this.cursorX + dx, this.cursorY + dy), 9, 24, 12);
                  }
               }
            }
         }
      }

      this.drawLeftLabel("Use");
      this.drawRightLabel("Back");
   }

   private final void handleOpponentStatsInput(int key) {
      if (isSelect(key)) {
         this.goToScreen(0);
      }

   }

   private final void drawOpponentStats() {
      this.drawMapFresh(this.battle.currentPlayer ^ 1);
      this.drawStats(this.battle.currentPlayer ^ 1);
      this.drawLeftLabel("Continue");
   }

   /**
    * Used while screenState is 3, so the turn step is chosen by battle.phase and not by
    * screenState.
    */
   private final void handleInput(int key) {
      switch(this.battle.phase) {
      case 0:
         this.handleStartInput(key);
         break;
      case 1:
         this.handleContinueInput(key);
         break;
      case 2:
         this.handleBuildMenuInput(key);
         break;
      case 3:
         this.handlePlacementInput(key);
         break;
      case 4:
         this.handleUnitMenuInput(key);
         break;
      case 5:
         this.handleAimInput(key);
         break;
      case 6:
         this.handleOpponentStatsInput(key);
      }

   }

   private final void drawCurrentScreen() {
      switch(this.battle.phase) {
      case 0:
         this.drawStartScreen();
         break;
      case 1:
         this.drawContinueScreen();
         break;
      case 2:
         this.drawBuildMenu();
         break;
      case 3:
         this.drawPlacement();
         break;
      case 4:
         this.drawUnitMenu();
         break;
      case 5:
         this.drawUseScreen();
         break;
      case 6:
         this.drawOpponentStats();
      }

   }

   /**
    * In mode 2 the player can ask to save and quit while waiting. Any other key only scrolls the
    * view.
    */
   private final void handleWaitingInput(int key) {
      if (this.battle.mode == 2 && isBack(key)) {
         this.subState = 2;
      } else {
         this.moveCamera(key);
      }

   }

   private final void drawWaiting() {
      // Shows the human player's own map, which is where the other side's attacks land.
      this.drawMapCached(this.battle.humanPlayer);
      this.drawShadowText(headingFont, this.battle.mode == 0 ? "Waiting for CPU..." : "Waiting for player...", 16777215, 66, 58, Graphics.HCENTER | Graphics.TOP);
      if (this.battle.mode == 2) {
         this.drawRightLabel("Cancel");
      }

   }

   /**
    * Runs on every update tick of the attack state. It applies the effect once sinceImpact reaches
    * 0 (timing[9] ms after the start) and ends the turn timing[12] ms after that. With animations
    * off, both happen on the first call, which startAttack makes at once.
    */
   private final void updateAttack() {
      int[] timing = attackTimings[this.attackType];
      long sinceImpact = this.gameTime() - this.attackStart - timing[9];
      if (sinceImpact >= 0L && !this.attackFired || !App.animationsEnabled) {
         // Type 3 reveals the opponent's map and type 5 shields the attacker's own cells. Every
         // other type is launched at the opponent. Each sound is stopped before it plays so that
         // it restarts from the beginning.
         switch(this.attackType) {
         case 3:
            this.battle.spyOn(this.attackPlayer ^ 1, this.attackX, this.attackY);
            this.stopMusic(this.spySound);
            this.playMusic(this.spySound);
            break;
         case 5:
            this.battle.shieldOn(this.attackPlayer, this.attackX, this.attackY);
            this.stopMusic(this.shieldSound);
            this.playMusic(this.shieldSound);
            break;
         default:
            this.battle.launch(this.attackPlayer ^ 1, this.attackX, this.attackY, this.attackType);
            this.stopMusic(this.explosionSound);
            this.playMusic(this.explosionSound);
         }

         // The attack changed cells, so the cached map is stale.
         this.cachedIndex = -1;
         this.attackFired = true;
      }

      if (sinceImpact >= timing[12] || !App.animationsEnabled) {
         this.endTurn();
      }

   }

   private final void handleAttackInput(int key) {
      this.moveCamera(key);
   }

   private final void drawAttack() {
      int[] timing = attackTimings[this.attackType];
      long elapsed = this.gameTime() - this.attackStart;
      long sinceImpact = elapsed - timing[9];
      // When the other side attacks a human in mode 0 or 2, the human sees their own map.
      // Otherwise the attacker sees the target map: the opponent's, or their own for a shield.
      if (this.battle.mode != 1 && this.battle.humanPlayer != this.battle.currentPlayer) {
         this.drawMapCached(this.battle.humanPlayer);
      } else if (this.attackType != 5) {
         this.drawMapFresh(this.attackPlayer ^ 1);
      } else {
         this.drawMapCached(this.attackPlayer);
      }

      if (sinceImpact >= 0L && timing[11] != 0) {
         // One explosion frame every 100 ms on each cell of the shape. The explosions stop after
         // six frames, 600 ms after impact.
         int frame = (int)(sinceImpact / 100L);
         if (frame < 6) {
            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (BattleModel.shapeMasks[this.attackType][dx + dy * 4]) {
                     int x = this.attackX + dx;
                     int y = this.attackY + dy;
                     this.drawFrameAt(this.explosionsImage, this.tileOffset(x, y, 4, -4), frame, 13, 13);
                  }
               }
            }
         }
      }

      // Projectile in flight: linear motion plus a parabolic drop
      if (sinceImpact <= 0L || timing[10] == 0) {
         int[] point = this.tileOffset(this.attackX, this.attackY, timing[4], timing[5]);
         // sinceImpact is negative before impact, so the linear terms bring the sprite toward the
         // target. The quadratic term (timing[8]*(elapsed² - timing[9]²)/2000000) is zero at
         // impact, so the sprite lands exactly on its end point. For example, type 2 at elapsed 0
         // is offset x -100 and y -25 - 50 = -75.
         point[0] = (int)(point[0] + timing[6] * sinceImpact / 1000L);
         point[1] = (int)(point[1] + (timing[7] * sinceImpact / 1000L + (timing[8] * elapsed * elapsed - timing[8] * timing[9] * timing[9]) / 2000000L));
         this.drawImageRegionAt(this.weaponsImage, point, timing);
      }

   }

   /**
    * Pressing 0 again goes back to the turn screens. Other keys scroll the map behind the hint.
    */
   private final void handleExitHintInput(int key) {
      if (key == KEY_NUM0) {
         this.setState(3);
      } else {
         this.moveCamera(key);
      }

   }

   /**
    * The background follows the phase. In phase 3 nothing is drawn, so the previous frame's pixels
    * stay under the hint.
    */
   private final void drawExitHint() {
      switch(this.battle.phase) {
      case 2:
         this.drawMapCached(this.battle.currentPlayer);
         break;
      case 3:
      default:
         break;
      case 4:
         this.drawMapFresh(this.battle.currentPlayer ^ 1);
      }

      this.drawShadowText(infoFont, "Press '0' to exit", 16777215, 66, 161, Graphics.HCENTER | Graphics.TOP);
   }

   private final void handleGameOverInput(int key) {
      if (isSelect(key)) {
         // The result image is dropped before map review, which does not use it.
         this.resultImage = null;
         this.setState(10);
      }

   }

   private final void drawGameOver() {
      this.drawImage(this.resultImage, 0, 0);
      int top;
      String message;
      // Victory text goes at the top and defeat text near the bottom. The message is wrapped to
      // 112 pixels and its lines are stacked one font height apart.
      if (this.screenState == 8) {
         top = 10;
         if (this.battle.mode == 0) {
            message = "You've conquered an island!";
         } else {
            message = "Victory!";
         }
      } else {
         top = 146;
         message = "You are defeated!";
      }

      Vector lines = new Vector();
      wrapText(message, headingFont, 112, lines);

      for(int i = 0; i < lines.size(); ++i) {
         this.drawShadowText(headingFont, (String)lines.elementAt(i), 16777215, 66, top + i * headingFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }

      this.drawLeftLabel("Continue");
   }

   /**
    * Select leaves to the campaign in mode 0 and to the main menu otherwise. Back switches which
    * player's map is reviewed.
    */
   private final void handleMapReviewInput(int key) {
      if (isSelect(key)) {
         if (this.battle.mode == 0) {
            App.instance.showCampaign();
         } else {
            App.instance.showMainMenu();
         }
      } else if (isBack(key)) {
         this.shownPlayer ^= 1;
      } else {
         this.moveCamera(key);
      }

   }

   private final void drawMapReview() {
      this.drawMapCached(this.shownPlayer);
      this.drawShadowText(headingFont, "Player: " + (this.shownPlayer + 1), 16777215, 66, 58, Graphics.HCENTER | Graphics.TOP);
      this.drawLeftLabel("Continue");
      this.drawRightLabel("Switch");
   }

   private final void handleOptionsInput(int key) {
      if (isUp(key)) {
         if (this.optionIndex > 0) {
            --this.optionIndex;
         } else {
            this.optionIndex = 3;
         }
      } else if (isDown(key)) {
         if (this.optionIndex < 3) {
            ++this.optionIndex;
         } else {
            this.optionIndex = 0;
         }
      } else if (isSelect(key)) {
         // Rows 0 and 1 toggle settings at once. Rows 2 and 3 only raise a confirmation (3 for
         // surrender, 2 for save and quit), which handleConfirmInput carries out.
         switch(this.optionIndex) {
         case 0:
            App.helpEnabled = !App.helpEnabled;
            break;
         case 1:
            App.animationsEnabled = !App.animationsEnabled;
            break;
         case 2:
            this.subState = 3;
            break;
         case 3:
            this.subState = 2;
         }
      } else if (isBack(key)) {
         this.setState(3);
      }

   }

   private final void drawOptions() {
      switch(this.battle.phase) {
      case 2:
         this.drawMapCached(this.battle.currentPlayer);
         break;
      case 3:
      default:
         break;
      case 4:
         this.drawMapFresh(this.battle.currentPlayer ^ 1);
      }

      this.drawDefaultPanel(12, 44, 112, 88);
      optionLabels[0] = "Help: " + (App.helpEnabled ? "On" : "Off");
      optionLabels[1] = "Animations: " + (App.animationsEnabled ? "On" : "Off");

      for(int i = 0; i < 4; ++i) {
         this.drawText(menuFont, optionLabels[i], this.optionIndex == i ? 16776960 : 16777215, 68, 54 + i * 17, Graphics.HCENTER | Graphics.TOP);
      }

      this.drawLeftLabel(this.optionIndex != 0 && this.optionIndex != 1 ? "Select" : "Change");
      this.drawRightLabel("Back");
   }

   /**
    * In mode 0, each tick of the waiting state lets the computer take one step of its turn.
    */
   protected final void onUpdate() {
      switch(this.screenState) {
      case 4:
         if (this.battle.mode == 0) {
            this.aiTurn();
         }
         break;
      case 5:
         this.updateAttack();
      }

   }

   /**
    * Any exception from a handler is printed and goes no further, so one failing key does not end
    * the canvas's input handling.
    */
   protected final void onKey(int key) {
      try {
         if (this.subState != 0) {
            this.handleConfirmInput(key);
         } else {
            switch(this.screenState) {
            case 3:
               this.handleInput(key);
               break;
            case 4:
               this.handleWaitingInput(key);
               break;
            case 5:
               this.handleAttackInput(key);
               break;
            case 6:
               this.handleOptionsInput(key);
               break;
            case 7:
               this.handleExitHintInput(key);
               break;
            case 8:
            case 9:
               this.handleGameOverInput(key);
               break;
            case 10:
               this.handleMapReviewInput(key);
               break;
            default:
               break;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   protected final void render() {
      if (this.subState != 0) {
         this.drawConfirm();
      } else {
         switch(this.screenState) {
         case 3:
            this.drawCurrentScreen();
            break;
         case 4:
            this.drawWaiting();
            break;
         case 5:
            this.drawAttack();
            break;
         case 6:
            this.drawOptions();
            break;
         case 7:
            this.drawExitHint();
            break;
         case 8:
         case 9:
            this.drawGameOver();
            break;
         case 10:
            this.drawMapReview();
            break;
         default:
            break;
         }
      }

   }

   /**
    * Select carries out the pending action: quitting clears the cache before the main menu, save
    * and quit also calls saveGame, and surrender makes the opponent win. Back only closes the
    * dialog.
    */
   private final void handleConfirmInput(int key) {
      if (isSelect(key)) {
         switch(this.subState) {
         case 1:
            this.frameCache = null;
            App.instance.showMainMenu();
            break;
         case 2:
            this.frameCache = null;
            this.saveGame();
            App.instance.showMainMenu();
            break;
         case 3:
            this.finishTurn(this.battle.currentPlayer ^ 1);
            this.subState = 0;
         }
      } else if (isBack(key)) {
         this.subState = 0;
      }

   }

   private final void drawConfirm() {
      // The background matches the screen the dialog covers: the player's own map in phase 2 or
      // while waiting, the opponent's map in phase 4, and otherwise a cleared screen.
      if (this.battle.phase != 2 && this.screenState != 4) {
         if (this.battle.phase == 4) {
            this.drawMapFresh(this.battle.currentPlayer ^ 1);
         } else {
            this.clearScreen();
         }
      } else {
         this.drawMapCached(this.battle.currentPlayer);
      }

      this.drawTextBox(menuFont, 58, 122, "Are you sure?");
      this.drawLeftLabel("Yes");
      this.drawRightLabel("No");
   }

   /**
    * Control goes back to the turn screens when the human is the current player, or in mode 1
    * where both sides are human. Otherwise it waits for the other side.
    */
   private final void endTurn() {
      if (this.battle.mode != 1) {
         if (this.battle.humanPlayer == this.battle.currentPlayer) {
            this.setState(3);
         } else {
            this.setState(4);
         }
      } else {
         this.setState(3);
      }

   }

   /**
    * Frees memory before a result image is loaded: menu and attack images, the cache and the three
    * effect players. The tiles and the other map images are kept for map review.
    */
   private final void resetGraphics() {
      this.menuImage = null;
      this.explosionsImage = null;
      this.weaponsImage = null;
      this.frameCache = null;
      closePlayer(this.explosionSound);
      closePlayer(this.spySound);
      closePlayer(this.shieldSound);
   }

   /**
    * Every state change marks the screen as pausable. The victory and defeat states release
    * resources first and then load their picture.
    */
   private final void setState(int state) {
      this.screenState = state;
      this.pausable = true;
      switch(this.screenState) {
      case 6:
         this.optionIndex = 0;
         break;
      case 8:
         this.resetGraphics();
         this.resultImage = this.loadImage("victory");
         break;
      case 9:
         this.resetGraphics();
         this.resultImage = this.loadImage("defeat");
         break;
      case 10:
         this.shownPlayer = 0;
      }

   }

   public final void goToScreen(int phase) {
      this.enterScreen(phase);
   }

   /**
    * Sets the phase first and then runs its entry work. Phase 0 starts a new turn through newGame
    * and resets the menus and camera. Phases 3 and 5 size the footprint and re-centre the cursor
    * if it no longer fits. Phase 6 either declares the current player the winner or hands the turn
    * over.
    */
   private final void enterScreen(int phase) {
      this.battle.phase = phase;
      switch(this.battle.phase) {
      case 0:
         this.battle.newGame();
         this.endTurn();
         this.buildIndex = 0;
         this.unitIndex = 0;
         this.selWidth = 1;
         this.selHeight = 1;
         this.resetCamera();
         break;
      case 1:
      case 2:
      case 4:
      default:
         break;
      case 3:
         this.selWidth = BattleModel.buildingDefs[this.buildIndex][0];
         this.selHeight = BattleModel.buildingDefs[this.buildIndex][1];
         if (!this.battle.canPlace(this.cursorX, this.cursorY, this.selWidth, this.selHeight)) {
            this.resetCamera();
         }
         break;
      case 5:
         this.selWidth = 1;
         this.selHeight = 1;

         // Footprint is the bounding box of the shape mask. For example, cells (0,0), (1,0) and
         // (0,1) give 2 by 2.
         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               if (BattleModel.shapeMasks[this.unitIndex][dx + dy * 4]) {
                  this.selWidth = Math.max(this.selWidth, dx + 1);
                  this.selHeight = Math.max(this.selHeight, dy + 1);
               }
            }
         }

         if (!this.battle.canPlace(this.cursorX, this.cursorY, this.selWidth, this.selHeight)) {
            this.resetCamera();
         }
         break;
      case 6:
         if (this.battle.isDefeated(this.battle.currentPlayer ^ 1)) {
            this.finishTurn(this.battle.currentPlayer);
         } else {
            this.battle.switchPlayer();
         }
      }

   }

   public final void buildAt(int player, int x, int y, int type) {
      this.applyBuild(player, x, y, type);
   }

   private final void applyBuild(int player, int x, int y, int type) {
      // The build changes cells shown in the cache, so it is invalidated.
      this.battle.placeBuilding(player, x, y, type);
      this.cachedIndex = -1;
   }

   public final void attackAt(int player, int x, int y, int type) {
      this.startAttack(player, x, y, type);
   }

   private final void startAttack(int player, int x, int y, int type) {
      this.attackStart = this.gameTime();
      this.attackPlayer = player;
      this.attackX = x;
      this.attackY = y;
      this.attackType = type;
      this.attackFired = false;
      this.setState(5);
      // Called at once so that with animations off the effect and the end of the turn happen
      // within this call.
      this.updateAttack();
   }

   private final void finishTurn(int winner) {
      this.checkVictory(winner);
   }

   /**
    * In modes 0 and 2 the outcome is judged from the human player's side, and in mode 1 from the
    * current player's. Any other mode returns without leaving the battle. Victory and defeat
    * sounds play only in mode 0.
    */
   private final void checkVictory(int winner) {
      switch(this.battle.mode) {
      case 0:
      case 2:
         if (winner == this.battle.humanPlayer) {
            this.setState(8);
         } else {
            this.setState(9);
         }
         break;
      case 1:
         if (winner == this.battle.currentPlayer) {
            this.setState(8);
         } else {
            this.setState(9);
         }
         break;
      default:
         return;
      }

      if (this.battle.mode == 0) {
         if (winner == this.battle.humanPlayer) {
            SoundPlayer.playVictory();
         } else {
            SoundPlayer.playDefeat();
         }
      }

   }

   /**
    * Takes one step per update tick: it starts building, places one building per tick while it
    * can, fires one attack per tick while units are available, then ends the turn and starts the
    * next. Phase 1 does nothing here.
    */
   public final void aiTurn() {
      switch(this.battle.phase) {
      case 0:
         this.goToScreen(2);
         break;
      case 1:
      default:
         break;
      case 2:
      case 3:
         if (!this.tryAiBuild()) {
            this.goToScreen(4);
         }
         break;
      case 4:
      case 5:
         if (!this.tryAiAttack()) {
            this.goToScreen(6);
         }
         break;
      case 6:
         this.goToScreen(0);
      }

   }

   /**
    * Returns a random permutation of 0..count-1. Each value goes to a random slot, and if that
    * slot is taken it moves forward to the next free one, wrapping at the end. A count of 0 gives
    * an empty array without drawing a random number.
    */
   private int[] shuffledIndices(int count) {
      int[] order = new int[count];

      int i;
      for(i = 0; i < count; ++i) {
         order[i] = -1;
      }

      for(i = 0; i < count; ++i) {
         int slot;
         for(slot = Math.abs(App.random.nextInt()) % count; order[slot] != -1; slot = (slot + 1) % count) {
         }

         order[slot] = i;
      }

      return order;
   }

   /**
    * Builds for player 1 only while player 1 has silos. It walks the build order from the first
    * entry not yet covered by existing buildings and, for each type in turn, places the first one
    * that fits over the shuffled cells.
    */
   private boolean tryAiBuild() {
      if (this.battle.silos[1] <= 0) {
         return false;
      } else {
         int[] colOrder = this.shuffledIndices(this.battle.width);
         int[] rowOrder = this.shuffledIndices(this.battle.height);
         int[] order = buildOrders[this.battle.aiOrder];
         int pos = 0;
         int[] counts = this.battle.buildCounts(this.battle.currentPlayer);

         int type;
         // Skip the entries of the build order that are already satisfied
         while(true) {
            // Each visit uses up one existing building of its type. For example, order
            // {2,0,0,0,...} with one type 2 and two type 0 stops at position 3. Since every visit
            // decrements, the scan ends once the order reaches a type with none left.
            type = order[pos];
            if (counts[type] == 0) {
               break;
            }

            --counts[type];
            pos = (pos + 1) % order.length;
         }

         for(int i = 0; i < order.length; ++i) {
            int candidate = order[(pos + i) % order.length];

            for(int c = 0; c < colOrder.length; ++c) {
               for(int r = 0; r < rowOrder.length; ++r) {
                  int x = this.battle.minX + colOrder[c];
                  int y = this.battle.minY + rowOrder[r];
                  if (this.battle.canBuild(1, x, y, candidate)) {
                     this.buildAt(1, x, y, candidate);
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Starts at a random type and takes the first unit available to player 1. Types 3 and 5 have
    * their own aiming, and the rest share aiLaunch. It returns false when nothing is available,
    * which ends the computer's attacks.
    */
   private boolean tryAiAttack() {
      int start = Math.abs(App.random.nextInt()) % 6;

      for(int i = 0; i < 6; ++i) {
         int type = (start + i) % 6;
         if (this.battle.isAvailable(1, type)) {
            switch(type) {
            case 0:
            case 1:
            case 2:
            case 4:
               this.aiLaunch(type);
               return true;
            case 3:
               this.aiSatelliteStrike();
               return true;
            case 5:
               this.aiShieldStrike();
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Scores a neighbour on player 0's map: 100 for a passable, built, unruined cell with the
    * isMine bit, unless it has a hazard without that bit. Any other cell, or one out of bounds,
    * scores 0.
    */
   private int wallScore(int x, int y) {
      if (!this.battle.inBounds(x, y)) {
         return 0;
      } else {
         int cell = this.battle.cellAt(0, x, y);
         if (!BattleModel.isPassable(cell)) {
            return 0;
         } else if (BattleModel.hazardLevel(cell) > 0 && !BattleModel.isMine(cell)) {
            return 0;
         } else {
            return BattleModel.isMine(cell) && BattleModel.isBuilt(cell) && !BattleModel.isRuin(cell) ? 100 : 0;
         }
      }
   }

   /**
    * Scores one target cell on player 0's map. Out of bounds or impassable gives -1. Built cells
    * of height 0 and built cells with the isMine bit give 0. A hazard gives 1000 with the isMine
    * bit and 0 without. Any other cell gives 10 at height 0 plus wallScore for each of its four
    * neighbours. For example, an open cell of height 0 beside two qualifying cells scores 210.
    */
   private int bombScore(int x, int y) {
      if (!this.battle.inBounds(x, y)) {
         return -1;
      } else {
         int cell = this.battle.cellAt(0, x, y);
         if (!BattleModel.isPassable(cell)) {
            return -1;
         } else if (BattleModel.isBuilt(cell) && BattleModel.terrainHeight(cell) == 0) {
            return 0;
         } else if (BattleModel.isBuilt(cell) && BattleModel.isMine(cell)) {
            return 0;
         } else if (BattleModel.hazardLevel(cell) > 0) {
            return BattleModel.isMine(cell) ? 1000 : 0;
         } else {
            int score = 0;
            if (BattleModel.terrainHeight(cell) == 0) {
               score = 10;
            }

            score += this.wallScore(x - 1, y);
            score += this.wallScore(x + 1, y);
            score += this.wallScore(x, y - 1);
            score += this.wallScore(x, y + 1);
            return score;
         }
      }
   }

   /**
    * Tries every anchor in the playable area, sums bombScore over the unit's shape, and fires at
    * the best one. Because the visiting order is shuffled and only a strictly higher score
    * replaces the best, ties go to whichever anchor came first in that random order.
    */
   private void aiLaunch(int type) {
      int[] colOrder = this.shuffledIndices(this.battle.width);
      int[] rowOrder = this.shuffledIndices(this.battle.height);
      int bestX = this.battle.minX;
      int bestY = this.battle.minY;
      int bestScore = -1000;

      for(int c = 0; c < colOrder.length; ++c) {
         for(int r = 0; r < rowOrder.length; ++r) {
            int x = this.battle.minX + colOrder[c];
            int y = this.battle.minY + rowOrder[r];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (BattleModel.shapeMasks[type][dx + dy * 4]) {
                     score += this.bombScore(x + dx, y + dy);
                  }
               }
            }

            if (score > bestScore) {
               bestX = x;
               bestY = y;
               bestScore = score;
            }
         }
      }

      this.attackAt(1, bestX, bestY, type);
   }

   /**
    * Like bombScore, but any hazard gives -1, an open cell of height 0 is worth 1, and each
    * neighbour adds 1 through satelliteCount instead of 100.
    */
   private int satelliteScore(int x, int y) {
      if (!this.battle.inBounds(x, y)) {
         return -1;
      } else {
         int cell = this.battle.cellAt(0, x, y);
         if (!BattleModel.isPassable(cell)) {
            return -1;
         } else if (BattleModel.hazardLevel(cell) > 0) {
            return -1;
         } else if (BattleModel.isBuilt(cell) && BattleModel.terrainHeight(cell) == 0) {
            return 0;
         } else if (BattleModel.isBuilt(cell) && BattleModel.isMine(cell)) {
            return 0;
         } else {
            int score = 0;
            if (BattleModel.terrainHeight(cell) == 0) {
               score = 1;
            }

            score += this.satelliteCount(x - 1, y);
            score += this.satelliteCount(x + 1, y);
            score += this.satelliteCount(x, y - 1);
            score += this.satelliteCount(x, y + 1);
            return score;
         }
      }
   }

   /**
    * Bounds are checked against the min and max fields directly, and out-of-range cells count 0.
    */
   private int satelliteCount(int x, int y) {
      if (x >= this.battle.minX && x < this.battle.maxX && y >= this.battle.minY && y < this.battle.maxY) {
         int cell = this.battle.cellAt(0, x, y);
         return BattleModel.isPassable(cell) && BattleModel.isMine(cell) && BattleModel.isBuilt(cell) && !BattleModel.isRuin(cell) ? 1 : 0;
      } else {
         return 0;
      }
   }

   private void aiSatelliteStrike() {
      int[] colOrder = this.shuffledIndices(this.battle.width);
      int[] rowOrder = this.shuffledIndices(this.battle.height);
      int bestX = this.battle.minX;
      int bestY = this.battle.minY;
      int bestScore = -1000;

      for(int c = 0; c < colOrder.length; ++c) {
         for(int r = 0; r < rowOrder.length; ++r) {
            int x = this.battle.minX + colOrder[c];
            int y = this.battle.minY + rowOrder[r];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (BattleModel.shapeMasks[3][dx + dy * 4]) {
                     score += this.satelliteScore(x + dx, y + dy);
                  }
               }
            }

            if (score > bestScore) {
               bestX = x;
               bestY = y;
               bestScore = score;
            }
         }
      }

      this.attackAt(1, bestX, bestY, 3);
   }

   /**
    * Scores cells on the computer's own map (player 1). Without the isMine bit a cell is worth 0,
    * type 2 is worth 20, type 1 is worth 0, and any other type 10. Out of bounds gives -1.
    */
   private int shieldScore(int x, int y) {
      if (!this.battle.inBounds(x, y)) {
         return -1;
      } else {
         int cell = this.battle.cellAt(1, x, y);
         if (!BattleModel.isMine(cell)) {
            return 0;
         } else {
            int type = BattleModel.buildingType(cell);
            if (type == 2) {
               return 20;
            } else {
               return type == 1 ? 0 : 10;
            }
         }
      }
   }

   /**
    * Same search as aiLaunch, but it scores with shieldScore over the shape of type 5.
    */
   private void aiShieldStrike() {
      int[] colOrder = this.shuffledIndices(this.battle.width);
      int[] rowOrder = this.shuffledIndices(this.battle.height);
      int bestX = this.battle.minX;
      int bestY = this.battle.minY;
      int bestScore = -1000;

      for(int c = 0; c < colOrder.length; ++c) {
         for(int r = 0; r < rowOrder.length; ++r) {
            int x = this.battle.minX + colOrder[c];
            int y = this.battle.minY + rowOrder[r];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (BattleModel.shapeMasks[5][dx + dy * 4]) {
                     score += this.shieldScore(x + dx, y + dy);
                  }
               }
            }

            if (score > bestScore) {
               bestX = x;
               bestY = y;
               bestScore = score;
            }
         }
      }

      this.attackAt(1, bestX, bestY, 5);
   }

   static {
      // Both origins are clamped to zero or more, which is the offset tileToScreen and the row
      // bounds add to every tile position.
      ORIGIN_X = Math.max(-72, 0);
      ORIGIN_Y = Math.max(-32, 0);
      buildingFrames = new int[]{7, 6, 4, 8, 12, 0};
      // Index 6 of both name tables is the label of the menu's last row and not a real type.
      buildingNames = new String[]{"Missile Silo", "Shield Generator", "Power Plant", "Air Field", "Laboratory", "Factory", "End Phase"};
      attackTimings = new int[][]{{33, 0, 11, 23, 6, -15, 0, 100, 0, 1000, 1, 1, 1000}, {0, 0, 30, 31, 22, 0, 96, 48, 0, 1000, 0, 1, 1000}, {34, 25, 10, 9, 6, -1, 100, 25, 100, 1000, 1, 1, 1000}, {46, 2, 23, 22, 1, -1, 96, 48, 0, 1000, 0, 0, 1000}, {33, 0, 11, 23, 6, 1, 0, 100, 0, 1000, 1, 1, 1000}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000}};
      unitNames = new String[]{"Missile", "Air Strike", "Artillery", "Spy Satellite", "Nuke", "Shield", "End Turn"};
      buildOrders = new int[][]{{2, 0, 0, 0, 4, 0, 0}, {2, 3, 5, 4}, {2, 0, 5, 3, 1, 4, 0}, {2, 3, 2, 0, 5, 1, 4}, {2, 2, 1, 3, 5, 1, 2, 4, 0}, {2, 2, 1, 0, 2, 3, 1, 4, 2, 5}, {3, 5, 2, 4, 0, 3, 2, 0, 0, 0, 0, 0, 0}};
      // The heading, info and stats fonts all share App.textFont.
      headingFont = App.textFont;
      menuFont = App.menuFont;
      infoFont = App.textFont;
      statsFont = App.textFont;
   }
}
