/*
 * Base canvas for full-screen game screens: it queues key events from the UI thread, runs one game
 * step at a time and supplies drawing, resource and MIDI helpers for a 176 x 208 screen.
 * keyPressed and keyRepeated append to keyQueue. step drains the queue into handleKey, calls
 * update, then repaintAndWait blocks until paint has run render and notified paintLock. hideNotify
 * pauses the screen, and a paused screen drops every key; a Select unpauses it only after
 * showNotify has marked it visible again.
 */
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

public class GameScreen extends Canvas {
   /**
    * Set by pause and cleared only in step; while true, paint shows the pause dialog instead of
    * render.
    */
   private boolean paused = false;
   /**
    * Cleared by pause and set again through resume, so a hidden screen cannot be unpaused until it
    * is shown again.
    */
   private boolean visible = false;
   /**
    * Subclasses can clear this so that hideNotify no longer pauses them.
    */
   protected boolean pausable = true;
   private Vector keyQueue = new Vector();
   protected Graphics graphics;
   protected static final Font softKeyFont;
   protected static final Font textFont;
   /**
    * paint notifies on this after every frame so repaintAndWait can return.
    */
   private Object paintLock = new Object();
   /**
    * The next paint draws this instead of render and then clears it, so it appears for a single
    * frame.
    */
   private String pendingMessage;

   /**
    * Each direction accepts one negative key code or its number key; isSelect takes -5, -6 or 5,
    * and isMenu only -7.
    */
   public static final boolean isUp(int key) {
      if (key != -1 && key != Canvas.KEY_NUM2) {
         return false;
      } else {
         return true;
      }
   }

   public static final boolean isDown(int key) {
      if (key != -2 && key != Canvas.KEY_NUM8) {
         return false;
      } else {
         return true;
      }
   }

   public static final boolean isLeft(int key) {
      if (key != -3 && key != Canvas.KEY_NUM4) {
         return false;
      } else {
         return true;
      }
   }

   public static final boolean isRight(int key) {
      if (key != -4 && key != Canvas.KEY_NUM6) {
         return false;
      } else {
         return true;
      }
   }

   public static final boolean isSelect(int key) {
      if (key != -5 && key != -6 && key != Canvas.KEY_NUM5) {
         return false;
      } else {
         return true;
      }
   }

   public static final boolean isMenu(int key) {
      if (key == -7) {
         return true;
      } else {
         return false;
      }
   }

   public GameScreen() {
      this.setFullScreenMode(true);
   }

   protected final void keyPressed(int key) {
      synchronized(this.keyQueue) {
         this.keyQueue.addElement(new Integer(key));
      }
   }

   /**
    * Held keys are queued like fresh presses, so handleKey sees each repeat.
    */
   protected final void keyRepeated(int key) {
      synchronized(this.keyQueue) {
         this.keyQueue.addElement(new Integer(key));
      }
   }

   protected final void hideNotify() {
      this.pause();
   }

   protected final void showNotify() {
      this.resume();
   }

   /**
    * The notify comes after whichever branch drew, so a waiting step resumes only once the frame
    * is drawn.
    */
   public final void paint(Graphics g) {
      this.graphics = g;
      if (this.paused) {
         this.clearScreen();
         // The pause view clears the screen first; the pending message below is drawn without
         // clearing.
         this.drawDialogDefault(textFont, 84, 136, "Paused...");
         this.drawLeftSoftKey("Continue");
      } else if (this.pendingMessage != null) {
         this.drawDialogDefault(textFont, 84, 136, this.pendingMessage);
         this.pendingMessage = null;
      } else {
         this.render();
      }

      synchronized(this.paintLock) {
         this.paintLock.notifyAll();
      }
   }

   public final void step() {
      int i;
      int key;
      // While paused, each queued key is discarded, and a Select only unpauses a visible screen.
      // The 500 ms sleep paces the paused loop, and this branch requests no repaint.
      if (this.paused) {
         synchronized(this.keyQueue) {
            for(i = 0; i < this.keyQueue.size(); ++i) {
               key = ((Integer)this.keyQueue.elementAt(i)).intValue();
               if (this.visible && isSelect(key)) {
                  this.paused = false;
                  this.onResume();
               }
            }

            this.keyQueue.removeAllElements();
         }

         try {
            Thread.sleep(500L);
         } catch (Exception e) {
         }
      } else {
         // The lock is held from the first read to removeAllElements, so a key arriving meanwhile
         // waits and is neither lost nor handled twice.
         synchronized(this.keyQueue) {
            for(i = 0; i < this.keyQueue.size(); ++i) {
               key = ((Integer)this.keyQueue.elementAt(i)).intValue();
               this.handleKey(key);
            }

            this.keyQueue.removeAllElements();
         }

         // One step handles all queued input, then advances, then draws, in that order.
         this.update();
         this.repaintAndWait();
      }

   }

   public final void repaintAndWait() {
      // repaint is requested while holding paintLock, and paint needs that lock to notify, so the
      // notify cannot come before wait releases it. If paint never runs, the caller stays blocked.
      synchronized(this.paintLock) {
         this.repaint();

         try {
            this.paintLock.wait();
         } catch (Exception e) {
         }

      }
   }

   /**
    * Blocks until the one-frame message has been drawn.
    */
   public final void showLoading() {
      this.pendingMessage = "Loading...";
      this.repaintAndWait();
   }

   public final void showSaving() {
      this.pendingMessage = "Saving...";
      this.repaintAndWait();
   }

   public final void pause() {
      // A screen that is not pausable ignores hideNotify entirely, including onPause.
      if (this.pausable) {
         this.paused = true;
         this.visible = false;
         this.onPause();
      }

   }

   /**
    * Only marks the screen visible; leaving the pause still needs a Select in step.
    */
   public final void resume() {
      this.visible = true;
   }

   /**
    * Empty hooks for subclasses: step calls handleKey for each key and then update, paint calls
    * render, pause calls onPause, and step calls onResume on unpausing.
    */
   protected void initialize() {
   }

   protected void handleKey(int key) {
   }

   protected void update() {
   }

   protected void render() {
   }

   protected void onPause() {
   }

   protected void onResume() {
   }

   protected void onDispose() {
   }

   public final void resetClip() {
      // drawImageRegion leaves the clip narrowed, so every full-screen helper restores 176 x 208
      // before drawing.
      this.graphics.setClip(0, 0, 176, 208);
   }

   public final void drawText(Font font, String text, int color, int x, int y, int anchor) {
      this.resetClip();
      this.graphics.setFont(font);
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
   }

   /**
    * The black copy goes one pixel right and down first, so the coloured text lies on top.
    */
   public final void drawShadowText(Font font, String text, int color, int x, int y, int anchor) {
      this.resetClip();
      this.graphics.setFont(font);
      this.graphics.setColor(0);
      this.graphics.drawString(text, x + 1, y + 1, anchor);
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
   }

   public final void drawLeftSoftKey(String text) {
      // Both soft key labels have their baseline at y 206.
      this.drawShadowText(softKeyFont, text, 16777215, 2, 206, Graphics.LEFT | Graphics.BASELINE);
   }

   public final void drawRightSoftKey(String text) {
      this.drawShadowText(softKeyFont, text, 16777215, 174, 206, Graphics.RIGHT | Graphics.BASELINE);
   }

   public final void drawLine(int startX, int startY, int endX, int endY, int color) {
      this.resetClip();
      this.graphics.setColor(color);
      this.graphics.drawLine(startX, startY, endX, endY);
   }

   public final void drawRect(int x, int y, int width, int height, int color) {
      this.resetClip();
      this.graphics.setColor(color);
      this.graphics.drawRect(x, y, width, height);
   }

   public final void fillRect(int x, int y, int width, int height, int color) {
      this.resetClip();
      this.graphics.setColor(color);
      this.graphics.fillRect(x, y, width, height);
   }

   public final void clearScreen() {
      this.fillRect(0, 0, 176, 208, 0);
   }

   public static final Image loadImage(String name) {
      try {
         return Image.createImage("/" + name + ".png");
      } catch (Exception e) {
         return null;
      }
   }

   public final void drawImage(Image image, int x, int y) {
      this.resetClip();
      this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawImageRegion(Image image, int destX, int destY, int srcX, int srcY, int width, int height) {
      // Regions wholly off screen are skipped. Otherwise the clip is narrowed to the target
      // rectangle and the whole image is drawn shifted by the source offset, so only the source
      // region shows; the clip stays narrowed afterwards.
      if (destX + width > 0 && destY + height > 0 && destX < 176 && destY < 208) {
         this.graphics.setClip(destX, destY, width, height);
         this.graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void drawImageRegionByRects(Image image, int[] dest, int[] src) {
      this.drawImageRegion(image, dest[0], dest[1], src[0], src[1], src[2], src[3]);
   }

   public final void drawFrame(Image image, int x, int y, int frame, int frameWidth, int frameHeight) {
      // Frames are laid out row by row. For an image 118 px wide with 59 px frames, cols is 2, and
      // frame 3 comes from row 1, column 1, at source (59, 51).
      int cols = image.getWidth() / frameWidth;
      int row = frame / cols;
      int col = frame - row * cols;
      this.drawImageRegion(image, x, y, col * frameWidth, row * frameHeight, frameWidth, frameHeight);
   }

   public final void drawFrameAt(Image image, int[] pos, int frame, int frameWidth, int frameHeight) {
      this.drawFrame(image, pos[0], pos[1], frame, frameWidth, frameHeight);
   }

   // Draws a nine-patch style frame from the image's tiles and fills its inside with bgColor.
   public final void drawPanel(int x, int y, int width, int height, Image image, int patchSize, int bgColor) {
      // The image holds seven tiles in one row: top-left, horizontal edge, top-right, left edge,
      // right edge, bottom-left and bottom-right. The horizontal edge tile serves both the top and
      // the bottom.
      int right = x + width - patchSize;
      int bottom = y + height - patchSize;
      this.drawImageRegion(image, x, y, 0 * patchSize, 0, patchSize, patchSize);
      this.drawImageRegion(image, x, bottom, 5 * patchSize, 0, patchSize, patchSize);

      int tileX;
      int step;
      // The last step is cut short, so tileX ends exactly at right, where the right corners go.
      // For x 15, width 146 and patch 5, the edges run from 20 to 156 and the fill covers 136 x 51
      // from (20, 40).
      for(tileX = x + patchSize; tileX < right; tileX += step) {
         step = Math.min(right - tileX, patchSize);
         this.drawImageRegion(image, tileX, y, 1 * patchSize, 0, step, patchSize);
         this.drawImageRegion(image, tileX, bottom, 1 * patchSize, 0, step, patchSize);
      }

      this.drawImageRegion(image, tileX, y, 2 * patchSize, 0, patchSize, patchSize);
      this.drawImageRegion(image, tileX, bottom, 6 * patchSize, 0, patchSize, patchSize);
      int left = x;

      // Side edges are likewise cut at bottom; left + right - x equals right.
      for(int tileY = y + patchSize; tileY < bottom; tileY += patchSize) {
         this.drawImageRegion(image, left, tileY, 3 * patchSize, 0, patchSize, Math.min(bottom - tileY, patchSize));
         this.drawImageRegion(image, left + right - x, tileY, 4 * patchSize, 0, patchSize, Math.min(bottom - tileY, patchSize));
      }

      this.fillRect(x + patchSize, y + patchSize, width - 2 * patchSize, height - 2 * patchSize, bgColor);
   }

   public final void drawPanelDefault(int x, int y, int width, int height) {
      // Uses the shared panel image with a black inside.
      this.drawPanel(x, y, width, height, App.panelImage, 5, 0);
   }

   public final void drawDialog(Font font, int y, int width, String text, Image image, int patchSize, int textColor, int bgColor) {
      // The box is one text line tall and centred on the 176 px screen, so width 136 gives x 20.
      // The text is centred at the middle, x 88.
      int height = patchSize * 2 + font.getHeight();
      int x = (176 - width) / 2;
      this.drawPanel(x, y, width, height, image, patchSize, bgColor);
      this.drawText(font, text, textColor, 88, y + patchSize, Graphics.HCENTER | Graphics.TOP);
   }

   public final void drawDialogDefault(Font font, int y, int width, String text) {
      this.drawDialog(font, y, width, text, App.panelImage, 5, 16777215, 0);
   }

   public static final String readTextResource(String name) {
      try {
         byte[] buffer = new byte[4096];
         InputStream stream;
         // Reads in 4096-byte steps to the end. A missing resource or any failure gives null.
         stream = App.instance.getClass().getResourceAsStream("/" + name + ".txt");
         ByteArrayOutputStream text = new ByteArrayOutputStream();
         int bytesRead;
         while((bytesRead = stream.read(buffer)) > 0) {
            text.write(buffer, 0, bytesRead);
         }
         stream.close();
         // Bytes are decoded with the platform default encoding.
         return new String(text.toByteArray());
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Same read loop as readTextResource, but for a .bin resource; returns the raw bytes, or null
    * on any exception.
    */
   public static final byte[] readBinaryResource(String name) {
      try {
         byte[] buffer = new byte[4096];
         InputStream stream;
         stream = App.instance.getClass().getResourceAsStream("/" + name + ".bin");
         ByteArrayOutputStream result = new ByteArrayOutputStream();
         int bytesRead;
         while((bytesRead = stream.read(buffer)) > 0) {
            result.write(buffer, 0, bytesRead);
         }
         stream.close();

         return result.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   private static final String stripNewlines(String s) {
      StringBuffer b = new StringBuffer(s);

      // Walks backwards so that deleting a character does not shift the ones still to be checked.
      for(int i = b.length() - 1; i >= 0; --i) {
         char c = b.charAt(i);
         if (c == '\r' || c == '\n') {
            b.deleteCharAt(i);
         }
      }

      return b.toString();
   }

   /**
    * Appends to the given Vector without clearing it. start is the current line's first character
    * and index the chosen break, just after the last space that still fit. Widths are measured
    * without line breaks and without the character at i.
    */
   public static final void wrapText(String text, Font font, int maxWidth, Vector lines) {
      int start = 0;
      int index = 0;

      for(int i = 0; i < text.length(); ++i) {
         boolean lineBreak = false;
         int width = font.stringWidth(stripNewlines(text.substring(start, i)));
         char c = text.charAt(i);
         // With no space to break at, the line breaks one character before i, splitting the word.
         if (width > maxWidth) {
            if (start == index) {
               index = i - 1;
            }

            lineBreak = true;
         } else if (c == ' ') {
            if (width < maxWidth) {
               index = i + 1;
            } else {
               // A word that fills the line exactly breaks after this space.
               if (start == index) {
                  index = i + 1;
               }
               lineBreak = true;
            }
         } else if (c == '\n') {
            index = i + 1;
            lineBreak = true;
         }

         if (lineBreak) {
            // If no break past start was found, wrapping stops and the rest of the text is not
            // added.
            if (start == index) {
               return;
            }

            // With 6 px characters and maxWidth 67, "aaaa bbbb cccc" sets index 5, then 10. At i
            // 12 the width 72 exceeds 67, so "aaaa bbbb " becomes a line, keeping its trailing
            // space.
            lines.addElement(stripNewlines(text.substring(start, index)));
            start = index;
            // The loop's ++i resumes at the new line start.
            i = index - 1;
         }
      }

      // Whatever remains after the last break becomes the final line.
      if (text.length() > start) {
         lines.addElement(stripNewlines(text.substring(start, text.length())));
      }

   }

   /**
    * Prefetches so that a later start has its data ready; any exception gives null.
    */
   public static final Object createMidiPlayer(String name) {
      Player player = null;
      try {
         player = Manager.createPlayer(App.instance.getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
         player.prefetch();
         return player;
      } catch (Exception e) {
         // A player that failed to prefetch is released.
         closePlayer(player);
         return null;
      }
   }

   public static final void startPlayer(Object playerObj) {
      // Does nothing while App.soundEnabled is false; playback errors are ignored.
      if (App.soundEnabled) {
         try {
            ((Player)playerObj).start();
         } catch (Exception e) {
         }
      }

   }

   public static final boolean isPlayerStarted(Object playerObj) {
      try {
         // Any exception, including one from a null player, counts as not started.
         return ((Player)playerObj).getState() == Player.STARTED;
      } catch (Exception e) {
         return false;
      }
   }

   public static final void stopPlayer(Object playerObj) {
      // Rewinding to 0 makes the next start play from the beginning.
      try {
         ((Player)playerObj).stop();
         ((Player)playerObj).setMediaTime(0L);
      } catch (Exception e) {
      }

   }

   public static final void closePlayer(Object playerObj) {
      try {
         ((Player)playerObj).close();
      } catch (Exception e) {
      }

   }

   static {
      // Both fonts are read once at class initialisation, so App.mainFont must be set before this
      // class is first used.
      softKeyFont = App.mainFont;
      textFont = App.mainFont;
   }
}
