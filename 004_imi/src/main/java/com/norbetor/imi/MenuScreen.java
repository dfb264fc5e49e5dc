/*
 * Drives every menu page on one canvas: open installs a Menu and a selection, and menu.state picks
 * the layout. State 0 shows the publisher image and 1 the title; states 0 and 1 advance after 3000
 * ms. State 2 is a left-right carousel, 3 a vertical list, 4 a title dialog, and 5 and 6 scroll
 * help or about text. In states 5 and 6, selected is the top visible line instead of an item
 * index. Activating an item dismisses the screen and opens the item's target; back opens
 * menu.target. Music starts in onStart, stops on pause and restarts in onUpdate whenever it is not
 * playing.
 */
package com.norbetor.imi;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseCanvas {
	private Image publisherImage;
	private Image titleBgImage;
	private Image titleImage;
	private Vector aboutLines = new Vector();
	private Vector helpLines = new Vector();

	protected static final Font labelFont = App.titleFont3;
	protected static final Font bodyFont = App.bodyFont;

	public Menu menu;
	public int selected;
	public long idleStart;
	private Object music;

	public MenuScreen(Menu menu) {
		open(menu, 0);
	}

	protected final void onStart() {
		this.publisherImage = loadImage("publisher");
		this.titleBgImage = loadImage("titlebg");
		this.titleImage = loadImage("title");
		this.music = loadMusic("music");
		playMusic(music);
	}

	protected final void onClose() {
		closePlayer(music);
	}

	public final void render() {
		switch (menu.state) {
			case 0:
				drawImage(publisherImage, 0, 0);
				break;
			case 1:
				drawImage(titleBgImage, 0, 0);
				drawImage(titleImage, (132 - titleImage.getWidth()) / 2, 10);
				break;
			case 2: {
				// Background art
				drawImage(titleBgImage, 0, 0);
				drawImage(titleImage, (132 - titleImage.getWidth()) / 2, 10);

				drawDefaultDialog(labelFont, 121, 112,
					menu.items[selected].label);
				// The arrows are hidden for the first 200 ms of each second, so they blink.
				if (System.currentTimeMillis() % 1000L > 200L) {
					drawImageRegionAt(App.arrowImage, new int[]{15, 128}, App.leftArrowRegion);
					drawImageRegionAt(App.arrowImage, new int[]{110, 128}, App.rightArrowRegion);
				}
				break;
			}
			case 3: {
				// Background art
				drawImage(titleBgImage, 0, 0);
				drawShadowText(labelFont, menu.title, 0xffffff,
					132 / 2, 3, Graphics.HCENTER | Graphics.TOP);

				int width = 122;

				// The panel grows by 17 px per item while items are spaced 15 px apart, starting
				// at y 30.
				drawDefaultPanel(5, 20, width,
					menu.items.length * 17 + 20 + 0);

				// Menu items
				for (int i = 0; i < menu.items.length; i++) {
					int color = (selected == i) ? 0x00ffff00 : 0x00ffffff;
					if (!menu.items[i].enabled) {
						// Halves each colour channel of a disabled item, so 0xffff00 becomes
						// 0x7f7f00.
						color &= 0x007f7f7f;
					}
					drawText(labelFont, menu.items[i].label, color, 66,
						30 + i * 15 + 0,
						Graphics.TOP | Graphics.HCENTER);
				}
				break;
			}
			case 4: {
				// Background art
				drawImage(titleBgImage, 0, 0);

				int width = 122;

				drawDefaultDialog(labelFont, 58, width, menu.title);
				break;
			}
			case 5:
			case 6: {
				// Background art
				drawImage(titleBgImage, 0, 0);

				drawDefaultPanel(5, 5, 122, 146);

				int height = bodyFont.getHeight();
				Vector lines = currentLines();
				int skip = selected, index = 0;
				if (System.currentTimeMillis() % 1000L > 200L) {
					if (selected > 0) {
						drawImageRegionAt(App.arrowImage, new int[]{62, 10}, App.upArrowRegion);
					}
					if (selected < lines.size() - 1) {
						drawImageRegionAt(App.arrowImage, new int[]{62, 136}, App.downArrowRegion);
					}
				}
				// Text starts at y 20 and lines are drawn only while they end above y 131.
				for (int y = 15 + 5;
					skip < lines.size() && y + height < 131;
					skip++, y += height)
				{
					drawText(bodyFont, (String)lines.elementAt(skip),
						0xffffff, 15, y, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			default:
				break;
		}

		if (menu.footerLeft.length() > 0 || menu.footerRight.length() > 0) {
			// Drawn from x -5 and 142 px wide, so the side borders fall outside the screen.
			drawPanel(-5, 156, 142, 30, App.panelImage, 5, 0x000000);
			drawLeftLabel(menu.footerLeft);
			drawRightLabel(menu.footerRight);
		}
	}

	private final Vector currentLines() {
		switch (menu.state) {
			case 5: return helpLines;
			case 6: return aboutLines;
		}
		return null;
	}

	protected final void onPause() {
		stopMusic(music);
	}

	protected final void onResume() {
		playMusic(music);
	}

	public final void updateSound() {
		if (App.soundEnabled) {
			playMusic(music);
		} else {
			stopMusic(music);
		}
	}

	public final void open(Menu menu, int selected) {
		this.menu = menu;
		this.selected = selected;
		idleStart = -1L;

		switch (menu.state) {
			case 5:
				// Each text is wrapped only once to 102 px, the panel width minus the x 15 inset
				// on each side, and is cached for later opens.
				if (helpLines.size() == 0) {
					showLoading();
					wrapText(loadText("help"), bodyFont, 132 - 30, helpLines);
				}
				break;
			case 6:
				if (aboutLines.size() == 0) {
					showLoading();
					wrapText(loadText("about"), bodyFont, 132 - 30, aboutLines);
				}
				break;
		}

		App.app.show(this);

		// Moves forward from the requested index to the first enabled item, but stops on the last
		// item even if it is disabled; activate ignores a disabled item.
		while (this.selected < menu.items.length - 1) {
			if (menu.items[this.selected].enabled) {
				break;
			}
			this.selected++;
		}
	}

	protected final void onKey(int key) {
		// States 0 and 1 take no keys apart from back.
		if (menu.state != 0 && menu.state != 1) {
			if (menu.state == 5 || menu.state == 6) {
				if (isUp(key)) {
					if (selected > 0) {
						selected--;
					}
				} else if (isDown(key)) {
					if (selected < currentLines().size() - 1) {
						selected++;
					}
				}
			} else if (menu.state == 2) {
				if (isLeft(key)) {
					if (selected > 0) {
						selected--;
					} else {
						selected = menu.items.length - 1;
					}
				} else if (isRight(key)) {
					if (selected < menu.items.length - 1) {
						selected++;
					} else {
						selected = 0;
					}
				} else if (isSelect(key)) {
					activate();
				}
			} else {
				if (isUp(key)) {
					if (selected > 0) {
						selected--;
					} else {
						selected = menu.items.length - 1;
					}
				} else if (isDown(key)) {
					if (selected < menu.items.length - 1) {
						selected++;
					} else {
						selected = 0;
					}
				} else if (isSelect(key)) {
					activate();
				}
			}
		}
		// Back is checked after the state handling, so it works in every state, and it does
		// nothing when the menu has no target.
		if (isBack(key)) {
			Menu target = menu.target;
			int targetIndex = menu.targetIndex;
			if (target != null) {
				open(target, targetIndex);
			}
		}
	}

	protected final void onUpdate() {
		switch (menu.state) {
			case 0:
			case 1:
				// open resets idleStart to -1, so each splash page starts its 3000 ms timer on its
				// first update after opening.
				if (idleStart == -1L) {
					idleStart = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - idleStart > 3000) {
					activate();
				}
				break;
		}
		// Restarts the music whenever it has stopped; playMusic still does nothing while sound is
		// disabled.
		if (!isPlaying(music)) {
			playMusic(music);
		}
	}

	private final void activate() {
		try {
			if (!menu.items[selected].enabled) {
				return;
			}
			Menu target = menu.items[selected].target;
			// The screen is dismissed before the target opens; open calls show again, so the same
			// canvas returns with the new menu.
			App.app.dismiss(this);
			if (target != null) {
				open(target, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
