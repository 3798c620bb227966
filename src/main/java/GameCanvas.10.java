import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that also runs as the game thread and listens to media players. All state shown here is
 * static, so it is shared by every instance.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[][] intTables;
    private static int[] keyActions = new int[1];
    public static int keyActionCount;
    private static boolean stopWaiting = false;
    private static boolean paused = false;
    private static byte[][] tileData;
    private static byte[][][] levelData2;
    private static int[] sequence;
    private static boolean soundOn = false;
    private static Image backBuffer2;
    private static Graphics backBuffer;
    private static short cursorX3;
    private static short cursorY3;
    private static boolean musicFlagA;
    private static boolean firstRun;
    private static int lastMusicId = -1;
    private static boolean active2 = false;
    private static String[] messages;
    private static int hintTimer;
    private static short[][] currentScript;
    private static int currentScriptId;
    private static int focusCount;
    private static int lastKey = -1;
    private static int midletState;
    private static boolean finished;
    private static boolean saveDone = true;
    private static long elapsedTime = 0L;
    private static int[][] enemyData = { { 2, 200, 0, 0 }, { 3, 200, 0, 0 }, { 0, 200, 0, 0 }, { 1, 200, 0, 0 }, { 5, -1, 0, 0 },
            { 4, 1000, 0, 0 }, { 6, 1000, 0, 0 } };
    private static int[][] enemyAnimData = { { 2, 52, -3 }, { 3, 54, -4 }, { 0, 50, -1 }, { 1, 56, -2 }, { 5, -6 }, { 4, -7, 53, 53, -5 },
            { 6, 48 } };
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static int menuIndex;
    private static byte displayMode;
    private static boolean busy;
    private static boolean inputLocked;
    private static boolean eventActive;
    private static boolean overlayVisible;
    private static boolean showEventBox;
    private static boolean textContinues;
    private static boolean redrawPending;
    private static long startTime;
    private static long elapsedPlayTime;
    public static int routeCount;
    public static int[] routePointCounts;
    public static int[] routeIds;
    public static byte[][][] routeXs;
    public static byte[][][] routeYs;
    public static boolean[][] routeSegmentFlags;
    public static int labelCount;
    public static byte[] labelXs;
    public static byte[] labelYs;
    public static int markerCount;
    public static byte[] markerTypes;
    public static byte[] markerXs;
    public static byte[] markerYs;
    public static int spotCount;
    public static byte[] spotTypes;
    public static byte[] spotXs;
    public static byte[] spotYs;
    public static int maxMapX = 0;
    public static int maxMapY = 0;
    public static byte[] layerOrder = { 5, 2, 3, 4, 6 };
    public static int mapLoadState = 0;
    public static int hintIndex = 0;
    public static Image[] iconImages;
    public static Image[] markerImages;
    public static Sprite playerSprite;
    public static Sprite cursorSprite;
    public static byte redrawMode;
    public static byte mapMode;
    public static byte fullRedraw = 1;
    public static String selectedName;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textId;
    private static int visibleLines;
    private static int totalLines;
    private static boolean timerRunning;
    private static boolean mapDirty;
    private static int defaultHint;
    private static int balance;
    private static int funds;
    private static int signalLevel;
    private static int year;
    private static int month;
    private static Image levelHighImage;
    private static Image levelMidImage;
    private static Image levelLowImage;
    private static Image levelEmptyImage;
    private static Image balanceIcon;
    private static Image balancePlusImage;
    private static Image balanceMinusImage;
    private static Image panelImage;
    private static Image panelShadeImage;
    private static Image waitIcon;
    private static Image confirmIcon;
    private static Image softKeyIcon;
    private static int softKeyLabel;
    private static int lastSoftKeyLabel;
    private static boolean showYearPrefix;
    private static String yearPrefix;
    private static String yearSeparator;
    private static boolean blinkOn;
    private static long blinkTimer;
    private static boolean mapMenuOpen;
    private static int slideFrame;
    private static Image faceImage;
    private static Image faceBackImage;
    private static Image faceOverlayImage;
    private static Image faceFrameImage;
    private static Image boxCornerIcon;
    private static boolean messageBoxVisible;
    private static boolean messageBoxOpened;
    private static boolean finishOnClose;
    private static int scrollLine;
    private static int messageTimer;
    public static int choiceIndex;
    /**
     * Font.getFont(FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL); the HUD sizes its date box with
     * this font.
     */
    public static final Font smallFont = Font.getFont(64, 0, 8);
    public static final int barHeight = ((GameCanvas) null).fontLineHeight;

    /**
     * Drops the four face images and clears messageBoxOpened, so the next message box slides in
     * again instead of appearing at rest.
     */
    private static final void clearFaceImages() {
        faceImage = null;
        faceOverlayImage = null;
        faceBackImage = null;
        faceFrameImage = null;
        messageBoxOpened = false;
    }

    private static final void openBottomMessageBox() {
        textBoxX = 10;
        // Puts the text 4 px below the frame top that drawMessageBoxFrame uses (266 - barHeight).
        // With barHeight 14 this gives 254.
        textBoxY = 268 - (barHeight + 2) - 1 + 3;
        textBoxWidth = 161;
        textBoxHeight = 46;
        // A new text always starts at its first line.
        scrollLine = 0;
        showText(textId);
    }

    /**
     * Adds l1 to messageTimer, then handles this frame's queued key actions in order. Action 0
     * scrolls up, 1 scrolls down, 4 closes and 5 closes only text 139.
     */
    private static final void updateMessageBox(long l1) {
        softKeyIcon = waitIcon;
        messageTimer = (int) (messageTimer + l1);
        // When the whole text fits in the box there is nothing to page through, so the
        // continuation flag is dropped at once.
        if (totalLines < visibleLines) {
            textContinues = false;
            softKeyLabel = 84;
        }
        for (int i1 = 0; i1 < keyActionCount; i1++) {
            switch (keyActions[i1]) {
                case 0:
                    if (scrollLine != 0) {
                        scrollLine--;
                    }
                    break;
                case 1:
                    // Caps scrollLine at totalLines - visibleLines so the last page stays full. A
                    // further press past the end ends the continuation instead.
                    if (scrollLine < totalLines - visibleLines) {
                        scrollLine++;
                        break;
                    }
                    textContinues = false;
                    // Label 121 is kept; any other label becomes 84.
                    if (softKeyLabel != 121) {
                        softKeyLabel = 84;
                    }
                    break;
                case 4:
                    // Close is ignored until more than 1500 has accumulated in messageTimer since
                    // the box opened.
                    if (messageTimer > 1500) {
                        // Text ids 163 and 166 to 175 close without the sound.
                        if ((textId < 166 || textId > 175) && textId != 163) {
                            playSound("/s02");
                        }
                        // While the text continues and a choice is pending, the box stays open
                        // even though the sound has played.
                        if (textContinues && choiceIndex != -1) {
                            break;
                        }
                        // Resetting the timer and both flags makes the next box slide in from the
                        // start.
                        messageTimer = 0;
                        messageBoxOpened = false;
                        messageBoxVisible = false;
                        softKeyLabel = defaultHint;
                        // In state 9 the overlay is closed and the whole 240x320 screen is marked
                        // dirty so the map repaints under the box.
                        if (midletState == 9) {
                            closeOverlay();
                            markDirty(0, 0, 240, 320);
                            if (displayMode == 0) {
                                softKeyIcon = confirmIcon;
                            }
                        } else {
                            softKeyIcon = confirmIcon;
                        }
                        if (finishOnClose) {
                            finished = true;
                        }
                        // Closing text 235 restarts play time from zero.
                        if (textId == 235) {
                            elapsedPlayTime = 0L;
                            startTime = 0L;
                            timerRunning = true;
                        }
                        // The message is ended before refreshMap, so the map is refreshed without
                        // the box.
                        endMessage();
                        if (midletState == 9) {
                            refreshMap();
                        }
                    }
                    break;
                case 5:
                    // The sound plays for every text, but only text 139 closes the box here.
                    // endMessage below still runs for any text.
                    playSound("/s03");
                    if (textId == 139) {
                        messageTimer = 0;
                        messageBoxOpened = false;
                        messageBoxVisible = false;
                        softKeyLabel = defaultHint;
                        advanceScript();
                        if (midletState == 9) {
                            markDirty(0, 0, 240, 320);
                            if (displayMode == 0) {
                                softKeyIcon = confirmIcon;
                            }
                        } else {
                            softKeyIcon = confirmIcon;
                        }
                        if (finishOnClose) {
                            finished = true;
                        }
                        if (textId == 235) {
                            elapsedPlayTime = 0L;
                            timerRunning = true;
                        }
                        if (midletState == 9) {
                            refreshMap();
                        }
                    }
                    endMessage();
                    break;
                default:
                    break;
            }
        }
    }

    private static final void setBoxCornerIcon(Image icon) {
        boxCornerIcon = icon;
    }

    // Horizontal offset of the sliding message box; marks it opened once the slide is done.
    private static final int slideOffset() {
        // Math.abs keeps the frame in 0..499 if messageTimer wraps negative. For example, a timer
        // of 250 gives frame 250 and offset 58, and above 300 the box is at rest.
        slideFrame = Math.abs(messageTimer % 500);
        if (slideFrame > 300) {
            // Only set here, never cleared, so once opened the box stays drawn at rest until the
            // flags are reset.
            messageBoxOpened = true;
            return 0;
        }
        if (slideFrame > 200) {
            return 58;
        }
        if (slideFrame > 100) {
            return 117;
        }
        return 176;
    }

    private static final void drawMessageBox(Graphics graphics) {
        drawMessageBoxFrame(graphics);
    }

    /**
     * While sliding, only the empty frame is drawn, shifted right by the offset. Once opened, it
     * is drawn at rest with arrows and text.
     */
    private static final void drawMessageBoxFrame(Graphics graphics) {
        int offset = slideOffset();
        if (!messageBoxOpened) {
            // The background is restored first so the frame from the previous slide position does
            // not remain.
            restoreBackground(graphics);
            graphics.setColor(16774591);
            graphics.fillRect(6 + offset, 268 - (barHeight + 2) + 3, 228, 46);
            drawBoxFrame(graphics, 3 + offset, 268 - (barHeight + 2), 234, 52);
            graphics.drawImage(boxCornerIcon, 237 + offset, 320 - (barHeight + 2) - 5, 40);
            if (midletState == 9) {
                // In state 9 everything above the box is marked dirty. With barHeight 14 that is
                // 240x280.
                markDirty(0, 0, 240, 320 - (barHeight + 2) - 24);
            }
        } else {
            restoreBackground(graphics);
            graphics.setColor(16774591);
            graphics.fillRect(6, 268 - (barHeight + 2) + 3, 228, 46);
            drawBoxFrame(graphics, 3, 268 - (barHeight + 2), 234, 52);
            graphics.drawImage(boxCornerIcon, 240, 320 - (barHeight + 2) - 5, 40);
            if (scrollLine != 0) {
                // The offset keeps cycling after the box opens, so offset / 50 (3, 2, 1 or 0 px)
                // makes the arrows bob. Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT.
                graphics.drawImage(arrowUpImage, textBoxWidth + 6, textBoxY + offset / 50, 20);
            }
            if (scrollLine < totalLines - visibleLines) {
                graphics.drawImage(arrowDownImage, textBoxWidth + 6, textBoxY + 52 - 4 - offset / 50, 36);
            }
            drawTextBlock(graphics, textId, textBoxX, textBoxY + 2, textBoxWidth, textBoxHeight, scrollLine, 20);
        }
        // Text 139 keeps its soft-key icon because action 5 closes it. Every other text hides the
        // icon while the box is drawn.
        if (textId != 139) {
            softKeyIcon = null;
        }
        // The clip is reset to the full screen for whatever draws next.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Besides loading images, this resets the date prefix state. lastSoftKeyLabel -1 means no
     * label has been drawn yet.
     */
    private static final void loadHudImages() {
        panelImage = loadImage((short) 25097, (byte) -1, null);
        panelShadeImage = loadImage((short) 25102, (byte) -1, null);
        balanceIcon = loadImage((short) 25348, (byte) -1, null);
        balancePlusImage = loadImage((short) 25349, (byte) -1, null);
        balanceMinusImage = loadImage((short) 25350, (byte) -1, null);
        levelHighImage = loadImage((short) 25344, (byte) -1, null);
        levelMidImage = loadImage((short) 25345, (byte) -1, null);
        levelLowImage = loadImage((short) 25346, (byte) -1, null);
        levelEmptyImage = loadImage((short) 25347, (byte) -1, null);
        confirmIcon = loadImage((short) 25351, (byte) -1, null);
        waitIcon = loadImage((short) 25353, (byte) -1, null);
        showYearPrefix = true;
        yearPrefix = "-";
        yearSeparator = ",";
        lastSoftKeyLabel = -1;
    }

    /**
     * States 15, 20 and 22 get only the bottom bar. All other states also get the top bar with
     * signal, funds, balance and date.
     */
    private static final void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (midletState != 15 && midletState != 20 && midletState != 22) {
            graphics.setColor(16774591);
            // The date box width comes from a fixed sample string, so the box does not resize as
            // the date changes.
            int stringWidth = smallFont.stringWidth("-888,8\u6708");
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 21);
            graphics.fillRect(23, 320 - barHeight, 217, 320);
            graphics.setColor(6055548);
            graphics.fillRect(0, 21, 240, 2);
            graphics.fillRect(23, 320 - barHeight - 2, 217, 2);
            graphics.setColor(0);
            graphics.drawLine(0, 23, 240, 23);
            graphics.setColor(16777215);
            graphics.fillRect(1, 3, 55, barHeight);
            graphics.setColor(14131543);
            graphics.drawRect(1, 0, 55, barHeight + 3);
            graphics.setColor(16777215);
            graphics.fillRect(240 - stringWidth, 3, stringWidth, barHeight);
            graphics.setColor(14131543);
            graphics.drawRect(240 - stringWidth, 0, stringWidth, barHeight + 3);
            // Signal thresholds: 80 and above is high, 60 to 79 mid, 39 to 59 low, and below 39
            // empty.
            if (signalLevel >= 80) {
                graphics.drawImage(levelHighImage, 4, 3, 20);
            } else if (signalLevel >= 60) {
                graphics.drawImage(levelMidImage, 4, 3, 20);
            } else if (signalLevel >= 39) {
                graphics.drawImage(levelLowImage, 4, 3, 20);
            } else {
                graphics.drawImage(levelEmptyImage, 4, 3, 20);
            }
            // A negative balance draws its icon, minus sign and amount only while blinkOn is set,
            // so they flash. Math.abs is used because the sign comes from the image.
            if (balance >= 0) {
                graphics.drawImage(balanceIcon, 104, 1, 24);
            } else if (blinkOn) {
                graphics.drawImage(balanceIcon, 104, 1, 24);
            }
            if (balance >= 0) {
                graphics.drawImage(balancePlusImage, 114, 5, 24);
            } else if (blinkOn) {
                graphics.drawImage(balanceMinusImage, 112, 8, 24);
            }
            graphics.setColor(0);
            drawNumber(graphics, funds, 45, 2, 24);
            if (balance >= 0) {
                drawNumber(graphics, Math.abs(balance), 116, 4, 20);
            } else if (blinkOn) {
                drawNumber(graphics, Math.abs(balance), 114, 4, 20);
            }
            graphics.setClip(0, 0, 240, 320);
            String prefix = "";
            if (showYearPrefix) {
                prefix = new StringBuffer().append(prefix).append(yearPrefix).toString();
            }
            // Month 1 reads messages[87], so month must be at least 1. Math.abs drops the sign of
            // year; yearPrefix stands in for it while shown.
            drawString(graphics,
                    new StringBuffer().append(prefix).append(Math.abs(year)).append(yearSeparator).append(messages[87 + month - 1]).toString(),
                    240 - stringWidth, 2, 20);
            graphics.setClip(0, 0, 240, 320);
            // On the map in mode 0 with no label set, the current hint takes the bottom-right
            // corner (anchor 40 is BOTTOM|RIGHT).
            if (midletState == 10 && mapMode == 0 && softKeyLabel == -1) {
                drawString(graphics, hints[hintIndex], 240, 320, 40);
            } else if (softKeyLabel != -1) {
                graphics.setClip(0, 0, 240, 320);
                drawStringId(graphics, softKeyLabel, 240, 320, 40);
            }
        } else {
            graphics.setColor(16774591);
            graphics.fillRect(23, 320 - barHeight, 217, 320);
            graphics.setColor(6055548);
            graphics.fillRect(23, 320 - barHeight - 2, 217, 2);
            // && binds before ||, so state 22 always draws the label, while state 15 draws it only
            // when one is set.
            if (midletState == 22 || midletState == 15 && softKeyLabel != -1) {
                graphics.setClip(0, 0, 240, 320);
                drawStringId(graphics, softKeyLabel, 240, 320, 40);
            }
        }
        // A pending choice in continuing text clears the label for the next frame.
        if (textContinues && choiceIndex != -1) {
            softKeyLabel = -1;
        }
    }

    /**
     * The on phase lasts until more than 1000 has accumulated. The off phase uses interval 0, so
     * it ends on the next call with a positive l1.
     */
    private static final void updateBlink(long l1) {
        int interval = 0;
        blinkTimer += l1;
        if (blinkOn) {
            interval = 1000;
        }
        if (blinkTimer > interval) {
            blinkOn = !blinkOn;
            blinkTimer = 0L;
        }
        // Once year reaches 0 the prefix stays hidden until loadHudImages runs again.
        if (year == 0) {
            showYearPrefix = false;
        }
    }

    /**
     * Reads a byte as 0..255. For example, -1 becomes 255 and -56 becomes 200.
     */
    public static int toUnsigned(byte b1) {
        if (b1 < 0) {
            return b1 + 256;
        }
        return b1;
    }

    /**
     * Reads resource DM relative to class M. The layout is routes (int id, point count, then per
     * point a flag byte, a short length and x,y byte pairs), then labels, markers and spots. Any
     * exception ends loading silently and leaves fields partly filled.
     */
    public static final void loadMapData() {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("DM"));
            mapLoadState = 0;
            // All counts are unsigned bytes, so each list holds at most 255 entries.
            routeCount = toUnsigned(stream.readByte());
            routePointCounts = new int[routeCount];
            routeSegmentFlags = new boolean[routeCount][];
            routeXs = new byte[routeCount][][];
            routeYs = new byte[routeCount][][];
            routeIds = new int[routeCount];
            for (int i1 = 0; i1 < routeCount; i1++) {
                routeIds[i1] = stream.readInt();
                routePointCounts[i1] = toUnsigned(stream.readByte());
                routeXs[i1] = new byte[routePointCounts[i1]][];
                routeYs[i1] = new byte[routePointCounts[i1]][];
                routeSegmentFlags[i1] = new boolean[routePointCounts[i1]];
                for (int i2 = 0; i2 < routePointCounts[i1]; i2++) {
                    // Only a byte of exactly 1 sets the segment flag.
                    if (stream.readByte() == 1) {
                        routeSegmentFlags[i1][i2] = true;
                    } else {
                        routeSegmentFlags[i1][i2] = false;
                    }
                    // This length is a signed short. A negative value throws when the arrays are
                    // built, which ends loading through the catch.
                    short readShort = stream.readShort();
                    routeXs[i1][i2] = new byte[readShort];
                    routeYs[i1][i2] = new byte[readShort];
                    for (int i3 = 0; i3 < readShort; i3++) {
                        routeXs[i1][i2][i3] = stream.readByte();
                        routeYs[i1][i2][i3] = stream.readByte();
                        // Coordinates are unsigned bytes. A stored -56 counts as 200 toward
                        // maxMapX.
                        if (routeXs[i1][i2][i3] < 0) {
                            if (routeXs[i1][i2][i3] + 256 > maxMapX) {
                                maxMapX = routeXs[i1][i2][i3] + 256;
                            } else if (routeXs[i1][i2][i3] > maxMapX) {
                                maxMapX = routeXs[i1][i2][i3];
                            }
                        }
                        if (routeYs[i1][i2][i3] < 0) {
                            if (routeYs[i1][i2][i3] + 256 > maxMapY) {
                                maxMapY = routeYs[i1][i2][i3] + 256;
                            } else if (routeYs[i1][i2][i3] > maxMapY) {
                                maxMapY = routeYs[i1][i2][i3];
                            }
                        }
                    }
                }
            }
            labelCount = toUnsigned(stream.readByte());
            labelXs = new byte[labelCount];
            labelYs = new byte[labelCount];
            for (int i1 = 0; i1 < labelCount; i1++) {
                int textLength = toUnsigned(stream.readByte());
                // The label text (length + 1 bytes) is read only to move past it and is not kept.
                byte[] text = new byte[textLength + 1];
                for (int i2 = 0; i2 <= textLength; i2++) {
                    text[i2] = stream.readByte();
                }
                labelXs[i1] = stream.readByte();
                labelYs[i1] = stream.readByte();
                if (labelXs[i1] < 0) {
                    if (labelXs[i1] + 256 > maxMapX) {
                        maxMapX = labelXs[i1] + 256;
                    } else if (labelXs[i1] > maxMapX) {
                        maxMapX = labelXs[i1];
                    }
                }
                if (labelYs[i1] < 0) {
                    if (labelYs[i1] + 256 > maxMapY) {
                        maxMapY = labelYs[i1] + 256;
                    } else if (labelYs[i1] > maxMapY) {
                        maxMapY = labelYs[i1];
                    }
                }
            }
            markerCount = toUnsigned(stream.readByte());
            markerTypes = new byte[markerCount];
            markerXs = new byte[markerCount];
            markerYs = new byte[markerCount];
            for (int i1 = 0; i1 < markerCount; i1++) {
                markerTypes[i1] = stream.readByte();
                markerXs[i1] = stream.readByte();
                markerYs[i1] = stream.readByte();
                if (markerXs[i1] < 0) {
                    if (markerXs[i1] + 256 > maxMapX) {
                        maxMapX = markerXs[i1] + 256;
                    } else if (markerXs[i1] > maxMapX) {
                        maxMapX = markerXs[i1];
                    }
                }
                if (markerYs[i1] < 0) {
                    if (markerYs[i1] + 256 > maxMapY) {
                        maxMapY = markerYs[i1] + 256;
                    } else if (markerYs[i1] > maxMapY) {
                        maxMapY = markerYs[i1];
                    }
                }
            }
            spotCount = toUnsigned(stream.readByte());
            spotXs = new byte[spotCount];
            spotYs = new byte[spotCount];
            spotTypes = new byte[spotCount];
            for (int i1 = 0; i1 < spotCount; i1++) {
                spotTypes[i1] = stream.readByte();
                spotXs[i1] = stream.readByte();
                spotYs[i1] = stream.readByte();
                if (spotXs[i1] < 0) {
                    if (spotXs[i1] + 256 > maxMapX) {
                        maxMapX = spotXs[i1] + 256;
                    } else if (spotXs[i1] > maxMapX) {
                        maxMapX = markerXs[i1];
                    }
                }
                if (spotYs[i1] < 0) {
                    if (spotYs[i1] + 256 > maxMapY) {
                        maxMapY = spotYs[i1] + 256;
                    } else if (spotYs[i1] > maxMapY) {
                        maxMapY = spotYs[i1];
                    }
                }
            }
            stream.close();
            iconImages = new Image[6];
            // Six icon images whose parameter rows differ only in their first value (0 to 5).
            short[] ss = { 0, 1, 2, 3, 4, 5 };
            short[][] ss1 = new short[6][4];
            ss1[0][0] = 0;
            ss1[0][1] = 0;
            ss1[0][2] = -1;
            ss1[0][3] = -1;
            ss1[1][0] = 1;
            ss1[1][1] = 0;
            ss1[1][2] = -1;
            ss1[1][3] = -1;
            ss1[2][0] = 2;
            ss1[2][1] = 0;
            ss1[2][2] = -1;
            ss1[2][3] = -1;
            ss1[3][0] = 3;
            ss1[3][1] = 0;
            ss1[3][2] = -1;
            ss1[3][3] = -1;
            ss1[4][0] = 4;
            ss1[4][1] = 0;
            ss1[4][2] = -1;
            ss1[4][3] = -1;
            ss1[5][0] = 5;
            ss1[5][1] = 0;
            ss1[5][2] = -1;
            ss1[5][3] = -1;
            loadImages((byte) 94, iconImages, ss, ss1, (byte) -1, (short[]) null);
            // Five marker images whose parameter rows differ only in their first value (3 to 7).
            short[] ss2 = { 0, 1, 2, 3, 4 };
            short[][] ss3 = new short[5][4];
            markerImages = new Image[5];
            ss3[0][0] = 3;
            ss3[0][1] = 0;
            ss3[0][2] = -1;
            ss3[0][3] = -1;
            ss3[1][0] = 4;
            ss3[1][1] = 0;
            ss3[1][2] = -1;
            ss3[1][3] = -1;
            ss3[2][0] = 5;
            ss3[2][1] = 0;
            ss3[2][2] = -1;
            ss3[2][3] = -1;
            ss3[3][0] = 6;
            ss3[3][1] = 0;
            ss3[3][2] = -1;
            ss3[3][3] = -1;
            ss3[4][0] = 7;
            ss3[4][1] = 0;
            ss3[4][2] = -1;
            ss3[4][3] = -1;
            loadImages((byte) 96, markerImages, ss2, ss3, (byte) -1, (short[]) null);
            playerSprite = Sprite.create(2, null, null);
            playerSprite.setAction(21);
            cursorSprite = Sprite.create(2, null, null);
            cursorSprite.setAction(15);
            playerSprite.reset();
            cursorSprite.reset();
            // Stage reset and bindings come before initMapView. Setting redrawMode to 1 makes the
            // first paintMap redraw the whole map.
            resetStage();
            setKeyBindings(enemyAnimData, enemyData);
            initMapView();
            redrawMode = 1;
            mapMode = 0;
            resetMapCursor();
        } catch (Exception e1) {}
    }

    /**
     * Counts are left as they were. layerOrder is set only by its static initializer, so it stays
     * null after this.
     */
    public static final void releaseMapData() {
        routePointCounts = null;
        routeSegmentFlags = (boolean[][]) null;
        routeIds = null;
        routeXs = (byte[][][]) null;
        routeYs = (byte[][][]) null;
        labelXs = null;
        labelYs = null;
        markerTypes = null;
        markerXs = null;
        markerYs = null;
        spotTypes = null;
        spotXs = null;
        spotYs = null;
        layerOrder = null;
        iconImages = null;
        markerImages = null;
        playerSprite = null;
        cursorSprite = null;
        selectedName = null;
        mapLoadState = 0;
    }

    /**
     * Top box at 43,29, 153 wide and 56 high, for any text id.
     */
    private static final void openTopMessageBox(int i1) {
        textBoxX = 43;
        textBoxY = 29;
        textBoxWidth = 153;
        textBoxHeight = 56;
        showText(i1);
    }

    /**
     * The same box at half height, always showing text 183.
     */
    private static final void openShortMessageBox() {
        textBoxX = 43;
        textBoxY = 29;
        textBoxWidth = 153;
        textBoxHeight = 28;
        showText(183);
    }

    public static final void paintMap(Graphics graphics) {
        Graphics bufferGraphics = backBuffer;
        // fullRedraw is set before updateMapState, so the whole map is redrawn unless that call
        // clears it.
        fullRedraw = 1;
        updateMapState(bufferGraphics);
        // The cached back buffer is reused only when neither flag asks for a redraw. It is drawn
        // at y 24, the first row below the top bar's line at 23.
        if (redrawMode != 1 && fullRedraw != 1) {
            graphics.drawImage(backBuffer2, 0, 24, 0);
            drawMapOverlay(graphics);
            drawMapCursor(graphics);
        } else {
            // Redraw the whole map into the back buffer first.
            fullRedraw = 0;
            bufferGraphics.setClip(0, 0, 240, 320);
            drawMapBackground(bufferGraphics);
            drawMapMarkers(bufferGraphics);
            drawRoutes(bufferGraphics);
            drawLabels(bufferGraphics);
            drawSpots(bufferGraphics);
            bufferGraphics.setClip(0, 0, 240, 320);
            drawMapCursor(graphics);
            graphics.drawImage(backBuffer2, 0, 24, 0);
            drawMapOverlay(graphics);
        }
        // An open menu first repaints the map image to erase the previous menu frame. Otherwise a
        // visible message box takes priority over the event box.
        if (mapMenuOpen) {
            graphics.drawImage(backBuffer2, 0, 24, 0);
            switch (mapMode) {
                case 1:
                    drawMapMenu(graphics);
                    break;
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                    layoutMenu();
                    drawMenuFrame(graphics);
                    drawMenuList(graphics);
                    break;
                case 5:
                    layoutMenu();
                    drawMenuFrame(graphics);
                    drawMenuDetail(graphics);
                    break;
                default:
                    layoutMenu();
                    drawMenuFrame(graphics);
                    break;
            }
        } else if (messageBoxVisible) {
            drawMessageBox(graphics);
        } else if (showEventBox) {
            drawEventBox(graphics);
        }
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    public static final void drawMapBackground(Graphics graphics) {
        graphics.setColor(13936235);
        // The map area is 296 - (barHeight + 2) high, with matching bands at the top and bottom
        // edges. With barHeight 14 the area is 280 high.
        graphics.fillRect(0, 0, 240, 296 - (barHeight + 2));
        graphics.setColor(14926962);
        graphics.fillRect(0, 0, 240, 8);
        graphics.fillRect(0, 0 + (296 - (barHeight + 2)) - 8, 240, 8);
        graphics.fillRect(0, 9, 240, 1);
        graphics.fillRect(0, 0 + (296 - (barHeight + 2)) - 10, 240, 1);
        graphics.setColor(15917704);
        graphics.fillRect(0, 0, 240, 3);
        graphics.fillRect(0, 0 + (296 - (barHeight + 2)) - 3, 240, 3);
        graphics.fillRect(0, 4, 240, 1);
        graphics.fillRect(0, 0 + (296 - (barHeight + 2)) - 5, 240, 1);
    }

    /**
     * Only markers of type 1 are drawn. x is scaled by 4 and y by 2, so map point 60,140 lands at
     * pixel 240,280.
     */
    public static final void drawMapMarkers(Graphics graphics) {
        graphics.setColor(10843210);
        for (int i1 = 0; i1 < markerCount; i1++) {
            if (markerTypes[i1] == 1) {
                drawMarker(graphics, toUnsigned(markerXs[i1]) * 4, toUnsigned(markerYs[i1]) * 2);
            }
        }
    }
}
