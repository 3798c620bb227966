import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[][] tileGrid;
    private static int[] eventQueue;
    public static int eventCount;

    private static boolean busy3;
    private static boolean paused;
    private static byte[][][] levelData2;
    private static boolean soundOn;
    private static Graphics backBuffer;
    private static short cursorX3;
    private static short cursorY3;
    private static boolean canScroll;
    private static short[][] cellData;
    private static byte animPhase2;
    private static short[] extraSlots;
    private static boolean soundOn2;
    private static char charRight;
    private static int lastKey;
    private static int gameState;
    private static boolean paused2;
    private static boolean announced;
    private static boolean firstRun2;
    private static int activeItems;
    private static int animTicks;
    private static Image arrowUpImage;
    private static Image arrowRight;
    private static Image arrowLeft;
    private static int hudX;
    private static int hudY;
    private static long animTime;
    private static boolean musicOn;
    private static boolean active;
    private static boolean busy;
    private static int bonusCounter;
    private static boolean animLooping;
    private static boolean animReverse;
    private static boolean animPaused;
    public static int cameraX;
    public static int[] cameraPathX;
    public static int[] cameraPathY;
    public static byte[][][] layerXs;
    public static byte[][][] layerYs;
    public static int cameraZoom;
    public static byte[] audioBufferA;
    public static byte[] audioBufferB;
    public static int audioOffset;
    public static byte[] audioDataC;
    public static byte[] audioDataD;
    public static byte[] audioDataE;
    public static int audioLength;
    public static byte[] audioDataF;
    public static byte[] audioDataG;
    public static byte[] actionQueue;
    public static int cameraX2;
    public static int cameraY2;
    public static final int itemHeight;
    public static int hudBombs;
    public static int hudLevel;
    public static byte[] gemTypes;
    public static int gemCount;
    public static int gemTotal;
    public static int selectedSlot;
    public static int powerMax;
    public static Image[] particleImages;
    public static Image[] buttonIcons;
    public static AnimatedSprite leftPanel;
    public static AnimatedSprite cursorLayer;
    public static int labelWidth2;
    public static byte panelMode;
    public static int cursorY4;
    public static byte cameraDir;
    public static String currentLabel;
    public static byte currentItemId;
    private static int[] hitPoints;
    private static int[] activeFlags;
    private static short[] damageDeltas;
    private static byte[] facingFlags;
    private static byte[] captured;
    private static int[] confuseTimers;
    public static byte cameraMoving;
    private static int[] delays;
    private static boolean buttonCPressed;
    private static int[] attackValues;
    private static int gold;
    private static int bonusGauge;
    private static int capacity;
    private static int animFrame2;
    private static int animSpeed;
    private static int ammoCount;
    public static byte menuState2;
    private static int alertLevel;
    private static int bonusCount;
    private static byte[] cooldowns;
    private static int[] bonusValues;
    private static int[] actionTimers;
    private static Image backImage;
    private static Image currentImage;
    private static int hintId;
    private static boolean actionPending;
    private static byte[] statusFlags;
    private static int creditIndex;
    private static boolean actionPending2;

    public static final void drawWalls(Graphics g) {
        for (int group = 0; group < cameraX; group++) {
            g.setColor(cameraPathY[group]);
            for (int wall = 0; wall < cameraPathX[group]; wall++) {
                for (int k = 0; k < layerXs[group][wall].length - 1; k++) {
                    int x1 = toUnsigned(layerXs[group][wall][k]);
                    int y1 = toUnsigned(layerYs[group][wall][k]);
                    int x2 = toUnsigned(layerXs[group][wall][k + 1]);
                    int y2 = toUnsigned(layerYs[group][wall][k + 1]);
                    int px1 = x1 * 4;
                    int px2 = x2 * 4;
                    int py1 = y1 * 2;
                    int py2 = y2 * 2;
                    if (px1 < 240 + cameraX2 && px1 >= cameraX2 && py1 < 320 + cameraY2 && py1 >= cameraY2 || px2 < 240 + cameraX2 && px2 >= cameraX2 && py2 < 320 + cameraY2 && py2 >= cameraY2) {
                        g.drawLine(px1 - cameraX2, py1 - cameraY2, px2 - cameraX2, py2 - cameraY2);
                        g.drawLine(px1 - cameraX2 - 1, py1 - cameraY2, px2 - cameraX2, py2 - cameraY2 + 1);
                    }
                }
            }
        }
    }

    public static final void drawSprites(Graphics g) {
        for (int i = 0; i < audioOffset; i++) {
            byte v = audioDataC[i];
            Image s;
            if (v < 6 && v >= 0) {
                s = particleImages[v];
            } else {
                s = null;
            }
            if (s != null) {
                int px = toUnsigned(audioDataD[i]);
                int py = toUnsigned(audioDataE[i]);
                px *= 4;
                py *= 2;
                if (px < 240 + cameraX2 && px + s.getWidth() >= cameraX2 && py < 320 + cameraY2 && py + s.getHeight() >= cameraY2) {
                    g.drawImage(s, px - cameraX2, py - cameraY2, 20);
                }
            }
        }
    }

    public static final void drawMarkers2(Graphics g) {
        Graphics gg = backBuffer;
        gg.setColor(0);
        for (int i = 0; i < audioLength; i++) {
            int px = toUnsigned(audioDataG[i]);
            int py = toUnsigned(actionQueue[i]);
            px *= 4;
            py *= 2;
            if (px < 240 + cameraX2 && px >= cameraX2 && py < 320 + cameraY2 && py >= cameraY2) {
                gg.fillRect(px - cameraX2 - 1, py - cameraY2, 4, 2);
                gg.fillRect(px - cameraX2, py - cameraY2 - 1, 2, 4);
                if (audioDataF[i] == gemTypes[selectedSlot]) {
                    if (gemTypes[selectedSlot] == currentItemId) {
                        cursorLayer.draw(gg, px - cameraX2, py - cameraY2);
                    }
                    drawStatusIcons(gg, px, py, selectedSlot);
                } else {
                    for (int j = 0; j < gemTypes.length; j++) {
                        if (audioDataF[i] == gemTypes[j]) {
                            if (gemTypes[j] == currentItemId) {
                                cursorLayer.draw(gg, px - cameraX2, py - cameraY2);
                            }
                            drawStatusIcons(gg, px, py, j);
                        }
                    }
                }
            }
        }
    }

    public static final void drawSelectionArrows(Graphics g) {
        Graphics gg = backBuffer;
        for (int i = 0; i < audioLength; i++) {
            int px = toUnsigned(audioDataG[i]);
            int py = toUnsigned(actionQueue[i]);
            px *= 4;
            py *= 2;
            if (px < 240 + cameraX2 && px >= cameraX2 && py < 320 + cameraY2 && py >= cameraY2) {
                gg.fillRect(px - cameraX2 - 1, py - cameraY2, 4, 2);
                gg.fillRect(px - cameraX2, py - cameraY2 - 1, 2, 4);
                if (audioDataF[i] == gemTypes[selectedSlot] && cameraMoving != 1) {
                    int ox = computeShake();
                    int left = px - cameraX2 - 4 - arrowLeft.getWidth() + ox;
                    int topY = py - cameraY2 - (arrowLeft.getHeight() >> 1) + 24;
                    int right = px - cameraX2 + 4 - ox + 2;
                    g.drawImage(arrowLeft, left, topY, 20);
                    g.drawImage(arrowRight, right, topY, 20);
                }
            }
        }
    }

    public static final void drawIcons(Graphics g) {
        for (int i = 0; i < cameraZoom; i++) {
            int px = toUnsigned(audioBufferA[i]);
            int py = toUnsigned(audioBufferB[i]);
            px *= 4;
            py *= 2;
            if (px < 240 + cameraX2 && px + labelWidth2 >= cameraX2 && py <= cameraY2 + (296 - (itemHeight + 2)) + 0 && py >= cameraY2 + 0) {
                drawText(g, languageNames[i], px - cameraX2, py - cameraY2);
            }
        }
    }

    public static final void drawCrosshair(Graphics g, int px, int py) {
        int ox = px - cameraX2 + (particleImages[1].getWidth() >> 1);
        int oy = py - cameraY2 + (particleImages[1].getHeight() >> 1);
        int a1 = oy - ox;
        int a2 = oy + ox;
        g.drawLine(0, oy, 240, oy);
        g.drawLine(ox, 0, ox, 320);
        g.drawLine(0, a1, 240, 240 + a1);
        g.drawLine(0, a2, 240, -240 + a2);
        int b1 = oy - (ox >> 1);
        int b2 = oy + (ox >> 1);
        int c1 = oy - (ox << 1);
        int c2 = oy + (ox << 1);
        g.drawLine(0, b1, 240, 120 + b1);
        g.drawLine(0, b2, 240, -120 + b2);
        g.drawLine(0, c1, 240, 480 + c1);
        g.drawLine(0, c2, 240, -480 + c2);
    }

    public static final void drawStatusIcons(Graphics g, int px, int py, int slot) {
        int icons = 0;
        int startX;
        if ((statusFlags[slot] & 0x40) >> 6 == 1) {
            leftPanel.draw(g, px - cameraX2, py - cameraY2);
        }
        if ((statusFlags[slot] & 1) == 1) icons++;
        if ((statusFlags[slot] & 2) >> 1 == 1 || (statusFlags[slot] & 4) >> 2 == 1 || (statusFlags[slot] & 16) >> 4 == 1)
            icons++;
        if ((statusFlags[slot] & 8) >> 3 == 1) icons++;
        // center the row of icons under the marker
        startX = px - (buttonIcons[0].getWidth() * icons + 2 * (icons - 1) >> 1);
        py += 6;
        if ((statusFlags[slot] & 1) == 1) {
            g.drawImage(buttonIcons[0], startX - cameraX2, py - cameraY2, 20);
            startX += buttonIcons[0].getWidth() + 2;
        }
        if ((statusFlags[slot] & 8) >> 3 == 1) {
            g.drawImage(buttonIcons[2], startX - cameraX2, py - cameraY2, 20);
            startX += buttonIcons[2].getWidth() + 2;
        }
        if ((statusFlags[slot] & 4) >> 2 == 1) {
            g.drawImage(buttonIcons[3], startX - cameraX2, py - cameraY2, 20);
            startX += buttonIcons[3].getWidth() + 2;
        } else if ((statusFlags[slot] & 2) >> 1 == 1) {
            g.drawImage(buttonIcons[1], startX - cameraX2, py - cameraY2, 20);
            startX += buttonIcons[1].getWidth() + 2;
        } else if ((statusFlags[slot] & 16) >> 4 == 1) {
            g.drawImage(buttonIcons[4], startX - cameraX2, py - cameraY2, 20);
        }
    }

    public static final void focusSelected() {
        selectedSlot = 0;
        for (int i = 0; i < audioLength; i++) {
            if (audioDataF[i] == gemTypes[selectedSlot]) {
                powerMax = i;
                computeCamera();
                cameraX2 = gemCount;
                cameraY2 = gemTotal;
                hintId = -1;
                currentLabel = languageNames[powerMax];
                return;
            }
        }
    }

    public static final void selectNext() {
        selectedSlot++;
        hintId = -1;
        if (selectedSlot >= gemTypes.length) selectedSlot = 0;
        for (int i = 0; i < audioLength; i++) {
            if (audioDataF[i] == gemTypes[selectedSlot]) {
                powerMax = i;
                currentLabel = languageNames[i];
                return;
            }
        }
    }

    public static final void selectPrevious() {
        selectedSlot--;
        hintId = -1;
        if (selectedSlot < 0) selectedSlot = gemTypes.length - 1;
        for (int i = 0; i < audioLength; i++) {
            if (audioDataF[i] == gemTypes[selectedSlot]) {
                powerMax = i;
                currentLabel = languageNames[i];
                return;
            }
        }
    }

    public static final void computeCamera() {
        gemCount = toUnsigned(audioDataG[powerMax]) * 2 * 2 - 120;
        gemTotal = toUnsigned(actionQueue[powerMax]) * 2 - 160;
        if (gemCount + 240 > hudBombs * 2 * 2) gemCount = hudBombs * 2 * 2 - 240;
        if (gemTotal + (296 - (itemHeight + 2)) > hudLevel * 2)
            gemTotal = hudLevel * 2 - (296 - (itemHeight + 2));
        if (gemCount < 0) gemCount = 0;
        if (gemTotal < 0) gemTotal = 0;
    }

    public static final void easeCamera() {
        if (gemCount == cameraX2 && gemTotal == cameraY2) {
            cameraMoving = 0;
            return;
        }
        cameraMoving = 1;
        // move a quarter of the remaining distance, snapping when it gets too small
        if ((gemCount - cameraX2) / 4 == 0) {
            cameraX2 = gemCount;
        } else {
            cameraX2 += (gemCount - cameraX2) / 4;
        }
        if ((gemTotal - cameraY2) / 4 == 0) {
            cameraY2 = gemTotal;
        } else {
            cameraY2 += (gemTotal - cameraY2) / 4;
        }
    }

    public static final void onTick(long deltaTime) {
        leftPanel.advanceTime(deltaTime);
        cursorLayer.advanceTime(deltaTime);
        if (cameraDir == -1) cameraDir = 1;
        if (actionPending2) {
            tickEvents(deltaTime);
            cameraDir = -1;
        } else if (animPaused) {
            updateState(deltaTime);
        } else {
            if (actionPending) {
                if (menuState2 == 1) {
                    animTime += deltaTime;
                    for (int i = 0; i < eventCount; i++) {
                        switch (eventQueue[i]) {
                            case 0:
                            case 1:
                                panelMode ^= 1;
                                showHint("/s04");
                                break;
                            case 5:
                                menuState2 = 0;
                                actionPending = true;
                                break;
                        }
                    }
                } else if (menuState2 == 5) {
                    updateScrollTimer(deltaTime);
                    updateMenu(deltaTime);
                } else {
                    updateMenu(deltaTime);
                }
                if (menuState2 != 5) {
                    updateScrollTimer(deltaTime - (deltaTime >> 2));
                } else {
                    updateScrollTimer(1L);
                }
            } else {
                animTime += deltaTime;
                hintId = -1;
                for (int i = 0; i < eventCount; i++) {
                    switch (eventQueue[i]) {
                        case 2:
                            selectNext();
                            computeCamera();
                            showHint("/s04");
                            break;
                        case 3:
                            selectPrevious();
                            computeCamera();
                            showHint("/s04");
                            break;
                        case 4:
                            showHint("/s02");
                            cameraX2 = gemCount;
                            cameraY2 = gemTotal;
                            cameraDir = 1;
                            if (gemTypes[selectedSlot] != currentItemId) {
                                creditIndex = -1;
                                actionPending = true;
                                updateCommandIcons();
                            } else {
                                animPaused = true;
                                currentImage = backImage;
                            }
                            break;
                        case 5:
                            showHint("/s02");
                            gameState = 9;
                            cameraDir = 1;
                            cameraX2 = gemCount;
                            cameraY2 = gemTotal;
                            requestRecenter();
                            applyDrag();
                            updateViewport();
                            addClip(0, 0, 240, 320);
                            break;
                    }
                }
                easeCamera();
            }
        }
        updateBlink(deltaTime);
        eventCount = 0;
    }

    private static final void onIdle() {
    }

    private static final void tickBonuses() {
        for (int i = 0; i < actionTimers.length; i++) {
            if ((statusFlags[i] & 0x40) >> 6 == 1 && actionTimers[i] > 0) {
                actionTimers[i]--;
                bonusGauge += 35;
            }
        }
        if (bonusGauge > 100) bonusGauge = 100;

    }

    private static final void tickTimers() {
        for (int i = 0; i < hitPoints.length; i++) {
            if (hitPoints[i] > 0) {
                hitPoints[i]--;
                if (hitPoints[i] == 0 && (statusFlags[i] & 4) >> 2 == 1) {
                    for (int j = 0; j < audioLength; j++) {
                        if (audioDataF[j] == gemTypes[i]) {
                            currentLabel = languageNames[j];
                            queueEvent(2, 154, -1);
                            showHint("/s10");
                            break;
                        }
                    }
                    statusFlags[i] &= -8;
                }
            } else if ((statusFlags[i] & 4) >> 2 == 1) statusFlags[i] &= -8;
        }
        for (int i = 0; i < confuseTimers.length; i++) {
            if (confuseTimers[i] > 0) {
                confuseTimers[i]--;
                if (confuseTimers[i] == 0 && captured[selectedSlot] == 1) {
                    for (int j = 0; j < audioLength; j++) {
                        if (audioDataF[j] == gemTypes[i]) {
                            currentLabel = languageNames[j];
                            captured[i] = 0;
                            queueEvent(2, 146, -1);
                            showHint("/s09");
                            break;
                        }
                    }
                }
            } else if (captured[i] == 1) captured[selectedSlot] = 0;
        }
        for (int i = 0; i < activeFlags.length; i++) {
            if (activeFlags[i] > 0) {
                activeFlags[i]--;
                if ((statusFlags[i] & 1) == 1) {
                    if (activeFlags[i] == 0) {
                        for (int j = 0; j < audioLength; j++) {
                            if (audioDataF[j] == gemTypes[i]) {
                                currentLabel = languageNames[j];
                                pushQueuedEvent(2, 147, -1, 9);
                                showHint("/s09");
                                break;
                            }
                        }
                        statusFlags[i] &= -2;
                    } else {
                        if (facingFlags[i] == 1) {
                            if (damageDeltas[i] <= 0 || animFrame2 >= 500) {
                                if (captured[i] != 1 && (statusFlags[i] & 0x40) >> 6 != 1) {
                                    gold += damageDeltas[i];
                                } else if (damageDeltas[i] < 0) {
                                    gold += damageDeltas[i] + 20;
                                } else {
                                    gold += damageDeltas[i] - 20;
                                }
                                if (damageDeltas[i] > 0) {
                                    animFrame2 -= 500;
                                    if (animFrame2 < 0) animFrame2 = 0;
                                } else {
                                    animFrame2 += 500;
                                    if (animFrame2 > capacity) animFrame2 = capacity;
                                }
                            }
                        } else if (damageDeltas[i] <= 0 || ammoCount >= 500) {
                            if (captured[selectedSlot] != 1 && (statusFlags[i] & 0x40) >> 6 != 1) {
                                gold += damageDeltas[i];
                            } else if (damageDeltas[i] > 0) {
                                gold += damageDeltas[i] - 20;
                            } else {
                                gold += damageDeltas[i] + 20;
                            }
                            if (damageDeltas[i] > 0) {
                                ammoCount -= 500;
                                if (ammoCount < 0) ammoCount = 0;
                            } else {
                                ammoCount += 500;
                                if (ammoCount > animSpeed) ammoCount = animSpeed;
                            }
                        }
                    }
                }
            } else if ((statusFlags[i] & 1) == 1) statusFlags[i] &= -2;
        }
        for (int i = 0; i < delays.length; i++) {
            if (delays[i] > 0 && (statusFlags[i] & 8) >> 3 == 1) {
                delays[i]--;
                if (delays[i] == 0) {
                    for (int j = 0; j < audioLength; j++) {
                        if (audioDataF[j] == gemTypes[i]) {
                            currentLabel = languageNames[j];
                            break;
                        }
                    }
                    statusFlags[i] &= -16;
                    pushQueuedEvent(2, 156, 3, 6);
                    showHint("/s11");
                }
            } else if ((statusFlags[i] & 8) >> 3 == 1) statusFlags[i] &= -16;
        }
        for (int i = 0; i < actionTimers.length; i++) {
            if (actionTimers[i] > 0 && (statusFlags[i] & 4) >> 2 != 1 && (statusFlags[i] & 0x40) >> 6 != 1) {
                actionTimers[i]--;
                if (actionTimers[i] == 0) {
                    if ((statusFlags[i] & 2) >> 1 != 1) {
                        for (int j = 0; j < audioLength; j++) {
                            if (audioDataF[j] == gemTypes[i]) {
                                currentLabel = languageNames[j];
                                break;
                            }
                        }
                        statusFlags[i] |= 32;
                        actionTimers[i] = cooldowns[i];
                        cursorY4 = attackValues[i];
                        triggerMarks();
                        pushQueuedEvent(2, 143, 1, 7);
                    } else {
                        for (int j = 0; j < audioLength; j++) {
                            if (audioDataF[j] == gemTypes[i]) {
                                currentLabel = languageNames[j];
                                resolveAttack(i);
                                break;
                            }
                        }
                    }
                }
            } else if ((statusFlags[i] & 2) >> 1 == 1) statusFlags[i] &= -4;

        }
        advanceFrame();
    }

    private static final void applyFreeze() {
        if (rollHit(selectedSlot) == 1) {
            statusFlags[selectedSlot] |= 1;
            activeFlags[selectedSlot] = 12;
            currentLabel = languageNames[powerMax];
            pushQueuedEvent(2, 150, -1, 9);
        } else {
            activeFlags[selectedSlot] = 2;
            currentLabel = languageNames[powerMax];
            showHint("/s09");
            queueEvent(2, 151, -1);
        }
    }

    private static final void applyStun() {
        if (rollSpy(selectedSlot) == 1) {
            statusFlags[selectedSlot] |= 4;
            hitPoints[selectedSlot] = 18;
            currentLabel = languageNames[powerMax];
            pushQueuedEvent(2, 152, -1, 10);
        } else {
            hitPoints[selectedSlot] = 2;
            currentLabel = languageNames[powerMax];
            if (alertLevel >= 2) actionTimers[selectedSlot] = 1;
            showHint("/s10");
            queueEvent(2, 153, -1);
        }
    }

    private static final void startAttack(int v) {
        bonusValues[selectedSlot] = v;
        bonusCount -= v;
        actionTimers[selectedSlot] = 3;
        statusFlags[selectedSlot] |= 2;
        statusFlags[selectedSlot] &= -2;
        currentLabel = languageNames[powerMax];
        showHint("/s12");
        pushQueuedEvent(2, 148, 1, 7);

    }

    private static final void resolveAttack(int slot) {
        statusFlags[slot] &= -4;
        if (rollAttack(bonusValues[slot], slot) == 1) {
            statusFlags[slot] |= 64;
            statusFlags[slot] &= -16;
            statusFlags[slot] &= -32;
            captured[selectedSlot] = 0;
            if (animLooping) bonusCount += bonusValues[slot];
            actionTimers[slot] = 6;
            showHint("/s17");
            pushQueuedEvent(2, 144, 1, 8);
        } else {
            activeFlags[slot] = 2;
            hitPoints[slot] = 2;
            if (animLooping) bonusCount += bonusValues[slot] / 50 * 100;
            actionTimers[slot] = cooldowns[slot];
            queueEvent(2, 149, -1);
        }
        bonusValues[slot] = 0;
    }

    static {
        eventQueue = new int[1];
        busy3 = false;
        paused = false;
        soundOn = false;
        animPhase2 = -1;
        extraSlots = null;
        lastKey = -1;
        paused2 = false;
        announced = false;
        firstRun2 = true;
        cameraX2 = 0;
        cameraY2 = 0;
        hudBombs = 0;
        hudLevel = 0;
        gemTypes = new byte[]{5, 2, 3, 4, 6};
        selectedSlot = 0;
        powerMax = 0;
        labelWidth2 = 30;
        panelMode = 0;
        cursorY4 = 0;
        cameraDir = 1;
        hitPoints = new int[]{0, 0, 0, 0, 6};
        activeFlags = new int[]{0, 0, 0, 0, 0};
        damageDeltas = new short[]{-5, 5, 2, 4, 6};
        facingFlags = new byte[]{1, 0, 1, 1, 0};
        captured = new byte[]{0, 0, 0, 0, 0};
        confuseTimers = new int[]{0, 0, 0, 0, 0};
        delays = new int[]{0, 0, 0, 0, 0};
        attackValues = new int[]{5, 2, 3, 4, 6};
        cooldowns = new byte[]{3, 1, 25, 4, 12};
        bonusValues = new int[]{0, 0, 0, 0, 0};
        actionTimers = new int[]{5, 2, 3, 4, 6};
        statusFlags = new byte[]{64, 16, 64, 20, 64};
        itemHeight = ((GameCanvas) null).baseItemHeight;
    }

}
