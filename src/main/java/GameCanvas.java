import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that turns raw key codes into logical keys through a replaceable table and keeps at
 * most one logical key held at a time.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int introStep = 0;
    public static int[][] tileGrid;
    public static int[][] entries;
    /**
     * keyBufferB is the held-key buffer. Its single slot is why pushKey refuses a key while
     * bufferLength is already 1.
     */
    private static int[] keyBufferA = new int[1];
    public static int eventCount;
    private static int[] keyBufferB = new int[1];
    private static int bufferLength;
    private static int frameCounter3;
    private static boolean busy3 = false;
    private static boolean paused = false;
    private static int digitAccum = 0;
    private static int cursorIndex = 0;
    /**
     * Stays 0 until initDigitLimit runs, and digit entry needs it to be nonzero.
     */
    private static int digitModulus;
    public static boolean allowSkip = false;
    public static boolean cheatFlagB = false;
    private static byte[][] resourceChunks;
    private static byte[][][] resourceGroups;
    private static byte[] resourceData;
    private static byte[] paletteData;
    private static int resourceOffset;
    private static int resourceLength;
    private static int[] resourceOffsets;
    public static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    public static byte[] endMarker = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static int chunkSize;
    private static int loadProgress = 0;
    private static boolean loadFinished = false;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static short[][] clipStack = new short[30][4];
    private static byte clipDepth = 0;
    private static short clipX;
    private static short clipY;
    private static short clipWidth;
    private static short clipHeight;
    private static boolean clipActive;
    private static int frameDelay;
    private static int frameCount;
    private static long lastTickTime;
    private static int tickInterval;
    private static short[][] imageRects;
    private static Image[] imageCache;
    private static short[][] imageFrames;
    private static short imageCount;
    private static int[][] imagePalettes;
    private static short[] imageIndex;
    private static byte imageMode;
    private static byte imageFlags;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int hintCount2 = 0;
    public static int scrollY = 0;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int viewWidth = 240;
    private static int viewHeight = 320;
    private static byte orientation = -1;
    private static short[] pendingDialog = null;
    private static int viewOffsetX = 0;
    private static int viewOffsetY = 0;
    private static boolean rotated;
    private static int currentTrack = -1;
    private static int nextTrack = -1;
    private static Player[] players = new Player[21];
    private static boolean[] playerLooping = new boolean[21];
    private static byte[] playerStates = new byte[21];
    private static int playingIndex = -1;
    private static boolean soundMuted = false;
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static char lineBreakChar;
    private static char spaceChar;
    private static String[] textLines;
    private static int textLineCount;
    private static short[][][] textPages;
    private static short textPageIndex;
    private static short[] textWidths;
    private static short[] textOffsets;
    private static short[][] textRows;
    private static int textScroll;
    private static int textTotal;
    private static boolean textDirty;
    private static boolean textWrapped;
    private static int selectedOption = -1;
    public static GameCanvas instance;
    private static Display display;
    private static int gameState;
    private static boolean running = true;
    private static boolean firstFrame = true;
    private static long frameStart;
    private static long startTime = System.currentTimeMillis();
    private static boolean pauseRequested = false;
    private static boolean resumeRequested = false;
    private static Random random;
    private static boolean shown;
    private static boolean hidden;
    private static boolean repaintNeeded;
    private static boolean exiting = false;
    private static boolean soundEnabled = true;
    private static byte[] levelLocks = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static long lastKeyTime = 0L;
    private static Image splashImage = null;
    private static int[][] keyTimings = {{2, 200, 0, 0}, {3, 200, 0, 0}, {0, 200, 0, 0}, {1, 200, 0, 0}, {5, -1, 0, 0},
            {4, 1000, 0, 0}, {6, 1000, 0, 0}};
    /**
     * Rows use the same layout as tileGrid: a logical key first, then the mapped codes bound to
     * it. These include raw digit codes and the negative codes produced by mapKeyCode.
     */
    private static int[][] defaultKeyMap = {{2, 52, -3}, {3, 54, -4}, {0, 50, -1}, {1, 56, -2}, {5, -6}, {4, -7, 53, 53, -5},
            {6, 48}};
    private static byte[] saveData;
    private static byte[] settingsData;
    private static byte[] progressData;
    private static byte[] statsData;
    private static byte[] scoreData;
    private static byte[][] saveSlots;
    private static byte[] recordBuffer;
    private static byte[] recordHeader;
    private static int recordCount;
    private static int recordSize;
    private static Image menuBackground;
    private static Image menuTitle;
    private static Image menuFrame;
    private static Image menuCursor;
    private static Image menuArrowLeft;
    private static Image menuArrowRight;
    private static Image menuButton;
    private static int menuIndex;
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int menuItemHeight;
    private static int menuWidth;
    private static int menuAnimFrame;
    private static long menuTimer;
    private static byte menuType;
    private static boolean menuOpen;
    private static boolean menuConfirm;
    private static boolean menuBack;
    private static int optionValue;
    private static int optionMin;
    private static int optionMax;
    private static boolean optionChanged;
    private static boolean soundOption;
    private static boolean vibrateOption;
    private static boolean helpOpen;
    private static int helpPage;
    private static int helpPageCount;
    private static int helpScroll;
    private static int helpLineCount;
    private static byte[] helpData;
    private static int aboutScroll;
    private static int aboutLineCount;
    private static byte[] aboutData;
    private static int loadStep;
    private static int loadTotal;
    private static int loadBarWidth;
    private static int loadBarX;
    private static int loadBarY;
    private static boolean loadDone;
    private static int splashTimer;
    private static int splashStage;
    private static boolean splashDone;
    private static Image[] splashFrames;
    private static Image[] logoFrames;
    private static boolean gameLoaded;
    private static boolean levelLoaded;
    private static boolean levelStarted;
    private static boolean levelWon;
    private static boolean levelLost;
    private static boolean levelPaused;
    private static boolean levelQuit;
    private static long levelStartTime;
    private static long levelElapsed;
    private static byte difficulty = 1;
    private static boolean tutorialActive;
    public static int cameraX;
    public static int[] cameraPathX;
    public static int[] cameraPathY;
    public static byte[][][] layerXs;
    public static byte[][][] layerYs;
    public static boolean[][] collisionMap;
    public static int cameraZoom;
    public static final String[] cityNames = {"\u62c9\u683c\u4e39\u52aa", "\u5362\u7279\u63d0\u4e9a", "\u9a6c\u8d5b",
            "\u79d1\u897f\u5609", "\u65b0\u7f57\u9a6c", "\u6ce2\u5c14\u591a", "\u5854\u62c9\u6208\u7eb3",
            "\u5df4\u4f26\u897f\u4e9a", "\u7f57\u9a6c\u4f26\u6566", "\u79d1\u675c\u5df4", "\u53d9\u62c9\u53e4",
            "\u5e9e\u57f9", "\u5361\u5229\u4e9a\u91cc", "\u7f57\u9a6c", "\u963f\u96f7\u4f50",
            "\u5e03\u4f26\u8fea\u897f\u59c6", "\u62c9\u6587\u7eb3", "\u60e0\u7279\u5f7b\u5947", "\u7c73\u5229",
            "\u96c5\u5178", "\u585e\u8428\u6d1b\u5c3c\u5361", "\u963f\u8482\u59c6", "\u7f8e\u8335\u8328",
            "\u79d1\u6d1b\u5c3c\u4e9a", "\u7f57\u9a6c\u7ebd\u7ea6", "\u514b\u5170\u6c49\u59c6"};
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
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    public static int hudBombs = 0;
    public static int hudLevel = 0;
    public static byte[] gemTypes = new byte[]{5, 2, 3, 4, 6};
    public static int gemCount;
    public static int gemTotal;
    public static int selectedSlot = 0;
    public static int powerMax = 0;
    public static Image[] particleImages;
    public static Image[] buttonIcons;
    public static AnimatedSprite leftPanel;
    public static AnimatedSprite cursorLayer;
    public static byte cameraMoving;
    public static byte menuState2;
    public static int panelWidth = 10;
    public static int labelWidth2 = 30;
    public static byte panelMode = 0;
    public static int cursorY4 = 0;
    public static byte cameraDir = 1;
    public static String currentLabel;
    public static byte currentItemId;
    public static String infoText = "";
    private static boolean messageVisible;
    private static short[] messageQueue;
    private static int messageSpeed = 1;
    private static byte messageType;
    private static byte messageIcon;
    private static byte messageStyle;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static boolean confirmVisible;
    private static int confirmChoice;
    private static boolean promptVisible;
    private static int promptTimer;
    private static boolean promptBlink;
    private static byte promptType;
    private static byte promptResult = 0;
    private static String promptText;
    private static boolean tipVisible;
    private static int tipX;
    private static int tipY;
    private static byte tipType;
    private static boolean shopOpen = false;
    private static Image shopBackground;
    private static Image shopFrame;
    private static Image shopCursor;
    private static int shopIndex;
    private static int shopScroll;
    private static int shopCount;
    private static int shopX;
    private static int shopY;
    private static int shopWidth;
    private static int shopHeight;
    private static int shopPrice;
    private static long shopTimer;
    private static Image mapImage;
    private static boolean mapVisible;
    private static boolean mapScrolling;
    private static int mapScroll;
    private static byte[][] mapTiles;
    private static short[] mapObjects;
    private static boolean musicEnabled = true;
    private static boolean effectsEnabled = true;
    private static boolean fastMode;
    private static boolean autoSave;
    private static boolean hintsEnabled;
    private static boolean gridVisible;
    private static int cellCol;
    private static int cellRow;
    private static int cellSize;
    private static byte[] highScoreLevels = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    private static int[] highScores = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    private static byte[] highScoreRanks = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    private static byte[] highScoreCities = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    private static String[] highScoreNames = {"", "", "", "", "", "", "", "", "", ""};
    private static int highScoreCount = 0;
    private static int scoreX;
    private static int scoreY;
    private static int scoreWidth;
    private static int scoreHeight;
    private static int scoreRow;
    private static int scoreColumn;
    private static int scoreScroll;
    private static int scoreBlink;
    private static int scoreEntry;
    private static int scoreCursor;
    private static long scoreTimer;
    private static int resultScore;
    private static int resultBonus;
    private static int resultTotal;
    private static long resultTimer;
    private static int population;
    private static int populationMax;
    private static int gold;
    private static int goldIncome;
    private static int food;
    private static int foodIncome;
    private static int happiness;
    private static int happinessChange;
    private static int hunger;
    private static int hungerChange;
    private static boolean resourcesChanged;
    private static int resourceTimer;
    private static int resourceTick;
    private static int resourcePeriod;
    private static int[] buildingLevels = {0, 0, 0, 0, 6};
    private static int[] buildingCounts = {0, 0, 0, 0, 0};
    private static short[] buildingEffects = {-5, 5, 2, 4, 6};
    private static byte[] buildingAvailable = {1, 0, 1, 1, 0};
    private static byte[] buildingVisible = {1, 0, 1, 1, 0};
    private static byte[] buildingQueued = {0, 0, 0, 0, 0};
    private static short[] buildingCosts = {10, 20, 20, 40, 2};
    private static int[] buildingProgress = {0, 0, 0, 0, 0};
    private static int[] buildingTimers = {0, 0, 0, 0, 0};
    private static int[] buildingTypes = {5, 2, 3, 4, 6};
    private static int[] buildingOrder = {6, 4, 3, 2, 5};
    private static int[] buildingValues = {0, 0, 0, 0, 0};
    private static byte[] buildingLimits = {3, 1, 25, 4, 12};
    private static int[] buildingIcons = {5, 2, 3, 4, 6};
    private static byte[] buildingSizes = {64, 16, 64, 20, 64};
    private static int buildingIndex;
    private static int buildingCount;
    private static int buildingCursor;
    private static int[] unitX;
    private static int[] unitY;
    private static byte[] unitStates;
    private static long unitTimer;
    private static AnimatedSprite unitSprite;
    private static long spawnTimer;
    private static long attackTimer;
    public static byte attackType;
    public static int attackX;
    public static int attackY;
    public static byte attackDir;
    public static byte attackState;
    private static int[] enemyX;
    private static int[] enemyY;
    private static byte[] enemyStates;
    private static long enemyTimer;
    private static AnimatedSprite[] enemySprites;
    private static byte enemyWave = 0;
    private static AnimatedSprite[] soldierSprites;
    private static byte[] soldierStates;
    private static byte[] soldierTypes;
    private static Image battleBackground;
    private static Image battleFrame;
    private static Image battleIcon;
    private static AnimatedSprite battleSprite;
    private static int battleX;
    private static int battleY;
    private static int battleWidth;
    private static int battleHeight;
    private static int battleTimer;
    private static int battleStep;
    private static int battleResult;
    private static boolean battleActive;
    private static boolean battleOver;
    private static byte battleMode = 0;
    private static Image hudBackground;
    private static Image hudGold;
    private static Image hudFood;
    private static Image hudHappy;
    private static Image hudHunger;
    private static Image hudPopulation;
    private static Image hudArmy;
    private static Image hudClock;
    private static Image hudLeft;
    private static Image hudRight;
    private static Image hudMenu;
    private static Image hudBack;
    private static int hudX;
    private static int hudY;
    private static boolean hudVisible;
    private static String hudTitle;
    private static String hudMessage;
    private static boolean hudBlink;
    private static long hudTimer;
    private static Image panelTopLeft;
    private static Image panelTop;
    private static Image panelTopRight;
    private static Image panelLeft;
    private static Image panelCenter;
    private static Image panelRight;
    private static Image panelBottomLeft;
    private static Image panelBottom;
    private static Image panelBottomRight;
    private static Image dialogBackground;
    private static Image dialogTitle;
    private static Image dialogButton;
    private static Image dialogSelected;
    private static Image iconOk;
    private static Image iconCancel;
    private static Image iconUp;
    private static Image iconDown;
    private static Image iconLeft;
    private static Image iconRight;
    private static Image iconStar;
    private static Image iconLock;
    private static boolean panelVisible;
    private static boolean dialogVisible;
    private static boolean dialogConfirmed;
    private static int dialogX;
    private static int dialogY;
    private static Image[] numberImages;
    private static int numberWidth;
    private static Image worldMap;
    private static Image worldMarker;
    private static Image worldRoad;
    private static Image worldCity;
    private static Image worldCapital;
    private static boolean worldVisible;
    private static boolean worldScrolling;
    private static boolean worldSelected;
    private static int worldX;
    private static int worldY;
    private static int worldCityIndex;
    private static AnimatedSprite[] citySprites;
    private static int[] cityStates;
    private static AnimatedSprite[] villagerSprites;
    private static byte[] villagerStates;
    private static byte villagerCount;
    private static int villagerIndex;
    private static AnimatedSprite[] animalSprites;
    private static int[] animalStates;
    private static byte[] animalTypes;
    private static byte animalCount;
    private static int animalIndex;
    private static AnimatedSprite cartSprite;
    private static byte[] cartPath;
    private static byte cartStep;
    private static AnimatedSprite boatSprite;
    private static byte boatStep;
    private static AnimatedSprite flagSprite;
    private static int flagX;
    private static int flagY;
    private static short[] eventData;
    private static byte eventType;
    private static int[] eventValues;
    private static int eventTimer;
    private static boolean eventActive;
    private static byte eventIndex;
    private static byte eventTotal;
    private static int eventProgress;
    private static int[] questTargets;
    private static int questIndex;
    private static int[] questRewards;
    private static int questCount;
    public static long frameTime = 0L;
    public static int focusX;
    public static int focusY;
    public static boolean tutorialShown = false;
    public static byte selectedTower;
    public static AnimatedSprite[] sprites;
    public static int[] spriteCells;
    public static byte buildMode;
    private static int towerIndex;
    private static AnimatedSprite[] towerSprites;
    private static byte[][] towerData;
    private static long towerTimer;
    public static int levelIndex4;
    public static int gridY;
    public static int lastGridY;
    public static int enemyCount;
    public static int lastGridX;
    public static int nextSpawn;
    public static int spawnStep;
    public static int themeId;
    public static int mapLeft;
    public static int mapTop;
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
    public static int armyNorthCap2;
    public static int hungerTier;
    public static boolean scoreSaved;
    public static short currentScore;
    private static Image statusBar;
    private static Image statusIcon;
    private static Image statusFrame;
    private static int statusX;
    private static int statusY;
    private static int statusWidth;
    private static int statusHeight;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int barValue;
    private static int barMax;
    private static int labelX;
    private static int labelY;
    private static int labelWidth;
    private static int labelHeight;
    private static boolean statusChanged;
    private static int arrowX;
    private static int arrowY;
    private static int arrowFrame;
    private static int arrowDir;
    private static Image arrowImage;
    private static int highlightIndex = -1;
    private static Image tileGrass;
    private static Image tileRoad;
    private static Image tileWater;
    private static Image tileField;
    private static Image tileForest;
    private static Image tileHill;
    private static Image tileWall;
    private static Image tileGate;
    private static Image tileHouse;
    private static Image tileFarm;
    private static Image tileTemple;
    private static int tileX;
    private static int tileY;
    private static int tileWidth;
    private static int tileHeight;
    public static int[] cloudX;
    public static int[] cloudY;
    public static int layer1X;
    public static int layer1Y;
    public static int layer2X;
    public static int layer2Y;
    public static int layer3X;
    public static int layer3Y;
    private static AnimatedSprite cloudSprite;
    private static AnimatedSprite sunSprite;
    private static AnimatedSprite treeSprite;
    private static AnimatedSprite hillSprite;
    private static int sceneryTimer;
    private static byte sceneryStep;
    private static int sceneryX;
    private static int sceneryY;
    private static Image skyImage;
    private static byte weatherType;
    private static int weatherTimer;
    private static int weatherX;
    private static int weatherY;
    private static Image rainImage;
    public static int cameraShake;
    public static int frameSkip;
    public static byte inputModeA;
    public static byte inputModeB;
    public static int bobOffset;
    public static int inputY;
    public static int inputLimit;
    public static AnimatedSprite bigSprite;
    public static AnimatedSprite inputButton;
    public static AnimatedSprite inputHint;
    public static AnimatedSprite bridgeSprite;
    public static Image inputIconA;
    public static Image bubbleImage;
    public static int[] actorX;
    public static int[] actorY;
    public static int inputOffsetX;
    public static int inputOffsetY;
    public static AnimatedSprite sheepSprite;
    public static AnimatedSprite birdSprite;
    public static AnimatedSprite bushSprite;
    public static AnimatedSprite smallCloudSprite;
    public static AnimatedSprite groundSprite;
    public static int[] bushX;
    public static int[] bushY;
    public static int[] starX;
    public static int[] starY;
    private static int creditsX;
    private static int creditsY;
    private static int creditsScroll;
    private static int creditsSpeed;
    private static int creditsLine;
    private static int creditsCount;
    private static int introX;
    private static int introY;
    private static int introFrame;
    private static int introTimer;
    private static int introStage;
    private static int introAlpha;
    private static int endingX;
    private static int endingY;
    private static int endingFrame;
    private static int endingTimer;
    private static String endingText;
    private static boolean endingShown;
    private static int endingScroll;
    private static int endingLines;
    private static String statusText;
    private static int statusTimer;
    private static int statusColor;
    private static Image statusImage;
    private static int blinkTimer;
    private static int blinkState;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    public static boolean debugMode2 = false;
    private static boolean vibrating = false;
    private static int vibrateTime = 0;
    private static int vibrateCount = 0;
    private static long vibrateStart = 0L;
    /**
     * MIDP constants FACE_PROPORTIONAL (64), STYLE_PLAIN (0) and SIZE_SMALL (8).
     */
    public static final Font font = Font.getFont(64, 0, 8);
    /**
     * Width of the sample glyph plus 2 pixels. It is computed once when the class loads, because
     * it depends on the font above.
     */
    public static final int charWidth = GameCanvas.font.stringWidth("\u8861") + 2;
    /**
     * getLineHeight returns this value, so any alignment that uses line height follows the font's
     * height.
     */
    public static final int itemHeight = GameCanvas.font.getHeight();
    public static final int lineSpacing = GameCanvas.itemHeight;

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT. Callers therefore pass the top-left corner, and
     * drawAlignedText converts other anchors to that corner first.
     */
    private static final void drawText(Graphics g, String text, int x, int y) {
        drawOutlinedText(g, text, x, y, 20);
    }

    /**
     * Shifts x and y so that any MIDP anchor becomes top-left before drawing. BASELINE (64) and
     * TOP are both left unshifted vertically.
     */
    private static final void drawAlignedText(Graphics g, String text, int x, int y, int anchor) {
        int cx = x;
        int cy = y;
        // BOTTOM (32) raises the text by a whole line height, and VCENTER (2) by half of it.
        if ((anchor & 32) != 0) {
            cy -= GameCanvas.getLineHeight();
        } else if ((anchor & 2) != 0) {
            cy -= GameCanvas.getLineHeight() >> 1;
        }
        // HCENTER (1) moves left by half the string width. For example, a 30-pixel string centered
        // at x = 100 starts at 85. RIGHT (8) moves left by the full width.
        if ((anchor & 1) != 0) {
            cx -= GameCanvas.font.stringWidth(text) >> 1;
        } else if ((anchor & 8) != 0) {
            cx -= GameCanvas.font.stringWidth(text);
        }
        GameCanvas.drawText(g, text, cx, cy);
    }

    /**
     * The number is formatted with the default int-to-text conversion, so negative values keep
     * their minus sign.
     */
    private static final void drawIntText(Graphics g, int n, int x, int y, int anchor) {
        GameCanvas.drawAlignedText(g, new StringBuffer().append("").append(n).toString(), x, y, anchor);
    }

    private static final int getLineHeight() {
        return itemHeight;
    }

    /**
     * The held-key buffer has room for a single key, matching the one-element keyBufferB. A press
     * made while another logical key is still held is dropped, not queued.
     */
    private static final void pushKey(int k) {
        if (bufferLength < 1) {
            keyBufferB[bufferLength] = k;
            ++bufferLength;
        }
    }

    /**
     * Removes every copy of k from the held-key buffer and shifts the later entries down to close
     * the gap.
     */
    private static final void releaseKeyEntry(int k) {
        for (int i = 0; i < bufferLength; ++i) {
            if (keyBufferB[i] != k) continue;
            // The count of entries after i is taken before bufferLength shrinks, so the copy moves
            // exactly the tail.
            int remain = bufferLength - 1 - i;
            System.arraycopy(keyBufferB, i + 1, keyBufferB, i, remain);
            if (bufferLength > 0) {
                --bufferLength;
            }
            // Stepping back rechecks slot i, which now holds the entry shifted in from i + 1.
            --i;
        }
    }

    private static final boolean isKeyHeld(int k) {
        return GameCanvas.indexOfKey(k) >= 0;
    }

    /**
     * Linear search of the held keys. Returns -1 when k is not held, including when the buffer is
     * empty.
     */
    private static final int indexOfKey(int k) {
        for (int i = 0; i < bufferLength; ++i) {
            if (keyBufferB[i] != k) continue;
            return i;
        }
        return -1;
    }

    /**
     * Turns a raw device key code into the code the key tables use. Soft keys are -6 and -7. Up,
     * down, left, right and fire become -1, -2, -3, -4 and -5. Other keys keep their raw code,
     * except '0'.
     */
    private int mapKeyCode(int keyCode) {
        // The soft keys are returned before getGameAction is asked, so they can never turn into a
        // direction or fire code.
        if (keyCode == -6) {
            return -6;
        }
        if (keyCode == -7) {
            return -7;
        }
        int code = -1;
        // getGameAction may throw for codes that have no game action. Catching it leaves code at
        // -1, so the key passes through unchanged.
        try {
            code = this.getGameAction(keyCode);
        }
        catch (Exception e) {
            // keys without a game action keep -1
        }
        // These are the MIDP Canvas game actions UP=1, DOWN=6, LEFT=2, RIGHT=5 and FIRE=8. Because
        // this test runs before the switch, a digit key that the device also binds to a game
        // action comes back as the negative code, not as its character.
        if (code == 1) {
            return -1;
        }
        if (code == 6) {
            return -2;
        }
        if (code == 2) {
            return -3;
        }
        if (code == 5) {
            return -4;
        }
        if (code == 8) {
            return -5;
        }
        switch (keyCode) {
            case 35: {
                return 35;
            }
            case 42: {
                return 42;
            }
            // '0' (48) is the only key code that changes here: it becomes 58. Every other case
            // returns the code it received, the same as the default below. 58 lies outside the
            // 48..57 range that the digit entry in handleKeyPressed accepts.
            case 48: {
                return 58;
            }
            case 49: {
                return 49;
            }
            case 50: {
                return 50;
            }
            case 51: {
                return 51;
            }
            case 52: {
                return 52;
            }
            case 53: {
                return 53;
            }
            case 54: {
                return 54;
            }
            case 55: {
                return 55;
            }
            case 56: {
                return 56;
            }
            case 57: {
                return 57;
            }
        }
        return keyCode;
    }

    public void keyPressed(int keyCode) {
        this.handleKeyPressed(this.mapKeyCode(keyCode));
    }

    /**
     * Handles a key code that has already been mapped. It converts the code to a logical key
     * through tileGrid and records it as held.
     */
    public void handleKeyPressed(int key) {
        int v = key;
        // While paused, the next press only clears the pause and is otherwise ignored. Releases
        // are not blocked this way, so a key held before the pause can still be let go.
        if (paused) {
            paused = false;
            return;
        }
        // While busy3 is set, any key event clears all held keys and the digit entry instead of
        // being recorded.
        if (busy3) {
            GameCanvas.resetKeyState();
            return;
        }
        boolean isKey = false;
        int k = -1;
        // Without a key table the press is ignored completely, including digit entry.
        if (tileGrid == null) {
            return;
        }
        // digit keys in state 15 build an eight-digit code
        if (v >= 48 && v <= 57 && gameState == 15) {
            // Once eight digits are in, the oldest one is dropped before the new one is shifted
            // in, so the value is always the last eight digits typed. For example, 12345678 %
            // 10000000 gives 2345678, and pressing 9 then gives 23456789. The largest value,
            // 99999999, fits in an int.
            if (cursorIndex == 8) {
                // digitModulus must already be set by initDigitLimit. At its default of 0 this
                // line throws ArithmeticException on the ninth digit.
                digitAccum %= digitModulus;
                --cursorIndex;
            }
            // The digit is not consumed here. It still falls through to the key-table lookup
            // below, so it can also push a logical key.
            digitAccum = digitAccum * 10 + (v - 48);
            ++cursorIndex;
            // Codes are only compared once eight digits have been entered and while eventCount is
            // below 1. A match only sets a flag. resetKeyState never clears allowSkip or
            // cheatFlagB, so a matched code stays in effect.
            if (cursorIndex == 8 && eventCount < 1) {
                if (digitAccum == 84836316) {
                    allowSkip = true;
                }
                if (digitAccum == 61363848) {
                    cheatFlagB = true;
                }
            }
        }
        // Each tileGrid row is a logical key in slot 0 followed by the mapped codes bound to it.
        // The first row holding the code wins, and slot 0 is never matched as a code.
        for (int i = 0; i < tileGrid.length; ++i) {
            for (int j = 1; j < tileGrid[i].length; ++j) {
                if (v != tileGrid[i][j]) continue;
                isKey = true;
                k = tileGrid[i][0];
                break;
            }
            if (!isKey) continue;
            break;
        }
        // Codes bound to no row leave k at -1 and are ignored.
        if (k != -1) {
            GameCanvas.pushKey(k);
        }
    }

    public void keyReleased(int keyCode) {
        this.handleKeyReleased(this.mapKeyCode(keyCode));
    }

    /**
     * Mirrors the lookup in handleKeyPressed so a release maps to the same logical key that was
     * pushed. It does no pause check and no digit handling.
     */
    public void handleKeyReleased(int key) {
        int v = key;
        // As with presses, while busy3 is set a release clears all held-key and digit state.
        if (busy3) {
            GameCanvas.resetKeyState();
            return;
        }
        boolean isKey = false;
        int k = -1;
        if (tileGrid == null) {
            return;
        }
        for (int i = 0; i < tileGrid.length; ++i) {
            for (int j = 1; j < tileGrid[i].length; ++j) {
                if (v != tileGrid[i][j]) continue;
                isKey = true;
                k = tileGrid[i][0];
                break;
            }
            if (!isKey) continue;
            break;
        }
        if (k != -1) {
            GameCanvas.releaseKeyEntry(k);
        }
    }

    /**
     * Sets digitModulus to 10^7 (1 multiplied by 10 seven times). That is the modulus that keeps
     * seven digits when an eighth is shifted in. It has to run before the first digit entry in
     * state 15.
     */
    public static final void initDigitLimit() {
        digitModulus = 1;
        for (int i = 1; i < 8; ++i) {
            digitModulus *= 10;
        }
    }

    /**
     * Clears held keys, eventCount and any partial digit code. The flags set by a matched code are
     * kept.
     */
    private static final void resetKeyState() {
        bufferLength = 0;
        eventCount = 0;
        digitAccum = 0;
        cursorIndex = 0;
        frameCounter3 = 0;
    }

    /**
     * Installing a new key table also clears held keys. Otherwise a key pushed under the old table
     * might not map to the same logical key on release and could stay held.
     */
    private static final void setKeyMap(int[][] tg, int[][] ent) {
        tileGrid = tg;
        entries = ent;
        GameCanvas.resetKeyState();
    }
}
