/*
 * Runs one battle between two islands on a 176x208 screen: it draws each player's map in an
 * isometric view, takes key input, and steps the turn through Island's numbered phases, with a CPU
 * opponent in mode 0 and a linked device in mode 2. Key input and drawing are both dispatched on
 * the screen field, and on screen 3 further on island.phase, while a nonzero overlayState puts a
 * confirmation dialog in front. The actions that change shared state (setPhase, buildAt,
 * launchAttack, passTurn) write a message to the ReplayLog when a link exists and then call a
 * private method that applies the change, and processNetwork feeds received messages to those same
 * private methods. The terrain layer is cached offscreen per player; scrolling, building and
 * strikes invalidate it by setting cachedFrame to -1. update runs the CPU, the attack timing and
 * the network once per tick.
 */
package com.norbetor.imi;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends GameScreen {
   /**
    * Added to the system clock by gameTime; the two map renderers lower it by the time spent
    * refilling the cache, so a slow redraw does not make timed animations jump forward.
    */
   long timeOffset = 0L;
   /**
    * Labels of the four options entries; entries 0 and 1 stay null until drawOptions fills them
    * with the current On/Off state each frame.
    */
   private static final String[] menuLabels;
   private final boolean isHost;
   /**
    * Current screen: 0 and 1 connecting as host or joiner, 2 connection failed, 3 the turn phases,
    * 4 waiting for the other side, 5 attack animation, 6 options, 7 help, 8 victory, 9 defeat, 10
    * reviewing both maps after the result.
    */
   private int screen = 3;
   private int menuIndex = 0;
   /**
    * Confirmation dialog over the screen: 0 none, 1 cancel connecting, 2 save and quit, 3
    * surrender; any nonzero value routes keys to handleOverlayKey and drawing to drawConfirm.
    */
   private int overlayState = 0;
   /**
    * Non-null only in mode 2; every outgoing action message and every received message goes
    * through it.
    */
   private ReplayLog replayLog = null;
   /**
    * viewX and viewY are scroll offsets in cells; clampView and scrollView keep them within 0..8
    * and 0..2.
    */
   private int viewX = 0;
   private int viewY = 0;
   /**
    * The cursor is the top-left cell of the selection, and selWidth by selHeight is its size: a
    * building footprint in phase 3, the bounding box of a weapon pattern in phase 5, and 1x1
    * otherwise.
    */
   private int cursorX = 0;
   private int cursorY = 0;
   private int selWidth = 1;
   private int selHeight = 1;
   /**
    * buildIndex and productionIndex select menu entries 0..6, where entry 6 ends the phase.
    */
   private int buildIndex = 0;
   private int productionIndex = 0;
   /**
    * The attack in progress, set by startAttack and read by updateAction and drawAttackAnimation;
    * actionFired keeps the effect from being applied twice.
    */
   private long actionStart;
   private int actionPlayer;
   private int actionCol;
   private int actionRow;
   private int actionKind;
   private boolean actionFired;
   /**
    * One tile sheet per player, chosen from island.tileSets by loadTiles.
    */
   private Image[] tileImages = new Image[2];
   private Image terrainImage;
   private Image menuIcon;
   private Image menuBack;
   private Image digitImage;
   private Image headsImage;
   private Image resultImage;
   /**
    * Player whose map is shown on screen 10; the back key toggles it.
    */
   private int activePlayer = 0;
   private Object explosionSound;
   private Object spySound;
   private Object shieldSound;
   private Image buildingsImage;
   /**
    * First frame in the buildings sheet for each building type; drawBuildings counts up from it
    * across the building's cells.
    */
   private static final int[] buildingFrames = new int[]{7, 6, 4, 8, 12, 0};
   public static final String[] buildingNames;
   private Image flameImage;
   private Image explosionImage;
   private Image weaponImage;
   /**
    * Timing row per weapon kind, indexed by actionKind: index 9 is the delay in ms before impact,
    * 12 the time after impact before the turn moves on, 11 and 10 switch the explosion and the
    * post-impact sprite, 4 to 8 shape the sprite path, and the whole row is passed to
    * drawImageRegionByRects.
    */
   private static final int[][] unitTimings = new int[][]{{33, 0, 11, 23, 6, -15, 0, 100, 0, 1000, 1, 1, 1000}, {0, 0, 30, 31, 22, 0, 96, 48, 0, 1000, 0, 1, 1000}, {34, 25, 10, 9, 6, -1, 100, 25, 100, 1000, 1, 1, 1000}, {46, 2, 23, 22, 1, -1, 96, 48, 0, 1000, 0, 0, 1000}, {33, 0, 11, 23, 6, 1, 0, 100, 0, 1000, 1, 1, 1000}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000}};
   public static final String[] attackNames = new String[]{"Missile", "Air Strike", "Artillery", "Spy Satellite", "Nuke", "Shield", "End Turn"};
   /**
    * CPU build orders indexed by island.level; each entry is a building type that tryBuildAI works
    * through cyclically.
    */
   private static final int[][] aiBuildOrders = new int[][]{{2, 0, 0, 0, 4, 0, 0}, {2, 3, 5, 4}, {2, 0, 5, 3, 1, 4, 0}, {2, 3, 2, 0, 5, 1, 4}, {2, 2, 1, 3, 5, 1, 2, 4, 0}, {2, 2, 1, 0, 2, 3, 1, 4, 2, 5}, {3, 5, 2, 4, 0, 3, 2, 0, 0, 0, 0, 0, 0}};
   private static final Font labelFont;
   private static final Font menuFont;
   private static final Font infoFont;
   private static final Font statsFont;
   /**
    * Offscreen copy of the terrain layer for the player in cachedFrame; a cachedFrame of -1 forces
    * a redraw.
    */
   private Image frameCache = null;
   private int cachedFrame = -1;
   /**
    * True after renderMap filled the cache and false after renderMapWithOverlay did; each of the
    * two redraws the cache when the other one filled it last.
    */
   private boolean frameStale = true;
   private Island island;

   /**
    * isHost matters only in mode 2, where initialize uses it to open the link as host or as
    * joiner.
    */
   public BattleCanvas(Island island, boolean isHost) {
      this.island = island;
      this.isHost = isHost;
   }

   /**
    * Loads every image and the three sound players, then in mode 2 opens the link: the host waits
    * on screen 0 and the joiner on screen 1, both of which turn pausing off in setScreen.
    * centerView runs last so the view starts on the island's middle.
    */
   protected final void initialize() {
      this.loadTiles();
      this.terrainImage = this.loadImage("rectangles");
      this.buildingsImage = this.loadImage("buildings");
      this.flameImage = this.loadImage("flames");
      this.menuIcon = this.loadImage("menu");
      this.digitImage = this.loadImage("numbers");
      this.explosionImage = this.loadImage("explosions");
      this.weaponImage = this.loadImage("weapons");
      this.menuBack = this.loadImage("menuback");
      this.headsImage = this.loadImage("heads");
      this.explosionSound = this.createMidiPlayer("explosion");
      this.spySound = this.createMidiPlayer("spy");
      this.shieldSound = this.createMidiPlayer("shield");
      // Mode 2 is a game between two linked devices
      if (this.island.mode == 2) {
         this.replayLog = new ReplayLog("1647F68A914047659E6F7FCCDFD258B5");
         if (this.isHost) {
            this.setScreen(0);
            this.replayLog.host();
         } else {
            this.setScreen(1);
            this.replayLog.join();
         }
      }

      this.centerView();
   }

   /**
    * The link is closed first so the peer receives the closing message before the sound players
    * are released.
    */
   protected final void onDispose() {
      this.closeConnection();
      this.closePlayer(this.explosionSound);
      this.closePlayer(this.spySound);
      this.closePlayer(this.shieldSound);
   }

   /**
    * Only the sounds are stopped; gameTime reads the system clock, so game time keeps advancing
    * during a pause.
    */
   protected final void onPause() {
      this.stopPlayer(this.explosionSound);
      this.stopPlayer(this.spySound);
      this.stopPlayer(this.shieldSound);
   }

   private final long gameTime() {
      return System.currentTimeMillis() + this.timeOffset;
   }

   /**
    * Called again after a received island replaces the local one, since its tile sets may differ.
    */
   private final void loadTiles() {
      for(int player = 0; player < 2; ++player) {
         this.tileImages[player] = this.loadImage(new StringBuffer().append("tiles").append(this.island.tileSets[player]).toString());
      }

   }

   /**
    * Isometric projection of a cell to the top-left pixel of its 24x12 diamond: x = (col - row -
    * viewX) * 12 and y = (col + row) * 6 - viewY * 12. For col 5, row 3 and the view at 0,0 that
    * gives (24, 48); one step of viewX moves everything 12 pixels left.
    */
   private final int[] toPixel(int col, int row) {
      return new int[]{(col - row - this.viewX) * 12, (col + row) * 12 / 2 - this.viewY * 12};
   }

   /**
    * The same point shifted by a sprite offset, used to anchor taller sprites such as buildings at
    * (0, -13) and flames at (7, -9).
    */
   private final int[] toPixelOffset(int col, int row, int offsetX, int offsetY) {
      int[] pixel;
      (pixel = this.toPixel(col, row))[0] += offsetX;
      pixel[1] += offsetY;
      return pixel;
   }

   /**
    * First column of a row whose diamond can still reach the screen: x >= -24 gives col >= row +
    * viewX - 2, y >= -12 gives col >= 2 * viewY - row - 2, and the island's minX bounds it as
    * well.
    */
   private final int columnStart(int row) {
      return Math.max(Math.max(this.island.minX, row + this.viewX - 2), 2 * this.viewY - row - 2);
   }

   /**
    * Exclusive end matching columnStart: x < 180 gives col < row + viewX + 15 and y < 210 gives
    * col < 2 * (17 + viewY) - row + 1, capped by the island's maxX.
    */
   private final int columnEnd(int row) {
      return Math.min(Math.min(this.island.maxX, 14 + row + this.viewX + 1), 2 * (17 + this.viewY) - row + 1);
   }

   /**
    * rowStart and rowEnd narrow the visible range further to the range island.rowMin and rowMax
    * give for that player and row.
    */
   private final int rowStart(int player, int row) {
      return Math.max(this.columnStart(row), this.island.rowMin(player, row));
   }

   private final int rowEnd(int player, int row) {
      return Math.min(this.columnEnd(row), this.island.rowMax(player, row));
   }

   /**
    * Puts the cursor on the middle of the island's bounding box, rounded down, then scrolls from
    * 0,0 only as far as needed to show the selection.
    */
   private final void centerView() {
      this.cursorX = (this.island.minX + this.island.maxX) / 2;
      this.cursorY = (this.island.minY + this.island.maxY) / 2;
      this.viewX = 0;
      this.viewY = 0;
      // The cached frame was drawn at the view before this reset.
      this.cachedFrame = -1;
      this.clampView();
   }

   /**
    * Scrolls just enough that the selection plus a two-cell margin lies inside the 15 by 18 cell
    * view, reading boundsAround's result as left, top, width and height and keeping viewX in 0..8
    * and viewY in 0..2. For bounds {10, 1, 6, 4} with the view at 0,0, the right edge 16 reaches
    * 15, so viewX becomes min(8, 16 - 15) = 1. A null result leaves the view unchanged.
    */
   private final void clampView() {
      int oldViewX = this.viewX;
      int oldViewY = this.viewY;
      int[] bounds;
      if ((bounds = this.island.boundsAround(this.cursorX - 2, this.cursorY - 2, this.selWidth + 4, this.selHeight + 4)) != null) {
         if (bounds[0] < this.viewX) {
            this.viewX = Math.max(0, bounds[0]);
         }

         if (bounds[1] < this.viewY) {
            this.viewY = Math.max(0, bounds[1]);
         }

         if (bounds[0] + bounds[2] >= this.viewX + 15) {
            this.viewX = Math.min(8, bounds[0] + bounds[2] - 15);
         }

         if (bounds[1] + bounds[3] >= this.viewY + 18) {
            this.viewY = Math.min(2, bounds[1] + bounds[3] - 18);
         }
      }

      // Any scroll invalidates the cached terrain, which was drawn for the old view.
      if (oldViewX != this.viewX || oldViewY != this.viewY) {
         this.cachedFrame = -1;
      }

   }

   /**
    * Vertical and horizontal keys are tested separately, so a key that counts as both moves the
    * view diagonally; each step invalidates the cache.
    */
   private final void scrollView(int key) {
      if (this.isUpKey(key)) {
         if (this.viewY > 0) {
            --this.viewY;
            this.cachedFrame = -1;
         }
      } else if (this.isDownKey(key) && this.viewY < 2) {
         ++this.viewY;
         this.cachedFrame = -1;
      }

      if (this.isLeftKey(key)) {
         if (this.viewX > 0) {
            --this.viewX;
            this.cachedFrame = -1;
         }
      } else if (this.isRightKey(key) && this.viewX < 8) {
         ++this.viewX;
         this.cachedFrame = -1;
      }

   }

   /**
    * The cursor moves only if the whole selection still fits at the new spot, so a blocked move
    * leaves it in place; the view is clamped either way.
    */
   private final void moveCursor(int key) {
      int newX = this.cursorX;
      int newY = this.cursorY;
      if (this.isUpKey(key)) {
         --newY;
      } else if (this.isDownKey(key)) {
         ++newY;
      }

      if (this.isLeftKey(key)) {
         --newX;
      } else if (this.isRightKey(key)) {
         ++newX;
      }

      if (this.island.fits(newX, newY, this.selWidth, this.selHeight)) {
         this.cursorX = newX;
         this.cursorY = newY;
      }

      this.clampView();
   }

   /**
    * Draws one player's terrain as a grid of 12x12 tiles covering up to 15 columns and 18 rows
    * from the view offset, never past column 23 or row 20. Each tile index picks a cell of the
    * sheet read row by row: with 5 tiles per sheet row, tile 7 is sheet row 1, column 2, so the
    * sheet is drawn shifted by (-24, -12) and clipped to the cell. A second pass marks hit cells
    * and cells under construction with 24x12 terrain frames at their isometric positions.
    */
   private final void drawTerrain(int player) {
      Image tiles;
      int tilesPerRow = (tiles = this.tileImages[player]).getWidth() / 12;
      int pixelY = 0;

      int row;
      int pixelX;
      int col;
      for(row = this.viewY; row < Math.min(this.viewY + 18, 20); pixelY += 12) {
         pixelX = 0;

         for(col = this.viewX; col < Math.min(this.viewX + 15, 23); pixelX += 12) {
            int tile = this.island.getTile(player, col, row);
            int tileRow = tile / tilesPerRow;
            int tileCol = tile - tileRow * tilesPerRow;
            this.graphics.setClip(pixelX, pixelY, 12, 12);
            this.graphics.drawImage(tiles, pixelX - tileCol * 12, pixelY - tileRow * 12, Graphics.TOP | Graphics.LEFT);
            ++col;
         }

         ++row;
      }

      // Tile set n uses crater frame 10 + n, while hit cells holding a building use frame 10.
      int craterFrame = 11 + this.island.tileSets[player] - 1;

      for(int y = this.island.minY; y < this.island.maxY; ++y) {
         int end = this.rowEnd(player, y);

         for(int x = this.rowStart(player, y); x < end; ++x) {
            int cell = this.island.getCell(player, x, y);
            if (Island.isHit(cell)) {
               int frame = Island.hasBuilding(cell) ? 10 : craterFrame;
               this.drawFrameAt(this.terrainImage, this.toPixel(x, y), frame, 24, 12);
            } else {
               int countdown;
               // A cell whose building is still counting down gets terrain frame 1.
               if ((countdown = Island.buildCountdown(cell)) > 0) {
                  this.drawFrameAt(this.terrainImage, this.toPixel(x, y), 1, 24, 12);
               }
            }
         }
      }

   }

   /**
    * Animates flames on each visible hit cell whose damage is 4, the frame advancing every 100 ms
    * of game time.
    */
   private final void drawFlames(int player) {
      int tick = (int)(this.gameTime() / 100L);

      for(int y = this.island.minY; y < this.island.maxY; ++y) {
         int end = this.rowEnd(player, y);

         for(int x = this.rowStart(player, y); x < end; ++x) {
            int cell;
            if (Island.isHit(cell = this.island.getCell(player, x, y)) && Island.damage(cell) == 4) {
               // Each cell gets its own animation phase
               int frame = Math.abs(tick + x * 5051 + y * 7919) % 4;
               this.drawFrameAt(this.flameImage, this.toPixelOffset(x, y, 7, -9), frame, 10, 18);
            }
         }
      }

   }

   /**
    * Draws the buildings in the player's building list, then shield markers. A building still
    * counting down shows only its countdown digit on a black box at its origin cell; a finished
    * one is drawn cell by cell, row by row, from buildingFrames[type] upward, so a 2x2 building
    * uses four consecutive frames. Hit cells are skipped but still use up a frame, keeping later
    * cells on their own sprite.
    */
   private final void drawBuildings(int player) {
      Enumeration buildings = this.island.buildingLists[player].elements();

      int cell;
      while(buildings.hasMoreElements()) {
         int[] origin = (int[])buildings.nextElement();
         if (!Island.isDestroyed(cell = this.island.getCell(player, origin[0], origin[1]))) {
            int countdown;
            if ((countdown = Island.buildCountdown(cell)) > 0) {
               int[] pixel = this.toPixel(origin[0], origin[1]);
               // Centres the 7x8 digit in the diamond at x + 12 - 3, y + 6 - 4, with a one-pixel
               // black border drawn around it.
               int digitX = pixel[0] + 12 - 3;
               int digitY = pixel[1] + 6 - 4;
               this.fillRect(digitX - 1, digitY - 1, 9, 10, 0);
               this.drawFrame(this.digitImage, digitX, digitY, countdown, 7, 8);
            } else {
               int type = Island.buildingType(cell);
               int[] spec = Island.buildingSpecs[type];
               int frame = buildingFrames[type];

               for(int dy = 0; dy < spec[1]; ++dy) {
                  for(int dx = 0; dx < spec[0]; ++dx) {
                     if (!Island.isHit(this.island.getCell(player, origin[0] + dx, origin[1] + dy))) {
                        this.drawFrameAt(this.buildingsImage, this.toPixelOffset(origin[0] + dx, origin[1] + dy, 0, -13), frame, 24, 24);
                     }

                     ++frame;
                  }
               }
            }
         }
      }

      // Shields are found by scanning the visible cells rather than the building list, and are
      // marked with terrain frame 14.
      for(int y = this.island.minY; y < this.island.maxY; ++y) {
         int end = this.columnEnd(y);

         for(int x = this.columnStart(y); x < end; ++x) {
            if (Island.shieldLevel(cell = this.island.getCell(player, x, y)) > 0) {
               this.drawFrameAt(this.terrainImage, this.toPixel(x, y), 14, 24, 12);
            }
         }
      }

   }

   /**
    * Draws one player's map without the scan overlay. The terrain is redrawn into the cache only
    * when there is no cache, it holds another player, or renderMapWithOverlay filled it last;
    * flames and buildings are drawn on top every frame.
    */
   private final void renderMap(int player) {
      if (this.frameCache == null || this.cachedFrame != player || !this.frameStale) {
         long start = this.gameTime();
         if (this.frameCache == null) {
            // Created once at screen size and reused until frameCache is set back to null.
            this.frameCache = Image.createImage(176, 208);
         }

         Graphics saved = this.graphics;
         // drawTerrain draws through the graphics field, so it is pointed at the cache for the
         // redraw and restored afterwards.
         this.graphics = this.frameCache.getGraphics();
         this.drawTerrain(player);
         this.graphics = saved;
         this.cachedFrame = player;
         this.frameStale = true;
         // Time spent redrawing the cache does not count as game time
         this.timeOffset -= this.gameTime() - start;
      }

      this.drawImage(this.frameCache, 0, 0);
      this.drawFlames(player);
      this.drawBuildings(player);
   }

   // Overlays the enemy map with what is known of each cell; cells with a scan level are left clear
   private void drawHighlights(int player) {
      // revealAll skips the whole overlay, so every cell shows as drawn beneath.
      if (App.revealAll) return;
      int row;
      int end;
      int pixelX;
      int pixelY;
      int cell;
      // Cells not yet revealed
      for(row = this.island.minY; row < this.island.maxY; ++row) {
         end = this.columnEnd(row);

         for(int col = this.columnStart(row); col < end; ++col) {
            if (Island.scanLevel(cell = this.island.getCell(player, col, row)) == 0 && !Island.isRevealed(cell)) {
               pixelX = (col - row - this.viewX) * 12;
               pixelY = (col + row) * 12 / 2 - this.viewY * 12;
               this.graphics.setClip(pixelX, pixelY, 24, 12);
               // Offset 168 selects terrain frame 7 (7 * 24 pixels), drawn here with a clip
               // instead of through drawFrameAt.
               this.graphics.drawImage(this.terrainImage, pixelX - 168, pixelY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
      // Revealed cells, framed by their damage
      for(row = this.island.minY; row < this.island.maxY; ++row) {
         end = this.columnEnd(row);

         for(int col = this.columnStart(row); col < end; ++col) {
            if (Island.scanLevel(cell = this.island.getCell(player, col, row)) == 0 && Island.isRevealed(cell)) {
               if (!Island.isDestroyed(cell)) {
                  if (!Island.hasBuilding(cell) || !Island.isHit(cell)) {
                     int damage = Island.damage(cell);
                     if (Island.isHit(cell)) {
                        // A hit cell whose damage is 0 still shows at least the frame for damage
                        // 1.
                        damage = Math.max(damage, 1);
                     }

                     // Damage d selects frame 2 + d, so damage 2 gives frame 4 at an offset of 96
                     // pixels.
                     int frame = 2 + damage;
                     pixelX = (col - row - this.viewX) * 12;
                     pixelY = (col + row) * 12 / 2 - this.viewY * 12;
                     this.graphics.setClip(pixelX, pixelY, 24, 12);
                     this.graphics.drawImage(this.terrainImage, pixelX - frame * 2 * 12, pixelY, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }
      }
      // Revealed buildings that were hit
      for(row = this.island.minY; row < this.island.maxY; ++row) {
         end = this.columnEnd(row);

         for(int col = this.columnStart(row); col < end; ++col) {
            if (Island.scanLevel(cell = this.island.getCell(player, col, row)) == 0 && Island.isRevealed(cell) && !Island.isDestroyed(cell) && Island.hasBuilding(cell) && Island.isHit(cell)) {
               pixelX = (col - row - this.viewX) * 12;
               pixelY = (col + row) * 12 / 2 - this.viewY * 12;
               this.graphics.setClip(pixelX, pixelY, 24, 12);
               // Offset 0 is terrain frame 0.
               this.graphics.drawImage(this.terrainImage, pixelX - 0, pixelY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
      // Revealed destroyed buildings
      for(row = this.island.minY; row < this.island.maxY; ++row) {
         end = this.columnEnd(row);

         for(int col = this.columnStart(row); col < end; ++col) {
            if (Island.scanLevel(cell = this.island.getCell(player, col, row)) == 0 && Island.isRevealed(cell) && Island.isDestroyed(cell)) {
               pixelX = (col - row - this.viewX) * 12;
               pixelY = (col + row) * 12 / 2 - this.viewY * 12;
               this.graphics.setClip(pixelX, pixelY, 24, 12);
               // Offset 24 is terrain frame 1.
               this.graphics.drawImage(this.terrainImage, pixelX - 24, pixelY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
   }

   /**
    * Same caching as renderMap plus drawHighlights, used for the opponent's map; it redraws the
    * cache whenever renderMap filled it last.
    */
   private final void renderMapWithOverlay(int player) {
      if (this.frameCache == null || this.cachedFrame != player || this.frameStale) {
         long start = this.gameTime();
         if (this.frameCache == null) {
            this.frameCache = Image.createImage(176, 208);
         }

         Graphics saved = this.graphics;
         this.graphics = this.frameCache.getGraphics();
         this.drawTerrain(player);
         this.graphics = saved;
         this.cachedFrame = player;
         this.frameStale = false;
         this.timeOffset -= this.gameTime() - start;
      }

      this.drawImage(this.frameCache, 0, 0);
      this.drawFlames(player);
      this.drawBuildings(player);
      this.drawHighlights(player);
   }

   /**
    * Lists the player's blocks hit and, for each building type with a nonzero count, how many were
    * destroyed, with labels left-aligned at x 20 and counts right-aligned at x 151.
    */
   private final void drawStats(int player) {
      this.drawPanelDefault(10, 15, 156, 178);
      int lineHeight = statsFont.getHeight() + 1;
      this.drawText(statsFont, "Blocks Hit", 16777215, 20, 25, Graphics.TOP | Graphics.LEFT);
      this.drawText(statsFont, new StringBuffer().append("").append(this.island.blocksHit[player]).toString(), 16777215, 151, 25, Graphics.TOP | Graphics.RIGHT);
      int y = 25 + (lineHeight + 5);
      this.drawText(statsFont, "Buildings Destroyed", 16777215, 20, y, Graphics.TOP | Graphics.LEFT);
      y += lineHeight;

      for(int type = 0; type < 6; ++type) {
         if (this.island.buildingsDestroyed[player][type] > 0) {
            this.drawText(statsFont, buildingNames[type], 16777215, 20, y, Graphics.TOP | Graphics.LEFT);
            this.drawText(statsFont, new StringBuffer().append("").append(this.island.buildingsDestroyed[player][type]).toString(), 16777215, 151, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight;
         }
      }

   }

   /**
    * Shows the saving notice, stores the island under one record for mode 0 and another for the
    * other modes, then saves GameState.
    */
   private final void finishMatch() {
      this.showSaving();
      if (this.island.mode == 0) {
         this.island.save("imicgs3");
      } else {
         this.island.save("imivgs3");
      }

      GameState.save("imicss3");
   }

   /**
    * Starts the turn from the setup screen. The start key is fire except in mode 1, where it is
    * the back key, matching the soft key on which drawSetupScreen places "Start". A player with no
    * blocks hit goes straight to the build menu (phase 2); otherwise the stats screen (phase 1)
    * comes first.
    */
   private final void handleStartKey(int key) {
      if (this.island.mode != 1) {
         if (this.isFireKey(key)) {
            this.setPhase(this.island.blocksHit[this.island.currentPlayer] == 0 ? 2 : 1);
            return;
         }
      } else if (this.isBackKey(key)) {
         this.setPhase(this.island.blocksHit[this.island.currentPlayer] == 0 ? 2 : 1);
         return;
      }

      // Debug keys: '*' and '#' end the match for the current or the other player
      if (App.debugKeys) {
         if (key == Canvas.KEY_STAR) {
            this.passTurn(this.island.currentPlayer);
            return;
         }

         if (key == Canvas.KEY_POUND) {
            this.passTurn(this.island.currentPlayer ^ 1);
         }
      }

   }

   /**
    * Draws a ten-segment bar: each segment is (width - 11) / 10 wide with one-pixel gaps, and
    * segment i takes the colour when value exceeds 325 * i / 9, otherwise white. With width 126
    * the segments are 11 wide, and a value of 200 passes thresholds 0, 36, 72, 108, 144 and 180,
    * filling six segments; any value above 325 fills all ten.
    */
   private final void drawMeter(int x, int y, int width, int height, int value, int color) {
      int segment = (width - 11) / 10;
      this.fillRect(x, y, (segment + 1) * 10, height, 8355711);

      for(int i = 0; i < 10; ++i) {
         this.fillRect(x + 1 + i * (segment + 1), y + 1, segment, height - 2, value > 325 * i / 9 ? color : 16777215);
      }

   }

   /**
    * Setup screen at the start of each turn: background colour and portrait follow the current
    * player, shown with the round, the player number and both strength meters.
    */
   private final void drawSetupScreen() {
      this.fillRect(0, 0, 176, 208, this.island.currentPlayer == 0 ? 541443 : 8257537);
      this.drawPanel(15, 35, 146, 61, App.panelImage, 5, 16777215);
      this.drawFrame(this.headsImage, 20, 40, this.island.currentPlayer, 59, 51);
      this.drawText(labelFont, new StringBuffer().append("Round: ").append(this.island.round).toString(), 0, 84, 50, Graphics.TOP | Graphics.LEFT);
      this.drawText(labelFont, new StringBuffer().append("Player: ").append(this.island.currentPlayer + 1).toString(), 0, 84, 65, Graphics.TOP | Graphics.LEFT);
      this.drawPanelDefault(15, 110, 146, 75);
      this.drawText(labelFont, "Player 1", 16777215, 25, 120, Graphics.TOP | Graphics.LEFT);
      this.drawMeter(25, 135, 126, 10, this.island.strength[0], 65280);
      this.drawText(labelFont, this.island.mode == 0 ? "CPU" : "Player 2", 16777215, 25, 150, Graphics.TOP | Graphics.LEFT);
      this.drawMeter(25, 165, 126, 10, this.island.strength[1], 16711680);
      if (this.island.mode == 1) {
         this.drawRightSoftKey("Start");
      } else {
         this.drawLeftSoftKey("Start");
      }

   }

   /**
    * Fire leaves the stats screen for the build menu.
    */
   private final void handleIntroKey(int key) {
      if (this.isFireKey(key)) {
         this.setPhase(2);
      }

   }

   /**
    * The stats screen shows the current player's own map under their stats.
    */
   private final void drawStatsScreen() {
      this.renderMap(this.island.currentPlayer);
      this.drawStats(this.island.currentPlayer);
      this.drawLeftSoftKey("Continue");
   }

   /**
    * Build menu input: up and down wrap over entries 0..6. Fire on entry 6 ends building and opens
    * the production menu (phase 4); any other entry opens placement (phase 3) for that building
    * type. Back opens options and '0' opens help, both keeping the phase so they draw over the
    * same map.
    */
   private final void handleMenuKey(int key) {
      if (this.isUpKey(key)) {
         if (this.buildIndex > 0) {
            --this.buildIndex;
         } else {
            this.buildIndex = 6;
         }

      } else if (this.isDownKey(key)) {
         if (this.buildIndex < 6) {
            ++this.buildIndex;
         } else {
            this.buildIndex = 0;
         }

      } else if (this.isFireKey(key)) {
         if (this.buildIndex == 6) {
            this.setPhase(4);
         } else {
            this.setPhase(3);
         }

      } else if (this.isBackKey(key)) {
         this.setScreen(6);
      } else if (key == Canvas.KEY_NUM0) {
         this.setScreen(7);
      }
   }

   /**
    * Build menu over the player's own map: the top-right box shows build points capped at 10, and
    * each row shows the icon, the count of that building capped at 10 and a green construction
    * progress line.
    */
   private final void drawBuildMenu() {
      this.renderMap(this.island.currentPlayer);
      int[] counts = this.island.buildingCounts(this.island.currentPlayer);
      int[] remaining = this.island.remainingConstruction(this.island.currentPlayer);
      this.drawPanelDefault(157, 0, 19, 20);
      this.drawFrame(this.digitImage, 163, 6, Math.min(this.island.buildPoints[this.island.currentPlayer], 10), 7, 8);

      for(int item = 0; item <= 6; ++item) {
         int y = item * 19;
         // menuBack frame 1 highlights the selected entry; build icons are the even frames of the
         // menu sheet, while the production menu uses the odd ones.
         this.drawFrame(this.menuBack, 0, y, item == this.buildIndex ? 1 : 0, 38, 19);
         this.drawFrame(this.menuIcon, 3, y, 2 * item, 15, 15);
         if (item < 6) {
            int count = Math.min(counts[item], 10);
            this.drawFrame(this.digitImage, 23, y + 3, count, 7, 8);
            int buildTime;
            int progress;
            // The line is up to 15 pixels: (buildTime - remaining) * 15 / buildTime, so a
            // construction time of 4 with 1 remaining gives 11 pixels; nothing is drawn at 0.
            if ((progress = ((buildTime = Island.buildingSpecs[item][2]) - remaining[item]) * 15 / buildTime) > 0) {
               this.drawLine(3, y + 16, 3 + progress, y + 16, 65280);
            }
         }
      }

      if (App.showHelp && this.buildIndex < 6) {
         int lineHeight = infoFont.getHeight() + 1;
         this.drawShadowText(infoFont, buildingNames[this.buildIndex], 16777215, 88, 5, Graphics.HCENTER | Graphics.TOP);
         this.drawShadowText(infoFont, new StringBuffer().append("Construction: ").append(Island.buildingSpecs[this.buildIndex][2]).toString(), 16777215, 88, 5 + 2 * lineHeight, Graphics.HCENTER | Graphics.TOP);
      }

      this.drawLeftSoftKey("Select");
      this.drawRightSoftKey("Menu");
   }

   /**
    * Placement input: arrows move the footprint; fire builds only where canBuild allows, then
    * returns to the build menu while build points remain or moves on to production when they are
    * spent. Back returns to the build menu without building.
    */
   private final void handleMoveKey(int key) {
      this.moveCursor(key);
      if (this.isFireKey(key)) {
         if (this.island.canBuild(this.island.currentPlayer, this.cursorX, this.cursorY, this.buildIndex)) {
            this.buildAt(this.island.currentPlayer, this.cursorX, this.cursorY, this.buildIndex);
            if (this.island.buildPoints[this.island.currentPlayer] > 0) {
               this.setPhase(2);
            } else {
               this.setPhase(4);
            }
         }
      } else if (this.isBackKey(key)) {
         this.setPhase(2);
      }

   }

   private final void drawBuildPlacement() {
      this.renderMap(this.island.currentPlayer);
      // Footprint cells get frame 8 where the building may go and frame 9 where it may not.
      int frame = this.island.canBuild(this.island.currentPlayer, this.cursorX, this.cursorY, this.buildIndex) ? 8 : 9;

      for(int x = this.cursorX; x < this.cursorX + Island.buildingSpecs[this.buildIndex][0]; ++x) {
         for(int y = this.cursorY; y < this.cursorY + Island.buildingSpecs[this.buildIndex][1]; ++y) {
            this.drawFrameAt(this.terrainImage, this.toPixel(x, y), frame, 24, 12);
         }
      }

      this.drawLeftSoftKey("Build");
      this.drawRightSoftKey("Back");
   }

   /**
    * Production menu input with the same wrapping. Fire on entry 6 ends the turn (phase 6); on a
    * weapon it opens targeting (phase 5) only when the weapon is ready or freeWeapons is set, and
    * does nothing otherwise.
    */
   private final void handleProductionMenuKey(int key) {
      if (this.isUpKey(key)) {
         if (this.productionIndex > 0) {
            --this.productionIndex;
         } else {
            this.productionIndex = 6;
         }

      } else if (this.isDownKey(key)) {
         if (this.productionIndex < 6) {
            ++this.productionIndex;
         } else {
            this.productionIndex = 0;
         }

      } else if (this.isFireKey(key)) {
         if (this.productionIndex == 6) {
            this.setPhase(6);
         } else if (App.freeWeapons || this.island.isWeaponReady(this.island.currentPlayer, this.productionIndex)) {
            this.setPhase(5);
         }

      } else {
         if (this.isBackKey(key)) {
            this.setScreen(6);
            return;
         }

         if (key == Canvas.KEY_NUM0) {
            this.setScreen(7);
         }
      }
   }

   /**
    * Production menu over the opponent's map with the scan overlay, its entries along the right
    * edge.
    */
   private final void drawProductionMenu() {
      this.renderMapWithOverlay(this.island.currentPlayer ^ 1);

      for(int item = 0; item <= 6; ++item) {
         int y = item * 19;
         this.drawFrame(this.menuBack, 138, y, item == this.productionIndex ? 1 : 0, 38, 19);
         this.drawFrame(this.menuIcon, 141, y, 2 * item + 1, 15, 15);
         if (item < 6) {
            int count = Math.min(this.island.weaponStock[this.island.currentPlayer][item], 10);
            if (!this.island.isWeaponReady(this.island.currentPlayer, item)) {
               // Adding 11 draws the stock from the second group of digit frames, marking a weapon
               // that is not ready.
               count += 11;
            }

            this.drawFrame(this.digitImage, 161, y + 3, count, 7, 8);
            int done;
            int progress;
            // Same 15-pixel line as the build menu: weaponProgress * 15 / the weapon's production
            // time.
            if ((progress = (done = this.island.weaponProgress[this.island.currentPlayer][item]) * 15 / Island.weaponSpecs[item][1]) > 0) {
               this.drawLine(141, y + 16, 141 + progress, y + 16, 65280);
            }
         }
      }

      if (App.showHelp && this.productionIndex < 6) {
         int lineHeight = infoFont.getHeight() + 1;
         this.drawShadowText(infoFont, attackNames[this.productionIndex], 16777215, 88, 5, Graphics.HCENTER | Graphics.TOP);
         int y = 5 + 2 * lineHeight;
         this.drawShadowText(infoFont, new StringBuffer().append("Production: ").append(Island.weaponSpecs[this.productionIndex][1]).toString(), 16777215, 88, y, Graphics.HCENTER | Graphics.TOP);
         y += lineHeight;
         this.drawShadowText(infoFont, "Buildings:", 16777215, 88, y, Graphics.HCENTER | Graphics.TOP);
         y += lineHeight;
         // weaponSpecs[...][0] is a bit mask of building types, bit n for type n, and type 2 is
         // listed for every weapon: a mask of 17 (bits 0 and 4) lists types 0, 2 and 4.
         int required = Island.weaponSpecs[this.productionIndex][0];

         for(int type = 0; type < 6; ++type) {
            if (type == 2 || (required & 1 << type) != 0) {
               this.drawShadowText(infoFont, buildingNames[type], 16777215, 88, y, Graphics.HCENTER | Graphics.TOP);
               y += lineHeight;
            }
         }
      }

      this.drawLeftSoftKey("Select");
      this.drawRightSoftKey("Menu");
   }

   /**
    * Fire launches the attack at the cursor, which switches to screen 5, and then sets phase 4 so
    * the production menu is back once advanceTurn returns to screen 3. In mode 2 the attack
    * message precedes the phase message, and the receiving side holds the phase until its own
    * animation ends.
    */
   private final void handlePlacementKey(int key) {
      this.moveCursor(key);
      if (this.isFireKey(key)) {
         this.launchAttack(this.island.currentPlayer, this.cursorX, this.cursorY, this.productionIndex);
         this.setPhase(4);
      } else if (this.isBackKey(key)) {
         this.setPhase(4);
      }

   }

   /**
    * The shield (index 5) is aimed at the player's own map and every other weapon at the
    * opponent's map with the overlay.
    */
   private final void drawPlacement() {
      if (this.productionIndex == 5) {
         this.renderMap(this.island.currentPlayer);
      } else {
         this.renderMapWithOverlay(this.island.currentPlayer ^ 1);
      }

      int dx;
      int dy;
      // The weapon pattern is a 4x4 grid read at dx + dy * 4, marked from the cursor with frame 8.
      for(dx = 0; dx < 4; ++dx) {
         for(dy = 0; dy < 4; ++dy) {
            if (Island.weaponPatterns[this.productionIndex][dx + dy * 4]) {
               this.drawFrameAt(this.terrainImage, this.toPixel(this.cursorX + dx, this.cursorY + dy), 8, 24, 12);
            }
         }
      }

      // For the shield, pattern cells holding an unhit building of type 1 are marked again with
      // frame 9.
      if (this.productionIndex == 5) {
         for(dx = 0; dx < 4; ++dx) {
            for(dy = 0; dy < 4; ++dy) {
               int cell;
               if (Island.weaponPatterns[this.productionIndex][dx + dy * 4] && !Island.isHit(cell = this.island.getCell(this.island.currentPlayer, this.cursorX + dx, this.cursorY + dy)) && Island.hasBuilding(cell) && Island.buildingType(cell) == 1) {
                  this.drawFrameAt(this.terrainImage, this.toPixel(this.cursorX + dx, this.cursorY + dy), 9, 24, 12);
               }
            }
         }
      }

      this.drawLeftSoftKey("Use");
      this.drawRightSoftKey("Back");
   }

   /**
    * Fire starts the next turn through phase 0.
    */
   private final void handlePostTurnKey(int key) {
      if (this.isFireKey(key)) {
         this.setPhase(0);
      }

   }

   /**
    * After the turn, the opponent's map and that opponent's stats.
    */
   private final void drawPostTurn() {
      this.renderMapWithOverlay(this.island.currentPlayer ^ 1);
      this.drawStats(this.island.currentPlayer ^ 1);
      this.drawLeftSoftKey("Continue");
   }

   /**
    * Back asks to cancel the connection through overlay 1.
    */
   private final void handleConnectingKey(int key) {
      if (this.isBackKey(key)) {
         this.overlayState = 1;
      }

   }

   /**
    * Connecting screen: the log's status text and a bar that refills every 2 seconds.
    */
   private final void drawLoadingBar() {
      this.clearScreen();
      this.drawPanelDefault(10, 70, 156, 50);
      this.drawText(textFont, this.replayLog.status, 16777215, 20, 80, Graphics.TOP | Graphics.LEFT);
      this.fillRect(20, 100, 136, 10, 16777215);
      // Width is (time % 2000) * 134 / 2000, so 1000 ms into a cycle the bar is 67 pixels.
      this.fillRect(21, 101, (int)(this.gameTime() % 2000L * 134L) / 2000, 8, 8355711);
      this.drawRightSoftKey("Cancel");
   }

   /**
    * Fire saves the match as save and quit does and returns to the menu.
    */
   private final void handleConnectionErrorKey(int key) {
      if (this.isFireKey(key)) {
         this.frameCache = null;
         this.finishMatch();
         App.instance.returnToMenu();
      }

   }

   private final void drawConnectionError() {
      this.clearScreen();
      this.drawDialogDefault(textFont, 84, 136, "Connection failed!");
      this.drawLeftSoftKey("Continue");
   }

   /**
    * Phase values outside 0 to 6 take no keys.
    */
   private final void handlePhaseKey(int key) {
      switch(this.island.phase) {
      case 0:
         this.handleStartKey(key);
         break;
      case 1:
         this.handleIntroKey(key);
         break;
      case 2:
         this.handleMenuKey(key);
         break;
      case 3:
         this.handleMoveKey(key);
         break;
      case 4:
         this.handleProductionMenuKey(key);
         break;
      case 5:
         this.handlePlacementKey(key);
         break;
      case 6:
         this.handlePostTurnKey(key);
      }

   }

   /**
    * Phase values outside 0 to 6 draw nothing.
    */
   private final void drawState() {
      switch(this.island.phase) {
      case 0:
         this.drawSetupScreen();
         break;
      case 1:
         this.drawStatsScreen();
         break;
      case 2:
         this.drawBuildMenu();
         break;
      case 3:
         this.drawBuildPlacement();
         break;
      case 4:
         this.drawProductionMenu();
         break;
      case 5:
         this.drawPlacement();
         break;
      case 6:
         this.drawPostTurn();
      }

   }

   /**
    * In mode 2 back offers save and quit; otherwise keys only scroll the view.
    */
   private final void handleWaitingKey(int key) {
      if (this.island.mode == 2 && this.isBackKey(key)) {
         this.overlayState = 2;
      } else {
         this.scrollView(key);
      }
   }

   /**
    * The waiting screen shows the local player's own map, with the text chosen by mode.
    */
   private final void drawWaiting() {
      this.renderMap(this.island.localPlayer);
      this.drawShadowText(labelFont, this.island.mode == 0 ? "Waiting for CPU..." : "Waiting for player...", 16777215, 88, 74, Graphics.HCENTER | Graphics.TOP);
      if (this.island.mode == 2) {
         this.drawRightSoftKey("Cancel");
      }

   }

   private final void handleAttackKey(int key) {
      this.scrollView(key);
   }

   /**
    * Called from update and once from startAttack. The effect fires once elapsed, the time past
    * the delay in timing[9], reaches 0, and the turn moves on when elapsed reaches timing[12].
    * With the table's 1000 and 1000, a missile strikes 1 second after launch and screen 5 ends
    * after 2 seconds. With animations off both happen in the call from startAttack, so the screen
    * changes at once.
    */
   private final void updateAction() {
      int[] timing = unitTimings[this.actionKind];
      long elapsed;
      // The effect is applied once the delay in timing[9] has passed, or at once without animations
      if ((elapsed = this.gameTime() - this.actionStart - timing[9]) >= 0L && !this.actionFired || !App.animations) {
         switch(this.actionKind) {
         case 3:
            // The spy reveals on the opponent's map, the shield goes on the attacker's own map,
            // and every other kind strikes the opponent.
            this.island.reveal(this.actionPlayer ^ 1, this.actionCol, this.actionRow);
            this.stopPlayer(this.spySound);
            this.startPlayer(this.spySound);
            break;
         case 5:
            this.island.raiseShield(this.actionPlayer, this.actionCol, this.actionRow);
            this.stopPlayer(this.shieldSound);
            this.startPlayer(this.shieldSound);
            break;
         default:
            this.island.strike(this.actionPlayer ^ 1, this.actionCol, this.actionRow, this.actionKind);
            this.stopPlayer(this.explosionSound);
            this.startPlayer(this.explosionSound);
         }

         // The map changed, so the cached terrain with its crater marks must be redrawn.
         this.cachedFrame = -1;
         this.actionFired = true;
      }

      if (elapsed >= timing[12] || !App.animations) {
         this.advanceTurn();
      }

   }

   /**
    * '0' leaves help for screen 3 in the same phase.
    */
   private final void handleHelpKey(int key) {
      if (key == Canvas.KEY_NUM0) {
         this.setScreen(3);
      } else {
         this.scrollView(key);
      }
   }

   /**
    * Draws the attack. A player watching the other side act in modes 0 and 2 sees their own map;
    * otherwise the shield shows the attacker's map and other kinds the target's map with the
    * overlay. total is the time since launch and elapsed the time past the delay, negative while
    * the weapon is in flight.
    */
   private final void drawAttackAnimation() {
      int[] timing = unitTimings[this.actionKind];
      long total;
      long elapsed = (total = this.gameTime() - this.actionStart) - timing[9];
      if (this.island.mode != 1 && this.island.localPlayer != this.island.currentPlayer) {
         this.renderMap(this.island.localPlayer);
      } else if (this.actionKind != 5) {
         this.renderMapWithOverlay(this.actionPlayer ^ 1);
      } else {
         this.renderMap(this.actionPlayer);
      }

      int frame;
      // After impact, when timing[11] is set, each patterned cell plays six explosion frames of
      // 100 ms each.
      if (elapsed >= 0L && timing[11] != 0 && (frame = (int)(elapsed / 100L)) < 6) {
         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               if (Island.weaponPatterns[this.actionKind][dx + dy * 4]) {
                  int x = this.actionCol + dx;
                  int y = this.actionRow + dy;
                  this.drawFrameAt(this.explosionImage, this.toPixelOffset(x, y, 4, -4), frame, 13, 13);
               }
            }
         }
      }

      // The sprite is shown before impact, and after it as well when timing[10] is 0.
      if (elapsed <= 0L || timing[10] == 0) {
         // Weapon sprite position: linear motion plus a quadratic term scaled by timing[8]
         int[] position = this.toPixelOffset(this.actionCol, this.actionRow, timing[4], timing[5]);
         // Elapsed is negative before impact and the quadratic term is zero when total equals the
         // delay, so the sprite reaches the target offset exactly at impact. For row 2 (timing[7]
         // 25, timing[8] 100, delay 1000) at launch the y shift is -25 + (0 - 100000000) / 2000000
         // = -75 pixels.
         position[0] = (int)(position[0] + timing[6] * elapsed / 1000L);
         position[1] = (int)(position[1] + (timing[7] * elapsed / 1000L + (timing[8] * total * total - timing[8] * timing[9] * timing[9]) / 2000000L));
         this.drawImageRegionByRects(this.weaponImage, position, timing);
      }

   }

   /**
    * Drops the result image and moves to the map review.
    */
   private final void handleResultKey(int key) {
      if (this.isFireKey(key)) {
         this.resultImage = null;
         this.setScreen(10);
      }

   }

   /**
    * Only phases 2 and 4 redraw a map under the exit hint.
    */
   private final void drawHelp() {
      switch(this.island.phase) {
      case 2:
         this.renderMap(this.island.currentPlayer);
         break;
      case 4:
         this.renderMapWithOverlay(this.island.currentPlayer ^ 1);
      }

      this.drawShadowText(infoFont, "Press '0' to exit", 16777215, 88, 193, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Map review after the result: fire continues the campaign in mode 0 or returns to the menu
    * otherwise; back switches between the two players' maps.
    */
   private final void handleSwitchPlayerKey(int key) {
      if (this.isFireKey(key)) {
         if (this.island.mode == 0) {
            App.instance.continueCampaign();
         } else {
            App.instance.returnToMenu();
         }
      } else if (this.isBackKey(key)) {
         this.activePlayer ^= 1;
      } else {
         this.scrollView(key);
      }

   }

   /**
    * Victory text sits near the top and defeat text near the bottom, wrapped to 156 pixels and
    * stacked one font height apart.
    */
   private final void drawResult() {
      this.drawImage(this.resultImage, 0, 0);
      int top;
      String message;
      if (this.screen == 8) {
         top = 10;
         if (this.island.mode == 0) {
            message = "You've conquered an island!";
         } else {
            message = "Victory!";
         }
      } else {
         top = 178;
         message = "You are defeated!";
      }

      Vector lines = new Vector();
      this.wrapText(message, labelFont, 156, lines);

      for(int line = 0; line < lines.size(); ++line) {
         this.drawShadowText(labelFont, (String)lines.elementAt(line), 16777215, 88, top + line * labelFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }

      this.drawLeftSoftKey("Continue");
   }

   /**
    * Options input over four wrapping entries. Entries 0 and 1 toggle the global help and
    * animation switches at once; 2 and 3 ask for confirmation through overlays 3 (surrender) and 2
    * (save and quit). Back returns to screen 3.
    */
   private final void handleOptionsKey(int key) {
      if (this.isUpKey(key)) {
         if (this.menuIndex > 0) {
            --this.menuIndex;
         } else {
            this.menuIndex = 3;
         }

      } else if (this.isDownKey(key)) {
         if (this.menuIndex < 3) {
            ++this.menuIndex;
         } else {
            this.menuIndex = 0;
         }

      } else if (this.isFireKey(key)) {
         switch(this.menuIndex) {
         case 0:
            App.showHelp = !App.showHelp;
            break;
         case 1:
            App.animations = !App.animations;
            break;
         case 2:
            this.overlayState = 3;
            break;
         case 3:
            this.overlayState = 2;
         }

      } else {
         if (this.isBackKey(key)) {
            this.setScreen(3);
         }

      }
   }

   /**
    * Shows the selected player's map with that player's number.
    */
   private final void drawSwitchPlayer() {
      this.renderMap(this.activePlayer);
      this.drawShadowText(labelFont, new StringBuffer().append("Player: ").append(this.activePlayer + 1).toString(), 16777215, 88, 74, Graphics.HCENTER | Graphics.TOP);
      this.drawLeftSoftKey("Continue");
      this.drawRightSoftKey("Switch");
   }

   /**
    * Fire confirms: overlay 1 leaves without saving, 2 saves and leaves, and 3 surrenders, giving
    * the win to the opponent and showing the result screen. Back closes the dialog.
    */
   private final void handleOverlayKey(int key) {
      if (this.isFireKey(key)) {
         switch(this.overlayState) {
         case 1:
            this.frameCache = null;
            App.instance.returnToMenu();
            break;
         case 2:
            this.frameCache = null;
            this.finishMatch();
            App.instance.returnToMenu();
            break;
         case 3:
            this.passTurn(this.island.currentPlayer ^ 1);
            this.overlayState = 0;
         }

      } else if (this.isBackKey(key)) {
         this.overlayState = 0;
      }

   }

   /**
    * Options over the current phase's map, the selected entry in yellow.
    */
   private final void drawOptions() {
      switch(this.island.phase) {
      case 2:
         this.renderMap(this.island.currentPlayer);
         break;
      case 4:
         this.renderMapWithOverlay(this.island.currentPlayer ^ 1);
      }

      this.drawPanelDefault(10, 64, 156, 80);
      menuLabels[0] = new StringBuffer().append("Help: ").append(App.showHelp ? "On" : "Off").toString();
      menuLabels[1] = new StringBuffer().append("Animations: ").append(App.animations ? "On" : "Off").toString();

      for(int item = 0; item < 4; ++item) {
         this.drawText(menuFont, menuLabels[item], this.menuIndex == item ? 16776960 : 16777215, 88, 74 + item * 15, Graphics.HCENTER | Graphics.TOP);
      }

      // The two switch entries read "Change"; the two confirmation entries read "Select".
      if (this.menuIndex != 0 && this.menuIndex != 1) {
         this.drawLeftSoftKey("Select");
      } else {
         this.drawLeftSoftKey("Change");
      }

      this.drawRightSoftKey("Back");
   }

   /**
    * Per-tick logic: the CPU plays while the waiting screen is up in mode 0, the attack timing
    * runs on screen 5, and network messages are handled on every screen.
    */
   protected final void update() {
      switch(this.screen) {
      case 4:
         if (this.island.mode == 0) {
            this.autoPlay();
         }
         break;
      case 5:
         this.updateAction();
      }

      this.processNetwork();
   }

   /**
    * An open confirmation dialog takes every key.
    */
   protected final void handleKey(int key) {
      if (this.overlayState != 0) {
         this.handleOverlayKey(key);
      } else {
         switch(this.screen) {
         case 0:
         case 1:
            this.handleConnectingKey(key);
            break;
         case 2:
            this.handleConnectionErrorKey(key);
            break;
         case 3:
            this.handlePhaseKey(key);
            break;
         case 4:
            this.handleWaitingKey(key);
            break;
         case 5:
            this.handleAttackKey(key);
            break;
         case 6:
            this.handleOptionsKey(key);
            break;
         case 7:
            this.handleHelpKey(key);
            break;
         case 8:
         case 9:
            this.handleResultKey(key);
            break;
         case 10:
            this.handleSwitchPlayerKey(key);
         }

      }
   }

   /**
    * An open confirmation dialog replaces the screen's own drawing.
    */
   protected final void render() {
      if (this.overlayState != 0) {
         this.drawConfirm();
      } else {
         switch(this.screen) {
         case 0:
         case 1:
            this.drawLoadingBar();
            return;
         case 2:
            this.drawConnectionError();
            return;
         case 3:
            this.drawState();
            return;
         case 4:
            this.drawWaiting();
            return;
         case 5:
            this.drawAttackAnimation();
            return;
         case 6:
            this.drawOptions();
            return;
         case 7:
            this.drawHelp();
            return;
         case 8:
         case 9:
            this.drawResult();
            return;
         case 10:
            this.drawSwitchPlayer();
         }

      }
   }

   /**
    * The dialog's background is the own map in the build menu or while waiting, the opponent's map
    * in the production menu, and a cleared screen otherwise.
    */
   private final void drawConfirm() {
      if (this.island.phase != 2 && this.screen != 4) {
         if (this.island.phase == 4) {
            this.renderMapWithOverlay(this.island.currentPlayer ^ 1);
         } else {
            this.clearScreen();
         }
      } else {
         this.renderMap(this.island.currentPlayer);
      }

      this.drawDialogDefault(menuFont, 74, 166, "Are you sure?");
      this.drawLeftSoftKey("Yes");
      this.drawRightSoftKey("No");
   }

   /**
    * Picks the screen after a turn start or an attack: modes 0 and 2 show the phase screens only
    * when the local player is the current one and the waiting screen otherwise; mode 1 shows the
    * phase screens for both players.
    */
   private final void advanceTurn() {
      if (this.island.mode != 1) {
         if (this.island.localPlayer == this.island.currentPlayer) {
            this.setScreen(3);
         } else {
            this.setScreen(4);
         }
      } else {
         this.setScreen(3);
      }
   }

   /**
    * Before a result image loads, drops the battle-only images and the cache and closes the sound
    * players; the terrain, building, flame and digit images stay for the map review on screen 10.
    */
   private final void releaseImages() {
      this.menuIcon = null;
      this.explosionImage = null;
      this.weaponImage = null;
      this.menuBack = null;
      this.headsImage = null;
      this.frameCache = null;
      this.closePlayer(this.explosionSound);
      this.closePlayer(this.spySound);
      this.closePlayer(this.shieldSound);
   }

   private final void setScreen(int screen) {
      this.screen = screen;
      // Pausing is allowed on every screen except the two connecting ones.
      this.pausable = true;
      switch(this.screen) {
      case 0:
      case 1:
         this.pausable = false;
         break;
      case 6:
         this.menuIndex = 0;
         break;
      case 8:
         this.releaseImages();
         this.resultImage = this.loadImage("victory");
         break;
      case 9:
         this.releaseImages();
         this.resultImage = this.loadImage("defeat");
         break;
      case 10:
         this.activePlayer = 0;
      }

   }

   /**
    * Public entry for phase changes: in mode 2 it sends message type 1 with the phase, then
    * applies it locally. Received phases go straight to applyPhase, so they are not sent back.
    */
   public final void setPhase(int phase) {
      if (this.replayLog != null) {
         this.replayLog.beginMessage(1);
         this.replayLog.writeInt(phase);
         this.replayLog.send();
      }

      this.applyPhase(phase);
   }

   /**
    * Applies a phase without sending it. Phase 0 starts the next turn in Island, picks the screen,
    * resets both menus and the selection and recentres; phases 3 and 5 size the selection and
    * recentre when it no longer fits at the cursor; phase 6 ends the turn unless the opponent is
    * defeated, in which case the current player wins.
    */
   private final void applyPhase(int phase) {
      this.island.phase = phase;
      switch(this.island.phase) {
      case 0:
         this.island.startTurn();
         this.advanceTurn();
         this.buildIndex = 0;
         this.productionIndex = 0;
         this.selWidth = 1;
         this.selHeight = 1;
         this.centerView();
         break;
      case 3:
         this.selWidth = Island.buildingSpecs[this.buildIndex][0];
         this.selHeight = Island.buildingSpecs[this.buildIndex][1];
         if (!this.island.fits(this.cursorX, this.cursorY, this.selWidth, this.selHeight)) {
            this.centerView();
         }
         break;
      case 5:
         this.selWidth = 1;
         this.selHeight = 1;

         // The selection is the bounding box of the pattern's set cells: cells (0,0), (1,0) and
         // (0,1) give 2x2.
         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               if (Island.weaponPatterns[this.productionIndex][dx + dy * 4]) {
                  this.selWidth = Math.max(this.selWidth, dx + 1);
                  this.selHeight = Math.max(this.selHeight, dy + 1);
               }
            }
         }

         if (!this.island.fits(this.cursorX, this.cursorY, this.selWidth, this.selHeight)) {
            this.centerView();
         }
         break;
      case 6:
         if (this.island.isDefeated(this.island.currentPlayer ^ 1)) {
            this.passTurn(this.island.currentPlayer);
         } else {
            this.island.endTurn();
         }
      }

   }

   /**
    * Sends message type 2 with player, position and building type, then builds locally.
    */
   public final void buildAt(int player, int x, int y, int type) {
      if (this.replayLog != null) {
         this.replayLog.beginMessage(2);
         this.replayLog.writeInt(player);
         this.replayLog.writeInt(x);
         this.replayLog.writeInt(y);
         this.replayLog.writeInt(type);
         this.replayLog.send();
      }

      this.performBuild(player, x, y, type);
   }

   /**
    * A build changes cells drawn in the terrain layer, so the cache is invalidated.
    */
   private final void performBuild(int player, int x, int y, int type) {
      this.island.build(player, x, y, type);
      this.cachedFrame = -1;
   }

   /**
    * Sends message type 3 with player, position and weapon, then starts the attack locally.
    */
   public final void launchAttack(int player, int x, int y, int weapon) {
      if (this.replayLog != null) {
         this.replayLog.beginMessage(3);
         this.replayLog.writeInt(player);
         this.replayLog.writeInt(x);
         this.replayLog.writeInt(y);
         this.replayLog.writeInt(weapon);
         this.replayLog.send();
      }

      this.startAttack(player, x, y, weapon);
   }

   /**
    * Records the attack, switches to screen 5 and runs updateAction once, which completes
    * everything at once when animations are off.
    */
   private final void startAttack(int player, int x, int y, int weapon) {
      this.actionStart = this.gameTime();
      this.actionPlayer = player;
      this.actionCol = x;
      this.actionRow = y;
      this.actionKind = weapon;
      this.actionFired = false;
      this.setScreen(5);
      this.updateAction();
   }

   /**
    * Sends message type 4 with the winner, then shows the result.
    */
   private final void passTurn(int winner) {
      if (this.replayLog != null) {
         this.replayLog.beginMessage(4);
         this.replayLog.writeInt(winner);
         this.replayLog.send();
      }

      this.checkVictory(winner);
   }

   /**
    * Modes 0 and 2 show victory when the winner is this device's local player; mode 1 compares
    * with the current player. In mode 0 the campaign record also gets the win or loss.
    */
   private final void checkVictory(int winner) {
      switch(this.island.mode) {
      case 0:
      case 2:
         if (winner == this.island.localPlayer) {
            this.setScreen(8);
         } else {
            this.setScreen(9);
         }
         break;
      case 1:
         if (winner == this.island.currentPlayer) {
            this.setScreen(8);
         } else {
            this.setScreen(9);
         }
      }

      if (this.island.mode == 0) {
         if (winner == this.island.localPlayer) {
            GameState.recordVictory();
         } else {
            GameState.recordDefeat();
         }
      }

   }

   /**
    * CPU turn driver, one step per update while the waiting screen is up in mode 0: it skips
    * setup, builds until tryBuildAI finds nothing, attacks until tryAttackAI finds nothing, then
    * ends the turn and starts the next. An attack switches to screen 5, so the next step waits
    * until advanceTurn returns to screen 4.
    */
   public final void autoPlay() {
      switch(this.island.phase) {
      case 0:
         this.setPhase(2);
         break;
      case 1:
      default:
         break;
      case 2:
      case 3:
         if (!this.tryBuildAI()) {
            this.setPhase(4);
         }
         break;
      case 4:
      case 5:
         if (!this.tryAttackAI()) {
            this.setPhase(6);
         }
         break;
      case 6:
         this.setPhase(0);
      }

   }

   /**
    * Random permutation of 0..count-1: each value goes to a random slot, moving right with
    * wraparound past filled slots. A count of 0 yields an empty array without touching the random
    * source.
    */
   private int[] shuffledIndices(int count) {
      int[] result = new int[count];

      for(int i = 0; i < count; ++i) {
         result[i] = -1;
      }

      for(int value = 0; value < count; ++value) {
         int slot;
         for(slot = Math.abs(App.random.nextInt()) % count; result[slot] != -1; slot = (slot + 1) % count) {
         }

         result[slot] = value;
      }

      return result;
   }

   /**
    * CPU building for player 1. It walks the level's build order, letting each existing building
    * of a type cover one entry; the first uncovered entry is tried first, then the rest of the
    * order from there, each at every cell in shuffled order, and the first spot canBuild accepts
    * is built. For order {2, 3, 5, 4} with one type-2 building and no type 3, entry 0 is covered
    * and type 3 is tried first, then 5, 4 and 2. Returns false without build points or without a
    * valid spot.
    */
   private boolean tryBuildAI() {
      if (this.island.buildPoints[1] <= 0) {
         return false;
      } else {
         int[] columns = this.shuffledIndices(this.island.width);
         int[] rows = this.shuffledIndices(this.island.height);
         int[] order = aiBuildOrders[this.island.level];
         int step = 0;
         int[] existing = this.island.countBuildings(this.island.currentPlayer);

         // Skip the build-order entries already covered by existing buildings
         while(true) {
            int type = order[step];
            if (existing[type] == 0) {
               for(int offset = 0; offset < order.length; ++offset) {
                  int candidate = order[(step + offset) % order.length];

                  for(int i = 0; i < columns.length; ++i) {
                     for(int j = 0; j < rows.length; ++j) {
                        int x = this.island.minX + columns[i];
                        int y = this.island.minY + rows[j];
                        if (this.island.canBuild(1, x, y, candidate)) {
                           this.buildAt(1, x, y, candidate);
                           return true;
                        }
                     }
                  }
               }

               return false;
            }

            // Each pass lowers a positive count, so an uncovered entry is reached after at most as
            // many passes as there are counted buildings of the order's types.
            --existing[type];
            step = (step + 1) % order.length;
         }
      }
   }

   /**
    * Tries the six weapons from a random start and uses the first ready one: 0, 1, 2 and 4 are
    * aimed by aiPlace, 3 by aiPlaceSpy and 5 by aiPlaceShield.
    */
   private boolean tryAttackAI() {
      int start = Math.abs(App.random.nextInt()) % 6;

      for(int i = 0; i < 6; ++i) {
         int weapon = (start + i) % 6;
         if (this.island.isWeaponReady(1, weapon)) {
            switch(weapon) {
            case 0:
            case 1:
            case 2:
            case 4:
               this.aiPlace(weapon);
               return true;
            case 3:
               this.aiPlaceSpy();
               return true;
            case 5:
               this.aiPlaceShield();
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Neighbour bonus of 100 when the cell is revealed on player 0's map and holds a building that
    * is hit but not destroyed; scanned empty cells, unrevealed cells and cells off the island give
    * 0.
    */
   private int aiTargetNeighborScore(int x, int y) {
      if (!this.island.contains(x, y)) {
         return 0;
      } else {
         int cell;
         if (!Island.isRevealed(cell = this.island.getCell(0, x, y))) {
            return 0;
         } else if (Island.scanLevel(cell) > 0 && !Island.hasBuilding(cell)) {
            return 0;
         } else {
            return Island.hasBuilding(cell) && Island.isHit(cell) && !Island.isDestroyed(cell) ? 100 : 0;
         }
      }
   }

   /**
    * Score of one target cell on player 0's map: -1 off the island or unrevealed, 0 for hit cells
    * with no damage or with a building, 1000 for a scanned building and 0 for other scanned cells.
    * Any other cell scores 10 if undamaged plus aiTargetNeighborScore for its four orthogonal
    * neighbours, so an undamaged cell beside two hit standing buildings scores 210.
    */
   private int aiAttackScore(int x, int y) {
      if (!this.island.contains(x, y)) {
         return -1;
      } else {
         int cell;
         if (!Island.isRevealed(cell = this.island.getCell(0, x, y))) {
            return -1;
         } else if (Island.isHit(cell) && Island.damage(cell) == 0) {
            return 0;
         } else if (Island.isHit(cell) && Island.hasBuilding(cell)) {
            return 0;
         } else if (Island.scanLevel(cell) > 0) {
            return Island.hasBuilding(cell) ? 1000 : 0;
         } else {
            int score = 0;
            if (Island.damage(cell) == 0) {
               score = 10;
            }

            score += this.aiTargetNeighborScore(x - 1, y);
            score += this.aiTargetNeighborScore(x + 1, y);
            score += this.aiTargetNeighborScore(x, y - 1);
            score += this.aiTargetNeighborScore(x, y + 1);
            return score;
         }
      }
   }

   /**
    * Scores every origin, in shuffled order, by summing the pattern cells' scores and keeps the
    * first best, so ties fall to a random origin. A pattern has at most 16 cells scoring at least
    * -1 each, so the first origin always beats the starting -1000.
    */
   private void aiPlace(int weapon) {
      int[] columns = this.shuffledIndices(this.island.width);
      int[] rows = this.shuffledIndices(this.island.height);
      int bestX = this.island.minX;
      int bestY = this.island.minY;
      int bestScore = -1000;

      for(int i = 0; i < columns.length; ++i) {
         for(int j = 0; j < rows.length; ++j) {
            int x = this.island.minX + columns[i];
            int y = this.island.minY + rows[j];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (Island.weaponPatterns[weapon][dx + dy * 4]) {
                     score += this.aiAttackScore(x + dx, y + dy);
                  }
               }
            }

            // The strict comparison keeps the earlier origin on a tie.
            if (score > bestScore) {
               bestX = x;
               bestY = y;
               bestScore = score;
            }
         }
      }

      this.launchAttack(1, bestX, bestY, weapon);
   }

   /**
    * 1 when the neighbour lies inside the island bounds, is revealed on player 0's map, and holds
    * a hit building that is not destroyed.
    */
   private int aiSpyNeighborScore(int x, int y) {
      if (x >= this.island.minX && x < this.island.maxX && y >= this.island.minY && y < this.island.maxY) {
         int cell;
         if (!Island.isRevealed(cell = this.island.getCell(0, x, y))) {
            return 0;
         } else {
            return Island.hasBuilding(cell) && Island.isHit(cell) && !Island.isDestroyed(cell) ? 1 : 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Same shape as aiAttackScore with smaller weights, except that scanned cells score -1 so the
    * spy is steered off them: 1 for an undamaged cell plus 1 per neighbour with a hit, standing
    * building.
    */
   private int aiSpyScore(int x, int y) {
      if (!this.island.contains(x, y)) {
         return -1;
      } else {
         int cell;
         if (!Island.isRevealed(cell = this.island.getCell(0, x, y))) {
            return -1;
         } else if (Island.scanLevel(cell) > 0) {
            return -1;
         } else if (Island.isHit(cell) && Island.damage(cell) == 0) {
            return 0;
         } else if (Island.isHit(cell) && Island.hasBuilding(cell)) {
            return 0;
         } else {
            int score = 0;
            if (Island.damage(cell) == 0) {
               score = 1;
            }

            score += this.aiSpyNeighborScore(x - 1, y);
            score += this.aiSpyNeighborScore(x + 1, y);
            score += this.aiSpyNeighborScore(x, y - 1);
            score += this.aiSpyNeighborScore(x, y + 1);
            return score;
         }
      }
   }

   /**
    * Same search as aiPlace, using pattern 3 and aiSpyScore.
    */
   private void aiPlaceSpy() {
      int[] columns = this.shuffledIndices(this.island.width);
      int[] rows = this.shuffledIndices(this.island.height);
      int bestX = this.island.minX;
      int bestY = this.island.minY;
      int bestScore = -1000;

      for(int i = 0; i < columns.length; ++i) {
         for(int j = 0; j < rows.length; ++j) {
            int x = this.island.minX + columns[i];
            int y = this.island.minY + rows[j];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (Island.weaponPatterns[3][dx + dy * 4]) {
                     score += this.aiSpyScore(x + dx, y + dy);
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

      this.launchAttack(1, bestX, bestY, 3);
   }

   /**
    * Shield value of a cell on the CPU's own map (player 1): 20 for building type 2, 10 for other
    * types except type 1, 0 for type 1 and empty cells, and -1 off the island.
    */
   private int aiShieldScore(int x, int y) {
      if (!this.island.contains(x, y)) {
         return -1;
      } else {
         int cell;
         if (!Island.hasBuilding(cell = this.island.getCell(1, x, y))) {
            return 0;
         } else {
            int type;
            if ((type = Island.buildingType(cell)) == 2) {
               return 20;
            } else {
               return type == 1 ? 0 : 10;
            }
         }
      }
   }

   /**
    * Same search as aiPlace, using pattern 5 and aiShieldScore.
    */
   private void aiPlaceShield() {
      int[] columns = this.shuffledIndices(this.island.width);
      int[] rows = this.shuffledIndices(this.island.height);
      int bestX = this.island.minX;
      int bestY = this.island.minY;
      int bestScore = -1000;

      for(int i = 0; i < columns.length; ++i) {
         for(int j = 0; j < rows.length; ++j) {
            int x = this.island.minX + columns[i];
            int y = this.island.minY + rows[j];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (Island.weaponPatterns[5][dx + dy * 4]) {
                     score += this.aiShieldScore(x + dx, y + dy);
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

      this.launchAttack(1, bestX, bestY, 5);
   }

   /**
    * Handles the link once per update. The host, still on screen 0 when the log reports state 3,
    * picks its screen and sends the island as message 0. Messages are then read and applied
    * through the private methods, so nothing received is sent back, and build and attack messages
    * with out-of-range values are dropped. A log in state 4 or a message 5 from the peer leads to
    * the connection-failed screen.
    */
   private final void processNetwork() {
      if (this.replayLog != null) {
         if (this.screen == 0 && this.replayLog.getState() == 3) {
            this.advanceTurn();

            try {
               // An exception while writing the island is ignored, leaving the host on its chosen
               // screen.
               this.island.writeTo(this.replayLog.beginMessage(0));
               this.replayLog.send();
            } catch (Exception ignored) {
            }
         }

         if (this.screen != 5) {
            // An attack read below starts its animation, and later messages wait for its end.
            while(this.screen != 5 && this.replayLog.hasMessage()) {
               switch(this.replayLog.messageType()) {
               case 0:
                  try {
                     this.island = Island.readFrom(this.replayLog.openMessage());
                     this.replayLog.endMessage();
                  } catch (Exception e) {
                     // An island that can't be read ends the match as a failed connection.
                     this.replayLog.endMessage();
                     this.setScreen(2);
                     break;
                  }

                  // The joiner takes the other side of the received island, picks its screen, and
                  // reloads the tile sheets for the received tile sets.
                  this.island.localPlayer ^= 1;
                  this.advanceTurn();
                  this.loadTiles();
                  break;
               case 1:
                  this.replayLog.openMessage();
                  this.applyPhase(this.replayLog.readInt());
                  this.replayLog.endMessage();
                  break;
               case 2: {
                  this.replayLog.openMessage();
                  int buildPlayer = this.replayLog.readInt();
                  int buildX = this.replayLog.readInt();
                  int buildY = this.replayLog.readInt();
                  int buildType = this.replayLog.readInt();
                  this.replayLog.endMessage();
                  // The player, a building type below 6 and a footprint that fits are checked
                  // before performBuild.
                  if (buildPlayer >= 0 && buildPlayer < 2 && buildType >= 0 && buildType < buildingFrames.length && this.island.fits(buildX, buildY, Island.buildingSpecs[buildType][0], Island.buildingSpecs[buildType][1])) {
                     this.performBuild(buildPlayer, buildX, buildY, buildType);
                  }
                  break;
               }
               case 3: {
                  this.replayLog.openMessage();
                  int attackPlayer = this.replayLog.readInt();
                  int attackX = this.replayLog.readInt();
                  int attackY = this.replayLog.readInt();
                  int attackWeapon = this.replayLog.readInt();
                  this.replayLog.endMessage();
                  if (attackPlayer >= 0 && attackPlayer < 2 && attackWeapon >= 0 && attackWeapon < unitTimings.length && this.island.contains(attackX, attackY)) {
                     this.startAttack(attackPlayer, attackX, attackY, attackWeapon);
                  }
                  break;
               }
               case 4:
                  this.replayLog.openMessage();
                  this.checkVictory(this.replayLog.readInt());
                  this.replayLog.endMessage();
                  break;
               case 5:
                  this.replayLog.openMessage();
                  this.replayLog.endMessage();
                  this.setScreen(2);
               }
            }
         }

         if (this.replayLog.getState() == 4) {
            this.setScreen(2);
         }

      }
   }

   /**
    * Tells the peer with message 5 before closing, so its processNetwork shows the
    * connection-failed screen; with replayLog null, later actions are no longer sent.
    */
   private final void closeConnection() {
      if (this.replayLog != null) {
         this.replayLog.beginMessage(5);
         this.replayLog.send();
         this.replayLog.close();
         this.replayLog = null;
      }

   }

   static {
      menuLabels = new String[]{null, null, "Surrender", "Save and Quit"};
      buildingNames = new String[]{"Missile Silo", "Shield Generator", "Power Plant", "Air Field", "Laboratory", "Factory", "End Phase"};
      // The four font fields alias App's fonts, with infoFont and statsFont sharing one.
      labelFont = App.mainFont;
      menuFont = App.menuFont;
      infoFont = App.detailFont;
      statsFont = App.detailFont;
   }
}
