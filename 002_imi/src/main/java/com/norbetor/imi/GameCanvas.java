/*
 * Base canvas for the game's screens: it queues key events, runs one frame per tick, and offers
 * drawing, text-wrapping, resource and MIDI helpers sized for a fixed 176 by 208 screen. Key
 * callbacks only append codes to keyQueue. tick drains that queue into handleKey, calls update,
 * then repaintAndWait blocks until paint has drawn the frame and notified lock. paint stores its
 * Graphics in graphics, so the draw helpers only make sense while a paint call is running, as from
 * draw. hideNotify pauses the screen, and resuming needs a showNotify followed by a confirm key
 * handled in tick.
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

public class GameCanvas extends Canvas
{
    /**
     * Set by pause and cleared in tick; while true, tick skips handleKey, update and repaint, and
     * paint shows the pause panel.
     */
    private boolean paused = false;
    /**
     * True once showNotify has come after the last pause; a confirm key only resumes when this is
     * set.
     */
    private boolean shown = false;
    /**
     * Subclasses can clear this so hideNotify never pauses them.
     */
    protected boolean pausable = true;

    /**
     * Key codes as Integer, filled on the event thread by keyPressed and keyRepeated and emptied
     * by tick; every access synchronizes on the vector itself.
     */
    private Vector keyQueue = new Vector();
    protected Graphics graphics;

    protected final static Font defaultFont = App.defaultFont;
    protected final static Font textFont = App.defaultFont;

    /**
     * Monitor that paint notifies after every frame, so repaintAndWait can block until its repaint
     * has been served.
     */
    private Object lock = new Object();
    /**
     * One-shot text that the next paint shows in a panel instead of calling draw.
     */
    private String pendingMessage;

    /**
     * The direction and action tests accept both the negative codes of the device keys and the
     * digit characters of the keypad, and return false for any other code.
     */
    public static final boolean isUp (int key)
    {
        switch (key) {
            case -1: case '2':
                return true;
            default:
                return false;
        }
    }

    public static final boolean isDown (int key)
    {
        switch (key) {
            case -2: case '8':
                return true;
            default:
                return false;
        }
    }

    public static final boolean isLeft (int key)
    {
        switch (key) {
            case -3: case '4':
                return true;
            default:
                return false;
        }
    }

    public static final boolean isRight (int key)
    {
        switch (key) {
            case -4: case '6':
                return true;
            default:
                return false;
        }
    }

    public static final boolean isConfirm (int key)
    {
        switch (key) {
            case -5: case -6: case '5':
                return true;
            default:
                return false;
        }
    }

    public static final boolean isCancel (int key)
    {
        switch (key) {
            case -7:
                return true;
            default:
                return false;
        }
    }

    public GameCanvas () { setFullScreenMode(true); }
    protected void loadResources () {}
    protected void handleKey (int key) {}
    protected void update () {}
    protected void draw () {}
    protected void onPause () {}
    protected void onResume () {}
    protected void release () {}

    /**
     * Pressed and repeated keys are queued the same way, so holding a key feeds handleKey once per
     * repeat event.
     */
    protected final void keyPressed (int key) {
        synchronized (keyQueue) {
            keyQueue.addElement(new Integer(key));
        }
    }

    protected final void keyRepeated (int key) {
        synchronized (keyQueue) {
            keyQueue.addElement(new Integer(key));
        }
    }

    /**
     * Hiding pauses the canvas when pausable; showing only marks it shown and does not resume, so
     * the player must still press confirm.
     */
    protected final void hideNotify () { pause(); }
    protected final void showNotify () { activate(); }

    public final void paint (Graphics g)
    {
        graphics = g;

        // The pause panel is drawn over a cleared screen with only the left soft label.
        if (paused) {
            clearScreen();
            drawDefaultTitledPanel(textFont, 84, 136, "Пауза...");
            drawLeftLabel("Продолжить");

        } else if (pendingMessage != null) {
            // The message panel is drawn without clearing first and shows for this one frame,
            // since the field is reset right after.
            drawDefaultTitledPanel(textFont, 84, 136, pendingMessage);
            pendingMessage = null;

        } else {
            draw();
        }

        // Whichever branch ran, callers waiting in repaintAndWait are released here.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void tick ()
    {
        // While paused, queued keys are only checked for confirm and all of them are discarded;
        // the thread then sleeps 500 ms instead of updating and repainting.
        if (paused) {
            synchronized (keyQueue) {
                for (int i = 0; i < keyQueue.size(); ++i) {
                    int key = ((Integer)keyQueue.elementAt(i)).intValue();
                    if (shown && isConfirm(key)) {
                        paused = false;
                        onResume();
                    }
                }
                keyQueue.removeAllElements();
            }
            try { Thread.sleep(500); } catch (Exception e) {}

        } else {
            // Keys reach handleKey in arrival order while the queue lock is held, so keyPressed
            // calls on the event thread block until the queue is cleared.
            synchronized (keyQueue) {
                for (int i = 0; i < keyQueue.size(); ++i) {
                    handleKey(((Integer)keyQueue.elementAt(i)).intValue());
                }
                keyQueue.removeAllElements();
            }

            // update runs after all queued keys, and the frame is painted before tick returns.
            update();
            repaintAndWait();
        }
    }

    public final void repaintAndWait ()
    {
        // repaint is requested while holding lock, so paint's notifyAll, which also needs lock,
        // cannot run before wait has released it and the notify is never missed.
        synchronized (lock) {
            repaint();
            try { lock.wait(); } catch (Exception e) {}
        }
    }

    /**
     * Each sets the one-shot message and blocks until it has been painted, so the panel is on
     * screen before the caller starts slow work.
     */
    public final void showLoading () { pendingMessage = "Загрузка..."; repaintAndWait(); }
    public final void showSaving () { pendingMessage = "Сохранение..."; repaintAndWait(); }

    /**
     * shown is cleared so that a confirm only resumes after the next showNotify.
     */
    public final void pause ()
    {
        if (pausable) {
            paused = true;
            shown = false;
            onPause();
        }
    }

    public final void activate () { shown = true; }
    /**
     * Clip covering the whole 176 by 208 screen.
     */
    public final void resetClip () { graphics.setClip(0, 0, 176, 208); }

    public final void drawText (Font f, String s, int color, int x, int y, int a)
    {
        resetClip();
        graphics.setFont(f);
        graphics.setColor(color);
        graphics.drawString(s, x, y, a);
    }

    /**
     * A black copy one pixel right and down is drawn first, then the coloured string on top of it.
     */
    public final void drawShadowText (Font f, String s, int color, int x, int y, int a)
    {
        resetClip();
        graphics.setFont(f);
        graphics.setColor(0);
        graphics.drawString(s, x + 1, y + 1, a);
        graphics.setColor(color);
        graphics.drawString(s, x, y, a);
    }

    /**
     * Anchored BASELINE|LEFT and BASELINE|RIGHT, both labels sit on the bottom row at
     * opposite edges.
     */
    public final void drawLeftLabel (String s) { drawShadowText(defaultFont, s, 0xffffff, 2, 206, Graphics.BASELINE | Graphics.LEFT); }
    public final void drawRightLabel (String s) { drawShadowText(defaultFont, s, 0xffffff, 174, 206, Graphics.BASELINE | Graphics.RIGHT); }

    public final void drawLine (int x1, int y1, int x2, int y2, int color)
    {
        resetClip();
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect (int x, int y, int w, int h, int color)
    {
        resetClip();
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    public final void fillRect (int x, int y, int w, int h, int color)
    {
        resetClip();
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public final void clearScreen () { fillRect(0, 0, 176, 208, 0); }

    /**
     * Looks up a root resource named path plus .png; any failure gives null instead of throwing.
     */
    public static final Image loadImage (String path)
    {
        try {
            return Image.createImage("/" + path + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like the other primitives, this resets the clip that drawImageRegion leaves.
     */
    public final void drawImage (Image image, int dx, int dy) { resetClip(); graphics.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT); }
    /**
     * dPos holds the destination x and y; sRect holds source x, y, width and height.
     */
    public final void drawSprite (Image image, int[] dPos, int[] sRect) { drawImageRegion(image, dPos[0], dPos[1], sRect[0], sRect[1], sRect[2], sRect[3]); }
    public final void drawFrameAt (Image image, int[] pos, int frame, int frameWidth, int frameHeight) { drawFrame(image, pos[0], pos[1], frame, frameWidth, frameHeight); }

    /**
     * Skips regions lying wholly off screen; otherwise it clips to the destination rectangle and
     * draws the whole image shifted by the source offset, so only the sw by sh window at (sx, sy)
     * shows. For dx 10 and sx 34 the image is drawn at x -24 and the clip keeps x 10 to 10 + sw.
     */
    public final void drawImageRegion (Image image,
                                       int dx, int dy, int sx, int sy, int sw, int sh)
    {
        if (dx + sw > 0 && dy + sh > 0 && dx < 176 && dy < 208) {
            graphics.setClip(dx, dy, sw, sh);
            graphics.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawFrame (Image image,
                                 int x, int y, int frame, int sw, int sh)
    {
        // Frames run left to right, then wrap. With an image 68
        // wide and sw 34 there are 2 per row, so frame 3 is column 1, row 1, source (34, sh). An
        // image narrower than sw makes this 0, and the division throws.
        int      framesPerRow = image.getWidth() / sw;
        int      row  = frame / framesPerRow;
        drawImageRegion(image, x, y, (frame - row * framesPerRow) * sw, row * sh, sw, sh);
    }

    /* Panel tiles in the image: corners, top/bottom edge, left/right edge. */
    public final void drawPanel (int x, int y, int cx, int cy,
                                 Image image, int s, int fillColor)
    {
        // Top y of the bottom row of tiles.
        int bottom = y + cy - s;

        // Tile index times s picks the source: 0 top-left, 1 top and bottom edge, 2 top-right, 3
        // left edge, 4 right edge, 5 bottom-left, 6 bottom-right, all at source y 0.
        drawImageRegion(image, x, y, 0 * s, 0, s, s);
        drawImageRegion(image, x, bottom, 5 * s, 0, s, s);
        int px = x + s;
        int remaining = cx - s * 2;
        // Edges are laid in pieces up to s long, and the last piece is cut short when the span is
        // not a multiple of s. With cx 20 and s 5 the 10-pixel span takes two tiles and px ends at
        // x + 15, where the right corners go.
        while (remaining > 0) {
            int len = Math.min(remaining, s);
            drawImageRegion(image, px, y, 1 * s, 0, len, s);
            drawImageRegion(image, px, bottom, 1 * s, 0, len, s);
            px += len;
            remaining -= len;
        }
        drawImageRegion(image, px, y, 2 * s, 0, s, s);
        drawImageRegion(image, px, bottom, 6 * s, 0, s, s);

        int right = x + cx - s;
        int py = y + s;
        remaining = cy - s * 2;
        // The vertical edges step the same way down the left and right columns.
        while (remaining > 0) {
            int len = Math.min(remaining, s);
            drawImageRegion(image, x, py, 3 * s, 0, s, len);
            drawImageRegion(image, right, py, 4 * s, 0, s, len);
            py += len;
            remaining -= len;
        }

        // The interior is filled last, inside the border, with fillColor.
        fillRect(x + s, y + s, cx - s * 2, cy - s * 2, fillColor);
    }

    public final void drawDefaultPanel (int x, int y, int cx, int cy)
    {
        // Uses the shared panel image with 5-pixel tiles and a black interior.
        drawPanel(x, y, cx, cy, App.panelImage, 5, 0);
    }

    public final void drawTitledPanel (Font f, int y, int cx, String s, 
                                       Image image, int psize, int color, 
                                       int fillColor)
    {
        // Centred horizontally and just tall enough for one line of text between the borders: for
        // cx 136 and psize 5, x is 20 and cy is 10 plus the font height.
        int x = (176 - cx) / 2, cy = psize * 2 + f.getHeight();
        drawPanel(x, y, cx, cy, image, psize, fillColor);
        // The title sits one tile below the top, centred at x 88, the middle of the screen.
        drawText(f, s, color, 88, y + psize, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawDefaultTitledPanel (Font f, int y, int cx, String s)
    {
        drawTitledPanel(f, y, cx, s, App.panelImage, 5, 0xffffff, 0);
    }

    public static final String readTextResource (String name)
    {
        try {
            // Reads in 4096-byte steps to the end. A missing resource ends in the catch and gives
            // null.
            byte[] data = new byte[4096];
            InputStream is = App.instance.getClass().getResourceAsStream("/" + name + ".txt");
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int length;
            while ((length = is.read(data)) > 0) {
                text.write(data, 0, length);
            }
            is.close();
            // The bytes become text in the platform's default encoding.
            return new String(text.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public static final byte[] readBinaryResource (String name)
    {
        try {
            // Same reads as readTextResource.
            byte[] data = new byte[4096];
            InputStream is = App.instance.getClass().getResourceAsStream("/" + name + ".bin");
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            int length;
            while ((length = is.read(data)) > 0) {
                result.write(data, 0, length);
            }
            is.close();
            return result.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks backwards so each deletion only shifts characters already checked.
     */
    private final static String stripNewlines (String s)
    {
        StringBuffer result = new StringBuffer(s);
        for (int i = result.length() - 1; i >= 0; --i) {
            int c = result.charAt(i);
            if (c == 0xd || c == 0xa) {
                result.deleteCharAt(i);
            }
        }
        return result.toString();
    }

    /**
     * Breaks s into lines no wider than cx pixels and appends them to result. first marks the
     * start of the current line and rollback the break chosen so far: just after the last space
     * that fitted, after a newline, or before the character that overflowed when a word alone is
     * too wide. Widths are measured with newlines stripped. With 6-pixel characters and cx 30,
     * "hello world" reaches the space at width 30 and yields "hello " with its trailing space,
     * then "world" from the tail.
     */
    public final static void wrapText (String s, Font f, int cx, Vector result)
    {
        int         rollback = 0;
        int         first = 0;
        int         length;
        boolean     switchLine;

        for (int i = 0; i < s.length(); ++i) {
            switchLine = false;
            length = f.stringWidth(stripNewlines(s.substring(first, i)));
            int c = s.charAt(i);
            // On overflow an earlier space break is kept if one exists, else the word is split:
            // for "abcdefgh" at cx 30 the width passes 30 at i 6, so rollback is 5 and "abcde" is
            // emitted.
            if (length > cx) {			
                if (first == rollback) {
                    rollback = i - 1;
                }
                switchLine = true;
            } else if (c == ' ') {
                // A space reached at exactly cx breaks at the earlier candidate, or here if there is
                // none.
                if (length < cx) {
                    rollback = i + 1;
                } else {
                    if (first == rollback) {
                        rollback = i + 1;
                    }
                    switchLine = true;
                }
            } else if (c == '\n') {
                // The newline ends the line and is part of it until stripNewlines removes it.
                rollback = i + 1;
                switchLine = true;
            }

            if (switchLine) {
                if (first == rollback) {
                    return;
                }
                result.addElement(stripNewlines(s.substring(first, rollback)));
                // The loop's ++i resumes at the new line start, so the character at rollback is
                // tested as a break too.
                first = rollback;
                i = first - 1;
            }
        }

        // Text left after the last break becomes the final line.
        if (s.length() > first) {
            result.addElement(stripNewlines(s.substring(first, s.length())));
        }
    }

    /**
     * Builds a Player from a root .mid resource and prefetches it before returning; any failure
     * gives null.
     */
    public final static Object loadMidi (String name)
    {
        Player p = null;
        try {
            InputStream s = App.instance.getClass().getResourceAsStream("/" + name + ".mid");
            p = Manager.createPlayer(s, "audio/midi");
            p.prefetch();
            return p;
        } catch (Exception e) {
            // A player that failed to prefetch is released.
            closePlayer(p);
            return null;
        }
    }

    /**
     * Starts only when App.soundEnabled is set; like the other music helpers it casts to Player
     * and swallows exceptions, so a null from loadMidi makes it do nothing.
     */
    public final static void playMusic (Object x)
    {
        if (App.soundEnabled) {
            try { ((Player)x).start(); } catch (Exception e) {}
        }
    }

    public final static boolean isPlaying (Object x)
    {
        try {
            return (((Player)x).getState() == Player.STARTED);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rewinds to 0 after stopping, so the next start plays from the beginning.
     */
    public final static void stopMusic (Object x)
    {
        try {
            ((Player)x).stop();
            ((Player)x).setMediaTime(0);
        } catch (Exception e) {}
    }

    public final static void closePlayer (Object x)
    {
        try { ((Player)x).close(); } catch (Exception e) {}
    }
}
