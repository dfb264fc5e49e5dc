/*
 * Draws and runs a two-player isometric battle. Each side places buildings on its own grid during
 * a build step, then aims weapons, shaped by a 4x4 mask, at the other side's grid. Play is against
 * the CPU (gameMode 0), on one device (gameMode 1) or over a NetSession (gameMode 2). Two values
 * steer it: phase picks the screen for update, handleKey and draw, while GameState.stage picks the
 * turn step shown in phase 3; a nonzero subState lays a yes/no dialog over either. Every turn
 * change goes through a send method that writes a message when a session exists and then calls the
 * matching apply method, and processNet feeds the peer's messages to those same apply methods.
 */
package com.norbetor.imi;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends GameCanvas {
   /**
    * Added to the system clock by currentTime. drawPlayerMap and drawMapView subtract the time
    * spent re-rendering the terrain from it, so timed animations resume where they were instead of
    * skipping ahead.
    */
   long timeOffset = 0L;
   /**
    * Settings menu texts. drawSettings rebuilds the first two slots on every draw from the current
    * help and animation switches; the last two are fixed.
    */
   private static final String[] menuLabels = new String[]{null, null, "Сдаться", "Сохр.и выйти"};
   private final boolean isOwner;
   /**
    * Current screen: 0 and 1 wait for the network peer, 2 is connection lost, 3 shows the turn
    * step from state.stage, 4 waits for the other side, 5 is the weapon animation, 6 settings, 7
    * pause, 8 victory, 9 defeat, 10 map review. It starts at 3, which loadResources replaces with
    * 0 or 1 in network games.
    */
   private int phase = 3;
   private int menuIndex = 0;
   /**
    * A nonzero value shows the yes/no dialog over any phase: 1 abandons a network wait, 2 saves
    * and leaves, 3 surrenders. handleConfirmQuitKey acts on it and resets it to 0 on cancel.
    */
   private int subState = 0;
   /**
    * Null unless gameMode is 2. Every send method checks it, so in the other modes actions are
    * only applied locally.
    */
   private NetSession session = null;
   /**
    * Camera origin in map cells. scrollByKey and clampCamera keep camX within 0..8 and camY within
    * 0..2, which keeps the 15x18-cell window inside the 23x20 grid that drawTerrain reads.
    */
   private int camX = 0;
   private int camY = 0;
   /**
    * Top-left cell of the selection box. moveCursor only accepts positions where a selWidth by
    * selHeight box passes fitsInside.
    */
   private int cursorX = 0;
   private int cursorY = 0;
   /**
    * Size of the selection in cells, set by applyPhase: 1x1 by default, the building's footprint
    * while placing (stage 3), and the bounding box of the weapon shape while aiming (stage 5).
    */
   private int selWidth = 1;
   private int selHeight = 1;
   private int buildingIndex = 0;
   private int weaponIndex = 0;
   /**
    * currentTime value at which applyAttack started the current animation; drawAction and
    * updateAction measure elapsed time from it.
    */
   private long actionStart;
   private int actionSide;
   private int actionX;
   private int actionY;
   private int actionKind;
   /**
    * Set once updateAction has applied the action's effect. This makes the effect run a single
    * time even though updateAction is called on every frame until the animation ends.
    */
   private boolean actionDone;
   private Image[] tileImages = new Image[2];
   private Image rectangleImage;
   private Image menuImage;
   private Image menuBackImage;
   private Image numbersImage;
   private Image headsImage;
   private Image endImage;
   /**
    * Which player's map phase 10 shows; setScreen(10) clears it to 0 and the cancel key toggles
    * it.
    */
   private int playerView = 0;
   private Object explosionFx;
   private Object spyFx;
   private Object shieldFx;
   private Image buildingsImage;
   /**
    * First frame in the buildings sheet for each building type. drawUnits adds one per footprint
    * cell in row order, so a building two cells wide and two deep whose entry is 7 uses frames 7,
    * 8, 9 and 10.
    */
   private static final int[] buildingFrameOffsets = new int[]{7, 6, 4, 8, 12, 0};
   public static final String[] buildingNames = new String[]{"Ракетная установка", "Генератор защиты", "Электростанция", "Аэродром", "Лаборатория", "Завод", "End Phase"};
   private Image flamesImage;
   private Image explosionsImage;
   private Image weaponsImage;
   /**
    * One animation row per weapon, indexed by actionKind. Entries 4 and 5 are the sprite's pixel
    * offset from the target cell, 6 and 7 its horizontal and vertical speed in pixels per second,
    * 8 a vertical acceleration term, 9 the milliseconds until impact. Entry 10 nonzero hides the
    * sprite after impact, 11 nonzero shows the explosion, and 12 is the milliseconds the screen
    * stays after impact. The whole row is also passed to drawSprite.
    */
   private static final int[][] unitStats = new int[][]{{33, 0, 11, 23, 6, -15, 0, 100, 0, 1000, 1, 1, 1000}, {0, 0, 30, 31, 22, 0, 96, 48, 0, 1000, 0, 1, 1000}, {34, 25, 10, 9, 6, -1, 100, 25, 100, 1000, 1, 1, 1000}, {46, 2, 23, 22, 1, -1, 96, 48, 0, 1000, 0, 0, 1000}, {33, 0, 11, 23, 6, 1, 0, 100, 0, 1000, 1, 1, 1000}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000}};
   public static final String[] weaponNames = new String[]{"Ракета", "Истребитель", "Артилерия", "Шпионский зонд", "Бомба", "Щит", "End Turn"};
   /**
    * CPU build orders, one row per state.layoutIndex; each entry is a building type index that
    * aiPlaceBuilding cycles through.
    */
   private static final int[][] buildLayouts = new int[][]{{2, 0, 0, 0, 4, 0, 0}, {2, 3, 5, 4}, {2, 0, 5, 3, 1, 4, 0}, {2, 3, 2, 0, 5, 1, 4}, {2, 2, 1, 3, 5, 1, 2, 4, 0}, {2, 2, 1, 0, 2, 3, 1, 4, 2, 5}, {3, 5, 2, 4, 0, 3, 2, 0, 0, 0, 0, 0, 0}};
   private static final Font bigFont = App.bigFont;
   private static final Font menuFont = App.menuFont;
   private static final Font smallFont = App.smallFont;
   private static final Font scoreFont = App.smallFont;
   /**
    * One player's terrain rendered at the current camera. cachedIndex names that player (-1 forces
    * a re-render), and cachedForPlayerMap records which of the two map views produced it.
    */
   private Image offscreen;
   private int cachedIndex;
   private boolean cachedForPlayerMap;
   private GameState state;

   public BattleCanvas(GameState state, boolean isOwner) {
      this.offscreen = null;
      this.cachedIndex = -1;
      this.cachedForPlayerMap = true;
      this.state = state;
      this.isOwner = isOwner;
   }

   protected final void loadResources() {
      this.loadTiles();
      this.rectangleImage = this.loadImage("rectangles");
      this.buildingsImage = this.loadImage("buildings");
      this.flamesImage = this.loadImage("flames");
      this.menuImage = this.loadImage("menu");
      this.numbersImage = this.loadImage("numbers");
      this.explosionsImage = this.loadImage("explosions");
      this.weaponsImage = this.loadImage("weapons");
      this.menuBackImage = this.loadImage("menuback");
      this.headsImage = this.loadImage("heads");
      this.explosionFx = this.loadMidi("explosion");
      this.spyFx = this.loadMidi("spy");
      this.shieldFx = this.loadMidi("shield");
      // In network mode the device with isOwner true starts the session and waits in phase 0; the
      // other joins and waits in phase 1. processNet moves both on once the peer answers.
      if(this.state.gameMode == 2) {
         this.session = new NetSession("1647F68A914047659E6F7FCCDFD258B5");
         if(this.isOwner) {
            this.setScreen(0);
            this.session.start();
         } else {
            this.setScreen(1);
            this.session.join();
         }
      }

      this.centerCamera();
   }

   /**
    * Sends the quit message and closes the session before closing the three sound players.
    */
   protected final void release() {
      this.closeSession();
      this.closePlayer(this.explosionFx);
      this.closePlayer(this.spyFx);
      this.closePlayer(this.shieldFx);
   }

   /**
    * Stops all three effect sounds; updateAction stops and replays each one before use.
    */
   protected final void onPause() {
      this.stopMusic(this.explosionFx);
      this.stopMusic(this.spyFx);
      this.stopMusic(this.shieldFx);
   }

   /**
    * Every timing in this class reads this clock rather than the system clock, so that timeOffset
    * can hold animations still during terrain re-renders.
    */
   private final long currentTime() {
      return System.currentTimeMillis() + this.timeOffset;
   }

   private final void loadTiles() {
      for(int i = 0; i < 2; ++i) {
         // Each side has its own tile sheet, chosen by state.tileSet. processNet calls this again
         // after receiving a new state, because the sheets may differ.
         this.tileImages[i] = this.loadImage(new StringBuffer().append("tiles").append(this.state.tileSet[i]).toString());
      }

   }

   // Map cell to screen pixels in the isometric view (12 px per step).
   private final int[] isoToScreen(int x, int y) {
      // Example: cell (5, 3) with the camera at (0, 0) gives x = (5 - 3) * 12 = 24 and y = 8 * 12
      // / 2 = 48. Each step in x moves the diamond 12 px right and 6 px down; each step in y moves
      // it 12 px left and 6 px down.
      return new int[]{(x - y - this.camX) * 12, (x + y) * 12 / 2 - this.camY * 12};
   }

   /**
    * Same as isoToScreen plus a pixel nudge, used to place sprites taller than a cell, such as
    * flames at (7, -9) and buildings at (0, -13).
    */
   private final int[] isoToScreenOffset(int x, int y, int dx, int dy) {
      int[] pos = this.isoToScreen(x, y);
      pos[0] += dx;
      pos[1] += dy;
      return pos;
   }

   /**
    * Lowest column worth visiting on a row. It trims cells left of and above the window but keeps
    * a margin, so partly visible diamonds are still drawn. With the camera at (0, 0) and row 4
    * this is max(minX, 2, -6).
    */
   private final int rowMinX(int row) {
      int limit = Math.max(this.state.minX, row + this.camX - 2);
      return Math.max(limit, 2 * this.camY - row - 2);
   }

   /**
    * Matching exclusive upper bound, trimming cells right of and below the window. With the camera
    * at (0, 0) and row 4 it is min(maxX, 19, 31).
    */
   private final int rowMaxX(int row) {
      int limit = Math.min(this.state.maxX, 14 + row + this.camX + 1);
      return Math.min(limit, 2 * (17 + this.camY) - row + 1);
   }

   /**
    * Narrows the view span further to the span GameState reports for this player's map on that
    * row, so the overlay loops skip cells outside it.
    */
   private final int clampMinX(int player, int row) {
      int viewMin = this.rowMinX(row);
      int mapMin = this.state.minXAt(player, row);
      return Math.max(viewMin, mapMin);
   }

   private final int clampMaxX(int player, int row) {
      int viewMax = this.rowMaxX(row);
      int mapMax = this.state.maxXAt(player, row);
      return Math.min(viewMax, mapMax);
   }

   private final void centerCamera() {
      // Starts from the centre of the map bounds and the origin camera, then lets clampCamera
      // scroll only as far as needed to show the cursor.
      this.cursorX = (this.state.minX + this.state.maxX) / 2;
      this.cursorY = (this.state.minY + this.state.maxY) / 2;
      this.camX = 0;
      this.camY = 0;
      // the cached terrain was drawn at the camera before this reset
      this.cachedIndex = -1;
      this.clampCamera();
   }

   /**
    * Scrolls the camera by the least amount needed to show the selection plus a two-cell margin,
    * as converted by visibleBounds. A null result leaves the camera as it was. Any change
    * invalidates the cached terrain.
    */
   private final void clampCamera() {
      int oldCamX = this.camX;
      int oldCamY = this.camY;
      int[] bounds;
      if((bounds = this.state.visibleBounds(this.cursorX - 2, this.cursorY - 2, this.selWidth + 4, this.selHeight + 4)) != null) {
         if(bounds[0] < this.camX) {
            this.camX = Math.max(0, bounds[0]);
         }

         if(bounds[1] < this.camY) {
            this.camY = Math.max(0, bounds[1]);
         }

         // The window is 15 cells wide and 18 tall. Example: a box whose right edge is 20 with
         // camX at 3 meets 20 >= 18, so camX becomes min(8, 20 - 15) = 5.
         if(bounds[0] + bounds[2] >= this.camX + 15) {
            this.camX = Math.min(8, bounds[0] + bounds[2] - 15);
         }

         if(bounds[1] + bounds[3] >= this.camY + 18) {
            this.camY = Math.min(2, bounds[1] + bounds[3] - 18);
         }
      }

      if(oldCamX != this.camX || oldCamY != this.camY) {
         this.cachedIndex = -1;
      }

   }

   /**
    * Moves the camera one cell per key within 0..8 and 0..2 without touching the cursor. It is
    * used on screens where the player only looks at the map.
    */
   private final void scrollByKey(int key) {
      if(isUp(key)) {
         if(this.camY > 0) {
            --this.camY;
            this.cachedIndex = -1;
         }
      } else if(isDown(key) && this.camY < 2) {
         ++this.camY;
         this.cachedIndex = -1;
      }

      if(isLeft(key)) {
         if(this.camX > 0) {
            --this.camX;
            this.cachedIndex = -1;
         }
      } else if(isRight(key) && this.camX < 8) {
         ++this.camX;
         this.cachedIndex = -1;
      }

   }

   /**
    * Proposes a one-cell step and keeps the old cursor when the selection would leave the map. It
    * then recentres the camera around wherever the cursor ends up.
    */
   private final void moveCursor(int key) {
      int x = this.cursorX;
      int y = this.cursorY;
      if(isUp(key)) {
         --y;
      } else if(isDown(key)) {
         ++y;
      }

      if(isLeft(key)) {
         --x;
      } else if(isRight(key)) {
         ++x;
      }

      if(this.state.fitsInside(x, y, this.selWidth, this.selHeight)) {
         this.cursorX = x;
         this.cursorY = y;
      }

      this.clampCamera();
   }

   /**
    * Paints the square terrain tiles of the 15x18 window from the player's tile sheet, then
    * overlays rectangle frames on building cells and on cells that carry units. The map views call
    * it only while drawing into the offscreen image.
    */
   private final void drawTerrain(int player) {
      Image tiles;
      int tilesPerRow = (tiles = this.tileImages[player]).getWidth() / 12;
      int screenY = 0;

      for(int row = this.camY; row < Math.min(this.camY + 18, 20); ++row) {
         int screenX = 0;

         for(int col = this.camX; col < Math.min(this.camX + 15, 23); ++col) {
            int tile = this.state.terrainAt(player, col, row);
            // Tile index to sheet position. With a 120 px wide sheet (10 tiles per row), tile 23
            // is row 2, column 3, so the sheet is drawn 36 px left and 24 px up under a 12x12
            // clip.
            int tileRow = tile / tilesPerRow;
            int tileCol = tile - tileRow * tilesPerRow;
            this.graphics.setClip(screenX, screenY, 12, 12);
            this.graphics.drawImage(tiles, screenX - tileCol * 12, screenY - tileRow * 12, Graphics.TOP | Graphics.LEFT);
            screenX += 12;
         }

         screenY += 12;
      }

      // Building cells that are not owned use a frame that depends on the side's tile set: tileSet
      // 1 gives frame 11, tileSet 2 gives 12.
      int frame = 11 + this.state.tileSet[player] - 1;

      // The overlay pass works in map coordinates, limited on each row to the visible span of this
      // player's map.
      for(int y = this.state.minY; y < this.state.maxY; ++y) {
         int maxX = this.clampMaxX(player, y);

         for(int x = this.clampMinX(player, y); x < maxX; ++x) {
            int cell;
            if(GameState.isBuilding(cell = this.state.tileAt(player, x, y))) {
               this.drawFrameAt(this.rectangleImage, this.isoToScreen(x, y), GameState.isOwned(cell)?10:frame, 24, 12);
            } else if(GameState.unitCount(cell) > 0) {
               this.drawFrameAt(this.rectangleImage, this.isoToScreen(x, y), 1, 24, 12);
            }
         }
      }

   }

   /**
    * Draws a flame sprite on each visible building cell whose tileKind is 4, advancing one frame
    * every 100 ms.
    */
   private final void drawAnimatedTiles(int player) {
      int tick = (int)(this.currentTime() / 100L);

      for(int y = this.state.minY; y < this.state.maxY; ++y) {
         int maxX = this.clampMaxX(player, y);

         for(int x = this.clampMinX(player, y); x < maxX; ++x) {
            int cell;
            if(GameState.isBuilding(cell = this.state.tileAt(player, x, y)) && GameState.tileKind(cell) == 4) {
               // The per-cell term staggers neighbouring flames: at tick 0, cell (1, 0) gives 5051
               // % 4 = 3. Math.abs is applied because the truncated tick and the sum can wrap to
               // negative values.
               int frame = Math.abs(tick + x * 5051 + y * 7919) % 4;
               this.drawFrameAt(this.flamesImage, this.isoToScreenOffset(x, y, 7, -9), frame, 10, 18);
            }
         }
      }

   }

   /**
    * Walks the player's list of building positions. Each unoccupied entry shows either a
    * unit-count badge or the building sprite over its footprint; afterwards each visible damaged
    * cell gets frame 14.
    */
   private final void drawUnits(int player) {
      Enumeration buildings = this.state.buildingLists[player].elements();

      while(buildings.hasMoreElements()) {
         int[] pos = (int[])buildings.nextElement();
         int cell;
         if(!GameState.isOccupied(cell = this.state.tileAt(player, pos[0], pos[1]))) {
            int count;
            // The badge is a filled box behind a digit from the numbers sheet, placed at (+9, +2)
            // inside the cell's diamond; occupied entries draw nothing here.
            if((count = GameState.unitCount(cell)) > 0) {
               int[] screen = this.isoToScreen(pos[0], pos[1]);
               int labelX = screen[0] + 12 - 3;
               int labelY = screen[1] + 6 - 4;
               this.fillRect(labelX - 1, labelY - 1, 9, 10, 0);
               this.drawFrame(this.numbersImage, labelX, labelY, count, 7, 8);
               continue;
            }

            int type = GameState.buildingType(cell);
            int[] info = GameState.buildingInfo[type];
            int frame = buildingFrameOffsets[type];

            // The frame advances for every footprint cell even when that cell is skipped, so each
            // cell keeps its own part of the sprite. Cells where isBuilding is true are not drawn
            // over.
            for(int dy = 0; dy < info[1]; ++dy) {
               for(int dx = 0; dx < info[0]; ++dx) {
                  if(!GameState.isBuilding(this.state.tileAt(player, pos[0] + dx, pos[1] + dy))) {
                     this.drawFrameAt(this.buildingsImage, this.isoToScreenOffset(pos[0] + dx, pos[1] + dy, 0, -13), frame, 24, 24);
                  }

                  ++frame;
               }
            }
         }
      }

      // Damage marks use the plain view bounds rather than the per-row map span, so they cover
      // every visible row between minY and maxY.
      for(int y = this.state.minY; y < this.state.maxY; ++y) {
         int maxX = this.rowMaxX(y);

         for(int x = this.rowMinX(y); x < maxX; ++x) {
            if(GameState.tileDamage(this.state.tileAt(player, x, y)) > 0) {
               this.drawFrameAt(this.rectangleImage, this.isoToScreen(x, y), 14, 24, 12);
            }
         }
      }

   }

   /**
    * Shows a player's own map. It reuses the offscreen terrain when it holds this player and came
    * from this view, otherwise re-renders it; flames and units are then drawn on top every frame.
    */
   private final void drawPlayerMap(int player) {
      if(this.offscreen == null || this.cachedIndex != player || !this.cachedForPlayerMap) {
         long start = this.currentTime();
         if(this.offscreen == null) {
            this.offscreen = Image.createImage(176, 208);
         }

         Graphics screenGraphics = this.graphics;
         this.graphics = this.offscreen.getGraphics();
         this.drawTerrain(player);
         this.graphics = screenGraphics;
         this.cachedIndex = player;
         this.cachedForPlayerMap = true;
         // Removes the render time from the clock so animations do not jump after a slow
         // re-render; a 120 ms render lowers timeOffset by 120.
         this.timeOffset -= this.currentTime() - start;
      }

      this.drawImage(this.offscreen, 0, 0);
      this.drawAnimatedTiles(player);
      this.drawUnits(player);
   }

   /**
    * Draws the layer over a target map in four passes over the visible cells whose tileLayer is 0.
    * Each pass uses a 24x12 frame of the rectangles sheet, and later passes paint over earlier
    * ones. App.revealAll skips it entirely.
    */
   private void drawFogLayers(int player) {
      if(App.revealAll) {
         return;
      }

      // Pass one: cells that fail isValidTile get frame 7 (168 / 24).
      for(int y = this.state.minY; y < this.state.maxY; ++y) {
         int maxX = this.rowMaxX(y);

         for(int x = this.rowMinX(y); x < maxX; ++x) {
            int cell;
            if(GameState.tileLayer(cell = this.state.tileAt(player, x, y)) == 0 && !GameState.isValidTile(cell)) {
               int screenX = (x - y - this.camX) * 12;
               int screenY = (x + y) * 12 / 2 - this.camY * 12;
               this.graphics.setClip(screenX, screenY, 24, 12);
               this.graphics.drawImage(this.rectangleImage, screenX - 168, screenY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // Pass two: valid, unoccupied cells other than owned buildings get frame 2 + tileKind, with
      // a minimum kind of 1 for building cells. Kind 2 gives frame 4, read from 96 px into the
      // sheet.
      for(int y = this.state.minY; y < this.state.maxY; ++y) {
         int maxX = this.rowMaxX(y);

         for(int x = this.rowMinX(y); x < maxX; ++x) {
            int cell;
            if(GameState.tileLayer(cell = this.state.tileAt(player, x, y)) == 0 && GameState.isValidTile(cell) && !GameState.isOccupied(cell) && (!GameState.isOwned(cell) || !GameState.isBuilding(cell))) {
               int kind = GameState.tileKind(cell);
               if(GameState.isBuilding(cell)) {
                  kind = Math.max(kind, 1);
               }

               int frame = 2 + kind;
               int screenX = (x - y - this.camX) * 12;
               int screenY = (x + y) * 12 / 2 - this.camY * 12;
               this.graphics.setClip(screenX, screenY, 24, 12);
               this.graphics.drawImage(this.rectangleImage, screenX - frame * 2 * 12, screenY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // Pass three: valid, unoccupied, owned building cells get frame 0.
      for(int y = this.state.minY; y < this.state.maxY; ++y) {
         int maxX = this.rowMaxX(y);

         for(int x = this.rowMinX(y); x < maxX; ++x) {
            int cell;
            if(GameState.tileLayer(cell = this.state.tileAt(player, x, y)) == 0 && GameState.isValidTile(cell) && !GameState.isOccupied(cell) && GameState.isOwned(cell) && GameState.isBuilding(cell)) {
               int screenX = (x - y - this.camX) * 12;
               int screenY = (x + y) * 12 / 2 - this.camY * 12;
               this.graphics.setClip(screenX, screenY, 24, 12);
               this.graphics.drawImage(this.rectangleImage, screenX - 0, screenY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // Pass four: valid occupied cells get frame 1.
      for(int y = this.state.minY; y < this.state.maxY; ++y) {
         int maxX = this.rowMaxX(y);

         for(int x = this.rowMinX(y); x < maxX; ++x) {
            int cell;
            if(GameState.tileLayer(cell = this.state.tileAt(player, x, y)) == 0 && GameState.isValidTile(cell) && GameState.isOccupied(cell)) {
               int screenX = (x - y - this.camX) * 12;
               int screenY = (x + y) * 12 / 2 - this.camY * 12;
               this.graphics.setClip(screenX, screenY, 24, 12);
               this.graphics.drawImage(this.rectangleImage, screenX - 24, screenY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   /**
    * Caches like drawPlayerMap but marks the cache as belonging to this view, so switching between
    * the two views re-renders once. It adds the drawFogLayers layer on top of the units.
    */
   private final void drawMapView(int player) {
      if(this.offscreen == null || this.cachedIndex != player || this.cachedForPlayerMap) {
         long start = this.currentTime();
         if(this.offscreen == null) {
            this.offscreen = Image.createImage(176, 208);
         }

         Graphics screenGraphics = this.graphics;
         this.graphics = this.offscreen.getGraphics();
         this.drawTerrain(player);
         this.graphics = screenGraphics;
         this.cachedIndex = player;
         this.cachedForPlayerMap = false;
         this.timeOffset -= this.currentTime() - start;
      }

      this.drawImage(this.offscreen, 0, 0);
      this.drawAnimatedTiles(player);
      this.drawUnits(player);
      this.drawFogLayers(player);
   }

   /**
    * Panel with the player's hit count and, for each of the six building types with a nonzero
    * destroyed count, its name and count; types with no count leave no gap.
    */
   private final void drawScoreboard(int player) {
      this.drawDefaultPanel(10, 15, 156, 178);
      int lineHeight = scoreFont.getHeight() + 1;
      this.drawText(scoreFont, "Попаданий", 16777215, 20, 25, Graphics.TOP | Graphics.LEFT);
      this.drawText(scoreFont, new StringBuffer().append("").append(this.state.hits[player]).toString(), 16777215, 151, 25, Graphics.TOP | Graphics.RIGHT);
      int textY = 25 + (lineHeight + 5);
      this.drawText(scoreFont, "Разрушеные здания", 16777215, 20, textY, Graphics.TOP | Graphics.LEFT);
      textY += lineHeight;

      for(int i = 0; i < 6; ++i) {
         if(this.state.destroyed[player][i] > 0) {
            this.drawText(scoreFont, buildingNames[i], 16777215, 20, textY, Graphics.TOP | Graphics.LEFT);
            this.drawText(scoreFont, new StringBuffer().append("").append(this.state.destroyed[player][i]).toString(), 16777215, 151, textY, Graphics.TOP | Graphics.RIGHT);
            textY += lineHeight;
         }
      }

   }

   /**
    * Shows the saving notice, passes a mode-dependent track name to GameState.playTrack, then
    * calls MapProgress.saveProgress. It runs on save-and-leave and after a lost connection.
    */
   private final void leaveBattle() {
      this.showSaving();
      if(this.state.gameMode == 0) {
         this.state.playTrack("imicgs3");
      } else {
         this.state.playTrack("imivgs3");
      }

      MapProgress.saveProgress("imicss3");
   }

   /**
    * Mode 1 starts with the cancel key and the other modes with confirm, matching the soft-key
    * side drawn by drawSetupScreen. A player with no hits goes straight to the build menu (stage
    * 2), otherwise to the summary (stage 1).
    */
   private final void handleSetupScreenKey(int key) {
      if(this.state.gameMode != 1) {
         if(isConfirm(key)) {
            this.sendPhase(this.state.hits[this.state.currentPlayer] == 0?2:1);
            return;
         }
      } else if(isCancel(key)) {
         this.sendPhase(this.state.hits[this.state.currentPlayer] == 0?2:1);
         return;
      }

      // With App.cheatKeys set, star ends the game with the current player as winner and pound
      // with the other player.
      if(App.cheatKeys) {
         if(key == KEY_STAR) {
            this.sendEnd(this.state.currentPlayer);
            return;
         }

         if(key == KEY_POUND) {
            this.sendEnd(this.state.currentPlayer ^ 1);
            return;
         }
      }

   }

   /**
    * Ten-cell meter for a score. On the setup screen the cell width is (126 - 11) / 10 = 11, and
    * cell i is lit when value exceeds 325 * i / 9; a value of 100 passes thresholds 0, 36 and 72,
    * lighting three cells.
    */
   private final void drawBar(int x, int y, int width, int height, int value, int color) {
      int cellWidth;
      this.fillRect(x, y, ((cellWidth = (width - 11) / 10) + 1) * 10, height, 8355711);

      for(int i = 0; i < 10; ++i) {
         this.fillRect(x + 1 + i * (cellWidth + 1), y + 1, cellWidth, height - 2, value > 325 * i / 9?color:16777215);
      }

   }

   /**
    * Setup screen for the player whose turn starts: a background chosen by player, the portrait,
    * round and player number, and both score bars.
    */
   private final void drawSetupScreen() {
      this.fillRect(0, 0, 176, 208, this.state.currentPlayer == 0?541443:8257537);
      this.drawPanel(15, 35, 146, 61, App.panelImage, 5, 16777215);
      this.drawFrame(this.headsImage, 20, 40, this.state.currentPlayer, 59, 51);
      this.drawText(bigFont, new StringBuffer().append("Раунд:").append(this.state.round).toString(), 0, 84, 50, Graphics.TOP | Graphics.LEFT);
      this.drawText(bigFont, new StringBuffer().append("Игрок:").append(this.state.currentPlayer + 1).toString(), 0, 84, 65, Graphics.TOP | Graphics.LEFT);
      this.drawDefaultPanel(15, 110, 146, 75);
      this.drawText(bigFont, "Игрок1", 16777215, 25, 120, Graphics.TOP | Graphics.LEFT);
      this.drawBar(25, 135, 126, 10, this.state.scores[0], '\uff00');
      this.drawText(bigFont, this.state.gameMode == 0?"CPU":"Игрок 2", 16777215, 25, 150, Graphics.TOP | Graphics.LEFT);
      this.drawBar(25, 165, 126, 10, this.state.scores[1], 16711680);
      if(this.state.gameMode != 1) {
         this.drawLeftLabel("Старт");
      } else {
         this.drawRightLabel("Старт");
      }

   }

   private final void handleSummaryKey(int key) {
      if(isConfirm(key)) {
         this.sendPhase(2);
      }

   }

   private final void drawSummary() {
      this.drawPlayerMap(this.state.currentPlayer);
      this.drawScoreboard(this.state.currentPlayer);
      this.drawLeftLabel("Дальше");
   }

   /**
    * Seven entries that wrap around: six building types plus, at index 6, the end of the build
    * step.
    */
   private final void handleBuildMenuKey(int key) {
      if(isUp(key)) {
         if(this.buildingIndex > 0) {
            --this.buildingIndex;
            return;
         }

         this.buildingIndex = 6;
         return;
      }

      if(isDown(key)) {
         if(this.buildingIndex < 6) {
            ++this.buildingIndex;
            return;
         }

         this.buildingIndex = 0;
         return;
      }

      // Index 6 ends building and opens the weapon menu. Any building type moves to placement,
      // where applyPhase sizes the selection to its footprint.
      if(isConfirm(key)) {
         if(this.buildingIndex == 6) {
            this.sendPhase(4);
            return;
         }

         this.sendPhase(3);
         return;
      }

      // Cancel opens settings and key 0 opens the pause screen. Both are phases, so state.stage
      // stays 2 and the menu returns unchanged.
      if(isCancel(key)) {
         this.setScreen(6);
         return;
      }

      if(key == KEY_NUM0) {
         this.setScreen(7);
      }

   }

   /**
    * Draws the player's own map with the building column. Each row shows the icon, how many can
    * still be placed (capped at 10) and a build progress line; the corner shows unitCounts.
    */
   private final void drawBuildMenu() {
      this.drawPlayerMap(this.state.currentPlayer);
      int[] unitsLeft = this.state.unitsLeft(this.state.currentPlayer);
      int[] buildsLeft = this.state.buildsLeft(this.state.currentPlayer);
      this.drawDefaultPanel(157, 0, 19, 20);
      // unitCounts is capped at 10, the highest digit frame this screen uses.
      this.drawFrame(this.numbersImage, 163, 6, Math.min(this.state.unitCounts[this.state.currentPlayer], 10), 7, 8);

      for(int i = 0; i <= 6; ++i) {
         int rowY = i * 19;
         this.drawFrame(this.menuBackImage, 0, rowY, i == this.buildingIndex?1:0, 38, 19);
         this.drawFrame(this.menuImage, 3, rowY, 2 * i, 15, 15);
         if(i < 6) {
            int count = Math.min(unitsLeft[i], 10);
            this.drawFrame(this.numbersImage, 23, rowY + 3, count, 7, 8);
            int total;
            int progress;
            // The progress line is (total - left) * 15 / total pixels long: with buildingInfo[2]
            // of 3 and buildsLeft of 1 it is 10 px, and nothing is drawn at zero.
            if((progress = ((total = GameState.buildingInfo[i][2]) - buildsLeft[i]) * 15 / total) > 0) {
               this.drawLine(3, rowY + 16, 3 + progress, rowY + 16, '\uff00');
            }
         }
      }

      // Help shows the selected building's name and its buildingInfo[2] value.
      if(App.showHelp && this.buildingIndex < 6) {
         int lineHeight = smallFont.getHeight() + 1;
         this.drawShadowText(smallFont, buildingNames[this.buildingIndex], 16777215, 88, 5, Graphics.TOP | Graphics.HCENTER);
         this.drawShadowText(smallFont, new StringBuffer().append("конструкция:").append(GameState.buildingInfo[this.buildingIndex][2]).toString(), 16777215, 88, 5 + 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
      }

      this.drawLeftLabel("Выбор");
      this.drawRightLabel("Меню");
   }

   /**
    * The cursor moves on every key. Confirm places only where canPlace agrees, and cancel returns
    * to the building menu.
    */
   private final void handlePlaceKey(int key) {
      this.moveCursor(key);
      if(isConfirm(key)) {
         if(this.state.canPlace(this.state.currentPlayer, this.cursorX, this.cursorY, this.buildingIndex)) {
            this.sendMove(this.state.currentPlayer, this.cursorX, this.cursorY, this.buildingIndex);
            // Checked after sendMove, so the count already reflects this placement. With units
            // left the menu returns; otherwise the build step ends and the weapon menu opens.
            if(this.state.unitCounts[this.state.currentPlayer] > 0) {
               this.sendPhase(2);
               return;
            }

            this.sendPhase(4);
            return;
         }
      } else if(isCancel(key)) {
         this.sendPhase(2);
         return;
      }

   }

   /**
    * Highlights every footprint cell with frame 8 when the building can be placed there and frame
    * 9 when it cannot.
    */
   private final void drawConfirmBuild() {
      this.drawPlayerMap(this.state.currentPlayer);
      int frame;
      if(this.state.canPlace(this.state.currentPlayer, this.cursorX, this.cursorY, this.buildingIndex)) {
         frame = 8;
      } else {
         frame = 9;
      }

      for(int x = this.cursorX; x < this.cursorX + GameState.buildingInfo[this.buildingIndex][0]; ++x) {
         for(int y = this.cursorY; y < this.cursorY + GameState.buildingInfo[this.buildingIndex][1]; ++y) {
            this.drawFrameAt(this.rectangleImage, this.isoToScreen(x, y), frame, 24, 12);
         }
      }

      this.drawLeftLabel("Построить");
      this.drawRightLabel("Отмена");
   }

   /**
    * The same wrap-around list for weapons; index 6 ends the turn (stage 6).
    */
   private final void handleWeaponMenuKey(int key) {
      if(isUp(key)) {
         if(this.weaponIndex > 0) {
            --this.weaponIndex;
            return;
         }

         this.weaponIndex = 6;
         return;
      }

      if(isDown(key)) {
         if(this.weaponIndex < 6) {
            ++this.weaponIndex;
            return;
         }

         this.weaponIndex = 0;
         return;
      }

      if(isConfirm(key)) {
         if(this.weaponIndex == 6) {
            this.sendPhase(6);
            return;
         }

         // A locked weapon ignores confirm unless App.allWeapons is set.
         if(App.allWeapons || this.state.isUnlocked(this.state.currentPlayer, this.weaponIndex)) {
            this.sendPhase(5);
            return;
         }
      } else {
         if(isCancel(key)) {
            this.setScreen(6);
            return;
         }

         if(key == KEY_NUM0) {
            this.setScreen(7);
         }
      }

   }

   /**
    * Draws the other player's map through drawMapView, with a weapon column showing each weapon's
    * placed count and a reload line of damage * 15 / unitInfo[1] pixels.
    */
   private final void drawWeaponMenu() {
      this.drawMapView(this.state.currentPlayer ^ 1);

      for(int i = 0; i <= 6; ++i) {
         int rowY = i * 19;
         this.drawFrame(this.menuBackImage, 138, rowY, i == this.weaponIndex?1:0, 38, 19);
         this.drawFrame(this.menuImage, 141, rowY, 2 * i + 1, 15, 15);
         if(i < 6) {
            int count = Math.min(this.state.placed[this.state.currentPlayer][i], 10);
            if(!this.state.isUnlocked(this.state.currentPlayer, i)) {
               // Locked weapons take their digit from frame 11 on, a second set in the numbers
               // sheet.
               count += 11;
            }

            this.drawFrame(this.numbersImage, 161, rowY + 3, count, 7, 8);
            int progress;
            // Damage 2 against a reload of 4 gives a 7 px line.
            if((progress = this.state.damage[this.state.currentPlayer][i] * 15 / GameState.unitInfo[i][1]) > 0) {
               this.drawLine(141, rowY + 16, 141 + progress, rowY + 16, '\uff00');
            }
         }
      }

      if(App.showHelp && this.weaponIndex < 6) {
         int lineHeight = smallFont.getHeight() + 1;
         this.drawShadowText(smallFont, weaponNames[this.weaponIndex], 16777215, 88, 5, Graphics.TOP | Graphics.HCENTER);
         int textY = 5 + 2 * lineHeight;
         this.drawShadowText(smallFont, new StringBuffer().append("Перезарядка:").append(GameState.unitInfo[this.weaponIndex][1]).toString(), 16777215, 88, textY, Graphics.TOP | Graphics.HCENTER);
         textY += lineHeight;
         this.drawShadowText(smallFont, "Строения:", 16777215, 88, textY, Graphics.TOP | Graphics.HCENTER);
         textY += lineHeight;
         int targets = GameState.unitInfo[this.weaponIndex][0];

         for(int i = 0; i < 6; ++i) {
            // Lists building names for the set bits of unitInfo[0]; type 2 is listed in every
            // case.
            if(i == 2 || (targets & 1 << i) != 0) {
               this.drawShadowText(smallFont, buildingNames[i], 16777215, 88, textY, Graphics.TOP | Graphics.HCENTER);
               textY += lineHeight;
            }
         }
      }

      this.drawLeftLabel("Выбор");
      this.drawRightLabel("Меню");
   }

   /**
    * Confirm fires at the cursor. sendAttack switches to phase 5 for the animation, and
    * sendPhase(4) then sets the stage so the weapon menu shows once the animation hands back to
    * phase 3.
    */
   private final void handleAimKey(int key) {
      this.moveCursor(key);
      if(isConfirm(key)) {
         this.sendAttack(this.state.currentPlayer, this.cursorX, this.cursorY, this.weaponIndex);
         this.sendPhase(4);
         return;
      }

      if(isCancel(key)) {
         this.sendPhase(4);
         return;
      }

   }

   /**
    * The shield (index 5) is aimed at the player's own map and every other weapon at the
    * opponent's. Cells of the 4x4 shape mask, indexed dx + dy * 4, get frame 8.
    */
   private final void drawAttackPreview() {
      if(this.weaponIndex == 5) {
         this.drawPlayerMap(this.state.currentPlayer);
      } else {
         this.drawMapView(this.state.currentPlayer ^ 1);
      }

      for(int dx = 0; dx < 4; ++dx) {
         for(int dy = 0; dy < 4; ++dy) {
            if(GameState.shapes[this.weaponIndex][dx + dy * 4]) {
               this.drawFrameAt(this.rectangleImage, this.isoToScreen(this.cursorX + dx, this.cursorY + dy), 8, 24, 12);
            }
         }
      }

      if(this.weaponIndex == 5) {
         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               if(GameState.shapes[this.weaponIndex][dx + dy * 4]) {
                  int cell;
                  // For the shield, cells that fail isBuilding, pass isOwned and have buildingType
                  // 1 are marked again with frame 9.
                  if(!GameState.isBuilding(cell = this.state.tileAt(this.state.currentPlayer, this.cursorX + dx, this.cursorY + dy)) && GameState.isOwned(cell) && GameState.buildingType(cell) == 1) {
                     this.drawFrameAt(this.rectangleImage, this.isoToScreen(this.cursorX + dx, this.cursorY + dy), 9, 24, 12);
                  }
               }
            }
         }
      }

      this.drawLeftLabel("Использовать");
      this.drawRightLabel("Отмена");
   }

   private final void handleNextTurnKey(int key) {
      if(isConfirm(key)) {
         this.sendPhase(0);
         return;
      }

   }

   /**
    * The turn-end screen shows the map and scoreboard of index currentPlayer ^ 1, read after
    * applyPhase(6) has already called nextPlayer.
    */
   private final void drawNextTurn() {
      this.drawMapView(this.state.currentPlayer ^ 1);
      this.drawScoreboard(this.state.currentPlayer ^ 1);
      this.drawLeftLabel("Дальше");
   }

   /**
    * Cancel asks whether to abandon the wait (subState 1), which returns to the menu without
    * saving.
    */
   private final void handleWaitKey(int key) {
      if(isCancel(key)) {
         this.subState = 1;
         return;
      }

   }

   /**
    * Connection status text with a bar that refills every two seconds: 1000 ms into the cycle it
    * is 1000 * 134 / 2000 = 67 px wide.
    */
   private final void drawWaiting() {
      this.clearScreen();
      this.drawDefaultPanel(10, 70, 156, 50);
      this.drawText(textFont, this.session.message, 16777215, 20, 80, Graphics.TOP | Graphics.LEFT);
      this.fillRect(20, 100, 136, 10, 16777215);
      this.fillRect(21, 101, (int)(this.currentTime() % 2000L * 134L) / 2000, 8, 8355711);
      this.drawRightLabel("Отмена");
   }

   /**
    * Drops the cached terrain, saves via leaveBattle and returns to the main menu.
    */
   private final void handleConnectionLostKey(int key) {
      if(isConfirm(key)) {
         this.offscreen = null;
         this.leaveBattle();
         App.instance.returnToMenu();
         return;
      }

   }

   private final void drawConnectionLost() {
      this.clearScreen();
      this.drawDefaultTitledPanel(textFont, 84, 136, "Соединение оборвано!");
      this.drawLeftLabel("Дальше");
   }

   /**
    * Routes phase 3 keys by turn step; stages 0 to 6 are setup, summary, building menu, placement,
    * weapon menu, aiming and turn end.
    */
   private final void handleStateKey(int key) {
      switch(this.state.stage) {
      case 0:
         this.handleSetupScreenKey(key);
         return;
      case 1:
         this.handleSummaryKey(key);
         return;
      case 2:
         this.handleBuildMenuKey(key);
         return;
      case 3:
         this.handlePlaceKey(key);
         return;
      case 4:
         this.handleWeaponMenuKey(key);
         return;
      case 5:
         this.handleAimKey(key);
         return;
      case 6:
         this.handleNextTurnKey(key);
      default:
      }
   }

   private final void drawStateScreen() {
      switch(this.state.stage) {
      case 0:
         this.drawSetupScreen();
         return;
      case 1:
         this.drawSummary();
         return;
      case 2:
         this.drawBuildMenu();
         return;
      case 3:
         this.drawConfirmBuild();
         return;
      case 4:
         this.drawWeaponMenu();
         return;
      case 5:
         this.drawAttackPreview();
         return;
      case 6:
         this.drawNextTurn();
      default:
      }
   }

   /**
    * In network games cancel asks to save and leave. Any other key only scrolls, since the other
    * side is acting.
    */
   private final void handleOpponentWaitKey(int key) {
      if(this.state.gameMode == 2 && isCancel(key)) {
         this.subState = 2;
         return;
      }

      this.scrollByKey(key);
   }

   /**
    * While waiting, shows the local player's own map with a message that depends on the mode.
    */
   private final void drawOpponentWait() {
      this.drawPlayerMap(this.state.localPlayer);
      this.drawShadowText(bigFont, this.state.gameMode == 0?"Ожидание...":"Ожидание игрока...", 16777215, 88, 74, Graphics.TOP | Graphics.HCENTER);
      if(this.state.gameMode == 2) {
         this.drawRightLabel("Отмена");
      }

   }

   private final void handleAnimKey(int key) {
      this.scrollByKey(key);
   }

   /**
    * Called every frame in phase 5. Once stats[9] ms have passed it applies the effect a single
    * time: kind 3 calls buildAt on the target side, kind 5 calls attackAt on the acting side, and
    * the other kinds call moveAt on the target side, each with its sound.
    */
   private final void updateAction() {
      int[] stats = unitStats[this.actionKind];
      long elapsed;
      // Parses as (past impact and not yet applied) or animations off. With animations off, the
      // effect and the exit below both run in the first call from applyAttack, so phase 5 is left
      // at once.
      if((elapsed = this.currentTime() - this.actionStart - stats[9]) >= 0L && !this.actionDone || !App.animations) {
         switch(this.actionKind) {
         case 3:
            this.state.buildAt(this.actionSide ^ 1, this.actionX, this.actionY);
            this.stopMusic(this.spyFx);
            this.playMusic(this.spyFx);
            break;
         case 5:
            this.state.attackAt(this.actionSide, this.actionX, this.actionY);
            this.stopMusic(this.shieldFx);
            this.playMusic(this.shieldFx);
            break;
         default:
            this.state.moveAt(this.actionSide ^ 1, this.actionX, this.actionY, this.actionKind);
            this.stopMusic(this.explosionFx);
            this.playMusic(this.explosionFx);
         }

         // The map changed, so the cached terrain must be re-rendered.
         this.cachedIndex = -1;
         this.actionDone = true;
      }

      // elapsed already excludes the impact delay. With stats[9] and stats[12] both 1000, the
      // impact lands at 1000 ms and the screen returns at 2000 ms.
      if(elapsed >= stats[12] || !App.animations) {
         this.goToMain();
      }

   }

   /**
    * Key 0 leaves pause for phase 3; other keys scroll the map.
    */
   private final void handlePauseKey(int key) {
      if(key == KEY_NUM0) {
         this.setScreen(3);
         return;
      }

      this.scrollByKey(key);
   }

   /**
    * Picks the map to show, draws explosion frames over the shape after impact, and draws the
    * projectile before impact.
    */
   private final void drawAction() {
      int[] stats = unitStats[this.actionKind];
      long elapsed = this.currentTime() - this.actionStart;
      long flight = elapsed - stats[9];
      // When the other side acts in CPU or network mode, the local player watches their own map.
      // Otherwise the view follows the target, or the actor's own map for the shield.
      if(this.state.gameMode != 1 && this.state.localPlayer != this.state.currentPlayer) {
         this.drawPlayerMap(this.state.localPlayer);
      } else if(this.actionKind != 5) {
         this.drawMapView(this.actionSide ^ 1);
      } else {
         this.drawPlayerMap(this.actionSide);
      }

      int frame;
      // The explosion plays six 100 ms frames once flight is non-negative, so it lasts 600 ms
      // after impact.
      if(flight >= 0L && stats[11] != 0 && (frame = (int)(flight / 100L)) < 6) {
         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               if(GameState.shapes[this.actionKind][dx + dy * 4]) {
                  int x = this.actionX + dx;
                  int y = this.actionY + dy;
                  this.drawFrameAt(this.explosionsImage, this.isoToScreenOffset(x, y, 4, -4), frame, 13, 13);
               }
            }
         }
      }

      // Projectile still in flight: linear motion plus a parabolic drop.
      if(flight <= 0L || stats[10] == 0) {
         // Row 2 has offset 6, -1, speeds 100 and 25, term 100 and delay 1000. At elapsed 0,
         // flight is -1000, so x moves -100 px and y moves -25 plus (0 - 100 * 1000 * 1000) /
         // 2000000 = -50. The sprite thus starts 100 px left and 75 px above its landing point and
         // reaches it at 1000 ms, where the curve term is 0.
         int[] pos = this.isoToScreenOffset(this.actionX, this.actionY, stats[4], stats[5]);
         pos[0] = (int)(pos[0] + stats[6] * flight / 1000L);
         pos[1] = (int)(pos[1] + (stats[7] * flight / 1000L + (stats[8] * elapsed * elapsed - (long)stats[8] * stats[9] * stats[9]) / 2000000L));
         this.drawSprite(this.weaponsImage, pos, stats);
      }
   }

   /**
    * Pause shows the own map in stage 2, the target map in stage 4 and nothing otherwise, under a
    * hint line.
    */
   private final void drawPause() {
      switch(this.state.stage) {
      case 2:
         this.drawPlayerMap(this.state.currentPlayer);
         break;
      case 4:
         this.drawMapView(this.state.currentPlayer ^ 1);
      }

      this.drawShadowText(smallFont, "Нажми 0 чтоб выйти", 16777215, 88, 193, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Frees the end picture and opens the map review.
    */
   private final void handleEndScreenKey(int key) {
      if(isConfirm(key)) {
         this.endImage = null;
         this.setScreen(10);
         return;
      }

   }

   /**
    * Victory text sits at the top and defeat text at the bottom, wrapped into lines no wider than
    * 156 px.
    */
   private final void drawEndScreen() {
      this.drawImage(this.endImage, 0, 0);
      int textY;
      String message;
      if(this.phase == 8) {
         textY = 10;
         if(this.state.gameMode == 0) {
            message = "You\'ve conquered an island!";
         } else {
            message = "Победа!";
         }
      } else {
         textY = 178;
         message = "Ты продул!!! Ха-Ха-Ха";
      }

      Vector lines = new Vector();
      this.wrapText(message, bigFont, 156, lines);

      for(int i = 0; i < lines.size(); ++i) {
         this.drawShadowText(bigFont, (String)lines.elementAt(i), 16777215, 88, textY + i * bigFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
      }

      this.drawLeftLabel("Дальше");
   }

   /**
    * Confirm leaves the battle to the campaign in mode 0 or to the main menu otherwise; cancel
    * switches the reviewed player.
    */
   private final void handlePlayerSwitchKey(int key) {
      if(isConfirm(key)) {
         if(this.state.gameMode == 0) {
            App.instance.returnToCampaign();
            return;
         }

         App.instance.returnToMenu();
         return;
      } else if(isCancel(key)) {
         this.playerView ^= 1;
         return;
      } else {
         this.scrollByKey(key);
      }
   }

   private final void drawPlayerSwitch() {
      this.drawPlayerMap(this.playerView);
      this.drawShadowText(bigFont, new StringBuffer().append("Игрок:").append(this.playerView + 1).toString(), 16777215, 88, 74, Graphics.TOP | Graphics.HCENTER);
      this.drawLeftLabel("Дальше");
      this.drawRightLabel("Просмотр");
   }

   /**
    * Four entries that wrap around. Confirm toggles help or animations in place, or opens the
    * surrender (subState 3) or save-and-leave (subState 2) dialog.
    */
   private final void handleSettingsKey(int key) {
      if(isUp(key)) {
         if(this.menuIndex > 0) {
            --this.menuIndex;
            return;
         }

         this.menuIndex = 3;
         return;
      }

      if(isDown(key)) {
         if(this.menuIndex < 3) {
            ++this.menuIndex;
            return;
         }

         this.menuIndex = 0;
         return;
      }

      if(isConfirm(key)) {
         switch(this.menuIndex) {
         case 0:
            App.showHelp = !App.showHelp;
            break;
         case 1:
            App.animations = !App.animations;
            break;
         case 2:
            this.subState = 3;
            break;
         case 3:
            this.subState = 2;
         }

         return;
      }

      if(isCancel(key)) {
         this.setScreen(3);
      }

   }

   /**
    * Yes acts on subState: 1 leaves to the menu without saving, 2 saves first, and 3 surrenders by
    * naming the other player winner. No returns to the screen underneath.
    */
   private final void handleConfirmQuitKey(int key) {
      if(isConfirm(key)) {
         switch(this.subState) {
         case 1:
            this.offscreen = null;
            App.instance.returnToMenu();
            return;
         case 2:
            this.offscreen = null;
            this.leaveBattle();
            App.instance.returnToMenu();
            return;
         case 3:
            this.sendEnd(this.state.currentPlayer ^ 1);
            this.subState = 0;
            return;
         default:
            return;
         }
      } else {
         if(isCancel(key)) {
            this.subState = 0;
            return;
         }

      }
   }

   private final void drawSettings() {
      switch(this.state.stage) {
      case 2:
         this.drawPlayerMap(this.state.currentPlayer);
         break;
      case 4:
         this.drawMapView(this.state.currentPlayer ^ 1);
      }

      this.drawDefaultPanel(10, 64, 156, 80);
      // Rebuilt on every draw so the first two entries always show the current switch values.
      menuLabels[0] = new StringBuffer().append("Помощ:").append(App.showHelp?"Вкл":"Выкл").toString();
      menuLabels[1] = new StringBuffer().append("Анимация:").append(App.animations?"Вкл":"Выкл").toString();

      for(int i = 0; i < 4; ++i) {
         this.drawText(menuFont, menuLabels[i], this.menuIndex == i?16776960:16777215, 88, 74 + i * 15, Graphics.TOP | Graphics.HCENTER);
      }

      // Entries 0 and 1 toggle in place, so their left label differs from the dialog entries.
      if(this.menuIndex != 0 && this.menuIndex != 1) {
         this.drawLeftLabel("Выбор");
      } else {
         this.drawLeftLabel("Изменить");
      }

      this.drawRightLabel("Отмена");
   }

   /**
    * Per-frame logic. The CPU plays only in mode 0 and only while phase 4 shows its turn; phase 5
    * advances the animation; network messages are processed on every frame.
    */
   protected final void update() {
      switch(this.phase) {
      case 4:
         if(this.state.gameMode == 0) {
            this.aiTurn();
         }
         break;
      case 5:
         this.updateAction();
      }

      this.processNet();
   }

   /**
    * The dialog takes every key while subState is set; otherwise keys go by phase.
    */
   protected final void handleKey(int key) {
      if(this.subState != 0) {
         this.handleConfirmQuitKey(key);
      } else {
         switch(this.phase) {
         case 0:
         case 1:
            this.handleWaitKey(key);
            return;
         case 2:
            this.handleConnectionLostKey(key);
            return;
         case 3:
            this.handleStateKey(key);
            return;
         case 4:
            this.handleOpponentWaitKey(key);
            return;
         case 5:
            this.handleAnimKey(key);
            return;
         case 6:
            this.handleSettingsKey(key);
            return;
         case 7:
            this.handlePauseKey(key);
            return;
         case 8:
         case 9:
            this.handleEndScreenKey(key);
            return;
         case 10:
            this.handlePlayerSwitchKey(key);
            return;
         default:
            return;
         }
      }
   }

   protected final void draw() {
      if(this.subState != 0) {
         this.drawConfirmQuit();
      } else {
         switch(this.phase) {
         case 0:
         case 1:
            this.drawWaiting();
            break;
         case 2:
            this.drawConnectionLost();
            break;
         case 3:
            this.drawStateScreen();
            break;
         case 4:
            this.drawOpponentWait();
            break;
         case 5:
            this.drawAction();
            break;
         case 6:
            this.drawSettings();
            break;
         case 7:
            this.drawPause();
            break;
         case 8:
         case 9:
            this.drawEndScreen();
            break;
         case 10:
            this.drawPlayerSwitch();
         }
      }

   }

   /**
    * The dialog is drawn over the map the player was looking at, or over a blank screen.
    */
   private final void drawConfirmQuit() {
      if(this.state.stage == 2 || this.phase == 4) {
         this.drawPlayerMap(this.state.currentPlayer);
      } else if(this.state.stage == 4) {
         this.drawMapView(this.state.currentPlayer ^ 1);
      } else {
         this.clearScreen();
      }

      this.drawDefaultTitledPanel(menuFont, 74, 166, "Вы уверены?");
      this.drawLeftLabel("Да");
      this.drawRightLabel("Нет");
   }

   /**
    * Returns to the turn screen after an action or a turn change. In modes 0 and 2 only the player
    * whose turn it is gets phase 3 and the other waits in phase 4; in mode 1 both turns are played
    * here, so it is always phase 3.
    */
   private final void goToMain() {
      if(this.state.gameMode != 1) {
         if(this.state.localPlayer == this.state.currentPlayer) {
            this.setScreen(3);
            return;
         }

         this.setScreen(4);
         return;
      }

      this.setScreen(3);
   }

   /**
    * Releases art used only during play before the end picture loads. Tiles, rectangles, flames,
    * buildings and numbers stay, because the phase 10 review still draws the map with them.
    */
   private final void releaseImages() {
      this.menuImage = null;
      this.explosionsImage = null;
      this.weaponsImage = null;
      this.menuBackImage = null;
      this.headsImage = null;
      this.offscreen = null;
      this.closePlayer(this.explosionFx);
      this.closePlayer(this.spyFx);
      this.closePlayer(this.shieldFx);
   }

   /**
    * Besides setting phase, enables pausing except on the network wait screens, resets the
    * settings cursor, loads the victory or defeat picture, and resets the reviewed player.
    */
   private final void setScreen(int screen) {
      this.phase = screen;
      this.pausable = true;
      switch(this.phase) {
      case 0:
      case 1:
         this.pausable = false;
         break;
      case 6:
         this.menuIndex = 0;
         break;
      case 8:
         this.releaseImages();
         this.endImage = this.loadImage("victory");
         break;
      case 9:
         this.releaseImages();
         this.endImage = this.loadImage("defeat");
         break;
      case 10:
         this.playerView = 0;
      }

   }

   /**
    * Sends message type 1 with the new stage to the peer, if any, then applies it here; the peer
    * applies it through processNet without resending.
    */
   public final void sendPhase(int stage) {
      if(this.session != null) {
         this.session.open(1);
         this.session.writeInt(stage);
         this.session.flush();
      }

      this.applyPhase(stage);
   }

   /**
    * Stage side effects: 0 starts a new turn and resets the selection and camera, 3 and 5 size the
    * selection, and 6 checks for a winner or passes the turn.
    */
   private final void applyPhase(int stage) {
      this.state.stage = stage;
      switch(this.state.stage) {
      case 0:
         this.state.resetTurn();
         this.goToMain();
         this.buildingIndex = 0;
         this.weaponIndex = 0;
         this.selWidth = 1;
         this.selHeight = 1;
         this.centerCamera();
         break;
      case 3:
         // A building needs a footprint-sized box; if that box no longer fits at the old cursor,
         // centerCamera moves the cursor to the map centre.
         this.selWidth = GameState.buildingInfo[this.buildingIndex][0];
         this.selHeight = GameState.buildingInfo[this.buildingIndex][1];
         if(!this.state.fitsInside(this.cursorX, this.cursorY, this.selWidth, this.selHeight)) {
            this.centerCamera();
         }
         break;
      case 5:
         this.selWidth = 1;
         this.selHeight = 1;

         // The selection becomes the bounding box of the shape's set cells; cells at (0, 0), (1,
         // 0) and (0, 2) give 2 by 3.
         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               if(GameState.shapes[this.weaponIndex][dx + dy * 4]) {
                  this.selWidth = Math.max(this.selWidth, dx + 1);
                  this.selHeight = Math.max(this.selHeight, dy + 1);
               }
            }
         }

         if(!this.state.fitsInside(this.cursorX, this.cursorY, this.selWidth, this.selHeight)) {
            this.centerCamera();
         }
         break;
      case 6:
         // If isGameOver holds for the opponent after this turn, the current player wins and the
         // turn does not pass.
         if(this.state.isGameOver(this.state.currentPlayer ^ 1)) {
            this.sendEnd(this.state.currentPlayer);
            break;
         }

         this.state.nextPlayer();
      }

   }

   /**
    * Message type 2 carries player, x, y and building type, in the order processNet reads them.
    */
   public final void sendMove(int player, int x, int y, int type) {
      if(this.session != null) {
         this.session.open(2);
         this.session.writeInt(player);
         this.session.writeInt(x);
         this.session.writeInt(y);
         this.session.writeInt(type);
         this.session.flush();
      }

      this.applyMove(player, x, y, type);
   }

   /**
    * Places the building and invalidates the cached terrain.
    */
   private final void applyMove(int player, int x, int y, int type) {
      this.state.moveUnit(player, x, y, type);
      this.cachedIndex = -1;
   }

   /**
    * Message type 3 carries side, x, y and weapon kind; the animation it starts runs on both
    * devices.
    */
   public final void sendAttack(int side, int x, int y, int kind) {
      if(this.session != null) {
         this.session.open(3);
         this.session.writeInt(side);
         this.session.writeInt(x);
         this.session.writeInt(y);
         this.session.writeInt(kind);
         this.session.flush();
      }

      this.applyAttack(side, x, y, kind);
   }

   /**
    * Records the action and enters phase 5. The immediate updateAction call applies the effect at
    * once when animations are off.
    */
   private final void applyAttack(int side, int x, int y, int kind) {
      this.actionStart = this.currentTime();
      this.actionSide = side;
      this.actionX = x;
      this.actionY = y;
      this.actionKind = kind;
      this.actionDone = false;
      this.setScreen(5);
      this.updateAction();
   }

   /**
    * Message type 4 carries the winner's index.
    */
   private final void sendEnd(int winner) {
      if(this.session != null) {
         this.session.open(4);
         this.session.writeInt(winner);
         this.session.flush();
      }

      this.applyEnd(winner);
   }

   /**
    * In CPU and network modes the result is judged from the local player, in mode 1 from the
    * player whose turn it is. In CPU mode, MapProgress is then told of a win (completeMove) or a
    * loss (clearSelection).
    */
   private final void applyEnd(int winner) {
      switch(this.state.gameMode) {
      case 0:
      case 2:
         if(winner == this.state.localPlayer) {
            this.setScreen(8);
         } else {
            this.setScreen(9);
         }
         break;
      case 1:
         if(winner == this.state.currentPlayer) {
            this.setScreen(8);
         } else {
            this.setScreen(9);
         }
      }

      if(this.state.gameMode == 0) {
         if(winner == this.state.localPlayer) {
            MapProgress.completeMove();
            return;
         }

         MapProgress.clearSelection();
      }

   }

   /**
    * Takes one CPU step per call. The build menu opens at once, one building is placed per call
    * until none can be, then one weapon per call until aiChooseAction finds none, and the turn
    * ends. Stage 1 is left as it is.
    */
   public final void aiTurn() {
      switch(this.state.stage) {
      case 0:
         this.sendPhase(2);
         return;
      case 1:
         return;
      // aiPlaceBuilding does not change the stage itself, so stages 2 and 3 are revisited until it
      // returns false.
      case 2:
      case 3:
         if(!this.aiPlaceBuilding()) {
            this.sendPhase(4);
            return;
         }
         break;
      case 4:
      case 5:
         if(!this.aiChooseAction()) {
            this.sendPhase(6);
            return;
         }
         break;
      case 6:
         this.sendPhase(0);
      }

   }

   // Random permutation of 0..size-1.
   private int[] shuffledOrder(int size) {
      // Fills 0..size-1 into random slots: each value draws a slot and probes forward to the next
      // free one. With size 3, drawing slot 1 for value 0 and slot 1 again for value 1 puts value
      // 1 in slot 2. A size of 0 returns an empty array.
      int[] order = new int[size];

      for(int i = 0; i < size; ++i) {
         order[i] = -1;
      }

      for(int i = 0; i < size; ++i) {
         int slot;
         for(slot = Math.abs(App.random.nextInt()) % size; order[slot] != -1; slot = (slot + 1) % size) {
            ;
         }

         order[slot] = i;
      }

      return order;
   }

   /**
    * The CPU plays as player 1 here and stops placing when its unitCounts entry reaches zero.
    */
   private boolean aiPlaceBuilding() {
      if(this.state.unitCounts[1] <= 0) {
         return false;
      } else {
         int[] xs = this.shuffledOrder(this.state.spanX);
         int[] ys = this.shuffledOrder(this.state.spanY);
         int[] layout = buildLayouts[this.state.layoutIndex];
         int pos = 0;
         int[] budget = this.state.budgetFor(this.state.currentPlayer);

         // Walk the layout, using up the budget, until a building type with none left is reached.
         int type;
         // With layout {2, 3, 5, 4}, budget 1 for type 2 and 0 for type 3, the walk spends type 2
         // and stops at position 1, so types 3, 5, 4 and 2 are then tried in that order.
         while(budget[type = layout[pos]] != 0) {
            --budget[type];
            pos = (pos + 1) % layout.length;
         }

         // From that point each type in the layout is tried in turn at every cell, in shuffled
         // order. The first placement canPlace accepts is sent and ends the call.
         for(int i = 0; i < layout.length; ++i) {
            type = layout[(pos + i) % layout.length];

            for(int xi = 0; xi < xs.length; ++xi) {
               for(int yi = 0; yi < ys.length; ++yi) {
                  int x = this.state.minX + xs[xi];
                  int y = this.state.minY + ys[yi];
                  if(this.state.canPlace(1, x, y, type)) {
                     this.sendMove(1, x, y, type);
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * Starts at a random weapon and takes the first one isUnlocked allows for player 1, handing it
    * to the chooser for that weapon; false ends the CPU's turn.
    */
   private boolean aiChooseAction() {
      int start = Math.abs(App.random.nextInt()) % 6;

      for(int i = 0; i < 6; ++i) {
         int weapon = (start + i) % 6;
         if(this.state.isUnlocked(1, weapon)) {
            switch(weapon) {
            case 0:
            case 1:
            case 2:
            case 4:
               this.aiPlaceUnit(weapon);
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
    * Neighbour bonus on player 0's map: 100 for an owned, unoccupied building cell, and 0 for
    * anything else or off the map.
    */
   private int scoreTile(int x, int y) {
      if(!this.state.inBounds(x, y)) {
         return 0;
      } else {
         int cell;
         if(!GameState.isValidTile(cell = this.state.tileAt(0, x, y))) {
            return 0;
         } else if(GameState.tileLayer(cell) > 0 && !GameState.isOwned(cell)) {
            return 0;
         } else {
            return GameState.isOwned(cell) && GameState.isBuilding(cell) && !GameState.isOccupied(cell)?100:0;
         }
      }
   }

   /**
    * Value of hitting one cell of player 0's map: -1 off the map or invalid, and 0 for building
    * cells with kind 0 or owned. Layered cells score 1000 when owned and 0 otherwise; any other
    * cell scores 10 for kind 0 plus 100 per qualifying neighbour.
    */
   private int scoreDefense(int x, int y) {
      if(!this.state.inBounds(x, y)) {
         return -1;
      } else {
         int cell;
         if(!GameState.isValidTile(cell = this.state.tileAt(0, x, y))) {
            return -1;
         } else if(GameState.isBuilding(cell) && GameState.tileKind(cell) == 0) {
            return 0;
         } else if(GameState.isBuilding(cell) && GameState.isOwned(cell)) {
            return 0;
         } else if(GameState.tileLayer(cell) > 0) {
            return GameState.isOwned(cell)?1000:0;
         } else {
            int score = 0;
            if(GameState.tileKind(cell) == 0) {
               score = 10;
            }

            return score + this.scoreTile(x - 1, y) + this.scoreTile(x + 1, y) + this.scoreTile(x, y - 1) + this.scoreTile(x, y + 1);
         }
      }
   }

   /**
    * Scores every top-left position by summing scoreDefense over the weapon's shape and fires at
    * the best. Each cell adds at least -1 and a mask has at most 16 cells, so the first candidate
    * always beats the starting -1000. Later ties keep the earlier, randomly ordered position.
    */
   private void aiPlaceUnit(int weapon) {
      int[] xs = this.shuffledOrder(this.state.spanX);
      int[] ys = this.shuffledOrder(this.state.spanY);
      int bestX = this.state.minX;
      int bestY = this.state.minY;
      int bestScore = -1000;

      for(int xi = 0; xi < xs.length; ++xi) {
         for(int yi = 0; yi < ys.length; ++yi) {
            int x = this.state.minX + xs[xi];
            int y = this.state.minY + ys[yi];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if(GameState.shapes[weapon][dx + dy * 4]) {
                     score += this.scoreDefense(x + dx, y + dy);
                  }
               }
            }

            if(score > bestScore) {
               bestX = x;
               bestY = y;
               bestScore = score;
            }
         }
      }

      this.sendAttack(1, bestX, bestY, weapon);
   }

   /**
    * 1 for an owned, unoccupied building cell inside player 0's map bounds, otherwise 0.
    */
   private int inRangeMark(int x, int y) {
      if(x >= this.state.minX && x < this.state.maxX && y >= this.state.minY && y < this.state.maxY) {
         int cell;
         return !GameState.isValidTile(cell = this.state.tileAt(0, x, y))?0:(GameState.isOwned(cell) && GameState.isBuilding(cell) && !GameState.isOccupied(cell)?1:0);
      } else {
         return 0;
      }
   }

   /**
    * Spy value on player 0's map: -1 off the map, invalid or layered, and 0 for building cells
    * with kind 0 or owned. Any other cell scores 1 for kind 0 plus one per neighbour that
    * inRangeMark counts, so at most 5.
    */
   private int scoreGuard(int x, int y) {
      if(!this.state.inBounds(x, y)) {
         return -1;
      } else {
         int cell;
         if(!GameState.isValidTile(cell = this.state.tileAt(0, x, y))) {
            return -1;
         } else if(GameState.tileLayer(cell) > 0) {
            return -1;
         } else if(GameState.isBuilding(cell) && GameState.tileKind(cell) == 0) {
            return 0;
         } else if(GameState.isBuilding(cell) && GameState.isOwned(cell)) {
            return 0;
         } else {
            int score = 0;
            if(GameState.tileKind(cell) == 0) {
               score = 1;
            }

            return score + this.inRangeMark(x - 1, y) + this.inRangeMark(x + 1, y) + this.inRangeMark(x, y - 1) + this.inRangeMark(x, y + 1);
         }
      }
   }

   /**
    * The same search as aiPlaceUnit, using shape 3 and scoreGuard.
    */
   private void aiPlaceSpy() {
      int[] xs = this.shuffledOrder(this.state.spanX);
      int[] ys = this.shuffledOrder(this.state.spanY);
      int bestX = this.state.minX;
      int bestY = this.state.minY;
      int bestScore = -1000;

      for(int xi = 0; xi < xs.length; ++xi) {
         for(int yi = 0; yi < ys.length; ++yi) {
            int x = this.state.minX + xs[xi];
            int y = this.state.minY + ys[yi];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if(GameState.shapes[3][dx + dy * 4]) {
                     score += this.scoreGuard(x + dx, y + dy);
                  }
               }
            }

            if(score > bestScore) {
               bestX = x;
               bestY = y;
               bestScore = score;
            }
         }
      }

      this.sendAttack(1, bestX, bestY, 3);
   }

   /**
    * Shield value on the CPU's own map (player 1): -1 off the map, 0 when not owned, 20 for
    * building type 2, 0 for type 1 and 10 for other types.
    */
   private int scoreSpy(int x, int y) {
      if(!this.state.inBounds(x, y)) {
         return -1;
      } else {
         int cell;
         if(!GameState.isOwned(cell = this.state.tileAt(1, x, y))) {
            return 0;
         } else {
            int type;
            if((type = GameState.buildingType(cell)) == 2) {
               return 20;
            } else {
               return type == 1?0:10;
            }
         }
      }
   }

   /**
    * The same search using shape 5 and scoreSpy, so the shield goes over the CPU's own map.
    */
   private void aiPlaceShield() {
      int[] xs = this.shuffledOrder(this.state.spanX);
      int[] ys = this.shuffledOrder(this.state.spanY);
      int bestX = this.state.minX;
      int bestY = this.state.minY;
      int bestScore = -1000;

      for(int xi = 0; xi < xs.length; ++xi) {
         for(int yi = 0; yi < ys.length; ++yi) {
            int x = this.state.minX + xs[xi];
            int y = this.state.minY + ys[yi];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if(GameState.shapes[5][dx + dy * 4]) {
                     score += this.scoreSpy(x + dx, y + dy);
                  }
               }
            }

            if(score > bestScore) {
               bestX = x;
               bestY = y;
               bestScore = score;
            }
         }
      }

      this.sendAttack(1, bestX, bestY, 5);
   }

   // Message types: 0 game state, 1 phase, 2 move, 3 attack, 4 game end, 5 quit.
   private final void processNet() {
      // Does nothing without a session. Otherwise it handles the host's start-up, then drains
      // queued messages, then checks the session status once more.
      if(this.session != null) {
         // While the host waits in phase 0 and peekType reports 3, it moves to its turn screen and
         // passes the stream from session.open(0) to state.applyState before flushing; an
         // exception there is ignored.
         if(this.phase == 0 && this.session.peekType() == 3) {
            this.goToMain();

            try {
               this.state.applyState(this.session.open(0));
               this.session.flush();
            } catch (Exception ignored) {
               ;
            }
         }

         if(this.phase != 5) {
            // an attack read below starts its animation, and later messages wait for its end
            while(this.phase != 5 && this.session.hasMessage()) {
               switch(this.session.readType()) {
               case 0:
                  try {
                     // The received state replaces this one; a read failure sends this device to
                     // the connection-lost screen.
                     this.state = GameState.restore(this.session.beginRead());
                     this.session.endRead();
                  } catch (Exception e) {
                     // a state that can't be read ends the match as a failed connection
                     this.session.endRead();
                     this.setScreen(2);
                     break;
                  }

                  // The state arrives with the sender's localPlayer, so it is flipped to this
                  // device's side. Tiles are then reloaded for the new tileSet.
                  this.state.localPlayer ^= 1;
                  this.goToMain();
                  this.loadTiles();
                  break;
               case 1:
                  this.session.beginRead();
                  this.applyPhase(this.session.readInt());
                  this.session.endRead();
                  break;
               case 2: {
                  this.session.beginRead();
                  int player = this.session.readInt();
                  int x = this.session.readInt();
                  int y = this.session.readInt();
                  int type = this.session.readInt();
                  // Fields are range-checked before use; a message that fails the check is read
                  // and dropped without effect.
                  if(isIndex(player, 2) && isIndex(type, GameState.buildingInfo.length) && this.state.inBounds(x, y)) {
                     this.applyMove(player, x, y, type);
                  }
                  this.session.endRead();
                  break;
               }
               case 3: {
                  this.session.beginRead();
                  int side = this.session.readInt();
                  int x = this.session.readInt();
                  int y = this.session.readInt();
                  int kind = this.session.readInt();
                  // kind must index both unitStats and the shape table, since drawAction and
                  // updateAction read both.
                  if(isIndex(side, 2) && isIndex(kind, unitStats.length) && isIndex(kind, GameState.shapes.length) && this.state.inBounds(x, y)) {
                     this.applyAttack(side, x, y, kind);
                  }
                  this.session.endRead();
                  break;
               }
               case 4:
                  this.session.beginRead();
                  this.applyEnd(this.session.readInt());
                  this.session.endRead();
                  break;
               case 5:
                  this.session.beginRead();
                  // A quit message from the peer ends the match on the connection-lost screen.
                  this.session.endRead();
                  this.setScreen(2);
               }
            }
         }

         // A peekType of 4 after the messages are drained also switches to the connection-lost
         // screen.
         if(this.session.peekType() == 4) {
            this.setScreen(2);
         }
      }

   }

   /**
    * True when value is a valid index for that length, as isIndex(1, 2) is but isIndex(2, 2) is
    * not.
    */
   private static boolean isIndex(int value, int length) {
      return value >= 0 && value < length;
   }

   /**
    * Tells the peer this side quits (message 5) before closing. Nulling the field makes later send
    * calls apply locally only.
    */
   private final void closeSession() {
      if(this.session != null) {
         this.session.open(5);
         this.session.flush();
         this.session.close();
         this.session = null;
      }

   }
}
