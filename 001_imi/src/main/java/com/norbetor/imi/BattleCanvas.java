/*
 * Runs one match of a two-player isometric island battle: each turn steps through the phases held
 * in game.phase (0 turn start, 1 own summary, 2 build menu, 3 placement, 4 weapon menu, 5
 * targeting, 6 enemy summary), while the state field picks the screen and subState overlays a
 * yes/no confirmation. handleKey and render dispatch on subState first, then state, then phase.
 * Every change to shared play (setPhase, build, fire, endGame) writes a message to the Bluetooth
 * session when one exists and then calls the matching apply method locally. processNetwork, run
 * from tick, feeds the peer's messages into the same apply methods. In mode 0, tick drives player
 * 1 through computerTurn, and terrain is drawn once into an offscreen image that is reused until
 * cachedPlayer is reset to -1.
 */
package com.norbetor.imi;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key input, periodic updates and drawing all run through the three hooks tick, handleKey and
 * render. They share the game model, the cursor and scroll fields and the terrain cache, so any
 * method that moves the view or changes cells must reset cachedPlayer.
 */
public final class BattleCanvas extends AppCanvas {
   /**
    * The first two entries are null here and are rewritten by drawOptions on every frame, so the
    * help and animation toggles always show their current setting.
    */
   private static final String[] actionLabels = new String[] {null, null, "投降", "保存并且退出"};
   private final boolean isHost;
   /**
    * Screen selector: 0 hosting and 1 joining a connection, 2 connection failed, 3 turn phases, 4
    * waiting for the other side, 5 attack animation, 6 options, 7 map view, 8 victory, 9 defeat,
    * 10 player view. It starts at 3 unless init moves it to 0 or 1.
    */
   private int state = 3;
   private int selectedItem = 0;
   /**
    * Pending confirmation, where 0 means none. 1 leaves without saving, 2 saves and quits, and 3
    * surrenders; handleConfirmKey acts on it.
    */
   private int subState = 0;
   /**
    * Only set in mode 2. While it is null, every send is skipped and the actions run purely
    * locally.
    */
   private BluetoothConnection session = null;
   private int scrollX = 0;
   private int scrollY = 0;
   private int cursorX = 0;
   private int cursorY = 0;
   /**
    * Size in cells of the rectangle the cursor must keep on the map: 1x1 for menus, the building
    * footprint while placing, and the weapon area's bounding box while targeting.
    */
   private int selWidth = 1;
   private int selHeight = 1;
   private int menuIndex = 0;
   private int useIndex = 0;
   /**
    * The shot being animated. applyFire sets all six fields, and updateAttack and drawAttack read
    * them until play resumes.
    */
   private long actionStart;
   private int actionPlayer;
   private int actionX;
   private int actionY;
   private int actionType;
   /**
    * Makes sure the shot's effect on the map is applied once, even though updateAttack runs on
    * every tick of the animation.
    */
   private boolean actionDone;
   private Image[] tileImages = new Image[2];
   private static final int[] bgColors = new int[]{16721, 1729391, 1729391};
   private static final int mapOffsetX;
   private static final int mapOffsetY;
   private Image rectanglesImage;
   private Image menuImage;
   private Image menuBackImage;
   private Image numbersImage;
   private Image headsImage;
   private Image resultImage;
   private int currentPlayer = 0;
   private Object explosionEffect;
   private Object spyEffect;
   private Object shieldEffect;
   private Image buildingsImage;
   /**
    * First frame of each building type in the buildings sheet. A footprint uses consecutive frames
    * from here, one per cell in row-major order.
    */
   private static final int[] buildingFrames = new int[]{7, 6, 4, 8, 12, 0};
   public static final String[] buildingNames = new String[]{"导弹塔", "防护发电场", "发电场", "飞机场", "实验室", "兵工厂", "End Phase"};
   private Image flamesImage;
   private Image explosionsImage;
   private Image weaponsImage;
   /**
    * Animation row for each weapon, indexed by weapon number. This code reads columns 4 and 5 as
    * the sprite offset, 6 and 7 as velocity in pixels per second, 8 as the gravity term, 9 as the
    * impact time and 12 as the end time in milliseconds, and 10 and 11 as flags for hiding the
    * projectile after impact and for showing explosions.
    */
   private static final int[][] unitStats = new int[][]{{33, 0, 11, 23, 6, -15, 0, 100, 0, 1000, 1, 1, 1000}, {0, 0, 30, 31, 22, 0, 96, 48, 0, 1000, 0, 1, 1000}, {34, 25, 10, 9, 6, -1, 100, 25, 100, 1000, 1, 1, 1000}, {46, 2, 23, 22, 1, -1, 96, 48, 0, 1000, 0, 0, 1000}, {33, 0, 11, 23, 6, 1, 0, 100, 0, 1000, 1, 1, 1000}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000}};
   public static final String[] unitNames = new String[]{"导弹", "空袭", "火炮", "间谍卫星", "核武器", "防御发电机", "End Turn"};
   /**
    * Build preference list for the computer, one row per game.level. Entries are building types
    * and may repeat, so a level can ask for a second building of a type.
    */
   private static final int[][] buildOrders = new int[][]{{2, 0, 0, 0, 4, 0, 0}, {2, 3, 5, 4}, {2, 0, 5, 3, 1, 4, 0}, {2, 3, 2, 0, 5, 1, 4}, {2, 2, 1, 3, 5, 1, 2, 4, 0}, {2, 2, 1, 0, 2, 3, 1, 4, 2, 5}, {3, 5, 2, 4, 0, 3, 2, 0, 0, 0, 0, 0, 0}};
   private static final Font normalFont;
   private static final Font titleFont;
   private static final Font menuFont;
   private static final Font infoFont;
   /**
    * Offscreen copy of the terrain layer, shared by drawOwnMap and drawEnemyMap. It is discarded
    * when leaving the match and when loading a result image.
    */
   private Image frameBuffer = null;
   /**
    * Player whose terrain is in frameBuffer. The value -1 forces a rebuild on the next draw.
    */
   private int cachedPlayer = -1;
   private boolean ownMapCached = true;
   private CellMap game;
   /**
    * Adjusted so that time spent rebuilding the terrain cache is not counted as animation time.
    */
   long pauseOffset = 0L;

   /**
    * Every timed value here reads this clock: flame frames, the connection progress bar and shot
    * timing.
    */
   private final long currentTime() {
      return System.currentTimeMillis() + this.pauseOffset;
   }

   /**
    * One tile sheet per player, chosen by that player's tile set number. This must run again
    * whenever game is replaced, as processNetwork does after receiving a map.
    */
   private final void loadTiles() {
      for(int i = 0; i < this.tileImages.length; ++i) {
         this.tileImages[i] = loadImage(new StringBuffer().append("tiles").append(this.game.tileSets[i]).toString());
      }

   }

   // isometric projection of a map cell to screen coordinates
   private final int[] cellToScreen(int cellX, int cellY) {
      // Each step in x moves 12 px right and 6 px down; each step in y moves 12 px left and 6 px
      // down. With zero scroll, cell (5,3) lands at x (5-3)*12+0 = 24 and y 8*12/2+40 = 88.
      return new int[]{(cellX - cellY - this.scrollX) * 12 + mapOffsetX, (cellX + cellY) * 12 / 2 - this.scrollY * 12 + mapOffsetY};
   }

   private final int[] cellToScreenOffset(int cellX, int cellY, int offX, int offY) {
      int[] pos = this.cellToScreen(cellX, cellY);
      pos[0] += offX;
      pos[1] += offY;
      return pos;
   }

   /**
    * Lowest column worth drawing in a row. It inverts cellToScreen against the left edge and the
    * top edge of the screen with about two cells of margin, then keeps the larger of those and the
    * map's minX. The parameter is reused to hold the result.
    */
   private final int visibleMinX(int row) {
      int minX = this.game.minX;
      int fromScroll = Math.max(minX, row + this.scrollX - 2 - mapOffsetX / 12);
      row = Math.max(fromScroll, 2 * this.scrollY - row - 2 - 2 * mapOffsetY / 12);
      return row;
   }

   /**
    * Mirror of visibleMinX for the right and bottom edges: the column limit is exclusive, taken
    * from the smaller of the map's maxX and the two screen-edge bounds.
    */
   private final int visibleMaxX(int row) {
      int maxX = this.game.maxX;
      int fromScroll = Math.min(maxX, row + this.scrollX + 21 - mapOffsetX / 12);
      row = Math.min(fromScroll, 2 * (26 + this.scrollY) - row + 1 - 2 * mapOffsetY / 12);
      return row;
   }

   /**
    * Narrows the on-screen range to the cells the game model reports for this player's row, so
    * overlay loops touch only that player's part of the map.
    */
   private final int visibleRowStart(int player, int row) {
      return Math.max(this.visibleMinX(row), this.game.rowStart(player, row));
   }

   private final int visibleRowEnd(int player, int row) {
      return Math.min(this.visibleMaxX(row), this.game.rowEnd(player, row));
   }

   /**
    * Scroll is reset to zero before scrolling to the centred cursor, so the result does not depend
    * on the previous view. The terrain cache was drawn at the previous scroll, so it is dropped.
    */
   private final void centerCursor() {
      // Integer midpoint of the map bounds: with minX 2 and maxX 12 the cursor starts at column 7.
      this.cursorX = (this.game.minX + this.game.maxX) / 2;
      this.cursorY = (this.game.minY + this.game.maxY) / 2;
      this.scrollX = 0;
      this.scrollY = 0;
      this.cachedPlayer = -1;
      this.scrollToCursor();
   }

   /**
    * Scrolls just enough to show the selection plus two cells of padding on every side.
    * screenBounds gives the padded area as x, y, width and height in scroll units, or null, in
    * which case nothing moves. The view spans 20 columns and 27 rows, the same counts drawTerrain
    * loops over.
    */
   private final void scrollToCursor() {
      int oldX = this.scrollX;
      int oldY = this.scrollY;
      int[] rect = this.game.screenBounds(this.cursorX - 2, this.cursorY - 2, this.selWidth + 4, this.selHeight + 4);
      if (rect != null) {
         if (rect[0] < this.scrollX) {
            this.scrollX = Math.max(0, rect[0]);
         }

         if (rect[1] < this.scrollY) {
            this.scrollY = Math.max(0, rect[1]);
         }

         if (rect[0] + rect[2] >= this.scrollX + 20) {
            this.scrollX = Math.min(3, rect[0] + rect[2] - 20);
         }

         if (rect[1] + rect[3] >= this.scrollY + 27) {
            this.scrollY = Math.min(-7, rect[1] + rect[3] - 27);
         }
      }

      // The cache holds terrain drawn at the old scroll, so any change must invalidate it.
      if (oldX != this.scrollX || oldY != this.scrollY) {
         this.cachedPlayer = -1;
      }

   }

   /**
    * The vertical and horizontal checks are independent, so one key can move the view on both axes
    * if it matches both. Every actual move drops the terrain cache.
    */
   private final void scrollByKey(int key) {
      if (this.isUpKey(key)) {
         if (this.scrollY > 0) {
            --this.scrollY;
            this.cachedPlayer = -1;
         }
      } else if (this.isDownKey(key) && this.scrollY < -7) {
         ++this.scrollY;
         this.cachedPlayer = -1;
      }

      if (this.isLeftKey(key)) {
         if (this.scrollX > 0) {
            --this.scrollX;
            this.cachedPlayer = -1;
         }
      } else if (this.isRightKey(key) && this.scrollX < 3) {
         ++this.scrollX;
         this.cachedPlayer = -1;
      }

   }

   /**
    * Builds the candidate position first and adopts it only if the whole selWidth x selHeight
    * rectangle still fits on the map, so a blocked move leaves the cursor where it was. Scrolling
    * follows in either case.
    */
   private final void moveCursorByKey(int key) {
      int u = this.cursorX;
      int v = this.cursorY;
      if (this.isUpKey(key)) {
         --v;
      } else if (this.isDownKey(key)) {
         ++v;
      }

      if (this.isLeftKey(key)) {
         --u;
      } else if (this.isRightKey(key)) {
         ++u;
      }

      if (this.game.fits(u, v, this.selWidth, this.selHeight)) {
         this.cursorX = u;
         this.cursorY = v;
      }

      this.scrollToCursor();
   }

   /**
    * Draws the static part of a player's map into whatever graphics is current; drawOwnMap and
    * drawEnemyMap point it at frameBuffer. First comes a 12 px tile grid, then per-cell markers
    * for hits and hint counts.
    */
   private final void drawTerrain(int player) {
      // The screen is cleared only when the map is inset; with the offsets fixed in the static
      // block, mapOffsetY is 40, so this always fills. bgColors is indexed by the player's tile
      // set number minus one.
      if (mapOffsetX > 0 || mapOffsetY > 0) {
         this.fillRect(0, 0, 240, 320, bgColors[this.game.tileSets[player] - 1]);
      }

      Image tiles = this.tileImages[player];
      int tilesPerRow = tiles.getWidth() / 12;
      int y = mapOffsetY;

      for(int t = this.scrollY; t < Math.min(this.scrollY + 27, 20); ++t) {
         int x = mapOffsetX;

         for(int s = this.scrollX; s < Math.min(this.scrollX + 20, 23); ++s) {
            // The tile number is split into row and column in the sheet. With 8 tiles per row,
            // tile 19 is row 2, column 3, so the sheet is drawn 36 px left and 24 px up from the
            // clip rectangle to expose just that tile.
            int tile = this.game.tileAt(player, s, t);
            int tileRow = tile / tilesPerRow;
            int tileCol = tile - tileRow * tilesPerRow;
            this.graphics.setClip(x, y, 12, 12);
            this.graphics.drawImage(tiles, x - tileCol * 12, y - tileRow * 12, Graphics.TOP | Graphics.LEFT);
            x += 12;
         }

         y += 12;
      }

      // Marker frame for a hit empty cell, chosen by the player's tile set; hit cells holding a
      // building use frame 10 instead.
      int playerFrame = 11 + this.game.tileSets[player] - 1;

      for(int cy = this.game.minY; cy < this.game.maxY; ++cy) {
         int rowEnd = this.visibleRowEnd(player, cy);

         for(int cx = this.visibleRowStart(player, cy); cx < rowEnd; ++cx) {
            int cell = this.game.cellAt(player, cx, cy);
            if (CellMap.isHit(cell)) {
               int frame = CellMap.hasBuilding(cell) ? 10 : playerFrame;
               drawFrameAt(this.rectanglesImage, this.cellToScreen(cx, cy), frame, 24, 12);
            } else {
               int hint = CellMap.hintCount(cell);
               if (hint > 0) {
                  drawFrameAt(this.rectanglesImage, this.cellToScreen(cx, cy), 1, 24, 12);
               }
            }
         }
      }

   }

   private final void drawFlames(int player) {
      // Flames advance one frame every 100 ms.
      int tick = (int)(this.currentTime() / 100L);

      for(int cy = this.game.minY; cy < this.game.maxY; ++cy) {
         int rowEnd = this.visibleRowEnd(player, cy);

         for(int cx = this.visibleRowStart(player, cy); cx < rowEnd; ++cx) {
            int cell = this.game.cellAt(player, cx, cy);
            if (CellMap.isHit(cell) && CellMap.damage(cell) == 4) {
               // The coordinate terms give each burning cell its own phase, so neighbouring fires
               // don't flicker in step. For cell (1,2) at tick 10, the sum is 10+5051+15838 =
               // 20899, which gives frame 3. Math.abs is needed because the cast of the clock to
               // int can make the tick negative.
               int frame = Math.abs(tick + cx * 5051 + cy * 7919) % 4;
               drawFrameAt(this.flamesImage, this.cellToScreenOffset(cx, cy, 7, -9), frame, 10, 18);
            }
         }
      }

   }

   /**
    * Each entry of game.buildings[player] is the top-left cell of one building. A building that
    * still has hints shows its hint number on a dark box; otherwise its sprite is drawn cell by
    * cell. Shields are drawn last, over everything in view.
    */
   private final void drawBuildings(int player) {
      Enumeration enumeration = this.game.buildings[player].elements();

      while(enumeration.hasMoreElements()) {
         int[] pos = (int[])enumeration.nextElement();
         int cell = this.game.cellAt(player, pos[0], pos[1]);
         if (!CellMap.isDestroyed(cell)) {
            int hint = CellMap.hintCount(cell);
            if (hint > 0) {
               int[] screen = this.cellToScreen(pos[0], pos[1]);
               int numX = screen[0] + 12 - 3;
               int numY = screen[1] + 6 - 4;
               this.fillRect(numX - 1, numY - 1, 9, 10, 0);
               drawFrame(this.numbersImage, numX, numY, hint, 7, 8);
            } else {
               int type = CellMap.buildingType(cell);
               int[] size = CellMap.buildingSpecs[type];
               int frame = buildingFrames[type];

               for(int dy = 0; dy < size[1]; ++dy) {
                  for(int dx = 0; dx < size[0]; ++dx) {
                     // Hit cells are skipped, but the frame counter still advances below, so the
                     // remaining cells keep their own part of the sprite. A 2x2 building starting
                     // at frame 7 uses frames 7, 8, 9 and 10.
                     if (!CellMap.isHit(this.game.cellAt(player, pos[0] + dx, pos[1] + dy))) {
                        drawFrameAt(this.buildingsImage, this.cellToScreenOffset(pos[0] + dx, pos[1] + dy, 0, -13), frame, 24, 24);
                     }

                     ++frame;
                  }
               }
            }
         }
      }

      // The shield pass uses only the screen bounds, not the player's row range, so a shield
      // outside that range is still drawn if it is on screen.
      for(int cy = this.game.minY; cy < this.game.maxY; ++cy) {
         int rowEnd = this.visibleMaxX(cy);

         for(int cx = this.visibleMinX(cy); cx < rowEnd; ++cx) {
            int cell = this.game.cellAt(player, cx, cy);
            if (CellMap.shieldLevel(cell) > 0) {
               drawFrameAt(this.rectanglesImage, this.cellToScreen(cx, cy), 14, 24, 12);
            }
         }
      }

   }

   private final void drawOwnMap(int player) {
      // ownMapCached records which drawer last filled the buffer: true after drawOwnMap, false after
      // drawEnemyMap. Terrain is rebuilt when the buffer is missing, holds another player, or was
      // filled by the other drawer. Anything that moves the scroll or changes cells must set
      // cachedPlayer to -1, because the cached terrain is drawn at the scroll in effect when it
      // was built.
      if (this.frameBuffer == null || this.cachedPlayer != player || !this.ownMapCached) {
         long start = this.currentTime();
         if (this.frameBuffer == null) {
            this.frameBuffer = Image.createImage(240, 320);
         }

         Graphics savedGraphics = this.graphics;
         this.graphics = this.frameBuffer.getGraphics();
         this.drawTerrain(player);
         this.graphics = savedGraphics;
         this.cachedPlayer = player;
         this.ownMapCached = true;
         // keep animation timing unaffected by the time spent rebuilding the cache
         this.pauseOffset -= this.currentTime() - start;
      }

      // Only the terrain is cached. Flames animate and buildings change with hits, so both are
      // drawn over the cached image on every frame.
      this.drawImage(this.frameBuffer, 0, 0);
      this.drawFlames(player);
      this.drawBuildings(player);
   }

   // draw fog of war
   private void drawFog(int player) {
      // Four passes over the unseen cells. Their conditions are disjoint (water; intact land not
      // holding a hit building; intact land holding a hit building; destroyed land), so each
      // hidden cell gets exactly one fog frame from the rectangles sheet. App.revealMap turns the
      // fog off entirely.
      if (!App.revealMap) {
         for(int cy = this.game.minY; cy < this.game.maxY; ++cy) {
            int rowEnd = this.visibleMaxX(cy);

            for(int cx = this.visibleMinX(cy); cx < rowEnd; ++cx) {
               int cell = this.game.cellAt(player, cx, cy);
               if (CellMap.visibility(cell) == 0 && !CellMap.isLand(cell)) {
                  int x = (cx - cy - this.scrollX) * 12 + mapOffsetX;
                  int y = (cx + cy) * 12 / 2 - this.scrollY * 12 + mapOffsetY;
                  this.graphics.setClip(x, y, 24, 12);
                  // The sheet offset of 168 px selects frame 7 of 24 px frames, the marker for
                  // unseen water.
                  this.graphics.drawImage(this.rectanglesImage, x - 168, y, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         for(int cy = this.game.minY; cy < this.game.maxY; ++cy) {
            int rowEnd = this.visibleMaxX(cy);

            for(int cx = this.visibleMinX(cy); cx < rowEnd; ++cx) {
               int cell = this.game.cellAt(player, cx, cy);
               if (CellMap.visibility(cell) == 0 && CellMap.isLand(cell) && !CellMap.isDestroyed(cell) && (!CellMap.hasBuilding(cell) || !CellMap.isHit(cell))) {
                  int damage = CellMap.damage(cell);
                  if (CellMap.isHit(cell)) {
                     // A hit cell is shown with a damage level of at least 1, even when its
                     // recorded damage is 0.
                     damage = Math.max(damage, 1);
                  }

                  // Frame 2 plus the damage level, so damage 0 shows frame 2 and damage 3 shows
                  // frame 5. The image is shifted by frame times 24 px inside the clip.
                  int frame = 2 + damage;
                  int x = (cx - cy - this.scrollX) * 12 + mapOffsetX;
                  int y = (cx + cy) * 12 / 2 - this.scrollY * 12 + mapOffsetY;
                  this.graphics.setClip(x, y, 24, 12);
                  this.graphics.drawImage(this.rectanglesImage, x - frame * 2 * 12, y, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         for(int cy = this.game.minY; cy < this.game.maxY; ++cy) {
            int rowEnd = this.visibleMaxX(cy);

            for(int cx = this.visibleMinX(cy); cx < rowEnd; ++cx) {
               int cell = this.game.cellAt(player, cx, cy);
               if (CellMap.visibility(cell) == 0 && CellMap.isLand(cell) && !CellMap.isDestroyed(cell) && CellMap.hasBuilding(cell) && CellMap.isHit(cell)) {
                  int x = (cx - cy - this.scrollX) * 12 + mapOffsetX;
                  int y = (cx + cy) * 12 / 2 - this.scrollY * 12 + mapOffsetY;
                  this.graphics.setClip(x, y, 24, 12);
                  this.graphics.drawImage(this.rectanglesImage, x - 0, y, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         for(int cy = this.game.minY; cy < this.game.maxY; ++cy) {
            int rowEnd = this.visibleMaxX(cy);

            for(int cx = this.visibleMinX(cy); cx < rowEnd; ++cx) {
               int cell = this.game.cellAt(player, cx, cy);
               if (CellMap.visibility(cell) == 0 && CellMap.isLand(cell) && CellMap.isDestroyed(cell)) {
                  int x = (cx - cy - this.scrollX) * 12 + mapOffsetX;
                  int y = (cx + cy) * 12 / 2 - this.scrollY * 12 + mapOffsetY;
                  this.graphics.setClip(x, y, 24, 12);
                  this.graphics.drawImage(this.rectanglesImage, x - 24, y, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

      }
   }

   /**
    * Same caching rule as drawOwnMap, except that ownMapCached ends up false. The opponent's map
    * also gets the fog layer, which is drawn last so that it hides the buildings beneath it.
    */
   private final void drawEnemyMap(int player) {
      if (this.frameBuffer == null || this.cachedPlayer != player || this.ownMapCached) {
         long start = this.currentTime();
         if (this.frameBuffer == null) {
            this.frameBuffer = Image.createImage(240, 320);
         }

         Graphics savedGraphics = this.graphics;
         this.graphics = this.frameBuffer.getGraphics();
         this.drawTerrain(player);
         this.graphics = savedGraphics;
         this.cachedPlayer = player;
         this.ownMapCached = false;
         this.pauseOffset -= this.currentTime() - start;
      }

      this.drawImage(this.frameBuffer, 0, 0);
      this.drawFlames(player);
      this.drawBuildings(player);
      this.drawFog(player);
   }

   /**
    * Lists the player's hit total, then one row for each building type with at least one
    * destroyed; types with none take no row, so the list has no gaps.
    */
   private final void drawStats(int player) {
      this.drawPanel(10, 15, 220, 290);
      int lineHeight = infoFont.getHeight() + 1;
      this.drawText(infoFont, "击中", 16777215, 20, 25, Graphics.TOP | Graphics.LEFT);
      this.drawText(infoFont, new StringBuffer().append("").append(this.game.hits[player]).toString(), 16777215, 215, 25, Graphics.TOP | Graphics.RIGHT);
      int headerY = 25 + (lineHeight + 5);
      this.drawText(infoFont, "建筑已摧毁", 16777215, 20, headerY, Graphics.TOP | Graphics.LEFT);
      int rowY = headerY + lineHeight;

      for(int type = 0; type < 6; ++type) {
         if (this.game.destroyed[player][type] > 0) {
            this.drawText(infoFont, buildingNames[type], 16777215, 20, rowY, Graphics.TOP | Graphics.LEFT);
            this.drawText(infoFont, new StringBuffer().append("").append(this.game.destroyed[player][type]).toString(), 16777215, 215, rowY, Graphics.TOP | Graphics.RIGHT);
            rowY += lineHeight;
         }
      }

   }

   /**
    * Each game mode keeps its save in its own record store, picked by game.mode, and level
    * progress is saved every time.
    */
   private final void saveGame() {
      this.prepareSave();
      if (this.game.mode == 0) {
         this.game.save("imicgs3");
      } else {
         this.game.save("imivgs3");
      }

      LevelProgress.save("imicss3");
   }

   /**
    * In mode 1 the turn starts on the right soft key, matching the label drawTurnStart places;
    * other modes use select. A player with no hits skips the own-summary phase 1 and goes straight
    * to the build menu.
    */
   private final void handleTurnStartKey(int key) {
      boolean confirmed;
      if (this.game.mode != 1) {
         confirmed = this.isSelectKey(key);
      } else {
         confirmed = this.isRightSoftKey(key);
      }

      if (confirmed) {
         this.setPhase(this.game.hits[this.game.activePlayer] == 0 ? 2 : 1);
      } else if (App.cheatKeys) {
         // With App.cheatKeys, '*' and '#' end the game for or against the active player.
         if (key == Canvas.KEY_STAR) {
            // The star key declares the active player the winner, and the pound key declares the
            // opponent the winner.
            this.endGame(this.game.activePlayer);
         } else if (key == Canvas.KEY_POUND) {
            this.endGame(this.game.activePlayer ^ 1);
         }
      }

   }

   /**
    * Ten segments share the width, each 1 px apart: a width of 190 gives 17 px cells. Segment s
    * lights when value exceeds 325*s/9, so a value of 163 lights segments 0 to 4, because 325*5/9
    * is 180.
    */
   private final void drawBar(int x, int y, int width, int height, int value, int color) {
      int segment;
      int cellW;
      this.fillRect(x, y, (cellW = (width - 11) / 10) * 10 + 10, height, 8355711);

      for(segment = 0; segment < 10; ++segment) {
         this.fillRect(x + 1 + segment * (cellW + 1), y + 1, cellW, height - 2, value > 325 * segment / 9 ? color : 16777215);
      }

   }

   private final void drawTurnStart() {
      // Turn banner: the background colour, portrait frame and turn and player lines depend on the
      // active player. Both strength bars are shown every turn, whoever is acting.
      this.fillRect(0, 0, 240, 320, this.game.activePlayer == 0 ? 541443 : 8257537);
      this.drawBox(15, 35, 210, 66, App.panelStyle, 5, 16777215);
      this.drawFrame(this.headsImage, 20, 40, this.game.activePlayer, 59, 51);
      this.drawText(normalFont, new StringBuffer().append("回合: ").append(this.game.turn).toString(), 0, 84, 45, Graphics.TOP | Graphics.LEFT);
      this.drawText(normalFont, new StringBuffer().append("玩家:").append(this.game.activePlayer + 1).toString(), 0, 84, 65, Graphics.TOP | Graphics.LEFT);
      this.drawPanel(15, 110, 210, 95);
      this.drawText(normalFont, "玩家 1", 16777215, 25, 118, Graphics.TOP | Graphics.LEFT);
      this.drawBar(25, 145, 190, 10, this.game.strength[0], 65280);
      this.drawText(normalFont, this.game.mode == 0 ? "电脑" : "玩家 2", 16777215, 25, 156, Graphics.TOP | Graphics.LEFT);
      this.drawBar(25, 181, 190, 10, this.game.strength[1], 16711680);
      if (this.game.mode != 1) {
         this.setLeftLabel("开始");
      } else {
         this.setRightLabel("开始");
      }

   }

   private final void handleOwnSummaryKey(int key) {
      if (this.isSelectKey(key)) {
         this.setPhase(2);
      }

   }

   private final void drawOwnSummary() {
      this.drawOwnMap(this.game.activePlayer);
      this.drawStats(this.game.activePlayer);
      this.setLeftLabel("继续");
   }

   /**
    * The seven menu items wrap around at both ends. Item 6 ends the build step, moving to weapons
    * in phase 4; the right soft key opens options and 0 opens the free-scrolling map view.
    */
   private final void handleBuildMenuKey(int key) {
      if (this.isUpKey(key)) {
         if (this.menuIndex > 0) {
            --this.menuIndex;
         } else {
            this.menuIndex = 6;
         }
      } else if (this.isDownKey(key)) {
         if (this.menuIndex < 6) {
            ++this.menuIndex;
         } else {
            this.menuIndex = 0;
         }
      } else if (this.isSelectKey(key)) {
         if (this.menuIndex == 6) {
            this.setPhase(4);
         } else {
            this.setPhase(3);
         }
      } else if (this.isRightSoftKey(key)) {
         this.setState(6);
      } else if (key == Canvas.KEY_NUM0) {
         this.setState(7);
      }

   }

   private final void drawBuildMenu() {
      this.drawOwnMap(this.game.activePlayer);
      int[] counts = this.game.buildingCounts(this.game.activePlayer);
      int[] costLeft = this.game.buildCostLeft(this.game.activePlayer);
      this.drawPanel(221, 0, 19, 25);
      // Remaining builds are drawn from the numbers sheet, which holds frames for 0 to 10, so
      // higher counts show as 10.
      this.drawFrame(this.numbersImage, 227, 6, Math.min(this.game.buildsLeft[this.game.activePlayer], 10), 7, 8);

      for(int i = 0; i <= 6; ++i) {
         int itemY = 0 + i * 19;
         this.drawFrame(this.menuBackImage, 0, itemY, i == this.menuIndex ? 1 : 0, 38, 19);
         // Build icons sit on the even frames of the menu sheet; drawWeaponMenu uses the odd
         // frames for weapons.
         this.drawFrame(this.menuImage, 3, itemY, 2 * i, 15, 15);
         if (i < 6) {
            int count = Math.min(counts[i], 10);
            this.drawFrame(this.numbersImage, 23, itemY + 3, count, 7, 8);
            int cost = CellMap.buildingSpecs[i][2];
            int progress;
            // The progress line grows to 15 px as the remaining cost falls. With a cost of 20 and
            // 8 left, it is (20-8)*15/20 = 9 px long; a result of 0 draws nothing.
            if ((progress = (cost - costLeft[i]) * 15 / cost) > 0) {
               this.drawLine(3, itemY + 16, 3 + progress, itemY + 16, 65280);
            }
         }
      }

      if (App.showHelp && this.menuIndex < 6) {
         int lineHeight = menuFont.getHeight() + 1;
         this.drawOutlinedText(menuFont, buildingNames[this.menuIndex], 16777215, 120, 5, Graphics.TOP | Graphics.HCENTER);
         this.drawOutlinedText(menuFont, new StringBuffer().append("建设:").append(CellMap.buildingSpecs[this.menuIndex][2]).toString(), 16777215, 120, 5 + 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
      }

      this.setLeftLabel("选择");
      this.setRightLabel("菜单");
   }

   /**
    * Cursor keys are handled before the select check, so every key moves the cursor first. Select
    * with an invalid spot does nothing. After a build, the menu reopens while builds remain and
    * otherwise moves on to weapons.
    */
   private final void handlePlacementKey(int key) {
      this.moveCursorByKey(key);
      if (this.isSelectKey(key)) {
         if (this.game.canBuild(this.game.activePlayer, this.cursorX, this.cursorY, this.menuIndex)) {
            this.build(this.game.activePlayer, this.cursorX, this.cursorY, this.menuIndex);
            if (this.game.buildsLeft[this.game.activePlayer] > 0) {
               this.setPhase(2);
            } else {
               this.setPhase(4);
            }

            return;
         }
      } else if (this.isRightSoftKey(key)) {
         this.setPhase(2);
      }

   }

   private final void drawPlacement() {
      this.drawOwnMap(this.game.activePlayer);
      // Frame 8 marks a valid footprint and frame 9 a blocked one. The whole footprint is tinted
      // the same way, since canBuild judges the building as a unit.
      int frame = this.game.canBuild(this.game.activePlayer, this.cursorX, this.cursorY, this.menuIndex) ? 8 : 9;

      for(int u = this.cursorX; u < this.cursorX + CellMap.buildingSpecs[this.menuIndex][0]; ++u) {
         for(int v = this.cursorY; v < this.cursorY + CellMap.buildingSpecs[this.menuIndex][1]; ++v) {
            drawFrameAt(this.rectanglesImage, this.cellToScreen(u, v), frame, 24, 12);
         }
      }

      this.setLeftLabel("建造");
      this.setRightLabel("返回");
   }

   /**
    * Works like the build menu, but item 6 ends the turn in phase 6. A weapon opens targeting only
    * if canUseWeapon allows it or App.freeWeapons is set.
    */
   private final void handleWeaponMenuKey(int key) {
      if (this.isUpKey(key)) {
         if (this.useIndex > 0) {
            --this.useIndex;
         } else {
            this.useIndex = 6;
         }
      } else if (this.isDownKey(key)) {
         if (this.useIndex < 6) {
            ++this.useIndex;
         } else {
            this.useIndex = 0;
         }
      } else if (this.isSelectKey(key)) {
         if (this.useIndex == 6) {
            this.setPhase(6);
         } else if (App.freeWeapons || this.game.canUseWeapon(this.game.activePlayer, this.useIndex)) {
            this.setPhase(5);
         }
      } else if (this.isRightSoftKey(key)) {
         this.setState(6);
      } else if (key == Canvas.KEY_NUM0) {
         this.setState(7);
      }

   }

   private final void drawWeaponMenu() {
      this.drawEnemyMap(this.game.activePlayer ^ 1);

      for(int i = 0; i <= 6; ++i) {
         int itemY = 0 + i * 19;
         this.drawFrame(this.menuBackImage, 202, itemY, i == this.useIndex ? 1 : 0, 38, 19);
         this.drawFrame(this.menuImage, 205, itemY, 2 * i + 1, 15, 15);
         if (i < 6) {
            int count = Math.min(this.game.weapons[this.game.activePlayer][i], 10);
            if (!this.game.canUseWeapon(this.game.activePlayer, i)) {
               // Unusable weapons use a second run of numerals starting 11 frames later, so a
               // count of 3 shows frame 14.
               count += 11;
            }

            this.drawFrame(this.numbersImage, 225, itemY + 3, count, 7, 8);
            int progress = this.game.weaponProgress[this.game.activePlayer][i] * 15 / CellMap.weaponSpecs[i][1];
            if (progress > 0) {
               this.drawLine(205, itemY + 16, 205 + progress, itemY + 16, 65280);
            }
         }
      }

      if (App.showHelp && this.useIndex < 6) {
         int lineHeight = menuFont.getHeight() + 1;
         this.drawOutlinedText(menuFont, unitNames[this.useIndex], 16777215, 120, 5, Graphics.TOP | Graphics.HCENTER);
         int productY = 5 + 2 * lineHeight;
         this.drawOutlinedText(menuFont, new StringBuffer().append("产品:").append(CellMap.weaponSpecs[this.useIndex][1]).toString(), 16777215, 120, productY, Graphics.TOP | Graphics.HCENTER);
         int buildingsY = productY + lineHeight;
         this.drawOutlinedText(menuFont, "建筑物:", 16777215, 120, buildingsY, Graphics.TOP | Graphics.HCENTER);
         int listY = buildingsY + lineHeight;
         int requiredMask = CellMap.weaponSpecs[this.useIndex][0];

         for(int type = 0; type < 6; ++type) {
            // Building type 2 is always listed as a requirement; other types are listed when their
            // bit is set in the weapon's mask. A mask of 33 (bits 0 and 5) lists types 0, 2 and 5.
            if (type == 2 || (requiredMask & 1 << type) != 0) {
               this.drawOutlinedText(menuFont, buildingNames[type], 16777215, 120, listY, Graphics.TOP | Graphics.HCENTER);
               listY += lineHeight;
            }
         }
      }

      this.setLeftLabel("选择");
      this.setRightLabel("菜单");
   }

   /**
    * The shot is sent before the phase change, so the peer receives them in that order. Because
    * fire switches to state 5, the weapon menu of phase 4 only reappears once updateAttack calls
    * resumePlay.
    */
   private final void handleTargetKey(int key) {
      this.moveCursorByKey(key);
      if (this.isSelectKey(key)) {
         this.fire(this.game.activePlayer, this.cursorX, this.cursorY, this.useIndex);
         this.setPhase(4);
      } else if (this.isRightSoftKey(key)) {
         this.setPhase(4);
      }

   }

   private final void drawTargeting() {
      // Weapon 5 targets the shooter's own map and every other weapon targets the opponent's,
      // matching which map updateAttack changes.
      if (this.useIndex == 5) {
         this.drawOwnMap(this.game.activePlayer);
      } else {
         this.drawEnemyMap(this.game.activePlayer ^ 1);
      }

      for(int dx = 0; dx < 4; ++dx) {
         for(int dy = 0; dy < 4; ++dy) {
            // Weapon areas are 4x4 masks stored row by row, so the flag for offset (dx,dy) sits at
            // index dx+dy*4, counted from the cursor cell.
            if (CellMap.weaponAreas[this.useIndex][dx + dy * 4]) {
               drawFrameAt(this.rectanglesImage, this.cellToScreen(this.cursorX + dx, this.cursorY + dy), 8, 24, 12);
            }
         }
      }

      if (this.useIndex == 5) {
         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               int cell;
               // For weapon 5 the cursor also marks, with frame 9, any unhit cell in the area that
               // holds a building of type 1.
               if (CellMap.weaponAreas[this.useIndex][dx + dy * 4] && !CellMap.isHit(cell = this.game.cellAt(this.game.activePlayer, this.cursorX + dx, this.cursorY + dy)) && CellMap.hasBuilding(cell) && CellMap.buildingType(cell) == 1) {
                  drawFrameAt(this.rectanglesImage, this.cellToScreen(this.cursorX + dx, this.cursorY + dy), 9, 24, 12);
               }
            }
         }
      }

      this.setLeftLabel("使用");
      this.setRightLabel("返回");
   }

   private final void handleEnemySummaryKey(int key) {
      if (this.isSelectKey(key)) {
         this.setPhase(0);
      }

   }

   private final void drawEnemySummary() {
      this.drawEnemyMap(this.game.activePlayer ^ 1);
      this.drawStats(this.game.activePlayer ^ 1);
      this.setLeftLabel("继续");
   }

   private final void handleConnectingKey(int key) {
      if (this.isRightSoftKey(key)) {
         this.subState = 1;
      }

   }

   /**
    * A status line wider than 220 px is split at the last space at or before six characters from
    * the end, giving two centred lines. If there is no such space, the text stays on one line.
    */
   private final void drawConnecting() {
      this.drawBackground();
      if (textFont.stringWidth(this.session.statusText) > 220) {
         int split = -1;

         int pos;
         for(pos = this.session.statusText.length() - 6; pos >= 0; --pos) {
            if (split < 0 && this.session.statusText.substring(pos, pos + 1).equals(" ")) {
               split = pos;
            }
         }

         if (split > 0) {
            this.drawPanel(10, 55, 220, 65);
            this.drawText(textFont, this.session.statusText.substring(0, split), 16777215, 120, 65, Graphics.TOP | Graphics.HCENTER);
            this.drawText(textFont, this.session.statusText.substring(split + 1), 16777215, 120, 80, Graphics.TOP | Graphics.HCENTER);
         } else {
            this.drawPanel(10, 70, 220, 50);
            this.drawText(textFont, this.session.statusText, 16777215, 2, 80, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         this.drawPanel(10, 70, 220, 50);
         this.drawText(textFont, this.session.statusText, 16777215, 20, 80, Graphics.TOP | Graphics.LEFT);
      }

      this.fillRect(20, 100, 200, 10, 16777215);
      // The bar fills over each 2000 ms cycle and then restarts: 500 ms into a cycle it is
      // 500*198/2000 = 49 px wide.
      this.fillRect(21, 101, (int)(this.currentTime() % 2000L * 198L) / 2000, 8, 8355711);
      this.setRightLabel("取消");
   }

   /**
    * Leaving after a failed connection drops the terrain cache and saves the match before
    * returning to the main menu.
    */
   private final void handleConnectionFailedKey(int key) {
      if (this.isSelectKey(key)) {
         this.frameBuffer = null;
         this.saveGame();
         App.instance.showMainMenu();
      }

   }

   private final void drawConnectionFailed() {
      this.drawBackground();
      String s = "连接失败!";
      if (textFont.stringWidth(s) > 220) {
         int split = -1;

         int pos;
         for(pos = s.length() - 6; pos >= 0; --pos) {
            if (split < 0 && s.substring(pos, pos + 1).equals(" ")) {
               split = pos;
            }
         }

         if (split > 0) {
            this.drawPanel(10, 140, 220, 50);
            this.drawText(textFont, s.substring(0, split), 16777215, 120, 60, Graphics.TOP | Graphics.HCENTER);
            this.drawText(textFont, s.substring(split + 1), 16777215, 120, 75, Graphics.TOP | Graphics.HCENTER);
         }
      } else {
         this.drawPanel(10, 140, 220, 26);
         this.drawText(textFont, s, 16777215, 2, 144, Graphics.TOP | Graphics.LEFT);
      }

      this.drawMessage(textFont, 140, 200, "连接失败!");
      this.setLeftLabel("继续");
   }

   /**
    * Each turn phase has one key handler here and one drawer in drawGame, with the same phase
    * numbers.
    */
   private final void handleGameKey(int key) {
      switch(this.game.phase) {
      case 0:
         this.handleTurnStartKey(key);
         break;
      case 1:
         this.handleOwnSummaryKey(key);
         break;
      case 2:
         this.handleBuildMenuKey(key);
         break;
      case 3:
         this.handlePlacementKey(key);
         break;
      case 4:
         this.handleWeaponMenuKey(key);
         break;
      case 5:
         this.handleTargetKey(key);
         break;
      case 6:
         this.handleEnemySummaryKey(key);
      }

   }

   private final void drawGame() {
      switch(this.game.phase) {
      case 0:
         this.drawTurnStart();
         break;
      case 1:
         this.drawOwnSummary();
         break;
      case 2:
         this.drawBuildMenu();
         break;
      case 3:
         this.drawPlacement();
         break;
      case 4:
         this.drawWeaponMenu();
         break;
      case 5:
         this.drawTargeting();
         break;
      case 6:
         this.drawEnemySummary();
      }

   }

   /**
    * Only in mode 2 can the wait be ended, through the save-and-quit confirmation; any other key
    * scrolls the view.
    */
   private final void handleWaitingKey(int key) {
      if (this.game.mode == 2 && this.isRightSoftKey(key)) {
         this.subState = 2;
      } else {
         this.scrollByKey(key);
      }

   }

   private final void drawWaiting() {
      this.drawOwnMap(this.game.localPlayer);
      this.drawOutlinedText(normalFont, this.game.mode == 0 ? "等待电脑..." : "等待玩家加入...", 16777215, 120, 130, Graphics.TOP | Graphics.HCENTER);
      if (this.game.mode == 2) {
         this.setRightLabel("取消");
      }

   }

   /**
    * The effect is applied once the impact time in column 9 has passed, or at once when animations
    * are off. The animation ends at the time in column 12, and with animations off both happen in
    * the same call, so play resumes immediately. Weapon 3 reveals cells on the opponent's map,
    * weapon 5 shields the shooter's own map, and the others strike the opponent.
    */
   private final void updateAttack() {
      int[] anim = unitStats[this.actionType];
      long elapsed;
      // The && binds before the ||, so with animations off the effect fires whatever actionDone
      // says; the state change in resumePlay then stops any second call.
      if ((elapsed = this.currentTime() - this.actionStart - anim[9]) >= 0L && !this.actionDone || !App.animations) {
         switch(this.actionType) {
         case 3:
            this.game.spyOn(this.actionPlayer ^ 1, this.actionX, this.actionY);
            this.stopSound(this.spyEffect);
            this.playSound(this.spyEffect);
            break;
         case 5:
            this.game.raiseShield(this.actionPlayer, this.actionX, this.actionY);
            this.stopSound(this.shieldEffect);
            this.playSound(this.shieldEffect);
            break;
         default:
            this.game.strike(this.actionPlayer ^ 1, this.actionX, this.actionY, this.actionType);
            this.stopSound(this.explosionEffect);
            this.playSound(this.explosionEffect);
         }

         // The strike changed map cells, so the cached terrain is stale.
         this.cachedPlayer = -1;
         this.actionDone = true;
      }

      if (elapsed >= anim[12] || !App.animations) {
         this.resumePlay();
      }

   }

   private final void handleAttackKey(int key) {
      this.scrollByKey(key);
   }

   /**
    * The device whose player is being hit shows its own map, except in mode 1. Otherwise the
    * shooter sees the target: the opponent's map, or its own map for weapon 5.
    */
   private final void drawAttack() {
      int[] anim = unitStats[this.actionType];
      long sinceStart;
      long sinceImpact = (sinceStart = this.currentTime() - this.actionStart) - anim[9];
      if (this.game.mode != 1 && this.game.localPlayer != this.game.activePlayer) {
         this.drawOwnMap(this.game.localPlayer);
      } else if (this.actionType != 5) {
         this.drawEnemyMap(this.actionPlayer ^ 1);
      } else {
         this.drawOwnMap(this.actionPlayer);
      }

      int frame;
      // Explosions play only for weapons with column 11 set: six frames of 100 ms each over every
      // cell of the area, starting at impact.
      if (sinceImpact >= 0L && anim[11] != 0 && (frame = (int)(sinceImpact / 100L)) < 6) {
         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               if (CellMap.weaponAreas[this.actionType][dx + dy * 4]) {
                  int cellX = this.actionX + dx;
                  int cellY = this.actionY + dy;
                  drawFrameAt(this.explosionsImage, this.cellToScreenOffset(cellX, cellY, 4, -4), frame, 13, 13);
               }
            }
         }
      }

      // the projectile flies until impact, then vanishes unless the weapon keeps it shown
      if (sinceImpact <= 0L || anim[10] == 0) {
         // Before impact sinceImpact is negative, so the velocity terms place the projectile
         // behind its target and move it forward. The gravity term anim[8]*(t²−T²)/2000000 is zero
         // at impact. For weapon 2 at launch, x is offset −100 px and y is −25−50 = −75 px, and
         // both offsets reach 0 at 1000 ms.
         int[] pos = this.cellToScreenOffset(this.actionX, this.actionY, anim[4], anim[5]);
         pos[0] = (int)(pos[0] + anim[6] * sinceImpact / 1000L);
         pos[1] = (int)(pos[1] + (anim[7] * sinceImpact / 1000L + (anim[8] * sinceStart * sinceStart - anim[8] * anim[9] * anim[9]) / 2000000L));
         drawSprite(this.weaponsImage, pos, anim);
      }

   }

   private final void handleMapViewKey(int key) {
      if (key == Canvas.KEY_NUM0) {
         this.setState(3);
      } else {
         this.scrollByKey(key);
      }

   }

   /**
    * The map view is reachable only from the build and weapon menus, so only phases 2 and 4 have a
    * map to show.
    */
   private final void drawMapView() {
      switch(this.game.phase) {
      case 2:
         this.drawOwnMap(this.game.activePlayer);
         break;
      case 4:
         this.drawEnemyMap(this.game.activePlayer ^ 1);
      }

      this.drawOutlinedText(menuFont, "按 '0' 键退出", 16777215, 120, 305, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Continuing drops the result image and opens the player view, where both maps can be compared.
    */
   private final void handleResultKey(int key) {
      if (this.isSelectKey(key)) {
         this.resultImage = null;
         this.setState(10);
      }

   }

   private final void drawResult() {
      this.drawImage(this.resultImage, 0, 0);
      int textY;
      String message;
      // Victory text sits at the top of the screen and defeat text at the bottom. wrapText splits
      // the message into lines no wider than 220 px, which are stacked one font height apart.
      if (this.state == 8) {
         textY = 10;
         if (this.game.mode == 0) {
            message = "你占领了这个岛!";
         } else {
            message = "恭喜你胜利了!";
         }
      } else {
         textY = 290;
         message = "你被击败了!";
      }

      Vector lines = new Vector();
      wrapText(message, normalFont, 220, lines);

      for(int line = 0; line < lines.size(); ++line) {
         this.drawOutlinedText(normalFont, (String)lines.elementAt(line), 16777215, 120, textY + line * normalFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
      }

      this.setLeftLabel("继续");
   }

   /**
    * Select leaves the match: mode 0 returns to the level menu and other modes to the main menu.
    * The right soft key flips currentPlayer between 0 and 1.
    */
   private final void handlePlayerViewKey(int key) {
      if (this.isSelectKey(key)) {
         if (this.game.mode == 0) {
            App.instance.showLevelMenu();
         } else {
            App.instance.showMainMenu();
         }
      } else if (this.isRightSoftKey(key)) {
         this.currentPlayer ^= 1;
      } else {
         this.scrollByKey(key);
      }

   }

   private final void drawPlayerView() {
      this.drawOwnMap(this.currentPlayer);
      this.drawOutlinedText(normalFont, new StringBuffer().append("玩家:").append(this.currentPlayer + 1).toString(), 16777215, 120, 130, Graphics.TOP | Graphics.HCENTER);
      this.setLeftLabel("继续");
      this.setRightLabel("切换");
   }

   /**
    * Four wrapping items: help and animations toggle their flags directly, while surrender (item
    * 2) and save-and-quit (item 3) only raise a confirmation.
    */
   private final void handleOptionsKey(int key) {
      if (this.isUpKey(key)) {
         if (this.selectedItem > 0) {
            --this.selectedItem;
         } else {
            this.selectedItem = 3;
         }
      } else if (this.isDownKey(key)) {
         if (this.selectedItem < 3) {
            ++this.selectedItem;
         } else {
            this.selectedItem = 0;
         }
      } else if (this.isSelectKey(key)) {
         switch(this.selectedItem) {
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
      } else if (this.isRightSoftKey(key)) {
         this.setState(3);
      }

   }

   private final void drawOptions() {
      switch(this.game.phase) {
      case 2:
         this.drawOwnMap(this.game.activePlayer);
         break;
      case 4:
         this.drawEnemyMap(this.game.activePlayer ^ 1);
      }

      this.drawPanel(12, 112, 220, 96);
      // The shared label array is rewritten on every draw, so the toggle texts follow the flags
      // without extra bookkeeping.
      actionLabels[0] = new StringBuffer().append("帮助: ").append(App.showHelp ? "开启" : "关闭").toString();
      actionLabels[1] = new StringBuffer().append("动画:").append(App.animations ? "开启" : "关闭").toString();

      for(int item = 0; item < 4; ++item) {
         this.drawText(titleFont, actionLabels[item], this.selectedItem == item ? 16776960 : 16777215, 122, 122 + item * 19, Graphics.TOP | Graphics.HCENTER);
      }

      this.setLeftLabel(this.selectedItem != 0 && this.selectedItem != 1 ? "选择" : "更改");
      this.setRightLabel("返回");
   }

   /**
    * Runs every frame. In mode 0 the computer takes one step per tick while the local side waits,
    * an attack in progress advances, and network messages are polled.
    */
   protected final void tick() {
      switch(this.state) {
      case 4:
         if (this.game.mode == 0) {
            this.computerTurn();
         }
         break;
      case 5:
         this.updateAttack();
      }

      this.processNetwork();
   }

   /**
    * An open confirmation takes all keys. Exceptions from any handler are caught and printed here,
    * so one failing key press doesn't end the input loop.
    */
   protected final void handleKey(int key) {
      try {
         if (this.subState != 0) {
            this.handleConfirmKey(key);
         } else {
            switch(this.state) {
            case 0:
            case 1:
               this.handleConnectingKey(key);
               break;
            case 2:
               this.handleConnectionFailedKey(key);
               break;
            case 3:
               this.handleGameKey(key);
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
               this.handleMapViewKey(key);
               break;
            case 8:
            case 9:
               this.handleResultKey(key);
               break;
            case 10:
               this.handlePlayerViewKey(key);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Uses the same precedence as handleKey, so the screen drawn always matches the handler that
    * will take the next key.
    */
   protected final void render() {
      if (this.subState != 0) {
         this.drawConfirm();
      } else {
         switch(this.state) {
         case 0:
         case 1:
            this.drawConnecting();
            break;
         case 2:
            this.drawConnectionFailed();
            break;
         case 3:
            this.drawGame();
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
            this.drawMapView();
            break;
         case 8:
         case 9:
            this.drawResult();
            break;
         case 10:
            this.drawPlayerView();
         }

      }
   }

   /**
    * Choice 1 leaves without saving, 2 saves first, and 3 surrenders, making the opponent the
    * winner. For 3, subState is cleared after endGame has set the result screen, so that screen is
    * shown. The right soft key just closes the prompt.
    */
   private final void handleConfirmKey(int key) {
      if (this.isSelectKey(key)) {
         switch(this.subState) {
         case 1:
            this.frameBuffer = null;
            App.instance.showMainMenu();
            break;
         case 2:
            this.frameBuffer = null;
            this.saveGame();
            App.instance.showMainMenu();
            break;
         case 3:
            this.endGame(this.game.activePlayer ^ 1);
            this.subState = 0;
         }
      } else if (this.isRightSoftKey(key)) {
         this.subState = 0;
      }

   }

   private final void drawConfirm() {
      // The prompt sits over the map the player was last looking at: their own map in phase 2 or
      // while waiting, the opponent's in phase 4, and a plain background otherwise.
      if (this.game.phase != 2 && this.state != 4) {
         if (this.game.phase == 4) {
            this.drawEnemyMap(this.game.activePlayer ^ 1);
         } else {
            this.drawBackground();
         }
      } else {
         this.drawOwnMap(this.game.activePlayer);
      }

      drawMessage(titleFont, 130, 230, "是否确定?");
      this.setLeftLabel("是");
      this.setRightLabel("否");
   }

   /**
    * Outside mode 1 only the side whose turn it is gets the phase screens, and the other waits in
    * state 4. In mode 1 both players always use the phase screens.
    */
   private final void resumePlay() {
      if (this.game.mode != 1) {
         if (this.game.localPlayer == this.game.activePlayer) {
            this.setState(3);
         } else {
            this.setState(4);
         }
      } else {
         this.setState(3);
      }

   }

   /**
    * Called before a large result image is loaded. Dropping the menu and effect images, the
    * terrain cache and the sounds frees memory for it.
    */
   private final void releaseImages() {
      this.menuImage = null;
      this.explosionsImage = null;
      this.weaponsImage = null;
      this.menuBackImage = null;
      this.headsImage = null;
      this.frameBuffer = null;
      this.freeSound(this.explosionEffect);
      this.freeSound(this.spyEffect);
      this.freeSound(this.shieldEffect);
   }

   /**
    * Setting a state also runs its entry work. States 0 and 1 clear the active flag, state 6
    * resets the options highlight, states 8 and 9 release images and load the result picture, and
    * state 10 starts the player view at player 0.
    */
   private final void setState(int screen) {
      this.state = screen;
      this.active = true;
      switch(this.state) {
      case 0:
      case 1:
         this.active = false;
         return;
      case 6:
         this.selectedItem = 0;
      case 7:
      default:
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
         this.currentPlayer = 0;
      }

   }

   /**
    * Sends the phase to the peer before applying it locally, so both sides run applyPhase with the
    * same value.
    */
   public final void setPhase(int phase) {
      if (this.session != null) {
         this.session.beginMessage(1);
         this.session.writeInt(phase);
         this.session.send();
      }

      this.applyPhase(phase);
   }

   /**
    * Each phase sets its own cursor selection size. If the new size no longer fits at the current
    * cursor, the cursor is recentred. Phase 0 also starts the next turn and resets both menus.
    */
   private final void applyPhase(int phase) {
      this.game.phase = phase;
      switch(this.game.phase) {
      case 0:
         this.game.startTurn();
         this.resumePlay();
         this.menuIndex = 0;
         this.useIndex = 0;
         this.selWidth = 1;
         this.selHeight = 1;
         this.centerCursor();
         return;
      case 3:
         this.selWidth = CellMap.buildingSpecs[this.menuIndex][0];
         this.selHeight = CellMap.buildingSpecs[this.menuIndex][1];
         if (!this.game.fits(this.cursorX, this.cursorY, this.selWidth, this.selHeight)) {
            this.centerCursor();
            return;
         }
         break;
      case 5:
         this.selWidth = 1;
         this.selHeight = 1;

         for(int dx = 0; dx < 4; ++dx) {
            for(int dy = 0; dy < 4; ++dy) {
               if (CellMap.weaponAreas[this.useIndex][dx + dy * 4]) {
                  // The selection becomes the bounding box of the weapon's mask: a mask with cells
                  // at (0,0), (1,0), (0,1) and (1,1) gives a 2x2 selection.
                  this.selWidth = Math.max(this.selWidth, dx + 1);
                  this.selHeight = Math.max(this.selHeight, dy + 1);
               }
            }
         }

         if (!this.game.fits(this.cursorX, this.cursorY, this.selWidth, this.selHeight)) {
            this.centerCursor();
            return;
         }
         break;
      case 6:
         // If the opponent is defeated, the game ends here and endTurn is not called.
         if (this.game.isDefeated(this.game.activePlayer ^ 1)) {
            this.endGame(this.game.activePlayer);
            return;
         }

         this.game.endTurn();
      }

   }

   public final void build(int player, int x, int y, int type) {
      if (this.session != null) {
         this.session.beginMessage(2);
         this.session.writeInt(player);
         this.session.writeInt(x);
         this.session.writeInt(y);
         this.session.writeInt(type);
         this.session.send();
      }

      this.applyBuild(player, x, y, type);
   }

   /**
    * Placing a building changes the player's cells, so the terrain cache must be rebuilt.
    */
   private final void applyBuild(int player, int x, int y, int type) {
      this.game.placeBuilding(player, x, y, type);
      this.cachedPlayer = -1;
   }

   public final void fire(int player, int x, int y, int weapon) {
      if (this.session != null) {
         this.session.beginMessage(3);
         this.session.writeInt(player);
         this.session.writeInt(x);
         this.session.writeInt(y);
         this.session.writeInt(weapon);
         this.session.send();
      }

      this.applyFire(player, x, y, weapon);
   }

   /**
    * updateAttack runs at once so that weapons with no impact delay, such as weapon 5, take effect
    * in the same call.
    */
   private final void applyFire(int player, int x, int y, int weapon) {
      this.actionStart = this.currentTime();
      this.actionPlayer = player;
      this.actionX = x;
      this.actionY = y;
      this.actionType = weapon;
      this.actionDone = false;
      this.setState(5);
      this.updateAttack();
   }

   private final void endGame(int winner) {
      if (this.session != null) {
         this.session.beginMessage(4);
         this.session.writeInt(winner);
         this.session.send();
      }

      this.applyEndGame(winner);
   }

   /**
    * In modes 0 and 2 the result is judged from this device's player; in mode 1 it is judged from
    * the active player. Only mode 0 records wins and losses in level progress.
    */
   private final void applyEndGame(int winner) {
      switch(this.game.mode) {
      case 0:
      case 2:
         if (winner == this.game.localPlayer) {
            this.setState(8);
            break;
         }

         this.setState(9);
         break;
      case 1:
         if (winner == this.game.activePlayer) {
            this.setState(8);
         } else {
            this.setState(9);
         }
      }

      if (this.game.mode == 0) {
         if (winner == this.game.localPlayer) {
            LevelProgress.recordWin();
         } else {
            LevelProgress.recordLoss();
         }
      }

   }

   /**
    * Takes one step per call. In the build and attack phases a successful step returns early so
    * the phase stays the same, and the phase moves on only when nothing more can be done. Phase 6
    * starts the next turn.
    */
   public final void computerTurn() {
      switch(this.game.phase) {
      case 0:
         this.setPhase(2);
         break;
      case 1:
      default:
         break;
      case 2:
      case 3:
         if (!this.computerBuild()) {
            this.setPhase(4);
            break;
         }

         return;
      case 4:
      case 5:
         if (!this.computerAttack()) {
            this.setPhase(6);
            break;
         }

         return;
      case 6:
         this.setPhase(0);
      }

   }

   // random permutation of 0..count-1
   private int[] shuffledOffsets(int count) {
      // Each index is dropped at a random slot and probes forward, wrapping, to the next free one,
      // which gives a permutation. For a count of 3 with random slots 1, 1 and 0, the order is {2,
      // 0, 1}. The search loops pick random cells in this order so that ties don't always favour
      // the top-left.
      int[] order = new int[count];

      int n;
      for(n = 0; n < count; ++n) {
         order[n] = -1;
      }

      for(n = 0; n < count; ++n) {
         int slot;
         for(slot = Math.abs(App.random.nextInt()) % count; order[slot] != -1; slot = (slot + 1) % count) {
         }

         order[slot] = n;
      }

      return order;
   }

   // walks the level's order list, skipping types already owned, and builds the first type that fits anywhere
   private boolean computerBuild() {
      // Buildings are placed for player 1, the computer's side.
      if (this.game.buildsLeft[1] <= 0) {
         return false;
      } else {
         int[] xs = this.shuffledOffsets(this.game.width);
         int[] ys = this.shuffledOffsets(this.game.height);
         int[] order = buildOrders[this.game.level];
         int index = 0;
         int[] owned = this.game.ownedBuildings(this.game.activePlayer);

         while(true) {
            int type = order[index];
            // Each building already owned cancels one matching entry in the order list, walking
            // forward from the start. With order {2,3,5,4} and one type-2 building owned, entry 0
            // is cancelled and the walk stops at type 3. From there, each type in the list is
            // tried at every shuffled cell, and the first legal spot is built.
            if (owned[type] == 0) {
               for(int step = 0; step < order.length; ++step) {
                  int candidate = order[(index + step) % order.length];

                  for(int xi = 0; xi < xs.length; ++xi) {
                     for(int yi = 0; yi < ys.length; ++yi) {
                        int x = this.game.minX + xs[xi];
                        int y = this.game.minY + ys[yi];
                        if (this.game.canBuild(1, x, y, candidate)) {
                           this.build(1, x, y, candidate);
                           return true;
                        }
                     }
                  }
               }

               return false;
            }

            --owned[type];
            index = (index + 1) % order.length;
         }
      }
   }

   private boolean computerAttack() {
      // The starting weapon is random, and then the first usable weapon in cyclic order is used,
      // so the computer doesn't always open with the same one.
      int start = Math.abs(App.random.nextInt()) % 6;

      for(int step = 0; step < 6; ++step) {
         int weapon = (start + step) % 6;
         if (this.game.canUseWeapon(1, weapon)) {
            switch(weapon) {
            case 0:
            case 1:
            case 2:
            case 4:
               this.computerStrike(weapon);
               return true;
            case 3:
               this.computerSpy();
               return true;
            case 5:
               this.computerShield();
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Reads player 0's map, the human side. A land cell adds 100 when it holds a building that has
    * been hit but not destroyed, pulling shots toward buildings that are partly found.
    */
   private int targetNeighborScore(int x, int y) {
      if (!this.game.contains(x, y)) {
         return 0;
      } else {
         int cell;
         if (!CellMap.isLand(cell = this.game.cellAt(0, x, y))) {
            return 0;
         } else if (CellMap.visibility(cell) > 0 && !CellMap.hasBuilding(cell)) {
            return 0;
         } else if (CellMap.hasBuilding(cell) && CellMap.isHit(cell) && !CellMap.isDestroyed(cell)) {
            return 100;
         } else {
            return 0;
         }
      }
   }

   /**
    * Off-map and water cells score −1. Cells already hit with no damage, and hit buildings, score
    * 0. Visible cells score 1000 if they hold a building and otherwise 0. An unseen cell scores 10
    * if undamaged plus its neighbours' bonuses: with two damaged-building neighbours it scores
    * 10+200 = 210.
    */
   private int attackScore(int x, int y) {
      if (!this.game.contains(x, y)) {
         return -1;
      } else {
         int cell;
         if (!CellMap.isLand(cell = this.game.cellAt(0, x, y))) {
            return -1;
         } else if (CellMap.isHit(cell) && CellMap.damage(cell) == 0) {
            return 0;
         } else if (CellMap.isHit(cell) && CellMap.hasBuilding(cell)) {
            return 0;
         } else if (CellMap.visibility(cell) > 0) {
            return CellMap.hasBuilding(cell) ? 1000 : 0;
         } else {
            int score = 0;
            if (CellMap.damage(cell) == 0) {
               score = 10;
            }

            return score + this.targetNeighborScore(x - 1, y) + this.targetNeighborScore(x + 1, y) + this.targetNeighborScore(x, y - 1) + this.targetNeighborScore(x, y + 1);
         }
      }
   }

   /**
    * Sums the score over the weapon's mask at every anchor cell and fires at the best. No mask can
    * total −1000 or less, so the first anchor tried always becomes the starting best.
    */
   private void computerStrike(int weapon) {
      int[] xs = this.shuffledOffsets(this.game.width);
      int[] ys = this.shuffledOffsets(this.game.height);
      int bestX = this.game.minX;
      int bestY = this.game.minY;
      int bestScore = -1000;

      for(int xi = 0; xi < xs.length; ++xi) {
         for(int yi = 0; yi < ys.length; ++yi) {
            int x = this.game.minX + xs[xi];
            int y = this.game.minY + ys[yi];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (CellMap.weaponAreas[weapon][dx + dy * 4]) {
                     score += this.attackScore(x + dx, y + dy);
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

      this.fire(1, bestX, bestY, weapon);
   }

   private int spyNeighborScore(int x, int y) {
      if (x >= this.game.minX && x < this.game.maxX && y >= this.game.minY && y < this.game.maxY) {
         int cell;
         if (!CellMap.isLand(cell = this.game.cellAt(0, x, y))) {
            return 0;
         } else if (CellMap.hasBuilding(cell) && CellMap.isHit(cell) && !CellMap.isDestroyed(cell)) {
            return 1;
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Unlike attackScore, a visible cell scores −1, so spying favours unseen areas, and a
    * damaged-building neighbour adds only 1.
    */
   private int spyScore(int x, int y) {
      if (!this.game.contains(x, y)) {
         return -1;
      } else {
         int cell;
         if (!CellMap.isLand(cell = this.game.cellAt(0, x, y))) {
            return -1;
         } else if (CellMap.visibility(cell) > 0) {
            return -1;
         } else if (CellMap.isHit(cell) && CellMap.damage(cell) == 0) {
            return 0;
         } else if (CellMap.isHit(cell) && CellMap.hasBuilding(cell)) {
            return 0;
         } else {
            int score = 0;
            if (CellMap.damage(cell) == 0) {
               score = 1;
            }

            return score + this.spyNeighborScore(x - 1, y) + this.spyNeighborScore(x + 1, y) + this.spyNeighborScore(x, y - 1) + this.spyNeighborScore(x, y + 1);
         }
      }
   }

   private void computerSpy() {
      int[] xs = this.shuffledOffsets(this.game.width);
      int[] ys = this.shuffledOffsets(this.game.height);
      int bestX = this.game.minX;
      int bestY = this.game.minY;
      int bestScore = -1000;

      for(int xi = 0; xi < xs.length; ++xi) {
         for(int yi = 0; yi < ys.length; ++yi) {
            int x = this.game.minX + xs[xi];
            int y = this.game.minY + ys[yi];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (CellMap.weaponAreas[3][dx + dy * 4]) {
                     score += this.spyScore(x + dx, y + dy);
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

      this.fire(1, bestX, bestY, 3);
   }

   /**
    * Reads the computer's own map, player 1. Buildings of type 2 score 20, type 1 scores 0, other
    * buildings score 10, and empty land scores 0.
    */
   private int shieldScore(int x, int y) {
      if (!this.game.contains(x, y)) {
         return -1;
      } else {
         int cell;
         if (!CellMap.hasBuilding(cell = this.game.cellAt(1, x, y))) {
            return 0;
         } else {
            int type;
            if ((type = CellMap.buildingType(cell)) == 2) {
               return 20;
            } else {
               return type == 1 ? 0 : 10;
            }
         }
      }
   }

   private void computerShield() {
      int[] xs = this.shuffledOffsets(this.game.width);
      int[] ys = this.shuffledOffsets(this.game.height);
      int bestX = this.game.minX;
      int bestY = this.game.minY;
      int bestScore = -1000;

      for(int xi = 0; xi < xs.length; ++xi) {
         for(int yi = 0; yi < ys.length; ++yi) {
            int x = this.game.minX + xs[xi];
            int y = this.game.minY + ys[yi];
            int score = 0;

            for(int dx = 0; dx < 4; ++dx) {
               for(int dy = 0; dy < 4; ++dy) {
                  if (CellMap.weaponAreas[5][dx + dy * 4]) {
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

      this.fire(1, bestX, bestY, 5);
   }

   // message types: 0 map, 1 phase, 2 build, 3 fire, 4 game over, 5 quit
   private final void processNetwork() {
      if (this.session != null) {
         // Once the host's session reaches state 3, the host starts play and sends its map as
         // message 0. The state then leaves 0, so the map is sent only once.
         if (this.state == 0 && this.session.getState() == 3) {
            this.resumePlay();

            try {
               this.game.write(this.session.beginMessage(0));
               this.session.send();
            } catch (Exception ignored) {
            }
         }

         // Incoming messages stay queued while an attack animates (state 5), also one that a shot
         // read below starts. A peer's next phase, build or shot is therefore applied only after
         // the current strike has landed and play has resumed.
         if (this.state != 5) {
            while(this.state != 5 && this.session.hasMessage()) {
               switch(this.session.messageType()) {
               case 0:
                  try {
                     this.game = CellMap.read(this.session.beginRead());
                     this.session.endRead();
                  } catch (Exception e) {
                     // A map that can't be read ends the match as a failed connection.
                     this.session.endRead();
                     this.setState(2);
                     break;
                  }

                  // The map arrives with the sender's player numbering, so flipping localPlayer
                  // gives this device the other side. Tiles are reloaded for the new map.
                  this.game.localPlayer ^= 1;
                  this.resumePlay();
                  this.loadTiles();
                  break;
               case 1: {
                  this.session.beginRead();
                  int phase = this.session.readInt();
                  this.applyPhase(phase);
                  this.session.endRead();
                  break;
               }
               case 2: {
                  this.session.beginRead();
                  int player = this.session.readInt();
                  int x = this.session.readInt();
                  int y = this.session.readInt();
                  int type = this.session.readInt();
                  // Peer input is checked before use: a build needs a player of 0 or 1, a type
                  // from 0 to 5 and a footprint that fits; a shot needs a weapon from 0 to 5 and a
                  // cell on the map. Invalid messages are read and then dropped.
                  if ((player == 0 || player == 1) && type >= 0 && type < 6 && this.game.fits(x, y, CellMap.buildingSpecs[type][0], CellMap.buildingSpecs[type][1])) {
                     this.applyBuild(player, x, y, type);
                  }
                  this.session.endRead();
                  break;
               }
               case 3: {
                  this.session.beginRead();
                  int player = this.session.readInt();
                  int x = this.session.readInt();
                  int y = this.session.readInt();
                  int weapon = this.session.readInt();
                  if ((player == 0 || player == 1) && weapon >= 0 && weapon < 6 && this.game.contains(x, y)) {
                     this.applyFire(player, x, y, weapon);
                  }
                  this.session.endRead();
                  break;
               }
               case 4:
                  this.session.beginRead();
                  this.applyEndGame(this.session.readInt());
                  this.session.endRead();
                  break;
               case 5:
                  this.session.beginRead();
                  this.session.endRead();
                  this.setState(2);
               }
            }
         }

         // Session state 4 ends the match on the failed-connection screen.
         if (this.session.getState() == 4) {
            this.setState(2);
         }
      }

   }

   /**
    * Sends message 5 before closing, so a connected peer moves to its failed-connection screen
    * instead of waiting.
    */
   private final void disconnect() {
      if (this.session != null) {
         this.session.beginMessage(5);
         this.session.send();
         this.session.close();
         this.session = null;
      }

   }

   /**
    * Loads every sheet and sound. In mode 2, it starts a session as host (state 0) or as joiner
    * (state 1), as the constructor flag chose; processNetwork moves on from there.
    */
   protected final void init() {
      this.loadTiles();
      this.rectanglesImage = this.loadImage("rectangles");
      this.buildingsImage = this.loadImage("buildings");
      this.flamesImage = this.loadImage("flames");
      this.menuImage = this.loadImage("menu");
      this.numbersImage = this.loadImage("numbers");
      this.explosionsImage = this.loadImage("explosions");
      this.weaponsImage = this.loadImage("weapons");
      this.menuBackImage = this.loadImage("menuback");
      this.headsImage = this.loadImage("heads");
      this.explosionEffect = this.loadSound("explosion");
      this.spyEffect = this.loadSound("spy");
      this.shieldEffect = this.loadSound("shield");
      if (this.game.mode == 2) {
         this.session = new BluetoothConnection("1647F68A914047659E6F7FCCDFD258B5");
         if (this.isHost) {
            this.setState(0);
            this.session.startServer();
         } else {
            this.setState(1);
            this.session.connect();
         }
      }

      this.centerCursor();
   }

   protected final void destroy() {
      disconnect();
      this.freeSound(this.explosionEffect);
      this.freeSound(this.spyEffect);
      this.freeSound(this.shieldEffect);
   }

   protected final void stopSounds() {
      this.stopSound(this.explosionEffect);
      this.stopSound(this.spyEffect);
      this.stopSound(this.shieldEffect);
   }

   /**
    * The game model may be replaced later by one received from the host.
    */
   public BattleCanvas(CellMap game, boolean isHost) {
      this.game = game;
      this.isHost = isHost;
   }

   static {
      // The map is drawn from x 0 and 40 px down the screen, and every screen-position formula
      // here adds these two offsets.
      mapOffsetX = Math.max(-18, 0);
      mapOffsetY = Math.max(40, 0);
      normalFont = App.normalFont;
      titleFont = App.titleFont;
      menuFont = App.smallFont;
      infoFont = App.smallFont;
   }
}
