import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[][] tileGrid;
    private static int[] scratchValue = new int[1];
    public static int tick;
    private static int[] spareValue = new int[1];
    private static boolean isRunning = false;
    private static boolean canGoBack = false;
    public static boolean skipMode = false;
    public static boolean cheatMode = false;
    private static byte[][][] levelData;
    private static int[] levelSpeeds;
    private static boolean isPlaying = false;
    private static short cursorX3;
    private static short cursorY3;
    private static boolean drawingNumbers;
    private static short[][] menuData;
    private static int[][] mapTable;
    public static int groundY;
    private static int wobbleOffset = 240;
    private static boolean optionToggle;
    private static boolean active2 = false;
    private static int stage;
    private static boolean busy3;
    private static boolean panelHintVisible;
    private static int gameState;
    private static boolean needsInit = true;
    private static long startTime = System.currentTimeMillis();
    private static Random random;
    private static boolean optionAccepted = false;
    // Key codes per action: digit keys and the device's arrow, fire and soft keys
    private static int[][] keyBindings = {{2, 52, -3}, {3, 54, -4}, {0, 50, -1}, {1, 56, -2}, {5, -6}, {4, -7, 53, 53, -5},
            {6, 48}};
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image arrowLeft;
    private static Image buttonImage;
    private static Image textImg;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static long lastTickTime;
    private static boolean refreshPending;
    private static boolean refreshHud;
    private static boolean refreshMap;
    private static int offsetX;
    private static int offsetY;
    private static int dragX;
    private static int dragY;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    private static boolean pointerMoved;
    private static boolean randomLevel;
    private static long pauseStart;
    private static long pauseEnd;
    public static int[] statHistory;
    public static int cursorCol;
    public static int cursorRow;
    public static byte[] mapCells;
    public static byte[] unitTypes = {5, 2, 3, 4, 6};
    public static String currentLabel;
    public static byte terrainType;
    private static boolean busy2;
    private static short[] scores;
    private static int actionAReady = 1;
    private static byte inputMode;
    private static byte cursorDirection;
    private static int firstVisibleRow;
    private static int lastY;
    private static int scriptId;
    private static boolean branchTaken;
    private static int pendingCount;
    private static boolean loadingInProgress;
    private static int progressPercent;
    private static boolean dialogOpen;
    private static byte pendingCommand;
    private static String separatorText;
    private static boolean pendingRedraw;
    private static int visibleRows;
    private static int scoreTotal;
    private static boolean introShown = false;
    private static int cursorX2;
    private static int cursorY2;
    private static int cursorWidth;
    private static int cursorHeight;
    private static int panelTextId;
    private static int panelVisibleLines;
    private static int panelLineCount;
    private static int eventIndex;
    private static byte[][] eventTable;
    private static short[] eventTimes;
    private static boolean controlsEnabled = true;
    private static boolean firstRun = true;
    private static boolean allowsHeavy;
    private static boolean allowsLight;
    private static boolean buttonCPressed;
    private static boolean buttonDPressed;
    private static int blinkMax;
    private static int buttonPressTicks;
    /**
     * -2 marks a free queue slot, and all ten start free.
     */
    private static byte[] queueTypes = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    private static int[] keyStateB = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    private static int gold;
    private static int distanceScore;
    private static int bonusGauge;
    private static int armyStrength;
    private static int ammo;
    private static int bestCombo;
    private static int endCode;
    private static int armyEast;
    private static int alertLevel;
    /**
     * Default per-kind tables, five index-parallel kinds; loadLevelInfo replaces all of them.
     */
    private static int[] unitStock = {0, 0, 0, 0, 6};
    private static int[] activeFlags = {0, 0, 0, 0, 0};
    private static short[] damageDeltas = {-5, 5, 2, 4, 6};
    private static byte[] facingFlags = {1, 0, 1, 1, 0};
    private static byte[] secondaryFlags = {1, 0, 1, 1, 0};
    private static byte[] unitLevels = {0, 0, 0, 0, 0};
    private static short[] unitCosts = {10, 20, 20, 40, 2};
    private static int[] unitBuilt = {0, 0, 0, 0, 0};
    private static int[] unitLost = {0, 0, 0, 0, 0};
    private static int[] unitAttack = {5, 2, 3, 4, 6};
    private static int[] unitDefense = {6, 4, 3, 2, 5};
    private static int[] unitExperience = {0, 0, 0, 0, 0};
    private static byte[] unitRanges = {3, 1, 25, 4, 12};
    private static int[] unitBonus = {5, 2, 3, 4, 6};
    private static byte[] statusFlags = {64, 16, 64, 20, 64};
    private static byte remainingStartUnits = 0;
    private static boolean resumeGame;
    private static int hintId;
    private static int hintCode;
    private static boolean audioSuspended;
    private static boolean audioMuted;
    private static int bobTimer;
    public static int levelIndex;
    public static int lastGridY;
    public static int enemyCount;
    public static int lastGridX;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int themeId;
    public static int startUnitCount;
    public static int turnLimit;
    public static byte bonusUnlocked;
    public static byte mapFlagB;
    public static byte mapFlagC;
    public static byte magnetUnlocked;
    public static int goldStartValue;
    public static int bonusC;
    public static int goldTier;
    public static int foodStartValue;
    public static int bonusB;
    public static int foodTier;
    public static int happyStartValue;
    public static int happyTier;
    public static int hungerStartValue;
    public static int armyNorthCap;
    public static int hungerTier;
    public static boolean isNewGame;
    private static int introPhase;
    private static boolean hintVisible;
    private static int aboutTitleId;
    private static int aboutBodyId;
    private static String versionString;
    private static int aboutFooterId;
    private static int boardTop;
    private static int labelColor;
    // Read through a typed null so the field declared further on is no illegal forward reference
    public static final int itemHeight = ((GameCanvas) null).softKeyBarHeight;

    private static final void handleBranchEvent(short[] event) {
        // Each event holds three-short entries starting at index 2, picked by event[1]. Entry + 1
        // is the next script step and entry + 2 an action, where a negative action means none. For
        // event[1] = 1 the step is at index 6 and the action at 7.
        int offset = event[1] * 3 + 2;
        if (event[offset + 2] >= 0) {
            // In stage 2, option 1 dispatches its action only when inputMode is 0; otherwise the
            // cursor is cleared and step 4 runs. Other branches set branchTaken, which startLevel
            // reads to reuse lastGridX.
            if (stage == 2 && event[1] == 1) {
                if (inputMode == 0) {
                    dispatchAction(event[offset + 2]);
                } else {
                    cursorDirection = -1;
                    runScriptStep(4);
                }
            } else {
                branchTaken = true;
                dispatchAction(event[offset + 2]);
            }
        }

    }

    private static final void handleSimpleEvent(short[] event) {
        branchTaken = false;
        cursorDirection = (byte) (event[1] - 1);
        if (skipMode || cheatMode) {
            actionAReady = 10;
        }

        if (scriptId != 0) {
            busy2 = true;
        }

        int offset = event[1] * 3 + 2;
        if (event[offset + 2] >= 0) {
            dispatchAction(event[offset + 2]);
        }

        // One script step is skipped only in stage 0 of script 1, for option 1, with actionAReady
        // below 3. Skip and cheat modes set it to 10, so they always take the plain step.
        if (actionAReady >= 3 || stage != 0 || event[1] != 1 || scriptId != 1) {
            pendingRedraw = false;
            runScriptStep(event[offset + 1]);
        } else {
            pendingRedraw = false;
            runScriptStep(event[offset + 1] + 1);
        }

    }

    /**
     * State 20 reloads text set 4 only, state 15 sets 4 and 3, any other state all five.
     * setProgress repaints after each step.
     */
    private static final void playEndingSequence(short[] event) {
        if (gameState == 20) {
            loadingInProgress = true;
            setProgress(20);
            prepareLoading();
            setProgress(40);
            setProgress(60);
            loadTexts(4);
            setProgress(80);
            setProgress(100);
        } else if (gameState == 15) {
            loadingInProgress = true;
            setProgress(20);
            prepareLoading();
            setProgress(40);
            setProgress(60);
            loadTexts(4);
            setProgress(80);
            loadTexts(3);
            setProgress(100);
        } else {
            prepareLoading();
            loadTexts(4);
            loadingInProgress = true;
            setProgress(0);
            loadTexts(3);
            setProgress(25);
            loadTexts(2);
            setProgress(50);
            loadTexts(0);
            setProgress(75);
            loadTexts(1);
            setProgress(100);
        }

        loadingInProgress = false;
        // dialogOpen stays true around the save so drawResultScreen shows the progress bar
        // meanwhile.
        dialogOpen = true;
        saveOrLoadState(true, true);
        dialogOpen = false;
        if (gameState == 20) {
            runScriptStep(1);
            busy2 = true;
        }

    }

    private static final void drawResultScreen(Graphics graphics, short[] event) {
        pendingRedraw = false;
        graphics.setClip(0, 0, 240, 320);
        int bob = computeBobOffset();
        // Works out to 307 - itemHeight, e.g. 287 with a 20-pixel soft key bar.
        boardTop = 320 - itemHeight - 55 - 4 + 55 - 9;
        if (lastY != 0) {
            // MIDP anchors: 36 is BOTTOM|LEFT and 20 TOP|LEFT, and x is centred by subtracting
            // half the image width. The up arrow shows only once scrolled past the first line.
            graphics.drawImage(arrowUpImage, 120 - arrowUpImage.getWidth() / 2, 320 - itemHeight - 55 - 4 + 3 - bob / 2, 36);
        } else {
            addClip(0, 0, 240, 320);
        }

        // The down arrow shows while lines remain below the last visible one.
        if (lastY < panelLineCount - panelVisibleLines) {
            graphics.drawImage(arrowDownImage, 120 - arrowUpImage.getWidth() / 2, 320 - itemHeight - 55 - 4 + 55 + bob / 2, 20);
        } else {
            addClip(0, 0, 240, 320);
        }

        drawWrappedText(graphics, panelTextId, cursorX2, cursorY2 + 2, cursorWidth, cursorHeight, lastY, 20);
        // Same stage, script and option triple as in openPanel; these get the other hint and clear
        // busy2.
        if (stage == 3 && scriptId == 1 && event[1] == 0 || stage == 6 && scriptId == 2 && event[1] == 0 || stage == 8 && scriptId == 2 && event[1] == 0) {
            hintCode = -1;
            hintId = 291;
            busy2 = false;
        } else {
            hintCode = 295;
            hintId = 294;
        }

        // Anchor 40 is BOTTOM|RIGHT, pinning the hint to the screen's bottom-right corner.
        drawText(graphics, hintId, 240, 320, 40);
        if (dialogOpen) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.drawLine(40, 320 - itemHeight - 55 - 4 - 10, 200, 320 - itemHeight - 55 - 4 - 10);
            graphics.drawLine(40, 320 - itemHeight - 55 - 4 - 5, 200, 320 - itemHeight - 55 - 4 - 5);
            graphics.drawLine(40, 320 - itemHeight - 55 - 4 - 10, 40, 320 - itemHeight - 55 - 4 - 5);
            graphics.drawLine(200, 320 - itemHeight - 55 - 4 - 10, 200, 320 - itemHeight - 55 - 4 - 5);
            // Red bar in a 160-pixel frame from x 40 to 200; 50 percent fills 80 pixels.
            graphics.fillRect(40, 320 - itemHeight - 55 - 4 - 10, 160 * progressPercent / 100, 5);
        }

    }

    private static final void drawTextPanel(Graphics graphics, short[] event) {
        labelColor = event[event[1] * 3 + 2];
        // The y expression cancels to 9 whatever itemHeight is; anchor 6 is LEFT|VCENTER.
        drawText(graphics, labelColor, 6, 320 - (itemHeight + 2) - (320 - (itemHeight + 2)) + 11 - 2, 6);
        busy2 = true;
    }

    private static final void drawListScreen(Graphics graphics, short[] event) {
        int bob = computeBobOffset();
        labelColor = event[event[1] * 3 + 2];
        graphics.setColor(16774591);
        graphics.fillRect(3, 3, 234, 320 - (itemHeight + 2) - 6);
        drawFrame(graphics, 0, 0, 240, 320 - (itemHeight + 2));
        graphics.setColor(6186617);
        graphics.fillRect(0, 22, 238, 2);
        graphics.fillRect(0, 320 - (itemHeight + 2) - 3 - 22, 238, 2);
        if (firstVisibleRow != 1) {
            graphics.drawImage(arrowUpImage, 120 - arrowUpImage.getWidth() / 2, 23 - bob / 2, 36);
        }

        // firstVisibleRow is 1-based and stops at 10 - visibleRows + 1, so the last row shown is
        // score 10. With 8 visible rows it stops at 3.
        if (firstVisibleRow < 10 - visibleRows + 1) {
            graphics.drawImage(arrowDownImage, 120 - arrowUpImage.getWidth() / 2, 320 - (itemHeight + 2) - 3 - 22 + bob / 2 + 2, 20);
        }

        graphics.setColor(0);

        for(int row = 0; row < visibleRows; ++row) {
            drawString(graphics, separatorText, 12, 22 + arrowUpImage.getHeight() / 2 + row * 22 + 1, 20);
        }

        for(int row = 0; row < visibleRows; ++row) {
            drawText(graphics, labelColor, 17, 22 + arrowUpImage.getHeight() / 2 + row * 22 + 1, 20);
            drawIntText(graphics, firstVisibleRow + row, 57, 22 + arrowUpImage.getHeight() / 2 + row * 22 + 1, 20);
            // Anchor 24 is TOP|RIGHT, right-aligning the score at x 222; scores must hold at least
            // 10 entries.
            drawIntText(graphics, scores[firstVisibleRow - 1 + row], 222, 22 + arrowUpImage.getHeight() / 2 + row * 22 + 1, 24);
        }

        hintId = -1;
    }

    private static final void drawScoreScreen(Graphics graphics, short[] event) {
        labelColor = event[event[1] * 3 + 2];
        drawText(graphics, labelColor, 6, 320 - (itemHeight + 2) - 22 - 3, 20);
        scoreTotal = 0;

        for(int index = 0; index < 10; ++index) {
            scoreTotal += scores[index];
        }

        drawIntText(graphics, scoreTotal, 222, 320 - (itemHeight + 2) - 22 - 3, 24);
    }

    /**
     * One call scrolls both the score list and the text panel by a step, each clamped to its own
     * range.
     */
    private static final void adjustScroll(short[] event, int key, int direction) {
        if (direction > 0) {
            if (firstVisibleRow < 10 - visibleRows + 1) {
                ++firstVisibleRow;
            }

            if (lastY < panelLineCount - panelVisibleLines) {
                ++lastY;
            }
        } else if (direction < 0) {
            if (firstVisibleRow > 1) {
                --firstVisibleRow;
            }

            if (lastY > 0) {
                --lastY;
            }
        }

    }

    private static final void openPanel(short[] event) {
        lastY = 0;
        busy3 = true;
        labelColor = event[event[1] * 3 + 2];
        panelTextId = labelColor;
        cursorWidth = 170;
        cursorHeight = 45;
        cursorX2 = 36;
        cursorY2 = 320 - itemHeight - 55 - 4 + 6;
        setState(panelTextId);
        // At most ten 22-pixel rows fit above the soft key bar; with itemHeight 60, (276 - 62) /
        // 22 = 9.
        visibleRows = (276 - (itemHeight + 2)) / 22 < 10 ? (276 - (itemHeight + 2)) / 22 : 10;
        if (stage == 3 && scriptId == 1 && event[1] == 0 || stage == 6 && scriptId == 2 && event[1] == 0 || stage == 8 && scriptId == 2 && event[1] == 0) {
            panelHintVisible = false;
        } else {
            panelHintVisible = true;
        }

        busy2 = false;
        // In stages 3 and 4 of script 1, option 0 dispatches its action at once when inputMode is
        // 0.
        if (inputMode == 0 && scriptId == 1 && (stage == 4 && event[1] == 0 || stage == 3 && event[1] == 0)) {
            dispatchAction(event[event[1] * 3 + 2 + 2]);
        }

    }

    private static final void openPanelQuiet(short[] event) {
        busy2 = false;
        openPanel(event);
    }

    private static final void runNextEvent(short[] event) {
        int offset = event[1] * 3 + 2;
        if (event[offset + 2] >= 0) {
            dispatchAction(event[offset + 2]);
        }

        // This combination marks the intro shown and restarts the script at step 0 instead of the
        // entry's step.
        if (stage == 3 && scriptId == 1 && event[1] == 0) {
            introShown = true;
            runScriptStep(0);
        } else {
            runScriptStep(event[offset + 1]);
        }

    }

    private static final void applyOption(boolean accepted) {
        dialogOpen = true;
        setProgress(10);
        optionAccepted = accepted;
        // In state 15 declining stops player 0 but keeps it loaded; elsewhere accepting clears
        // active2. The choice is stored before the save runs.
        if (gameState == 15) {
            if (!accepted) {
                stopPlayerKeepLoaded(0);
            }
        } else if (accepted) {
            active2 = false;
        }

        saveOrLoadState(true, true);
        // State 20 returns to play, state 13, as a resumed game.
        if (gameState == 20) {
            resumeGame = true;
            gameState = 13;
        }

        dialogOpen = false;
    }

    private static final void setProgress(int percent) {
        progressPercent = percent;
        pendingCount = percent;
        repaintWithDelay();
    }

    private static final void startLevel(byte level) {
        gameState = 13;
        isNewGame = false;
        resumeGame = false;
        // -1 means a random level. After a branch, the level already in lastGridX is reused and
        // lastGridY kept; otherwise a new one is drawn.
        if (level != -1) {
            randomLevel = false;
            levelIndex = level;
            lastGridY = resetTurn(levelIndex);
        } else {
            randomLevel = true;
            if (branchTaken) {
                initLevelStats(lastGridX);
                branchTaken = false;
            } else {
                lastGridY = initLevelStats(-1);
            }

            levelIndex = level;
        }

        // Applied last so it overrides any gold set during level setup.
        if (skipMode) {
            gold = 5000;
        }

    }

    private static final void reloadLevel() {
        // randomLevel is derived from levelIndex before the state load. isNewGame is set after
        // startLevel because startLevel clears it.
        if (levelIndex != -1) {
            randomLevel = false;
        } else {
            randomLevel = true;
        }

        progressPercent = 1;
        dialogOpen = true;
        saveOrLoadState(false, true);
        dialogOpen = false;
        // -1 survives the byte cast, so a random level reloads as random.
        startLevel((byte) levelIndex);
        isNewGame = true;
    }

    /**
     * From script 1 the pause takes effect at once; otherwise it waits for resolveCommand.
     */
    private static final void requestPause() {
        pendingCommand = 1;
        if (scriptId == 1) {
            gameState = 21;
        }

    }

    private static final void clearPendingCommand() {
        pendingCommand = 0;
    }

    /**
     * 1 pauses, and 0 frees buffers and resumes play. -1, set by resetForLevel, leaves the state
     * unchanged.
     */
    private static final void resolveCommand() {
        if (pendingCommand == 1) {
            gameState = 21;
        } else if (pendingCommand == 0) {
            releaseBuffers();
            gameState = 13;
            resumeGame = true;
        }

    }

    private static final void resetProgress() {
        progressPercent = 0;
        dialogOpen = true;
        saveOrLoadProgress(true);
        dialogOpen = false;
    }

    private static final void idleStep() {
    }

    private static final void loadVersion() {
        String version = M.instance.getAppProperty("MIDlet-Version");
        aboutTitleId = 283;
        aboutBodyId = 284;
        if (version != null) {
            versionString = version;
        } else {
            // Fallback when the MIDlet-Version property is absent.
            versionString = "1.0.0";
        }

        aboutFooterId = 285;
        initOptionsScreen();
        addClip(0, 0, 240, 320);
        hintVisible = true;

    }

    private static final void beginIntro() {
        introPhase = 2;
        panelTextId = 65;
        loadTexts(1);
        openMenu();
    }

    private static final void resetForLevel(int script) {
        lastY = 0;
        firstVisibleRow = 1;
        cursorDirection = -1;
        hintId = -1;
        pendingCommand = -1;
        separatorText = ".";
        branchTaken = false;
        pendingCount = 0;
        loadingInProgress = false;
        progressPercent = 0;
        dialogOpen = false;
        // The scroll and command state is reset before the script loads, so step 0 starts at the
        // top with no pending command.
        scriptId = script;
        loadScript(script);
        runScriptStep(0);
    }

    private static final void addElapsed(long elapsed) {
        // Accumulates elapsed time for the bobbing arrows; computeBobOffset folds it back into one
        // 700-unit cycle.
        bobTimer = (int)((long)bobTimer + elapsed);
    }

    private static final int computeBobOffset() {
        // Math.abs keeps the phase in 0..699 even if the running sum went negative. The offset
        // cycles -1 (0..200), -2 (201..400), -3 (401..500), -2 (501..699).
        bobTimer = Math.abs(bobTimer % 700);
        if (bobTimer > 500) {
            return -2;
        } else if (bobTimer > 400) {
            return -3;
        } else {
            return bobTimer > 200 ? -2 : -1;
        }
    }

    private static final int readHeaderByte() {
        try {
            // Reads only the leading count byte of /Z; -1 when class lookup or reading fails.
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/Z"));
            byte count = stream.readByte();
            stream.close();
            stream = null;
            return count;
        } catch (ClassNotFoundException ignore) {
            return -1;
        } catch (IOException ignore) {
            return -1;
        }
    }

    private static final int loadLevelInfo(int levelNumber) {
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/Z"));
            stream.readByte();
            // The header is a count byte followed by one short per level, and each short is the
            // distance from its own end to the level's record. For level 2, skip 4 bytes past the
            // count, read the short at bytes 5 and 6, then skip its value.
            stream.skip(levelNumber * 2);
            stream.skip(stream.readShort());
            byte levelValue = stream.readByte();
            themeId = stream.readByte();
            applyLevelSettings(stream.readShort(), stream.readByte(), stream.readByte(), 0L);
            terrainType = stream.readByte();
            startUnitCount = stream.readByte();
            remainingStartUnits = (byte) startUnitCount;
            mapOffsetX = stream.readByte() * 4;
            mapOffsetY = stream.readByte() * 4;
            turnLimit = stream.readShort();
            bonusUnlocked = stream.readByte();
            mapFlagB = stream.readByte();
            mapFlagC = stream.readByte();
            magnetUnlocked = stream.readByte();
            // Gold, unit costs and damage deltas are stored in tens and map offsets in fours, so a
            // stored 25 gives 250 gold.
            gold = stream.readShort() * 10;
            // One byte sets both the starting value and its paired field.
            bonusC = goldStartValue = stream.readByte();
            goldTier = stream.readByte();
            bonusB = foodStartValue = stream.readByte();
            foodTier = stream.readByte();
            bonusGauge = happyStartValue = stream.readByte();
            happyTier = stream.readByte();
            armyNorthCap = hungerStartValue = stream.readByte();
            hungerTier = stream.readByte();
            byte unitKinds = stream.readByte();
            // Every per-kind array is reallocated to the count from the file and they stay
            // index-parallel, since loops over activeFlags.length also index the others.
            unitTypes = new byte[unitKinds];
            unitStock = new int[unitKinds];
            activeFlags = new int[unitKinds];
            damageDeltas = new short[unitKinds];
            facingFlags = new byte[unitKinds];
            secondaryFlags = new byte[unitKinds];
            unitLevels = new byte[unitKinds];
            unitCosts = new short[unitKinds];
            unitBuilt = new int[unitKinds];
            unitLost = new int[unitKinds];
            unitAttack = new int[unitKinds];
            unitDefense = new int[unitKinds];
            unitExperience = new int[unitKinds];
            unitRanges = new byte[unitKinds];
            unitBonus = new int[unitKinds];
            statusFlags = new byte[unitKinds];
            for (int kind = 0; kind < unitKinds; kind++) {
                unitTypes[kind] = stream.readByte();
                unitCosts[kind] = (short) (stream.readShort() * 10);
                facingFlags[kind] = stream.readByte();
                damageDeltas[kind] = (short) (stream.readByte() * 10);
                unitAttack[kind] = stream.readByte();
                unitDefense[kind] = stream.readByte();
                unitBonus[kind] = stream.readByte();
                unitRanges[kind] = stream.readByte();
                statusFlags[kind] = stream.readByte();
                // Random levels clear the low five status bits and drop the bonus of every kind.
                if (randomLevel) {
                    statusFlags[kind] &= ~0x1f;
                    unitBonus[kind] = 0;
                }
                secondaryFlags[kind] = stream.readByte();
            }
            stream.close();
            stream = null;
            // Returns the record's first byte, or -1 when class lookup or reading fails.
            return levelValue;
        } catch (ClassNotFoundException ignore) {
            return -1;
        } catch (IOException ignore) {
            return -1;
        }
    }

    /**
     * A level of -1 draws a random level into lastGridX and leaves lastGridY to the caller. In
     * both cases theme, gold and the stat start values are then overwritten with fixed defaults.
     */
    private static final int initLevelStats(int level) {
        int result;
        if (level == -1) {
            // Picks a level in 2 .. enemyCount - 2; with enemyCount 10 that is 2..8. enemyCount
            // must exceed 3, since at 3 the modulo throws ArithmeticException.
            lastGridX = Math.abs(random.nextInt()) % (enemyCount - 3) + 2;
            result = resetTurn(lastGridX);
        } else {
            lastGridY = resetTurn(level);
            result = lastGridY;
        }

        themeId = Math.abs(random.nextInt()) % 8;
        gold = 2500;
        goldStartValue = 40;
        bestCombo = 40;
        goldTier = 36;
        foodStartValue = 80;
        ammo = 80;
        foodTier = 28;
        happyStartValue = 40;
        bonusGauge = 40;
        happyTier = 36;
        hungerStartValue = 60;
        armyStrength = 60;
        hungerTier = 32;
        turnLimit = 99999;
        return result;
    }

    private static final short computeStatTotal() {
        // Each stat grows by its paired bonus and is capped at 100 before the weighted sum, where
        // the four map flags act as weights.
        armyStrength = Math.min(armyStrength + armyNorthCap, 100);
        ammo = Math.min(ammo + bonusB, 100);
        bestCombo = Math.min(bestCombo + bonusC, 100);
        return (short) (bonusGauge*mapFlagC + armyStrength*magnetUnlocked + ammo*mapFlagB +
                bestCombo*bonusUnlocked);
    }

    private static final void loadEventTable() {
        // Any failure is swallowed; once the arrays are allocated, rows not yet read stay zero.
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/V"));
            byte count = stream.readByte();
            eventTable = new byte[count][3];
            eventTimes = new short[count];

            for(int index = 0; index < count; ++index) {
                // The file gives period, type, a value short and param, but they are stored at
                // [1], [0], times and [2].
                eventTable[index][1] = stream.readByte();
                eventTable[index][0] = stream.readByte();
                eventTimes[index] = stream.readShort();
                eventTable[index][2] = stream.readByte();
            }

            stream.close();
            stream = null;
        } catch (Exception ignore) {
        }
    }

    private static final void resetEventState() {
        eventIndex = 0;
        allowsHeavy = false;
        allowsLight = false;
        buttonCPressed = false;
        buttonDPressed = false;
        blinkMax = 0;
        buttonPressTicks = 0;
    }

    private static final void processEventTick(long elapsed) {
        byte period = eventTable[eventIndex][1];
        // && binds tighter than ||, so a period of 0 fires on every pass even when controlsEnabled
        // is false. Any other period fires only when endCode + 1 is a multiple of it and controls
        // are enabled: period 3 with endCode 5 fires.
        if (period == 0 || (endCode + 1) % period == 0 && controlsEnabled) {
            // The condition is looked up by table row, not by the stored type byte.
            if (checkEventCondition(eventIndex)) {
                queueEvent(eventTable[eventIndex][0], eventTimes[eventIndex], eventTable[eventIndex][2]);
            }
        }

        ++eventIndex;
        // After the last row the scan wraps and controlsEnabled is cleared, so periodic rows stop
        // until something sets it again; resetEventState does not.
        if (eventIndex >= eventTable.length) {
            eventIndex = 0;
            controlsEnabled = false;
        }
    }

    private static final boolean checkEventCondition(int id) {
        switch (id) {
            case 0:
                return isStalled();
            case 1:
                return isCrisis();
            case 2:
                return canAct();
            case 3:
                return isFleetLow();
            case 4:
                return needsMoney();
            case 5:
                return isTradeLow();
            case 6:
                return true;
            case 7:
                return shouldRepair();
            case 8:
                return isMoodLow();
            case 10:
                return true;
            case 11:
                return shouldRetreat();
            case 12:
                return buttonCPressed;
            case 13:
                if (levelIndex != 0 && levelIndex != 9) {
                    if (buttonDPressed) {
                        for (int kind = 0; kind < activeFlags.length; ++kind) {
                            // True only when no active kind has bit 0 set, facing 1 and a positive
                            // damage delta; levels 0 and 9 never qualify.
                            if (activeFlags[kind] > 0 && (statusFlags[kind] & 1) == 1 && facingFlags[kind] == 1 && damageDeltas[kind] > 0) {
                                return false;
                            }
                        }

                        return true;
                    }

                    return false;
                }

                return false;
            case 14:
                return allowsLight;
            case 15:
                if (levelIndex == 0) {
                    return false;
                }
                if (allowsHeavy) {
                    for (int kind = 0; kind < activeFlags.length; ++kind) {
                        // True only when no active kind has bit 0 set, facing 0 and a positive
                        // damage delta; level 0 never qualifies.
                        if (activeFlags[kind] > 0 && (statusFlags[kind] & 1) == 1 && facingFlags[kind] == 0 && damageDeltas[kind] > 0) {
                            return false;
                        }
                    }

                    return true;
                }
                return false;
            case 16:
                // Fires while armyEast is below distanceScore.
                if (armyEast >= 1 * distanceScore) {
                    return false;
                }
                return true;
            case 17:
                return isCityLow();
            case 18:
                return isSpawnDue();
            case 19:
                return isTargetMet();
            case 20:
                return isHalfwayReached();
            case 21:
                if (alertLevel > blinkMax) {
                    // A new maximum alertLevel queues a type-2 event of value 158 + alertLevel -
                    // 1, so alertLevel 2 gives 159. A drop while distanceScore is positive queues
                    // 162 only when bonusGauge is 39 or less. This case always returns false
                    // because it queues its own events.
                    queueEvent(2, 158 + alertLevel - 1, 0);
                    blinkMax = alertLevel;
                    buttonPressTicks = blinkMax;
                } else if (alertLevel < buttonPressTicks && distanceScore > 0) {
                    if (bonusGauge <= 39) {
                        queueEvent(2, 162, 0);
                    }

                    buttonPressTicks = alertLevel;
                }

                return false;
            case 22:
                return isLowAccuracy();
            default:
                return false;
        }
    }

    private static final void queueEvent(int type, int value, int param) {
        pushQueuedEvent(type, value, param, -1);
    }

    private static final void pushQueuedEvent(int type, int value, int param, int extra) {
        if (type == 2) {
            // A type-2 event sets firstRun again.
            firstRun = true;
        }

        keyIndex = 0;

        // Take the first free slot (-2), or the last slot when the queue is full
        while (keyIndex < queueTypes.length - 1 && queueTypes[keyIndex] != -2) {
            ++keyIndex;
        }

        // Type, param and extra are cast to byte, and the five slot arrays are parallel.
        queueTypes[keyIndex] = (byte) type;
        keyStateB[keyIndex] = value;
        keyStateC[keyIndex] = (byte) param;
        keyStateD[keyIndex] = (byte) extra;
        keyNames[keyIndex] = currentLabel;

        // keyIndex is reset to 0 at the start of every push, so this advance only matters to
        // readers between pushes.
        if (keyIndex != queueTypes.length - 1) {
            ++keyIndex;
        } else {
            keyIndex = 0;
        }

    }
}
