package com.norbetor.imi;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Renders the battle and runs the turn flow for cpu, hotseat and network matches.
public final class BattleScreen extends GameCanvas {
  // offset applied to the animation clock
  long timeOffset = 0;

  // options menu
  private static final String[] menuLabels = {null, null, "Surrender", "Save and Quit"};
  private final boolean isHost;
  /**
   * The values are: 0 hosting, 1 joining, 2 connection failed, 3 turn phases, 4 waiting, 5 attack
   * animation, 6 options, 7 help, 8 victory, 9 defeat, 10 fields after the match.
   */
  private int screenState = 3;
  private int menuCursor = 0;
  /**
   * The values are: 0 no prompt, 1 cancel connecting, 2 save and quit, 3 surrender.
   */
  private int overlayState = 0;

  // network session
  private BluetoothConnection connection = null;

  // board
  private int scrollX = 0;
  private int scrollY = 0;
  private int cursorX = 0;
  private int cursorY = 0;
  private int selWidth = 1;
  private int selHeight = 1;
  private int buildIndex = 0;
  private int produceIndex = 0;
  private long attackStart;
  private int attackPlayer;
  private int attackX;
  private int attackY;
  private int attackType;
  private boolean attackDone;
  // terrain images
  private Image[] tileImages = new Image[2];
  private static final int[] shadeColors = {0x004151, 0x1a636f, 0x1a636f};
  /**
   * Both origins evaluate to 0, so the field starts at the top-left corner and the background fill
   * in drawTerrain does not run.
   */
  private static final int originX = Math.max(-34, 0);
  private static final int originY = Math.max(-16, 0);
  // spritesheets
  private Image rectanglesImage;
  private Image menuImage;
  private Image menuBackImage;
  private Image numbersImage;
  private Image headsImage;
  private Image resultImage;
  // player whose field is viewed after the match
  private int activePlayer = 0;
  // sounds
  private Object explosionSound;
  private Object spySound;
  private Object shieldSound;
  // buildings
  private Image buildingsImage;
  /**
   * This is the first sprite cell per building type; the parts of larger buildings use the cells
   * that follow.
   */
  private static final int[] buildingFrames = {7, 6, 4, 8, 12, 0};
  public static final String[] buildingNames = {
    "Missile Silo", "Shield Generator",
    "Power Plant", "Air Field", "Laboratory",
    "Factory", "End Phase"
  };
  private Image flamesImage;
  private Image explosionsImage;
  private Image weaponsImage;
  // weapons: sprite rectangle, offset, velocity, acceleration, delay, flags and duration
  private static final int[][] weaponStats = {{33, 0, 11,  23,  6,-15,    0, 100,    0, 1000, 1, 1, 1000},
                                                { 0, 0, 30,  31, 22,  0,   96,  48,    0, 1000, 0, 1, 1000},
                                                {34,25, 10,   9,  6,  -1,  100,  25,  100, 1000, 1, 1, 1000},
                                                {46, 2, 23,  22,  1,  -1,   96,  48,    0, 1000, 0, 0, 1000},
                                                {33, 0, 11,  23,  6,   1,    0, 100,    0, 1000, 1, 1, 1000},
                                                { 0, 0,  0,   0,  0,   0,    0,   0,    0,    0, 0, 0, 1000}};
  public static final String[] actionNames = {
    "Missile", "Air Strike",
    "Artillery", "Spy Satellite", "Nuke",
    "Shield", "End Turn"
  };
  // cpu building order for each level
  private static final int[][] cpuBuildOrder = {{2, 0, 0, 0, 4, 0, 0},
                                                {2, 3, 5, 4},
                                                {2, 0, 5, 3, 1, 4, 0},
                                                {2, 3, 2, 0, 5, 1, 4},
                                                {2, 2, 1, 3, 5, 1, 2, 4, 0},
                                                {2, 2, 1, 0, 2, 3, 1, 4, 2, 5},
                                                {3, 5, 2, 4, 0, 3, 2, 0, 0, 0, 0, 0, 0}};
  // labels
  private static final Font labelFont = App.largeFont;
  // options menu font
  private static final Font menuFont = App.mediumFont;
  // info text font
  private static final Font infoFont = App.smallFont;
  // stats text font
  private static final Font statsFont = App.smallFont;
  // cached field image
  private Image frameBuffer = null;
  /**
   * This is the player whose field is in frameBuffer; -1 forces a rebuild.
   */
  private int cachedPlayer = -1;
  // does frameBuffer hold only the terrain, without buildings and shadows?
  private boolean terrainOnly = true;

  // game state
  private BattleState game;

  // isHost tells whether this device hosts a network match.
  public BattleScreen(BattleState game, boolean isHost) {
    this.game = game;
    this.isHost = isHost;
  }

  protected final void init() {
    loadTiles();
    // init images
    rectanglesImage = loadImage("rectangles");
    buildingsImage = loadImage("buildings");
    flamesImage = loadImage("flames");
    menuImage = loadImage("menu");
    numbersImage = loadImage("numbers");
    explosionsImage = loadImage("explosions");
    weaponsImage = loadImage("weapons");
    menuBackImage = loadImage("menuback");
    headsImage = loadImage("heads");
    // init audio
    explosionSound = loadMusic("explosion");
    spySound = loadMusic("spy");
    shieldSound = loadMusic("shield");
    // init for network match
    if (game.mode == 2) {
      connection = new BluetoothConnection("1647F68A914047659E6F7FCCDFD258B5");
      if (isHost) {
        // host a new session
        setScreen(0);
        connection.host();
      } else {
        // join a hosted session
        setScreen(1);
        connection.join();
      }
    }
    centerView();
  }

  protected final void onDestroy() {
    disconnect();
    closeMusic(explosionSound);
    closeMusic(spySound);
    closeMusic(shieldSound);
  }
  
  protected final void onPause() {
    stopMusic(explosionSound);
    stopMusic(spySound);
    stopMusic(shieldSound);
  }

  // Returns the animation clock, which leaves out the time spent rebuilding the cached image.
  private final long currentTime() {
    // timeOffset only ever decreases, by the time spent in each rebuild.
    return System.currentTimeMillis() + timeOffset;
  }

  // Loads the terrain tile images of both players.
  private final void loadTiles() {
    for (int i = 0; i < 2; i++) {
      tileImages[i] = loadImage("tiles" + game.terrainSets[i]);
    }
  }

  // Converts tile coordinates (column, row) to the screen ones (x, y).
  private final int[] toScreen(int column, int row) {
    // The projection is an isometric diamond. One column step moves 12 pixels right and 6 down,
    // and one row step moves 12 left and 6 down. Example: column 5, row 3 with no scroll gives
    // (24, 48). scrollY shifts by whole 12-pixel rows.
    return new int[] {(column - row - scrollX) * 12 + originX,
                      (column + row) * 12 / 2 - scrollY * 12 + originY};
  }

  // Converts tile coordinates (column, row) to the screen ones (x, y) with pixel offset.
  private final int[] toScreenOffset(int column, int row, int offsetX, int offsetY) {
    int[] result = toScreen(column, row);
    result[0] += offsetX;
    result[1] += offsetY;
    return result;
  }

  // Returns the first column of the row that may be visible on screen.
  private final int firstColumn(int row) {
    // There are three lower bounds: the field's first column, and the left and top screen edges
    // taken as diagonals. With no scroll, row 10 starts at max(minX, 8, -12).
    return Math.max(Math.max(game.minX, row + scrollX - 2 - originX / 12),
                    2 * scrollY - row - 2 - 2 * originY / 12);
  }

  // Returns the column after the last one of the row that may be visible on screen.
  private final int lastColumn(int row) {
    // The bound is exclusive. With no scroll, row 10 ends before min(maxX, 28, 25).
    return Math.min(Math.min(game.maxX, 17 + row + scrollX + 1 - originX / 12),
                    2 * (17 + scrollY) - row + 1 - 2 * originY / 12);
  }

  // Returns the first column of the row to draw for the given player.
  private final int startColumn(int player, int row) {
    return Math.max(firstColumn(row), game.rowStart(player, row));
  }

  // Returns the column after the last one of the row to draw for the given player.
  private final int endColumn(int player, int row) {
    return Math.min(lastColumn(row), game.rowEnd(player, row));
  }

  // Puts the cursor in the middle of the field and scrolls it into view.
  private final void centerView() {
    cursorX = (game.minX + game.maxX) / 2;
    cursorY = (game.minY + game.maxY) / 2;
    scrollX = 0;
    scrollY = 0;
    // The cache was drawn at the scroll before this reset, which clampScroll no longer sees.
    cachedPlayer = -1;
    clampScroll();
  }

  // Scrolls the viewport to make sure the cursor's area is visible.
  private final void clampScroll() {
    int oldX = scrollX;
    int oldY = scrollY;
    // cursor's area
    int[] area = game.areaBounds(cursorX - 2, cursorY - 2, selWidth + 4, selHeight + 4);
    // The selection gets a two-cell margin, and a null area leaves the scroll unchanged.
    if (area != null) {
      if (area[0] < scrollX) {
        scrollX = Math.max(0, area[0]);
      }
      if (area[1] < scrollY) {
        scrollY = Math.max(0, area[1]);
      }
      // The scroll ranges over 0 to 5 horizontally and 0 to 2 vertically, and the window spans 18
      // tiles. The right and bottom checks run last, so an area wider than the window keeps its
      // far edge in view.
      if (area[0] + area[2] >= scrollX + 11 + 7) {
        scrollX = Math.min(23 - 9 - 9, area[0] + area[2] - 11 - 7);
      }
      if (area[1] + area[3] >= scrollY + 11 + 7) {
        scrollY = Math.min(20 - 9 - 9, area[1] + area[3] - 11 - 7);
      }
    }
    if (oldX != scrollX || oldY != scrollY) {
      // The cached image depends on the scroll, so any change to it invalidates the cache.
      cachedPlayer = -1;
    }
  }

  // Scrolls the battlefield.
  private final void scrollByKey(int key) {
    if (isUp(key)) {
      if (scrollY > 0) {
        scrollY--;
        cachedPlayer = -1;
      }
    } else if (isDown(key)) {
      if (scrollY < 20 - 9 - 9) {
        scrollY++;
        cachedPlayer = -1;
      }
    }
    if (isLeft(key)) {
      if (scrollX > 0) {
        scrollX--;
        cachedPlayer = -1;
      }
    } else if (isRight(key)) {
      if (scrollX < 23 - 9 - 9) {
        scrollX++;
        cachedPlayer = -1;
      }
    }
  }

  // Moves the cursor on the tilemap.
  private final void moveCursor(int key) {
    int x = cursorX;
    int y = cursorY;
    if (isUp(key)) {
      y--;
    } else if (isDown(key)) {
      y++;
    }
    if (isLeft(key)) {
      x--;
    } else if (isRight(key)) {
      x++;
    }
    // move if in the allowed area
    if (game.fitsArea(x, y, selWidth, selHeight)) {
      // This is reached only when the whole selection fits at the new place; otherwise the cursor
      // stays put.
      cursorX = x;
      cursorY = y;
    }
    // This runs even without a move, so the view catches up after the selection size has changed.
    clampScroll();
  }

  // Draws terrain of the given player.
  private final void drawTerrain(int player) {
    // fill background when needed
    if (originX > 0 || originY > 0) {
      // terrainSets values start at 1.
      fillRect(0, 0, 208, 208, shadeColors[game.terrainSets[player] - 1]);
    }
    // draw terrain
    Image image = tileImages[player];
    // The sheet holds 12-pixel tiles in rows of w cells. Example: a sheet 96 pixels wide gives w
    // 8, so code 19 is row 2, column 3.
    int w = image.getWidth() / 12;
    // Terrain is laid on a plain 12-pixel grid from the origin, limited to the 23 by 20 tile area.
    int x = originX;
    int y = originY;
    // draw from top to bottom, left to right (only the visible area)
    for (int row = scrollY; row < Math.min(scrollY + 11 + 7, 20); row++) {
      for (int column = scrollX; column < Math.min(scrollX + 11 + 7, 23); column++, x += 12) {
        // find tile
        int code = game.tileIndex(player, column, row);
        int tileY = code / w;
        int tileX = code - tileY * w;
        graphics.setClip(x, y, 12, 12);
        graphics.drawImage(image, x - tileX * 12, y - tileY * 12, Graphics.LEFT | Graphics.TOP);
      }
      x = originX;
      y += 12;
    }
    // mark hit cells and cells with a count
    int hitCell = 11 + game.terrainSets[player] - 1;
    // Hit cells show cell 10 on buildings and cell 11 + set - 1 elsewhere. Unhit cells with a
    // count show cell 1.
    for (int row = game.minY; row < game.maxY; row++) {
      int end = endColumn(player, row);
      for (int column = startColumn(player, row); column < end; column++) {
        int data = game.cell(player, column, row);
        if (BattleState.isHit(data)) {
          drawSpriteCellAt(rectanglesImage, toScreen(column, row),
                           BattleState.hasBuilding(data) ? 10 : hitCell, 24, 12);
        } else {
          int count = BattleState.hintCount(data);
          if (count > 0) {
            drawSpriteCellAt(rectanglesImage, toScreen(column, row), 1, 24, 12);
          }
        }
      }
    }
  }

  // Renders flames on burning cells.
  private final void drawFlames(int player) {
    // animation clock
    int n = (int) (currentTime() / 100);
    for (int row = game.minY; row < game.maxY; row++) {
      int end = endColumn(player, row);
      for (int column = startColumn(player, row); column < end; column++) {
        int data = game.cell(player, column, row);
        if (BattleState.isHit(data) && BattleState.terrainType(data) == 4) {
          // The per-cell multipliers spread the phase so neighbouring flames do not flicker in
          // step. The int cast of the clock can wrap negative, and Math.abs followed by % 4 keeps
          // the index within 0 to 3.
          int i = Math.abs(n + column * 5051 + row * 7919) % 4;
          drawSpriteCellAt(flamesImage, toScreenOffset(column, row, 7, -9), i, 10, 18);
        }
      }
    }
  }

  // Renders buildings on top of terrain.
  private final void drawBuildings(int player) {
    // draw buildings and counts
    for (Enumeration buildings = game.buildings[player].elements(); buildings.hasMoreElements();) {
      int[] place = (int[]) buildings.nextElement();
      int tile = game.cell(player, place[0], place[1]);
      if (!BattleState.isRuin(tile)) {
        int pieces = BattleState.hintCount(tile);
        // A building with a count shows the number badge instead of its parts.
        if (pieces > 0) {
          // background of the count
          int[] position = toScreen(place[0], place[1]);
          int x = position[0] + 12 - 3;
          int y = position[1] + 6 - 4;
          fillRect(x - 1, y - 1, 9, 10, 0x000000);
          drawSpriteCell(numbersImage, x, y, pieces, 7, 8);
        } else {
          int type = BattleState.buildingType(tile);
          int[] size = BattleState.buildingSpecs[type];
          int frame = buildingFrames[type];
          for (int j = 0; j < size[1]; j++) {
            for (int i = 0; i < size[0]; i++) {
              int data = game.cell(player, place[0] + i, place[1] + j);
              // draw the parts that have not been hit
              if (!BattleState.isHit(data)) {
                drawSpriteCellAt(buildingsImage,
                                 toScreenOffset(place[0] + i, place[1] + j,
                                                0, -13),
                                 frame, 24, 24);
              }
              // This advances for hit parts as well, so each part keeps its own cell. Parts take
              // consecutive cells, row by row, starting from buildingFrames[type].
              frame++;
            }
          }
        }
      }
    }
    // draw marked cells in the visible area
    for (int row = game.minY; row < game.maxY; row++) {
      // Marks are drawn over the whole visible area, not only over the player's rows.
      int end = lastColumn(row);
      for (int column = firstColumn(row); column < end; column++) {
        int value = BattleState.markLevel(game.cell(player, column, row));
        if (value > 0) {
          drawSpriteCellAt(rectanglesImage, toScreen(column, row), 14, 24, 12);
        }
      }
    }
  }

  // Renders the player's own field from the cached terrain, with flames and buildings on top.
  private final void drawTerrainCache(int player) {
    // frameBuffer is shared with drawCachedView, which also bakes in buildings and shadows.
    // Changing player or switching between the two views forces a rebuild. Flames and buildings
    // are drawn on top every frame because the flames animate.
    if (frameBuffer == null || cachedPlayer != player || !terrainOnly) {
      long start = currentTime();
      // create the buffer once
      if (frameBuffer == null) {
        frameBuffer = Image.createImage(208, 208);
      }
      // redirect to back buffer
      Graphics old = graphics;
      graphics = frameBuffer.getGraphics();
      // draw to the image
      drawTerrain(player);
      graphics = old;
      cachedPlayer = player;
      terrainOnly = true;
      // The rebuild time is taken off the animation clock, so attacks and flames carry on where
      // they were instead of jumping ahead.
      timeOffset -= currentTime() - start;
    }
    // blit from the preprocessed image
    drawImage(frameBuffer, 0, 0);
    // moving parts
    drawFlames(player);
    drawBuildings(player);
  }

  // Renders shadows above the enemy's areas, covering not found objects.
  private void drawShadows(int player) {
    if (App.revealAll) return;
    for (int row = game.minY; row < game.maxY; row++) {
      int end = lastColumn(row);
      for (int column = firstColumn(row); column < end; column++) {
        int data = game.cell(player, column, row);
        // The shadow cell is 7 for water, 1 for ruins and 0 for hit building parts. Otherwise it
        // is 2 plus the terrain type, and at least 3 once hit.
        if (BattleState.visibility(data) == 0) {
          int state = 7;
          if (BattleState.isLand(data)) {
            if (BattleState.isRuin(data)) {
              state = 1;
            } else if (BattleState.hasBuilding(data) && BattleState.isHit(data)) {
              state = 0;
            } else {
              state = 2 + (BattleState.isHit(data) ?
                           Math.max(BattleState.terrainType(data), 1) : BattleState.terrainType(data));
            }
          }
          int x = (column - row - scrollX) * 12 + originX;
          int y = (column + row) * 12 / 2 - scrollY * 12 + originY;
          graphics.setClip(x, y, 24, 12);
          // Sheet cells are 24 pixels wide, so state 3 draws from an x offset of 72.
          graphics.drawImage(rectanglesImage, x - state * 2 * 12, y, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
  }

  // Renders the player's area, optimizing in regard to the area visibility.
  private final void drawCachedView(int player) {
    // This view bakes buildings and shadows into the buffer (terrainOnly false), so the next
    // drawTerrainCache call rebuilds it.
    if (frameBuffer == null || cachedPlayer != player || terrainOnly) {
      long start = currentTime();
      // create the buffer once
      if (frameBuffer == null) {
        frameBuffer = Image.createImage(208, 208);
      }
      // redirect to back buffer
      Graphics old = graphics;
      graphics = frameBuffer.getGraphics();
      // draw to the image
      drawTerrain(player);
      drawBuildings(player);
      drawShadows(player);
      graphics = old;
      cachedPlayer = player;
      terrainOnly = false;
      timeOffset -= currentTime() - start;
    }
    // blit from the preprocessed image
    drawImage(frameBuffer, 0, 0);
  }

  // Renders statistics for the given player.
  private final void drawStats(int player) {
    drawDefaultPanel(10, 15, 188, 178);
    // font
    int step = 1 + statsFont.getHeight();
    // print tile label
    drawText(statsFont, "Blocks Hit", 0xffffff, 20, 25, Graphics.LEFT | Graphics.TOP);
    drawText(statsFont, "" + game.blocksHit[player], 0xffffff, 183, 25, Graphics.RIGHT | Graphics.TOP);
    int y = 25 + step + 5;
    // print destroyed building labels
    drawText(statsFont, "Buildings Destroyed", 0xffffff, 20, y, Graphics.LEFT | Graphics.TOP);
    y += step;
    for (int i = 0; i < 6; i++) {
      if (game.buildingsDestroyed[player][i] > 0) {
        drawText(statsFont, buildingNames[i], 0xffffff, 20, y, Graphics.LEFT | Graphics.TOP);
        drawText(statsFont, "" + game.buildingsDestroyed[player][i], 0xffffff, 183, y, Graphics.RIGHT | Graphics.TOP);
        y += step;
      }
    }
  }

  // Saves the game and the statistics.
  private final void finishGame() {
    showSaving();
    // vs cpu
    if (game.mode == 0) {
      game.save("imicgs3");
    } else {
      game.save("imivgs3");
    }
    MapProgress.saveProgress("imicss3");
  }

  // Handles key presses on the round screen.
  private final void handleSetupKey(int key) {
    // Hotseat starts with the back key and the other modes with select. A player with no blocks
    // hit skips the statistics (phase 1).
    if (game.mode != 1 ? isSelect(key) : isBack(key)) {
      changeState(game.blocksHit[game.currentPlayer] == 0 ? 2 : 1);
      return;
    } else if (App.cheats) {
      if (key == KEY_STAR) {
        // current player wins
        recordWinner(game.currentPlayer);
      } else if (key == KEY_POUND) {
        // opponent wins
        recordWinner(game.currentPlayer ^ 1);
      }
    }
  }

  // Draws the progress bar with the given bounds.
  private final void drawProgressBar(int x, int y, int width, int height, int value, int color) {
    // bar
    int w = (width - 11) / 10;
    // With width 158, w is 14, giving a bar 150 wide with ten 14-pixel segments.
    fillRect(x, y, (w + 1) * 10, height, 0x7f7f7f);
    // progress
    for (int i = 0; i < 10; i++) {
      // Segment i lights when value exceeds 325 * i / 9, giving thresholds 0, 36, 72 and so on up
      // to 288 and 325. A value of 0 lights none, and anything above 325 lights all ten.
      fillRect(x + 1 + i * (w + 1), y + 1, w, height - 2, value > 325 * i / 9 ? color : 0xffffff);
    }
  }

  // Renders the round summary.
  private final void drawRoundScreen() {
    fillRect(0, 0, 208, 208, game.currentPlayer == 0 ? 0x084303 : 0x7e0001);
    // player portrait
    drawPanel(15, 35, 178, 61, App.panelImage, 5, 0xffffff);
    drawSpriteCell(headsImage, 20, 40, game.currentPlayer, 59, 51);
    // round and player
    drawText(labelFont, "Round: " + game.round, 0x000000, 84, 43, Graphics.LEFT | Graphics.TOP);
    drawText(labelFont, "Player: " + (game.currentPlayer + 1), 0x000000, 84, 60, Graphics.LEFT | Graphics.TOP);
    // energy
    drawDefaultPanel(15, 110, 178, 75);
    drawText(labelFont, "Player 1", 0xffffff, 25, 116, Graphics.LEFT | Graphics.TOP);
    drawProgressBar(25, 137, 158, 10, game.energy[0], 0x00ff00);
    drawText(labelFont, game.mode == 0 ? "CPU" : "Player 2", 0xffffff, 25, 146, Graphics.LEFT | Graphics.TOP);
    drawProgressBar(25, 167, 158, 10, game.energy[1], 0xff0000);

    if (game.mode != 1) {
      drawLeftLabel("Start");
    } else {
      drawRightLabel("Start");
    }
  }

  // Handles key presses on the statistics screen.
  private final void handleStatsKey(int key) {
    if (isSelect(key)) {
      changeState(2);
    }
  }

  // Renders the player's field with the statistics.
  private final void drawStatsScreen() {
    drawTerrainCache(game.currentPlayer);
    drawStats(game.currentPlayer);
    drawLeftLabel("Continue");
  }

  // Handles main menu key-presses.
  private final void handleBuildMenuKey(int key) {
    if (isUp(key)) {
      if (buildIndex > 0) {
        buildIndex--;
      } else {
        // rewind
        buildIndex = 6;
      }
    } else if (isDown(key)) {
      if (buildIndex < 6) {
        buildIndex++;
      } else {
        // rewind
        buildIndex = 0;
      }
    } else if (isSelect(key)) {
      if (buildIndex == 6) {
        // end the build phase
        changeState(4);
        return;
      } else {
        // select tile to construct on
        changeState(3);
        return;
      }
    } else if (isBack(key)) {
      // open options
      setScreen(6);
      return;
    } else if (key == KEY_NUM0) {
      // show the help window
      setScreen(7);
      return;
    }
  }

  // Renders the build options for the player's battlefield.
  private final void drawBuildMenu() {
    drawTerrainCache(game.currentPlayer);
    // building counts
    int[] counts = game.buildingCounts(game.currentPlayer);
    // remaining construction
    int[] progress = game.constructionLeft(game.currentPlayer);

    // moves left
    drawDefaultPanel(189, 0, 19, 20);
    // Counts are capped at 10, the highest digit cell used.
    drawSpriteCell(numbersImage, 195, 6, Math.min(game.movesLeft[game.currentPlayer], 10), 7, 8);
    int x = 0;
    int y = 0;
    // print menu icons and availability condition
    for (int i = 0; i <= 6; i++, y += 19) {
      drawSpriteCell(menuBackImage, x, y, i == buildIndex ? 1 : 0, 38, 19);
      drawSpriteCell(menuImage, 3 + x, y, 2 * i, 15, 15);
      if (i < 6) {
        int count = Math.min(counts[i], 10);
        drawSpriteCell(numbersImage, 23 + x, y + 3, count, 7, 8);
        int total = BattleState.buildingSpecs[i][2];
        // Example: a total of 40 with 10 left draws 11 pixels. Nothing is drawn while none is
        // built yet.
        int width = (total - progress[i]) * 15 / total;
        if (width > 0) {
          drawLine(3 + x, 3 + y + 13, 3 + x + width, 3 + y + 13, 0x00ff00);
        }
      }
    }
    // highlight details
    if (App.showHelp && buildIndex < 6) {
      int step = 1 + infoFont.getHeight();
      drawShadowText(infoFont, buildingNames[buildIndex], 0xffffff, 104, 5, Graphics.HCENTER | Graphics.TOP);
      drawShadowText(infoFont, "Construction: " + BattleState.buildingSpecs[buildIndex][2], 0xffffff, 104, 5 + 2 * step, Graphics.HCENTER | Graphics.TOP);
    }

    drawLeftLabel("Select");
    drawRightLabel("Menu");
  }

  // Handles key presses while placing a building.
  private final void handlePlacementKey(int key) {
    moveCursor(key);
    if (isSelect(key)) {
      if (game.canBuild(game.currentPlayer, cursorX, cursorY, buildIndex)) {
        recordBuild(game.currentPlayer, cursorX, cursorY, buildIndex);
        // After a build, the player stays in the build menu while moves remain.
        if (game.movesLeft[game.currentPlayer] > 0) {
          // stay
          changeState(2);
        } else {
          // no additional moves
          changeState(4);
        }
        return;
      }
    } else if (isBack(key)) {
      changeState(2);
    }
  }

  // Renders the battlefield to place buildings on.
  private final void drawPlacement() {
    drawTerrainCache(game.currentPlayer);
    int source = game.canBuild(game.currentPlayer, cursorX, cursorY, buildIndex) ? 8 : 9;
    for (int column = cursorX; column < cursorX + BattleState.buildingSpecs[buildIndex][0]; column++) {
      for (int row = cursorY; row < cursorY + BattleState.buildingSpecs[buildIndex][1]; row++) {
        drawSpriteCellAt(rectanglesImage, toScreen(column, row), source, 24, 12);
      }
    }

    drawLeftLabel("Build");
    drawRightLabel("Back");
  }

  // Handles production menu key-presses.
  private final void handleProduceKey(int key) {
    if (isUp(key)) {
      if (produceIndex > 0) {
        produceIndex--;
      } else {
        // rewind
        produceIndex = 6;
      }
    } else if (isDown(key)) {
      if (produceIndex < 6) {
        produceIndex++;
      } else {
        // rewind
        produceIndex = 0;
      }
    } else if (isSelect(key)) {
      if (produceIndex == 6) {
        // end turn
        changeState(6);
        return;
      } else if (App.unlockActions || game.canUseAction(game.currentPlayer, produceIndex)) {
        // select tile to place
        changeState(5);
        return;
      }
    } else if (isBack(key)) {
      // open options
      setScreen(6);
      return;
    } else if (key == KEY_NUM0) {
      // help
      setScreen(7);
      return;
    }
  }

  // Renders the production menu for the opponent's battlefield.
  private final void drawProduceMenu() {
    drawCachedView(game.currentPlayer ^ 1);
    // draw menu
    int y = 0;
    int x = 0;
    for (int i = 0; i <= 6; i++, y += 19) {
      x = 0;
      drawSpriteCell(menuBackImage, 170 + x, y, i == produceIndex ? 1 : 0, 38, 19);
      drawSpriteCell(menuImage, 173 + x, y, 2 * i + 1, 15, 15);
      if (i < 6) {
        // count of the action, greyed out when it can't be used
        int value = Math.min(game.actionStock[game.currentPlayer][i], 10);
        if (game.canUseAction(game.currentPlayer, i)) {
          drawSpriteCell(numbersImage, 193 + x, y + 3, value, 7, 8);
        } else {
          // The greyed digits sit 11 cells after the normal ones.
          drawSpriteCell(numbersImage, 193 + x, y + 3, value + 11, 7, 8);
        }
        int progress = game.actionProgress[game.currentPlayer][i];
        // Example: a progress of 20 out of 40 draws 7 pixels.
        int width = progress * 15 / BattleState.actionSpecs[i][1];
        if (width > 0) {
          drawLine(173 + x, 3 + y + 13, 173 + x + width, 3 + y + 13, 0x00ff00);
        }
      }
    }
    // show description
    if (App.showHelp && produceIndex < 6) {
      int step = 1 + infoFont.getHeight();
      drawShadowText(infoFont, actionNames[produceIndex], 0xffffff, 104, 5, Graphics.HCENTER | Graphics.TOP);
      drawShadowText(infoFont, "Production: " + BattleState.actionSpecs[produceIndex][1], 0xffffff, 104, 5 + 2 * step, Graphics.HCENTER | Graphics.TOP);
      drawShadowText(infoFont, "Buildings:", 0xffffff, 104, 5 + 3 * step, Graphics.HCENTER | Graphics.TOP);
      y = 5 + 4 * step;
      int buildings = BattleState.actionSpecs[produceIndex][0];
      for (int i = 0; i < 6; i++) {
        // Power Plant (index 2) is listed for every action, and bit i of the mask adds building i.
        if (i == 2 || (buildings & (1 << i)) != 0) {
          drawShadowText(infoFont, buildingNames[i], 0xffffff, 104, y, Graphics.HCENTER | Graphics.TOP);
          y += step;
        }
      }
    }

    drawLeftLabel("Select");
    drawRightLabel("Menu");
  }

  // Handles key presses while aiming an action.
  private final void handleTargetKey(int key) {
    moveCursor(key);
    if (isSelect(key)) {
      recordAttack(game.currentPlayer, cursorX, cursorY, produceIndex);
      // exit the menu
      changeState(4);
      return;
    } else if (isBack(key)) {
      // back to the production menu
      changeState(4);
    }
  }

  // Renders the target area of the selected action.
  private final void drawTargeting() {
    // The shield targets the player's own field, and every other action the opponent's.
    if (produceIndex == 5) {
      drawTerrainCache(game.currentPlayer);
    } else {
      drawCachedView(game.currentPlayer ^ 1);
    }
    // draw placement
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        // Pattern cell (i, j) is at index i + j * 4, with the cursor as its top-left.
        if (BattleState.actionPatterns[produceIndex][i + j * 4]) {
          drawSpriteCellAt(rectanglesImage, toScreen(cursorX + i, cursorY + j), 8, 24, 12);
        }
      }
    }
    // mark shield generators in the area
    if (produceIndex == 5) {
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 4; j++) {
          if (BattleState.actionPatterns[produceIndex][i + j * 4]) {
            int data = game.cell(game.currentPlayer, cursorX + i, cursorY + j);
            if (!BattleState.isHit(data)) {
              if (BattleState.hasBuilding(data)) {
                // Type 1 is the Shield Generator; standing ones inside the area are marked with
                // cell 9.
                if (BattleState.buildingType(data) == 1) {
                  drawSpriteCellAt(rectanglesImage, toScreen(cursorX + i, cursorY + j), 9, 24, 12);
                }
              }
            }
          }
        }
      }
    }
    drawLeftLabel("Use");
    drawRightLabel("Back");
  }

  // Handles key presses on the opponent's statistics.
  private final void handleOpponentResultKey(int key) {
    if (isSelect(key)) {
      // back to start
      changeState(0);
      return;
    }
  }

  // Renders battle result for the opponent's area.
  private final void drawOpponentResult() {
    drawCachedView(game.currentPlayer ^ 1);
    drawStats(game.currentPlayer ^ 1);
    drawLeftLabel("Continue");
  }

  // Handles the key to exit from the multiplayer waiting screen.
  private final void handleConnectingKey(int key) {
    if (isBack(key)) {
      // ask to cancel
      overlayState = 1;
      return;
    }
  }

  // Renders progress of the connection waiting.
  private final void drawWaitingProgress() {
    clearScreen();
    // frame
    drawDefaultPanel(10, 70, 188, 50);
    // print status
    drawText(textFont, connection.statusText, 0xffffff, 20, 80, Graphics.LEFT | Graphics.TOP);
    // draw progress bar
    fillRect(20, 100, 168, 10, 0xffffff);
    // The bar sweeps 166 pixels every 2000 ms, so at 1000 ms it is 83 pixels wide.
    fillRect(21, 101, (int) (currentTime() % 2000 * 166) / 2000, 8, 0x7f7f7f);
    drawRightLabel("Cancel");
  }

  // Handles the key on the connection failure screen.
  private final void handleConnectionFailedKey(int key) {
    if (isSelect(key)) {
      // free resources and exit
      frameBuffer = null;
      // The game and statistics are saved even though the connection failed.
      finishGame();
      // change the screen
      App.instance.showMenu();
      return;
    }
  }

  // Renders display connection failed warning.
  private final void drawConnectionFailed() {
    clearScreen();
    // print status
    drawDefaultDialog(textFont, 84, 168, "Connection failed!");
    drawLeftLabel("Continue");
  }

  // Handles player's keys.
  private final void handlePhaseKey(int key) {
    switch(game.phase) {
    case 0:
      // round info
      handleSetupKey(key);
      break;
    case 1:
      // statistics
      handleStatsKey(key);
      break;
    case 2:
      // build options
      handleBuildMenuKey(key);
      break;
    case 3:
      // place building
      handlePlacementKey(key);
      break;
    case 4:
      // production options
      handleProduceKey(key);
      break;
    case 5:
      // use weapon or spy
      handleTargetKey(key);
      break;
    case 6:
      // end of the turn
      handleOpponentResultKey(key);
      break;
    }
  }

  // Renders the current player's state depending on their actions.
  private final void drawState() {
    switch(game.phase) {
    case 0:
      // round info
      drawRoundScreen();
      break;
    case 1:
      // stats
      drawStatsScreen();
      break;
    case 2:
      // build options
      drawBuildMenu();
      break;
    case 3:
      // place building
      drawPlacement();
      break;
    case 4:
      // production options
      drawProduceMenu();
      break;
    case 5:
      // use weapon or spy
      drawTargeting();
      break;
    case 6:
      // battle result
      drawOpponentResult();
      break;
    }
  }

  // Handles keys while waiting for the opponent.
  private final void handleWaitingKey(int key) {
    if (game.mode == 2 && isBack(key)) {
      // ask to quit
      overlayState = 2;
      return;
    }
    scrollByKey(key);
  }

  // Renders battlefield scene in the idle state.
  private final void drawWaiting() {
    // blit from the preprocessed image
    drawTerrainCache(game.localPlayer);
    // hint for the player
    drawShadowText(labelFont, game.mode == 0 ? "Waiting for CPU..." : "Waiting for player...",
                   0xffffff, 104, 74, Graphics.HCENTER | Graphics.TOP);
    // allow to cancel
    if (game.mode == 2) {
      drawRightLabel("Cancel");
    }
  }

  // Applies the action once its delay has passed and ends the animation.
  private final void updateAttack() {
    // Rows are indexed by action. Entries [4] and [5] are the pixel offset and [6] and [7] the
    // velocity in pixels per second. [8] is the acceleration and [9] the delay in ms before
    // impact. A nonzero [10] hides the missile after impact and a nonzero [11] shows the
    // explosion. [12] is the time in ms after impact before the turn goes on.
    int[] data = weaponStats[attackType];
    long time = currentTime() - attackStart - data[9];
    // This reads as (time >= 0 && !attackDone) || !animations. attackDone keeps the effect from
    // being applied twice. With animations off, the effect is applied in the first call, made from
    // startAttack.
    if (time >= 0 && !attackDone || !App.animations) {
      switch(attackType) {
      case 3:
        // show spied area
        game.spy(attackPlayer ^ 1, attackX, attackY);
        stopMusic(spySound);
        playMusic(spySound);
        break;
      case 5:
        // put shield
        game.shield(attackPlayer, attackX, attackY);
        stopMusic(shieldSound);
        playMusic(shieldSound);
        break;
      default:
        // missile etc.
        game.strike(attackPlayer ^ 1, attackX, attackY, attackType);
        stopMusic(explosionSound);
        playMusic(explosionSound);
        break;
      }
      cachedPlayer = -1;
      attackDone = true;
    }
    // The total length is the delay plus the time after impact. That is 2000 ms for rows with a
    // 1000 ms delay and 1000 ms for the shield, whose delay is 0.
    if (time >= data[12] || !App.animations) {
      // continue with the next screen
      advanceTurn();
    }
  }

  // Handles navigation while an attack animation plays.
  private final void handleAnimationKey(int key) {
    scrollByKey(key);
  }

  // Renders a shooting animations.
  private final void drawAttack() {
    int[] data = weaponStats[attackType];
    long end = currentTime() - attackStart;
    long start = end - data[9];

    // Outside hotseat, the player who watches the other side act sees their own field.
    if (game.mode != 1 && game.localPlayer != game.currentPlayer) {
      drawTerrainCache(game.localPlayer);
    } else if (attackType != 5) {
      // show the target's area
      drawCachedView(attackPlayer ^ 1);
    } else {
      drawTerrainCache(attackPlayer);
    }
    // explosion
    if (start >= 0 && data[11] != 0) {
      // Explosion frames advance every 100 ms from impact, so nothing is drawn after frame 5, at
      // 600 ms.
      int frame = (int) (start / 100);
      if (frame < 6) {
        for (int i = 0; i < 4; i++) {
          for (int j = 0; j < 4; j++) {
            if (BattleState.actionPatterns[attackType][i + j * 4]) {
              int blastX = attackX + i;
              int blastY = attackY + j;
              drawSpriteCellAt(explosionsImage, toScreenOffset(blastX, blastY, 4, -7 + 3), frame, 13, 13);
            }
          }
        }
      }
    }
    // missile
    if (start <= 0 || data[10] == 0) {
      // convert tile coordinates to screen ones x, y
      int[] position = toScreenOffset(attackX, attackY, data[4], data[5]);
      // start is negative before impact, so the velocity terms move the sprite toward the target
      // and reach the target offset at start 0. After impact, rows with a nonzero [10] no longer
      // draw the sprite.
      position[0] += data[6] * start / 1000;
      // The acceleration term is zero at impact, since end then equals the delay. For the missile
      // row (vertical velocity 100, no acceleration), the sprite sits 50 pixels above its landing
      // spot 500 ms before impact. start and end are long, so the products do not overflow int.
      position[1] += (data[7] * start / 1000 + (data[8] * end * end - data[8] * data[9] * data[9]) / 2000000);
      drawSpriteFrameAt(weaponsImage, position, data);
    }
  }

  // Handles key-presses while help is showed.
  private final void handleHelpKey(int key) {
    if (key == KEY_NUM0) {
      // back
      setScreen(3);
      return;
    }
    scrollByKey(key);
  }

  // Renders the help screen over the current field.
  private final void drawHelp() {
    switch(game.phase) {
    case 2:
      // preprocessed player's area
      drawTerrainCache(game.currentPlayer);
      break;
    case 4:
      // preprocessed opponent's area
      drawCachedView(game.currentPlayer ^ 1);
      break;
    }
    drawShadowText(infoFont, "Press '0' to exit", 0xffffff, 104, 193, Graphics.HCENTER | Graphics.TOP);
  }

  // Handles key-presses while result screen displays.
  private final void handleResultKey(int key) {
    if (isSelect(key)) {
      // free resources
      resultImage = null;
      // view the fields
      setScreen(10);
      return;
    }
  }

  // Renders match outcome.
  private final void drawResult() {
    // image
    drawImage(resultImage, 0, 0);
    // message
    int y;
    String message;
    if (screenState == 8) {
      // victory
      y = 10;
      message = game.mode == 0 ? "You've conquered an island!" : "Victory!";
    } else {
      // defeat
      y = 178;
      message = "You are defeated!";
    }
    Vector lines = new Vector();
    wrapText(message, labelFont, 188, lines);
    for (int i = 0; i < lines.size(); i++) {
      drawShadowText(labelFont, (String) lines.elementAt(i),
                     0xffffff, 104, y + i * labelFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
    }
    drawLeftLabel("Continue");
  }

  // Handles key presses while viewing the fields after the match.
  private final void handlePlayerViewKey(int key) {
    if (isSelect(key)) {
      if (game.mode == 0) {
        App.instance.showCampaign();
      } else {
        App.instance.showMenu();
      }
      return;
    } else if (isBack(key)) {
      // The back key flips between the two fields.
      activePlayer ^= 1;
      return;
    }
    scrollByKey(key);
  }

  // Renders the field of the viewed player.
  private final void drawPlayerView() {
    drawTerrainCache(activePlayer);
    drawShadowText(labelFont, "Player: " + (activePlayer + 1), 0xffffff, 104, 74, Graphics.HCENTER | Graphics.TOP);
    drawLeftLabel("Continue");
    drawRightLabel("Switch");
  }

  // Handles options menu key-presses.
  private final void handleOptionsKey(int key) {
    if (isUp(key)) {
      if (menuCursor > 0) {
        menuCursor--;
      } else {
        // rewind
        menuCursor = 3;
      }
    } else if (isDown(key)) {
      if (menuCursor < 3) {
        menuCursor++;
      } else {
        // rewind
        menuCursor = 0;
      }
    } else if (isSelect(key)) {
      switch(menuCursor) {
      case 0:
        // change help
        App.showHelp = !App.showHelp;
        break;
      case 1:
        // change animation
        App.animations = !App.animations;
        break;
      case 2:
        // surrender?
        overlayState = 3;
        return;
      case 3:
        // save and quit?
        overlayState = 2;
        return;
      }
      return;
    } else if (isBack(key)) {
      // return
      setScreen(3);
      return;
    }
  }

  // Renders available options.
  private final void drawOptions() {
    switch(game.phase) {
    case 2:
      // preprocessed player's area
      drawTerrainCache(game.currentPlayer);
      break;
    case 4:
      // preprocessed opponent's area
      drawCachedView(game.currentPlayer ^ 1);
      break;
    }
    int x = 10;
    int y = 64;
    int width = 188;
    int height = 80;
    drawDefaultPanel(x, y, width, height);
    // The first two labels are rebuilt on each draw so they show the current setting.
    menuLabels[0] = "Help: " + (App.showHelp ? "On" : "Off");
    menuLabels[1] = "Animations: " + (App.animations ? "On" : "Off");
    for (int i = 0; i < 4; i++) {
      drawText(menuFont, menuLabels[i], menuCursor == i ? 0xffff00 : 0xffffff,
               104, y + 10 + i * 15, Graphics.HCENTER | Graphics.TOP);
    }

    drawLeftLabel(menuCursor == 0 || menuCursor == 1 ? "Change" : "Select");
    drawRightLabel("Back");
  }

  // Runs the battle depending on the screen state.
  protected final void update() {
    switch(screenState) {
    case 4:
      // let cpu build or shoot if possible
      if (game.mode == 0) {
        // The cpu acts one step per update. It keeps going while screen 4 shows, because
        // advanceTurn returns to that screen after each of its attacks.
        runCpuTurn();
      }
      break;
    case 5:
      // process shot animation
      updateAttack();
      break;
    }
    // This runs on every screen, so peer messages and connection loss are also handled during
    // menus.
    processMessages();
  }

  // Handles the player's input depending on the screen state.
  protected final void handleKey(int key) {
    try {
      // The prompt takes every key until it is answered.
      if (overlayState != 0) {
        // confirm
        handleQuitConfirmKey(key);
        return;
      }
      switch(screenState) {
      case 0:
        // hosting
      case 1:
        // joining
        handleConnectingKey(key);
        break;
      case 2:
        // show failed connection warning
        handleConnectionFailedKey(key);
        break;
      case 3:
        // build, produce or navigate
        handlePhaseKey(key);
        break;
      case 4:
        // waiting for the opponent
        handleWaitingKey(key);
        break;
      case 5:
        // attack animation
        handleAnimationKey(key);
        break;
      case 6:
        // settings
        handleOptionsKey(key);
        break;
      case 7:
        // help
        handleHelpKey(key);
        break;
      case 8:
        // victory
      case 9:
        // defeat
        handleResultKey(key);
        break;
      case 10:
        // fields after the match
        handlePlayerViewKey(key);
        break;
      }
    } catch (Exception ex) {
      // An exception from a handler is printed and the key is dropped; the screen keeps running.
      ex.printStackTrace();
    }
  }

  // Renders the player's viewpoint depending on the screen state.
  protected final void render() {
    if (overlayState != 0) {
      // confirmation
      drawConfirm();
      return;
    }
    switch(screenState) {
    case 0:
      // hosting
    case 1:
      // joining
      drawWaitingProgress();
      break;
    case 2:
      // connection failed
      drawConnectionFailed();
      break;
    case 3:
      // build, produce or navigate
      drawState();
      break;
    case 4:
      // waiting for the opponent
      drawWaiting();
      break;
    case 5:
      // attack animation
      drawAttack();
      break;
    case 6:
      // settings
      drawOptions();
      break;
    case 7:
      // help
      drawHelp();
      break;
    case 8:
      // you win
    case 9:
      // you lose
      drawResult();
      break;
    case 10:
      // fields after the match
      drawPlayerView();
      break;
    }
  }

  // Handles key presses on the confirmation prompt.
  private final void handleQuitConfirmKey(int key) {
    if (isSelect(key)) {
      switch(overlayState) {
      // Leaving while connecting saves nothing, unlike Save and Quit.
      case 1:
        // free resources
        frameBuffer = null;
        // change the screen
        App.instance.showMenu();
        return;
      case 2:
        // free resources and exit
        frameBuffer = null;
        finishGame();
        // change the screen
        App.instance.showMenu();
        return;
      // On surrender, the opponent of the current player wins and the peer is told.
      case 3:
        // surrender
        recordWinner(game.currentPlayer ^ 1);
        overlayState = 0;
        return;
      }
    } else if (isBack(key)) {
      // hide prompt
      overlayState = 0;
      return;
    }
  }

  // Draws the confirmation prompt.
  private final void drawConfirm() {
    if (game.phase == 2 || screenState == 4) {
      drawTerrainCache(game.currentPlayer);
    } else if (game.phase == 4) {
      drawCachedView(game.currentPlayer ^ 1);
    } else {
      clearScreen();
    }
    drawDefaultDialog(menuFont, 74, 198, "Are you sure?");

    drawLeftLabel("Yes");
    drawRightLabel("No");
  }

  // Shows the screen for whoever moves next.
  private final void advanceTurn() {
    // Hotseat always shows the turn screens. In the other modes, the device whose side is not
    // moving waits on screen 4.
    if (game.mode != 1) {
      if (game.localPlayer == game.currentPlayer) {
        setScreen(3);
      } else {
        setScreen(4);
      }
    } else {
      setScreen(3);
    }
  }

  // Releases resources which are not used on some screens anymore.
  private final void releaseResources() {
    // This runs for the result screens. The images kept (tiles, rectangles, buildings, flames,
    // numbers) are the ones the after-match field view still draws, and frameBuffer is rebuilt on
    // first use.
    menuImage = null;
    explosionsImage = null;
    weaponsImage = null;
    menuBackImage = null;
    headsImage = null;
    frameBuffer = null;
    closeMusic(explosionSound);
    closeMusic(spySound);
    closeMusic(shieldSound);
  }

  // Changes the screen.
  private final void setScreen(int value) {
    screenState = value;
    running = true;

    switch(screenState) {
    case 1:
      // pause processing
    case 0:
      running = false;
      break;
    case 6:
      // reset the options menu
      menuCursor = 0;
      break;
    case 8:
      // free resources on the win results screen
      releaseResources();
      // load victory image
      resultImage = loadImage("victory");
      break;
    case 9:
      // free resources on the loss results screen
      releaseResources();
      // load defeat image
      resultImage = loadImage("defeat");
      break;
    case 10:
      // view the first player's field
      activePlayer = 0;
      break;
    }
  }
  
  // Sends the phase change to the peer and applies it.
  public final void changeState(int value) {
    // The phase is sent to the peer before it is applied here. The peer applies it through
    // applyState, not changeState, so it is never sent back. recordBuild, recordAttack and
    // recordWinner follow the same rule.
    if (connection != null) {
      connection.beginMessage(1);
      connection.writeInt(value);
      connection.sendMessage();
    }
    applyState(value);
  }
  
  // Switches to the given phase of the turn.
  private final void applyState(int value) {
    game.phase = value;
    // process actions
    switch(game.phase) {
    case 0:
      // start the round
      game.startRound();
      // This runs after startRound, so it sees the new round's current player.
      advanceTurn();
      // reset selection
      buildIndex = 0;
      produceIndex = 0;
      // reset cursor
      selWidth = 1;
      selHeight = 1;
      centerView();
      break;
    // The selection takes the building's size, and the cursor is re-centred if that size does not
    // fit where it is.
    case 3:
      // place building
      selWidth = BattleState.buildingSpecs[buildIndex][0];
      selHeight = BattleState.buildingSpecs[buildIndex][1];
      if (!game.fitsArea(cursorX, cursorY, selWidth, selHeight)) {
        centerView();
      }
      break;
    case 5:
      // select the action's target
      selWidth = 1;
      selHeight = 1;
      // The selection size becomes one past the highest set column index and row index of the
      // pattern.
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 4; j++) {
          if (BattleState.actionPatterns[produceIndex][i + j * 4]) {
            selWidth = Math.max(selWidth, i + 1);
            selHeight = Math.max(selHeight, j + 1);
          }
        }
      }
      if (!game.fitsArea(cursorX, cursorY, selWidth, selHeight)) {
        centerView();
      }
      break;
    // The current player wins if this turn left the opponent defeated; otherwise the turn passes.
    case 6:
      // the opponent is beaten
      if (game.isDefeated(game.currentPlayer ^ 1)) {
        // the current player wins
        recordWinner(game.currentPlayer);
      } else {
        // end the turn
        game.endTurn();
      }
      break;
    }
  }
  
  // Sends the building to the peer and places it.
  public final void recordBuild(int player, int x, int y, int value) {
    if (connection != null) {
      connection.beginMessage(2);
      connection.writeInt(player);
      connection.writeInt(x);
      connection.writeInt(y);
      connection.writeInt(value);
      connection.sendMessage();
    }
    applyBuild(player, x, y, value);
  }

  // Places the building on the battlefield.
  private final void applyBuild(int player, int x, int y, int value) {
    game.build(player, x, y, value);
    cachedPlayer = -1;
  }

  // Sends the action to the peer and runs its animation.
  public final void recordAttack(int player, int x, int y, int value) {
    if (connection != null) {
      connection.beginMessage(3);
      connection.writeInt(player);
      connection.writeInt(x);
      connection.writeInt(y);
      connection.writeInt(value);
      connection.sendMessage();
    }
    startAttack(player, x, y, value);
  }

  // Runs an action animation.
  private final void startAttack(int player, int x, int y, int value) {
    attackStart = currentTime();
    attackPlayer = player;
    attackX = x;
    attackY = y;
    attackType = value;
    attackDone = false;
    setScreen(5);
    updateAttack();
  }

  // Sends the winner to the peer and ends the match.
  private final void recordWinner(int winner) {
    if (connection != null) {
      connection.beginMessage(4);
      connection.writeInt(winner);
      connection.sendMessage();
    }
    applyWinner(winner);
  }

  // Ends the match with the given winner.
  private final void applyWinner(int player) {
    // win
    switch(game.mode) {
    case 0:
      // vs cpu
    case 2:
      // vs network
      if (player == game.localPlayer) {
        setScreen(8);
      } else {
        setScreen(9);
      }
      break;
    case 1:
      // hotseat
      if (player == game.currentPlayer) {
        setScreen(8);
      } else {
        setScreen(9);
      }
      break;
    }
    // record the result
    if (game.mode == 0) {
      if (player == game.localPlayer) {
        MapProgress.completeMove();
      } else {
        MapProgress.clearSelection();
      }
    }
  }

  // Picks an action for the computer player depending on the phase.
  public final void runCpuTurn() {
    // Each call performs one cpu step, and phases 3 and 5 are handled like 2 and 4. Building goes
    // on until nothing fits, and actions go on until none is usable.
    switch(game.phase) {
    case 0:
      // the next turn
      changeState(2);
      break;
    case 2:
    case 3:
      // build
      if (!placeCpuBuilding()) {
        // end the turn
        changeState(4);
      }
      break;
    case 4:
    case 5:
      // shoot or use spy
      if (!chooseCpuAction()) {
        // end the turn
        changeState(6);
      }
      break;
    case 6:
      // end the turn and show
      changeState(0);
      break;
    }
  }

  // Returns a random permutation of the numbers 0 to size - 1.
  private int[] shuffledIndices(int size) {
    int[] array = new int[size];
    for (int i = 0; i < size; i++) {
      array[i] = -1;
    }
    for (int i = 0; i < size; i++) {
      // Each value probes from a random slot to the next free one and lands in exactly one slot,
      // so the result is a permutation. A size of 0 gives an empty array.
      for (int j = Math.abs(App.random.nextInt()) % size; ; j = (j + 1) % size) {
        if (array[j] == -1) {
          // found
          array[j] = i;
          break;
        }
      }
    }
    return array;
  }

  // Places the next building of the cpu's build order, if possible.
  private boolean placeCpuBuilding() {
    // no moves left
    if (game.movesLeft[1] <= 0) {
      return false;
    }
    // find cells in random order
    int[] dirX = shuffledIndices(game.fieldWidth);
    int[] dirY = shuffledIndices(game.fieldHeight);
    // skip the entries of the build order that are already owned
    int[] order = cpuBuildOrder[game.level];
    int i = 0;
    int[] owned = game.ownedBuildings(game.currentPlayer);
    // The build order is indexed by game.level and holds building types. The loop walks it
    // cyclically, and each owned building uses up one matching entry; it stops at the first entry
    // left uncovered. Example: with order {2, 3, 5, 4} and one building of type 2 owned, entry 0
    // is used up, i stops at 1 and type 3 is tried first. Each pass lowers a positive count, so
    // the loop ends.
    while (owned[order[i]] != 0) {
      owned[order[i]]--;
      i = (i + 1) % order.length;
    }
    // If that building fits nowhere, the following entries of the order are tried in turn.
    for (int q = 0; q < order.length; q++) {
      int index = order[(i + q) % order.length];
      for (int j = 0; j < dirX.length; j++) {
        for (int k = 0; k < dirY.length; k++) {
          int x = game.minX + dirX[j];
          int y = game.minY + dirY[k];
          if (game.canBuild(1, x, y, index)) {
            recordBuild(1, x, y, index);
            return true;
          }
        }
      }
    }
    // nothing has been found
    return false;
  }

  // Uses a random action available to the cpu, if any.
  private boolean chooseCpuAction() {
    // Starts at a random action and takes the first usable one, going round cyclically.
    int random = Math.abs(App.random.nextInt()) % 6;
    for (int i = 0; i < 6; i++) {
      int production = (i + random) % 6;
      if (game.canUseAction(1, production)) {
        switch (production) {
        case 0:
        case 1:
        case 2:
        case 4:
          placeCpuWeapon(production);
          return true;
        case 3:
          placeCpuSpy();
          return true;
        case 5:
          placeCpuShield();
          return true;
        }
      }
    }
    return false;
  }

  // Scores a neighbour of a strike target.
  private int scoreMissileNeighbor(int x, int y) {
    if (!game.isInArea(x, y)) {
      // outside
      return 0;
    }
    // This reads field 0, the cpu's opponent; the cpu plays as player 1.
    int tile = game.cell(0, x, y);
    if (!BattleState.isLand(tile)) {
      return 0;
    }
    int seen = BattleState.visibility(tile);
    // Seen ground without a building adds nothing.
    if (seen > 0 && !BattleState.hasBuilding(tile)) {
      return 0;
    }
    // a hit building that is not ruined yet
    if (BattleState.hasBuilding(tile) && BattleState.isHit(tile) && !BattleState.isRuin(tile)) {
      // Each neighbour that is a hit but still standing building adds 100.
      return 100;
    }
    return 0;
  }

  // Scores a cell as a strike target.
  private int scoreMissileCell(int x, int y) {
    if (!game.isInArea(x, y)) {
      // outside
      return -1;
    }
    int tile = game.cell(0, x, y);
    if (!BattleState.isLand(tile)) {
      return -1;
    }
    // Already hit ground or building parts score 0. Outside cells and water score -1, and a seen,
    // unhit building scores 1000. Unseen cells score 10 for terrain type 0, plus their neighbours.
    if (BattleState.isHit(tile) && BattleState.terrainType(tile) == 0) {
      return 0;
    }
    if (BattleState.isHit(tile) && BattleState.hasBuilding(tile)) {
      return 0;
    }
    int seen = BattleState.visibility(tile);
    if (seen > 0) {
      if (BattleState.hasBuilding(tile)) {
        return 1000;
      } else {
        return 0;
      }
    }
    int result = BattleState.terrainType(tile) == 0 ? 10 : 0;
    // add the neighbours
    result += scoreMissileNeighbor(x - 1, y);
    result += scoreMissileNeighbor(x + 1, y);
    result += scoreMissileNeighbor(x, y - 1);
    result += scoreMissileNeighbor(x, y + 1);
    return result;
  }

  private void placeCpuWeapon(int production) {
    // find cells in random order
    int[] dirX = shuffledIndices(game.fieldWidth);
    int[] dirY = shuffledIndices(game.fieldHeight);
    // cycle through cells
    int bestX = game.minX;
    int bestY = game.minY;
    // Any sum of per-cell scores is above -1000, so the first candidate always replaces the start.
    // The strict > keeps the earliest of equal scores in the shuffled order.
    int bestShot = -1000;
    for (int i = 0; i < dirX.length; i++) {
      for (int j = 0; j < dirY.length; j++) {
        int x = game.minX + dirX[i];
        int y = game.minY + dirY[j];
        int shot = 0;
        for (int ix = 0; ix < 4; ix++) {
          for (int iy = 0; iy < 4; iy++) {
            if (BattleState.actionPatterns[production][ix + iy * 4]) {
              shot += scoreMissileCell(x + ix, y + iy);
            }
          }
        }
        if (shot > bestShot) {
          bestX = x;
          bestY = y;
          bestShot = shot;
        }
      }
    }
    recordAttack(1, bestX, bestY, production);
  }

  /**
   * Returns 1 for a hit, still standing building in field 0 within the bounds, otherwise 0. The
   * result is used as a neighbour bonus when spying.
   */
  private int scoreSpyNeighbor(int x, int y) {
    if (x < game.minX || x >= game.maxX || y < game.minY || y >= game.maxY) {
      return 0;
    }
    int tile = game.cell(0, x, y);
    if (!BattleState.isLand(tile)) {
      return 0;
    }
    if (!BattleState.hasBuilding(tile) || !BattleState.isHit(tile) || BattleState.isRuin(tile)) {
      return 0;
    }
    return 1;
  }

  private int scoreSpyCell(int x, int y) {
    if (!game.isInArea(x, y)) {
      // outside
      return -1;
    }
    int tile = game.cell(0, x, y);
    if (!BattleState.isLand(tile)) {
      return -1;
    }
    // already seen
    if (BattleState.visibility(tile) > 0) {
      // Cells already seen score -1, so the spy prefers unseen ground.
      return -1;
    }
    if (BattleState.isHit(tile) && BattleState.terrainType(tile) == 0) {
      return 0;
    }
    if (BattleState.isHit(tile) && BattleState.hasBuilding(tile)) {
      return 0;
    }
    int result = BattleState.terrainType(tile) == 0 ? 1 : 0;
    // add the neighbours
    result += scoreSpyNeighbor(x - 1, y);
    result += scoreSpyNeighbor(x + 1, y);
    result += scoreSpyNeighbor(x, y - 1);
    result += scoreSpyNeighbor(x, y + 1);
    return result;
  }

  private void placeCpuSpy() {
    // find cells in random order
    int[] dirX = shuffledIndices(game.fieldWidth);
    int[] dirY = shuffledIndices(game.fieldHeight);
    // cycle through cells
    int bestX = game.minX;
    int bestY = game.minY;
    int bestShot = -1000;
    for (int i = 0; i < dirX.length; i++) {
      for (int j = 0; j < dirY.length; j++) {
        int x = game.minX + dirX[i];
        int y = game.minY + dirY[j];
        int shot = 0;
        for (int ix = 0; ix < 4; ix++) {
          for (int iy = 0; iy < 4; iy++) {
            if (BattleState.actionPatterns[3][ix + iy * 4]) {
              shot += scoreSpyCell(x + ix, y + iy);
            }
          }
        }
        if (shot > bestShot) {
          bestX = x;
          bestY = y;
          bestShot = shot;
        }
      }
    }
    recordAttack(1, bestX, bestY, 3);
  }

  private int scoreShieldCell(int x, int y) {
    if (!game.isInArea(x, y)) {
      // outside
      return -1;
    }
    // This reads field 1, the cpu's own.
    int tile = game.cell(1, x, y);
    if (!BattleState.hasBuilding(tile)) {
      // no building
      return 0;
    }
    int type = BattleState.buildingType(tile);
    // Power Plants score 20, other buildings 10 and Shield Generators 0.
    if (type == 2) {
      return 20;
    }
    if (type == 1) {
      return 0;
    }
    return 10;
  }

  private void placeCpuShield() {
    // find cells in random order
    int[] dirX = shuffledIndices(game.fieldWidth);
    int[] dirY = shuffledIndices(game.fieldHeight);
    // cycle through cells
    int bestX = game.minX;
    int bestY = game.minY;
    int bestShot = -1000;
    for (int i = 0; i < dirX.length; i++) {
      for (int j = 0; j < dirY.length; j++) {
        int x = game.minX + dirX[i];
        int y = game.minY + dirY[j];
        int shot = 0;
        for (int ix = 0; ix < 4; ix++) {
          for (int iy = 0; iy < 4; iy++) {
            if (BattleState.actionPatterns[5][ix + iy * 4]) {
              shot += scoreShieldCell(x + ix, y + iy);
            }
          }
        }
        if (shot > bestShot) {
          bestX = x;
          bestY = y;
          bestShot = shot;
        }
      }
    }
    recordAttack(1, bestX, bestY, 5);
  }

  // Applies the messages received from the peer in a network match.
  private final void processMessages() {
    if (connection == null) {
      return;
    }
    // the host sends the game state once the peer has connected
    if (screenState == 0 && connection.getState() == 3) {
      // advanceTurn leaves screen 0, so the host sends its game state only once, right after the
      // peer connects (state 3).
      advanceTurn();
      try {
        game.write(connection.beginMessage(0));
        connection.sendMessage();
      } catch (Exception ex) {
        // ignored
      }
    }
    // wait for the current animation to complete
    if (screenState != 5) {
      // While an attack animation plays (screen 5), messages stay queued, also when an attack
      // read below starts one. An incoming move therefore never overwrites attackX, attackY or
      // attackType in the middle of an animation.
      while (screenState != 5 && connection.hasMessage()) {
        switch(connection.messageType()) {
        case 0:
          // restore
          try {
            // The received state holds the host's local player, so localPlayer is flipped below to
            // the other side. The tiles are reloaded after that because the terrain sets come with
            // the state.
            game = BattleState.read(connection.openMessage());
            connection.closeMessage();
          } catch (Exception ex) {
            // a state that can't be read ends the match as a failed connection
            connection.closeMessage();
            setScreen(2);
            break;
          }
          // the peer plays the other side
          game.localPlayer ^= 1;
          advanceTurn();
          loadTiles();
          break;
        case 1:
          {
            connection.openMessage();
            int phase = connection.readInt();
            // Only phases 0 to 6 exist, and any other value from the peer is dropped.
            if (phase >= 0 && phase <= 6) {
              applyState(phase);
            }
            connection.closeMessage();
          }
          break;
        case 2:
          {
            connection.openMessage();
            int player = connection.readInt();
            int x = connection.readInt();
            int y = connection.readInt();
            int value = connection.readInt();
            if (isValidMove(player, x, y, value)) {
              applyBuild(player, x, y, value);
            }
            connection.closeMessage();
          }
          break;
        case 3:
          {
            connection.openMessage();
            int player = connection.readInt();
            int x = connection.readInt();
            int y = connection.readInt();
            int value = connection.readInt();
            if (isValidMove(player, x, y, value)) {
              startAttack(player, x, y, value);
            }
            connection.closeMessage();
          }
          break;
        case 4:
          {
            connection.openMessage();
            int value = connection.readInt();
            applyWinner(value);
            connection.closeMessage();
          }
          break;
        case 5:
          {
            connection.openMessage();
            connection.closeMessage();
            // the peer left
            setScreen(2);
          }
          break;
        }
      }
    }
    // connection lost
    if (connection.getState() == 4) {
      setScreen(2);
    }
  }

  // Tells whether a move received from the peer names a player, a field cell and a type that exist.
  private final boolean isValidMove(int player, int x, int y, int value) {
    // Values 0 to 5 are valid both as building indices and as action indices. Index 6 (End Phase,
    // End Turn) is never sent as a move.
    return (player == 0 || player == 1) && value >= 0 && value < weaponStats.length
        && x >= game.minX && x < game.maxX && y >= game.minY && y < game.maxY;
  }

  // Tells the peer the session ends and closes the connection.
  private final void disconnect() {
    // Message 5 makes the peer switch to the connection-failed screen.
    if (connection != null) {
      connection.beginMessage(5);
      connection.sendMessage();
      connection.close();
      connection = null;
    }
  }
}
