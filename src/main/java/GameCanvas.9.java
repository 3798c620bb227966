import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[][] cellGrid;
    private static int[] eventQueue = new int[1];
    public static int eventCount;
    private static byte[][][] frameTables;
    private static short currentSceneId;
    private static short nextSceneId;
    private static int screenHeight = 320;
    private static int currentTrack = -1;
    private static boolean announced = false;
    private static boolean actionBReady;
    private static int gameState;
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image arrowRight;
    private static Image arrowLeft;
    private static boolean hasFocus;
    private static boolean animPlaying;
    private static boolean animLooping;
    private static boolean animDone;
    private static boolean animReverse;
    private static boolean canRight;
    private static boolean animPaused;
    public static byte menuState2;
    public static byte cameraDir = 1;
    public static byte currentItemId;
    private static int hintTimer2;
    private static Image costImage;
    private static int hintId;
    private static int hintCode;
    private static int activeIcon;
    private static Image bgImageB;
    private static String labelSuffix;
    private static int pendingBonusB;
    private static int pendingBonusA;
    private static int pendingBonusC;
    private static int pendingBonusD;
    private static int menuMode;
    private static int selectorRow;
    private static int selectorCol;
    private static String hintText;
    private static int frameCounter4 = 0;
    private static boolean bossAlive;
    private static boolean fadeIn;
    private static boolean blinkPhase;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int currentSoundId = -1;
    private static Player[] players = new Player[21];
    private static boolean canSelect;
    private static boolean alive;
    private static boolean canUp;
    private static boolean canLeft;
    private static int dialogState;
    private static byte animPhase2 = -1;
    public static int audioLength;
    public static byte[] audioDataF;
    private static short[] damageDeltas = {-5, 5, 2, 4, 6};
    private static byte[] facingFlags = {1, 0, 1, 1, 0};
    private static byte[] statusFlags = {64, 16, 64, 20, 64};
    private static AnimatedSprite effectSprite;
    private static int effectTicks;
    private static boolean effectActive;
    private static Image currentImage;
    private static int labelId1;
    private static int labelId2;
    private static int labelId3;
    private static int labelId4;
    private static int labelId5;
    private static int labelId6;
    private static int labelId7;
    private static int labelId8;
    private static int labelId9;
    private static Image emptyIcon;
    private static Image imgButton100;
    private static Image imgButton101;
    private static Image imgButton102;
    private static Image imgButton103;
    private static Image idleIcon;
    private static Image imgButton105;
    private static Image attackIcon;
    private static Image healIcon;
    private static Image buffIcon;
    private static Image imgBadge;
    private static Image guardIcon;
    private static Image imgStatusBar;
    private static Image coinIcon;
    private static Image imgButton110;
    private static Image imgButton112;
    private static Image cancelIcon;
    private static Image confirmIcon;
    private static Image imgButton115;
    private static Image imgButton116;
    private static Image imgButtonAlt103;
    private static boolean actionPending;
    private static boolean expanded;
    private static int animPhase;
    private static int creditIndex;
    private static Image[] actionIcons;
    private static Image buttonImageA;
    private static Image buttonImageB;
    private static Image buttonImageC;
    private static Image buttonImageD;
    private static boolean buttonHeldB;
    private static int labelA;
    private static int labelB;
    private static int labelC;
    private static int labelD;
    private static int[] activeFlags = {0, 0, 0, 0, 0};
    private static int distanceScore;
    private static int bonusGauge;
    private static int armyStrength;
    private static int ammo;
    private static int bestCombo;
    public static int bonusC;
    private static int alphaLevel;
    private static int armyEast;
    public static int armyNorthCap;
    public static int bonusB;
    private static int goldIncome;
    private static int animFrame2;
    private static int ammoCount;
    private static int bonusCount;
    private static int alertLevel;
    public static final int itemHeight = ((GameCanvas) null).font.getHeight();
    public static final int barHeight = ((GameCanvas) null).itemHeight;

    private static final void drawBottomBar(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(15496996);
        graphics.fillRect(0, (320 - (barHeight + 2)) - 2, 240, 320);
        graphics.setColor(15496996);
        graphics.fillRect(0, ((((320 - (barHeight + 2)) - 6) - 5) - 4), 240, 20);
        graphics.drawLine(0, (((320 - (barHeight + 2)) - 6) - 5) - 6, 240, (((320 - (barHeight + 2)) - 6) - 5) - 6);
        graphics.setColor(16768360);
        graphics.fillRect(0, 320 - (barHeight + 2), 240, barHeight + 2);
        graphics.setColor(9120812);
        graphics.fillRect(0, (320 - (barHeight + 2)) - 2, 240, 3);
        // The effect sprite is placed by animPhase horizontally, 15 px above the top of the bottom
        // bar.
        effectSprite.draw(graphics, animPhase, (320 - (barHeight + 2)) - 15);
        if (effectActive) {
            // effectActive shows activeIcon as the bar text; otherwise effectTicks is drawn in its
            // place, bottom-right aligned.
            drawText(graphics, activeIcon, 240, 320, 40);
        } else {
            drawText(graphics, effectTicks, 240, 320, 40);
        }
    }

    private static final void setProgress2(int i) {
        // Maps a percentage to 0..230 px (50 gives 115) while below 230. Once the phase reaches
        // 230, the next call resets it to 0 whatever the argument.
        if (animPhase < 230) {
            animPhase = (230 * i) / 100;
        } else {
            animPhase = 0;
        }
        repaintWithDelay();
    }

    private static final void handleEvents() {
        // Loops that read eventQueue rely on eventCount never exceeding its length, which is 1 as
        // allocated here.
        for (int i = 0; i < eventCount; i++) {
            switch (eventQueue[i]) {
                // Only event 4 is acted on here; it switches to gameState 9 and clears key state
                // so that the press is not seen again in the new state.
                case 4:
                    gameState = 9;
                    resetKeyState();
                    break;
            }
        }
    }

    private static final void resetState() {
        // Layout and text ids are reset before the selection, so the panel reopens on page 0 at
        // row 0, column 0.
        resetLayout();
        menuMode = 0;
        selectorRow = 0;
        selectorCol = 0;
    }

    private static final void resetLayout() {
        labelId1 = 225;
        labelId2 = 226;
        labelId5 = 230;
        labelId6 = 231;
        labelId3 = 227;
        labelId4 = 229;
        labelId7 = 228;
        labelId8 = 212;
        labelId9 = 194;
        // Takes the first of the first audioLength entries that matches currentItemId. With no
        // match, hintText keeps its previous value.
        for (int i = 0; i < audioLength; i++) {
            if (audioDataF[i] == currentItemId) {
                hintText = languageNames[i];
                break;
            }
        }
        initTextIds();
    }

    private static final void drawPanel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // damageDeltas, facingFlags and statusFlags are read at the same index as activeFlags, so
        // all four arrays must be at least activeFlags.length long.
        for (int slot = 0; slot < activeFlags.length; slot++) {
            // An active slot whose statusFlags value has bit 0 set adds 500 to one of four totals,
            // chosen by its facing flag and the sign of its delta.
            if ((statusFlags[slot] & 1) == 1 && activeFlags[slot] > 0) {
                if (facingFlags[slot] == 1) {
                    if (damageDeltas[slot] > 0) {
                        pendingBonusC += 500;
                    } else {
                        pendingBonusB += 500;
                    }
                } else if (damageDeltas[slot] > 0) {
                    pendingBonusD += 500;
                } else {
                    pendingBonusA += 500;
                }
            }
        }
        if (menuMode == 0) {
            graphics.setColor(9743012);
            graphics.fillRect(3, 27, 234, ((296 - (barHeight + 2)) - 6));
            drawFramedBox(graphics, 12, 33, 216, 32);
            graphics.setColor(16578236);
            graphics.fillRect(14, 35, 212, 28);
            graphics.setColor(6186617);
            graphics.fillRect(3, 107, 178, 38);
            graphics.setColor(16777215);
            graphics.drawLine(3, 106, 180, 106);
            graphics.drawLine(3, 145, 180, 145);
            graphics.drawLine(181, 107, 181, 143);
            graphics.setColor(16578236);
            graphics.fillRect(3, 108, 177, 36);
            // Rows are stacked upward from y 272 with a pitch of itemHeight + 2; with itemHeight
            // 16 their tops are 254, 236, 218 and 200, so row 4 is the topmost and holds labelA.
            for (int row = 1; row < 5; row++) {
                graphics.setColor(16573060);
                graphics.fillRect(6, (272 - (row * (itemHeight + 2))), 234, itemHeight - 1);
                graphics.setColor(13935188);
                graphics.fillRect(6, (272 - (row * (itemHeight + 2))), 232, 1);
                graphics.fillRect(6, ((272 + (itemHeight - 2)) - (row * (itemHeight + 2))), 232, 1);
                graphics.fillRect(5, (273 - (row * (itemHeight + 2))), 1, itemHeight - 3);
                graphics.setColor(0);
                graphics.fillRect(7, (((272 + (itemHeight - 2)) + 1) - (row * (itemHeight + 2))), 231, 1);
            }
            drawFrame(graphics, 0, 24, 240, (296 - (barHeight + 2)) - 2);
            // Anchors follow the MIDP Graphics constants: 17 TOP|HCENTER, 20 TOP|LEFT, 24
            // TOP|RIGHT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT.
            drawText(graphics, hintText, 120, 36, 17);
            drawText(graphics, labelId8, 6, 107, 20);
            drawText(graphics, 213 + alertLevel, 178, 107, 24);
            drawText(graphics, labelId9, 6, 142, 36);
            drawText(graphics, new StringBuffer().append(bonusCount).append("/").append(buildStatText(128)).toString(), 178, 142, 40);
            drawText(graphics, labelA, 8, 272 - (4 * (itemHeight + 2)), 20);
            drawIntText(graphics, bonusGauge, 235, 272 - (4 * (itemHeight + 2)), 24);
            drawText(graphics, labelB, 8, 272 - (3 * (itemHeight + 2)), 20);
            // Displayed values are capped at 100, whatever the sum of base value and bonus.
            drawIntText(graphics, Math.min(armyStrength + armyNorthCap, 100), 235, 272 - (3 * (itemHeight + 2)), 24);
            drawText(graphics, labelC, 8, 272 - (2 * (itemHeight + 2)), 20);
            drawIntText(graphics, Math.min(ammo + bonusB, 100), 235, 272 - (2 * (itemHeight + 2)), 24);
            drawText(graphics, labelD, 8, 272 - (itemHeight + 2), 20);
            drawIntText(graphics, Math.min(bestCombo + bonusC, 100), 235, 272 - (itemHeight + 2), 24);
            hintId = 219;
        } else if (menuMode == 1) {
            graphics.setColor(16769408);
            graphics.fillRect(3, 27, 234, ((296 - (barHeight + 2)) - 6));
            int y1 = 27;
            graphics.setColor(16774591);
            // Header band height is a seventh of the panel body; with barHeight 16 that is (296 -
            // 18 - 6) / 7 = 38 px.
            graphics.fillRect(3, y1, 234, ((296 - (barHeight + 2)) - 6) / 7);
            int y2 = y1 + (((296 - (barHeight + 2)) - 6) / 7);
            graphics.setColor(13935188);
            int y3 = y2 + itemHeight;
            graphics.fillRect(3, y3, 234, 1);
            int y4 = y3 + (itemHeight) + (0);
            graphics.fillRect(3, y4, 234, (itemHeight) + (0));
            int y5 = y4 + ((itemHeight << 1) + (0));
            graphics.fillRect(3, y5, 234, 1);
            int y6 = y5 + (itemHeight) + (0);
            graphics.fillRect(3, y6, 234, (itemHeight) + (0));
            graphics.fillRect(3, y6 + ((itemHeight << 1) + (0)), 234, (itemHeight) + (0));
            drawFrame(graphics, 0, 24, 240, (296 - (barHeight + 2)) - 2);
            graphics.setColor(6055548);
            graphics.fillRect(3, 27 + (((296 - (barHeight + 2)) - 6) / 7), 234, 2);
            int y7 = (27 + (((296 - (barHeight + 2)) - 6) / 7)) + ((itemHeight << 1) + (0));
            graphics.fillRect(3, y7, 234, 1);
            int y8 = y7 + ((itemHeight * 3) + (0));
            graphics.fillRect(3, y8, 234, 1);
            graphics.fillRect(3, y8 + ((itemHeight << 1) + (0)), 234, 1);
            // Column dividers at x 94, 142 and 189; the numbers below are right-aligned (TOP|RIGHT
            // anchor) at 139, 186 and 234, just left of each divider.
            graphics.fillRect(94, 27, 1, (296 - (barHeight + 2)) - 6);
            graphics.fillRect(142, 27, 1, (296 - (barHeight + 2)) - 6);
            graphics.fillRect(189, 27, 1, (296 - (barHeight + 2)) - 6);
            graphics.drawImage(buffIcon, 118, 28, 17);
            graphics.drawImage(healIcon, 165, 28, 17);
            graphics.drawImage(imgBadge, 213, 32, 17);
            drawText(graphics, labelId1, 5, 32, 20);
            int y9 = 27 + (((296 - (barHeight + 2)) - 6) / 7);
            drawText(graphics, labelId2, 5, y9, 20);
            int y10 = y9 + itemHeight + (0);
            drawText(graphics, labelId3, 5, y10, 20);
            int y11 = y10 + itemHeight + (0);
            drawText(graphics, labelId5, 92, y11, 24);
            int y12 = y11 + (itemHeight * 3) + (0);
            drawText(graphics, labelId5, 92, y12, 24);
            int y13 = y12 - ((itemHeight << 1) + (0));
            drawText(graphics, labelId7, 5, y13, 20);
            int y14 = y13 + itemHeight + (0);
            drawText(graphics, labelId4, 5, y14, 20);
            int y15 = y14 + (itemHeight * 3) + (0);
            drawText(graphics, labelId6, 92, y15, 24);
            int y16 = 27 + (((296 - (barHeight + 2)) - 6) / 7);
            drawIntText(graphics, goldIncome, 139, y16, 24);
            drawIntText(graphics, alphaLevel, 186, y16, 24);
            drawIntText(graphics, armyEast, 234, y16, 24);
            int y17 = y16 + itemHeight + (0);
            drawIntText(graphics, pendingBonusA, 139, y17, 24);
            drawIntText(graphics, pendingBonusB, 186, y17, 24);
            drawText(graphics, labelSuffix, 234, y17, 24);
            int y18 = y17 + itemHeight + (0);
            drawIntText(graphics, goldIncome + pendingBonusA, 139, y18, 24);
            drawIntText(graphics, alphaLevel + pendingBonusB, 186, y18, 24);
            drawText(graphics, labelSuffix, 234, y18, 24);
            int y19 = y18 + itemHeight + (0);
            drawIntText(graphics, distanceScore * 1, 139, y19, 24);
            drawIntText(graphics, distanceScore * 1, 186, y19, 24);
            drawIntText(graphics, distanceScore * 1, 234, y19, 24);
            int y20 = y19 + itemHeight + (0);
            drawIntText(graphics, pendingBonusD, 139, y20, 24);
            drawIntText(graphics, pendingBonusC, 186, y20, 24);
            drawText(graphics, labelSuffix, 234, y20, 24);
            int y21 = y20 + itemHeight + (0);
            drawIntText(graphics, (distanceScore * 1) + pendingBonusD, 139, y21, 24);
            drawIntText(graphics, (distanceScore * 1) + pendingBonusC, 186, y21, 24);
            drawText(graphics, labelSuffix, 234, y21, 24);
            int y22 = y21 + ((itemHeight << 1) + (0));
            drawIntText(graphics, ammoCount, 139, y22, 24);
            drawIntText(graphics, animFrame2, 186, y22, 24);
            drawText(graphics, labelSuffix, 234, y22, 24);
            hintId = 220;
        }
        graphics.setClip(0, 0, 240, 320);
        drawText(graphics, hintId, 240, 320, 40);
        // The four pending totals are rebuilt on every paint and zeroed here, so they are only
        // valid between the loop above and this point.
        pendingBonusD = 0;
        pendingBonusA = 0;
        pendingBonusC = 0;
        pendingBonusB = 0;
    }

    private static final void updateState(long j) {
        animPhase = (int) (animPhase + j);
        for (int i = 0; i < eventCount; i++) {
            switch (eventQueue[i]) {
                case 0:
                    if (selectorRow > 0) {
                        selectorRow--;
                        break;
                    } else {
                        break;
                    }
                case 1:
                    // Row limit depends on the page: rows 0..2 in menuMode 1, rows 0..1 in
                    // menuMode 0.
                    if ((selectorRow < 2 && menuMode == 1) || (selectorRow < 1 && menuMode == 0)) {
                        selectorRow++;
                        break;
                    } else {
                        break;
                    }
                case 2:
                    // Outside menuMode 1 a left press always jumps to column 2, and in menuMode 1
                    // it wraps from 0 to 2.
                    if (menuMode != 1 || selectorCol <= 0) {
                        selectorCol = 2;
                        break;
                    } else {
                        selectorCol--;
                        break;
                    }
                case 3:
                    if (menuMode != 1 || selectorCol >= 2) {
                        selectorCol = 0;
                        break;
                    } else {
                        selectorCol++;
                        break;
                    }
                case 4:
                    // Toggles between pages 0 and 1; any other mode is just incremented. Key state
                    // is reset so that the same press is not read again on the next update.
                    if (menuMode == 1) {
                        menuMode--;
                    } else {
                        menuMode++;
                    }
                    selectorRow = 0;
                    selectorCol = 0;
                    resetKeyState();
                    break;
                case 5:
                    menuMode = 0;
                    selectorRow = 0;
                    selectorCol = 0;
                    animPaused = false;
                    cameraDir = 1;
                    // gameState 10 skips the recenter request but still updates the viewport.
                    if (gameState != 10) {
                        requestRecenter();
                    }
                    updateViewport();
                    currentImage = bgImageB;
                    break;
            }
        }
    }

    private static final void drawSideButton(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6055548);
        graphics.fillRect(0, (320 - barHeight) - 2, 23, barHeight + 2);
        // With no image, or actionBReady unset, an empty button is drawn, and the hint text only
        // while hintCode is not -1 and hintTimer2 is non-zero.
        if (currentImage == null || !actionBReady) {
            graphics.setColor(16774591);
            graphics.fillRect(0, 320 - barHeight, 23, barHeight);
            if (hintCode != -1 && hintTimer2 != 0) {
                drawText(graphics, hintCode, 2, 320, 36);
                return;
            }
            return;
        }
        // While fading in, bgImageB alternates with an empty box on blinkPhase; other images are
        // drawn steadily.
        if (fadeIn && currentImage == bgImageB) {
            if (blinkPhase) {
                graphics.drawImage(currentImage, 0, 320, 36);
                return;
            } else {
                graphics.setColor(16774591);
                graphics.fillRect(0, 320 - barHeight, 23, barHeight);
                return;
            }
        }
        graphics.drawImage(currentImage, 0, 320, 36);
    }

    private static final void loadImages2() {
        // A failed load jumps to the empty catch, so the remaining images and the state resets at
        // the end of this block are skipped.
        try {
            emptyIcon = loadImage((short) 25352, (byte) -1, null);
            imgButton100 = loadImage((short) 25354, (byte) -1, null);
            imgButtonAlt103 = loadImage((short) 25355, (byte) -1, null);
            imgButton102 = loadImage((short) 25356, (byte) -1, null);
            idleIcon = loadImage((short) 25357, (byte) -1, null);
            imgButton101 = loadImage((short) 25365, (byte) -1, null);
            imgButton105 = loadImage((short) 25351, (byte) -1, null);
            attackIcon = loadImage((short) 25359, (byte) -1, null);
            guardIcon = loadImage((short) 25368, (byte) -1, null);
            imgButton110 = loadImage((short) 25363, (byte) -1, null);
            imgButton112 = loadImage((short) 25360, (byte) -1, null);
            cancelIcon = loadImage((short) 25367, (byte) -1, null);
            confirmIcon = loadImage((short) 25366, (byte) -1, null);
            healIcon = loadImage((short) 25362, (byte) -1, null);
            buffIcon = loadImage((short) 25361, (byte) -1, null);
            imgBadge = loadImage((short) 25364, (byte) -1, null);
            coinIcon = loadImage((short) 25358, (byte) -1, null);
            imgStatusBar = loadImage((short) 25353, (byte) -1, null);
            imgButton115 = loadImage((short) 25349, (byte) -1, null);
            imgButton116 = loadImage((short) 25350, (byte) -1, null);
            creditIndex = -1;
            expanded = false;
            actionIcons = new Image[5];
            creditsFlag = false;
            blinkCounter = 0;
        } catch (Exception e) {
        }
    }

    private static boolean creditsFlag;

    private static final void selectItem(int i) {
        if (i == -1) {
            return;
        }
        // The -2 test must come first: indexing actionIcons with -2 would throw
        // ArrayIndexOutOfBoundsException.
        if (i == -2 || actionIcons[i] != null) {
            if (creditsFlag) {
                return;
            }
            // In menuState2 5, choosing slot 1 or 3 keeps the cluster expanded and remembers the
            // slot (for -2 it stores -2). Every other case collapses it and clears the selection.
            if (menuState2 != 5 || i == 0 || i == 2) {
                actionPending = false;
                expanded = false;
                creditIndex = -1;
            } else {
                creditIndex = i;
            }
            // gameState 9 routes the choice to handleCommand2; every other state uses
            // handleCommand.
            if (gameState == 9) {
                handleCommand2(i);
            } else {
                handleCommand(i);
            }
        }
    }

    private static final void mapImageToCode(Image image) {
        // Matching is by reference, and the first match wins. An image that matches nothing leaves
        // hintId at its previous value.
        if (image == emptyIcon) {
            hintId = 99;
            return;
        }
        if (image == imgButton100) {
            hintId = 100;
            return;
        }
        if (image == imgButton101) {
            hintId = 101;
            return;
        }
        if (image == imgButton102) {
            hintId = 102;
            return;
        }
        if (image == imgButton103) {
            hintId = 103;
            return;
        }
        if (image == idleIcon) {
            hintId = 104;
            return;
        }
        if (image == imgButton105) {
            hintId = 105;
            return;
        }
        if (image == attackIcon) {
            hintId = 106;
            return;
        }
        if (image == guardIcon) {
            hintId = 109;
            return;
        }
        if (image == imgButton110) {
            hintId = 110;
            return;
        }
        if (image == imgButton112) {
            hintId = 112;
            return;
        }
        if (image == cancelIcon) {
            hintId = 113;
            return;
        }
        if (image == confirmIcon) {
            hintId = 114;
            return;
        }
        if (image == healIcon) {
            hintId = 107;
            return;
        }
        if (image == buffIcon) {
            hintId = 108;
            return;
        }
        // The coin icon's hint depends on dialogState, but only in gameState 9.
        if (image == coinIcon) {
            if (dialogState == 8 && gameState == 9) {
                hintId = 123;
                return;
            } else if (dialogState == 7 && gameState == 9) {
                hintId = 122;
                return;
            } else {
                hintId = 111;
                return;
            }
        }
        if (image == imgButton115) {
            hintId = 115;
        } else if (image == imgButton116) {
            hintId = 116;
        } else if (image == imgButtonAlt103) {
            hintId = 103;
        }
    }

    private static final void drawItems(Graphics graphics) {
        drawItemSlots(graphics);
    }

    private static final void drawItemSlots(Graphics graphics) {
        // Only slots 0..3 are drawn; slot 4 of actionIcons never affects this method.
        if (actionIcons[0] == null && actionIcons[1] == null && actionIcons[2] == null && actionIcons[3] == null) {
            return;
        }
        int offset = computeBlinkOffset();
        if (!expanded) {
            graphics.setColor(16774591);
            if (actionIcons[0] != null) {
                // Collapsed slots slide out from the centre: at offset 24 the left box is at x 84
                // and the right at 132, and at 30 they reach 78 and 138.
                graphics.fillRect(108 - offset, 148, 23, 23);
                drawFrame(graphics, 105 - offset, 145, 30, 30);
            }
            graphics.setColor(16774591);
            if (actionIcons[2] != null) {
                graphics.fillRect(108 + offset, 148, 23, 23);
                drawFrame(graphics, 105 + offset, 145, 30, 30);
            }
            graphics.setColor(16774591);
            if (actionIcons[1] != null) {
                graphics.fillRect(108, 148 - offset, 23, 23);
                drawFrame(graphics, 105, 145 - offset, 30, 30);
            }
            graphics.setColor(16774591);
            if (actionIcons[3] != null) {
                graphics.fillRect(108, 148 + offset, 23, 23);
                drawFrame(graphics, 105, 145 + offset, 30, 30);
            }
            if (gameState == 9) {
                addClip(105 - offset, (145 - offset) - 24, 90, 90);
            }
        } else {
            if (actionIcons[0] != null) {
                if (creditIndex != 0) {
                    graphics.setColor(16774591);
                } else {
                    setHighlightColor(graphics);
                }
                graphics.fillRect(77, 147, 23, 23);
                drawFrame(graphics, 75, 145, 30, 30);
                graphics.drawImage(actionIcons[0], 89, 159, 3);
                // Arrow nudge is (offset - 30) / 3 + 1 with Java truncation: offsets 24, 26, 29,
                // 30 give -1, 0, 1, 1 px, so the arrows twitch toward their slot as the phase
                // cycles.
                graphics.drawImage(arrowLeft, (104 + (((offset - 30) / 3) + 1)), 159, 6);
            }
            if (actionIcons[2] != null) {
                if (creditIndex != 2) {
                    graphics.setColor(16774591);
                } else {
                    setHighlightColor(graphics);
                }
                graphics.fillRect(137, 147, 23, 23);
                drawFrame(graphics, 135, 145, 30, 30);
                graphics.drawImage(actionIcons[2], 149, 159, 3);
                graphics.drawImage(arrowRight, (136 - (((offset - 30) / 3) + 1)), 159, 10);
            }
            if (actionIcons[1] != null) {
                if (creditIndex != 1) {
                    graphics.setColor(16774591);
                } else {
                    setHighlightColor(graphics);
                }
                graphics.fillRect(107, 117, 23, 23);
                drawFrame(graphics, 105, 115, 30, 30);
                graphics.drawImage(actionIcons[1], 119, 129, 3);
                graphics.drawImage(arrowUpImage, 120, (144 + (((offset - 30) / 3) + 1)), 17);
            }
            if (actionIcons[3] != null) {
                if (creditIndex != 3) {
                    graphics.setColor(16774591);
                } else {
                    setHighlightColor(graphics);
                }
                graphics.fillRect(107, 177, 23, 23);
                drawFrame(graphics, 105, 175, 30, 30);
                graphics.drawImage(actionIcons[3], 119, 189, 3);
                graphics.drawImage(arrowDownImage, 120, (174 - (((offset - 30) / 3) + 1)), 33);
            }
        }
        graphics.setColor(6055548);
        graphics.fillRect(23, 320 - barHeight - 2, 217, 2);
        if (gameState == 9) {
            addClip(105 - offset, (145 - offset) - 24, 90, 90);
        }
    }

    private static final void setHighlightColor(Graphics graphics) {
        int index = 0;
        if (!creditsFlag) {
            graphics.setColor(9743012);
            return;
        }
        graphics.setColor(nextBlinkColor());
    }

    private static int blinkCounter;

    private static final void updateMenu(long j) {
        animPhase = (int) (animPhase + j);
        for (int i = 0; i < eventCount; i++) {
            // While a confirmation is blinking, every queued event is ignored until nextBlinkColor
            // or this method clears creditsFlag.
            if (!creditsFlag) {
                switch (eventQueue[i]) {
                    // Event-to-slot mapping: 0 picks slot 1 (up), 1 picks slot 3 (down), 2 picks
                    // slot 0 (left), 3 picks slot 2 (right), matching where drawItemSlots places
                    // each slot.
                    case 0:
                        if (actionIcons[1] != null) {
                            creditIndex = 1;
                            mapImageToCode(actionIcons[1]);
                            showHint("/s04");
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        if (actionIcons[3] != null) {
                            creditIndex = 3;
                            mapImageToCode(actionIcons[3]);
                            showHint("/s04");
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (actionIcons[0] != null) {
                            creditIndex = 0;
                            mapImageToCode(actionIcons[0]);
                            showHint("/s04");
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (actionIcons[2] != null) {
                            creditIndex = 2;
                            mapImageToCode(actionIcons[2]);
                            showHint("/s04");
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        // Confirming needs a slot chosen first; -1 means nothing is highlighted.
                        if (creditIndex != -1) {
                            animPhase = 0;
                            creditsFlag = true;
                            showHint("/s02");
                            break;
                        } else {
                            break;
                        }
                    case 5:
                        animPhase = 0;
                        creditsFlag = false;
                        // creditsFlag is cleared on the line above so that selectItem(-2) is not
                        // ignored; -2 is the only value that skips the actionIcons lookup.
                        selectItem(-2);
                        showHint("/s03");
                        break;
                }
            }
        }
    }

    // After four blinks the highlighted selection is confirmed.
    private static final int nextBlinkColor() {
        // Wraps the shared phase into 0..99 each call; Math.abs keeps it non-negative if the
        // running sum has gone negative. Calls in 0..49 show the highlight colour and count toward
        // blinkCounter, calls in 50..99 show the plain fill.
        animPhase = Math.abs(animPhase % 100);
        // blinkCounter counts calls that land in the first half of the cycle, not whole on/off
        // cycles, so the confirmation fires on the call after the fourth such call.
        if (blinkCounter == 4) {
            // Clear creditsFlag before calling selectItem, because selectItem returns at once
            // while creditsFlag is set, so the confirmed choice would be lost.
            creditsFlag = false;
            blinkCounter = 0;
            selectItem(creditIndex);
        }
        if (animPhase < 50) {
            blinkCounter++;
            return 9743012;
        }
        return 16774591;
    }

    private static final int computeBlinkOffset() {
        // Wraps the phase into 0..499 and maps it to a slide distance of 24, 26, 29 or 30 px. Once
        // past 200 it sets expanded, which stays set until loadImages2 or selectItem clears it.
        animPhase = Math.abs(animPhase % 500);
        if (animPhase > 200) {
            expanded = true;
            return 30;
        } else if (animPhase > 80) {
            return 29;
        } else {
            if (animPhase > 50) {
                return 26;
            }
            return 24;
        }
    }

    private static final void loadCoverImages() {
        try {
            buttonImageA = Image.createImage("/CO1");
            buttonImageD = Image.createImage("/CO2");
            buttonImageB = Image.createImage("/CO3");
            buttonImageC = Image.createImage("/CO4");
            costImage = loadImage((short) 24321, (byte) -1, null);
        } catch (Exception e) {
        }
        // Outside the try, so it is reset even when an image fails to load.
        buttonHeldB = false;
    }

}
