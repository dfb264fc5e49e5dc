/*
 * Menu screens driven by an App.MENU_DATA tree, where each node gives a type, a title, soft-key
 * labels, items with label, enabled flag and target, and a parent with the index to return to.
 * enter switches to a node, loads and wraps the help, about or bt text on the first visit, then
 * calls App.instance.onMenuEnter. handleKey moves selected, follows an enabled item's target
 * through selectItem, and on cancel re-enters the parent. draw renders the node by type, and
 * update advances the two splash types after 3 seconds and calls playMusic whenever the music is
 * not playing.
 */
package com.norbetor.imi;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas
{
    public App.MENU_DATA    state;
    /**
     * Index of the highlighted item, or of the first visible line in the text states.
     */
    public int              selected;
    /**
     * Time the splash timer started, -1 until the first update after enter.
     */
    public long             idleStart;

    private Image           publisherLogo;
    private Image           titleBackground;
    private Image           titleLogo;

    private Vector          aboutLines = new Vector();
    private Vector          helpLines = new Vector();
    private Vector          btLines = new Vector();

    protected final static Font listFont = App.listFont;
    protected final static Font bodyFont = App.bodyFont;

    /* States:
      0x00  Publisher screen
      0x01  Title screen
      0x02  Main menu
      0x03  Sub menu
      0x04  Titled panel
      0x05  Help
      0x06  About
      0x07  "bt" text
    */
    private Image       crossImage;
    /**
     * Top-left corners of the main menu crosses, indexed by item number.
     */
    private final static int[][] itemPositions = {
        { 22, 58 },
        { 50, 80 },
        { 70, 110 },
        { 85, 65 },
        { 120, 104 },
        { 154, 74 },
    };

    private Object  music;

    public MenuScreen (App.MENU_DATA menu)
    {
        enter(menu, 0);
    }

    protected final void loadResources ()
    {
        publisherLogo = loadImage("publisher");
        titleBackground = loadImage("titlebg");
        titleLogo = loadImage("title");
        crossImage = loadImage("cross");
        music = loadMidi("music");
        playMusic(music);
    }

    protected final void release ()
    {
        closePlayer(music);
    }

    public final void draw ()
    {
        switch (state.type) {
            case 0x00:
                /* Publisher logo */
                drawImage(publisherLogo, 0, 0);
                break;

            case 0x01:
                /* Title logo */
                drawImage(titleBackground, 0, 0);
                drawImage(titleLogo, (176 - titleLogo.getWidth()) / 2, 10);
                break;

            case 0x02:
                /* Main menu */
                drawImage(titleBackground, 0, 0);
                drawImage(titleLogo, (176 - titleLogo.getWidth()) / 2, 10);
                for (int i = 0; i < state.items.length; ++i) {
                    // The selected item's cross uses frame 1 of the 34-pixel frames and the others
                    // frame 0; the selected label appears in the panel below.
                    drawFrameAt(crossImage, itemPositions[i], (i == selected) ? 1 : 0,
                                34, 34);
                }
                drawDefaultTitledPanel(listFont, 153, 156, state.items[selected].label);
                // The arrows blink, showing in the 800 ms of each second where the remainder
                // exceeds 200.
                if (System.currentTimeMillis() % 1000 > 200) {
                    drawSprite(App.arrowsImage, new int[] { 15, 160 }, App.leftArrowRect);
                    drawSprite(App.arrowsImage, new int[] { 154, 160 }, App.rightArrowRect);
                }
                break;

            case 0x03:
                /* Sub menu */
                drawImage(titleBackground, 0, 0);
                drawDefaultTitledPanel(listFont, 5, 166, state.title);
                // Panel height is 20 of border plus 15 per item, so 4 items make 80.
                drawDefaultPanel(5, 55, 166, 20 + 15 * state.items.length);
                for (int i = 0; i < state.items.length; ++i) {
                    int color = (selected == i) ? 0xffff00 : 0xffffff;
                    // Masking with 0x7f7f7f halves each channel for disabled items: white becomes
                    // 0x7f7f7f and yellow 0x7f7f00.
                    color = state.items[i].enabled ? color : (color & 0x7f7f7f);
                    // Centred on x=88.
                    drawText(listFont, state.items[i].label, color, 88, 65 + 15 * i, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case 0x04:
                /* Titled panel */
                drawImage(titleBackground, 0, 0);
                drawDefaultTitledPanel(listFont, 74, 166, state.title);
                break;

            case 0x05: /* Help */
            case 0x06: /* About */
            case 0x07:
                /* Scrolled text list */
                drawImage(titleBackground, 0, 0);
                drawDefaultPanel(5, 5, 166, 178);

                // selected is the first shown line, and each arrow only appears when there is more
                // to scroll that way.
                int startAt = selected;
                Vector lines = currentList();

                if (System.currentTimeMillis() % 1000 > 200) {
                    if (selected > 0) {
                        drawSprite(App.arrowsImage, new int[] { 84, 10 }, App.upArrowRect);
                    }
                    if (selected < lines.size() - 1) {
                        drawSprite(App.arrowsImage, new int[] { 84, 168 }, App.downArrowRect);
                    }
                }

                // Lines start at y 20 and stop before reaching 163; with a 14-pixel font that fits
                // lines at 20 through 146, ten in all.
                int cy = 20;
                int lineHeight = bodyFont.getHeight();
                for (int i = startAt;
                         i < lines.size() && cy + lineHeight < 163;
                         ++i, cy += lineHeight) {

                    drawText(bodyFont, (String)lines.elementAt(i), 0xffffff, 
                             15, cy, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }

        // The soft-key bar is drawn only if some label is non-empty; the panel starts at x -5 and
        // is 186 wide so its side tiles fall off screen, and its bottom row starts at 208, below
        // the screen.
        if (state.leftLabel.length() > 0 || state.rightLabel.length() > 0) {
            drawPanel(-5, 188, 176 + 10, 25, App.panelImage, 5, 0);
            drawLeftLabel(state.leftLabel);
            drawRightLabel(state.rightLabel);
        }
    }

    /**
     * Gives the wrapped lines for the three text states and null otherwise; it is only called from
     * code for those states.
     */
    private final Vector currentList ()
    {
        switch (state.type) {
            case 0x05: return helpLines;
            case 0x06: return aboutLines;
            case 0x07: return btLines;
            default:   return null;
        }
    }

    protected final void onPause () { stopMusic(music); }
    protected final void onResume () { playMusic(music); }

    /**
     * Applies the current sound setting to the music.
     */
    public final void updateMusic ()
    {
        if (App.soundEnabled) {
            playMusic(music);
        } else {
            stopMusic(music);
        }
    }

    public final void enter (App.MENU_DATA menu, int at)
    {
        state = menu;
        selected = at;
        // Resets the splash timer so every entered node waits its own 3 seconds.
        idleStart = -1;

        switch (menu.type) {
            // Each text is read and wrapped to 146 pixels only on the first visit, and the loading
            // panel is painted before that work starts.
            case 0x05:
                if (helpLines.size() == 0) {
                    showLoading();
                    wrapText(readTextResource("help"), bodyFont, 146, helpLines);
                }
                break;
            case 0x06:
                if (aboutLines.size() == 0) {
                    showLoading();
                    wrapText(readTextResource("about"), bodyFont, 146, aboutLines);
                }
                break;
            case 0x07:
                if (btLines.size() == 0) {
                    showLoading();
                    wrapText(readTextResource("bt"), bodyFont, 146, btLines);
                }
                break;
        }

        // App is notified before the selection below skips disabled items, so it still sees
        // selected equal to at.
        App.instance.onMenuEnter(this);

        /* Select existing item: */
        for (; selected < menu.items.length - 1; ++selected) {
            // Moves from at to the first enabled item, but stops on the last item even when that
            // one is disabled.
            if (menu.items[selected].enabled) {
                break;
            }
        }
    }

    protected final void handleKey (int key)
    {
        // The labelled block lets the splash and text states skip menu navigation, while the
        // cancel check after it still runs for every state.
        bail: {
            switch (state.type) {
                case 0x00: case 0x01:
                    break bail;
                case 0x05: case 0x06: case 0x07:
                    if (isUp(key)) {
                        if (selected > 0) {
                            --selected;
                        }
                    } else if (isDown(key)) {
                        if (selected < currentList().size() - 1) {
                            ++selected;
                        }
                    }
                    break bail;
            }

            // Left and right wrap around the ends; a disabled item can be highlighted, but
            // selectItem ignores it.
            if (state.type == 0x02) { /* Left/right navigation */
                if (isLeft(key)) {
                    if (selected > 0) {
                        --selected;
                    } else {
                        selected = state.items.length - 1;
                    }
                } else if (isRight(key)) {
                    if (selected < state.items.length - 1) {
                        ++selected;
                    } else {
                        selected = 0;
                    }
                } else if (isConfirm(key)) {
                    selectItem();
                }
            } else { /* Regular vertical menu */
                // Up and down wrap the same way in vertical menus.
                if (isUp(key)) {
                    if (selected > 0) {
                        --selected;
                    } else {
                        selected = state.items.length - 1;
                    }
                } else if (isDown(key)) {
                    if (selected < state.items.length - 1) {
                        ++selected;
                    } else {
                        selected = 0;
                    }
                } else if (isConfirm(key)) {
                    selectItem();
                }
            }
        }

        // Cancel re-enters the parent with its remembered item selected; at the root the parent is
        // null and nothing happens.
        if (isCancel(key)) {
            Object  s = state.parent;
            int     i = state.parentIndex;
            if (s != null) {
                enter((App.MENU_DATA)s, i);
            }
        }
    }

    protected final void update ()
    {
        switch (state.type) {
            case 0x00: case 0x01:
                // Splash screens start their timer on the first update and choose their item once
                // more than 3000 ms have passed.
                if (idleStart == -1) {
                    idleStart = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - idleStart > 3000) {
                    selectItem();
                }
                break;
        }

        // Music is restarted on each frame it is found stopped, subject to the App.soundEnabled
        // check inside playMusic.
        if (!isPlaying(music)) {
            playMusic(music);
        }
    }

    private final void selectItem ()
    {
        // Disabled items do nothing; App is told of the choice before the target node, if any, is
        // entered with its first item selected.
        if (state.items[selected].enabled) {
            Object s = state.items[selected].target;
            App.instance.onMenuSelect(this);
            if (s != null) {
                enter((App.MENU_DATA)s, 0);
            }
        }
    }
}
