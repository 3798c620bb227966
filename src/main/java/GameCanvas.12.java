import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static int frameCounter2 = 0;
	public static int[][] tileGrid;
	private static boolean busy3 = false;
	private static boolean paused = false;
	private static byte[][][] levelData2;
	private static int[] sequence;
	/** PNG 的 IEND 块(含 CRC) */
	public static byte[] endMarker = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	private static boolean soundOn;
	private static short cursorX3;
	private static short cursorY3;
	private static boolean canScroll;
	private static short[][] cellData;
	private static boolean soundOn2;
	private static boolean active2 = false;
	private static int hintTimer;
	private static short[][] currentScript;
	private static int currentScriptId;
	private static int focusCount;
	private static boolean actionAReady;
	private static boolean actionBReady;
	private static Display display;
	private static int gameState;
	private static boolean announced = false;
	private static int animTicks;
	private static Image arrowUpImage;
	private static Image arrowDownImage;
	private static Image arrowRight;
	private static Image arrowLeft;
	private static int hudX;
	private static int hudY;
	private static int cursorCol;
	private static int cellValue;
	private static boolean canSelect;
	private static boolean canUp;
	private static boolean active;
	private static boolean canLeft;
	private static int bonusCounter;
	private static Image[] frameImagesA;
	private static boolean animDone;
	private static boolean animReverse;
	public static byte[] gemTypes = { 0x05, 0x02, 0x03, 0x04, 0x06 };
	public static int selectedSlot = 0;
	public static int powerMax = 0;
	public static Image[] buttonIcons;
	public static byte menuState2;
	public static byte panelMode = 0x00;
	public static int cursorY4 = 0;
	public static byte cameraDir = 0x01;
	public static String currentLabel;
	public static byte currentItemId;
	private static boolean busy2;
	private static int saveVersion = 1;
	private static byte inputMode;
	private static byte sfxFlag;
	private static byte cursorDelta;
	private static int hintTimer2;
	private static int pendingCount;
	private static boolean hasSaved;
	private static int progressPercent;
	private static boolean dialogOpen;
	private static byte confirmFlag = (byte) 0x00;
	private static boolean needsRedraw;
	private static byte lastResult;
	private static boolean debugMode = false;
	private static boolean buttonCPressed;
	private static int gold;
	private static int animFrame2;
	private static int ammoCount;
	private static int bonusCount;
	/**
	 * These per-slot arrays and gemTypes all hold five entries, so selectedSlot must stay within
	 * 0..4. statusFlags is a bit set, and bits 0x01, 0x02, 0x04, 0x08, 0x10 and 0x40 are tested
	 * separately.
	 */
	private static int[] activeFlags = { 0, 0, 0, 0, 0 };
	private static short[] damageDeltas = { -5, 5, 2, 4, 6 };
	private static byte[] facingFlags = { 1, 0, 1, 1, 0 };
	private static byte[] captured = { 0, 0, 0, 0, 0 };
	private static short[] costTable = { 10, 20, 20, 40, 2 };
	private static int[] confuseTimers = { 0, 0, 0, 0, 0 };
	private static int[] delays = { 0, 0, 0, 0, 0 };
	private static int[] attackValues = { 5, 2, 3, 4, 6 };
	private static int[] defenseValues = { 6, 4, 3, 2, 5 };
	private static byte[] statusFlags = { 0x40, 0x10, 0x40, 0x14, 0x40 };
	private static Image backImage;
	private static Image bgImageB;
	private static Image currentImage;
	private static int hintId;
	private static int hintCode;
	private static Image idleIcon;
	private static Image imgButton105;
	private static Image attackIcon;
	private static Image healIcon;
	private static Image buffIcon;
	private static Image guardIcon;
	private static Image coinIcon;
	private static Image imgButton110;
	private static Image imgButton112;
	private static Image cancelIcon;
	private static Image confirmIcon;
	private static Image imgButton115;
	private static Image imgButton116;
	private static boolean actionPending;
	private static boolean expanded;
	private static Image[] actionIcons;
	private static int currentPortrait;
	private static int bottomY;
	private static int labelColor;
	private static int labelStyle;
	public final static int barHeight = baseBarHeight;

	/** 按当前菜单状态处理所选指令 */
	private static final void handleCommand(int dummy) {
		final int cmd = dummy;
		// expanded, panelMode and hintId are reset on every command. The state 0 default clears
		// expanded again.
		expanded = true;
		panelMode = 0x00;
		hintId = -1;
		// State 0 leads to state 6, 2 or 1. States 3, 4, 7, 8 and 9 act only on command 2; any
		// other command returns to their parent state.
		switch (menuState2)
		{
			case 0x00:
				switch (cmd)
				{
					case 0x00:
					{
						menuState2 = 0x06;
						actionPending = true;
						break;
					}
					case 0x01:
					{
						menuState2 = 0x02;
						actionPending = true;
						break;
					}
					case 0x02:
					{
						menuState2 = 0x01;
						actionPending = true;
						break;
					}
					default: {
						expanded = false;
						currentImage = bgImageB;
						showHint("/s03");
					}
				}
				break;
			case 0x02:
				switch (cmd)
				{
					case 0x00:
					{
						menuState2 = 0x03;
						actionPending = true;
						setupScreen(182);
						break;
					}
					case 0x01:
					{
						menuState2 = 0x04;
						actionPending = true;
						setupScreen(240);
						break;
					}
					case 0x02:
					{
						menuState2 = 0x05;
						setupDefaultLayout();
						cursorY4 = 0x00;
						actionPending = true;
						break;
					}
					default:
					{
						menuState2 = 0x00;
						actionPending = true;
						showHint("/s03");
					}
				}
				break;
			case 0x03:
				switch (cmd) {
					case 0x02: {
						applyStun();
						menuState2 = 0x00;
						break;
					}
					default: {
						menuState2 = 0x02;
						actionPending = true;
						showHint("/s03");
					}
				}
				break;
			case 0x04:
				switch (cmd) {
					case 0x02: {
						menuState2 = 0x00;
						// Setting bit 0x08 stops updateCommandIcons from offering imgButton110,
						// and makes drawActionPanel show the stat boxes. This choice costs 500
						// (0x01f4) gold.
						statusFlags[selectedSlot] |= 0x08;
						delays[selectedSlot] = 0x0c;
						currentLabel = languageNames[powerMax];
						gold -= 0x01f4;
						if (announced)
							showHint("/s21");
						queueEvent(0x02, 0x9b, 0x03);
						break;
					}
					default: {
						menuState2 = 0x02;
						actionPending = true;
						showHint("/s03");
					}
				}
				break;
			case 0x05:
				switch (cmd) {
					case 0x01: {
						// cursorY4 is kept within 0..bonusCount.
						if (++cursorY4 > bonusCount)
							cursorY4 = bonusCount;
						actionPending = true;
						hintId = 0x0073;
						break;
					}
					case 0x02: {
						// Only a nonzero count is committed; the cursor resets either way.
						if (cursorY4 > 0)
							startAttack(cursorY4);
						cursorY4 = 0x00;
						menuState2 = 0x00;
						initLayout();
						break;
					}
					case 0x03: {
						if (--cursorY4 < 0)
							cursorY4 = 0x00;
						actionPending = true;
						hintId = 0x0074;
						break;
					}
					default: {
						menuState2 = 0x02;
						actionPending = true;
						showHint("/s03");
					}
				}
				break;
			case 0x06:
				switch (cmd) {
					case 0x00: {
						menuState2 = 0x07;
						actionPending = true;
						// The sign of damageDeltas picks between two screen texts.
						if (damageDeltas[selectedSlot] < 0)
							setupScreen(177);
						else
							setupScreen(178);
						break;
					}
					case 0x01: {
						menuState2 = 0x09;
						actionPending = true;
						setupScreen(181);
						break;
					}
					case 0x02: {
						menuState2 = 0x08;
						actionPending = true;
						if (damageDeltas[selectedSlot] < 0)
							setupScreen(179);
						else
							setupScreen(180);
						break;
					}
					default: {
						menuState2 = 0x00;
						actionPending = true;
						showHint("/s03");
					}
				}
				break;
			case 0x07:
				switch (cmd) {
					case 0x02: {
						menuState2 = 0x00;
						applyFreeze();
						break;
					}
					default: {
						menuState2 = 0x06;
						actionPending = true;
						break;
					}
				}
				break;
			case 0x08:
				switch (cmd) {
					case 0x02: {
						menuState2 = 0x00;
						applyFreeze();
						break;
					}
					default: {
						menuState2 = 0x06;
						actionPending = true;
						break;
					}
				}
				break;
			case 0x09:
				switch (cmd) {
					case 0x02: {
						captured[selectedSlot] = 0x01;
						confuseTimers[selectedSlot] = 0x12;
						gold -= costTable[selectedSlot];
						menuState2 = 0x00;
						currentLabel = languageNames[powerMax];
						queueEvent(0x02, 0x91, -1);
						menuState2 = 0x00;
						break;
					}
					default: {
						menuState2 = 0x06;
						actionPending = true;
					}
				}
				break;
		}
		// actionPending is only ever set true in this method, never cleared. So this reset runs
		// only when it was already false on entry and no branch set it.
		if (!actionPending) {
			cameraDir = 0x01;
			currentImage = bgImageB;
		}
		advanceFrame();
	}

	/** 按当前菜单状态设置各指令图标 */
	private static final void updateCommandIcons() {
		// All four slots are cleared first, so icons from the previous state never remain.
		currentImage = backImage;
		actionIcons[0] = null;
		actionIcons[2] = null;
		actionIcons[1] = null;
		actionIcons[3] = null;
		switch (menuState2) {
			case 0x00:
				actionIcons[2] = idleIcon;
				// When the slot's gem equals currentItemId, only idleIcon is offered. Bit 0x02
				// also returns with idleIcon alone.
				if (gemTypes[selectedSlot] != currentItemId) {
					if ((statusFlags[selectedSlot] & 0x02) >> 0x01 == 1) {
						return;
					}
					if (((statusFlags[selectedSlot] & 0x01) != 1 && activeFlags[selectedSlot] == 0
							|| captured[selectedSlot] != 1 && (statusFlags[selectedSlot] & 0x40) >> 0x06 != 1)
							&& ((statusFlags[selectedSlot] & 0x10) >> 0x04 == 1
									&& (statusFlags[selectedSlot] & 0x04) >> 0x02 == 1
									|| (statusFlags[selectedSlot] & 0x10) >> 0x04 != 1)) {
						if (facingFlags[selectedSlot] == 1) {
							// A positive damageDeltas needs animFrame2 nonzero (facing 1) or
							// ammoCount nonzero (other facing). A negative value always qualifies;
							// zero never does.
							if (damageDeltas[selectedSlot] > 0 && animFrame2 != 0 || damageDeltas[selectedSlot] < 0) {
								actionIcons[0] = attackIcon;
							}
						} else if (damageDeltas[selectedSlot] > 0 && ammoCount != 0 || damageDeltas[selectedSlot] < 0) {
							actionIcons[0] = attackIcon;
						}
					}
					if ((statusFlags[selectedSlot] & 0x04) >> 0x02 != 1 && (statusFlags[selectedSlot] & 0x10) >> 0x04 == 1
							|| (statusFlags[selectedSlot] & 0x40) >> 0x06 != 1
									&& (statusFlags[selectedSlot] & 0x04) >> 0x02 != 1 && bonusCount > 0
							|| (statusFlags[selectedSlot] & 0x08) >> 0x03 != 1
									&& (statusFlags[selectedSlot] & 0x40) >> 0x06 != 1) {
						actionIcons[1] = imgButton105;
					}
				}
				break;
			case 0x02:
				if ((statusFlags[selectedSlot] & 0x04) >> 0x02 != 1 && (statusFlags[selectedSlot] & 0x10) >> 0x04 == 1) {
					actionIcons[0] = imgButton112;
				}
				if ((statusFlags[selectedSlot] & 0x40) >> 0x06 != 1 && (statusFlags[selectedSlot] & 0x04) >> 0x02 != 1
						&& bonusCount > 0) {
					actionIcons[2] = coinIcon;
				}
				if ((statusFlags[selectedSlot] & 0x08) >> 0x03 != 1 && (statusFlags[selectedSlot] & 0x40) >> 0x06 != 1) {
					actionIcons[1] = imgButton110;
				}
				actionIcons[3] = null;
				break;
			case 0x03:
			case 0x04:
			case 0x07:
			case 0x08:
			case 0x09:
				actionIcons[0] = confirmIcon;
				actionIcons[2] = cancelIcon;
				actionIcons[1] = null;
				actionIcons[3] = null;
				break;
			case 0x05:
				actionIcons[0] = confirmIcon;
				actionIcons[2] = cancelIcon;
				actionIcons[1] = imgButton115;
				actionIcons[3] = imgButton116;
				break;
			case 0x06:
				if ((statusFlags[selectedSlot] & 0x01) != 1 && activeFlags[selectedSlot] == 0) {
					// Facing 1 offers healIcon in slot 0; the other facing offers buffIcon in slot
					// 2.
					if (facingFlags[selectedSlot] == 1) {
						if (damageDeltas[selectedSlot] > 0 && animFrame2 != 0 || damageDeltas[selectedSlot] < 0) {
							actionIcons[0] = healIcon;
						}
					} else if (damageDeltas[selectedSlot] > 0 && ammoCount != 0 || damageDeltas[selectedSlot] < 0) {
						actionIcons[2] = buffIcon;
					}
				}
				if (captured[selectedSlot] != 1 && (statusFlags[selectedSlot] & 0x40) >> 0x06 != 1) {
					actionIcons[1] = guardIcon;
				}
				break;
			default:
				break;
		}
	}

	public static final void drawTitleBar(final Graphics graphics) {
		graphics.setColor(0xfff5bf);
		graphics.fillRect(43, 32, 153,
				28);
		drawFrame(graphics, 40, 29, 160, 33 + 2);
		drawStatusBar(graphics);
	}

	public static final void drawInfoPanel(final Graphics graphics) {
		graphics.setColor(0xfff5bf);
		graphics.fillRect(40, 29, 156,
				26 + 30);
		drawFrame(graphics, 40, 29, 160, 33 + 27);
		drawStatusBar(graphics);
	}

	public static final void drawActionPanel(final Graphics graphics) {
		final int panel_x = 40;
		// The panel is 160x150 at (40, 85).
		final int panel_y = 30 + 55;
		drawSplitBackground(graphics, 40,
				30 + 55, 160, 150, 6186617, 150, 16777215);
		graphics.setColor(9480353);
		graphics.fillRect(panel_x + 3,
				panel_y + 22, 153, 125);
		graphics.setColor(0xfff5bf);
		graphics.fillRect(panel_x + 3, panel_y, 153, 18);
		if (panelMode == 0x00) {
			drawLabelPanel(graphics, panel_x +
					frameImagesA[5].getWidth() + 3 + 1,
					panel_y + 28, 100, frameImagesA[5].getHeight() + 2, 197, 0x01);
			drawImageOutline(graphics, frameImagesA[5],
					panel_x + 3, panel_y + 28, 6186617, 16777215);
			// Bit 0x40 hides the status icons, and text 193 replaces them. Icon precedence is
			// 0x02, then 0x04, then 0x10.
			if (((statusFlags[selectedSlot] & 0x40) >> 0x06 == 1 ? 1
					: 0) == 0) {
				if ((statusFlags[selectedSlot] & 0x08) >> 0x03 == 1) {
					graphics.drawImage(buttonIcons[2], panel_x + 3 + 2, panel_y +
							68, 0x14);
				}
				if ((statusFlags[selectedSlot] & 0x02) >> 0x01 == 1) {
					graphics.drawImage(buttonIcons[1], panel_x + 3 + 2, panel_y +
							88, 0x14);
				} else if ((statusFlags[selectedSlot] & 0x04) >> 0x02 == 1) {
					graphics.drawImage(buttonIcons[3], panel_x + 3 + 2, panel_y +
							88, 0x14);
				} else if ((statusFlags[selectedSlot] & 0x10) >> 0x04 == 1)
					graphics.drawImage(buttonIcons[4], panel_x + 3 + 2, panel_y +
							88, 0x14);
			}
			if ((statusFlags[selectedSlot] & 0x08) >> 0x03 == 1 ||
					(statusFlags[selectedSlot] & 0x40) >> 0x06 == 1) {
				drawBeveledBox(graphics, panel_x + 2 + 1, panel_y + 87
						+ 25 + 1, 140, 194);
				drawBeveledBox(graphics, panel_x + 2 + 1, panel_y + 102 + 25
						+ 1, 140, 195);
			}
			drawText(graphics, languageNames[powerMax],
					panel_x + 3 + 1 + 2, panel_y + 5);
			if (((statusFlags[selectedSlot] & 0x40) >> 0x06 == 1 ? 1
					: 0) == 0) {
				if ((statusFlags[selectedSlot] & 0x08) >> 0x03 == 1) {
					drawTextById(graphics, 191, panel_x + 3 + 2 + 2 +
							buttonIcons[2].getWidth(), panel_y + 68, 0x14);
				}
				if ((statusFlags[selectedSlot] & 0x02) >> 0x01 == 1) {
					drawWrappedText(graphics, 186, panel_x + 3 + 2 + 2 +
							buttonIcons[3].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							0x14);
				} else if ((statusFlags[selectedSlot] & 0x04) >> 0x02 == 1) {
					drawWrappedText(graphics, 187, panel_x + 3 + 2 + 2 +
							buttonIcons[3].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							0x14);
				} else if ((statusFlags[selectedSlot] & 0x10) >> 0x04 == 1) {
					drawWrappedText(graphics, 188, panel_x + 3 + 2 + 2 +
							buttonIcons[3].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							0x14);
				}
			} else {
				drawWrappedText(graphics, 193, panel_x + 3 + 2,
						panel_y + 68, 0x9a, 0x28, 0x00, 0x14);
			}
			if ((statusFlags[selectedSlot] & 0x08) >> 0x03 == 1 ||
					(statusFlags[selectedSlot] & 0x40) >> 0x06 == 1) {
				// Negative stats are displayed as 0.
				if (attackValues[selectedSlot] < 0) {
					drawIntText(graphics, 0x00, panel_x +
							3 + 120, panel_y + 113, 0x18);
				} else {
					drawIntText(graphics, attackValues[selectedSlot],
							panel_x + 3 + 120, panel_y + 113, 0x18);
				}
				if (defenseValues[selectedSlot] < 0) {
					drawIntText(graphics, 0x00,
							panel_x + 3 + 120, panel_y + 128, 0x18);
				} else {
					drawIntText(graphics, defenseValues[selectedSlot],
							panel_x + 3 + 120, panel_y + 128, 0x18);
				}
			}
			graphics.setClip(0, 0, 240, 320);
		} else {
			drawLabelPanel(graphics, panel_x + frameImagesA[3].getWidth() +
					3 + 1, panel_y + 28, 100, frameImagesA[3].getHeight() + 2, 199,
					0x01);
			drawImageOutline(graphics, frameImagesA[3],
					panel_x + 3, panel_y + 28, 6186617, 16777215);
			if ((statusFlags[selectedSlot] & 0x01) == 1) {
				graphics.drawImage(buttonIcons[0], panel_x + 3 + 2, panel_y +
						88, 0x14);
				if (facingFlags[selectedSlot] == 1) {
					drawBeveledBox(graphics, panel_x + 2 + 1, panel_y + 87
							+ 25 + 1, 157, 189);
				} else {
					drawBeveledBox(graphics, panel_x + 2 + 1, panel_y + 87
							+ 25 + 1, 157, 190);
				}
			}
			drawText(graphics, languageNames[powerMax],
					panel_x + 3 + 1 + 2, panel_y + 5);
			if ((statusFlags[selectedSlot] & 0x01) == 1) {
				if (damageDeltas[selectedSlot] < 0) {
					drawWrappedText(graphics, 184, panel_x + 3 + 2 + 2 +
							buttonIcons[2].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							0x14);
				} else {
					drawWrappedText(graphics, 185, panel_x + 3 + 2 + 2 +
							buttonIcons[2].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							0x14);
				}
			}
			if (captured[selectedSlot] == 1 &&
					confuseTimers[selectedSlot] > 0) {
				drawTextById(graphics, 196, panel_x + 3 + 2,
						panel_y + 68, 0x14);
			}
			graphics.setClip(0, 0, 240, 320);
		}
		drawFrame(graphics, panel_x, panel_y, 160, 150);
		// The up arrow shifts down by shake while the down arrow shifts up, so the two move in
		// opposite directions.
		final int shake = computeShake();
		graphics.drawImage(arrowUpImage, panel_x + 14,
				panel_y + 25 + shake, 0x14);
		graphics.drawImage(arrowDownImage, panel_x +
				14, panel_y + 53 - shake, 0x14);
	}

	private static final void drawPortrait(final Graphics graphics, final short[] option) {
		needsRedraw = true;
		graphics.setClip(0, 0, 240, 320);
		currentPortrait = frameCounter2;
		// The text is shown while hasSaved is false. After a save it is shown only with
		// pendingCount above 0 in gameState 9. Single-line text sits 3 px lower.
		if (!hasSaved || hasSaved && pendingCount > 0 && gameState == 9) {
			if (getTextLineCount(currentPortrait, 174) == 1)
				drawWrappedText(graphics, currentPortrait, 35, 320 -
						barHeight - 55 - 4 + 3, 0xb4, 0x1e, 0,
						20);
			else
				drawWrappedText(graphics, currentPortrait, 35, 320 -
						barHeight - 55 - 4, 0xb4, 0x1e, 0, 20);
		}
	}

	private static final void setPortrait(final short[] option) {
		// drawPortrait reads the text id from frameCounter2, so this must run before it.
		frameCounter2 = option[2];
	}

	private static final void goBack() {
		// gameState 20 only returns to 13; any other state restores the view.
		if (gameState == 20) {
			gameState = 13;
		} else {
			animDone = false;
			updateViewport();
			currentImage = bgImageB;
			addClip(0, 0, 240, 320);
			applyDrag();
		}
	}

	private static final void drawOptionRow(final Graphics graphics, final short[] option) {
		graphics.setClip(0, 0, 240, 320);
		final int offset = computeBobOffset();
		// This works out to 306 - barHeight.
		bottomY = 320 - barHeight - 55 - 4 + 55 - 8 - 2;
		// The label id of entry i is at option[2 + 3*i], so index 1 reads option[5].
		labelColor = option[1 + 3 * option[1] + 1];
		// The arrows are hidden in the same case where shiftOption locks index 0.
		if (!(currentScriptId == 5 && hintTimer2 == 1 && option[1] == 0)) {
			graphics.drawImage(arrowLeft, 0x2a + offset,
					bottomY - 9, 0x18);
			graphics.drawImage(arrowRight, 0xc6 - offset,
					bottomY - 9, 0x14);
		}
		if (labelColor == 297 || labelColor == 264) {
			drawTextById(graphics, labelColor, 0x73, bottomY, 0x21);
		} else {
			drawTextById(graphics, labelColor, 0x78, bottomY, 0x21);
		}
		hintId = 291;
		drawTextById(graphics, hintId, 240, 320, 40);
		if (dialogOpen) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xff0000);
			graphics.drawLine(0x28, 320 - barHeight - 55 - 4 - 10, 0xc8,
					320 - barHeight - 55 - 4 - 10);
			graphics.drawLine(0x28, 320 - barHeight - 55 - 4 - 5, 0xc8,
					320 - barHeight - 55 - 4 - 5);
			graphics.drawLine(0x28, 320 - barHeight - 55 - 4 - 10, 0x28,
					320 - barHeight - 55 - 4 - 5);
			graphics.drawLine(0xc8, 320 - barHeight - 55 - 4 - 10, 0xc8,
					320 - barHeight - 55 - 4 - 5);
			// Fills 160 * progressPercent / 100 pixels inside the 40..200 frame, so 50 gives 80.
			// Multiplying before dividing keeps integer precision.
			graphics.fillRect(0x28, 320 - barHeight - 55 - 4 - 10,
					0xa0 * progressPercent / 100, 5);
		}
	}

	private static final void drawValueOptionRow(final Graphics graphics, final short[] option) {
		drawOptionRow(graphics, option);
		// A value of 0 draws no number.
		if (option[1] != 0) {
			drawIntText(graphics, option[1], 0x8f,
					bottomY, 0x21);
		}
	}

	/**
	 * Wraps option[1] by dir into 0..labelStyle-1. Java's % keeps the sign, so a negative result
	 * gets labelStyle added: index 0, dir -1, labelStyle 3 gives -1, then 2. labelStyle must be
	 * nonzero here, or the modulo throws ArithmeticException.
	 */
	private static final void shiftOption(final short[] option, int dir, final int unused) {
		if (dir != 0) {
			short value = (short) ((short) (option[1] + dir) %
					labelStyle);
			if (value < 0)
				value += labelStyle;
			// With currentScriptId 5 and hintTimer2 1, index 0 is locked and option[1] stays
			// unchanged. With currentScriptId 0 and hintTimer2 2, index 1 is skipped: forward from
			// 0, dir becomes 2 (0 to 2); backward from 2, it becomes -2 (2 to 0).
			if (currentScriptId == 5 && hintTimer2 == 1 &&
					option[1] == 0 || currentScriptId == 0 && hintTimer2 == 2 &&
					option[1] == 0 || currentScriptId == 0 && hintTimer2 == 2 &&
					option[1] == 2) {
				if (currentScriptId == 0 && hintTimer2 == 2) {
					short originDir = option[1];
					if (dir > 0 && option[1] == 0)
						dir++;
					else if (dir < 0 && option[1] == 2)
						dir--;
					value = (short) ((short) (originDir + dir) %
							labelStyle);
					if (value < 0)
						value += labelStyle;
					option[1] = value;
				}
			} else
				option[1] = value;
		}
	}

	private static final void setOrShiftOption(final short[] option, final int dir, final int unused) {
		// In these input modes dir is ignored and the index is forced to 1.
		if (inputMode == 1 && sfxFlag == 0 || inputMode == 0)
			option[1] = 1;
		else {
			shiftOption(option, dir, unused);
		}
	}

	private static final void moveSelection(final short[] option, final int dir, final int unused) {
		// In this mode script 1 cycles through 0..saveVersion. In the other branch it cycles
		// through 1..saveVersion and skips 0. The end checks run before the modulo, so both ends
		// wrap here.
		if (inputMode == 1 && sfxFlag == 0) {
			if (option[1] == saveVersion && dir > 0 &&
					currentScriptId == 1) {
				option[1] = 0;
				// A cursorDelta of -1 marks a forward wrap to index 0. A backward wrap sets it to
				// saveVersion - 1.
				cursorDelta = -1;
			} else if (option[1] == 0 && dir < 0 && currentScriptId == 1) {
				option[1] = (short) saveVersion;
				cursorDelta = (byte) (saveVersion -
						1);
			} else if (dir != 0) {
				short index = (short) ((short) (option[1] + dir) %
						labelStyle);
				if (index < 0)
					index += labelStyle;
				option[1] = index;
				if (dir > 0)
					cursorDelta++;
				else
					cursorDelta--;
				// cursorDelta also becomes -1 when the modulo wrap lands on 0.
				if (option[1] == 0 && dir > 0)
					cursorDelta = -1;
			}
		} else {
			if (option[1] == saveVersion && dir > 0 &&
					currentScriptId == 1) {
				option[1] = 1;
				cursorDelta = 0;
			} else if (option[1] == 1 && dir < 0 &&
					currentScriptId == 1) {
				option[1] = (short) saveVersion;
				cursorDelta = (byte) (saveVersion -
						1);
			} else if (dir != 0) {
				short index = (short) ((short) (option[1] + dir) %
						labelStyle);
				if (index < 0)
					index += labelStyle;
				option[1] = index;
				if (dir > 0)
					cursorDelta++;
				else
					cursorDelta--;
			}
		}
	}

	private static final void enterMenu(final short[] option) {
		// Computed as (length - 2) / 3, so length 11 gives 3 entries. A length below 5 gives 0,
		// and the wrapping in shiftOption and moveSelection would then divide by zero.
		labelStyle = currentScript[focusCount].length - 2;
		labelStyle /= 3;
		if (currentScriptId == 0 && hintTimer2 != 2 ||
				currentScriptId == 1 && hintTimer2 == 0) {
			busy2 = false;
		} else {
			busy2 = true;
		}
		if (currentScriptId == 0 && hintTimer2 == 2) {
			if (option[1] == 3 || option[1] == 4) {
				resolveCommand();
			}
		}
		if (currentScriptId == 1 && hintTimer2 == 0 ||
				currentScriptId == 6 && hintTimer2 == 1 ||
				currentScriptId == 1 && hintTimer2 == 2) {
			if (announced)
				option[1] = 0;
			else
				option[1] = 1;
		}

		if (currentScriptId == 1 && hintTimer2 == 0) {
			actionBReady = false;
		} else {
			actionBReady = true;
		}
		actionAReady = true;
		hintCode = -1;
		// This must run after labelStyle is set, because shiftOption divides by it. debugMode is
		// one-shot: it steps the entry back once, so index 0 of 3 becomes 2.
		if (debugMode) {
			debugMode = false;
			shiftOption(option, -1, 0);
		}
		addClip(0, 0, 240, 320);
	}

	private static final void leaveMenu(final short[] option) {
		busy2 = true;
		if (hintTimer2 == 0) {
			runScriptStep(1);
			saveOrLoadState(false, true);
			// With confirmFlag 1, a second script step runs and the menu is not re-entered.
			if (confirmFlag == 1)
				runScriptStep(1);
			else {
				enterMenu(option);
				// This must follow enterMenu, which sets actionBReady to true except for
				// currentScriptId 1 with hintTimer2 0.
				actionBReady = false;
			}
		} else {
			enterMenu(option);
		}
		lastResult = 0;
	}

	private static final void moveNextOption(final short[] option) {
		busy2 = true;
		// Recomputed here because setOrShiftOption can reach shiftOption, which divides by
		// labelStyle.
		labelStyle = currentScript[focusCount].length - 2;
		labelStyle /= 3;
		if (inputMode == 1 && sfxFlag == 0 || inputMode == 0) {
			if (currentScriptId == 2 && option[1] == 0) {
				setOrShiftOption(option, 1, 0);
			}
		}
		actionAReady = true;
		actionBReady = true;
		hintCode = -1;
	}

	private static final void movePrevOption(final short[] option) {
		busy2 = true;
		labelStyle = currentScript[focusCount].length - 2;
		labelStyle /= 3;
		// Unlike moveNextOption, this accepts inputMode 1 only with sfxFlag 1. The move is always
		// +1, and only for currentScriptId 1 at index 0.
		if (inputMode == 1 && sfxFlag == 1 || inputMode == 0) {
			if (currentScriptId == 1 && option[1] == 0) {
				moveSelection(option, 1, 0);
			}
		}
		actionAReady = true;
		actionBReady = true;
		hintCode = -1;
	}
}
