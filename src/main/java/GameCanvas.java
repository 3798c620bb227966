import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The whole game in one canvas: its states, the city map, the economy, events, the neighbour map,
 * the script menus, saving and drawing. Raw key codes become logical keys through a replaceable
 * table, and at most one logical key is held at a time.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int portraitTextId = 0;
    public static int[][] activeKeyMap;
    public static int[][] activeKeyTimings;
    /**
     * Holds the key events produced by the last advanceAnimation call; its size of one matches
     * MAX_KEY_QUEUE, so at most one event is reported per call.
     * Handlers read keys from index 0 up to eventCount.
     */
    private static int[] keyEventQueue = new int[1];
    // Number of events in the queue
    public static int eventCount;
    /**
     * heldKeys is the held-key buffer. Its single slot is why pushKey refuses a key while
     * heldKeyCount is already 1.
     */
    private static int[] heldKeys = new int[1];
    private static int heldKeyCount;
    private static int inputClock;
    private static boolean inputBlocked = false;
    private static boolean awaitingKeyPress = false;
    private static int enteredCode = 0;
    private static int codeDigitCount = 0;
    /**
     * Stays 0 until initDigitLimit runs, and digit entry needs it to be nonzero.
     */
    private static int digitModulus;
    public static boolean unlockAllCheat = false;
    public static boolean unlockLevelsCheat = false;
    private static byte[][] paletteData;
    private static byte[][][] paletteStyles;
    private static byte[] pngBuffer;
    private static byte[] imageRecordBuffer;
    private static int pngWriteIndex;
    private static int pngChunkStart;
    private static int[] crcTable;
    public static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    // PNG IEND chunk: zero length, "IEND" tag and its CRC
    public static byte[] endMarker = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static int backgroundColor;
    private static int frameCounter4 = 0;
    private static boolean fullViewQueued = false;
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    /**
     * Dirty rectangles as {x, y, w, h} in view coordinates, filled by addClip and drained by
     * flushClips; clipRectCount counts the used slots.
     */
    private static short[][] clipRects = new short[30][4];
    private static byte clipRectCount = 0;
    private static short bufferWidth;
    private static short bufferHeight;
    private static short bufferWrapX;
    private static short bufferWrapY;
    private static boolean recenterPending;
    private static int dragX;
    private static int dragY;
    private static long lastTick;
    private static int tileImageCount;
    private static short[][] tileImageRecords;
    private static Image[] tileImages;
    private static short[][] tileEntries;
    private static short sharedTileStart;
    // Tile patterns: each entry packs column (bits 0-7), row (bits 8-15) and tile value (bits 16+)
    private static int[][] buildingTilePatterns;
    private static short[] cellTypes;
    // the number of rows in our map
    private static byte mapRows;
    // the number of columns in our map
    private static byte mapCols;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int viewportX = 0;
    public static int viewportY = 0;
    private static int viewWidth = 240;
    private static int viewHeight = 320;
    private static int bufferDrawX = 0;
    private static int bufferDrawY = 0;
    private static int wrapDrawX = 240;
    private static int wrapDrawY = 320;
    private static byte tilePaletteIndex = -1;
    private static short[] tileColorRemap = null;
    private static int boxWidth = 0;
    private static int boxHeight = 0;
    private static boolean drawing;
    private static int currentTrack = -1;
    private static int currentSoundId = -1;
    private static Player[] players = new Player[21];
    private static boolean[] playerLoaded = new boolean[21];
    // Usage count of each player; the player is closed when it drops to zero
    private static byte[] playerUseCounts = new byte[21];
    private static int lastMusicId = -1;
    private static boolean soundPlaying = false;
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static char bulletChar;
    private static char musicNoteChar;
    private static String[] messages;
    private static int lineHeightMarker;
    private static short[][][] scriptTable;
    private static short scriptHistoryIndex;
    private static short[] scriptHistory;
    private static short[] backTargets;
    private static short[][] currentScript;
    private static int currentScriptId;
    private static int focusIndex;
    private static boolean confirmEnabled;
    private static boolean backEnabled;
    private static int focusSearchStart = -1;
    public static GameCanvas instance;
    private static Display display;
    private static int gameState;
    private static boolean running = true;
    private static boolean paintEnabled = true;
    private static long lastFrameTime;
    private static long startTime = System.currentTimeMillis();
    private static boolean gamePaused = false;
    private static boolean resumed = false;
    //random number generator
    private static Random random;
    private static boolean panelOpen;
    private static boolean eventAnimationRunning;
    private static boolean levelFinished;
    private static boolean announced = false;
    private static boolean firstMenuEntry = true;
    private static byte[] focusableCommands = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static long elapsedTime = 0L;
    private static Image bannerImage = null;
    private static int[][] defaultKeyTimings = {{2, 200, 0, 0}, {3, 200, 0, 0}, {0, 200, 0, 0}, {1, 200, 0, 0}, {5, -1, 0, 0},
            {4, 1000, 0, 0}, {6, 1000, 0, 0}};
    /**
     * Key codes per action: digit keys and the device's arrow, fire and soft keys. Rows use the
     * same layout as activeKeyMap: a logical key first, then the mapped codes bound to it. These
     * include raw digit codes and the negative codes produced by mapKeyCode.
     */
    private static int[][] defaultKeyMap = {{2, 52, -3}, {3, 54, -4}, {0, 50, -1}, {1, 56, -2}, {5, -6}, {4, -7, 53, 53, -5},
            {6, 48}};
    private static byte[] cellBuildings;
    private static byte[] cellFlags;
    private static byte[] cellHealth;
    private static byte[] cellCols;
    private static byte[] cellRows;
    private static byte[][] buildingInfo;
    private static byte[] buildingIndexByTile;
    private static byte[] buildingCounts;
    private static int placedBuildingCount;
    private static int roadCellCount;
    private static Image backgroundImage;
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image arrowRight;
    private static Image arrowLeft;
    private static Image lockImage;
    private static Image blockedIcon;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int cursorCol;
    private static int cursorRow;
    private static int footprintW;
    private static int footprintH;
    private static int cellValue;
    private static long animTime;
    private static byte cursorMode;
    private static boolean placementValid;
    private static boolean canBuild;
    private static boolean menuBack;
    private static int selectedBuilding;
    private static int anchorCol;
    private static int anchorRow;
    private static boolean canMoveUp;
    private static boolean canMoveDown;
    private static boolean canMoveRight;
    private static boolean canMoveLeft;
    private static int targetCol;
    private static int targetRow;
    private static int targetCellType;
    private static int subMenuType;
    private static byte[] buildingByPattern;
    private static int mapPixelW;
    private static int mapPixelH;
    private static byte[] tileTypeByImage;
    private static int tier3Count;
    private static int tier2Count;
    private static int tier1Count;
    private static int happinessBonus;
    private static int actionMenuType;
    private static boolean soldierTrainingAvailable;
    private static int category;
    private static int panelBuildingIndex;
    private static boolean inspectMode;
    private static Image[] categoryImages;
    private static Image[] itemImages;
    private static boolean levelWon;
    private static boolean barracksBuilt;
    private static boolean infoScreen;
    private static boolean randomLevel;
    private static boolean statisticsOpen;
    private static boolean levelIntroEnabled;
    private static boolean altTerrain;
    private static long sideButtonBlinkTotalTime;
    private static long sideButtonBlinkStepTime;
    private static byte fullRedraw = 1;
    private static boolean levelIntroQueued;
    public static int routeCount;
    public static int[] routePointCounts;
    public static int[] routeIds;
    public static byte[][][] routeXs;
    public static byte[][][] routeYs;
    public static boolean[][] routeSegmentFlags;
    public static int labelCount;
    public static final String[] cityNames = {"\u62c9\u683c\u4e39\u52aa", "\u5362\u7279\u63d0\u4e9a", "\u9a6c\u8d5b",
            "\u79d1\u897f\u5609", "\u65b0\u7f57\u9a6c", "\u6ce2\u5c14\u591a", "\u5854\u62c9\u6208\u7eb3",
            "\u5df4\u4f26\u897f\u4e9a", "\u7f57\u9a6c\u4f26\u6566", "\u79d1\u675c\u5df4", "\u53d9\u62c9\u53e4",
            "\u5e9e\u57f9", "\u5361\u5229\u4e9a\u91cc", "\u7f57\u9a6c", "\u963f\u96f7\u4f50",
            "\u5e03\u4f26\u8fea\u897f\u59c6", "\u62c9\u6587\u7eb3", "\u60e0\u7279\u5f7b\u5947", "\u7c73\u5229",
            "\u96c5\u5178", "\u585e\u8428\u6d1b\u5c3c\u5361", "\u963f\u8482\u59c6", "\u7f8e\u8335\u8328",
            "\u79d1\u6d1b\u5c3c\u4e9a", "\u7f57\u9a6c\u7ebd\u7ea6", "\u514b\u5170\u6c49\u59c6"};
    public static byte[] labelXs;
    public static byte[] labelYs;
    public static int markerCount;
    public static byte[] markerTypes;
    public static byte[] markerXs;
    public static byte[] markerYs;
    public static int spotCount;
    public static byte[] spotCityIds;
    public static byte[] spotXs;
    public static byte[] spotYs;
    public static int mapCameraX = 0;
    public static int mapCameraY = 0;
    public static int neighborMapMaxX = 0;
    public static int neighborMapMaxY = 0;
    public static byte[] cityIds = new byte[]{5, 2, 3, 4, 6};
    public static int mapCameraTargetX;
    public static int mapCameraTargetY;
    public static int selectedCity = 0;
    public static int selectedCitySpot = 0;
    public static Image[] mapMarkerImages;
    public static Image[] neighborStatusIcons;
    public static AnimatedSprite conqueredCityMarkerSprite;
    public static AnimatedSprite playerCityMarkerSprite;
    public static byte redrawMode;
    public static byte neighborMenuNode;
    public static int panelWidth = 10;
    public static int cityLabelWidth = 30;
    public static byte neighborInfoPage = 0;
    public static int troopCount = 0;
    public static byte mapBufferStale = 1;
    public static String currentLabel;
    public static byte playerCityId;
    public static String lastSoundName = "";
    private static boolean backButtonVisible;
    private static short[] bestScores;
    private static int saveVersion = 1;
    private static byte savedDuringLevel;
    private static byte savedRandomLevel;
    private static byte selectedLevel;
    private static int firstVisibleRow;
    private static int textScrollLine;
    private static int scriptFileId;
    private static boolean branchTaken;
    private static int reportedProgress;
    private static boolean reloadingTexts;
    private static int progressPercent;
    private static boolean dialogOpen;
    private static byte pendingCommand;
    private static byte saveDataPresent = 0;
    private static String separatorText;
    private static boolean portraitShown;
    private static int visibleRows;
    private static int scoreTotal;
    private static byte lastResult;
    private static boolean stepBackOnMenuEntry = false;
    private static Image frameCornersImage;
    private static Image hudIconB;
    private static Image framedBoxCornersImage;
    private static int startX;
    private static int textBoxY;
    private static int width;
    private static int height;
    private static int displayedTextId;
    private static int autoScrollLine;
    private static int visibleLines;
    private static int totalLines;
    private static long scrollTimer;
    private static Image costImage;
    private static boolean sideButtonBlinking;
    private static boolean blinkPhase;
    private static int eventIndex;
    private static byte[][] eventTable;
    private static short[] eventTextIds;
    private static boolean weeklyEventScanPending = true;
    private static boolean actionMenuBlocked = true;
    private static boolean goodsOverflow;
    private static boolean goodsShortage;
    private static boolean foodShortage;
    private static boolean foodOverflow;
    private static int highestSizeLevelReached;
    private static int lowestSizeLevelSincePeak;
    private static int hintIdBeforeMessage;
    /**
     * Queued events; -2 marks a free queue slot, and all ten start free.
     */
    private static byte[] queueTypes = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    /**
     * Parallel to queueTypes: each index holds the command, code, column and text of the same queued
     * event.
     */
    private static int[] queuedTextIds = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    private static byte[] queuedCornerIcons = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    private static byte[] queuedIconIds = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
    private static String[] queuedLabels = {"", "", "", "", "", "", "", "", "", ""};
    private static int queueIndex = 0;
    private static int gold;
    private static int cityPopulation;
    private static int happiness;
    private static int safetyBonus;
    private static int healthBonus;
    private static int cultureBonus;
    private static int monthlyUpkeep;
    private static int year;
    private static int month;
    private static int week;
    private static long tickAccumulator;
    private static int totalYears;
    private static int totalMonths;
    private static int totalWeeks;
    private static long calendarElapsedTime;
    private static int foodProduction;
    private static int waterSupply;
    private static int goodsProduction;
    private static int foodCapacity;
    private static int foodStock;
    private static int goodsCapacity;
    private static int goodsStock;
    private static int citySizeLevel;
    private static int peakCitySizeLevel;
    private static int debtStartWeek;
    private static boolean nearGoalReported;
    private static int soldierLimit;
    private static int soldiersAtHome;
    private static int soldiersOnDuty;
    /**
     * Default per-kind tables, five index-parallel kinds; loadLevelInfo replaces all of them.
     * These five-element arrays are written to record 2 at their full length. Changing their size
     * changes the save layout and breaks records saved before the change.
     */
    private static int[] spyMonthsLeft = {0, 0, 0, 0, 6};
    /**
     * These per-slot arrays and cityIds all hold five entries, so selectedCity must stay within
     * 0..4. neighborStatusFlags is a bit set, and bits 0x01, 0x02, 0x04, 0x08, 0x10 and 0x40 are tested
     * separately.
     */
    private static int[] tradeMonthsLeft = {0, 0, 0, 0, 0};
    private static short[] tradePrices = {-5, 5, 2, 4, 6};
    private static byte[] foodTradeFlags = {1, 0, 1, 1, 0};
    private static byte[] secondaryFlags = {1, 0, 1, 1, 0};
    private static byte[] tributePaidFlags = {0, 0, 0, 0, 0};
    private static short[] tributeCosts = {10, 20, 20, 40, 2};
    private static int[] tributeMonthsLeft = {0, 0, 0, 0, 0};
    private static int[] fortifyMonthsLeft = {0, 0, 0, 0, 0};
    private static int[] neighborSoldiers = {5, 2, 3, 4, 6};
    private static int[] defenseValues = {6, 4, 3, 2, 5};
    private static int[] soldiersMarching = {0, 0, 0, 0, 0};
    private static byte[] attackIntervals = {3, 1, 25, 4, 12};
    private static int[] attackMonthsLeft = {5, 2, 3, 4, 6};
    private static byte[] neighborStatusFlags = {64, 16, 64, 20, 64};
    private static int unitStartMonth;
    private static int outbreakStartMonth;
    private static int wallDefense;
    private static int[] drifterX;
    private static int[] drifterY;
    private static byte[] drifterSpeed;
    private static long drifterTimer;
    private static AnimatedSprite drifterSprite;
    private static long transitionTimer;
    private static long transitionClearTimer;
    public static byte transitionPhase;
    public static int transitionColumnSpacing;
    public static int transitionRowSpacing;
    public static byte transitionRequest;
    public static byte transitionOffsetToggle;
    private static int[] wandererX;
    private static int[] wandererY;
    private static byte[] wandererSpeed;
    private static long wandererTimer;
    //  array of AnimatedSprites
    private static AnimatedSprite[] wandererSprites;
    private static byte ambientEffectFlags = 0;
    //  array of AnimatedSprites
    private static AnimatedSprite[] animatedTileSprites;
    private static byte[] animatedTileCols;
    private static byte[] animatedTileRows;
    private static Image titleImage;
    private static Image imageA2;
    private static Image left;
    private static AnimatedSprite loadingSprite;
    private static int levelLabelText;
    private static int levelNameText;
    private static int newBuildingsText;
    private static int levelGoalText;
    private static int scoreBonusText;
    private static int leftSoftText;
    private static int rightSoftText;
    private static boolean loadPending;
    private static boolean returnToMenu;
    private static byte titleRedrawPending = 0;
    private static Image happinessHighImage;
    private static Image happinessMidImage;
    private static Image happinessLowImage;
    private static Image happinessEmptyImage;
    private static Image goldIcon;
    private static Image balancePlusImage;
    private static Image balanceMinusImage;
    private static Image panelImage;
    private static Image panelShadeImage;
    private static Image backButtonImage;
    private static Image mapButtonImage;
    private static Image sideButtonImage;
    private static int hintId;
    private static int sideButtonTextId;
    private static boolean showYearPrefix;
    private static String yearPrefix;
    private static String yearSeparator;
    private static boolean debtBlinkVisible;
    private static long debtBlinkTimer;
    private static Image buildIcon;
    private static Image gameMenuIcon;
    private static Image inspectIcon;
    private static Image removeIcon;
    private static Image idleIcon;
    private static Image backIcon;
    private static Image militaryIcon;
    private static Image tradeIcon;
    private static Image foodIcon;
    private static Image goodsIcon;
    private static Image waterIcon;
    private static Image tributeIcon;
    private static Image imgStatusBar;
    private static Image sendTroopsIcon;
    private static Image fortifyIcon;
    private static Image spyIcon;
    private static Image mapOkIcon;
    private static Image mapBackIcon;
    private static Image moreTroopsIcon;
    private static Image fewerTroopsIcon;
    private static Image statisticsIcon;
    private static boolean actionPending;
    private static boolean confirmBlinking;
    private static boolean actionIconsExpanded;
    private static int animPhase;
    private static int highlightedActionSlot;
    private static Image[] actionIcons;
    private static int currentPortrait;
    private static Image buttonImageA;
    private static Image buttonImageB;
    private static Image buttonImageC;
    private static Image buttonImageD;
    private static Image boxCornerIcon;
    private static boolean messageBoxVisible;
    private static boolean messageBoxOpened;
    private static boolean finishOnClose;
    private static int worldX;
    private static int worldY;
    private static int unitCount;
    private static AnimatedSprite[] unitSprites;
    private static int[] unitCells;
    private static AnimatedSprite[] soldierSprites;
    private static byte[] soldierTimers;
    private static byte unitCaptionDelay;
    private static int outbreakCount;
    private static AnimatedSprite[] outbreakSprites;
    private static int[] outbreakCells;
    private static byte[] outbreakTimers;
    private static byte outbreakCaptionDelay;
    private static int outbreakCellsLeft;
    private static AnimatedSprite banditSprite;
    private static byte[] banditPosition;
    private static byte banditTimer;
    private static AnimatedSprite banditSoldierSprite;
    private static byte banditSoldierTimer;
    private static AnimatedSprite stormSprite;
    private static int stormX;
    private static int stormY;
    private static short[] stormBounds;
    private static byte stormRunsLeft;
    private static int[] stormTargets;
    private static int stormTargetCount;
    private static boolean stormHidden;
    private static byte shakeStepX;
    private static byte shakeStepY;
    private static int earthquakeTimer;
    private static int[] earthquakeCells;
    private static int earthquakeCellCount;
    private static int[] raidTargetCells;
    private static int raidTargetCount;
    public static long frameTime = 0L;
    // Camera target position (-1 = no active camera movement)
    public static int focusX;
    // Camera target position (-1 = no active camera movement)
    public static int focusY;
    public static boolean introTextShown = false;
    public static byte playingCellAnimationCount;
    public static AnimatedSprite[] cellAnimationSprites;
    public static int[] cellAnimationCells;
    public static byte requestedCellAnimationCount;
    private static int walkerCount;
    private static AnimatedSprite[] walkerSprites;
    private static byte[][] walkerData;
    // timing: movement and directional change
    private static long walkerMoveTimer;
    public static int campaignLevel;
    public static int savedLevelNumber;
    public static int currentMapId;
    public static int levelCount;
    public static int randomLevelNumber;
    public static int nextEventWeek;
    public static int eventInterval;
    public static int colorVariant;
    public static int levelAmbientFlags;
    public static int targetPopulation;
    public static byte cultureScoreWeight;
    public static byte healthScoreWeight;
    public static byte happinessScoreWeight;
    public static byte safetyScoreWeight;
    /**
     * Start values and tier thresholds for the pollution falloff in updateEconomy; the paired
     * results are written there each turn.
     */
    public static int goldStartValue;
    public static int bonusC;
    public static int goldTier;
    public static int healthStartValue;
    public static int healthBase;
    public static int healthDecayMonth;
    public static int happinessStartValue;
    public static int happinessDecayMonth;
    public static int hungerStartValue;
    public static int armyNorthCap;
    public static int hungerTier;
    public static boolean continuingSavedGame;
    public static short currentScore;
    private static Image victoryImage;
    private static Image defeatImage;
    private static Image imageC;
    private static int victoryHeadingText;
    private static int defeatHeadingText;
    private static int scoreLabelText;
    private static int happinessLabel;
    private static int safetyLabelText;
    private static int healthLabelText;
    private static int cultureLabelText;
    private static int victoryMessageText;
    private static int defeatMessageText;
    private static int resultsRightSoftText;
    private static int resultsLeftSoftText;
    private static int nextSoftText;
    private static int okSoftText;
    private static int resultsPage;
    private static boolean helpPagesOpen;
    private static int pageTitleText;
    private static int pageBodyText;
    private static int scrollOffset;
    private static int infoPage;
    // set by the loadLevelIcon() method
    private static Image levelIcon;
    // set by the loadLevelIcon() method
    private static int levelIconIndex = -1;
    // these image handles get set up in the loadLevelIcon() method
    private static Image icon2;
    private static Image icon1;
    private static Image icon0;
    private static Image icon3;
    private static Image icon4;
    private static Image icon5;
    private static Image icon6;
    private static Image icon7;
    private static Image icon8;
    private static Image icon9;
    private static Image menuLogoImage;
    private static int menuMapPixelWidth;
    private static int menuMapPixelHeight;
    private static int menuMapOffsetX;
    private static int menuMapOffsetY;
    public static int[] cloudX;
    public static int[] cloudY;
    public static int layer1X;
    public static int layer1Y;
    public static int layer2X;
    public static int layer2Y;
    public static int layer3X;
    public static int layer3Y;
    private static AnimatedSprite cloudSprite;
    private static AnimatedSprite layer2Sprite;
    private static AnimatedSprite layer3Sprite;
    private static AnimatedSprite layer1Sprite;
    private static int captionSlideX;
    private static byte nextCaptionFromRight;
    private static int skipPromptFrame;
    private static int introScrollStopY;
    private static Image introCornerImage;
    /**
     * 0 shows the logo, 1 scrolls the map upward, -1 is the settled title, and -5..-2 paint white
     * frames while counting up to -1.
     */
    private static byte menuIntroPhase;
    private static int slideDelay;
    private static int slideIndex;
    private static int messageTimer;
    private static Image introTitleImage;
    public static int endingPhaseTimer;
    public static int choiceIndex;
    /**
     * Intro phase: 0 actors walk in, 1 birds, 2 actors converge, 3 text screen, 4 effect then
     * bridge screen.
     */
    public static byte endingPhase;
    public static byte endingScrollStep;
    public static int endingScrollStopY;
    public static int endingMapWidth;
    public static int endingMapHeight;
    public static AnimatedSprite endingLeftGroupSprite;
    public static AnimatedSprite endingAnchorSprite;
    public static AnimatedSprite endingSpeakerSprite;
    public static AnimatedSprite bridgeSprite;
    public static Image endingImage;
    public static Image bubbleImage;
    public static int[] endingFigureX;
    public static int[] endingFigureY;
    public static int endingAnchorX;
    public static int endingAnchorY;
    public static AnimatedSprite endingRightGroupSprite;
    public static AnimatedSprite birdSprite;
    public static AnimatedSprite bushSprite;
    public static AnimatedSprite smallCloudSprite;
    public static AnimatedSprite groundSprite;
    public static int[] bushX;
    public static int[] bushY;
    public static int[] smallCloudX;
    public static int[] smallCloudY;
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
    private static boolean hintVisible;
    private static int optionsTextId;
    private static int optionsScroll;
    private static String versionString;
    private static int aboutFooterId;
    private static int bottomY;
    private static Image splashImage;
    private static int labelTextId;
    private static int optionEntryCount;
    private static int confirmBlinkCount;
    private static int shakeX;
    private static int shakeY;
    public static boolean soundsMuted = false;
    private static boolean vibrating = false;
    private static int vibrateTime = 0;
    private static int vibrateCount = 0;
    private static long vibrateStart = 0L;
    /**
     * The HUD sizes its date box with this font.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of the sample glyph plus 2 pixels. It is computed once when the class loads, because
     * it depends on the font above.
     */
    public static final int wideCharWidth = font.stringWidth("\u8861") + 2;
    /**
     * getLineHeight returns this value, so any alignment that uses line height follows the font's
     * height. Evaluated once during class initialisation, so font must already hold a font at that
     * point.
     */
    public static final int itemHeight = font.getHeight();
    public static final int barHeight = itemHeight;

    /**
     * Callers pass the top-left corner; drawAlignedText converts other anchors to that corner
     * first.
     */
    private static final void drawText(Graphics g, String text, int x, int y) {
        drawOutlinedText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shifts x and y so that any MIDP anchor becomes top-left before drawing. BASELINE and
     * TOP are both left unshifted vertically.
     */
    private static final void drawAlignedText(Graphics g, String text, int x, int y, int anchor) {
        int cx = x;
        int cy = y;
        // BOTTOM raises the text by a whole line height, and VCENTER by half of it.
        if ((anchor & Graphics.BOTTOM) != 0) {
            cy -= getLineHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            cy -= getLineHeight() >> 1;
        }
        // HCENTER moves left by half the string width. For example, a 30-pixel string centered
        // at x = 100 starts at 85. RIGHT moves left by the full width.
        if ((anchor & Graphics.HCENTER) != 0) {
            cx -= font.stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            cx -= font.stringWidth(text);
        }
        drawText(g, text, cx, cy);
    }

    /**
     * The number is formatted with the default int-to-text conversion, so negative values keep
     * their minus sign.
     */
    private static final void drawIntText(Graphics g, int n, int x, int y, int anchor) {
        drawAlignedText(g, "" + n, x, y, anchor);
    }

    private static final int getLineHeight() {
        return itemHeight;
    }

    /**
     * The held-key buffer has room for a single key, matching the one-element heldKeys. A press
     * made while another logical key is still held is dropped, not queued.
     */
    private static final void pushKey(int k) {
        if (heldKeyCount < 1) {
            heldKeys[heldKeyCount] = k;
            ++heldKeyCount;
        }
    }

    /**
     * Removes every copy of k from the held-key buffer and shifts the later entries down to close
     * the gap.
     */
    private static final void releaseKeyEntry(int k) {
        for (int i = 0; i < heldKeyCount; ++i) {
            if (heldKeys[i] != k) continue;
            // The count of entries after i is taken before heldKeyCount shrinks, so the copy moves
            // exactly the tail.
            int remain = heldKeyCount - 1 - i;
            System.arraycopy(heldKeys, i + 1, heldKeys, i, remain);
            if (heldKeyCount > 0) {
                --heldKeyCount;
            }
            // Stepping back rechecks slot i, which now holds the entry shifted in from i + 1.
            --i;
        }
    }

    private static final boolean isKeyHeld(int k) {
        return indexOfKey(k) >= 0;
    }

    /**
     * Linear search of the held keys. Returns -1 when k is not held, including when the buffer is
     * empty.
     */
    private static final int indexOfKey(int k) {
        for (int i = 0; i < heldKeyCount; ++i) {
            if (heldKeys[i] != k) continue;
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
        // Because this test runs before the switch, a digit key that the device also binds to a
        // game action comes back as the negative code, not as its character.
        if (code == UP) {
            return -1;
        }
        if (code == DOWN) {
            return -2;
        }
        if (code == LEFT) {
            return -3;
        }
        if (code == RIGHT) {
            return -4;
        }
        if (code == FIRE) {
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
     * through activeKeyMap and records it as held.
     */
    public void handleKeyPressed(int key) {
        int v = key;
        // While paused, the next press only clears the pause and is otherwise ignored. Releases
        // are not blocked this way, so a key held before the pause can still be let go.
        if (awaitingKeyPress) {
            awaitingKeyPress = false;
            return;
        }
        // While inputBlocked is set, any key event clears all held keys and the digit entry instead of
        // being recorded.
        if (inputBlocked) {
            resetKeyState();
            return;
        }
        boolean isKey = false;
        int k = -1;
        // Without a key table the press is ignored completely, including digit entry.
        if (activeKeyMap == null) {
            return;
        }
        // digit keys in state 15 build an eight-digit code
        if (v >= 48 && v <= 57 && gameState == 15) {
            // Once eight digits are in, the oldest one is dropped before the new one is shifted
            // in, so the value is always the last eight digits typed. For example, 12345678 %
            // 10000000 gives 2345678, and pressing 9 then gives 23456789. The largest value,
            // 99999999, fits in an int.
            if (codeDigitCount == 8) {
                // digitModulus must already be set by initDigitLimit. At its default of 0 this
                // line throws ArithmeticException on the ninth digit.
                enteredCode %= digitModulus;
                --codeDigitCount;
            }
            // The digit is not consumed here. It still falls through to the key-table lookup
            // below, so it can also push a logical key.
            enteredCode = enteredCode * 10 + (v - 48);
            ++codeDigitCount;
            // Codes are only compared once eight digits have been entered and while eventCount is
            // below 1. A match only sets a flag. resetKeyState never clears unlockAllCheat or
            // unlockLevelsCheat, so a matched code stays in effect.
            if (codeDigitCount == 8 && eventCount < 1) {
                if (enteredCode == 84836316) {
                    unlockAllCheat = true;
                }
                if (enteredCode == 61363848) {
                    unlockLevelsCheat = true;
                }
            }
        }
        // Each activeKeyMap row is a logical key in slot 0 followed by the mapped codes bound to it.
        // The first row holding the code wins, and slot 0 is never matched as a code.
        for (int i = 0; i < activeKeyMap.length; ++i) {
            for (int j = 1; j < activeKeyMap[i].length; ++j) {
                if (v != activeKeyMap[i][j]) continue;
                isKey = true;
                k = activeKeyMap[i][0];
                break;
            }
            if (!isKey) continue;
            break;
        }
        // Codes bound to no row leave k at -1 and are ignored.
        if (k != -1) {
            pushKey(k);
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
        // As with presses, while inputBlocked is set a release clears all held-key and digit state.
        if (inputBlocked) {
            resetKeyState();
            return;
        }
        boolean isKey = false;
        int k = -1;
        if (activeKeyMap == null) {
            return;
        }
        for (int i = 0; i < activeKeyMap.length; ++i) {
            for (int j = 1; j < activeKeyMap[i].length; ++j) {
                if (v != activeKeyMap[i][j]) continue;
                isKey = true;
                k = activeKeyMap[i][0];
                break;
            }
            if (!isKey) continue;
            break;
        }
        if (k != -1) {
            releaseKeyEntry(k);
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
        heldKeyCount = 0;
        eventCount = 0;
        enteredCode = 0;
        codeDigitCount = 0;
        inputClock = 0;
    }

    /**
     * Installing a new key table also clears held keys. Otherwise a key pushed under the old table
     * might not map to the same logical key on release and could stay held.
     */
    private static final void setKeyMap(int[][] tg, int[][] ent) {
        activeKeyMap = tg;
        activeKeyTimings = ent;
        resetKeyState();
    }

	/**
	 * Turns held keys into events. A key counts as still held when its press time plus its held
	 * time equals the counter value before this call. It fires on the first call and again once
	 * the held time reaches HOLDING. With HOLDING 300 and 100 ms calls it fires on call 1 and then
	 * from call 5 on. A negative HOLDING never repeats.
	 */
	public static final void advanceAnimation(long elapsed) {
		int INPUT_INTERVAL = inputClock;
		inputClock += elapsed;
		eventCount = 0;
		// Without an entry table the raw buffer is passed through, so heldKeyCount must not exceed
		// the one-slot queue.
		if ( activeKeyTimings == null ) {
			eventCount = heldKeyCount;
			System.arraycopy(heldKeys, 0, keyEventQueue, 0, heldKeyCount);
			return;
		}
		for ( int idx = 0; idx < activeKeyTimings.length; idx++ ) {
			int WAITING = activeKeyTimings[idx][0];
			int HOLDING = activeKeyTimings[idx][1];
			int LAST_PRESS = activeKeyTimings[idx][2];
			int HELD_TIME = activeKeyTimings[idx][3];
			if ( isKeyHeld(WAITING) ) {
				boolean DELEGATE;
				// Any call where the key was not held breaks this chain, and the next press is
				// treated as fresh.
				if ( LAST_PRESS + HELD_TIME == INPUT_INTERVAL ) {
					activeKeyTimings[idx][3] += elapsed;
					DELEGATE = (HELD_TIME >= HOLDING && HOLDING >= 0);
				} else {
					activeKeyTimings[idx][2] = inputClock;
					activeKeyTimings[idx][3] = 0;
					DELEGATE = true;
				}
				if ( DELEGATE ) {
					final int MAX_KEY_QUEUE = 1;
					if (eventCount < MAX_KEY_QUEUE) {
						keyEventQueue[eventCount++] = WAITING;
					}
				}
				if ( heldKeys[0] == 4 || heldKeys[0] == 5 ) {
					releaseKeyEntry(heldKeys[0]);
				}
			}
		}
	}
	
	private static final void idle() {
	}
	
	/**
	 * Builds the reflected CRC-32 lookup table that PNG chunk checksums use; it is built only once
	 * until releaseImageBuffers clears it.
	 */
	private static final void buildCrcTable() {
		if ( crcTable != null ) {
			return;
		}
		crcTable = new int[256];
		for ( int n = 0; n < 256; n++ ) {
			int value = n;
			for ( int k = 8; --k >= 0;) {
				if ((value & 1) != 0) {
					value = 0xedb88320 ^ (value >>> 1);
				} else
					value = value >>> 1;
			}
			crcTable[n] = value;
		}
	}

	/**
	 * Pal.bin is a count byte followed by that many entries of a short length and raw bytes. Any
	 * exception is swallowed, which can leave paletteData partly filled, and it is never reloaded
	 * once allocated.
	 */
	private static final void loadPalettes() {
		if ( paletteData != null )	return;

		try {
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream("/Pal.bin") );
			int dataSize = dis.read();
			paletteData = new byte[dataSize][];
			for ( int k = 0; k < dataSize; k++ ) {
				short readSize = dis.readShort();				
				paletteData[k] = new byte[readSize];
				dis.readFully(paletteData[k], 0, readSize);
			}
			
			dis.close();
			dis = null;
		}
		catch ( Exception err ) {
		}
	}

	/**
	 * Sty.bin is a count byte, then per style a group count and a group size. Group 0 has one
	 * extra leading byte, which remapPalette compares with the palette index.
	 */
	private static final void loadStyles() {
		if ( paletteStyles != null )	return;
		
		try {
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream("/Sty.bin") );
			int dataSize = dis.read();
			paletteStyles = new byte[dataSize][][];
			for ( int k = 0; k < dataSize; k++ ) {
				int gcnt = dis.read();
				paletteStyles[k] = new byte[gcnt][];
				int divSize = dis.read();
				for ( int l = 0; l < gcnt; l++ ) {
					int remainSize = divSize + (l == 0 ? 1 : 0);
					paletteStyles[k][l] = new byte[remainSize];
					dis.readFully(paletteStyles[k][l], 0, remainSize);
				}
			}
			
			dis.close();
			dis = null;
		}
		catch ( Exception err ) {
		}
	}
		
	/**
	 * Each non -1 value packs a style in its high byte and a variant in its low byte; 0x0203 takes
	 * colours from paletteStyles[2][4]. Every palette triple equal to a colour of group 0 is
	 * replaced, and later values see earlier replacements.
	 */
	private static byte[] remapPalette(byte idxClut, short[] valueChanger) {

		// The last four bytes of a palette entry are not colours; buildPngImage emits them as the
		// stored PLTE checksum.
		byte[] pal = new byte[paletteData[idxClut].length - 4];
		System.arraycopy(paletteData[idxClut], 0, pal, 0, pal.length);

		for (int k = 0; k < valueChanger.length; k++) {
			if (valueChanger[k] == -1)continue;
			
			int gkind = (valueChanger[k] >>> 8) & 0xFF;
			int gcode = valueChanger[k] & 0xFF;

			byte[] oriClut = paletteStyles[gkind][0];
			
			if (oriClut[0] != idxClut) continue;
			
			byte[] newClut = paletteStyles[gkind][gcode + 1];
			for (int m = 1; m < oriClut.length - 1; m += 3) {
				for (int n = 0; n < pal.length; n += 3) {
					if (pal[n] != oriClut[m]
							|| pal[n + 1] != oriClut[m + 1]
							|| pal[n + 2] != oriClut[m + 2])
						continue;
					System.arraycopy(newClut, m - 1, pal, n, 3);
				}
			}
		}
		return pal;
	}

	/**
	 * Writes big-endian, as PNG requires, and advances pngWriteIndex by 4.
	 */
	private static final void writeInt(long value) {
		pngBuffer[pngWriteIndex++] = (byte)((value >>> 24) & 0xff);
		pngBuffer[pngWriteIndex++] = (byte)((value >>> 16) & 0xff);
		pngBuffer[pngWriteIndex++] = (byte)((value >>> 8) & 0xff);
		pngBuffer[pngWriteIndex++] = (byte)(value & 0xff);
	}
	
	private static long crc32(byte[] data, int offset, int length) {
		int crc = -1;
		while (--length >= 0) {
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
		}
		// The mask keeps the result unsigned in the long.
		return (~crc) & 0xffffffffL;
	}

	// assembly PNG Data to lcdui Image
	private static final Image buildPngImage(byte idxClut, short[] valueChanger) {
		
		// Layout of imageRecordBuffer: width, height and palette index in bytes 0 to 2; pixel rows start at
		// byte 4.
		int W = imageRecordBuffer[0] & 0xff;
		int H = imageRecordBuffer[1] & 0xff;
		
		if (idxClut == -1)
			idxClut = imageRecordBuffer[2];
			
		if (idxClut == -1)	idxClut = 0;
		
		int R = 0;
		int countClut = (idxClut == -1) ? 0 : 4;
		int zLen = paletteData[idxClut].length - 4 + (W + 1) * H;
		
		// W and H are patched after the copy, so the header checksum below must be computed
		// afterwards.
		System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
		pngBuffer[19] = (byte) W;
		pngBuffer[23] = (byte) H;

		pngWriteIndex = 29;
		// Covers the chunk type plus 13 data bytes from offset 12, ending at 29 where writing
		// resumes.
		writeInt(crc32(pngBuffer, 12, 17));

		// PLTE
		writeInt((long)(paletteData[idxClut].length - 4));
		pngChunkStart = pngWriteIndex;
		writeInt(0x504c5445); // "PLTE"

		// Unchanged palettes reuse the checksum stored in the entry; a remapped palette needs a
		// fresh one.
		if (valueChanger == null) {
			System.arraycopy(paletteData[idxClut], 0, pngBuffer, pngWriteIndex,
					paletteData[idxClut].length - 4 + 4);
			pngWriteIndex += paletteData[idxClut].length - 4 + 4;
		} else {
			System.arraycopy(remapPalette(idxClut, valueChanger), 0, pngBuffer,
					pngWriteIndex, paletteData[idxClut].length - 4);
			pngWriteIndex += paletteData[idxClut].length - 4;

			writeInt(crc32(pngBuffer, pngChunkStart, pngWriteIndex - pngChunkStart));
		}

		// tRNS
		if ( R != -1 ) {
			writeInt(R + 1);
			pngChunkStart = pngWriteIndex;
			writeInt(0x74524e53); // tRNS
			for ( int k = 0; k < R; k++ )
				pngBuffer[pngWriteIndex++] = (byte)0xFF;
			pngBuffer[pngWriteIndex++] = (byte)(0);
			
			writeInt(crc32(pngBuffer, pngChunkStart, pngWriteIndex - pngChunkStart));
		}

		// IDAT
		int lenBit = (W + 1) * H;

		// 2 bytes of zlib header, 5 of stored block header, the rows and 4 checksum bytes. W 16
		// and H 8 give lenBit 136 and length 147. W and H are at most 255, so lenBit stays under
		// the 65535 a stored block allows.
		writeInt(lenBit + 11);
		pngChunkStart = pngWriteIndex;
		writeInt(0x49444154); // IDAT
		pngBuffer[pngWriteIndex++] = (byte)(0x78);
		pngBuffer[pngWriteIndex++] = (byte)(0xDA);
		// One final, uncompressed deflate block; its length follows little-endian, then its one's
		// complement.
		pngBuffer[pngWriteIndex++] = (byte)(0x01);
		pngBuffer[pngWriteIndex++] = (byte)(lenBit & 0xFF);
		pngBuffer[pngWriteIndex++] = (byte)((lenBit >>> 8) & 0xFF);
		pngBuffer[pngWriteIndex] = (byte)(~(pngBuffer[pngWriteIndex - 2]));++pngWriteIndex;
		pngBuffer[pngWriteIndex] = (byte)(~(pngBuffer[pngWriteIndex - 2]));++pngWriteIndex;
		
		int k = countClut;
		for (int y = 0; y < H; y++) {
			// Filter type 0 per row, so the bytes are copied unchanged.
			pngBuffer[pngWriteIndex++] = 0x00;
			System.arraycopy(imageRecordBuffer, k, pngBuffer, pngWriteIndex, W);
			pngWriteIndex += W; k += W;
		}
		// The 8 bytes after the rows come from the resource as they are and fill the zlib checksum
		// and IDAT chunk checksum; nothing computes them here.
		System.arraycopy(imageRecordBuffer, k, pngBuffer, pngWriteIndex, 8);
		pngWriteIndex += 8;

		System.arraycopy(endMarker, 0, pngBuffer, pngWriteIndex, endMarker.length);
		pngWriteIndex += endMarker.length;
		
		return Image.createImage(pngBuffer, 0, pngWriteIndex);
	}
	
	private static final boolean sameSlots(short[] slots1, short[] slots2) {
		if ( slots1 == null && slots2 == null ) 
			return true;
		else if ( slots1 == null || slots2 == null ) 
			return false;
		else {
			if ( slots1.length != slots1.length ) return false;
			for ( int k = 0; k < slots1.length; k++ )	if ( slots1[k] != slots2[k] )	return false;
			return true;
		}
	}
	private static short[] copySlots(short[] slots) {
		if ( slots == null ) return null;
		short[] result = new short[slots.length];
		System.arraycopy(slots, 0, result, 0, slots.length);
		return result;
	}
	
	public static final void initDefault() {
		initBuffers(7000);
	}
	public static final void initBuffers(int mapLength) {
		loadPalettes();
		loadStyles();
		// Default 7000 gives a PNG buffer of 7861 bytes; a record larger than mapLength overflows
		// both buffers.
		if ( pngBuffer == null )		pngBuffer = new byte[mapLength + 861];
		if ( imageRecordBuffer == null ) 	imageRecordBuffer = new byte[mapLength];
		
		buildCrcTable();
	}

	/**
	 * Palettes and styles stay loaded; initBuffers must run again before any image is built.
	 */
	public static final void releaseImageBuffers() {
		pngBuffer = null;
		imageRecordBuffer = null;
		crcTable = null;
	}
	
	public static final Image loadImage(short filename, byte idxClut, short[] valueChanger) {
		return readImage(filename, idxClut, valueChanger);
	}

	public static final Image readImage(short filename, byte idxClut, short[] valueChanger) {
		// High byte selects the resource file, "/0N" for 1 to 9 and "/N" otherwise; the low byte
		// selects the record.
		short MB_IMAGE = (short)((filename >>> 8) & 0xFF);
		short INDEX = (short)(filename & 0xFF);
		
		try {
			String path = ( MB_IMAGE > 0 && MB_IMAGE < 10 ) ? ("/0" + MB_IMAGE + "") : ("/" + MB_IMAGE + "");
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream(path));
			
			// After one leading byte comes a table of 2-byte offsets from the file start; INDEX 3
			// skips 7 bytes and reads the offset at bytes 7 and 8.
			int pos = (int)dis.skip(1 + 1 * 2 * INDEX);
			int beginPos = dis.readUnsignedShort();
			pos += 2;
			dis.skip(beginPos - pos);
			
			short readSize = dis.readShort();
			dis.readFully(imageRecordBuffer, 0, readSize);
			dis.close();
			dis = null;
		}
		catch ( Exception err ) {
		}
		
		// Runs even after a read failure, building from whatever imageRecordBuffer still holds.
		return buildPngImage(idxClut, valueChanger);
	}
	
	public static Image[] loadImages(byte MB_IMAGE, Image imagesList[], short[] imagesID, short[][] mcsArray, byte idxClut, short[] valueChanger) {
		return readImages( MB_IMAGE, imagesList, imagesID, mcsArray, idxClut, valueChanger );
	}
	
	/**
	 * The stream only moves forward, so imagesID must list images in non-decreasing mcsID order.
	 * Entries that are -1 or already loaded are skipped. Consecutive images with the same record
	 * and remap share one Image.
	 */
	public static Image[] readImages(byte MB_IMAGE, Image imagesList[], short[] imagesID, short[][] mcsArray, byte idxClut, short[] valueChanger) {
		try {
			String path = (MB_IMAGE > 0 && MB_IMAGE < 10) ? ("/0" + MB_IMAGE + "") : ("/" + MB_IMAGE + "");
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream(path) );

			dis.skip(1);
			int beginPos1 = dis.readUnsignedShort();
			dis.skip(beginPos1 - 3);
			
			int prevAcumulated = 0;
			short prevID = -1;
			Image prevImage = null;
			short[] prevRemapSlots = null;

			for (short imageID : imagesID ) {
				if (imageID == -1) continue;
				if (imagesList[imageID] != null) continue;

				short mcsID = mcsArray[imageID][0];
				// The per-image remap applies only when no caller remap is given and both columns
				// are set.
				short[] remap = ( valueChanger == null && mcsArray[imageID][2] != -1 && mcsArray[imageID][3] != -1)
					? new short[]{ (short)((mcsArray[imageID][2] << 8) + mcsArray[imageID][3]) }
					: valueChanger;

				if (mcsID == prevID && sameSlots(remap, prevRemapSlots) ) {
					imagesList[imageID] = prevImage;
				} else if ( mcsID == prevID && !sameSlots(remap, prevRemapSlots) ) {
					// imageRecordBuffer still holds the previous record, so only the palette differs.
					imagesList[imageID] = buildPngImage(idxClut, remap);
					prevImage = imagesList[imageID];
					prevRemapSlots = copySlots(remap);
				} else if (mcsID != prevID) {
					prevID = mcsID;
					// Records after the first offset are sequential, each a short length and data,
					// skipped until mcsID is reached.
					for (; prevAcumulated != mcsID; prevAcumulated++) {
						int beginPos = dis.readShort();
						dis.skip(beginPos);
					}
					++prevAcumulated;
					short readSize = dis.readShort();
					dis.readFully(imageRecordBuffer, 0, readSize);
					
					imagesList[imageID] = buildPngImage(idxClut, remap);
					
					prevImage = imagesList[imageID];
					prevRemapSlots = copySlots(remap);
				}
			}
			
			dis.close();
			dis = null;
		} catch (Exception err) {
		}
		
		return imagesList;
	}
	
	/**
	 * The result is passed as drawRegion's transform; unknown flags give 0, no transform.
	 */
	public static final int flagToIndex(int flag) {
		switch( flag ) {
			case 8:	return 3;	case 5:	return 4;
			case 4:	return 5;	case 16:return 6;
			case 6:	return 7;	case 1:	return 1;
			case 2:	return 2;
		}
		return 0;
	}
	
	
	private static final void clipDraw(int x, int y, int w, int h, int centerX, int centerY) {
		stubDraw(x, y, w, h, centerX, centerY);
	}
	
	private static final void resetTimer() {
		lastTick = -2;
	}

	private static final void setViewport(int posX, int posY, int clipW, int clipH, int boxW, int boxH) {
		viewportX = posX;
		viewportY = posY;
		viewWidth = clipW;
		viewHeight = clipH;
		boxWidth = boxW;
		boxHeight = boxH;
		createBackBuffer(viewWidth, viewHeight);
	}
	
	private static final void tick(long elapsed) {
		stubTick(elapsed);
	}

	private static final void renderFrame(Graphics gc) {
		flushClips(gc);
	}
	
	/**
	 * Does not return until an image is allocated; width and height set the wrap limits scrollBy
	 * uses.
	 */
	private static final void createBackBuffer(int width, int height) {
		backBufferImage = null;
		while(backBufferImage == null)  {
			try {
				backBufferImage = Image.createImage(width, height);
			} catch(Exception e) {
			}
		}
		backBufferGraphics = backBufferImage.getGraphics();
		bufferWidth = (short)width;
		bufferHeight = (short)height;
	}

	private static final void releaseBackBuffer() {
		backBufferGraphics = null;
		backBufferImage = null;
		bufferWidth = 0;
		bufferHeight = 0;
	}
	
	/**
	 * The back buffer wraps at (bufferWrapX, bufferWrapY), so each dirty rectangle is redrawn there and
	 * then blitted up to four times to cover the wrapped parts.
	 */
	private static final void flushClips(Graphics gc) {
		for ( int k = 0; k < clipRectCount; k++ ) {
			short[] clipRect = clipRects[k];
			int blitCornerX = clipRect[0] + bufferWrapX;
			int blitCornerY = clipRect[1] + bufferWrapY;
			
			short blitWidth = clipRect[2];
			short blitHeight = clipRect[3];
			
			clipDraw(clipRect[0], clipRect[1], blitWidth, blitHeight, -1, -1);
			
			gc.setClip(viewportX + clipRect[0], viewportY + clipRect[1], blitWidth, blitHeight);
			
			int blitEndX = blitCornerX + blitWidth;
									
			gc.drawImage(backBufferImage, bufferDrawX, bufferDrawY, Graphics.TOP | Graphics.LEFT);

			if ( bufferWrapX != 0 || bufferWrapY != 0 ) {
				if ( blitEndX > bufferWidth ) {
					gc.drawImage(backBufferImage, wrapDrawX, bufferDrawY, Graphics.TOP | Graphics.LEFT);
				}
				if ( blitCornerY + blitHeight > bufferHeight ) {
					gc.drawImage(backBufferImage, bufferDrawX, wrapDrawY, Graphics.TOP | Graphics.LEFT);
					if ( blitEndX > bufferWidth )
						gc.drawImage(backBufferImage, wrapDrawX, wrapDrawY, Graphics.TOP | Graphics.LEFT);
				}				
			}
		}
		
		// Clearing the full-view flag lets addClip accept rectangles again.
		clipRectCount = 0;
		fullViewQueued = false;
	}
		
	private static final void requestRecenter() {
		recenterPending = true;
	}
	private static final void recenterView() {
		bufferWrapX = 0;
		bufferWrapY = 0;
		bufferDrawX = viewportX;
		bufferDrawY = viewportY;
		wrapDrawX = bufferDrawX + viewWidth;
		wrapDrawY = bufferDrawY + viewHeight;
		drawTileLayer(backBufferGraphics, 0, 0, bufferWidth, bufferHeight, 0, 0);
	}
	/**
	 * Scrolls the wrapping back buffer and repaints only the exposed strip. A step past an edge is
	 * split in two. With width 240, cursor 200 and deltaX 60, it scrolls 40, wraps the cursor to
	 * 0, then scrolls 20.
	 */
	private static final void scrollBy(int deltaX, int deltaY) {
		frameCounter4 = 0;
		if ( deltaX != 0 ) {
			if (bufferWrapX + deltaX > bufferWidth) {
				deltaX = bufferWrapX + deltaX - bufferWidth;
				scrollBy(bufferWidth - bufferWrapX, 0);
				bufferWrapX = 0;
			} else if (bufferWrapX + deltaX < 0) {
				deltaX += bufferWrapX;
				scrollBy(-bufferWrapX, 0);
				bufferWrapX = bufferWidth;
			}
			
			short sourceX2;
			int sourceWidth, destX;

			short prevX = bufferWrapX;
			bufferWrapX += deltaX;
			if(deltaX < 0) {
				sourceX2 = bufferWrapX;
				sourceWidth = -deltaX;
				destX = bufferWrapX;
			} else {
				sourceX2 = prevX;
				sourceWidth = deltaX;
				destX = -((bufferWidth - bufferWrapX) % bufferWidth);
			}

			boardOriginX -= deltaX;
			drawTileLayer(backBufferGraphics, sourceX2, bufferWrapY, sourceWidth, bufferHeight - bufferWrapY, destX, bufferWrapY);
			// When the buffer is also wrapped vertically, the strip is drawn in two parts.
			if(bufferWrapY != 0) {
				drawTileLayer(backBufferGraphics, sourceX2, 0, sourceWidth, bufferWrapY, destX, bufferWrapY - bufferHeight);
			}
		}

		if ( deltaY != 0 ) {
			if (bufferWrapY + deltaY > bufferHeight) {
				deltaY = bufferWrapY + deltaY - bufferHeight;
				scrollBy(0, bufferHeight - bufferWrapY);
				bufferWrapY = 0;
			} else if (bufferWrapY + deltaY < 0) {
				deltaY += bufferWrapY;
				scrollBy(0, -bufferWrapY);
				bufferWrapY = bufferHeight;
			}

			short sourceY2;
			int sourceHeight, destY;

			short prevY = bufferWrapY;
			bufferWrapY += deltaY;
			if(deltaY < 0) {
				sourceY2 = bufferWrapY;
				sourceHeight = -deltaY;
				destY = bufferWrapY;
			} else {
				sourceY2 = prevY;
				sourceHeight = deltaY;
				destY = -((bufferHeight - bufferWrapY) % bufferHeight);
			}

			boardOriginY -= deltaY;
			drawTileLayer(backBufferGraphics, bufferWrapX, sourceY2, bufferWidth - bufferWrapX, sourceHeight, bufferWrapX, destY);
			if(bufferWrapX != 0)
				drawTileLayer(backBufferGraphics, 0, sourceY2, bufferWrapX, sourceHeight, bufferWrapX - bufferWidth, destY);
		}
	}
	
	/**
	 * Drags smaller than the buffer scroll incrementally. Larger ones only move the board origin
	 * and force a full redraw, since no buffered pixels can be reused.
	 */
	private static final void applyDrag() {
		if ( dragX != 0 || dragY != 0) {
			if ( recenterPending == false ) {
				int MAGNIFICATION = 1;
				if ( (Math.abs(MAGNIFICATION * dragX) < bufferWidth 
					&& Math.abs(MAGNIFICATION * dragY) < bufferHeight) ) {
					scrollBy(MAGNIFICATION * dragX, MAGNIFICATION * dragY);
				} else {
					boardOriginX -= (MAGNIFICATION * dragX);
					boardOriginY -= (MAGNIFICATION * dragY);
					requestRecenter();
				}
				bufferDrawX = viewportX - bufferWrapX;
				bufferDrawY = viewportY - bufferWrapY;
				wrapDrawX = bufferDrawX + viewWidth;
				wrapDrawY = bufferDrawY + viewHeight;
			} else {
				boardOriginX -= dragX;
				boardOriginY -= dragY;
			}
			dragX = 0;
			dragY = 0;
		}
		
		if (recenterPending) {
			recenterPending = false;
			recenterAndRefresh();
		}
	}
	private static final void recenterAndRefresh() {
		recenterView();
		refreshView();
	}
	/**
	 * Clamps to the view and drops rectangles fully outside it. Once the view is fully dirty,
	 * further calls return at once until flushClips. With view width 240, (230, 0, 20, 10) is
	 * stored with width 10.
	 */
	public static final void addClip(int x, int y, int w, int h) {
		if(fullViewQueued) return;
		boolean push = true;
		if(x < 0) {
			if(-x >= w) push = false;
			x = 0;
		}
		if(y < 0) {
			if(-y >= h) push = false;
			y = 0;
		}
		if(x + w > viewWidth) {
			if(x >= viewWidth) push = false;
			w = viewWidth - x;
		}
		if(y + h > viewHeight) {
			if(y >= viewHeight) push = false;
			h = viewHeight - y;
		}

		if (push) {
			// Past 30 rectangles, everything collapses into one full-view rectangle.
			if (++clipRectCount > clipRects.length) {
				x = y = 0;
				w = viewWidth;
				h = viewHeight;
			}
			if (x == 0 && y == 0 && w == viewWidth && h == viewHeight) {
				clipRectCount = 1;
				fullViewQueued = true;
			}
			clipRects[clipRectCount - 1][0] = (short) x;
			clipRects[clipRectCount - 1][1] = (short) y;
			clipRects[clipRectCount - 1][2] = (short) w;
			clipRects[clipRectCount - 1][3] = (short) h;
		}
	}
	
	private static final void refreshView() {
		if(!fullViewQueued) {
			addClip(0, 0, viewWidth, viewHeight);		
			stubUpdate();
		}
	}
	
	private static final void dragBy(int x, int y) {
		dragX += x;
		dragY += y;
		refreshView();
	}

	/**
	 * Each stream starts with its own entry count; dis1 entries come first and dis2 entries follow
	 * from index sharedTileStart. loadTileInfo must already have run, and tile bases other than 255
	 * must be below tileImageCount.
	 */
	private static final void readTileTable(DataInputStream dis1, DataInputStream dis2) {
		
		try {
			int C1 = dis1.readUnsignedByte();
			sharedTileStart = (short) C1;

			int odd = 0;
			odd += C1;
			odd += dis2.readUnsignedByte();

			tileEntries = new short[odd][];
			
			boolean[] flg = new boolean[tileImageCount];
			readTileEntries(dis1, 0, sharedTileStart, flg);
			readTileEntries(dis2, sharedTileStart, odd - sharedTileStart, flg);

			updateTileUsage(flg);
			
			// Images no longer used are released; used ones are loaded only if missing.
			if ( tileImages == null )	tileImages = new Image[tileImageCount];
			int count = 0;
			for ( int k = 0; k < tileImageCount; k++ )	if ( flg[k] ) ++count;			
			else tileImages[k] = null;

			short[] tempArr = new short[count];
			short cursor = 0;
			for ( short k = 0; k < tileImageCount; k++ )	if ( flg[k] ) tempArr[cursor++] = k;
			
			loadImages((byte)0x00, tileImages, tempArr, tileImageRecords, tilePaletteIndex, tileColorRemap);
		} catch (IOException err) {
		}
	}

	private static final void readTileEntries(DataInputStream dis, int beginIdx, int Csize, boolean[] flg) {
		try {
			for (int j = 0; j < Csize; j++) {
				short tileBase = (short) dis.readUnsignedByte();
				if (tileBase != 255)
					flg[tileBase] = true;
				short tileLeft = (short) dis.readUnsignedByte();
				short tileRight = (short) dis.readUnsignedByte();

				// Only the first three slots are filled here; each entry also has one trailing
				// byte that is skipped.
				tileEntries[j + beginIdx] = new short[3 + tileLeft + tileRight];
				tileEntries[j + beginIdx][0] = tileBase;
				tileEntries[j + beginIdx][1] = tileLeft;
				tileEntries[j + beginIdx][2] = tileRight;

				dis.readByte();
			}
		} catch (IOException err) {
		}
	}
	private static final void clearImages() {		
		tileImages = null;
	}

	private static final void drawTile(int originX, int originY, int idx, int centerX, int centerY, int boxW, int boxH, Graphics gc) {
		short[] slot = tileEntries[idx];
			
		// Draws into a 24 by 24 cell, narrowed to the given box; base 0xFF draws nothing.
		gc.setClip(originX, originY, 24, 24);
			
		gc.clipRect(centerX, centerY, boxW, boxH);
		
		if (slot[0] != 0xFF) {
			Image backgroundImage = tileImages[slot[0]];
			gc.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), flagToIndex(tileImageRecords[slot[0]][1]), originX, originY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private static final void loadTileInfo() {
		byte[] mbData;
		try {
			DataInputStream dis = new DataInputStream(Class.forName("M").getResourceAsStream("/t") );

			dis.readByte();
			tileImageCount = dis.readUnsignedByte();
			
			tileImageRecords = new short[tileImageCount][4];
			
			mbData = new byte[tileImageCount];
			
			for (int i = 0; i < tileImageCount; i++) {
				tileImageRecords[i][0] = (short) dis.readUnsignedByte();
				tileImageRecords[i][1] = (short) dis.readUnsignedByte();
				byte tempSize = dis.readByte();
				tileImageRecords[i][2] = -1;
				tileImageRecords[i][3] = -1;
				// Only the last pair read is kept; both stay -1 when there is none.
				for ( int k = 0; k < tempSize; k += 2 ) {
					tileImageRecords[i][2] = (short)dis.readUnsignedByte();
					tileImageRecords[i][3] = (short)dis.readUnsignedByte();
				}
				dis.readShort();
				// Only the low byte of this short is kept.
				mbData[i] = (byte) dis.readShort();
			}
			
			dis.close();
			dis = null;
			
			setLevelData(mbData);
		} catch (ClassNotFoundException | IOException err) {
		}
	}

    /**
     * Width and height of one map tile in pixels.
     */
    private static final int TILE_SIZE = 24;
    



























    private static final int MESSAGE_TOTAL = 317;









































    static 
    {
        inputBlocked = false;
        awaitingKeyPress = false;
        endMarker = new byte[] {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
        };
        fullViewQueued = false;
        clipRects = new short[30][4];
        currentTrack = -1;
        currentSoundId = -1;
        // The player id indexes all three arrays and must be between 0 and 20.
        players = new Player[21];
        playerLoaded = new boolean[21];
        playerUseCounts = new byte[21];
        // -1 means that no track, sound or music is current.
        lastMusicId = -1;
        soundPlaying = false;
        focusSearchStart = -1;
        running = true;
        gamePaused = false;
        announced = false;
        focusableCommands = new byte[] {
            0, 1, 1, 1, 1, 1, 1, 1, 1, 1
        };
        goodsShortage = false;
        loadPending = true;
    }

    private static final void drawTileLayer(Graphics g, int clipX, int clipY, int clipW, int clipH, int worldStartX, int worldStartY)
    {
        // Tiles are 24 pixels and drawn from their top-left corner. A tile that starts up to 24
        // pixels left of or above the clip still reaches into it.
        int minX = clipX - TILE_SIZE;
        int minY = clipY - TILE_SIZE;
        int maxX = clipX + clipW;
        int maxY = clipY + clipH;

        drawing = true;
        g.setColor(backgroundColor);
        g.setClip(clipX, clipY, clipW, clipH);
        g.fillRect(clipX, clipY, clipW, clipH);
        // The origin is set one step back because px and py advance before each tile is drawn. As
        // a result, the first column lands at worldStartX + boardOriginX.
        int originX = worldStartX + boardOriginX - TILE_SIZE;
        int originY = worldStartY + boardOriginY - TILE_SIZE;
        
        int startCol = 0;
        int startRow = 0;
        if (startCol < 0) {
            startCol = 0;
        }

        if (startRow < 0) {
            startRow = 0;
        }
        
        int px = originX + TILE_SIZE * startCol;
        for(int tx = startCol; tx < mapCols; tx++) {
            px += TILE_SIZE;
            int py = originY;
            
            for(int ty = startRow; ty < mapRows; ty++) {
                py += TILE_SIZE;
                // Past the right edge no further column can be visible, so both loops end. Past
                // the bottom edge, only this column ends.
                if(px > maxX) {

                    ty = mapRows;
                    tx = mapCols;
                }
                else if(py > maxY)
                {
                    ty = mapRows;
                } else if(px >= minX && py >= minY) {

                    // Only the low byte of a cell is the tile that gets drawn.
                    drawTile(px, py, cellTypes[(tx * mapRows) + ty] & 0xff, clipX, clipY, clipW, clipH, g);
                }
            }
        }

        drawing = false;
    }
    
    private static final void loadLevel(int mapID, int levelID)
    {
        String levelData = "/m" + mapID, 
            tilemapData = "/ts" + mapID;
        try
        {
            Class levelResource = Class.forName("M"), tilemapResource = Class.forName("M");

            // The level file holds a leading byte, the map tiles, the objects, and then an
            // unsigned count of 16-bit entries, in that order.
            DataInputStream levelStream = new DataInputStream(levelResource.getResourceAsStream(levelData));
            byte mapKey = levelStream.readByte();
            readMapTiles(levelStream);
            short collisionData[] = null;
            readObjects(levelStream, levelID, true);
            collisionData = new short[levelStream.readUnsignedByte()];
            for(int i = 0; i < collisionData.length; i++)
            {
                collisionData[i] = levelStream.readShort();
            }

            applyLevelEntries(collisionData);
            levelStream.close();
            levelStream = null;
            loadTileInfo();
            // Both the level's tile overlay and the shared /bt table start with one byte that is
            // read and not used.
            DataInputStream tileOverlayStream = new DataInputStream(tilemapResource.getResourceAsStream(tilemapData));
            mapKey = tileOverlayStream.readByte();
            DataInputStream tilemapStream = new DataInputStream(tilemapResource.getResourceAsStream("/bt"));
            mapKey = tilemapStream.readByte();
            readTileTable(tileOverlayStream, tilemapStream);
            tilemapStream.close();
            tilemapStream = null;
            tileOverlayStream.close();
            tileOverlayStream = null;
            requestRecenter();
            return;
        }
        catch(ClassNotFoundException classnotfoundexception)
        {

            // On a failure the level is left partly loaded.
            return;
        }
        catch(IOException ioexception)
        {

            return;
        }
    }
    
    private static final void resetMapState()
    {
        mapRows = 0;
        mapCols = 0;
        backgroundColor = 0;
        clearImages();
        cellTypes = null;
        unloadMenuImages();
    }
    
    private static final void readObjects(DataInputStream reader, int levelKey, boolean collectBonus)
    {
        int objectCount;
        short objectInfo;

        try
        {
            objectCount = reader.readUnsignedByte();
            for(int listIndex = 0; listIndex < objectCount; listIndex++)
            {
                objectInfo = reader.readShort();
                // Each object is a short with its type in the high byte and its stage in the low
                // byte, followed by signed x and y bytes. loadStream must read exactly the rest of
                // the object, or every later object is misread.
                int objectType = objectInfo >> 8 & 255;
                int stage = objectInfo & 255;
                short xPos = (short)reader.readByte();
                short yPos = (short)reader.readByte();
                loadStream(objectType, stage, xPos, yPos, reader, levelKey, collectBonus);
            }
        }
        catch(IOException ioexception) { }
    }
    
    private static final void readMapTiles(DataInputStream reader)
    {

        int col;
        int row;

        try
        {
            // The file gives columns before rows, each as a signed byte.
            mapCols = reader.readByte();
            mapRows = reader.readByte();
            backgroundColor = 0;
            for(int colorIndex = 0; colorIndex < 3; colorIndex++)
            {
                // Three bytes build 0xRRGGBB; for example, bytes 0x10, 0x20 and 0x30 give
                // 0x102030.
                backgroundColor <<= 8;
                backgroundColor += reader.readByte() & 255;
            }

            // A cell sits at col*mapRows + row, the same layout that setTile and drawTileLayer
            // use.
            cellTypes = new short[mapRows * mapCols];
            for(col = 0; col < mapCols; col++)
            {
                for(row = 0; row < mapRows; row++)
                {
                    // Tiles are stored column by column with rows flipped, so the file's first row
                    // lands at index mapRows-1. Each tile takes two bytes in the file; only the
                    // first, read unsigned, is kept.
                    cellTypes[(col * mapRows) + (mapRows - row - 1)] = (short)((cellTypes[(col * mapRows) + (mapRows - row - 1)] & 0xff00) + (short)reader.readUnsignedByte());
                    reader.readByte();
                }

            }

        }
        catch(IOException ioexception) { }
    }
    
    private static final void setTile(int tx, int ty, int mc, boolean windex)
    {

        if(windex)
        {
            // The high byte of the cell is kept. windex adds sharedTileStart to the new value before it
            // is stored.
            cellTypes[(tx * mapRows) + ty] = (short)((cellTypes[(tx * mapRows) + ty] & 0xff00) + (short)(mc + sharedTileStart));

        }
        else
        {
            cellTypes[(tx * mapRows) + ty] = (short)((cellTypes[(tx * mapRows) + ty] & 0xff00) + (short)mc);
        }
    }
    
    private static final void loadTilePatterns(String collisionFile)
    {

        try
        {
            Class collisionResource = Class.forName("M");
            DataInputStream collisionStream = new DataInputStream(collisionResource.getResourceAsStream(collisionFile));
            byte collisionGroups = collisionStream.readByte();
            buildingTilePatterns = new int[collisionGroups][];
            for(int groupIndex = 0; groupIndex < collisionGroups; groupIndex++)
            {
                byte entryCount = collisionStream.readByte();
                buildingTilePatterns[groupIndex] = new int[entryCount];
                for(int entryIndex = 0; entryIndex < entryCount; entryIndex++)
                {
                    // Each entry reads three signed bytes in order: column, row and tile value.
                    buildingTilePatterns[groupIndex][entryIndex] = (buildingTilePatterns[groupIndex][entryIndex] & ~0xff) + collisionStream.readByte();
                    // The row byte is negated before it is packed.
                    buildingTilePatterns[groupIndex][entryIndex] = (buildingTilePatterns[groupIndex][entryIndex] & ~0xff00) + ((byte)-collisionStream.readByte() << 8);
                    buildingTilePatterns[groupIndex][entryIndex] = (buildingTilePatterns[groupIndex][entryIndex] & 0xffff) + (collisionStream.readByte() << 16);
                }

            }

            collisionStream.close();
            collisionStream = null;
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            return;
        }
        catch(IOException ioexception)
        {
            return;
        }
    }
    
    private static final void stampTilePattern(int dataIndex, int offsetX, int offsetY)
    {

        for(int entryIndex = 0; entryIndex < buildingTilePatterns[dataIndex].length; entryIndex++)
        {

            // Stamps pattern dataIndex onto the map, shifted by offsetX and offsetY, with
            // sharedTileStart added to each value. Every shifted cell must lie inside the map.
            setTile((buildingTilePatterns[dataIndex][entryIndex] & 255) + offsetX, (
                buildingTilePatterns[dataIndex][entryIndex] >>> 8 & 255) + offsetY, 
                buildingTilePatterns[dataIndex][entryIndex] >>> 16 & 0xffff, true);
        }

    }
    
    private static final void playMidi(int playerId, String midiFile, boolean priority)
    {
        loadPlayer(playerId, midiFile, "audio/midi", false, priority);
    }
    
    private static final void releasePlayer(int playerId)
    {
        if(playerUseCounts[playerId] > 0)
        {

            // Players are reference counted: each loadPlayer adds one use, and the player is
            // closed only when the last use is released.
            playerUseCounts[playerId]--;
            if(playerUseCounts[playerId] == 0)
            {
                try
                {
                    players[playerId].close();
                    players[playerId] = null;
                }
                catch(Exception exception) { }
                playerLoaded[playerId] = false;
            } if(playerId == currentTrack)
            {

                // The track and sound markers are cleared on every release, even when other uses
                // keep the player open.
                currentTrack = -1;
            } else if(currentSoundId == playerId)
            {

                currentSoundId = -1;
            }
        }
    }
    
    private static final void releaseAllPlayers()
    {
        for(int playerId = 0; playerId < players.length; playerId++)
        {
            if(players[playerId] != null)
            {
                // The count is forced to 1 so that a single release closes the player, however
                // many uses were outstanding.
                playerUseCounts[playerId] = 1;
                stopPlayerKeepLoaded(playerId);
                releasePlayer(playerId);
                players[playerId] = null;
            }
        }

        currentTrack = -1;
        currentSoundId = -1;
    }
    
    private static final void startPlayer(int playerId)
    {
        // -1 means no sound, and the id recorded as the current music is not restarted.
        if(playerId == -1 || playerId == lastMusicId || players[playerId] == null)
        {
            return;
        }

        // start is only called on a player that is not already running.
        if(players[playerId].getState() != Player.STARTED)
        {
            try
            {
                players[playerId].start();
            }
            catch(Exception exception) { }
        }

        // The flag is set even if start threw, so moveAction, confirmAction and backAction play no
        // further key sound until stopPlayer clears it.
        soundPlaying = true;
    }
    
    private static final void pausePlayer(int playerId)
    {
        try
        {
            players[playerId].stop();
        }
        catch(Exception exception) { }
    }
    
    private static final void restartPlayer(int playerId)
    {
        try
        {
            players[playerId].start();
        }
        catch(Exception exception) { }
    }
    
    private static final void stopPlayerKeepLoaded(int playerId)
    {
        stopPlayer(playerId, false);
    }

    private static final void stopPlayer(int playerId, boolean releaseNative)
    {
        try
        {
            if(players[playerId] != null)
            {
                players[playerId].stop();
            }

            if(releaseNative)
            {
                players[playerId].deallocate();
            }
        }
        catch(Exception exception) { }

        lastMusicId = -1;
        soundPlaying = false;
    }

    private static final void loadPlayer(int playerId, String resourcePath, String contentType, boolean releaseNative, boolean keepLoaded)
    {
        try
        {
            // A player already in use is not created again; only its use count grows. Any
            // exception leaves the count unchanged.
            if(playerUseCounts[playerId] == 0)
            {
                playerLoaded[playerId] = keepLoaded;
                Class playerClass = Class.forName("M").getClass();
                InputStream stream = playerClass.getResourceAsStream(resourcePath);
                players[playerId] = Manager.createPlayer(stream, contentType);
                players[playerId].realize();
                // The loop yields until realize has taken effect, and only then is the volume
                // control queried.
                while(players[playerId].getState() != Player.REALIZED)
                {
                    Thread.yield();
                }
                ((VolumeControl)players[playerId].getControl("VolumeControl")).setLevel(100);

                // Events go to the shared instance, so instance must be set before any player is
                // loaded.
                players[playerId].addPlayerListener(instance);
            }

            playerUseCounts[playerId]++;
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }
    
    private static final void initTexts()
    {

        // Slots stay null until loadTexts fills them, and every index in /P0 must be below
        // MESSAGE_TOTAL.
        messages = new String[MESSAGE_TOTAL];
    }

    private static final String readUtfString(DataInputStream reader)
    {
        String text = null;
        try
        {
            text = reader.readUTF();
        }
        catch(IOException ioexception) { }

        return text;
    }
    
    private static final void loadTexts(int stringId)
    {
        try
        {
            // /P0 starts with a table of shorts, one per group. The entry for stringId is an
            // offset counted from just after that entry: stringId 3 reads bytes 6 and 7, then
            // skips that many bytes from byte 8. At that point a start index and a count come
            // before the UTF strings.
            DataInputStream reader = new DataInputStream(Class.forName("M").getResourceAsStream("/P0"));
            reader.skip(stringId * 2);
            reader.skip(reader.readShort());
            short stringCount = 0;
            int stringIndex = 0;
            try
            {
                stringIndex = reader.readShort();
                stringCount = reader.readShort();
            }
            catch(IOException e) { }

            for(int i = 0; i < stringCount; i++)
            {
                // A '^' in the stored text marks a line break.
                messages[stringIndex] = readUtfString(reader).replace('^', '\n');
                stringIndex++;
            }

            reader.close();
            reader = null;
        }
        catch(Exception exception) { }
    }
    
    private static final int getTextLineCount(int stringId, int maxWidth)
    {
        String text = messages[stringId];
        int startCharIndex = 0;
        int textLength = text.length();
        int lines = 1;

        // A line ends when its width reaches maxWidth minus the margin, or at a newline. The count
        // is the number of breaks plus one, so empty text counts as one line.
        for (int i = 1; i <= textLength; i++)
        {
            String substring = text.substring(startCharIndex, i);
            int substringWidth = font.stringWidth(substring);
            if ((substringWidth >= maxWidth - wideCharWidth) || text.charAt(i - 1) == '\n')
            {
                lines++;
                startCharIndex = i;
            }
        }

        return lines;
    }

    private static final void drawText(Graphics g, int stringId, int x, int y, int anchor)
    {
        String text = fillPlaceholders(messages[stringId], stringId);
        drawTextRange(g, text, 0, text.length(), x, y, anchor);
    }
    
    private static final void drawTextRange(Graphics g, String text, int beginIndex, int endIndex, int x, int y, int anchor)
    {
        String substring = text.substring(beginIndex, endIndex);
        drawOutlinedText(g, substring, x, y, anchor);
    }
    
    private static final boolean drawWrappedText(Graphics g, int id, int x, int y, int viewW, int heightLimit, int topLines, int anchor) {
        lineHeightMarker = 0;
        String text = fillPlaceholders(messages[id], id);
        int horiAllign = x;
        // The first topLines lines are laid out above y and skipped, which scrolls the text;
        // drawing starts once lineY reaches y.
        int lineY = y - topLines * (getLineHeight() + 3);
        int lineHeight = getLineHeight() + 3;
        int lineCount = 0;
        // Bit 1 is Graphics.HCENTER and bit 8 is Graphics.RIGHT. x moves to the centre or right
        // edge of the view so that drawTextRange can anchor there.
        if ((anchor & Graphics.HCENTER) != 0) {
            horiAllign += viewW >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            horiAllign += viewW;
        }
        
        int currentIndex = 0;
        int prevIndex = 0;
        int segmentWidth = 0;
        while (currentIndex < text.length()) {
            if (prevIndex < currentIndex)
            {
                int segmentStart = prevIndex;
                int segmentEnd = currentIndex - prevIndex;
                segmentWidth = font.substringWidth(text, segmentStart, segmentEnd);
            } else
            {
                segmentWidth = 0;
            }
            
            // The character at currentIndex starts the next line; a newline is consumed and not
            // drawn.
            if (segmentWidth >= viewW - wideCharWidth || text.charAt(currentIndex) == '\n') {
                
                if (lineY >= y)
                {
                    lineCount++;
                    drawTextRange(g, text, prevIndex, currentIndex, horiAllign, lineY, anchor);
                }
                int tempIndex = currentIndex;
                if (text.charAt(currentIndex) == '\n')
                {
                    tempIndex++;
                }
                prevIndex = tempIndex;
                currentIndex = tempIndex;
                segmentWidth = 0;
                lineY += lineHeight;
                // false means the text did not fit and more remains below.
                if (lineY + lineHeight > y + heightLimit)
                {
                    return false;
                }
            }
            else
            {
                currentIndex++;
            }
        }
        
        // The last line has no break after it, so it is drawn here.
        if (currentIndex != prevIndex && lineY >= y) {
            drawTextRange(g, text, prevIndex, currentIndex, horiAllign, lineY, anchor);
        }
        return true;
    }

    // Moves the focus to the next enabled command; focusSearchStart remembers the start to stop after a full cycle
    private static final void advanceScriptCursor(int direction)
    {
        // focusSearchStart holds the index the search started from; -1 means no search is in progress.
        if(focusSearchStart == -1)
        {
            focusSearchStart = focusIndex;
        }

        focusIndex += direction;
        // Focus wraps both ways. With 5 commands, focus 4 plus 1 gives 0, and focus 0 minus 1
        // gives -1, which is lifted to 4.
        focusIndex %= currentScript.length;
        if(focusIndex < 0)
        {
            focusIndex += currentScript.length;
        }
        // focusableCommands holds one byte per command id. Commands whose byte is 0 cannot take focus and
        // are skipped.
        if(focusableCommands[currentScript[focusIndex][0]] == 0)
        {
            if(focusSearchStart == focusIndex)
            {
                // After a full cycle with no focusable command, the search runs once more with
                // direction 0 and then stops where it began.
                if(direction == 0)
                {
                    focusSearchStart = -1;
                    return;
                }
                direction = 0;
            }
            advanceScriptCursor(direction);
        }

        focusSearchStart = -1;
    }
    
    private static final void loadScript(int scriptId)
    {
        readScript("mn" + scriptId);
    }
    
    /**
     * A script file holds a count of scripts. Each script has a back target and a command count,
     * and each command has an id, an argument count and the arguments. Commands are stored as [id,
     * 0, args...].
     */
    private static final void readScript(String scriptFile)
    {
        try
        {
            Class scriptResource = Class.forName("M");
            // The name has no leading slash, so it resolves relative to M's package.
            DataInputStream reader = new DataInputStream(scriptResource.getResourceAsStream(scriptFile));
            short totalScripts = reader.readShort();
            scriptTable = new short[totalScripts][][];
            backTargets = new short[totalScripts];
            // The history starts empty: -1 marks an unused slot, and a scriptHistoryIndex of -1 means there
            // is no current entry.
            scriptHistoryIndex = -1;
            scriptHistory = new short[8];
            for(int slotIndex = 0; slotIndex < 8; slotIndex++)
            {
                scriptHistory[slotIndex] = -1;

            }

            int blockCount = 0;
            int commandCount = 0;
            for(int scriptIndex = 0; scriptIndex < totalScripts; scriptIndex++)
            {
                backTargets[scriptIndex] = reader.readShort();
                short totalCommands = reader.readShort();
                blockCount += totalCommands;
                scriptTable[scriptIndex] = new short[totalCommands][];
                for(int commandIndex = 0; commandIndex < totalCommands; commandIndex++)
                {
                    short commandId = reader.readShort();
                    short argCount = reader.readShort();
                    commandCount += 2 + argCount;
                    scriptTable[scriptIndex][commandIndex] = new short[2 + argCount];
                    scriptTable[scriptIndex][commandIndex][0] = commandId;
                    scriptTable[scriptIndex][commandIndex][1] = 0;
                    for(int argIndex = 2; argIndex < 2 + argCount; argIndex++)
                    {
                        scriptTable[scriptIndex][commandIndex][argIndex] = reader.readShort();
                    }

                }

            }

            reader.close();
            reader = null;
        }
        catch(Exception exception) { }
    }
    
    private static final void tickGame(long elapsedMs)
    {
        processActions();
    }
    
    private static final void drawScriptPage(Graphics g)
    {

        // Commands are drawn over the panel in script order, so later commands cover earlier ones.
        paintPanel(g);
        for(int commandIndex = 0; commandIndex < currentScript.length; commandIndex++)
        {
            drawCommand(g, currentScript[commandIndex]);
        }
        paintEmpty(g);
    }
    
    // scriptHistory is a ring buffer of visited scripts; -1 goes back one entry
    private static final void runScriptStep(int scriptId)
    {
        if(scriptId < 0)
        {
            // Ids below -1 leave the menu by setting gameState to 666.
            if(scriptId != -1)
            {
                gameState = 666;
                return;
            }
            if(scriptHistoryIndex < 0)
            {
                return;
            }
            // The current entry is dropped and the previous slot becomes current. If that slot is
            // empty (-1), no history is left and the shown script stays as it is.
            scriptHistory[scriptHistoryIndex] = -1;
            if(scriptHistoryIndex == 0)
            {
                scriptHistoryIndex = (short)(scriptHistory.length - 1);
            } else
            {
                scriptHistoryIndex--;
            }

            if(scriptHistory[scriptHistoryIndex] == -1)
            {
                scriptHistoryIndex = -1;
                return;
            }
            scriptId = scriptHistory[scriptHistoryIndex];
        } else
        {
            // Script 0 restarts the history at slot 0. Any other id is pushed into the next slot,
            // which wraps after 8 entries and overwrites the oldest.
            if(scriptId == 0)
            {
                scriptHistoryIndex = 0;
            } else
            if(++scriptHistoryIndex == scriptHistory.length)
            {
                scriptHistoryIndex = 0;
            }

            scriptHistory[scriptHistoryIndex] = (short)scriptId;
        }
        currentScript = scriptTable[scriptId];
        currentScriptId = scriptId;
        for(int commandIndex = 0; commandIndex < currentScript.length; commandIndex++)
        {
            // focusIndex is set to each command's index while that command is initialised, so its
            // init code sees its own position.
            focusIndex = commandIndex;
            initCommand(currentScript[commandIndex]);
        }

        // Starting from -1 and stepping by 1 puts the focus on the first focusable command.
        focusIndex = -1;
        advanceScriptCursor(1);
    }
    
    private static final void processActions()
    {
        for(int actionIndex = 0; actionIndex < eventCount; actionIndex++)
        {
            // Event types 0 to 3 move up, down, left and right; 4 confirms and 5 goes back.
            int eventType = keyEventQueue[actionIndex];
            if(eventType == 0)
            {
                moveAction(0, -1);
            }
            if(eventType == 1)
            {
                moveAction(0, 1);
            }
            if(eventType == 2)
            {
                moveAction(-1, 0);
            }
            if(eventType == 3)
            {
                moveAction(1, 0);

            }
            if(eventType == 4)
            {
                confirmAction();
                // Resetting the count ends the loop, so events queued after a confirm are dropped
                // rather than applied to whatever screen the confirm led to.
                eventCount = 0;
            }
            if(eventType == 5)
            {
                backAction();
                // Events queued after a back are dropped in the same way.
                eventCount = 0;
            }
        }

        eventCount = 0;
    }
    
    private static final void moveAction(int dx, int dy)
    {
        // Key sounds use players 0, 1 and 2 for move, confirm and back. They play only when
        // announced is set and nothing else is playing.
        if(!soundPlaying && announced)
        {
            startPlayer(0);
        }

        runCommand(currentScript[focusIndex], dx, dy);
    }
    
    private static final void confirmAction()
    {
        if(confirmEnabled)
        {
            if(!soundPlaying && announced)
            {
                startPlayer(1);
            }

            runCommandEarly(currentScript[focusIndex]);
        }
    }
    
    private static final void backAction()
    {
        if(!backEnabled)
        {
            return;
        }
        if(!soundPlaying && announced)
        {
            startPlayer(2);
        }

        // A back target below -1 clears the script history and leaves through goBack. A target of
        // -1 returns to the previous script in the history, and any other value opens that script.
        if(backTargets[currentScriptId] < -1)
        {
            scriptHistoryIndex = -1;
            goBack();
        } else
        {
            runScriptStep(backTargets[currentScriptId]);
        }
    }

    public static final void setActive(boolean newActive)
    {

    }
    
    private static final ByteArrayInputStream loadSaveRecord(int recordId)
    {
        // A failure, a missing store or a record without data all give null.
        ByteArrayInputStream stream = null;
        String recordStores[] = null;
        try
        {

            recordStores = RecordStore.listRecordStores();

        }
        catch(Exception e)
        {
            return stream;
        }
        if(recordStores == null)
        {
            return stream;
        }

        RecordStore store = null;
        try
        {
            for(int i = 0; i < recordStores.length; i++)
            {
                if(recordStores[i].compareTo("CAESAR") == 0)
                {
                    // The store is opened only after it is found in the list, with create set to
                    // false, so loading never creates an empty store.
                    store = RecordStore.openRecordStore("CAESAR", false);
                    byte recordData[] = store.getRecord(recordId);
                    if(recordData != null)
                    {
                        stream = new ByteArrayInputStream(recordData);
                    }

                    store.closeRecordStore();
                    store = null;
                    break;
                }
            }
            return stream;
        }
        catch(Exception e) { }
        return stream;
    }
    
    private static final boolean saveRecord(int recordId, ByteArrayOutputStream payload)
    {

        boolean recordSaved = false;

        RecordStore store = null;
        try
        {
            byte recordData1[] = payload.toByteArray();

            store = RecordStore.openRecordStore("CAESAR", true);
            // A new store first gets four empty records, because setRecord only replaces ids that
            // exist. On a fresh store, recordId must lie between 1 and 4.
            if(store.getNextRecordID() == 1)
            {
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);
                store.addRecord(null, 0, 0);

            }

            store.setRecord(recordId, recordData1, 0, recordData1.length);
            store.closeRecordStore();
            store = null;
            recordSaved = true;
        }
        catch(Exception exception) { }

        // false means nothing was written.
        return recordSaved;
    }
    
    private static final void drawCommand(Graphics graphics, short[] commandData)
    {
        switch(commandData[0])
        {
        default:
            break;

        case 5: 
            break;

        case 0: // '\0'
            drawPortrait(graphics, commandData);
            break;

        case 6: // '\006'
            drawTextPanel(graphics, commandData);
            break;

        case 1: // '\001'
        case 2: // '\002'
            drawOptionRow(graphics, commandData);
            break;

        case 3: // '\003'
        case 9: // '\t'
            drawResultScreen(graphics, commandData);
            break;

        case 4: // '\004'
            drawValueOptionRow(graphics, commandData);
            break;

        case 7: // '\007'
            drawListScreen(graphics, commandData);
            break;

        case 8: // '\b'
            drawScoreScreen(graphics, commandData);
            break;
        }
    }
    
    private static final void initCommand(short[] commandData)
    {
        switch(commandData[0])
        {
        default:
            break;

        case 8: // '\b'
            return;

        case 0: // '\0'
            setPortrait(commandData);
            break;

        case 1: // '\001'
            enterMenu(commandData);
            break;

        case 2: // '\002'
            moveNextOption(commandData);
            break;

        case 4: // '\004'
            movePrevOption(commandData);
            break;

        case 5: // '\005'
            leaveMenu(commandData);
            break;

        case 3: // '\003'
        case 6: // '\006'
        case 7: // '\007'
            openPanel(commandData);
            break;

        case 9: // '\t'
            openPanelQuiet(commandData);
            break;
        }
    }
    
    private static final void runCommandEarly(short[] commandData)
    {
        switch(commandData[0])
        {
        default:
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
            return;

        case 1: // '\001'
        case 4: // '\004'
            handleSimpleEvent(commandData);
            break;

        case 0: // '\0'
            return;

        case 2: // '\002'
            handleBranchEvent(commandData);
            break;

        case 3: // '\003'
        case 9: // '\t'
            runNextEvent(commandData);
            break;

        case 5: // '\005'
            playEndingSequence(commandData);
            break;
        }
    }
    
    private static final void runCommand(short[] commandData, int dx, int dy)
    {
        switch(commandData[0])
        {
        default:
            break;

        case 1: // '\001'
            shiftOption(commandData, dx, dy);
            break;

        case 2: // '\002'
            setOrShiftOption(commandData, dx, dy);
            break;

        case 3: // '\003'
            adjustScroll(commandData, dx, dy);
            break;

        case 4: // '\004'
            moveSelection(commandData, dx, dy);
            break;

        case 5: // '\005'
            break;

        case 0: // '\0'
            break;

        case 6: // '\006'
            break;

        case 7: // '\007'
            adjustScroll(commandData, dx, dy);
            break;

        case 8: // '\b'
            break;

        case 9: // '\t'
            adjustScroll(commandData, dx, dy);

            break;
        }
    }

    
    private static final void dispatchAction(int action)
    {
        switch(action)
        {
        default:
            return;

        case 9: // '\t'
            idleStep();
            return;

        case 0: // '\0'
            applyOption(true);
            return;

        case 1: // '\001'
            applyOption(false);
            return;

        case 2: // '\002'
            startLevel(selectedLevel);
            return;

        case 3: // '\003'
            startLevel((byte)-1);
            return;

        case 4: // '\004'
            reloadLevel();
            return;

        case 5: // '\005'
            requestPause();
            return;

        case 10: // '\n'
            loadVersion();
            return;

        case 6: // '\006'
            clearPendingCommand();
            return;

        case 7: // '\007'
            resolveCommand();
            return;

        case 11: // '\013'
            beginIntro();
            return;

        case 8: // '\b'
            resetProgress();
            return;
        }
    }

	private static final void stepState(long j) {
		advanceAnimation(j);

		if (resumed) {
			resumed = false;
		}

		// Each call advances one step of the state machine; j is the elapsed frame time, which is
		// also used as the random seed when a Random is created.
		switch (gameState) {
			case 2:
				// Splash states wait through switchStateAfterDelay: state 2 moves to 19 and state
				// 3 moves to 20, each after more than 2000 ms in total.
				switchStateAfterDelay(j, 19);
				break;
			case 3:
				switchStateAfterDelay(j, 20);
				break;
			case 4:
				setActive(false);
				releaseImages();
				setProgress(1);
				unloadTitleAssets();
				tileImages = null;
				// A fresh generator is seeded with this frame's time, so every load of this state
				// gets a new random sequence.
				random = new Random();
				random.setSeed(j);
				setProgress(10);
				loadTexts(2);
				setProgress(13);
				loadTexts(0);
				setProgress(17);
				loadTexts(1);
				loadTexts(3);
				setProgress(20);
				loadEventTable();
				loadCoverImages();
				setProgress(25);
				initAll();
				loadBuildingTable();
				setProgress(45);
				initLevelBuffers();
				cursorScreenX = 0;
				cursorScreenY = 24;
				setProgress(50);
				loadBuildPanel();
				setProgress(55);
				loadActionIcons();
				setProgress(60);
				loadMapData();
				resetState();
				setProgress(65);
				resetForLevel(2);
				loadLevel(currentMapId);
				setProgress(95);
				// ambientEffectFlags gates the optional systems: bit 1 starts initWanderers, bit 0 starts
				// initDrifters and bit 2 calls resetTransition.
				if (((ambientEffectFlags & 2) >> 1) == 1) initWanderers();

				if ((ambientEffectFlags & 1) == 1) initDrifters();

				if (((ambientEffectFlags & 4) >> 2) == 1) resetTransition();

				initAnimatedTiles();
				setProgress(100);
				releaseImageBuffers();
				loadPending = true;
				// Continue (continuingSavedGame) loads the saved city from record 2 and stops all audio once
				// loading has finished.
				if (continuingSavedGame) {
					saveOrLoadProgress(false);
					restartEventAnimations();
				}
				requestRecenter();
				applyDrag();
				// Queue a full-screen clip so that the first frame of state 5 redraws everything.
				addClip(0, 0, 240, 320);
				gameState = 5;
				setActive(true);
				break;
			case 5:
				handleEvents();
				break;
			case 13:
				dialogOpen = true;
				setActive(false);
				progressPercent = 10;
				releaseEndingScene();
				initDefault();
				progressPercent = 30;
				loadTitleAssets();
				progressPercent = 40;
				loadPanelImages();
				progressPercent = 60;
				progressPercent = 90;
				setProgress(10);
				loadTexts(4);
				progressPercent = 100;
				gameState = 7;
				dialogOpen = false;
				setActive(true);
				// falls through
			case 7:
				repaintWithDelay();
				// returnToMenu is set in state 19, so from there the title goes to the menu loader
				// (14); otherwise it goes to the game loader (4).
				if (returnToMenu) {
					gameState = 14;
				}
				else {
					gameState = 4;
				}
				break;
			case 8:
				handleMenuEvents(j);
				break;
			case 9:
				if (!levelFinished) {
					update(j);
					break;
				}
				queueIndex = 0;
				// Key slots are reset to -2 and names to an empty string before the score is
				// totalled.
				while (queueIndex < queueTypes.length - 1) {
					queueTypes[queueIndex] = -2;
					queuedTextIds[queueIndex] = -2;
					queuedCornerIcons[queueIndex] = -2;
					queuedIconIds[queueIndex] = -2;
					queuedLabels[queueIndex] = "";
					queueIndex++;
				}
				queueIndex = 0;

				currentScore = computeStatTotal();

				// campaignLevel -1 records no score; any other value must be below levelCount, which
				// sized bestScores in state 19.
				if (campaignLevel != -1 && currentScore > bestScores[campaignLevel]) {
					bestScores[campaignLevel] = currentScore;
				}

				initBackground();
				gameState = 8;
				loadMenuImages();

				// The track depends on the outcome: /s19 plays on a win and /s20 otherwise.
				if (levelWon) {
					playSoundEffect("/s19");
					break;
				}
				playSoundEffect("/s20");
				break;
			case 10:
				updateNeighborMap(j);
				break;
			case 12:
				M.exitGame();
				break;
			case 14:
				setActive(false);
				unloadTitleAssets();
				setProgress(10);
				if (!introTextShown) {
					loadVersion();
					introTextShown = true;
				}
				tileImages = null;
				resetForLevel(1);
				setKeyMap(defaultKeyMap, defaultKeyTimings);
				setProgress(40);
				resetLevel();
				loadTexts(3);
				setProgress(50);
				loadTexts(4);
				setProgress(60);
				centerCamera();
				setProgress(70);
				loadMenuScreenImages();
				setupView();
				setProgress(90);
				initBackground();
				releaseImageBuffers();
				setProgress(100);
				gameState = 15;
				// On the first menu entry the menu starts paused at menuIntroPhase 0 with no music;
				// later entries play /s01.
				if (firstMenuEntry) {
					menuIntroPhase = 0;
					awaitingKeyPress = true;
					firstMenuEntry = false;
				}
				else {
					playSoundEffect("/s01");
				}
				requestRecenter();
				applyDrag();
				addClip(0, 0, 240, 320);
				setActive(true);
				break;
			case 15:
				updateFrame(j);
				break;
			case 16:
				stopPlayerKeepLoaded(0);
				releaseAllPlayers();
				unloadTitleAssets();
				setProgress(1);
				setKeyMap(defaultKeyMap, defaultKeyTimings);
				setProgress(10);
				initEndingScene();
				setProgress(30);
				loadEndingMap();
				setProgress(60);
				loadEndingSprites();
				setProgress(80);
				loadEndingScenerySprites();
				initEndingLayout();
				setProgress(100);
				playSoundEffect("/s22");
				gameState = 17;
				break;
			case 17:
				updateEndingScene(j);
				break;
			case 19:
				setActive(false);
				// The elapsed-time counter is advanced here, but gameState is set to 3 at the
				// end of this case whatever the result.
				switchStateAfterDelay(j, 19);
				initDigitLimit();
				// The level count comes from the data header, and bestScores is sized to it before
				// the saved state is loaded into it.
				levelCount = readLevelCount();
				bestScores = new short[levelCount];
				initDefault();
				saveOrLoadState(false, true);
				setActive(false);
				bulletChar = '\u25e6';
				musicNoteChar = '\u266b';
				random = new Random();
				random.setSeed(j);
				returnToMenu = true;
				loadPanelImages();
				loadImages();
				loadHudImages();
				resetKeyState();
				initTexts();
				loadTexts(4);
				resetForLevel(0);
				setKeyMap(defaultKeyMap, defaultKeyTimings);
				gameState = 3;
				break;
			case 20:
				tickGame(j);
				addElapsed(j);
				break;
			case 21:
				setActive(false);
				initBackground();
				loadSplashImage();
				gameState = 22;
				setActive(true);
				break;
			case 22:
				updateSplashInput(j);
				break;
			default:
				setActive(false);
				gameState = 2;
				break;
		}
	}

	private static final void idle2() {
	}

	private static final void onResume() {
		// resumed is cleared at the start of the next stepState, so it stays true for at most one
		// step.
		if (gamePaused) {
			resumed = true;
		}

		mapBufferStale = 1;
		fullRedraw = 1;
		// A nonzero titleRedrawPending makes paintState redraw the title screen once in states 4, 5, 14
		// and 16.
		titleRedrawPending = 1;

		// State 10 skips the full-screen clip and repaint here.
		if (gameState != 10) {
			addClip(0, 0, 240, 320);
			repaintWithDelay();
		}
		resetKeyState();

		// This pairs with pausePlayer(0) in onPause for the menu state; the music plays on player 0.
		if (gameState == 15 && announced) {
			restartPlayer(0);
		}

		// onPause released the slots in states 9 and 10, so the shared resources are loaded again
		// here.
		if (gameState == 9 || gameState == 10) {
			initDefault();
			loadCoverImages();
			releaseImageBuffers();
		}
	}

	private static final void onPause() {
		if (gameState == 9 || gameState == 10) {
			releaseAllSlots();
			storeBoard();
		}

		if (gameState == 9) {
			// open the pause menu unless another overlay is already showing
			if (!actionPending && !panelOpen && !messageBoxVisible && !helpPagesOpen && !infoScreen && !statisticsOpen && !eventAnimationRunning) {
				loadPauseMenu();
				layoutPauseMenu();
				actionPending = true;

				sideButtonImage = backButtonImage;

				// The cursor starts at -1 when the menu opens.
				sideButtonTextId = -1;
			}

			if (announced) {
				stopPlayerKeepLoaded(0);
			}
		}
		else if (gameState == 10) {
			if (announced) {
				stopPlayerKeepLoaded(0);
			}
		}
		else if (gameState == 15 && announced) {
			pausePlayer(0);
		}
	}

	// Saves the city before the game is hidden, so it can be continued from record 2.
	private static final void storeBoard() {
		saveOrLoadProgress(true);
	}

	private static final void loadPauseMenu() {
		updateActionMenu();
	}

	// The cluster slides open again from its collapsed state with nothing highlighted.
	private static final void layoutPauseMenu() {
		actionIconsExpanded = false;
		animPhase = 0;
		highlightedActionSlot = -1;
		confirmBlinking = false;
		confirmBlinkCount = 0;
		addClip(0, 0, 240, 320);
	}

	public void playerUpdate(Player p, String event, Object eventData) {
		if (announced) {
			try {
				// Only end-of-media is handled: the track is marked stopped and the last music
				// player is stopped but stays loaded.
				if (event.equals(PlayerListener.END_OF_MEDIA)) {
					soundPlaying = false;
					currentTrack = -1;

					if (lastMusicId != -1) {
						stopPlayerKeepLoaded(lastMusicId);
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	private static final void paintState(Graphics g) {
		switch (gameState) {
			case 2:
				drawSplash(g, "/B.png");
				break;
			case 3:
			case 19:
				drawSplash(g, "/D.png");
				break;
			case 4:
				// Title assets are loaded only around the single redraw and unloaded right after
				// it; clearing titleRedrawPending prevents drawing them again.
				if (titleRedrawPending != 0) {
					loadTitleAssets();
					drawTitleScreen(g);
					unloadTitleAssets();

					titleRedrawPending = 0;
				}

				drawBottomBar(g);
				break;
			case 5:
				if (titleRedrawPending != 0) {
					loadTitleAssets();
					drawTitleScreen(g);
					unloadTitleAssets();

					titleRedrawPending = 0;
					// Unlike states 4, 14 and 16, state 5 also requests a full redraw after the
					// title screen is shown.
					loadPending = true;
				}

				drawBottomBar(g);
				break;
			case 7:
				drawTitleScreen(g);
				break;
			case 8:
				drawLevelResults(g);
				break;
			case 9:
				paintGame(g);

				if (!reloadingTexts) {
					drawHud(g);
				}

				drawSideButton(g);
				break;
			case 10:
				paintMap(g);
				drawHud(g);
				drawSideButton(g);
				break;
			case 14:
				if (titleRedrawPending != 0) {
					loadTitleAssets();
					drawTitleScreen(g);
					unloadTitleAssets();

					titleRedrawPending = 0;
				}

				drawBottomBar(g);
				break;
			case 15:
				drawMenuScene(g);

				// The scene draws only when menuIntroPhase is -1; helpPagesOpen comes before hintVisible, and
				// each of those shows its own screen plus the HUD.
				if (menuIntroPhase == -1) {
					if (helpPagesOpen) {
						drawHelpPages(g);
						sideButtonImage = backButtonImage;
						drawSideButton(g);
						drawHud(g);
						break;
					}
					if (hintVisible) {
						drawOptionsScreen(g);
						sideButtonImage = backButtonImage;
						drawSideButton(g);
						drawHud(g);
						break;
					}
					drawScriptPage(g);
					drawSideButton(g);
				}

				break;
			case 16:
				if (titleRedrawPending != 0) {
					loadTitleAssets();
					drawTitleScreen(g);
					unloadTitleAssets();

					titleRedrawPending = 0;
				}

				drawBottomBar(g);
				break;
			case 17:
				drawEndingScene(g);
				break;
			case 20:
				g.setClip(0, 0, 240, 320);
				g.setColor(0x90A8A1);
				g.fillRect(0, 0, 240, 320);
				drawScriptPage(g);
				drawSideButton(g);
				break;
			case 22:
				drawSplash(g);
				break;
			default:
				break;
		}
	}

	private static final void switchStateAfterDelay(long i, int state) {
		elapsedTime += i;

		// The wait must exceed 2000 ms in total across calls. Clearing the banner makes the next
		// splash state load its own image, and the timer restarts from zero.
		if (elapsedTime > 2000L) {
			gameState = (byte) state;
			bannerImage = null;
			elapsedTime = 0L;
		}
	}

	private static final void drawSplash(Graphics g, String name) {
		// The image is loaded once and kept until the state changes; a failed load is tried again
		// on the next paint.
		if (bannerImage == null) {
			try {
				bannerImage = Image.createImage(name);
			}
			catch (Exception e) {
			}
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(bannerImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void loadStream(int x, int y, int width, int height, DataInputStream stream, int offset,
			boolean flag) {
	}

	private static void applyLevelEntries(short[] dest) {
	}

	private static void setLevelData(byte[] data) {
		tileTypeByImage = data;
	}

	private static final void updateTileUsage(boolean[] dest) {
	}

	private static final void stubDraw(int x, int y, int width, int height, int color, int mode) {
	}

	private static final void stubTick(long time) {
	}

	private static final void stubUpdate() {
	}

	/**
	 * The result is an empty string for a type not listed here.
	 */
	private static final String buildStatText(int type) {
		String text = "";

		switch (type) {
			case 0:
				text += tributeCosts[selectedCity];
				break;

			case 84:
				text += troopCount;
				break;

			case 85:
				text += 12 - tradeMonthsLeft[selectedCity];
				break;

			case 86:
				text += 3 - attackMonthsLeft[selectedCity];
				break;

			case 90:
				text += spyMonthsLeft[selectedCity];
				break;

			case 132: {
				int bonusTotal = 0;
				for (int i = 0; i < soldiersMarching.length; i++) {
					bonusTotal += soldiersMarching[i];
				}
				text += bonusTotal;
			}
				break;

			case 92:
				if (tributePaidFlags[selectedCity] != 1
						&& ((neighborStatusFlags[selectedCity] & (16*4) ) >> 6) != 1) {
					text += Math.abs(tradePrices[selectedCity]);
				}
				else {
					if (tradePrices[selectedCity] < 0) {
						text += Math.abs(tradePrices[selectedCity]) - 20;
					}
					else {
						text += Math.abs(tradePrices[selectedCity]) + 20;
					}
				}
				break;

			case 122:
				text += 12 - fortifyMonthsLeft[selectedCity];
				break;

			case 127:
				text += currentLabel;
				break;

			case 125:
				text += tributeMonthsLeft[selectedCity];
				break;

			case 128:
				// Case 128 adds soldiersAtHome on top of the soldiersMarching total that case 132 shows.
				int bonusTotal = soldiersAtHome;
				for (int i = 0; i < soldiersMarching.length; i++) {
					bonusTotal += soldiersMarching[i];
				}
				text += bonusTotal;
				break;

			case 133:
				text += targetPopulation;
				break;
		}

		return text;
	}

	private static final void paintEmpty(Graphics dest) {
	}

	private static final void paintPanel(Graphics g) {
		final int HUD_BOX_WIDTH = 180;
		final int HUD_BOX_HEIGHT = 55;
		final int HUD_INFO_Y = 27;
		final int HUD_INFO_HEIGHT = 27;

		int boxX = 30;
		// The box sits 4 px above the bottom bar. Its fill is inset 3 px inside the frame on each
		// side.
		int boxY = 320 - barHeight - HUD_BOX_HEIGHT - 4;

		g.setClip(0, 0, 240, 320);

		// With no info rows and no extra, only the lower 27 px strip is drawn, starting 27 px
		// below the box top.
		if (focusIndex == 0 && textScrollLine == 0) {
			g.setColor(0xFFF5BF);
			g.fillRect(boxX + 3, boxY + HUD_INFO_Y + 3, HUD_BOX_WIDTH - 6, HUD_INFO_HEIGHT - 6);
			drawFrame(g, boxX, boxY + HUD_INFO_Y, HUD_BOX_WIDTH, HUD_INFO_HEIGHT);
		}
		else {
			g.setColor(0xFFF5BF);
			g.fillRect(boxX + 3, boxY + 3, HUD_BOX_WIDTH - 6, HUD_BOX_HEIGHT - 6);
			drawFrame(g, boxX, boxY, HUD_BOX_WIDTH, HUD_BOX_HEIGHT);

			if (portraitShown) {
				g.setColor(0x5E6679);
				g.drawLine(boxX, boxY + HUD_INFO_Y, boxX + HUD_BOX_WIDTH - 3, boxY + HUD_INFO_Y);
			}
		}

		if (backButtonVisible) {
			sideButtonImage = backButtonImage;
		}
		else {
			sideButtonImage = null;
		}

		if (!reloadingTexts || gameState == 20) {
			drawHud(g);
		}
	}

	private static final void constructBuilding(int type, int row, int col) {
		// At most 512 units can be placed; further requests are ignored.
		if (placedBuildingCount >= 512) {
			return;
		}

		boolean buildSuccess = false;

		// take the first free cell slot
		for (int i = 0; i < cellBuildings.length; i++) {
			// A slot is free when it has no type and bit 6 of its cell flags is clear. Type 0
			// means the slot is empty.
			if (cellBuildings[i] == 0 && (cellFlags[i] & (16*4)) == 0) {
				cellBuildings[i] = (byte) type;
				cellCols[i] = (byte) row;
				cellRows[i] = (byte) col;
				cellFlags[i] = 0;
				cellHealth[i] = buildingInfo[type][1];

				buildSuccess = true;
				placedBuildingCount++;
				break;
			}
		}

		// When no slot is free, nothing is charged or counted.
		if (!buildSuccess) {
			return;
		}

		// buildingInfo[type][4] is the cost in tens of gold; column 12 is the tile applied to the
		// cell, and column 7 selects the effect.
		gold -= buildingInfo[type][4] * 10;
		buildingCounts[type]++;

		applyItemCost((byte) type, true);
		applyAttachedBonus((byte) type, true);

		byte buildR = buildingInfo[type][12];

		if (tileLevel(buildR) != -1) {
			canBuild = true;
		}
		else {
			canBuild = false;
		}

		switch (buildingInfo[type][7]) {
			case 1:
				foodCapacity += 1000;
				foodProduction += buildingInfo[type][8] * 20;
				break;

			case 10:
				wallDefense += buildingInfo[type][8];
				break;

			case 2: {
				waterSupply += buildingInfo[type][8] * 20;
				break;
			}

			case 5:
				goodsCapacity += 250;

				// Ranks 24 and 23 add the income of their own tile unit; any other rank uses the
				// unit for tile 22.
				if (buildR == 24) {
					tier3Count++;
					goodsProduction += buildingInfo[buildingByPattern[24]][8] * 20;
				}
				else if (buildR == 23) {
					tier2Count++;
					goodsProduction += buildingInfo[buildingByPattern[23]][8] * 20;
				}
				else {
					tier1Count++;
					goodsProduction += buildingInfo[buildingByPattern[22]][8] * 20;
				}
				break;

			case 4:
				happinessBonus += buildingInfo[type][8];
				break;

			case 8:
				barracksBuilt = true;
				soldiersAtHome = buildingInfo[type][8];
				break;

			case 6: {
				safetyBonus += buildingInfo[type][8];
				break;
			}

			case 9:
				healthBonus += buildingInfo[type][8];
				break;

			case 7:
				cultureBonus += buildingInfo[type][8];
				break;
		}

		stampTilePattern((int) buildingInfo[type][12], row, col);
	}

	private static final void restampBuildingTiles() {
		// This reapplies the tile of every occupied slot to the board.
		for (int i = 0; i < cellBuildings.length; i++) {
			if (cellBuildings[i] != 0) {
				stampTilePattern((int) buildingInfo[cellBuildings[i]][12], (int) cellCols[i], (int) cellRows[i]);
			}
		}
	}

	private static final void placeRoadPiece(int cellType, int row, int col) {
		short groundType = getCellType(row, col);

		// Ground types 4 and 33 become tile 34, and types 5 and 32 become tile 33, whatever
		// cellType was requested.
		if (groundType == 4 || groundType == 33) {
			stampTilePattern(34, row, col);
		}
		else if (groundType == 5 || groundType == 32) {
			stampTilePattern(33, row, col);
		}
		else {
			stampTilePattern(cellType, row, col);
		}
	}

	private static final void drawSelection(boolean draw, Graphics g) {
		boolean isHorz = false;
		// The selection is a straight line from the anchor. It is horizontal when the rows match;
		// otherwise it runs along the rows at anchorCol, and cursorCol is ignored.
		if (cursorRow == anchorRow) {
			isHorz = true;
		}

		int count = 0;

		int i = 1;

		if (isHorz) {
			count = Math.abs(cursorCol - anchorCol);

			if ((cursorCol - anchorCol) < 0) {
				i = -1;
			}
		}
		else {
			count = Math.abs(cursorRow - anchorRow);

			if ((cursorRow - anchorRow) < 0) {
				i = -1;
			}
		}

		int c, r;

		// Both ends are included. For example, anchorCol 5 and cursorCol 2 give count 3 and step
		// -1, so the cells are 5, 4, 3 and 2.
		for (int q = 0; q <= count; q++) {
			if (isHorz) {
				c = anchorCol + i * q;
				r = anchorRow;
			}
			else {
				c = anchorCol;
				r = anchorRow + i * q;
			}

			if (draw) {
				// Rows are drawn one 24 px cell lower than their board position.
				paintHighlight(g, c * 24 + boardOriginX, r * 24 + boardOriginY + 24);
			}
			else {
				// When committing, every cell in the line is charged separately, so 4 cells cost 4
				// times the unit price.
				gold -= buildingInfo[selectedBuilding][4] * 10;
				updateNeighbors(c, r, subMenuType);
			}
		}

		// After a commit the anchor is reset to -1, which ends the selection.
		if (!draw) {
			anchorCol = -1;
			anchorRow = -1;
		}
	}

 /**
  * Re-picks the piece of each neighbour holding a valid id, then this cell's own piece, from its
  * variant (mode 0, 1 or 2) and which neighbours are present. For mode-0 straight pieces, the cell
  * two steps away decides between 10 and 13, or between 11 and 14.
  */
 private static final void updateNeighbors(int col, int row, int mode) {
        roadCellCount++;
  short tileUp = getCellType(col, row - 1);
  short tileDown = getCellType(col, row + 1);
  short tileLeft = getCellType(col - 1, row);
  short tileRight = getCellType(col + 1, row);
  int upValid = 0;
  int leftValid = 0;
  int downValid = 0;
  int rightValid = 0;
  if (isRoadTile(tileUp)) {
   upValid = 1;
   int upMode = classifyTile(tileUp);
   // Above the cell, type 15 takes the vertical pieces. Below it, type 13 does the same.
   if (tileTypeOf(tileUp) == 15) {
    if (upMode == 2) {
     placeRoadPiece(61, col, row - 1);
    } else if (upMode == 1) {
     placeRoadPiece(60, col, row - 1);
    } else {
     short curType = getCellType(col, row);
     if (mode > 0 || curType == 5 || curType == 32 || classifyTile(getCellType(col, row - 2)) > 0) {
      placeRoadPiece(13, col, row - 1);
     } else {
      placeRoadPiece(10, col, row - 1);
     }
    }
   } else if (tileTypeOf(tileUp) == 8) {
    if (upMode == 2) {
     placeRoadPiece(49, col, row - 1);
    } else if (upMode == 1) {
     placeRoadPiece(48, col, row - 1);
    } else {
     placeRoadPiece(9, col, row - 1);
    }
   } else if (tileTypeOf(tileUp) != 10 && tileTypeOf(tileUp) != 13) {
    if (upMode == 0) {
     placeRoadPiece(5, col, row - 1);
    } else if (upMode == 1) {
     placeRoadPiece(58, col, row - 1);
    } else {
     placeRoadPiece(59, col, row - 1);
    }
   } else if (tileUp == 34 && mode == 0 && classifyTile(getCellType(col, row - 2)) == 0) {
    placeRoadPiece(10, col, row - 1);
   } else if (tileTypeOf(tileUp) == 10 && upMode == 0
     && (mode == 0 && classifyTile(getCellType(col, row - 2)) > 0 || mode > 0 && classifyTile(getCellType(col, row - 2)) == 0)) {
    placeRoadPiece(13, col, row - 1);
   }
  }

  if (isRoadTile(tileDown)) {
   downValid = 1;
   int downMode = classifyTile(tileDown);
   if (tileTypeOf(tileDown) == 13) {
    if (downMode == 2) {
     placeRoadPiece(61, col, row + 1);
    } else if (downMode == 1) {
     placeRoadPiece(60, col, row + 1);
    } else {
     short curType = getCellType(col, row);
     if (mode > 0 || curType == 5 || curType == 32 || classifyTile(getCellType(col, row + 2)) > 0) {
      placeRoadPiece(13, col, row + 1);
     } else {
      placeRoadPiece(10, col, row + 1);
     }
    }
   } else if (tileTypeOf(tileDown) == 8) {
    if (downMode == 2) {
     placeRoadPiece(53, col, row + 1);
    } else if (downMode == 1) {
     placeRoadPiece(52, col, row + 1);
    } else {
     placeRoadPiece(8, col, row + 1);
    }
   } else if (tileTypeOf(tileDown) != 10 && tileTypeOf(tileDown) != 15) {
    if (downMode == 0) {
     placeRoadPiece(5, col, row + 1);
    } else if (downMode == 1) {
     placeRoadPiece(58, col, row + 1);
    } else {
     placeRoadPiece(59, col, row + 1);
    }
   } else if (tileDown == 34 && mode == 0 && classifyTile(getCellType(col, row + 2)) == 0) {
    placeRoadPiece(10, col, row + 1);
   } else if (tileTypeOf(tileDown) == 10 && downMode == 0
     && (mode == 0 && classifyTile(getCellType(col, row + 2)) > 0 || mode > 0 && classifyTile(getCellType(col, row + 2)) == 0)) {
    placeRoadPiece(13, col, row + 1);
   }
  }

  if (isRoadTile(tileLeft)) {
   leftValid = 1;
   int leftMode = classifyTile(tileLeft);
   if (tileTypeOf(tileLeft) != 15 && tileTypeOf(tileLeft) != 13 && tileTypeOf(tileLeft) != 10) {
    if (tileTypeOf(tileLeft) == 12) {
     if (leftMode == 2) {
      placeRoadPiece(63, col - 1, row);
     } else if (leftMode == 1) {
      placeRoadPiece(62, col - 1, row);
     } else {
      short curType = getCellType(col, row);
      if (mode > 0 || curType == 4 || curType == 33 || classifyTile(getCellType(col - 2, row)) > 0) {
       placeRoadPiece(14, col - 1, row);
      } else {
       placeRoadPiece(11, col - 1, row);
      }
     }
    } else if (tileTypeOf(tileLeft) == 8) {
     if (leftMode == 2) {
      placeRoadPiece(51, col - 1, row);
     } else if (leftMode == 1) {
      placeRoadPiece(50, col - 1, row);
     } else {
      placeRoadPiece(6, col - 1, row);
     }
    } else if (tileLeft == 35 && mode == 0 && classifyTile(getCellType(col - 2, row)) == 0) {
     placeRoadPiece(11, col - 1, row);
    } else if (tileTypeOf(tileLeft) == 11 && leftMode == 0
      && (mode == 0 && classifyTile(getCellType(col - 2, row)) > 0 || mode > 0 && classifyTile(getCellType(col - 2, row)) == 0)) {
     placeRoadPiece(14, col - 1, row);
    }
   } else if (leftMode == 0) {
    placeRoadPiece(5, col - 1, row);
   } else if (leftMode == 1) {
    placeRoadPiece(58, col - 1, row);
   } else {
    placeRoadPiece(59, col - 1, row);
   }
  }

  if (isRoadTile(tileRight)) {
   rightValid = 1;
   int rightMode = classifyTile(tileRight);
   if (tileTypeOf(tileRight) != 15 && tileTypeOf(tileRight) != 13 && tileTypeOf(tileRight) != 10) {
    if (tileTypeOf(tileRight) == 14) {
     if (rightMode == 2) {
      placeRoadPiece(63, col + 1, row);
     } else if (rightMode == 1) {
      placeRoadPiece(62, col + 1, row);
     } else {
      short curType = getCellType(col, row);
      if (mode > 0 || curType == 4 || curType == 33 || classifyTile(getCellType(col + 2, row)) > 0) {
       placeRoadPiece(14, col + 1, row);
      } else {
       placeRoadPiece(11, col + 1, row);
      }
     }
    } else if (tileTypeOf(tileRight) == 8) {
     if (rightMode == 2) {
      placeRoadPiece(55, col + 1, row);
     } else if (rightMode == 1) {
      placeRoadPiece(54, col + 1, row);
     } else {
      placeRoadPiece(7, col + 1, row);
     }
    } else if (tileRight == 35 && mode == 0 && classifyTile(getCellType(col + 2, row)) == 0) {
     placeRoadPiece(11, col + 1, row);
    } else if (tileTypeOf(tileRight) == 11 && rightMode == 0
      && (mode == 0 && classifyTile(getCellType(col + 2, row)) > 0 || mode > 0 && classifyTile(getCellType(col + 2, row)) == 0)) {
     placeRoadPiece(14, col + 1, row);
    }
   } else if (rightMode == 0) {
    placeRoadPiece(5, col + 1, row);
   } else if (rightMode == 1) {
    placeRoadPiece(58, col + 1, row);
   } else {
    placeRoadPiece(59, col + 1, row);
   }
  }

  // Pick this cell's own piece from which neighbours are connected
  if (upValid == 0 && downValid == 0 && leftValid != 0 && rightValid != 0) {
   // In every branch, mode 1 takes the lower id of a pair and mode 2 the higher one, as with 62
   // and 63 here.
   if (mode == 2) {
    placeRoadPiece(63, col, row);
   } else if (mode == 1) {
    placeRoadPiece(62, col, row);
   } else if (classifyTile(tileRight) <= 0 && classifyTile(tileLeft) <= 0) {
    placeRoadPiece(11, col, row);
   } else {
    placeRoadPiece(14, col, row);
   }
   return;
  }
  if (upValid != 0 && downValid == 0 && leftValid == 0 && rightValid == 0) {
   if (mode == 2) {
    placeRoadPiece(53, col, row);
   } else if (mode == 1) {
    placeRoadPiece(52, col, row);
   } else {
    placeRoadPiece(8, col, row);
   }
   return;
  }
  if (upValid == 0 && downValid != 0 && leftValid == 0 && rightValid == 0) {
   if (mode == 2) {
    placeRoadPiece(49, col, row);
   } else if (mode == 1) {
    placeRoadPiece(48, col, row);
   } else {
    placeRoadPiece(9, col, row);
   }
   return;
  }
  if (upValid == 0 && downValid == 0 && leftValid == 0 && rightValid != 0) {
   if (mode == 2) {
    placeRoadPiece(51, col, row);
   } else if (mode == 1) {
    placeRoadPiece(50, col, row);
   } else {
    placeRoadPiece(6, col, row);
   }
   return;
  }
  if (upValid == 0 && downValid == 0 && leftValid != 0 && rightValid == 0) {
   if (mode == 2) {
    placeRoadPiece(55, col, row);
   } else if (mode == 1) {
    placeRoadPiece(54, col, row);
   } else {
    placeRoadPiece(7, col, row);
   }
   return;
  }
  if (upValid != 0 && downValid != 0 && leftValid == 0 && rightValid == 0) {
   if (mode == 2) {
    placeRoadPiece(61, col, row);
   } else if (mode == 1) {
    placeRoadPiece(60, col, row);
   } else if (classifyTile(tileUp) <= 0 && classifyTile(tileDown) <= 0) {
    placeRoadPiece(10, col, row);
   } else {
    placeRoadPiece(13, col, row);
   }
   return;
  }
  // A cell with no valid neighbour gets 12, 56 or 57, depending on mode.
  if (upValid == 0 && downValid == 0 && leftValid == 0 && rightValid == 0) {
   if (mode == 0) {
    placeRoadPiece(12, col, row);
   } else if (mode == 1) {
    placeRoadPiece(56, col, row);
   } else {
    placeRoadPiece(57, col, row);
   }
   return;
  }
  // Every remaining combination of neighbours falls through to 5, 58 or 59, depending on mode.
  if (mode == 0) {
   placeRoadPiece(5, col, row);
  } else if (mode == 1) {
   placeRoadPiece(58, col, row);
  } else {
   placeRoadPiece(59, col, row);
  }
 }

 /**
  * Marks the centre with kind 0 first, then runs updateNeighbors on each neighbour holding a valid
  * id, using that neighbour's own variant as its mode. Each of those calls adds one to roadCellCount,
  * so the net change is the number of valid neighbours minus one.
  */
 private static final void removeRoad(int col, int row) {
        markCell(col, row, 0);
        roadCellCount--;
  // Update all 4 neighbors
  short tileUp = getCellType(col, row - 1);
  if (isRoadTile(tileUp)) {
   updateNeighbors(col, row - 1, classifyTile(tileUp));
  }
  short tileDown = getCellType(col, row + 1);
  if (isRoadTile(getCellType(col, row + 1))) {
   updateNeighbors(col, row + 1, classifyTile(tileDown));
  }
  short tileLeft = getCellType(col - 1, row);
  if (isRoadTile(tileLeft)) {
   updateNeighbors(col - 1, row, classifyTile(tileLeft));
  }
  short tileRight = getCellType(col + 1, row);
  if (isRoadTile(tileRight)) {
   updateNeighbors(col + 1, row, classifyTile(tileRight));
  }
 }

 /**
  * Kind is 1 when entry 12 of the block's frame data is 18, and 2 otherwise. Shape 1 marks this
  * cell and the one below it. Shape 3 marks the 2x2 block extending right and down. Any other
  * shape marks only (col, row).
  */
 private static final void placeBlock(byte blockType, int col, int row) {
        byte shape = buildingInfo[blockType][0];
  int kind;
  if (buildingInfo[blockType][12] == 18) {
   kind = 1;
  } else {
   kind = 2;
  }
  markCell(col, row, kind);
  // Multi-tile items
  switch (shape) {
   case 1: // 2 cells vertical
    markCell(col, row + 1, kind);
    break;
   case 3: // 2x2 (4 cells)
    markCell(col, row + 1, kind);
    markCell(col + 1, row, kind);
    markCell(col + 1, row + 1, kind);
    break;
   default:
    break;
  }
 }

 /**
  * Returns the tile's variant. Ids 8–15 give 0, ids 16–23 give 1, and ids 24–31, 32 and 33 give 2;
  * every other id gives 0. For example, 21 lies in the 16–23 group and gives 1.
  */
 private static final int classifyTile(int tile) {
  for (int group = 0; group <= 16; group += 8) {
   if (tile == 8 + group || tile == 9 + group || tile == 10 + group ||
    tile == 11 + group || tile == 13 + group || tile == 15 + group ||
    tile == 12 + group || tile == 14 + group) {
    return group / 8;
   }
  }
  if (tile == 32) return 2;
  if (tile == 33) return 2;
  if (tile == 34) return 0;
  if (tile == 35) return 0;
  return 0;
 }

 /**
  * Returns the base type shared by all three variants, or -1 for an unknown id. For example, 21
  * gives 21 - 8 = 13. Ids 32 and 34 map to 10, and 33 and 35 map to 11.
  */
 private static final int tileTypeOf(int tile) {
  for (int group = 0; group <= 16; group += 8) {
   if (tile == 8 + group) return 8;
   if (tile == 9 + group) return 9;
   if (tile == 10 + group) return 10;
   if (tile == 11 + group) return 11;
   if (tile == 13 + group) return 13;
   if (tile == 15 + group) return 15;
   if (tile == 12 + group) return 12;
   if (tile == 14 + group) return 14;
  }
  if (tile == 32) return 10;
  if (tile == 33) return 11;
  if (tile == 34) return 10;
  if (tile == 35) return 11;
  return -1;
 }

 /**
  * A cell holding 32 or 33 always triggers with 4 or 3, whatever kind is passed in.
  */
 private static final void markCell(int col, int row, int kind) {
  short cur = getCellType(col, row);
  if (cur == 32) {
   stampTilePattern(4, col, row);
  } else if (cur == 33) {
   stampTilePattern(3, col, row);
  } else {
   stampTilePattern(kind, col, row);
  }
 }

 // Frees the unit, outbreak and burn animation bound to cell slot i before the slot is cleared.
 private static final void releaseCellEvents(int i) {
  int slot = findUnitSlot(i);
  if (slot != -1) releaseUnit(slot);
  for (int k = 0; k < outbreakCells.length; k++) {
   if (outbreakCells[k] == i) releaseOutbreak(k);
  }
  for (int k = 0; k < cellAnimationCells.length; k++) {
   if (cellAnimationCells[k] == i) {
    cellAnimationCells[k] = -1;
    cellFlags[i] &= ~0x40;
    requestedCellAnimationCount--;
    playingCellAnimationCount--;
   }
  }
 }

 /**
  * Categories 1 and 5 only rebuild the connections around the cell. Any other category clears
  * every matching entry, then reverses the block's stats.
  */
 private static final void demolishCell(int col, int row) {
  int category = getCellCategory(col, row);
  if (category == 1) {
   removeRoad(col, row);
  } else if (category == 5) {
   removeRoad(col, row);
  } else {
   int count = 0;
   for (int i = 0; i < cellCols.length; i++) {
    if (cellBuildings[i] != 0 && cellCols[i] == col && cellRows[i] == row) {
     releaseCellEvents(i);
     cellBuildings[i] = 0;
     placedBuildingCount--;
     byte flags = cellFlags[i];
     // The first matching entry with bit 2 set ends the removal here. The block stats below are
     // left unchanged in that case.
     if ((flags & 2) == 2) {
      removeResidents(flags);
      cellFlags[i] &= ~2;
      placeBlock(buildingIndexByTile[49], col, row);
      updateViewport();
      return;
     }
    }
   }
   byte blockType = getBuildingIndex(col, row);
   // A value of -1 means the cell holds no block, so nothing is reversed.
   if (blockType != -1) {
    applyItemCost(blockType, false);
    applyAttachedBonus(blockType, false);
    buildingCounts[blockType]--;
    short spriteIndex = getObjectIndex(col, row);
    // Entry 8 of the frame data is the amount to take back. Categories 1 and 2 multiply it by 20,
    // so an amount of 3 takes 60 off. Only safetyBonus, cultureBonus and healthBonus are clamped at zero.
    switch (buildingInfo[blockType][7]) {
     case 1:
      foodCapacity -= 1000;
      foodProduction -= buildingInfo[blockType][8] * 20;
      break;
     case 2:
      waterSupply -= buildingInfo[blockType][8] * 20;
      break;
     case 4:
      happinessBonus -= buildingInfo[blockType][8];
      break;
     case 5: {
      goodsCapacity -= 250;
      // The sprite index picks which counter drops and which of buildingByPattern entries 24, 23 or 22
      // supplies the amount.
      if (spriteIndex == 24) {
       tier3Count--;
       goodsProduction -= buildingInfo[buildingByPattern[24]][8] * 20;
      } else if (spriteIndex == 23) {
       tier2Count--;
       goodsProduction -= buildingInfo[buildingByPattern[23]][8] * 20;
      } else {
       tier1Count--;
       goodsProduction -= buildingInfo[buildingByPattern[22]][8] * 20;
      }
      break;
     }
     case 6:
      safetyBonus -= buildingInfo[blockType][8];
      if (safetyBonus < 0) safetyBonus = 0;
      break;
     case 7:
      cultureBonus -= buildingInfo[blockType][8];
      if (cultureBonus < 0) cultureBonus = 0;
      break;
     case 8: {
      barracksBuilt = false;
      soldiersAtHome = 0;
      soldiersOnDuty = 0;
      break;
     }
     case 9: {
      healthBonus -= buildingInfo[blockType][8];
      if (healthBonus < 0) healthBonus = 0;
      break;
     }
     case 10: {
      wallDefense -= buildingInfo[blockType][8];
      break;
     }
     default:
      break;
    }
    placeBlock(blockType, col, row);
   }
  }
 }

 /**
  * Bits 8 and 16 together take 30, bit 8 alone takes 15, and bit 16 alone takes 20; with neither
  * bit set nothing is taken. The score never goes below zero, so a score of 10 with both bits set
  * ends at 0.
  */
 private static final void removeResidents(int flags) {
  if ((flags & 8) == 8) {
   if ((flags & 16) == 16) {
    cityPopulation -= 30;
   } else {
    cityPopulation -= 15;
   }
  } else if ((flags & 16) == 16) {
   cityPopulation -= 20;
  }
  if (cityPopulation < 0) cityPopulation = 0;
 }

 private static final int roadPatternIndex(int code) {
  switch (code) {
   case 8: return 12;
   case 9: return 5;
   case 10: return 10;
   case 11: return 11;
   case 12: return 7;
   case 13: return 9;
   case 14: return 6;
   case 15: return 8;
   case 16: return 56;
   case 17: return 58;
   case 18: return 60;
   case 19: return 62;
   case 20: return 54;
   case 21: return 48;
   case 22: return 50;
   case 23: return 52;
   case 24: return 57;
   case 25: return 59;
   case 26: return 61;
   case 27: return 63;
   case 28: return 55;
   case 29: return 49;
   case 30: return 51;
   case 31: return 53;
   case 32: return 33;
   case 33: return 34;
   case 34: return 13;
   case 35: return 14;
   default: return -1;
  }
 }

 /**
  * The first image that throws ends loading. That field and all fields after it keep their
  * previous values.
  */
 private static final void loadImages() {
  try {
   backgroundImage = loadImage((short) 25100, (byte) -1, null);
   lockImage = loadImage((short) 25092, (byte) -1, null);
   blockedIcon = loadImage((short) 25099, (byte) -1, null);
   arrowUpImage = loadImage((short) 25103, (byte) -1, null);
   arrowDownImage = loadImage((short) 25106, (byte) -1, null);
   arrowLeft = loadImage((short) 25105, (byte) -1, null);
   arrowRight = loadImage((short) 25098, (byte) -1, null);
  } catch (Exception ex) {
  }
 }

 /**
  * Handles the first eventCount queued events; eventCount is not reset here. Events 0–3 move the
  * cursor up, down, left and right. Events 4 and 5 act according to cursorMode.
  */
 private static final void processEvents(long elapsed) {
  boolean moved = false;
  for (int i = 0; i < eventCount; i++) {
   switch (keyEventQueue[i]) {
    case 0: {
     if (cursorMode == 0) {
      // On the targetRow row, up always moves one row and down jumps by footprintH; the cellValue
      // bits are not used there.
      if (cursorRow == targetRow) {
       cursorRow--;
      } else {
       // In state 0 a step moves one or two rows. Bit 3 of -cellValue adds the extra step for up,
       // bit 2 for down, bit 1 for left and bit 0 for right. With cellValue -8, -cellValue is 8,
       // so up moves two rows and every other direction moves one.
       cursorRow -= ((-cellValue >> 3) & 1) + 1;
      }
     } else if (cursorMode == 3) {
      // In state 3 each direction moves only while its flag is set: canMoveUp for up, active for down,
      // canMoveLeft for left and busy for right.
      if (canMoveUp) cursorRow--;
     } else {
      cursorRow--;
     }
     moved = true;
     break;
    }
    case 1: {
     if (cursorMode == 0) {
      if (cursorRow == targetRow) {
       cursorRow += footprintH;
      } else {
       cursorRow += ((-cellValue >> 2) & 1) + 1;
      }
     } else if (cursorMode == 3) {
      if (canMoveDown) cursorRow++;
     } else {
      cursorRow++;
     }
     moved = true;
     break;
    }
    case 2: {
     if (cursorMode == 0) {
      // On the targetCol column the same rule applies sideways: left moves one column and right
      // jumps by footprintW.
      if (cursorCol == targetCol) {
       cursorCol--;
      } else {
       cursorCol -= ((-cellValue >> 1) & 1) + 1;
      }
     } else if (cursorMode == 3) {
      if (canMoveLeft) cursorCol--;
     } else {
      cursorCol--;
     }
     moved = true;
     break;
    }
    case 3: {
     if (cursorMode == 0) {
      if (cursorCol == targetCol) {
       cursorCol += footprintW;
      } else {
       cursorCol += (-cellValue & 1) + 1;
      }
     } else if (cursorMode == 3) {
      if (canMoveRight) cursorCol++;
     } else {
      cursorCol++;
     }
     moved = true;
     break;
    }
    case 4: {
     if (cursorMode == 1) {
      if (placementValid) {
       playSoundEffect("/s05");
       constructBuilding(selectedBuilding, cursorCol, cursorRow);
       requestRecenter();
       if (!canBuild) {
        selectDefaultMode();
       } else if (placedBuildingCount >= 512) {
        selectDefaultMode();
       }
       moved = true;
      }
      break;
     }
     if (cursorMode == 2) {
      if (placementValid) {
       beginAnchorMode();
       moved = true;
      }
      break;
     }
     // This branch leaves moved false, so animTime keeps accumulating.
     if (cursorMode == 3) {
      drawSelection(false, null);
      requestRecenter();
      clearAnchor();
      beginConnectMode();
      break;
     }
     {
      // This block is reached only in states other than 1, 2 and 3. While actionMenuBlocked is set, the
      // action menu is not updated.
      playSoundEffect("/s02");
      if (!actionMenuBlocked) {
       updateActionMenu();
      }
      break;
     }
    }
    case 5: {
     playSoundEffect("/s03");
     if (cursorMode == 0) {
      // In state 0 this event sets gameState to 10 without changing mode. The back buffer still
      // holds the city, so redrawMode 1 makes the first paintMap redraw the whole map.
      gameState = 10;
      redrawMode = 1;
      break;
     }
     if (cursorMode == 3) {
      clearAnchor();
      beginConnectMode();
      break;
     }
     selectDefaultMode();
     moved = true;
     break;
    }
    default:
     break;
   }
  }
  // Any move resets animTime to zero and updates the viewport. Otherwise the elapsed time is added
  // to animTime.
  if (moved) {
   animTime = 0L;
   updateViewport();
  } else {
   animTime += elapsed;
  }
 }

    private static final void updateViewport() {
        if (cursorRow < 0) {
            cursorRow = 0;
        }

        if (cursorCol < 0) {
            cursorCol = 0;
        }

        if (cursorMode == 0) {
            if (cursorCol >= mapCols) {
                cursorCol = mapCols - 1;
            }

            if (cursorRow >= mapRows) {
                cursorRow = mapRows - 1;
            }
        } else {
            // Outside mode 0 the clamp keeps the whole footprint on the map. With mapCols 10 and a
            // 2-wide footprint, cursorCol can be at most 8.
            if (cursorCol + footprintW - 1 >= mapCols) {
                cursorCol = mapCols - footprintW;
            }

            if (cursorRow + footprintH - 1 >= mapRows) {
                cursorRow = mapRows - footprintH;
            }
        }

        if (cursorMode == 2) {
            // Connect mode blocks an arrow only at the map edge; passability is shown through
            // placementValid instead.
            canMoveUp = getEdgeFlags(cursorCol, cursorRow - 1) == 0;
            canMoveDown = getEdgeFlags(cursorCol, cursorRow + 1) == 0;
            canMoveLeft = getEdgeFlags(cursorCol - 1, cursorRow) == 0;
            canMoveRight = getEdgeFlags(cursorCol + 1, cursorRow) == 0;
            placementValid = isPassable(cursorCol, cursorRow);
            hintId = 118;
        } else if (cursorMode == 3) {
            hintId = 119;
            if (anchorCol == -1) {
                anchorCol = cursorCol;
                anchorRow = cursorRow;
            }

            // While the cursor is on the anchor it may move any way. Once it has left along the
            // anchor's row only horizontal moves stay open, and any other offset allows only
            // vertical moves, so the selection stays a straight line from the anchor.
            if (anchorCol == cursorCol && anchorRow == cursorRow) {
                canMoveUp = isPassable(cursorCol, cursorRow - 1);
                canMoveDown = isPassable(cursorCol, cursorRow + 1);
                canMoveLeft = isPassable(cursorCol - 1, cursorRow);
                canMoveRight = isPassable(cursorCol + 1, cursorRow);
            } else if (anchorRow == cursorRow) {
                canMoveLeft = isPassable(cursorCol - 1, cursorRow);
                canMoveRight = isPassable(cursorCol + 1, cursorRow);
                canMoveUp = false;
                canMoveDown = false;
            } else {
                canMoveUp = isPassable(cursorCol, cursorRow - 1);
                canMoveDown = isPassable(cursorCol, cursorRow + 1);
                canMoveLeft = false;
                canMoveRight = false;
            }
        } else if (cursorMode == 0) {
            cellValue = getCellType(cursorCol, cursorRow);
        } else {
            placementValid = isPlacementValid();
            hintId = 119;
        }

        // Negative cell values point back to the top-left cell of a larger building
        if (cellValue < 0) {
            // A negative cell value marks a non-origin cell of a larger building; bit 1 of its
            // magnitude means the cell is one column right of the origin and bit 3 means one row
            // below. For example -10 (binary 1010) steps back one column and one row. cellValue is
            // refreshed only in mode 0 and by selectBuilding, so other modes reuse the last value.
            targetCol = cursorCol - (-cellValue >> 1 & 1);
            targetRow = cursorRow - (-cellValue >> 3 & 1);
        } else {
            targetCol = cursorCol;
            targetRow = cursorRow;
        }

        if (cursorMode == 0) {
            targetCellType = getCellType(targetCol, targetRow);
            if (targetCellType > 0) {
                if (isRoadTile(targetCellType)) {
                    setFootprint(0);
                    int category = classifyTile(targetCellType);
                    if (category == 2) {
                        hintId = 56;
                    } else if (category == 1) {
                        hintId = 54;
                    } else {
                        hintId = 0;
                    }
                } else {
                    byte building = buildingIndexByTile[targetCellType];
                    if (building != -1) {
                        setFootprint(buildingInfo[building][0]);
                        // Each building has its own even hint id, taken from column 6.
                        hintId = 0 + buildingInfo[building][6] * 2;
                    } else {
                        footprintW = 1;
                        footprintH = 1;
                        if (targetCellType == 49) {
                            hintId = 4;
                        } else if (targetCellType == 51) {
                            hintId = 6;
                        } else if (targetCellType == 53) {
                            hintId = 8;
                        } else {
                            hintId = 117;
                        }
                    }
                }
            } else {
                footprintW = 1;
                footprintH = 1;
                hintId = 117;
            }
        }

        cursorScreenX = targetCol * 24 + boardOriginX;
        cursorScreenY = targetRow * 24 + boardOriginY;

        int width = footprintW * 24;
        int height = footprintH * 24;
        int scrollX = 0;
        // Horizontal scrolling happens only when the map is wider than the 240-pixel screen. It
        // keeps a 24-pixel margin plus the footprint width on the right and 24 pixels on the left.
        // With a 1-wide footprint and cursorScreenX 200 the limit is 192, so scrollX is 8, trimmed
        // so the view never passes the map's right edge.
        if (mapPixelW > 240) {
            if (cursorScreenX > 240 - (24 + width)) {
                scrollX = cursorScreenX - (240 - (24 + width));
                // boardOriginX is zero or negative once scrolled, so this tests whether the right
                // edge of the view would pass mapPixelW.
                if (-boardOriginX + scrollX + 240 > mapPixelW) {
                    scrollX = boardOriginX - 240 + mapPixelW;
                }
            } else if (cursorScreenX < 24) {
                scrollX = cursorScreenX - 24;
                if (boardOriginX - scrollX > 0) {
                    scrollX = boardOriginX;
                }
            }
        }

        int scrollY = 0;
        // The visible board height is 296 minus the status bar and 2 pixels; the vertical rule
        // mirrors the horizontal one.
        if (mapPixelH > 296 - (barHeight + 2)) {
            if (cursorScreenY > 296 - (barHeight + 2) - (24 + height)) {
                scrollY = cursorScreenY - (296 - (barHeight + 2) - (24 + height));
                if (-boardOriginY + scrollY + (296 - (barHeight + 2)) > mapPixelH) {
                    scrollY = boardOriginY - (296 - (barHeight + 2)) + mapPixelH;
                }
            } else if (cursorScreenY < 24) {
                scrollY = cursorScreenY - 24;
                if (boardOriginY - scrollY > 0) {
                    scrollY = boardOriginY;
                }
            }
        }

        scrollBy(scrollX, scrollY);

        // Once scrolled, the cursor is moved into the new view. The extra 24 pixels account for
        // the board region starting 24 pixels below the top of the screen.
        cursorScreenX -= scrollX;
        cursorScreenY -= scrollY;
        cursorScreenY += 24;
    }

    private static final void selectBuilding(int index) {
        selectedBuilding = index;
        byte footprint = buildingInfo[selectedBuilding][0];
        setFootprint(footprint);
        // The footprint is never negative, so updateViewport leaves the target on the cursor
        // instead of stepping back to a building origin.
        cellValue = footprint;
        cursorMode = 1;
        placementValid = isPlacementValid();
        sideButtonImage = backButtonImage;
        updateViewport();
    }

    private static final void selectDefaultMode() {
        cursorMode = 0;
        sideButtonImage = mapButtonImage;
        canBuild = false;
        updateViewport();
    }

    private static final void beginConnectMode() {
        cursorMode = 2;
        setFootprint(0);
        updateViewport();
        sideButtonImage = backButtonImage;
    }

    private static final void beginAnchorMode() {
        cursorMode = 3;
        setFootprint(0);
        sideButtonImage = backButtonImage;
    }

    /**
     * -1 means no anchor; mode 3 takes the cursor as anchor on its next viewport update.
     */
    private static final void clearAnchor() {
        anchorCol = -1;
        anchorRow = -1;
    }

    // Bit 1 of the flags widens the footprint, bit 0 makes it taller
    private static final void setFootprint(int flags) {
        footprintW = (flags >> 1 & 1) + 1;
        footprintH = (flags & 1) + 1;
    }

    private static final boolean isPlacementValid() {
        int want;
        if (altTerrain) {
            want = 7;
        } else {
            want = 0;
        }

        // With altTerrain the footprint must lie on category 7, otherwise on category 0. Every
        // cell of the footprint is checked.
        if (getCellCategory(cursorCol, cursorRow) != want) {
            return false;
        }

        if (footprintW == 2) {
            if (getCellCategory(cursorCol + 1, cursorRow) != want) {
                return false;
            }

            if (footprintH == 2 && getCellCategory(cursorCol + 1, cursorRow + 1) != want) {
                return false;
            }
        }

        if (footprintH == 2 && getCellCategory(cursorCol, cursorRow + 1) != want) {
            return false;
        }

        return true;
    }

    private static final void updateActionMenu() {
        sideButtonImage = backButtonImage;
        hintId = -1;
        // Slot 0 holds the idle action, slot 1 the main action, slot 2 info and slot 3 back or
        // remove. A null slot shows no choice. actionMenuType tells handleAction what actions 1 and 3
        // do.
        actionIcons[0] = statisticsIcon;
        actionIcons[2] = gameMenuIcon;
        actionIcons[1] = null;
        actionIcons[3] = backIcon;
        switch (getCellCategory(targetCol, targetRow)) {
            case 0:
            case 7:
                actionIcons[1] = buildIcon;
                actionMenuType = 0;
                break;
            case 1:
            case 5:
                // banditPosition holds the column and row of one special cell. It never offers
                // removal, and its main action depends on banditSoldierTimer and soldiersAtHome.
                if (banditPosition[0] == targetCol && banditPosition[1] == targetRow) {
                    actionIcons[3] = null;
                    if (banditSoldierTimer > 0) {
                        actionMenuType = 4;
                        break;
                    }
                    if (soldiersAtHome > 0) {
                        actionIcons[1] = sendTroopsIcon;
                        actionMenuType = 8;
                        break;
                    }
                    actionMenuType = 4;
                    break;
                }
                actionIcons[1] = buildIcon;
                actionIcons[3] = removeIcon;
                actionMenuType = 1;
                break;
            case 2:
            case 4:
                actionMenuType = 4;
                break;
            case 6: {
                boolean found = false;
                for (int i = 0; i < cellBuildings.length; i++) {
                    // The first piece on the target cell with flag bit 0 or bit 2 decides the menu
                    // and ends the scan. Bit 5 on a bit-0 piece suppresses the coin action.
                    if (cellBuildings[i] != 0 && cellCols[i] == targetCol && cellRows[i] == targetRow) {
                        if ((cellFlags[i] & 1) != 0) {
                            found = true;
                            if ((cellFlags[i] & 0x20) != 32) {
                                if (soldiersAtHome > 0) {
                                    actionIcons[1] = sendTroopsIcon;
                                    actionMenuType = 7;
                                } else {
                                    actionIcons[1] = null;
                                    actionMenuType = 4;
                                }
                            } else {
                                actionIcons[1] = null;
                                actionMenuType = 4;
                            }
                            actionIcons[3] = null;
                            break;
                        }

                        if ((cellFlags[i] & 4) != 0) {
                            found = true;
                            actionIcons[3] = null;
                            break;
                        }
                    }
                }

                // Without such a piece the cell can be upgraded or removed.
                if (!found) {
                    actionIcons[1] = inspectIcon;
                    actionIcons[3] = removeIcon;
                    actionMenuType = 6;
                }
                break;
            }
            default:
                break;
        }

        requestRecenter();
        actionPending = true;
    }

    private static final void loadBuildingTable() {
        try {
            // Record layout: a count byte, then per building a tile id followed by 13 bytes for
            // columns 0 to 11 and 14. Tile ids must lie in 0..126 to index buildingIndexByTile.
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/sb"));
            byte count = stream.readByte();
            buildingInfo = new byte[count][15];
            // -1 marks tile types that are not buildings. Columns 12 and 13 are not read here;
            // column 12 is filled per level by loadLevel.
            buildingIndexByTile = new byte[127];
            for (int i = 0; i < 127; i++) {
                buildingIndexByTile[i] = -1;
            }

            for (int i = 0; i < count; i++) {
                byte tile = stream.readByte();
                buildingIndexByTile[tile] = (byte) i;
                buildingInfo[i][0] = stream.readByte();
                buildingInfo[i][1] = stream.readByte();
                buildingInfo[i][2] = stream.readByte();
                buildingInfo[i][3] = stream.readByte();
                buildingInfo[i][4] = stream.readByte();
                buildingInfo[i][5] = stream.readByte();
                buildingInfo[i][6] = stream.readByte();
                buildingInfo[i][7] = stream.readByte();
                buildingInfo[i][8] = stream.readByte();
                buildingInfo[i][9] = stream.readByte();
                buildingInfo[i][10] = stream.readByte();
                buildingInfo[i][11] = stream.readByte();
                buildingInfo[i][14] = stream.readByte();
            }

            stream.close();
        } catch (ClassNotFoundException | IOException e) {
        }
    }

    private static final void initLevelBuffers() {
        resetTimer();
        setViewport(0, 24, 240, 296 - (barHeight + 2), 0, 24);
        // Needs buildingInfo, so loadBuildingTable must have run first.
        buildingCounts = new byte[buildingInfo.length];
        // Each piece array has 512 slots, one per piece. A slot whose kind is 0 is free, which is
        // how updateActionMenu skips it.
        cellBuildings = new byte[512];
        cellFlags = new byte[512];
        cellHealth = new byte[512];
        cellCols = new byte[512];
        cellRows = new byte[512];
        levelIntroQueued = false;
        panelOpen = false;
        eventAnimationRunning = false;
        targetCol = 0;
        targetRow = 0;
        animTime = 0L;
    }

    private static final void releaseLevelBuffers() {
        cellBuildings = null;
        cellFlags = null;
        cellCols = null;
        cellRows = null;
        cellHealth = null;
        resetMapState();
        releaseEventData();
        releaseMapData();
    }

    private static final void loadLevel(int level) {
        if (colorVariant == 0) {
            tileColorRemap = null;
        } else {
            tileColorRemap = new short[1];
            if (colorVariant == 1) {
                tileColorRemap[0] = 0;
            } else if (colorVariant == 2) {
                tileColorRemap[0] = 1024;
            } else if (colorVariant == 3) {
                tileColorRemap[0] = 256;
            } else if (colorVariant == 4) {
                tileColorRemap[0] = 512;
            } else if (colorVariant == 5) {
                tileColorRemap[0] = 768;
            } else if (colorVariant == 6) {
                tileColorRemap[0] = 1536;
            } else if (colorVariant == 7) {
                tileColorRemap[0] = 1280;
            }
        }

        boardOriginX = 0;
        boardOriginY = 0;
        setProgress(70);
        loadLevel(level, 0);
        mapPixelW = mapCols * 24;
        mapPixelH = mapRows * 24;
        // A map narrower or shorter than the view is centred. For example 8 columns give 192
        // pixels and an origin offset of 24.
        if (mapPixelW < 240) {
            boardOriginX = (240 - mapPixelW) / 2;
        }

        if (mapPixelH < 296 - (barHeight + 2)) {
            boardOriginY = (296 - (barHeight + 2) - mapPixelH) / 2;
        }

        setProgress(75);
        loadTilePatterns("b");
        buildingByPattern = new byte[buildingTilePatterns.length];

        // The loop counter and column 12 are bytes, so indices stored there run only up to 127.
        for (byte i = 0; i < buildingTilePatterns.length; i++) {
            // The high 16 bits of each bonus entry, plus sharedTileStart, select a tile frame whose
            // first tile maps to a building. A building keeps the index of the last bonus entry
            // that maps to it, and buildingByPattern holds -1 for entries with no building.
            short building = (short) buildingIndexByTile[tileTypeByImage[tileEntries[(buildingTilePatterns[i][0] >>> 16 & 0xffff) + sharedTileStart][0]]];
            if (building != -1) {
                buildingInfo[building][12] = i;
            }

            buildingByPattern[i] = (byte) building;
        }

        setProgress(80);
        cellValue = getCellType(cursorCol, cursorRow);
        setFootprint(cellValue);
        anchorCol = -1;
        anchorRow = -1;
        cursorCol = mapCols / 2;
        cursorRow = mapRows / 2;
        updateViewport();
        sideButtonImage = mapButtonImage;
        levelFinished = false;
        finishOnClose = false;
        barracksBuilt = false;
        infoScreen = false;
        altTerrain = false;
        setProgress(85);
        placedBuildingCount = 0;
        roadCellCount = 0;
        happinessBonus = 0;
        monthlyUpkeep = 0;
        levelIntroEnabled = true;
        setFootprint(0);
        sideButtonBlinking = false;
        cursorMode = 0;
        clearAnchor();
        resetEventState();
        setProgress(90);
    }

    private static final void paintGame(Graphics graphics) {
        requestRecenter();
        applyDrag();
        addClip(0, 0, 240, 320);
        if (actionPending) {
            renderFrame(graphics);
            drawEventSprites(graphics);
            drawAnimatedTiles(graphics);
            if ((ambientEffectFlags & 2) >> 1 == 1) {
                drawWanderers(graphics);
            }

            if ((ambientEffectFlags & 1) == 1) {
                drawDrifters(graphics);
            }

            drawItems(graphics);
        } else if (panelOpen) {
            // Only the first frame of the detail view repaints the whole screen; later frames
            // redraw just the panel.
            if (fullRedraw != 0) {
                addClip(0, 0, 240, 320);
                fullRedraw = 0;
                renderFrame(graphics);
            }

            drawBuildPanel(graphics);
        } else if (messageBoxVisible) {
            renderFrame(graphics);
            drawEventSprites(graphics);
            drawAnimatedTiles(graphics);
            if ((ambientEffectFlags & 2) >> 1 == 1) {
                drawWanderers(graphics);
            }

            if ((ambientEffectFlags & 1) == 1) {
                drawDrifters(graphics);
            }

            drawMessageBox(graphics);
            drawLevelIcon(graphics);
        } else if (helpPagesOpen) {
            renderFrame(graphics);
            drawHelpPages(graphics);
        } else if (infoScreen) {
            renderFrame(graphics);
            drawScriptPage(graphics);
        } else if (statisticsOpen) {
            renderFrame(graphics);
            drawStatistics(graphics);
        } else {
            renderFrame(graphics);
            drawEventSprites(graphics);
            drawAnimatedTiles(graphics);
            if ((ambientEffectFlags & 2) >> 1 == 1) {
                drawWanderers(graphics);
            }

            if ((ambientEffectFlags & 1) == 1) {
                drawDrifters(graphics);
            }

            if ((ambientEffectFlags & 4) >> 2 == 1) {
                drawTransition(graphics);
            }

            paintCursor(graphics);
        }
    }

    private static final void paintCursor(final Graphics graphics) {
        final int shake = computeShake();
        final int pw = footprintW * 24;
        final int ph = footprintH * 24;
        if (cursorMode == 1) {
            if (placementValid) {
                paintHighlight(graphics, cursorScreenX, cursorScreenY);
                if (footprintW == 2) {
                    paintHighlight(graphics, cursorScreenX + 24, cursorScreenY);
                    if (footprintH == 2) {
                        paintHighlight(graphics, cursorScreenX + 24, cursorScreenY + 24);
                        paintHighlight(graphics, cursorScreenX, cursorScreenY + 24);
                    }
                } else if (footprintH == 2) {
                    paintHighlight(graphics, cursorScreenX, cursorScreenY + 24);
                }
            } else {
                paintBlockedIcon(graphics);
            }
        } else if (cursorMode == 3) {
            drawSelection(true, graphics);
            paintNeighborArrows(graphics, cursorScreenX, cursorScreenY, shake);
        } else if (cursorMode == 2) {
            if (placementValid) {
                paintHighlight(graphics, cursorScreenX, cursorScreenY);
            } else {
                paintBlockedIcon(graphics);
            }
        }

        // Four corner brackets, each clipped to a 12x12 quarter
        if (cursorMode != 3) {
            graphics.setClip(cursorScreenX + shake, cursorScreenY + shake, 12, 12);
            graphics.drawImage(backgroundImage, cursorScreenX + shake, cursorScreenY + shake, Graphics.TOP | Graphics.LEFT);
            int bx = cursorScreenX - 24 + pw;
            graphics.setClip(bx + 12 - shake, cursorScreenY + shake, 12, 12);
            graphics.drawImage(backgroundImage, bx - shake, cursorScreenY + shake, Graphics.TOP | Graphics.LEFT);
            int by = cursorScreenY - 24 + ph;
            graphics.setClip(bx + 12 - shake, by + 12 - shake, 12, 12);
            graphics.drawImage(backgroundImage, bx - shake, by - shake, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(cursorScreenX + shake, by + 12 - shake, 12, 12);
            graphics.drawImage(backgroundImage, cursorScreenX + shake, by - shake, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
        }

        // Marks the cursor area with an 8-pixel margin for repainting.
        addClip(cursorScreenX - 8, cursorScreenY - 8 - 24 - 2, pw + 16, ph + 16);
    }

    private static final void paintBlockedIcon(Graphics graphics) {
        // Drawn near the middle of the footprint, offset by footprint size.
        graphics.drawImage(blockedIcon, cursorScreenX + 12 * footprintW - 5, cursorScreenY + 12 * footprintH - 5, Graphics.TOP | Graphics.LEFT);
    }

    private static final void paintHighlight(final Graphics graphics, final int x, final int y) {
        int fx = x + 7;
        int fy = y + 7;
        graphics.drawImage(lockImage, fx, fy, Graphics.TOP | Graphics.LEFT);
    }

    private static final void paintNeighborArrows(final Graphics graphics, final int x, final int y, final int shake) {
        int fx = x + 12;
        int fy = y + 12;
        // A positive shake pulls every arrow toward the cell centre.
        if (canMoveUp) {
            graphics.drawImage(arrowUpImage, fx - 5, fy - 14 + shake, Graphics.TOP | Graphics.LEFT);
        }

        if (canMoveDown) {
            graphics.drawImage(arrowDownImage, fx - 5, fy + 7 - shake, Graphics.TOP | Graphics.LEFT);
        }

        if (canMoveRight) {
            graphics.drawImage(arrowRight, fx + 7 - shake, fy - 5, Graphics.TOP | Graphics.LEFT);
        }

        if (canMoveLeft) {
            graphics.drawImage(arrowLeft, fx - 14 + shake, fy - 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static final void update(long delta) {
        if (actionPending) {
            updateMenu(delta);
        } else if (panelOpen) {
            handlePanelInput(delta);
            updateScrollTimer(delta);
        } else if (messageBoxVisible) {
            updateMessageBox(delta);
        } else if (helpPagesOpen) {
            updateMenuInput(delta);
        } else if (infoScreen) {
            tickGame(delta);
            addElapsed(delta);
        } else if (statisticsOpen) {
            updateState(delta);
        } else {
            if (sideButtonBlinking) {
                sideButtonBlinkTotalTime += delta;
                sideButtonBlinkStepTime += delta;
                // The highlight flips about every 200 ms and stops after 2000 ms in total.
                // sideButtonBlinkTotalTime is not reset here.
                if (sideButtonBlinkStepTime > 200L) {
                    blinkPhase = !blinkPhase;
                    requestRecenter();
                    sideButtonBlinkStepTime = 0L;
                }

                if (sideButtonBlinkTotalTime > 2000L) {
                    sideButtonBlinking = false;
                }
            }

            eventAnimationRunning = updateFrame(delta, eventAnimationRunning);
            // While the view is still scrolling, the game clock, events and frame do not advance;
            // only a repaint is requested.
            if (!eventAnimationRunning) {
                advanceClock(delta);
                processEventTick(delta);
                processEvents(delta);
                advanceFrame();
            } else {
                actionMenuBlocked = true;
            }

            // Bit 1 of ambientEffectFlags drives wanderers, bit 0 drifters and bit 2 the transition.
            // paintGame tests the same bits, so updates and drawing stay in step.
            if ((ambientEffectFlags & 2) >> 1 == 1) {
                updateWanderers(delta);
            }

            if ((ambientEffectFlags & 1) == 1) {
                updateDrifters(delta);
            }

            if ((ambientEffectFlags & 4) >> 2 == 1) {
                updateTransition(delta);
            }

            updateAnimatedTiles(delta);
            tick(delta);
            applyDrag();
            // The start event is queued once, until levelIntroQueued is cleared by initLevelBuffers.
            if (levelIntroEnabled && campaignLevel != -1 && !levelIntroQueued) {
                queueEvent(2, 234 + campaignLevel, 0);
                levelIntroQueued = true;
            }
        }

        updateBlink(delta);
    }

    private static final void handleAction(int action) {
        if (action == -2) {
            sideButtonImage = mapButtonImage;
        } else {
            sideButtonImage = backButtonImage;
        }

        hintId = -1;
        if (action == -2) {
            updateViewport();
        } else if (action == 0) {
            statisticsOpen = true;
        } else if (action == 2) {
            runScriptStep(0);
            infoScreen = true;
        } else {
            // Actions 1 and 3 mean different things per actionMenuType. States without their own
            // case, such as 4, only open the menu on action 3.
            switch (actionMenuType) {
                case 0:
                    if (action == 1) {
                        openPanel(false);
                        break;
                    }
                    if (action == 3) {
                        openMenu();
                    }
                    break;
                case 1:
                    if (action == 1) {
                        openPanel(false);
                        break;
                    }
                    if (action == 3) {
                        demolishCell(targetCol, targetRow);
                        requestRecenter();
                        updateViewport();
                        sideButtonImage = mapButtonImage;
                    }
                    break;
                case 6:
                    if (action == 1) {
                        openPanel(true);
                        break;
                    }
                    if (action == 3) {
                        demolishCell(targetCol, targetRow);
                        requestRecenter();
                        updateViewport();
                        sideButtonImage = mapButtonImage;
                    }
                    break;
                case 7:
                    if (action == 1) {
                        sendSoldier(targetCol, targetRow);
                        requestRecenter();
                        sideButtonImage = mapButtonImage;
                        break;
                    }
                    if (action == 3) {
                        openMenu();
                    }
                    break;
                case 8:
                    if (action == 1) {
                        sendSoldierToBandits();
                        requestRecenter();
                        sideButtonImage = mapButtonImage;
                        break;
                    }
                    if (action == 3) {
                        openMenu();
                    }
                    break;
                default:
                    if (action == 3) {
                        openMenu();
                    }
                    break;
            }
        }

        addClip(0, 0, 240, 320);
        applyDrag();
    }

    private static final void openMenu() {
        actionPending = false;
        requestRecenter();
        initLevelSelect();
        hintId = -1;
        helpPagesOpen = true;
    }

    private static final void closeMenu() {
        // Only state 9 refreshes the cursor viewport on close.
        if (gameState == 9) {
            updateViewport();
        }

        requestRecenter();
        helpPagesOpen = false;
    }

    // Bits: 1 = column outside the map, 4 = row above, 8 = row below
    private static final int getEdgeFlags(int x, int y) {
        int flags = 0;
        if (x < 0) {
            flags++;
        } else if (x >= mapCols) {
            flags++;
        }

        if (y < 0) {
            flags += 4;
        } else if (y >= mapRows) {
            flags += 8;
        }

        return flags;
    }

    private static final short getCellType(int x, int y) {
        if (getEdgeFlags(x, y) == 0) {
            // Cells are stored column-major (index x * mapRows + y); the low 8 bits of a cell pick
            // a tile frame, and the first entry of that frame gives the tile type.
            return (short) tileTypeByImage[tileEntries[cellTypes[x * mapRows + y] & 0xff][0]];
        }

        // Off-map cells read as type 0, which getCellCategory reports as category 4. Footprint
        // checks therefore reject anything hanging over an edge without a separate bounds test.
        return 0;
    }

    private static final byte getBuildingIndex(int x, int y) {
        short type = getCellType(x, y);
        if (type != 0) {
            return buildingIndexByTile[type];
        }

        return -1;
    }

    private static final short getObjectIndex(int x, int y) {
        if (getEdgeFlags(x, y) == 0) {
            short type = getCellType(x, y);
            if (type > 0) {
                byte building = buildingIndexByTile[type];
                if (building != -1) {
                    // Column 12 holds the bonus-table index assigned in loadLevel.
                    return (short) buildingInfo[building][12];
                }
            }
        }

        return -1;
    }

    private static int getCellCategory(int x, int y) {
        short type = getCellType(x, y);
        if (type == 0) {
            return 4;
        }

        // Types 1 and 3 map to category 0, 2 to 7, 4 and 5 to 2, valid tile ids to 1, 32 and 33 to
        // 5, and anything else to 6.
        if (type != 1 && type != 3) {
            if (type == 2) {
                return 7;
            }

            if (type != 4 && type != 5) {
                if (isRoadTile(type)) {
                    return 1;
                }

                if (type != 32 && type != 33) {
                    return 6;
                }

                return 5;
            }

            return 2;
        }

        return 0;
    }

    private static boolean isPassable(int targetX, int targetY) {
        int side = getCellCategory(targetX, targetY);
        if (side == 2 || side == 0 || side == 1) {
            return true;
        }
        return false;
    }

    private static final boolean isRoadTile(int tileId) {
        return tileId >= 8 && tileId <= 35;
    }

    /**
     * Arrow bounce offset: animTime is folded into 0..499, giving -2, -3, -4, -3 over four
     * 100-unit steps, e.g. 350 gives -4.
     */
    private static final int computeShake() {
        // Math.abs keeps the folded value non-negative even if animTime has gone negative.
        animTime = Math.abs(animTime % 500L);
        if (animTime > 400L) {
            return -3;
        }
        if (animTime > 300L) {
            return -4;
        }
        if (animTime > 200L) {
            return -3;
        }
        return -2;
    }

    private static final void placeTile(int tileId, int col, int row) {
        setTile(col, row, tileId, true);
        // Cells are 24 px with a 24 px top offset; the 48x48 area covers the cell and its right
        // and lower neighbours, e.g. col 2, row 3 at origin 0 repaints from (48, 96).
        addClip(col * 24 + boardOriginX, row * 24 + 24 + boardOriginY, 48, 48);
        requestRecenter();
    }

    /**
     * One economy turn. Goods are produced before selling, so this turn's output can be sold at
     * once; upkeep is taken before income, and gold is not floored at zero here.
     */
    private static final void updateEconomy() {
        goodsStock += goodsProduction;
        gold -= monthlyUpkeep;
        if (cityPopulation * 1 > goodsStock) {
            goodsShortage = true;
        } else {
            goodsShortage = false;
        }
        // Each resident sells one good if stock allows; income is 10/16 per good, integer
        // division, e.g. 32 sold gives 20 gold, capped at 99999.
        int sold = Math.min(cityPopulation * 1, goodsStock);
        if (gold + 10 * sold / 16 < 99999) {
            gold += 10 * sold / 16;
        } else {
            gold = 99999;
        }
        goodsStock -= sold;
        // The overflow flag is set before clamping, so it reports that surplus was discarded this
        // turn.
        if (goodsStock > goodsCapacity) {
            goodsOverflow = true;
        } else {
            goodsOverflow = false;
        }
        goodsStock = Math.min(goodsStock, goodsCapacity);
        foodStock += foodProduction;
        // An empty store counts as a shortage even when population is zero.
        if (foodStock >= cityPopulation * 1 && foodStock != 0) {
            foodShortage = false;
        } else {
            foodShortage = true;
        }
        foodStock -= cityPopulation * 1;
        if (foodStock < 0) {
            foodStock = 0;
        }
        if (foodStock > foodCapacity) {
            foodOverflow = true;
            foodStock = foodCapacity;
        } else {
            foodOverflow = false;
        }
        // Happiness starts at happinessStartValue and loses 6 per pollution point from happinessDecayMonth up,
        // floored at 0; e.g. start 40, tier 10, pollution 13 gives 22.
        if (totalMonths < happinessDecayMonth) {
            happiness = happinessStartValue;
        } else {
            happiness = happinessStartValue - (totalMonths - happinessDecayMonth) * 6;
            if (happiness < 0) {
                happiness = 0;
            }
        }
        if (!foodShortage) {
            happiness += 20;
        }
        if (waterSupply >= 1 * cityPopulation && waterSupply > 0) {
            happiness += 20;
        }
        // happinessBonus is added after the cap-free bonuses, and only the upper bound of 100 is
        // enforced afterwards.
        happiness += happinessBonus;
        if (happiness > 100) {
            happiness = 100;
        }
        // Growth bands scale with citySizeLevel + 1; below 39, houses are vacated instead. The result
        // of changeOccupancy is ignored, so a band that cannot be fully served just stops early.
        if (happiness >= 80) {
            upgradeHouses(3 * (citySizeLevel + 1));
            changeOccupancy(2 * (citySizeLevel + 1), false);
        } else if (happiness >= 60) {
            upgradeHouses(1 * (citySizeLevel + 1));
            changeOccupancy(1 * (citySizeLevel + 1), false);
        } else if (happiness >= 50) {
            upgradeHouses(0 * (citySizeLevel + 1));
            changeOccupancy(1 * (citySizeLevel + 1), false);
        } else if (happiness >= 39) {
            changeOccupancy(1 * (citySizeLevel + 1), false);
        } else {
            changeOccupancy(-1 * (citySizeLevel + 1), false);
        }
        // The three values below use the same start, tier and 6-per-point falloff as happiness,
        // each floored at 0.
        if (totalMonths < goldTier) {
            bonusC = goldStartValue;
        } else {
            bonusC = goldStartValue - (totalMonths - goldTier) * 6;
            if (bonusC < 0) {
                bonusC = 0;
            }
        }
        if (totalMonths < hungerTier) {
            armyNorthCap = hungerStartValue;
        } else {
            armyNorthCap = hungerStartValue - (totalMonths - hungerTier) * 6;
            if (armyNorthCap < 0) {
                armyNorthCap = 0;
            }
        }
        if (totalMonths < healthDecayMonth) {
            healthBase = healthStartValue;
        } else {
            healthBase = healthStartValue - (totalMonths - healthDecayMonth) * 6;
            if (healthBase < 0) {
                healthBase = 0;
            }
        }
    }

    // Raises the level of up to count houses, starting the search at a random cell
    private static final void upgradeHouses(int count) {
        // Each pass upgrades at most one house; a pass that finds none changes nothing.
        for (int n = 0; n < count; n++) {
            // The scan starts one past a random cell and wraps at 512, stopping when it is back at
            // start, so the start cell itself is never examined.
            int start = Math.abs(random.nextInt()) % 512;
            int cell = start + 1;
            if (cell >= 512) {
                cell = 0;
            }
            while (cell != start) {
                byte item = cellBuildings[cell];
                if (item > 0) {
                    int tier = tileLevel(buildingInfo[item][12]);
                    // Only levels 1 and 2 are raised; level 0 and level 3 houses are left alone.
                    if (tier != -1 && tier < 3 && tier >= 1) {
                        tier++;
                        placeTile(randomTileForLevel(tier), cellCols[cell], cellRows[cell]);
                        // Net effect on flags: 0x10 ends up set, and 8 is set only when the house
                        // reaches level 3.
                        cellFlags[cell] &= ~8;
                        cellFlags[cell] &= ~0x10;
                        cellFlags[cell] |= 0x10;
                        if (tier == 3) {
                            cellFlags[cell] |= 8;
                            cityPopulation += 10;
                            cellBuildings[cell] = buildingIndexByTile[53];
                        } else {
                            cityPopulation += 5;
                            cellBuildings[cell] = buildingIndexByTile[51];
                        }
                        break;
                    }
                }
                if (++cell >= 512) {
                    cell = 0;
                }
            }
        }
    }

    /**
     * Tile ids here must stay in step with tileLevel, or upgraded houses would no longer be
     * recognised. Any tier other than 1 to 3 yields the level 0 tile.
     */
    private static final int randomTileForLevel(int tier) {
        if (tier == 3) {
            switch (Math.abs(random.nextInt()) % 4) {
                case 0:
                    return 26;
                case 1:
                    return 43;
                case 2:
                    return 46;
                default:
                    return 47;
            }
        }
        if (tier == 2) {
            if (Math.abs(random.nextInt()) % 2 == 0) {
                return 44;
            }
            return 29;
        }
        if (tier == 1) {
            if (Math.abs(random.nextInt()) % 2 == 0) {
                return 45;
            }
            return 25;
        }
        return 21;
    }

    // House level of a tile id, or -1 if the tile is not a house
    private static final int tileLevel(int tileId) {
        switch (tileId) {
            case 21:
                return 0;
            case 25:
            case 45:
                return 1;
            case 26:
            case 43:
            case 46:
            case 47:
                return 3;
            case 29:
            case 44:
                return 2;
            default:
                return -1;
        }
    }

    // Occupies (amount > 0) or vacates (amount < 0) houses; with dryRun only checks whether that is possible
    private static final boolean changeOccupancy(int amount, boolean dryRun) {
        // Cells are scanned from index 0, so the lowest-numbered eligible house is always chosen
        // first. Each step either succeeds or returns false; steps already applied are not undone.
        // An amount of 0 returns true.
        if (amount > 0) {
            for (int n = 0; n < amount; n++) {
                boolean found = false;
                int cell = 0;
                while (cell < 512) {
                    // A cell qualifies when its tile is a house of any level and bit 2 is not yet
                    // set.
                    if (tileLevel(buildingInfo[cellBuildings[cell]][12]) == -1 || (cellFlags[cell] & 2) == 2) {
                        cell++;
                        continue;
                    }
                    if (!dryRun) {
                        cellFlags[cell] |= 2;
                        cellFlags[cell] &= ~0x10;
                        cellFlags[cell] |= 8;
                        cellBuildings[cell] = buildingIndexByTile[49];
                        // Occupying adds 15 residents and resets the tile to a level 1 house.
                        cityPopulation += 15;
                        placeTile(randomTileForLevel(1), cellCols[cell], cellRows[cell]);
                    }
                    found = true;
                    break;
                }
                if (!found) {
                    return false;
                }
            }
        } else if (amount < 0) {
            for (int n = 0; n < -amount; n++) {
                boolean missing = true;
                int cell = 0;
                while (cell < 512) {
                    byte flags = cellFlags[cell];
                    if ((flags & 2) != 2) {
                        cell++;
                        continue;
                    }
                    if (!dryRun) {
                        // releaseOccupant gets the flags as they were before bits 2, 8 and 0x10
                        // are cleared below.
                        removeResidents(flags);
                        cellFlags[cell] &= ~2;
                        cellFlags[cell] &= ~8;
                        cellFlags[cell] &= ~0x10;
                        placeTile(randomTileForLevel(0), cellCols[cell], cellRows[cell]);
                    }
                    missing = false;
                    break;
                }
                if (missing) {
                    return false;
                }
            }
        }
        return true;
    }

    private static final void loadBuildPanel() {
        try {
            categoryImages = new Image[6];
            // A failed load leaves the remaining entries of the array null; the exception is
            // swallowed.
            categoryImages[0] = loadImage((short) 25088, (byte) -1, null);
            categoryImages[1] = loadImage((short) 25094, (byte) -1, null);
            categoryImages[2] = loadImage((short) 25090, (byte) -1, null);
            categoryImages[3] = loadImage((short) 25095, (byte) -1, null);
            categoryImages[4] = loadImage((short) 25093, (byte) -1, null);
            categoryImages[5] = loadImage((short) 25089, (byte) -1, null);
        } catch (Exception ex) {
        }
        layoutBuildPanelTextBox();
        try {
            short[] ids = new short[29];
            short[][] regions = new short[29][4];
            itemImages = new Image[29];
            for (short i = 0; i < itemImages.length; i++) {
                ids[i] = i;
                regions[i][0] = i;
                regions[i][1] = 0;
                regions[i][2] = 255;
                regions[i][3] = 255;
            }
            itemImages = loadImages((byte) 97, itemImages, ids, regions, (byte) -1, null);
        } catch (Exception ex) {
        }
        // Runs after buildingInfo is read by selectNextItem, so it must come after the images and
        // layout are ready.
        resetCategory();
    }

    private static final void resetCategory() {
        category = 1;
        panelBuildingIndex = 0;
        selectNextItem(1);
    }

    private static final void layoutBuildPanelTextBox() {
        int panelX = 36;
        int panelY = 91;
        // Text box of the description area: 114x44 at panel origin (36, 91), e.g. x = 86, y = 196.
        startX = panelX + 50;
        textBoxY = panelY + 108 - 3;
        width = 114;
        height = 44;
    }

    // Moves to the next buildable item of the current category in the given direction
    private static final void selectNextItem(int step) {
        // A step of 0 skips the search and just re-evaluates the current item, which openPanel
        // relies on.
        int next = panelBuildingIndex + step;
        while (next != panelBuildingIndex) {
            boolean advance;
            // After wrapping, advance is false so the wrapped index is tested before moving on.
            if (next >= buildingInfo.length) {
                next = 0;
                advance = false;
            } else if (next < 0) {
                next = buildingInfo.length - 1;
                advance = false;
            } else {
                advance = true;
            }
            // Entries whose field 11 is 99 are never offered. If nothing else matches, panelBuildingIndex
            // stays where it was, even if it belongs to another category.
            if (buildingInfo[next][3] == category && buildingInfo[next][11] != 99) {
                panelBuildingIndex = next;
                break;
            }
            if (advance) {
                next += step;
            }
        }
        canBuild = true;
        byte limit = buildingInfo[panelBuildingIndex][9];
        // State 80 means the level requirement in field 11 is not met, unless unlockAllCheat is set.
        if (peakCitySizeLevel < buildingInfo[panelBuildingIndex][11] && !unlockAllCheat) {
            displayedTextId = 80;
            canBuild = false;
            hintId = -1;
        } else if (buildingCounts[panelBuildingIndex] >= limit && limit != -1 || placedBuildingCount >= 512) {
            displayedTextId = 81;
            canBuild = false;
            hintId = -1;
        } else {
            // Otherwise the text id is derived from field 6, e.g. field 6 = 4 gives text 9.
            displayedTextId = 1 + buildingInfo[panelBuildingIndex][6] * 2;
            hintId = 99;
        }
        setState(displayedTextId);
    }

    private static final void showCellInfo() {
        if (targetCellType < 0) {}
        byte item = buildingIndexByTile[targetCellType];
        // Category -1 is shown as category 0.
        category = buildingInfo[item][3];
        if (category == -1) {
            category = 0;
        }
        panelBuildingIndex = item;
        if (inspectMode) {
            if (buildingInfo[panelBuildingIndex][12] == 17) {
                // Upgrades used so far include soldiersAtHome, soldiersOnDuty and every entry of
                // soldiersMarching; another is offered only while the sum is below soldierLimit.
                int total = soldiersAtHome + soldiersOnDuty;
                for (int i = 0; i < soldiersMarching.length; i++) {
                    total += soldiersMarching[i];
                }
                if (total < soldierLimit) {
                    soldierTrainingAvailable = true;
                    hintId = 120;
                    displayedTextId = 82;
                } else {
                    soldierTrainingAvailable = false;
                    hintId = -1;
                    displayedTextId = 83;
                }
            } else {
                displayedTextId = 1 + buildingInfo[panelBuildingIndex][6] * 2;
                soldierTrainingAvailable = false;
            }
        } else {
            displayedTextId = 1 + buildingInfo[panelBuildingIndex][6] * 2;
            hintId = -1;
        }
        setState(displayedTextId);
    }

    private static final void openPanel(boolean inspect) {
        inspectMode = inspect;
        hintId = -1;
        layoutBuildPanelTextBox();
        if (inspectMode) {
            showCellInfo();
        } else {
            selectNextItem(0);
        }
        sideButtonImage = backButtonImage;
        panelOpen = true;
    }

    // Roads are laid as a line: the chosen item is kept and the cursor waits for the anchor.
    private static final void openSubMenu() {
        selectedBuilding = panelBuildingIndex;
        beginConnectMode();
    }

    // Only the top bar changes with the gold spent; the board below is redrawn by the callers.
    private static final void refreshHud() {
        addClip(0, 0, 240, 24);
    }

    private static final void handlePanelInput(long elapsed) {
        // Every queued event is handled in one call; animTime advances once afterwards, whatever
        // the event count.
        for (int i = 0; i < eventCount; i++) {
            if (inspectMode) {
                switch (keyEventQueue[i]) {
                    case 4:
                        playSoundEffect("/s02");
                        if (soldierTrainingAvailable) {
                            gold -= 500;
                            soldiersAtHome++;
                            showCellInfo();
                        }
                        break;
                    case 5:
                        playSoundEffect("/s03");
                        panelOpen = false;
                        selectDefaultMode();
                        sideButtonImage = mapButtonImage;
                        showCellInfo();
                        // Resets the build panel to category 1 so the next build opening does not
                        // inherit the inspected item.
                        resetCategory();
                        repaintWithDelay();
                        requestRecenter();
                        refreshHud();
                        addClip(0, 0, 240, 320);
                        repaintWithDelay();
                        break;
                    default:
                        break;
                }
            } else {
                switch (keyEventQueue[i]) {
                    case 0:
                        // Categories cycle through 0 to 5 in both directions; panelBuildingIndex is reset
                        // to 0 so the search starts from the first definition.
                        category++;
                        if (category >= 6) {
                            category = 0;
                        }
                        panelBuildingIndex = 0;
                        selectNextItem(1);
                        playSoundEffect("/s04");
                        break;
                    case 1:
                        category--;
                        if (category < 0) {
                            category = 5;
                        }
                        panelBuildingIndex = 0;
                        selectNextItem(1);
                        playSoundEffect("/s04");
                        break;
                    case 2:
                        playSoundEffect("/s04");
                        selectNextItem(-1);
                        break;
                    case 3:
                        playSoundEffect("/s04");
                        selectNextItem(1);
                        break;
                    case 4:
                        if (canBuild) {
                            playSoundEffect("/s02");
                            panelOpen = false;
                            altTerrain = false;
                            sideButtonImage = mapButtonImage;
                            hintId = -1;
                            byte kind = buildingInfo[panelBuildingIndex][12];
                            if (kind == 10) {
                                openSubMenu();
                                subMenuType = 0;
                            } else if (kind == 60) {
                                openSubMenu();
                                subMenuType = 1;
                            } else if (kind == 61) {
                                openSubMenu();
                                subMenuType = 2;
                            } else {
                                // Kind 18 sets altTerrain before placement begins; all other kinds
                                // leave it false.
                                if (kind == 18) {
                                    altTerrain = true;
                                }
                                selectBuilding(panelBuildingIndex);
                            }
                        }
                        requestRecenter();
                        refreshHud();
                        addClip(0, 0, 240, 320);
                        repaintWithDelay();
                        break;
                    case 5:
                        playSoundEffect("/s03");
                        panelOpen = false;
                        selectDefaultMode();
                        sideButtonImage = mapButtonImage;
                        hintId = -1;
                        requestRecenter();
                        refreshHud();
                        addClip(0, 0, 240, 320);
                        repaintWithDelay();
                        break;
                    default:
                        break;
                }
            }
        }
        animTime += elapsed;
    }

    /**
     * States 80 and 81 mean the item is locked: a blank 48x48 box with the lock image centred on
     * it is drawn instead of the icon.
     */
    private static final void drawItemIcon(Graphics g, int x, int y) {
        int iconX = 110 + x;
        int iconY = 4 + categoryImages[category].getHeight() / 2 + 11 + y;
        if (displayedTextId != 80 && displayedTextId != 81) {
            byte icon = buildingInfo[panelBuildingIndex][14];
            if (icon != -1) {
                g.drawImage(itemImages[icon], iconX, iconY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(16769408);
            g.fillRect(110 + x, 4 + categoryImages[category].getHeight() / 2 + 11 + y, 48, 48);
        }
        if (displayedTextId == 80 || displayedTextId == 81) {
            g.drawImage(lockImage, iconX + 24 - lockImage.getWidth() / 2, iconY + 24 - lockImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static final void drawBuildPanel(Graphics g) {
        int panelX = 36;
        int panelY = 81;
        // The darker lower band starts above the cost image, 8 px plus its height from the bottom.
        drawSplitBackground(g, panelX, panelY, 168, 157, 9480353, 157 - costImage.getHeight() - 6 - 2, 6186617);
        drawLabelPanel(g, panelX + categoryImages[category].getWidth() + 3, panelY + 10, 133, itemHeight, 74 + category, 1);
        drawLabelPanel(g, panelX + categoryImages[category].getWidth() + 3, panelY + 10 + itemHeight + 1, 77, itemHeight, 0 + buildingInfo[panelBuildingIndex][6] * 2, 1);
        drawImageOutline(g, categoryImages[category], panelX + 3, panelY + 10, 6186617, 16777215);
        drawBeveledBox(g, panelX + 3, panelY + 48, 81, 72);
        // Costs are hidden only for the level lock (80), not for the count lock (81). Field 4 is
        // shown times 10, field 5 as is.
        if (displayedTextId != 80) {
            drawIntText(g, buildingInfo[panelBuildingIndex][4] * 10, panelX + 81 - 10, panelY + 48, Graphics.TOP | Graphics.RIGHT);
        }
        g.setClip(0, 0, 240, 320);
        drawBeveledBox(g, panelX + 3, panelY + 48 + itemHeight + 3, 81, 73);
        if (displayedTextId != 80) {
            drawIntText(g, buildingInfo[panelBuildingIndex][5], panelX + 81 - 10, panelY + 48 + itemHeight + 3, Graphics.TOP | Graphics.RIGHT);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(costImage, panelX + 3, panelY + 157 - costImage.getHeight() - 3 - 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(16774591);
        g.fillRect(panelX + 50, panelY + 108, 114, 44);
        drawStatusBar(g);
        drawFramedBox(g, panelX + 106, panelY + categoryImages[category].getHeight() / 2 + 11, 56, 56);
        drawItemIcon(g, panelX, panelY);
        drawFrame(g, panelX, panelY, 168, 157);
        // Arrows are hidden in inspect mode; computeShake moves each pair in opposite directions,
        // so they pulse outward.
        if (!inspectMode) {
            int shake = computeShake();
            g.drawImage(arrowUpImage, panelX + 14, panelY + 6 + shake, Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowDownImage, panelX + 14, panelY + 38 - shake, Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowLeft, panelX + 103 + shake, panelY + 50, Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowRight, panelX + 156 - shake, panelY + 50, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static final void loadPanelImages() {
        try {
            frameCornersImage = loadImage((short) 25096, (byte) -1, null);
            hudIconB = loadImage((short) 25091, (byte) -1, null);
            framedBoxCornersImage = loadImage((short) 25101, (byte) -1, null);
        } catch (Exception ex) {
        }
    }

    /**
     * Changing text restarts scrolling and recomputes how many lines fit, e.g. a 12 px font gives
     * 44 / 15 = 2 visible lines.
     */
    private static final void setState(int newState) {
        displayedTextId = newState;
        autoScrollLine = 0;
        totalLines = getTextLineCount(newState, width);
        scrollTimer = 0L;
        visibleLines = height / (getLineHeight() + 3);
    }

    /**
     * frameCornersImage holds all four corners; each is cut out with a clip, the top-left being 6x7, and
     * the edges between them are filled with the border colour and a 2 px black shadow on the
     * right and bottom.
     */
    private static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, 6, 7);
        g.drawImage(frameCornersImage, x, y, Graphics.TOP | Graphics.LEFT);
        int cornerWidth = frameCornersImage.getWidth() - 6;
        int cornerHeight = frameCornersImage.getHeight() - 7;
        int rightX = x + width - cornerWidth;
        int bottomY = y + height - cornerHeight;
        g.setClip(rightX, y, cornerWidth, 8);
        g.drawImage(frameCornersImage, rightX - 6, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, bottomY, 6, cornerHeight);
        g.drawImage(frameCornersImage, x, bottomY - 7, Graphics.TOP | Graphics.LEFT);
        g.setClip(rightX, bottomY, cornerWidth, cornerHeight);
        g.drawImage(frameCornersImage, rightX - 6, bottomY - 7, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full 240x320 screen so later drawing is not confined to the
        // last corner.
        g.setClip(0, 0, 240, 320);
        g.setColor(6186617);
        g.fillRect(x + 6, y, width - frameCornersImage.getWidth(), 3);
        g.fillRect(x, y + 7, 3, height - frameCornersImage.getHeight());
        g.fillRect((x + width) - 2 - 3, y + 7, 3, height - frameCornersImage.getHeight());
        g.fillRect(x + 6, (y + height) - 2 - 3, width - frameCornersImage.getWidth(), 3);
        g.setColor(0);
        g.fillRect((x + width) - 2, y + 7, 2, height - frameCornersImage.getHeight());
        g.fillRect(x + 6, (y + height) - 2, width - frameCornersImage.getWidth(), 2);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Both bands are inset by 3 px to leave room for the frame; splitY is measured from y.
     */
    private static final void drawSplitBackground(Graphics g, int x, int y, int width, int height, int topColor, int splitY, int bottomColor) {
        g.setColor(topColor);
        g.fillRect(x + 3, y + 3, width - 6, splitY - 3);
        g.setColor(bottomColor);
        g.fillRect(x + 3, y + splitY, width - 6, (height - splitY) - 3);
    }

    private static final void drawStatusBar(Graphics g) {
        drawWrappedText(g, displayedTextId, startX + 3, textBoxY + 1, width, height, autoScrollLine, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The box is always itemHeight tall; the height argument is passed to drawText as its second
     * argument, not used as a size.
     */
    private static final void drawBeveledBox(Graphics g, int x, int y, int width, int height) {
        int beveledY = y;
        int fillHeight = itemHeight - 4;
        g.setColor(14131543);
        g.fillRect(x, beveledY, width, 2);
        beveledY += 2;
        g.setColor(16769408);
        g.fillRect(x, beveledY, width, fillHeight);
        beveledY += fillHeight;
        g.setColor(14131543);
        g.fillRect(x, beveledY, width, 2);
        beveledY += 2;
        g.setColor(0);
        g.fillRect(x, beveledY, width, 2);
        drawText(g, height, x + 5, y + 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * A white line of the given thickness is drawn just outside the rectangle, a dark one just
     * inside.
     */
    private static final void drawOutlinedRect(Graphics g, int x, int y, int width, int height, int thickness) {
        g.setColor(16777215);
        g.fillRect(x, y - thickness, width, thickness);
        g.fillRect(x - thickness, y, thickness, height);
        g.fillRect(x + width, y, thickness, height);
        g.fillRect(x, y + height, width, thickness);
        g.setColor(6186617);
        g.fillRect(x, y, width, thickness);
        g.fillRect(x, y, thickness, height);
        g.fillRect((x + width) - thickness, y, thickness, height);
        g.fillRect(x, (y + height) - thickness, width, thickness);
    }

    private static final void drawLabelPanel(Graphics g, int x, int y, int width, int height, int labelIndex, int borderSize) {
        drawOutlinedRect(g, x, y, width, height, borderSize);
        g.setColor(16774591);
        g.fillRect(x + borderSize, y + borderSize, width - (borderSize * 2), height - (borderSize * 2));
        // Language 10 draws labels 2 px lower.
        if (gameState == 10) {
            drawWrappedText(g, labelIndex, x + 5, (y + 1) + 2, width, height, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawWrappedText(g, labelIndex, x + 5, y + 1, width, height, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

   // Draws a rounded frame: corner sprites plus white and grey border lines
   private static final void drawFramedBox(Graphics g, int x, int y, int boxWidth, int boxHeight) {
      // framedBoxCornersImage holds four 4x4 corners in an 8x8 sheet, and each 4x4 clip shows one quadrant.
      // With x 12 and boxWidth 216, right is 220, so the clip at 224 shows the sheet's right half
      // in the box's last four columns.
      g.setClip(x, y, 4, 4);
      g.drawImage(framedBoxCornersImage, x, y, Graphics.TOP | Graphics.LEFT);
      int right = x - 8 + boxWidth;
      g.setClip(right + 4, y, 4, 4);
      g.drawImage(framedBoxCornersImage, right, y, Graphics.TOP | Graphics.LEFT);
      int bottom = y - 8 + boxHeight;
      g.setClip(right + 4, bottom + 4, 4, 4);
      g.drawImage(framedBoxCornersImage, right, bottom, Graphics.TOP | Graphics.LEFT);
      g.setClip(x, bottom + 4, 4, 4);
      g.drawImage(framedBoxCornersImage, x, bottom, Graphics.TOP | Graphics.LEFT);
      // The clip must be widened again before the border fills, or they would be cut to the last
      // corner. This sets the full 240x320 screen, not any earlier clip.
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      // Each edge is three rings deep (white, two grey, white) and spans boxWidth - 8 between the
      // corners. Boxes smaller than 8x8 give negative lengths.
      g.fillRect(x + 4, y, boxWidth - 8, 1);
      g.fillRect(x + 4, y + boxHeight - 1, boxWidth - 8, 1);
      g.fillRect(x, y + 4, 1, boxHeight - 8);
      g.fillRect(x + boxWidth - 1, y + 4, 1, boxHeight - 8);
      g.setColor(6186617);
      g.fillRect(x + 4, y + 1, boxWidth - 8, 2);
      g.fillRect(x + 4, y + boxHeight - 1 - 2, boxWidth - 8, 2);
      g.fillRect(x + 1, y + 4, 2, boxHeight - 8);
      g.fillRect(x + boxWidth - 1 - 2, y + 4, 2, boxHeight - 8);
      g.setColor(16777215);
      g.fillRect(x + 4, y + 1 + 2, boxWidth - 8, 1);
      g.fillRect(x + 4, y + boxHeight - 1 - 2 - 1, boxWidth - 8, 1);
      g.fillRect(x + 1 + 2, y + 4, 1, boxHeight - 8);
      g.fillRect(x + boxWidth - 1 - 2 - 1, y + 4, 1, boxHeight - 8);
   }

   private static final void drawImageOutline(Graphics g, Image img, int x, int y, int topColor,
         int bottomColor) {

      // The image is drawn inset by one pixel inside a one-pixel box. bottomColor adds lines just
      // above and below that box.
      int i = x + img.getWidth() + 1;
      int j = y + img.getHeight() + 1;
      g.setColor(topColor);
      g.drawLine(x, y, i, y);
      g.drawLine(x, j, i, j);
      g.drawLine(x, y, x, j);
      g.drawLine(i, y, i, j);

      g.setColor(bottomColor);
      g.drawLine(x, y - 1, i, y - 1);
      g.drawLine(x, j + 1, i, j + 1);

      g.drawImage(img, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
   }

   // Advances the text by one page every three seconds, wrapping at the end
   private static final void updateScrollTimer(long delta) {
      scrollTimer += delta;
      if (scrollTimer > 3000L) {
         autoScrollLine += visibleLines;
         if (autoScrollLine >= totalLines) {
            autoScrollLine = 0;
         }
         // Keeping the remainder stops the page period drifting: 2900 plus 250 advances one page
         // and leaves 150. A delta over 6000 still advances only one page.
         scrollTimer %= 3000L;
      }
   }

   private static final void loadMenuImages() {
      initTextIds();
      try {
         // Only one of victoryImage and defeatImage is loaded, chosen by levelWon. drawLevelResults picks by
         // the same flag, so the flag must not change in between.
         if (levelWon) {
            victoryImage = Image.createImage("/VI");
         } else {
            defeatImage = Image.createImage("/DF");
         }
         imageC = Image.createImage("/L09");
         // resultsPage returns to page 0 only when every image loads; exceptions are swallowed.
         resultsPage = 0;
      } catch (Exception e) {
      }
   }

   private static final void unloadMenuImages() {
      // imageC is kept.
      victoryImage = null;
      defeatImage = null;
   }

   private static final void initTextIds() {
      victoryHeadingText = 201;
      defeatHeadingText = 202;
      scoreLabelText = 204;
      happinessLabel = 205;
      safetyLabelText = 207;
      healthLabelText = 206;
      cultureLabelText = 208;
      victoryMessageText = 209;
      defeatMessageText = 210;
      resultsRightSoftText = 113;
      resultsLeftSoftText = 114;
      nextSoftText = 211;
      okSoftText = 291;
   }

   private static final void drawLevelResults(Graphics g2) {
      g2.setColor(16746030);
      g2.fillRect(0, 0, 240, 320);

      g2.setColor(16768360);
      // Top and bottom bars are barHeight + 2 high: one text line plus two pixels.
      g2.fillRect(0, 0, 240, barHeight + 2);
      g2.drawLine(0, barHeight + 2 + 2, 240, barHeight + 2 + 2);
      g2.fillRect(0, 320 - (barHeight + 2), 240, barHeight + 2);

      g2.setColor(16767544);
      g2.fillRect(0, barHeight + 2, 240, 2);
      g2.setColor(9119499);
      g2.fillRect(0, 320 - (barHeight + 2) - 2, 240, 3);

      g2.setColor(16762168);
      g2.fillRect(0, barHeight + 2 + 3, 240, 6);
      g2.drawLine(0, barHeight + 2 + 6 + 4, 240, barHeight + 2 + 6 + 4);

      g2.setColor(16752440);
      g2.fillRect(0, barHeight + 2 + 6 + 5, 240, 5);
      g2.drawLine(0, barHeight + 2 + 6 + 3, 240, barHeight + 2 + 6 + 3);
      g2.drawLine(0, barHeight + 2 + 6 + 5 + 6, 240, barHeight + 2 + 6 + 5 + 6);
      g2.fillRect(0, 320 - (barHeight + 2) - 6 - 5 - 4, 240, 13);
      g2.drawLine(0, 320 - (barHeight + 2) - 6 - 5 - 6, 240, 320 - (barHeight + 2) - 6 - 5 - 6);

      // resultsPage 0 shows the mode picture and heading; any other value shows the stats page.
      if (resultsPage == 0) {
         if (levelWon) {
            g2.drawImage(victoryImage, (240 - victoryImage.getWidth()) / 2,
                  (320 - victoryImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         } else {
            g2.drawImage(defeatImage, (240 - defeatImage.getWidth()) / 2,
                  (320 - defeatImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         }

         if (levelWon) {
            drawFrame(g2, (240 - victoryImage.getWidth()) / 2 - 3 + 1,
                  (320 - victoryImage.getHeight()) / 2 - 3 + 1, victoryImage.getWidth() + 6,
                  victoryImage.getHeight() + 6);
         } else {
            drawFrame(g2, (240 - defeatImage.getWidth()) / 2 - 3 + 1,
                  (320 - defeatImage.getHeight()) / 2 - 3 + 1, defeatImage.getWidth() + 6,
                  defeatImage.getHeight() + 6);
         }

         if (levelWon) {
            drawText(g2, victoryHeadingText, 120, 2, Graphics.TOP | Graphics.HCENTER);
         } else {
            drawText(g2, defeatHeadingText, 120, 2, Graphics.TOP | Graphics.HCENTER);
         }

         if (campaignLevel != -1) {
            drawText(g2, nextSoftText, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
         } else {
            drawText(g2, 291, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
         }
      } else {
         g2.setColor(16752440);
         g2.fillRect(0, 101, 240, 9);
         g2.drawLine(0, 99, 240, 99);
         g2.drawLine(0, 111, 240, 111);
         g2.fillRect(0, 225, 240, 20);
         g2.drawLine(0, 223, 240, 223);
         g2.drawLine(0, 246, 240, 246);

         if (campaignLevel != -1) {
            drawText(g2, levelLabelText, 115, 2, Graphics.TOP | Graphics.HCENTER);
            drawIntText(g2, campaignLevel + 1, 140, 2, Graphics.TOP | Graphics.HCENTER);
            drawText(g2, levelNameText, 120, 2 + itemHeight, Graphics.TOP | Graphics.HCENTER);
         }

         drawText(g2, scoreLabelText, 15, 103, Graphics.VCENTER | Graphics.LEFT); // Score
         drawIntText(g2, currentScore, 225, 103, Graphics.VCENTER | Graphics.RIGHT);

         if (cultureScoreWeight >= 2) {
            drawText(g2, 203, 120, 143 + itemHeight, Graphics.VCENTER | Graphics.HCENTER);
         }

         drawIntText(g2, cultureBonus, 225, 143 + itemHeight, Graphics.VCENTER | Graphics.RIGHT);
         // At campaignLevel 9 the stats page shows only text 291 instead of the two results soft-key
         // texts.
         if (campaignLevel != 9) {
            if (levelWon) {
               drawWrappedText(g2, victoryMessageText, 0, 228, 240, 27, 0, Graphics.VCENTER | Graphics.HCENTER);
            } else {
               drawWrappedText(g2, defeatMessageText, 0, 228, 240, 27, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
            drawText(g2, resultsLeftSoftText, 2, 320, Graphics.BOTTOM | Graphics.LEFT);
            drawText(g2, resultsRightSoftText, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
         } else {
            drawText(g2, 291, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
         }
      }
   }

   private static final void handleMenuEvents(long tick) {
      for (int i = 0; i < eventCount; i++) {
         switch (keyEventQueue[i]) {
            // Key 4 moves from page 0 to page 1, and a second press plays the next level. With
            // campaignLevel at -1 it goes straight to state 13 with reset set. The inner break only
            // leaves the switch, not the loop.
            case 4:
               if (campaignLevel == -1) {
                  gameState = 13;
                  returnToMenu = true;
                  unloadMenuImages();
                  break;
               }
               resultsPage++;
               if (resultsPage == 2) {
                  openLevel(true);
               }
               resetKeyState();
               break;

            case 5:
               // Key 5 leaves the stats page without advancing.
               if (resultsPage == 1) {
                  openLevel(false);
               }
               resetKeyState();
               break;

            default:
               break;
         }
      }
   }

   private static final void openLevel(boolean canPlay) {
      if (levelWon) {
         // Remember the highest level reached
         if (saveVersion != 10 && saveVersion < campaignLevel + 2) {
            saveVersion = campaignLevel + 2;
         }
         // Progress is saved before campaignLevel moves on.
         saveOrLoadState(true, true);

         if (canPlay) {
            campaignLevel++;
            // Past levelCount the game goes to state 16 instead of building a level. The byte cast
            // needs campaignLevel below 128.
            if (campaignLevel >= levelCount) {
               gameState = 16;
               loadPending = false;
            } else {
               startLevel((byte) campaignLevel);
               gameState = 13;
            }
         } else {
            gameState = 13;
            returnToMenu = true;
         }
      } else if (canPlay) {
         // Outside campaign mode the same level is rebuilt without advancing.
         startLevel((byte) campaignLevel);
         gameState = 13;
         returnToMenu = false;
      } else {
         gameState = 13;
         returnToMenu = true;
      }

      unloadMenuImages();
   }

   private static final void initLevelSelect() {
      if (gameState == 9) {
         infoPage = 0;
         pageTitleText = 232;
         pageBodyText = 234 + campaignLevel;
      } else {
         infoPage = 2;
         pageTitleText = 58;
         pageBodyText = 65;
      }
      updateCursorRect();
   }

   private static final void drawHelpPages(Graphics g) {
      int bounce = nextBounceOffset();

      g.setColor(9743012);
      g.fillRect(3, 27, 234, 296 - (barHeight + 2) - 6);

      drawFramedBox(g, 12, 33, 216, 32);
      g.setColor(16578236);
      g.fillRect(14, 35, 212, 28);

      g.setColor(16573060);
      g.fillRect(3, 108, 234, 106);

      g.setColor(13935188);
      g.fillRect(3, 106, 234, 2);
      g.fillRect(3, 214, 234, 2);

      g.setColor(0);
      g.drawLine(3, 216, 237, 216);

      // Outer Frame around Body
      drawFrame(g, 0, 24, 240, 296 - (barHeight + 2) - 2);

      if (gameState == 9) {
         // The cost image sits above the bottom bar, with a 3-pixel grey strip along its top and
         // right side.
         g.drawImage(costImage, 3, 320 - (barHeight + 2) - costImage.getHeight() - 7, Graphics.TOP | Graphics.LEFT);

         g.setColor(6186617);
         g.fillRect(3, 320 - (barHeight + 2) - costImage.getHeight() - 10, costImage.getWidth(), 3);
         g.fillRect(3 + costImage.getWidth(), 320 - (barHeight + 2) - costImage.getHeight() - 10, 3,
               costImage.getHeight() + 3);
      }

      // Anchored at its right edge, the left arrow ends at 13 and moves outward as bounce
      // grows. The right arrow mirrors it.
      g.drawImage(arrowLeft, 13 - bounce, 44, Graphics.VCENTER | Graphics.RIGHT);
      g.drawImage(arrowRight, 236 + bounce, 44, Graphics.VCENTER | Graphics.RIGHT);
      if (pageBodyText != -1) {
         if (scrollOffset != 0) {
            // Anchored at its bottom, the up arrow sits just above the text band at 108.
            g.drawImage(arrowUpImage, 120 - arrowUpImage.getWidth() / 2, 108 - bounce, Graphics.BOTTOM | Graphics.LEFT);
         }

         if (scrollOffset < totalLines - visibleLines) {
            g.drawImage(arrowDownImage, 120 - arrowUpImage.getWidth() / 2, 214 + bounce, Graphics.TOP | Graphics.LEFT);
         }
      }

      if (pageTitleText != -1) {
         drawText(g, pageTitleText, 120, 37, Graphics.TOP | Graphics.HCENTER);
      }

      if (displayedTextId != 0) {
         if (pageBodyText != -1) {
            drawWrappedText(g, displayedTextId, startX, textBoxY + 2, width, height, scrollOffset, Graphics.TOP | Graphics.LEFT);
         } else {
            if (levelGoalText != -1) {
               drawWrappedText(g, displayedTextId, startX, textBoxY + 2, width, height, 0, Graphics.VCENTER | Graphics.HCENTER);
            }

            if (scoreBonusText != -1) {
               // Bonus text starts 15 pixels per help line below 112.
               drawWrappedText(g, scoreBonusText, 0, 112 + 15 * totalLines, 240, 50, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
         }
      }
   }

   private static final void updateMenuInput(long tick) {
      animPhase = (int) (animPhase + tick);

      for (int i = 0; i < eventCount; i++) {
         switch (keyEventQueue[i]) {
            case 0:
               if (pageBodyText != -1 && scrollOffset > 0) {
                  scrollOffset--;
               }
               break;

            case 1:
               // scrollOffset stays within 0..totalLines - visibleLines.
               if (pageBodyText != -1 && scrollOffset < totalLines - visibleLines) {
                  scrollOffset++;
               }
               break;

            case 2:
               // Outside state 9 only items 2 to 8 are reachable, and they wrap within that range.
               // In state 9, items 0 to 8 wrap.
               if (gameState != 9) {
                  if (infoPage == 2) {
                     infoPage = 8;
                  } else {
                     infoPage--;
                  }
               } else if (infoPage > 0) {
                  infoPage--;
               } else {
                  infoPage = 8;
               }
               // A newly chosen item always starts scrolled to the top.
               scrollOffset = 0;
               updateCursorRect();
               break;

            case 3:
               if (infoPage < 8) {
                  infoPage++;
               } else if (gameState != 9) {
                  if (infoPage == 8) {
                     infoPage = 2;
                  }
               } else {
                  infoPage = 0;
               }
               scrollOffset = 0;
               updateCursorRect();
               break;

            case 5:
               scrollOffset = 0;
               closeMenu();
               infoScreen = false;
               sideButtonImage = backButtonImage;
               break;

            default:
               break;
         }
      }

      switch (infoPage) {
         case 0:
            if (gameState == 9) {
               pageTitleText = 232;
               if (campaignLevel != -1) {
                  pageBodyText = 234 + campaignLevel;
               } else {
                  // With campaignLevel at -1, the body falls back to text 234.
                  pageBodyText = 234;
               }
            }
            break;

         case 1:
            if (gameState == 9) {
               pageTitleText = 233;
               // pageBodyText -1 marks the non-scrolling page. The scroll keys and arrows are
               // disabled, and help and bonus text are drawn instead.
               pageBodyText = -1;

               if (!randomLevel) {
                  levelGoalText = 312;
                  scoreBonusText = -1;

                  // Only the first flag at 2 or more, in this order, chooses the bonus text.
                  if (cultureScoreWeight >= 2) {
                     scoreBonusText = 316;
                  } else if (healthScoreWeight >= 2) {
                     scoreBonusText = 314;
                  } else if (safetyScoreWeight >= 2) {
                     scoreBonusText = 315;
                  } else if (happinessScoreWeight >= 2) {
                     scoreBonusText = 313;
                  }
               } else {
                  levelGoalText = 311;
                  scoreBonusText = -1;
               }
            }
            break;

         case 2:
            // Items 2 to 8 take title ID 56 plus the item and body text 63 plus the item, so item
            // 4 gives 60 and 67.
            pageTitleText = 58;
            pageBodyText = 65;
            break;

         case 3:
            pageTitleText = 59;
            pageBodyText = 66;
            break;

         case 4:
            pageTitleText = 60;
            pageBodyText = 67;
            break;

         case 5:
            pageTitleText = 61;
            pageBodyText = 68;
            break;

         case 6:
            pageTitleText = 62;
            pageBodyText = 69;
            break;

         case 7:
            pageTitleText = 63;
            pageBodyText = 70;
            break;

         case 8:
            pageTitleText = 64;
            pageBodyText = 71;
            break;

         default:
            break;
      }

      if (pageBodyText == -1) {
         displayedTextId = levelGoalText;
      } else {
         displayedTextId = pageBodyText;
      }

      setState(displayedTextId);
   }

   // Offset for the bouncing arrows, cycling every 400 ms
   private static final int nextBounceOffset() {
      // Math.abs keeps the index in 0..399 even after the int sum wraps negative. For example, 450
      // becomes 50 and returns 2, while 250 returns 0.
      animPhase = Math.abs(animPhase % 400);
      if (animPhase > 200) {
         return 0;
      }
      if (animPhase > 100) {
         return 1;
      }
      return 2;
   }

   /**
    * Item 1 uses a full-width 236x50 box starting at 112. The other items use a 176x106 box at x
    * 34, filling the band from 108 to 214 between the side arrows.
    */
   private static final void updateCursorRect() {
      if (infoPage == 1) {
         width = 236;
         height = 50;
         startX = 0;
         textBoxY = 112;
      } else {
         width = 176;
         height = 106;
         startX = 34;
         textBoxY = 108;
      }
   }

   private static final void loadSplashImage() {
      try {
         splashImage = Image.createImage("/Splash.png");
         labelTextId = 287;
      } catch (Exception e) {
      }
   }

   private static final void drawSplash(Graphics g2) {
      g2.setClip(0, 0, 240, 320);
      g2.setClip(0, 0, 240, 320);
      g2.setColor(9480353);
      g2.fillRect(0, 0, 240, 320);

      // The logo is centred in the area above the bottom bar, which is barHeight + 2 high.
      g2.drawImage(splashImage, (240 - splashImage.getWidth()) / 2, (320 - (barHeight + 2) - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      drawFrame(g2, (240 - splashImage.getWidth()) / 2 - 2, (320 - (barHeight + 2) - splashImage.getHeight()) / 2 - 2,
            splashImage.getWidth() + 5, splashImage.getHeight() + 5);

      drawText(g2, labelTextId, 120, (320 - (barHeight + 2) - splashImage.getHeight()) / 2 - 6, Graphics.BOTTOM | Graphics.HCENTER);

      sideButtonImage = null;
      sideButtonTextId = -1;
      drawSideButton(g2);
      hintId = 291;
      drawHud(g2);
   }

   private static final void updateSplashInput(long tick) {
      animPhase = (int) (animPhase + tick);

      for (int i = 0; i < eventCount; i++) {
         switch (keyEventQueue[i]) {
            case 4:
               // Key 4 leaves the splash for state 12.
               gameState = 12;
               break;
            default:
               break;
         }
      }
   }

   private static final void initOptionsScreen() {
      optionsScroll = 0;
      displayedTextId = optionsTextId;
      width = 234;
      height = 236 - (barHeight + 2);
      startX = 6;
      textBoxY = 84;
      setState(displayedTextId);
      hintId = -1;
   }

   private static final void drawOptionsScreen(Graphics g) {
      g.setColor(16774591);
      g.fillRect(3, 27, 234, 296 - (barHeight + 2) - 6);

      drawFrame(g, 0, 24, 240, 296 - (barHeight + 2) - 2);

      drawWrappedText(g, optionsTextId, 6, 33, 234, 320, optionsScroll, Graphics.TOP | Graphics.LEFT);
   }

   public static final void updateOptionsInput(long tick) {
      for (int i = 0; i < eventCount; i++) {
         switch (keyEventQueue[i]) {
            case 0:
               if (optionsScroll > 0) {
                  optionsScroll--;
               }
               break;

            case 1:
               if (optionsScroll < totalLines - visibleLines) {
                  optionsScroll++;
               }
               break;

            case 5:
               hintVisible = false;
               infoScreen = false;
               addClip(0, 0, 240, 320);
               break;

            default:
               break;
         }
      }
   }

   private static final void loadTitleAssets() {
      try {
         titleImage = Image.createImage("/L09");
         imageA2 = Image.createImage("/L01");
         left = Image.createImage("/L02");

         loadingSprite = AnimatedSprite.createDefault(1, null, null);
         loadingSprite.setDirection(0);
         loadingSprite.resume();

         // Reset or free play uses the setDefaultTitleTexts texts with no level number; only the remaining case
         // uses setLevelTitleTexts.
         if (returnToMenu) {
            setDefaultTitleTexts();
         } else if (randomLevel) {
            setDefaultTitleTexts();
         } else {
            setLevelTitleTexts();
         }
         // loadPending is cleared only when all loads succeed.
         loadPending = false;
      } catch (Exception e) {
      }
   }

   private static final void unloadTitleAssets() {
      titleImage = null;
   }

   private static final void setDefaultTitleTexts() {
      levelLabelText = 290;
      levelNameText = -1;
      newBuildingsText = -1;
      levelGoalText = 289;
      scoreBonusText = -1;
      leftSoftText = 288;
      rightSoftText = 291;
   }

   private static final void setLevelTitleTexts() {
      levelLabelText = 297;
      // This picks one text per level; campaignLevel 2 gives 300.
      levelNameText = 298 + campaignLevel;
      newBuildingsText = 296;
      levelGoalText = 312;
      scoreBonusText = -1;

      // Show the first active power-up
      if (cultureScoreWeight >= 2) {
         scoreBonusText = 316;
      } else if (healthScoreWeight >= 2) {
         scoreBonusText = 314;
      } else if (safetyScoreWeight >= 2) {
         scoreBonusText = 315;
      } else if (happinessScoreWeight >= 2) {
         scoreBonusText = 313;
      }

      leftSoftText = 288;
      rightSoftText = 291;
   }

   private static final void drawTitleScreen(Graphics g2) {
      g2.setClip(0, 0, 240, 320);
      g2.setColor(16757293);
      g2.fillRect(0, 0, 240, 160);
      g2.setColor(16748077);
      g2.fillRect(0, 160, 240, 160);

      g2.setColor(16642941);
      g2.fillRect(0, 0, 240, barHeight + 2);
      g2.drawLine(0, barHeight + 2 + 2, 240, barHeight + 2 + 2);

      g2.setColor(16768360);
      g2.fillRect(0, barHeight + 2, 240, 2);
      g2.fillRect(0, 320 - (barHeight + 2) - 2, 240, 2);

      g2.setColor(16768360);
      g2.fillRect(0, barHeight + 2 + 3, 240, 6);
      g2.drawLine(0, barHeight + 2 + 6 + 4, 240, barHeight + 2 + 6 + 4);

      g2.setColor(16762413);
      g2.fillRect(0, barHeight + 2 + 6 + 5, 240, 5);
      g2.drawLine(0, barHeight + 2 + 6 + 3, 240, barHeight + 2 + 6 + 3);
      g2.drawLine(0, barHeight + 2 + 6 + 5 + 6, 240, barHeight + 2 + 6 + 5 + 6);

      g2.setColor(16752429);
      g2.fillRect(0, 126, 240, 116);
      g2.drawLine(0, 124, 240, 124);
      g2.drawLine(0, 243, 240, 243);

      g2.setColor(16768360);
      g2.fillRect(0, 320 - (barHeight + 2), 240, barHeight + 2);

      g2.setColor(9120812);
      g2.fillRect(0, 320 - (barHeight + 2) - 2, 240, 3);

      // The reset layout is drawn while campaignLevel is at most 10, the other layout only while it
      // is below 10.
      if (campaignLevel <= 10 && returnToMenu) {
         g2.drawImage(left, 238, barHeight + 2 + 6 + 5 + 8, Graphics.TOP | Graphics.RIGHT);
         drawWrappedText(g2, levelGoalText, 0, 154, 240, 50, 0, Graphics.TOP | Graphics.HCENTER);
      }
      if (campaignLevel < 10 && !returnToMenu) {
         g2.drawImage(left, 238, 182, Graphics.VCENTER | Graphics.RIGHT);

         if (titleImage != null) {
            g2.drawImage(titleImage, 120, 35, Graphics.TOP | Graphics.HCENTER);
         }

         if (!randomLevel) {
            // Outside free play, the label at 115 and the level number at 140 share a line four
            // fifths of the way down the title image.
            drawText(g2, levelLabelText, 115, 35 + titleImage.getHeight() * 4 / 5, Graphics.VCENTER | Graphics.HCENTER);
         } else {
            drawText(g2, levelLabelText, 120, 35 + titleImage.getHeight() + 2, Graphics.VCENTER | Graphics.HCENTER);
         }

         if (!randomLevel) {
            drawIntText(g2, campaignLevel + 1, 140, 35 + titleImage.getHeight() * 4 / 5, Graphics.VCENTER | Graphics.HCENTER);
         }

         if (levelNameText != -1) {
            drawText(g2, levelNameText, 120, 35 + titleImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
         }
         if (randomLevel) {
            if (levelGoalText != -1) {
               drawWrappedText(g2, levelGoalText, 0, 162, 240, 50, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
         } else {
            if (newBuildingsText != -1) {
               drawText(g2, newBuildingsText, 120, 126, Graphics.TOP | Graphics.HCENTER); // Unlocked new goodies
            }

            if (levelGoalText != -1) {
               drawWrappedText(g2, levelGoalText, 0, 153, 240, 50, 0, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (scoreBonusText != -1) {
               // Bonus text starts below 153, one barHeight for each wrapped line of help text at
               // width 240.
               drawWrappedText(g2, scoreBonusText, 0, 153 + barHeight * getTextLineCount(levelGoalText, 240), 240, 50,
                     0, Graphics.VCENTER | Graphics.HCENTER);
            }
         }
      }
   }

    private static String emptyValueText;
    private static int foodBoughtPerMonth;
    private static int goodsBoughtPerMonth;
    private static int foodSoldPerMonth;
    private static int goodsSoldPerMonth;
    private static int statisticsPage;
    private static int statisticsCursorRow;
    private static int statisticsCursorColumn;
    private static String hintText;
    private static int economyHeaderText;
    private static int economyProducedText;
    private static int economyBoughtText;
    private static int economySoldText;
    private static int economyTotalText;
    private static int economyStoredText;
    private static int economyConsumedText;
    private static int citySizeLevelLabelText;
    private static int soldiersLabelText;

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
        // The loading sprite is placed by animPhase horizontally, 15 px above the top of the bottom
        // bar.
        loadingSprite.draw(graphics, animPhase, (320 - (barHeight + 2)) - 15);
        if (loadPending) {
            // loadPending shows rightSoftText as the bar text; otherwise leftSoftText is drawn in its
            // place, bottom-right aligned.
            drawText(graphics, rightSoftText, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            drawText(graphics, leftSoftText, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static final void setLoadingSpriteProgress(int i) {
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
        // Loops that read keyEventQueue rely on eventCount never exceeding its length, which is 1 as
        // allocated here.
        for (int i = 0; i < eventCount; i++) {
            switch (keyEventQueue[i]) {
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
        statisticsPage = 0;
        statisticsCursorRow = 0;
        statisticsCursorColumn = 0;
    }

    private static final void resetLayout() {
        economyHeaderText = 225;
        economyProducedText = 226;
        economyTotalText = 230;
        economyStoredText = 231;
        economyBoughtText = 227;
        economySoldText = 229;
        economyConsumedText = 228;
        citySizeLevelLabelText = 212;
        soldiersLabelText = 194;
        emptyValueText = "-";
        // Takes the first of the first spotCount entries that matches playerCityId. With no
        // match, hintText keeps its previous value.
        for (int i = 0; i < spotCount; i++) {
            if (spotCityIds[i] == playerCityId) {
                hintText = cityNames[i];
                break;
            }
        }
        initTextIds();
    }

    private static final void drawStatistics(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        // tradePrices, foodTradeFlags and neighborStatusFlags are read at the same index as tradeMonthsLeft, so
        // all four arrays must be at least tradeMonthsLeft.length long.
        for (int slot = 0; slot < tradeMonthsLeft.length; slot++) {
            // An active slot whose neighborStatusFlags value has bit 0 set adds 500 to one of four totals,
            // chosen by its facing flag and the sign of its delta.
            if ((neighborStatusFlags[slot] & 1) == 1 && tradeMonthsLeft[slot] > 0) {
                if (foodTradeFlags[slot] == 1) {
                    if (tradePrices[slot] > 0) {
                        foodSoldPerMonth += 500;
                    } else {
                        foodBoughtPerMonth += 500;
                    }
                } else if (tradePrices[slot] > 0) {
                    goodsSoldPerMonth += 500;
                } else {
                    goodsBoughtPerMonth += 500;
                }
            }
        }
        if (statisticsPage == 0) {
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
            // 16 their tops are 254, 236, 218 and 200, so row 4 is the topmost and holds happinessLabel.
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
            drawAlignedText(graphics, hintText, 120, 36, Graphics.TOP | Graphics.HCENTER);
            drawText(graphics, citySizeLevelLabelText, 6, 107, Graphics.TOP | Graphics.LEFT);
            drawText(graphics, 213 + citySizeLevel, 178, 107, Graphics.TOP | Graphics.RIGHT);
            drawText(graphics, soldiersLabelText, 6, 142, Graphics.BOTTOM | Graphics.LEFT);
            drawAlignedText(graphics, soldiersAtHome + "/" + buildStatText(128), 178, 142, Graphics.BOTTOM | Graphics.RIGHT);
            drawText(graphics, happinessLabel, 8, 272 - (4 * (itemHeight + 2)), Graphics.TOP | Graphics.LEFT);
            drawIntText(graphics, happiness, 235, 272 - (4 * (itemHeight + 2)), Graphics.TOP | Graphics.RIGHT);
            drawText(graphics, safetyLabelText, 8, 272 - (3 * (itemHeight + 2)), Graphics.TOP | Graphics.LEFT);
            // Displayed values are capped at 100, whatever the sum of base value and bonus.
            drawIntText(graphics, Math.min(safetyBonus + armyNorthCap, 100), 235, 272 - (3 * (itemHeight + 2)), Graphics.TOP | Graphics.RIGHT);
            drawText(graphics, healthLabelText, 8, 272 - (2 * (itemHeight + 2)), Graphics.TOP | Graphics.LEFT);
            drawIntText(graphics, Math.min(healthBonus + healthBase, 100), 235, 272 - (2 * (itemHeight + 2)), Graphics.TOP | Graphics.RIGHT);
            drawText(graphics, cultureLabelText, 8, 272 - (itemHeight + 2), Graphics.TOP | Graphics.LEFT);
            drawIntText(graphics, Math.min(cultureBonus + bonusC, 100), 235, 272 - (itemHeight + 2), Graphics.TOP | Graphics.RIGHT);
            hintId = 219;
        } else if (statisticsPage == 1) {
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
            graphics.drawImage(goodsIcon, 118, 28, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(foodIcon, 165, 28, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(waterIcon, 213, 32, Graphics.TOP | Graphics.HCENTER);
            drawText(graphics, economyHeaderText, 5, 32, Graphics.TOP | Graphics.LEFT);
            int y9 = 27 + (((296 - (barHeight + 2)) - 6) / 7);
            drawText(graphics, economyProducedText, 5, y9, Graphics.TOP | Graphics.LEFT);
            int y10 = y9 + itemHeight + (0);
            drawText(graphics, economyBoughtText, 5, y10, Graphics.TOP | Graphics.LEFT);
            int y11 = y10 + itemHeight + (0);
            drawText(graphics, economyTotalText, 92, y11, Graphics.TOP | Graphics.RIGHT);
            int y12 = y11 + (itemHeight * 3) + (0);
            drawText(graphics, economyTotalText, 92, y12, Graphics.TOP | Graphics.RIGHT);
            int y13 = y12 - ((itemHeight << 1) + (0));
            drawText(graphics, economyConsumedText, 5, y13, Graphics.TOP | Graphics.LEFT);
            int y14 = y13 + itemHeight + (0);
            drawText(graphics, economySoldText, 5, y14, Graphics.TOP | Graphics.LEFT);
            int y15 = y14 + (itemHeight * 3) + (0);
            drawText(graphics, economyStoredText, 92, y15, Graphics.TOP | Graphics.RIGHT);
            int y16 = 27 + (((296 - (barHeight + 2)) - 6) / 7);
            drawIntText(graphics, goodsProduction, 139, y16, Graphics.TOP | Graphics.RIGHT);
            drawIntText(graphics, foodProduction, 186, y16, Graphics.TOP | Graphics.RIGHT);
            drawIntText(graphics, waterSupply, 234, y16, Graphics.TOP | Graphics.RIGHT);
            int y17 = y16 + itemHeight + (0);
            drawIntText(graphics, goodsBoughtPerMonth, 139, y17, Graphics.TOP | Graphics.RIGHT);
            drawIntText(graphics, foodBoughtPerMonth, 186, y17, Graphics.TOP | Graphics.RIGHT);
            drawAlignedText(graphics, emptyValueText, 234, y17, Graphics.TOP | Graphics.RIGHT);
            int y18 = y17 + itemHeight + (0);
            drawIntText(graphics, goodsProduction + goodsBoughtPerMonth, 139, y18, Graphics.TOP | Graphics.RIGHT);
            drawIntText(graphics, foodProduction + foodBoughtPerMonth, 186, y18, Graphics.TOP | Graphics.RIGHT);
            drawAlignedText(graphics, emptyValueText, 234, y18, Graphics.TOP | Graphics.RIGHT);
            int y19 = y18 + itemHeight + (0);
            drawIntText(graphics, cityPopulation * 1, 139, y19, Graphics.TOP | Graphics.RIGHT);
            drawIntText(graphics, cityPopulation * 1, 186, y19, Graphics.TOP | Graphics.RIGHT);
            drawIntText(graphics, cityPopulation * 1, 234, y19, Graphics.TOP | Graphics.RIGHT);
            int y20 = y19 + itemHeight + (0);
            drawIntText(graphics, goodsSoldPerMonth, 139, y20, Graphics.TOP | Graphics.RIGHT);
            drawIntText(graphics, foodSoldPerMonth, 186, y20, Graphics.TOP | Graphics.RIGHT);
            drawAlignedText(graphics, emptyValueText, 234, y20, Graphics.TOP | Graphics.RIGHT);
            int y21 = y20 + itemHeight + (0);
            drawIntText(graphics, (cityPopulation * 1) + goodsSoldPerMonth, 139, y21, Graphics.TOP | Graphics.RIGHT);
            drawIntText(graphics, (cityPopulation * 1) + foodSoldPerMonth, 186, y21, Graphics.TOP | Graphics.RIGHT);
            drawAlignedText(graphics, emptyValueText, 234, y21, Graphics.TOP | Graphics.RIGHT);
            int y22 = y21 + ((itemHeight << 1) + (0));
            drawIntText(graphics, goodsStock, 139, y22, Graphics.TOP | Graphics.RIGHT);
            drawIntText(graphics, foodStock, 186, y22, Graphics.TOP | Graphics.RIGHT);
            drawAlignedText(graphics, emptyValueText, 234, y22, Graphics.TOP | Graphics.RIGHT);
            hintId = 220;
        }
        graphics.setClip(0, 0, 240, 320);
        drawText(graphics, hintId, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        // The four pending totals are rebuilt on every paint and zeroed here, so they are only
        // valid between the loop above and this point.
        goodsSoldPerMonth = 0;
        goodsBoughtPerMonth = 0;
        foodSoldPerMonth = 0;
        foodBoughtPerMonth = 0;
    }

    private static final void updateState(long j) {
        animPhase = (int) (animPhase + j);
        for (int i = 0; i < eventCount; i++) {
            switch (keyEventQueue[i]) {
                case 0:
                    if (statisticsCursorRow > 0) {
                        statisticsCursorRow--;
                        break;
                    } else {
                        break;
                    }
                case 1:
                    // Row limit depends on the page: rows 0..2 in statisticsPage 1, rows 0..1 in
                    // statisticsPage 0.
                    if ((statisticsCursorRow < 2 && statisticsPage == 1) || (statisticsCursorRow < 1 && statisticsPage == 0)) {
                        statisticsCursorRow++;
                        break;
                    } else {
                        break;
                    }
                case 2:
                    // Outside statisticsPage 1 a left press always jumps to column 2, and in statisticsPage 1
                    // it wraps from 0 to 2.
                    if (statisticsPage != 1 || statisticsCursorColumn <= 0) {
                        statisticsCursorColumn = 2;
                        break;
                    } else {
                        statisticsCursorColumn--;
                        break;
                    }
                case 3:
                    if (statisticsPage != 1 || statisticsCursorColumn >= 2) {
                        statisticsCursorColumn = 0;
                        break;
                    } else {
                        statisticsCursorColumn++;
                        break;
                    }
                case 4:
                    // Toggles between pages 0 and 1; any other mode is just incremented. Key state
                    // is reset so that the same press is not read again on the next update.
                    if (statisticsPage == 1) {
                        statisticsPage--;
                    } else {
                        statisticsPage++;
                    }
                    statisticsCursorRow = 0;
                    statisticsCursorColumn = 0;
                    resetKeyState();
                    break;
                case 5:
                    statisticsPage = 0;
                    statisticsCursorRow = 0;
                    statisticsCursorColumn = 0;
                    statisticsOpen = false;
                    mapBufferStale = 1;
                    // gameState 10 skips the recenter request but still updates the viewport.
                    if (gameState != 10) {
                        requestRecenter();
                    }
                    updateViewport();
                    sideButtonImage = mapButtonImage;
                    break;
            }
        }
    }

    private static final void drawSideButton(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(6055548);
        graphics.fillRect(0, (320 - barHeight) - 2, 23, barHeight + 2);
        // With no image, or backEnabled unset, an empty button is drawn, and the hint text only
        // while sideButtonTextId is not -1 and scriptFileId is non-zero.
        if (sideButtonImage == null || !backEnabled) {
            graphics.setColor(16774591);
            graphics.fillRect(0, 320 - barHeight, 23, barHeight);
            if (sideButtonTextId != -1 && scriptFileId != 0) {
                drawText(graphics, sideButtonTextId, 2, 320, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            return;
        }
        // While fading in, mapButtonImage alternates with an empty box on blinkPhase; other images are
        // drawn steadily.
        if (sideButtonBlinking && sideButtonImage == mapButtonImage) {
            if (blinkPhase) {
                graphics.drawImage(sideButtonImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                return;
            } else {
                graphics.setColor(16774591);
                graphics.fillRect(0, 320 - barHeight, 23, barHeight);
                return;
            }
        }
        graphics.drawImage(sideButtonImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
    }

    private static final void loadActionIcons() {
        // A failed load jumps to the empty catch, so the remaining images and the state resets at
        // the end of this block are skipped.
        try {
            buildIcon = loadImage((short) 25352, (byte) -1, null);
            gameMenuIcon = loadImage((short) 25354, (byte) -1, null);
            statisticsIcon = loadImage((short) 25355, (byte) -1, null);
            removeIcon = loadImage((short) 25356, (byte) -1, null);
            backIcon = loadImage((short) 25357, (byte) -1, null);
            inspectIcon = loadImage((short) 25365, (byte) -1, null);
            militaryIcon = loadImage((short) 25351, (byte) -1, null);
            tradeIcon = loadImage((short) 25359, (byte) -1, null);
            tributeIcon = loadImage((short) 25368, (byte) -1, null);
            fortifyIcon = loadImage((short) 25363, (byte) -1, null);
            spyIcon = loadImage((short) 25360, (byte) -1, null);
            mapOkIcon = loadImage((short) 25367, (byte) -1, null);
            mapBackIcon = loadImage((short) 25366, (byte) -1, null);
            foodIcon = loadImage((short) 25362, (byte) -1, null);
            goodsIcon = loadImage((short) 25361, (byte) -1, null);
            waterIcon = loadImage((short) 25364, (byte) -1, null);
            sendTroopsIcon = loadImage((short) 25358, (byte) -1, null);
            imgStatusBar = loadImage((short) 25353, (byte) -1, null);
            moreTroopsIcon = loadImage((short) 25349, (byte) -1, null);
            fewerTroopsIcon = loadImage((short) 25350, (byte) -1, null);
            highlightedActionSlot = -1;
            actionIconsExpanded = false;
            actionIcons = new Image[5];
            confirmBlinking = false;
            confirmBlinkCount = 0;
        } catch (Exception e) {
        }
    }


    private static final void selectItem(int i) {
        if (i == -1) {
            return;
        }
        // The -2 test must come first: indexing actionIcons with -2 would throw
        // ArrayIndexOutOfBoundsException.
        if (i == -2 || actionIcons[i] != null) {
            if (confirmBlinking) {
                return;
            }
            // In neighborMenuNode 5, choosing slot 1 or 3 keeps the cluster expanded and remembers the
            // slot (for -2 it stores -2). Every other case collapses it and clears the selection.
            if (neighborMenuNode != 5 || i == 0 || i == 2) {
                actionPending = false;
                actionIconsExpanded = false;
                highlightedActionSlot = -1;
            } else {
                highlightedActionSlot = i;
            }
            // gameState 9 routes the choice to handleAction; every other state uses
            // handleMapCommand.
            if (gameState == 9) {
                handleAction(i);
            } else {
                handleMapCommand(i);
            }
        }
    }

    private static final void mapImageToCode(Image image) {
        // Matching is by reference, and the first match wins. An image that matches nothing leaves
        // hintId at its previous value.
        if (image == buildIcon) {
            hintId = 99;
            return;
        }
        if (image == gameMenuIcon) {
            hintId = 100;
            return;
        }
        if (image == inspectIcon) {
            hintId = 101;
            return;
        }
        if (image == removeIcon) {
            hintId = 102;
            return;
        }
        if (image == idleIcon) {
            hintId = 103;
            return;
        }
        if (image == backIcon) {
            hintId = 104;
            return;
        }
        if (image == militaryIcon) {
            hintId = 105;
            return;
        }
        if (image == tradeIcon) {
            hintId = 106;
            return;
        }
        if (image == tributeIcon) {
            hintId = 109;
            return;
        }
        if (image == fortifyIcon) {
            hintId = 110;
            return;
        }
        if (image == spyIcon) {
            hintId = 112;
            return;
        }
        if (image == mapOkIcon) {
            hintId = 113;
            return;
        }
        if (image == mapBackIcon) {
            hintId = 114;
            return;
        }
        if (image == foodIcon) {
            hintId = 107;
            return;
        }
        if (image == goodsIcon) {
            hintId = 108;
            return;
        }
        // The coin icon's hint depends on actionMenuType, but only in gameState 9.
        if (image == sendTroopsIcon) {
            if (actionMenuType == 8 && gameState == 9) {
                hintId = 123;
                return;
            } else if (actionMenuType == 7 && gameState == 9) {
                hintId = 122;
                return;
            } else {
                hintId = 111;
                return;
            }
        }
        if (image == moreTroopsIcon) {
            hintId = 115;
        } else if (image == fewerTroopsIcon) {
            hintId = 116;
        } else if (image == statisticsIcon) {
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
        if (!actionIconsExpanded) {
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
                if (highlightedActionSlot != 0) {
                    graphics.setColor(16774591);
                } else {
                    setHighlightColor(graphics);
                }
                graphics.fillRect(77, 147, 23, 23);
                drawFrame(graphics, 75, 145, 30, 30);
                graphics.drawImage(actionIcons[0], 89, 159, Graphics.VCENTER | Graphics.HCENTER);
                // Arrow nudge is (offset - 30) / 3 + 1 with Java truncation: offsets 24, 26, 29,
                // 30 give -1, 0, 1, 1 px, so the arrows twitch toward their slot as the phase
                // cycles.
                graphics.drawImage(arrowLeft, (104 + (((offset - 30) / 3) + 1)), 159, Graphics.VCENTER | Graphics.LEFT);
            }
            if (actionIcons[2] != null) {
                if (highlightedActionSlot != 2) {
                    graphics.setColor(16774591);
                } else {
                    setHighlightColor(graphics);
                }
                graphics.fillRect(137, 147, 23, 23);
                drawFrame(graphics, 135, 145, 30, 30);
                graphics.drawImage(actionIcons[2], 149, 159, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(arrowRight, (136 - (((offset - 30) / 3) + 1)), 159, Graphics.VCENTER | Graphics.RIGHT);
            }
            if (actionIcons[1] != null) {
                if (highlightedActionSlot != 1) {
                    graphics.setColor(16774591);
                } else {
                    setHighlightColor(graphics);
                }
                graphics.fillRect(107, 117, 23, 23);
                drawFrame(graphics, 105, 115, 30, 30);
                graphics.drawImage(actionIcons[1], 119, 129, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(arrowUpImage, 120, (144 + (((offset - 30) / 3) + 1)), Graphics.TOP | Graphics.HCENTER);
            }
            if (actionIcons[3] != null) {
                if (highlightedActionSlot != 3) {
                    graphics.setColor(16774591);
                } else {
                    setHighlightColor(graphics);
                }
                graphics.fillRect(107, 177, 23, 23);
                drawFrame(graphics, 105, 175, 30, 30);
                graphics.drawImage(actionIcons[3], 119, 189, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawImage(arrowDownImage, 120, (174 - (((offset - 30) / 3) + 1)), Graphics.BOTTOM | Graphics.HCENTER);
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
        if (!confirmBlinking) {
            graphics.setColor(9743012);
            return;
        }
        graphics.setColor(nextBlinkColor());
    }


    private static final void updateMenu(long j) {
        animPhase = (int) (animPhase + j);
        for (int i = 0; i < eventCount; i++) {
            // While a confirmation is blinking, every queued event is ignored until nextBlinkColor
            // or this method clears confirmBlinking.
            if (!confirmBlinking) {
                switch (keyEventQueue[i]) {
                    // Event-to-slot mapping: 0 picks slot 1 (up), 1 picks slot 3 (down), 2 picks
                    // slot 0 (left), 3 picks slot 2 (right), matching where drawItemSlots places
                    // each slot.
                    case 0:
                        if (actionIcons[1] != null) {
                            highlightedActionSlot = 1;
                            mapImageToCode(actionIcons[1]);
                            playSoundEffect("/s04");
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        if (actionIcons[3] != null) {
                            highlightedActionSlot = 3;
                            mapImageToCode(actionIcons[3]);
                            playSoundEffect("/s04");
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (actionIcons[0] != null) {
                            highlightedActionSlot = 0;
                            mapImageToCode(actionIcons[0]);
                            playSoundEffect("/s04");
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (actionIcons[2] != null) {
                            highlightedActionSlot = 2;
                            mapImageToCode(actionIcons[2]);
                            playSoundEffect("/s04");
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        // Confirming needs a slot chosen first; -1 means nothing is highlighted.
                        if (highlightedActionSlot != -1) {
                            animPhase = 0;
                            confirmBlinking = true;
                            playSoundEffect("/s02");
                            break;
                        } else {
                            break;
                        }
                    case 5:
                        animPhase = 0;
                        confirmBlinking = false;
                        // confirmBlinking is cleared on the line above so that selectItem(-2) is not
                        // ignored; -2 is the only value that skips the actionIcons lookup.
                        selectItem(-2);
                        playSoundEffect("/s03");
                        break;
                }
            }
        }
    }

    // After four blinks the highlighted selection is confirmed.
    private static final int nextBlinkColor() {
        // Wraps the shared phase into 0..99 each call; Math.abs keeps it non-negative if the
        // running sum has gone negative. Calls in 0..49 show the highlight colour and count toward
        // confirmBlinkCount, calls in 50..99 show the plain fill.
        animPhase = Math.abs(animPhase % 100);
        // confirmBlinkCount counts calls that land in the first half of the cycle, not whole on/off
        // cycles, so the confirmation fires on the call after the fourth such call.
        if (confirmBlinkCount == 4) {
            // Clear confirmBlinking before calling selectItem, because selectItem returns at once
            // while confirmBlinking is set, so the confirmed choice would be lost.
            confirmBlinking = false;
            confirmBlinkCount = 0;
            selectItem(highlightedActionSlot);
        }
        if (animPhase < 50) {
            confirmBlinkCount++;
            return 9743012;
        }
        return 16774591;
    }

    private static final int computeBlinkOffset() {
        // Wraps the phase into 0..499 and maps it to a slide distance of 24, 26, 29 or 30 px. Once
        // past 200 it sets expanded, which stays set until loadActionIcons or selectItem clears it.
        animPhase = Math.abs(animPhase % 500);
        if (animPhase > 200) {
            actionIconsExpanded = true;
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
        messageBoxOpened = false;
    }

    private static boolean textContinues;

    /**
     * Drops the four face images and clears messageBoxOpened, so the next message box slides in
     * again instead of appearing at rest.
     */
    private static final void clearFaceImages() {
        buttonImageA = null;
        buttonImageC = null;
        buttonImageB = null;
        buttonImageD = null;
        messageBoxOpened = false;
    }

    private static final void openBottomMessageBox() {
        startX = 10;
        // Puts the text 4 px below the frame top that drawMessageBoxFrame uses (266 - barHeight).
        // With barHeight 14 this gives 254.
        textBoxY = 268 - (barHeight + 2) - 1 + 3;
        width = 161;
        height = 46;
        // A new text always starts at its first line.
        scrollOffset = 0;
        setState(displayedTextId);
    }

    /**
     * Adds l1 to messageTimer, then handles this frame's queued key actions in order. Action 0
     * scrolls up, 1 scrolls down, 4 closes and 5 closes only text 139.
     */
    private static final void updateMessageBox(long l1) {
        sideButtonImage = backButtonImage;
        messageTimer = (int) (messageTimer + l1);
        // When the whole text fits in the box there is nothing to page through, so the
        // continuation flag is dropped at once.
        if (totalLines <= visibleLines) {
            textContinues = false;
            hintId = 84;
        }
        for (int i1 = 0; i1 < eventCount; i1++) {
            switch (keyEventQueue[i1]) {
                case 0:
                    if (scrollOffset != 0) {
                        scrollOffset--;
                    }
                    break;
                case 1:
                    // Caps scrollOffset at totalLines - visibleLines so the last page stays full. A
                    // further press past the end ends the continuation instead.
                    if (scrollOffset < totalLines - visibleLines) {
                        scrollOffset++;
                        break;
                    }
                    textContinues = false;
                    // Label 121 is kept; any other label becomes 84.
                    if (hintId != 121) {
                        hintId = 84;
                    }
                    break;
                case 4:
                    // Close is ignored until more than 1500 has accumulated in messageTimer since
                    // the box opened.
                    if (messageTimer > 1500) {
                        // Text ids 163 and 166 to 175 close without the sound.
                        if ((displayedTextId < 166 || displayedTextId > 175) && displayedTextId != 163) {
                            playSoundEffect("/s02");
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
                        hintId = hintIdBeforeMessage;
                        // In state 9 the overlay is closed and the whole 240x320 screen is marked
                        // dirty so the map repaints under the box.
                        if (gameState == 9) {
                            moveToTarget();
                            addClip(0, 0, 240, 320);
                            if (cursorMode == 0) {
                                sideButtonImage = mapButtonImage;
                            }
                        } else {
                            sideButtonImage = mapButtonImage;
                        }
                        if (finishOnClose) {
                            levelFinished = true;
                        }
                        // Closing text 235 restarts play time from zero.
                        if (displayedTextId == 235) {
                            sideButtonBlinkStepTime = 0L;
                            sideButtonBlinkTotalTime = 0L;
                            sideButtonBlinking = true;
                        }
                        // The message is ended before refreshMap, so the map is refreshed without
                        // the box.
                        releaseIcons();
                        if (gameState == 9) {
                            updateViewport();
                        }
                    }
                    break;
                case 5:
                    // The sound plays for every text, but only text 139 closes the box here.
                    // endMessage below still runs for any text.
                    playSoundEffect("/s03");
                    if (displayedTextId == 139) {
                        messageTimer = 0;
                        messageBoxOpened = false;
                        messageBoxVisible = false;
                        hintId = hintIdBeforeMessage;
                        clearTarget();
                        if (gameState == 9) {
                            addClip(0, 0, 240, 320);
                            if (cursorMode == 0) {
                                sideButtonImage = mapButtonImage;
                            }
                        } else {
                            sideButtonImage = mapButtonImage;
                        }
                        if (finishOnClose) {
                            levelFinished = true;
                        }
                        if (displayedTextId == 235) {
                            sideButtonBlinkStepTime = 0L;
                            sideButtonBlinking = true;
                        }
                        if (gameState == 9) {
                            updateViewport();
                        }
                    }
                    releaseIcons();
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
        animPhase = Math.abs(messageTimer % 500);
        if (animPhase > 300) {
            // Only set here, never cleared, so once opened the box stays drawn at rest until the
            // flags are reset.
            messageBoxOpened = true;
            return 0;
        }
        if (animPhase > 200) {
            return 58;
        }
        if (animPhase > 100) {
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
            renderFrame(graphics);
            graphics.setColor(16774591);
            graphics.fillRect(6 + offset, 268 - (barHeight + 2) + 3, 228, 46);
            drawFrame(graphics, 3 + offset, 268 - (barHeight + 2), 234, 52);
            graphics.drawImage(boxCornerIcon, 237 + offset, 320 - (barHeight + 2) - 5, Graphics.BOTTOM | Graphics.RIGHT);
            if (gameState == 9) {
                // In state 9 everything above the box is marked dirty. With barHeight 14 that is
                // 240x280.
                addClip(0, 0, 240, 320 - (barHeight + 2) - 24);
            }
        } else {
            renderFrame(graphics);
            graphics.setColor(16774591);
            graphics.fillRect(6, 268 - (barHeight + 2) + 3, 228, 46);
            drawFrame(graphics, 3, 268 - (barHeight + 2), 234, 52);
            graphics.drawImage(boxCornerIcon, 237, 320 - (barHeight + 2) - 5, Graphics.BOTTOM | Graphics.RIGHT);
            if (scrollOffset != 0) {
                // The offset keeps cycling after the box opens, so offset / 50 (3, 2, 1 or 0 px)
                // makes the arrows bob.
                graphics.drawImage(arrowUpImage, width + 6, textBoxY + offset / 50, Graphics.TOP | Graphics.LEFT);
            }
            if (scrollOffset < totalLines - visibleLines) {
                graphics.drawImage(arrowDownImage, width + 6, textBoxY + 52 - 4 - offset / 50, Graphics.BOTTOM | Graphics.LEFT);
            }
            drawWrappedText(graphics, displayedTextId, startX, textBoxY + 2, width, height, scrollOffset, Graphics.TOP | Graphics.LEFT);
        }
        // Text 139 keeps its soft-key icon because action 5 closes it. Every other text hides the
        // icon while the box is drawn.
        if (displayedTextId != 139) {
            sideButtonImage = null;
        }
        // The clip is reset to the full screen for whatever draws next.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Besides loading images, this resets the date prefix state. sideButtonTextId -1 means no
     * label has been drawn yet.
     */
    private static final void loadHudImages() {
        panelImage = loadImage((short) 25097, (byte) -1, null);
        panelShadeImage = loadImage((short) 25102, (byte) -1, null);
        goldIcon = loadImage((short) 25348, (byte) -1, null);
        balancePlusImage = loadImage((short) 25349, (byte) -1, null);
        balanceMinusImage = loadImage((short) 25350, (byte) -1, null);
        happinessHighImage = loadImage((short) 25344, (byte) -1, null);
        happinessMidImage = loadImage((short) 25345, (byte) -1, null);
        happinessLowImage = loadImage((short) 25346, (byte) -1, null);
        happinessEmptyImage = loadImage((short) 25347, (byte) -1, null);
        mapButtonImage = loadImage((short) 25351, (byte) -1, null);
        backButtonImage = loadImage((short) 25353, (byte) -1, null);
        showYearPrefix = true;
        yearPrefix = "-";
        yearSeparator = ",";
        sideButtonTextId = -1;
    }

    /**
     * States 15, 20 and 22 get only the bottom bar. All other states also get the top bar with
     * signal, funds, balance and date.
     */
    private static final void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (gameState != 15 && gameState != 20 && gameState != 22) {
            graphics.setColor(16774591);
            // The date box width comes from a fixed sample string, so the box does not resize as
            // the date changes.
            int stringWidth = font.stringWidth("-888,8\u6708");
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
            if (happiness >= 80) {
                graphics.drawImage(happinessHighImage, 4, 3, Graphics.TOP | Graphics.LEFT);
            } else if (happiness >= 60) {
                graphics.drawImage(happinessMidImage, 4, 3, Graphics.TOP | Graphics.LEFT);
            } else if (happiness >= 39) {
                graphics.drawImage(happinessLowImage, 4, 3, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(happinessEmptyImage, 4, 3, Graphics.TOP | Graphics.LEFT);
            }
            // A negative balance draws its icon, minus sign and amount only while debtBlinkVisible is set,
            // so they flash. Math.abs is used because the sign comes from the image.
            if (gold >= 0) {
                graphics.drawImage(goldIcon, 104, 1, Graphics.TOP | Graphics.RIGHT);
            } else if (debtBlinkVisible) {
                graphics.drawImage(goldIcon, 104, 1, Graphics.TOP | Graphics.RIGHT);
            }
            if (gold >= 0) {
                graphics.drawImage(balancePlusImage, 114, 5, Graphics.TOP | Graphics.RIGHT);
            } else if (debtBlinkVisible) {
                graphics.drawImage(balanceMinusImage, 112, 8, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.setColor(0);
            drawIntText(graphics, cityPopulation, 45, 2, Graphics.TOP | Graphics.RIGHT);
            if (gold >= 0) {
                drawIntText(graphics, Math.abs(gold), 116, 4, Graphics.TOP | Graphics.LEFT);
            } else if (debtBlinkVisible) {
                drawIntText(graphics, Math.abs(gold), 114, 4, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, 240, 320);
            String prefix = "";
            if (showYearPrefix) {
                prefix += yearPrefix;
            }
            // Month 1 reads messages[87], so month must be at least 1. Math.abs drops the sign of
            // year; yearPrefix stands in for it while shown.
            drawAlignedText(graphics,
                    prefix + Math.abs(year) + yearSeparator + messages[87 + month - 1],
                    240 - stringWidth, 2, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
            // On the map in mode 0 with no label set, the current hint takes the bottom-right
            // corner.
            if (gameState == 10 && neighborMenuNode == 0 && hintId == -1) {
                drawAlignedText(graphics, cityNames[selectedCitySpot], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (hintId != -1) {
                graphics.setClip(0, 0, 240, 320);
                drawText(graphics, hintId, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            graphics.setColor(16774591);
            graphics.fillRect(23, 320 - barHeight, 217, 320);
            graphics.setColor(6055548);
            graphics.fillRect(23, 320 - barHeight - 2, 217, 2);
            // && binds before ||, so state 22 always draws the label, while state 15 draws it only
            // when one is set.
            if (gameState == 22 || gameState == 15 && hintId != -1) {
                graphics.setClip(0, 0, 240, 320);
                drawText(graphics, hintId, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // A pending choice in continuing text clears the label for the next frame.
        if (textContinues && choiceIndex != -1) {
            hintId = -1;
        }
    }

    /**
     * The on phase lasts until more than 1000 has accumulated. The off phase uses interval 0, so
     * it ends on the next call with a positive l1.
     */
    private static final void updateBlink(long l1) {
        int interval = 0;
        debtBlinkTimer += l1;
        if (debtBlinkVisible) {
            interval = 1000;
        }
        if (debtBlinkTimer > interval) {
            debtBlinkVisible = !debtBlinkVisible;
            debtBlinkTimer = 0L;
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
            selectedCity = 0;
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
                        // neighborMapMaxX.
                        if (routeXs[i1][i2][i3] < 0) {
                            if (routeXs[i1][i2][i3] + 256 > neighborMapMaxX) {
                                neighborMapMaxX = routeXs[i1][i2][i3] + 256;
                            }
                        } else if (routeXs[i1][i2][i3] > neighborMapMaxX) {
                            neighborMapMaxX = routeXs[i1][i2][i3];
                        }
                        if (routeYs[i1][i2][i3] < 0) {
                            if (routeYs[i1][i2][i3] + 256 > neighborMapMaxY) {
                                neighborMapMaxY = routeYs[i1][i2][i3] + 256;
                            }
                        } else if (routeYs[i1][i2][i3] > neighborMapMaxY) {
                            neighborMapMaxY = routeYs[i1][i2][i3];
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
                    if (labelXs[i1] + 256 > neighborMapMaxX) {
                        neighborMapMaxX = labelXs[i1] + 256;
                    }
                } else if (labelXs[i1] > neighborMapMaxX) {
                    neighborMapMaxX = labelXs[i1];
                }
                if (labelYs[i1] < 0) {
                    if (labelYs[i1] + 256 > neighborMapMaxY) {
                        neighborMapMaxY = labelYs[i1] + 256;
                    }
                } else if (labelYs[i1] > neighborMapMaxY) {
                    neighborMapMaxY = labelYs[i1];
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
                    if (markerXs[i1] + 256 > neighborMapMaxX) {
                        neighborMapMaxX = markerXs[i1] + 256;
                    }
                } else if (markerXs[i1] > neighborMapMaxX) {
                    neighborMapMaxX = markerXs[i1];
                }
                if (markerYs[i1] < 0) {
                    if (markerYs[i1] + 256 > neighborMapMaxY) {
                        neighborMapMaxY = markerYs[i1] + 256;
                    }
                } else if (markerYs[i1] > neighborMapMaxY) {
                    neighborMapMaxY = markerYs[i1];
                }
            }
            spotCount = toUnsigned(stream.readByte());
            spotXs = new byte[spotCount];
            spotYs = new byte[spotCount];
            spotCityIds = new byte[spotCount];
            for (int i1 = 0; i1 < spotCount; i1++) {
                spotCityIds[i1] = stream.readByte();
                spotXs[i1] = stream.readByte();
                spotYs[i1] = stream.readByte();
                if (spotXs[i1] < 0) {
                    if (spotXs[i1] + 256 > neighborMapMaxX) {
                        neighborMapMaxX = spotXs[i1] + 256;
                    }
                } else if (spotXs[i1] > neighborMapMaxX) {
                    neighborMapMaxX = spotXs[i1];
                }
                if (spotYs[i1] < 0) {
                    if (spotYs[i1] + 256 > neighborMapMaxY) {
                        neighborMapMaxY = spotYs[i1] + 256;
                    }
                } else if (spotYs[i1] > neighborMapMaxY) {
                    neighborMapMaxY = spotYs[i1];
                }
            }
            stream.close();
            mapMarkerImages = new Image[6];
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
            loadImages((byte) 94, mapMarkerImages, ss, ss1, (byte) -1, (short[]) null);
            // Five marker images whose parameter rows differ only in their first value (3 to 7).
            short[] ss2 = { 0, 1, 2, 3, 4 };
            short[][] ss3 = new short[5][4];
            neighborStatusIcons = new Image[5];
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
            loadImages((byte) 96, neighborStatusIcons, ss2, ss3, (byte) -1, (short[]) null);
            conqueredCityMarkerSprite = AnimatedSprite.createDefault(2, null, null);
            conqueredCityMarkerSprite.setDirection(21);
            playerCityMarkerSprite = AnimatedSprite.createDefault(2, null, null);
            playerCityMarkerSprite.setDirection(15);
            conqueredCityMarkerSprite.resume();
            playerCityMarkerSprite.resume();
            // Stage reset and bindings come before initMapView. Setting redrawMode to 1 makes the
            // first paintMap redraw the whole map.
            resetNeighborMapState();
            setKeyMap(defaultKeyMap, defaultKeyTimings);
            initMapView();
            redrawMode = 1;
            neighborMenuNode = 0;
            focusFirstCity();
        } catch (Exception e1) {}
    }

    /**
     * Counts are left as they were. cityIds is set only by its static initializer, so it stays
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
        spotCityIds = null;
        spotXs = null;
        spotYs = null;
        cityIds = null;
        mapMarkerImages = null;
        neighborStatusIcons = null;
        conqueredCityMarkerSprite = null;
        playerCityMarkerSprite = null;
        currentLabel = null;
        selectedCity = 0;
    }

    /**
     * Top box at 43,29, 153 wide and 56 high, for any text id.
     */
    private static final void openTopMessageBox(int i1) {
        startX = 43;
        textBoxY = 29;
        width = 153;
        height = 56;
        setState(i1);
    }

    /**
     * The same box at half height, always showing text 183.
     */
    private static final void openShortMessageBox() {
        startX = 43;
        textBoxY = 29;
        width = 153;
        height = 28;
        setState(183);
    }

    // The map UI starts closed: first info page, no troops chosen, no icon highlighted.
    private static final void resetNeighborMapState() {
        neighborInfoPage = 0;
        troopCount = 0;
        highlightedActionSlot = -1;
        actionIconsExpanded = false;
        hintId = -1;
    }

    // The camera starts at the map origin and the first paintMap draws the whole map.
    private static final void initMapView() {
        mapCameraX = 0;
        mapCameraY = 0;
        mapBufferStale = 1;
    }

    // The cached map image is reused only while the camera rests and no menu, message or panel
    // is open over it.
    private static final void updateMapState(Graphics g) {
        if (redrawMode != 1 && !actionPending && !messageBoxVisible && !statisticsOpen) {
            mapBufferStale = 0;
        }
    }

    public static final void paintMap(Graphics graphics) {
        Graphics bufferGraphics = backBufferGraphics;
        // mapBufferStale is set before updateMapState, so the whole map is redrawn unless that call
        // clears it.
        mapBufferStale = 1;
        updateMapState(bufferGraphics);
        // The cached back buffer is reused only when neither flag asks for a redraw. It is drawn
        // at y 24, the first row below the top bar's line at 23.
        if (redrawMode != 1 && mapBufferStale != 1) {
            graphics.drawImage(backBufferImage, 0, 24, 0);
            drawSelectionArrows(graphics);
            drawCityMarkers(graphics);
        } else {
            // Redraw the whole map into the back buffer first.
            mapBufferStale = 0;
            bufferGraphics.setClip(0, 0, 240, 320);
            drawMapBackground(bufferGraphics);
            drawMapMarkers(bufferGraphics);
            drawRoutes(bufferGraphics);
            drawMarkerIcons(bufferGraphics);
            drawCityLabels(bufferGraphics);
            bufferGraphics.setClip(0, 0, 240, 320);
            drawCityMarkers(graphics);
            graphics.drawImage(backBufferImage, 0, 24, 0);
            drawSelectionArrows(graphics);
        }
        // An open menu first repaints the map image to erase the previous menu frame. Otherwise a
        // visible message box takes priority over the event box.
        if (actionPending) {
            graphics.drawImage(backBufferImage, 0, 24, 0);
            switch (neighborMenuNode) {
                case 1:
                    drawNeighborInfoPanel(graphics);
                    break;
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                    updateCommandIcons();
                    drawItems(graphics);
                    drawInfoPanel(graphics);
                    break;
                case 5:
                    updateCommandIcons();
                    drawItems(graphics);
                    drawTitleBar(graphics);
                    break;
                default:
                    updateCommandIcons();
                    drawItems(graphics);
                    break;
            }
        } else if (messageBoxVisible) {
            drawMessageBox(graphics);
        } else if (statisticsOpen) {
            drawStatistics(graphics);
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
                drawCrosshair(graphics, toUnsigned(markerXs[i1]) * 4, toUnsigned(markerYs[i1]) * 2);
            }
        }
    }

    public static final void drawRoutes(Graphics g) {
        for (int group = 0; group < routeCount; group++) {
            g.setColor(routeIds[group]);
            for (int wall = 0; wall < routePointCounts[group]; wall++) {
                for (int k = 0; k < routeXs[group][wall].length - 1; k++) {
                    int x1 = toUnsigned(routeXs[group][wall][k]);
                    int y1 = toUnsigned(routeYs[group][wall][k]);
                    int x2 = toUnsigned(routeXs[group][wall][k + 1]);
                    int y2 = toUnsigned(routeYs[group][wall][k + 1]);
                    int px1 = x1 * 4;
                    int px2 = x2 * 4;
                    int py1 = y1 * 2;
                    int py2 = y2 * 2;
                    if (px1 < 240 + mapCameraX && px1 >= mapCameraX && py1 < 320 + mapCameraY && py1 >= mapCameraY || px2 < 240 + mapCameraX && px2 >= mapCameraX && py2 < 320 + mapCameraY && py2 >= mapCameraY) {
                        g.drawLine(px1 - mapCameraX, py1 - mapCameraY, px2 - mapCameraX, py2 - mapCameraY);
                        g.drawLine(px1 - mapCameraX - 1, py1 - mapCameraY, px2 - mapCameraX, py2 - mapCameraY + 1);
                    }
                }
            }
        }
    }

    public static final void drawMarkerIcons(Graphics g) {
        for (int i = 0; i < markerCount; i++) {
            byte v = markerTypes[i];
            Image s;
            if (v < 6 && v >= 0) {
                s = mapMarkerImages[v];
            } else {
                s = null;
            }
            if (s != null) {
                int px = toUnsigned(markerXs[i]);
                int py = toUnsigned(markerYs[i]);
                px *= 4;
                py *= 2;
                if (px < 240 + mapCameraX && px + s.getWidth() >= mapCameraX && py < 320 + mapCameraY && py + s.getHeight() >= mapCameraY) {
                    g.drawImage(s, px - mapCameraX, py - mapCameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static final void drawCityMarkers(Graphics g) {
        Graphics gg = backBufferGraphics;
        gg.setColor(0);
        for (int i = 0; i < spotCount; i++) {
            int px = toUnsigned(spotXs[i]);
            int py = toUnsigned(spotYs[i]);
            px *= 4;
            py *= 2;
            if (px < 240 + mapCameraX && px >= mapCameraX && py < 320 + mapCameraY && py >= mapCameraY) {
                gg.fillRect(px - mapCameraX - 1, py - mapCameraY, 4, 2);
                gg.fillRect(px - mapCameraX, py - mapCameraY - 1, 2, 4);
                if (spotCityIds[i] == cityIds[selectedCity]) {
                    if (cityIds[selectedCity] == playerCityId) {
                        playerCityMarkerSprite.draw(gg, px - mapCameraX, py - mapCameraY);
                    }
                    drawStatusIcons(gg, px, py, selectedCity);
                } else {
                    for (int j = 0; j < cityIds.length; j++) {
                        if (spotCityIds[i] == cityIds[j]) {
                            if (cityIds[j] == playerCityId) {
                                playerCityMarkerSprite.draw(gg, px - mapCameraX, py - mapCameraY);
                            }
                            drawStatusIcons(gg, px, py, j);
                        }
                    }
                }
            }
        }
    }

    public static final void drawSelectionArrows(Graphics g) {
        Graphics gg = backBufferGraphics;
        for (int i = 0; i < spotCount; i++) {
            int px = toUnsigned(spotXs[i]);
            int py = toUnsigned(spotYs[i]);
            px *= 4;
            py *= 2;
            if (px < 240 + mapCameraX && px >= mapCameraX && py < 320 + mapCameraY && py >= mapCameraY) {
                gg.fillRect(px - mapCameraX - 1, py - mapCameraY, 4, 2);
                gg.fillRect(px - mapCameraX, py - mapCameraY - 1, 2, 4);
                if (spotCityIds[i] == cityIds[selectedCity] && redrawMode != 1) {
                    int ox = computeShake();
                    int left = px - mapCameraX - 4 - arrowLeft.getWidth() + ox;
                    int topY = py - mapCameraY - (arrowLeft.getHeight() >> 1) + 24;
                    int right = px - mapCameraX + 4 - ox + 2;
                    g.drawImage(arrowLeft, left, topY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(arrowRight, right, topY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static final void drawCityLabels(Graphics g) {
        for (int i = 0; i < labelCount; i++) {
            int px = toUnsigned(labelXs[i]);
            int py = toUnsigned(labelYs[i]);
            px *= 4;
            py *= 2;
            if (px < 240 + mapCameraX && px + cityLabelWidth >= mapCameraX && py <= mapCameraY + (296 - (barHeight + 2)) + 0 && py >= mapCameraY + 0) {
                drawText(g, cityNames[i], px - mapCameraX, py - mapCameraY);
            }
        }
    }

    public static final void drawCrosshair(Graphics g, int px, int py) {
        int ox = px - mapCameraX + (mapMarkerImages[1].getWidth() >> 1);
        int oy = py - mapCameraY + (mapMarkerImages[1].getHeight() >> 1);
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
        if ((neighborStatusFlags[slot] & 0x40) >> 6 == 1) {
            conqueredCityMarkerSprite.draw(g, px - mapCameraX, py - mapCameraY);
        }
        if ((neighborStatusFlags[slot] & 1) == 1) icons++;
        if ((neighborStatusFlags[slot] & 2) >> 1 == 1 || (neighborStatusFlags[slot] & 4) >> 2 == 1 || (neighborStatusFlags[slot] & 16) >> 4 == 1)
            icons++;
        if ((neighborStatusFlags[slot] & 8) >> 3 == 1) icons++;
        // center the row of icons under the marker
        startX = px - (neighborStatusIcons[0].getWidth() * icons + 2 * (icons - 1) >> 1);
        py += 6;
        if ((neighborStatusFlags[slot] & 1) == 1) {
            g.drawImage(neighborStatusIcons[0], startX - mapCameraX, py - mapCameraY, Graphics.TOP | Graphics.LEFT);
            startX += neighborStatusIcons[0].getWidth() + 2;
        }
        if ((neighborStatusFlags[slot] & 8) >> 3 == 1) {
            g.drawImage(neighborStatusIcons[2], startX - mapCameraX, py - mapCameraY, Graphics.TOP | Graphics.LEFT);
            startX += neighborStatusIcons[2].getWidth() + 2;
        }
        if ((neighborStatusFlags[slot] & 4) >> 2 == 1) {
            g.drawImage(neighborStatusIcons[3], startX - mapCameraX, py - mapCameraY, Graphics.TOP | Graphics.LEFT);
            startX += neighborStatusIcons[3].getWidth() + 2;
        } else if ((neighborStatusFlags[slot] & 2) >> 1 == 1) {
            g.drawImage(neighborStatusIcons[1], startX - mapCameraX, py - mapCameraY, Graphics.TOP | Graphics.LEFT);
            startX += neighborStatusIcons[1].getWidth() + 2;
        } else if ((neighborStatusFlags[slot] & 16) >> 4 == 1) {
            g.drawImage(neighborStatusIcons[4], startX - mapCameraX, py - mapCameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void focusFirstCity() {
        selectedCity = 0;
        for (int i = 0; i < spotCount; i++) {
            if (spotCityIds[i] == cityIds[selectedCity]) {
                selectedCitySpot = i;
                computeMapCameraTarget();
                mapCameraX = mapCameraTargetX;
                mapCameraY = mapCameraTargetY;
                hintId = -1;
                currentLabel = cityNames[selectedCitySpot];
                return;
            }
        }
    }

    public static final void selectNextCity() {
        selectedCity++;
        hintId = -1;
        if (selectedCity >= cityIds.length) selectedCity = 0;
        for (int i = 0; i < spotCount; i++) {
            if (spotCityIds[i] == cityIds[selectedCity]) {
                selectedCitySpot = i;
                currentLabel = cityNames[i];
                return;
            }
        }
    }

    public static final void selectPreviousCity() {
        selectedCity--;
        hintId = -1;
        if (selectedCity < 0) selectedCity = cityIds.length - 1;
        for (int i = 0; i < spotCount; i++) {
            if (spotCityIds[i] == cityIds[selectedCity]) {
                selectedCitySpot = i;
                currentLabel = cityNames[i];
                return;
            }
        }
    }

    public static final void computeMapCameraTarget() {
        mapCameraTargetX = toUnsigned(spotXs[selectedCitySpot]) * 2 * 2 - 120;
        mapCameraTargetY = toUnsigned(spotYs[selectedCitySpot]) * 2 - 160;
        if (mapCameraTargetX + 240 > neighborMapMaxX * 2 * 2) mapCameraTargetX = neighborMapMaxX * 2 * 2 - 240;
        if (mapCameraTargetY + (296 - (barHeight + 2)) > neighborMapMaxY * 2)
            mapCameraTargetY = neighborMapMaxY * 2 - (296 - (barHeight + 2));
        if (mapCameraTargetX < 0) mapCameraTargetX = 0;
        if (mapCameraTargetY < 0) mapCameraTargetY = 0;
    }

    public static final void easeMapCamera() {
        if (mapCameraTargetX == mapCameraX && mapCameraTargetY == mapCameraY) {
            redrawMode = 0;
            return;
        }
        redrawMode = 1;
        // move a quarter of the remaining distance, snapping when it gets too small
        if ((mapCameraTargetX - mapCameraX) / 4 == 0) {
            mapCameraX = mapCameraTargetX;
        } else {
            mapCameraX += (mapCameraTargetX - mapCameraX) / 4;
        }
        if ((mapCameraTargetY - mapCameraY) / 4 == 0) {
            mapCameraY = mapCameraTargetY;
        } else {
            mapCameraY += (mapCameraTargetY - mapCameraY) / 4;
        }
    }

    public static final void updateNeighborMap(long deltaTime) {
        conqueredCityMarkerSprite.advanceTime(deltaTime);
        playerCityMarkerSprite.advanceTime(deltaTime);
        if (mapBufferStale == -1) mapBufferStale = 1;
        if (messageBoxVisible) {
            updateMessageBox(deltaTime);
            mapBufferStale = -1;
        } else if (statisticsOpen) {
            updateState(deltaTime);
        } else {
            if (actionPending) {
                if (neighborMenuNode == 1) {
                    animTime += deltaTime;
                    for (int i = 0; i < eventCount; i++) {
                        switch (keyEventQueue[i]) {
                            case 0:
                            case 1:
                                neighborInfoPage ^= 1;
                                playSoundEffect("/s04");
                                break;
                            case 5:
                                neighborMenuNode = 0;
                                actionPending = true;
                                break;
                        }
                    }
                } else if (neighborMenuNode == 5) {
                    updateScrollTimer(deltaTime);
                    updateMenu(deltaTime);
                } else {
                    updateMenu(deltaTime);
                }
                if (neighborMenuNode != 5) {
                    updateScrollTimer(deltaTime - (deltaTime >> 2));
                } else {
                    updateScrollTimer(1L);
                }
            } else {
                animTime += deltaTime;
                hintId = -1;
                for (int i = 0; i < eventCount; i++) {
                    switch (keyEventQueue[i]) {
                        case 2:
                            selectNextCity();
                            computeMapCameraTarget();
                            playSoundEffect("/s04");
                            break;
                        case 3:
                            selectPreviousCity();
                            computeMapCameraTarget();
                            playSoundEffect("/s04");
                            break;
                        case 4:
                            playSoundEffect("/s02");
                            mapCameraX = mapCameraTargetX;
                            mapCameraY = mapCameraTargetY;
                            mapBufferStale = 1;
                            if (cityIds[selectedCity] != playerCityId) {
                                highlightedActionSlot = -1;
                                actionPending = true;
                                updateCommandIcons();
                            } else {
                                statisticsOpen = true;
                                sideButtonImage = backButtonImage;
                            }
                            break;
                        case 5:
                            playSoundEffect("/s02");
                            gameState = 9;
                            mapBufferStale = 1;
                            mapCameraX = mapCameraTargetX;
                            mapCameraY = mapCameraTargetY;
                            requestRecenter();
                            applyDrag();
                            updateViewport();
                            addClip(0, 0, 240, 320);
                            break;
                    }
                }
                easeMapCamera();
            }
        }
        updateBlink(deltaTime);
        eventCount = 0;
    }

    private static final void onIdle() {
    }

    private static final void tickConquestBonuses() {
        for (int i = 0; i < attackMonthsLeft.length; i++) {
            if ((neighborStatusFlags[i] & 0x40) >> 6 == 1 && attackMonthsLeft[i] > 0) {
                attackMonthsLeft[i]--;
                happiness += 35;
            }
        }
        if (happiness > 100) happiness = 100;

    }

    private static final void tickNeighborTimers() {
        for (int i = 0; i < spyMonthsLeft.length; i++) {
            if (spyMonthsLeft[i] > 0) {
                spyMonthsLeft[i]--;
                if (spyMonthsLeft[i] == 0 && (neighborStatusFlags[i] & 4) >> 2 == 1) {
                    for (int j = 0; j < spotCount; j++) {
                        if (spotCityIds[j] == cityIds[i]) {
                            currentLabel = cityNames[j];
                            queueEvent(2, 154, -1);
                            playSoundEffect("/s10");
                            break;
                        }
                    }
                    neighborStatusFlags[i] &= -8;
                }
            } else if ((neighborStatusFlags[i] & 4) >> 2 == 1) neighborStatusFlags[i] &= -8;
        }
        for (int i = 0; i < tributeMonthsLeft.length; i++) {
            if (tributeMonthsLeft[i] > 0) {
                tributeMonthsLeft[i]--;
                if (tributeMonthsLeft[i] == 0 && tributePaidFlags[i] == 1) {
                    for (int j = 0; j < spotCount; j++) {
                        if (spotCityIds[j] == cityIds[i]) {
                            currentLabel = cityNames[j];
                            tributePaidFlags[i] = 0;
                            queueEvent(2, 146, -1);
                            playSoundEffect("/s09");
                            break;
                        }
                    }
                }
            } else if (tributePaidFlags[i] == 1) tributePaidFlags[i] = 0;
        }
        for (int i = 0; i < tradeMonthsLeft.length; i++) {
            if (tradeMonthsLeft[i] > 0) {
                tradeMonthsLeft[i]--;
                if ((neighborStatusFlags[i] & 1) == 1) {
                    if (tradeMonthsLeft[i] == 0) {
                        for (int j = 0; j < spotCount; j++) {
                            if (spotCityIds[j] == cityIds[i]) {
                                currentLabel = cityNames[j];
                                pushQueuedEvent(2, 147, -1, 9);
                                playSoundEffect("/s09");
                                break;
                            }
                        }
                        neighborStatusFlags[i] &= -2;
                    } else {
                        if (foodTradeFlags[i] == 1) {
                            if (tradePrices[i] <= 0 || foodStock >= 500) {
                                if (tributePaidFlags[i] != 1 && (neighborStatusFlags[i] & 0x40) >> 6 != 1) {
                                    gold += tradePrices[i];
                                } else if (tradePrices[i] < 0) {
                                    gold += tradePrices[i] + 20;
                                } else {
                                    gold += tradePrices[i] - 20;
                                }
                                if (tradePrices[i] > 0) {
                                    foodStock -= 500;
                                    if (foodStock < 0) foodStock = 0;
                                } else {
                                    foodStock += 500;
                                    if (foodStock > foodCapacity) foodStock = foodCapacity;
                                }
                            }
                        } else if (tradePrices[i] <= 0 || goodsStock >= 500) {
                            if (tributePaidFlags[i] != 1 && (neighborStatusFlags[i] & 0x40) >> 6 != 1) {
                                gold += tradePrices[i];
                            } else if (tradePrices[i] > 0) {
                                gold += tradePrices[i] - 20;
                            } else {
                                gold += tradePrices[i] + 20;
                            }
                            if (tradePrices[i] > 0) {
                                goodsStock -= 500;
                                if (goodsStock < 0) goodsStock = 0;
                            } else {
                                goodsStock += 500;
                                if (goodsStock > goodsCapacity) goodsStock = goodsCapacity;
                            }
                        }
                    }
                }
            } else if ((neighborStatusFlags[i] & 1) == 1) neighborStatusFlags[i] &= -2;
        }
        for (int i = 0; i < fortifyMonthsLeft.length; i++) {
            if (fortifyMonthsLeft[i] > 0 && (neighborStatusFlags[i] & 8) >> 3 == 1) {
                fortifyMonthsLeft[i]--;
                if (fortifyMonthsLeft[i] == 0) {
                    for (int j = 0; j < spotCount; j++) {
                        if (spotCityIds[j] == cityIds[i]) {
                            currentLabel = cityNames[j];
                            break;
                        }
                    }
                    neighborStatusFlags[i] &= -16;
                    pushQueuedEvent(2, 156, 3, 6);
                    playSoundEffect("/s11");
                }
            } else if ((neighborStatusFlags[i] & 8) >> 3 == 1) neighborStatusFlags[i] &= -16;
        }
        for (int i = 0; i < attackMonthsLeft.length; i++) {
            if (attackMonthsLeft[i] > 0 && (neighborStatusFlags[i] & 4) >> 2 != 1 && (neighborStatusFlags[i] & 0x40) >> 6 != 1) {
                attackMonthsLeft[i]--;
                if (attackMonthsLeft[i] == 0) {
                    if ((neighborStatusFlags[i] & 2) >> 1 != 1) {
                        for (int j = 0; j < spotCount; j++) {
                            if (spotCityIds[j] == cityIds[i]) {
                                currentLabel = cityNames[j];
                                break;
                            }
                        }
                        neighborStatusFlags[i] |= 32;
                        attackMonthsLeft[i] = attackIntervals[i];
                        troopCount = neighborSoldiers[i];
                        destroyRaidTargets();
                        pushQueuedEvent(2, 143, 1, 7);
                    } else {
                        for (int j = 0; j < spotCount; j++) {
                            if (spotCityIds[j] == cityIds[i]) {
                                currentLabel = cityNames[j];
                                resolveArmyAttack(i);
                                break;
                            }
                        }
                    }
                }
            } else if ((neighborStatusFlags[i] & 2) >> 1 == 1) neighborStatusFlags[i] &= -4;

        }
        advanceFrame();
    }

    private static final void proposeTrade() {
        if (rollTradeAccepted(selectedCity) == 1) {
            neighborStatusFlags[selectedCity] |= 1;
            tradeMonthsLeft[selectedCity] = 12;
            currentLabel = cityNames[selectedCitySpot];
            pushQueuedEvent(2, 150, -1, 9);
        } else {
            tradeMonthsLeft[selectedCity] = 2;
            currentLabel = cityNames[selectedCitySpot];
            playSoundEffect("/s09");
            queueEvent(2, 151, -1);
        }
    }

    private static final void sendSpy() {
        if (rollSpySuccess(selectedCity) == 1) {
            neighborStatusFlags[selectedCity] |= 4;
            spyMonthsLeft[selectedCity] = 18;
            currentLabel = cityNames[selectedCitySpot];
            pushQueuedEvent(2, 152, -1, 10);
        } else {
            spyMonthsLeft[selectedCity] = 2;
            currentLabel = cityNames[selectedCitySpot];
            if (citySizeLevel >= 2) attackMonthsLeft[selectedCity] = 1;
            playSoundEffect("/s10");
            queueEvent(2, 153, -1);
        }
    }

    private static final void sendArmy(int v) {
        soldiersMarching[selectedCity] = v;
        soldiersAtHome -= v;
        attackMonthsLeft[selectedCity] = 3;
        neighborStatusFlags[selectedCity] |= 2;
        neighborStatusFlags[selectedCity] &= -2;
        currentLabel = cityNames[selectedCitySpot];
        playSoundEffect("/s12");
        pushQueuedEvent(2, 148, 1, 7);

    }

    private static final void resolveArmyAttack(int slot) {
        neighborStatusFlags[slot] &= -4;
        if (rollAttackSuccess(soldiersMarching[slot], slot) == 1) {
            neighborStatusFlags[slot] |= 64;
            neighborStatusFlags[slot] &= -16;
            neighborStatusFlags[slot] &= -32;
            tributePaidFlags[slot] = 0;
            if (barracksBuilt) soldiersAtHome += soldiersMarching[slot];
            attackMonthsLeft[slot] = 6;
            playSoundEffect("/s17");
            pushQueuedEvent(2, 144, 1, 8);
        } else {
            tradeMonthsLeft[slot] = 2;
            spyMonthsLeft[slot] = 2;
            if (barracksBuilt) soldiersAtHome += soldiersMarching[slot] * 50 / 100;
            attackMonthsLeft[slot] = attackIntervals[slot];
            queueEvent(2, 149, -1);
        }
        soldiersMarching[slot] = 0;
    }

    static {
        keyEventQueue = new int[1];
        inputBlocked = false;
        awaitingKeyPress = false;
        fullViewQueued = false;
        tilePaletteIndex = -1;
        tileColorRemap = null;
        focusSearchStart = -1;
        gamePaused = false;
        announced = false;
        firstMenuEntry = true;
        mapCameraX = 0;
        mapCameraY = 0;
        neighborMapMaxX = 0;
        neighborMapMaxY = 0;
        cityIds = new byte[]{5, 2, 3, 4, 6};
        selectedCity = 0;
        selectedCitySpot = 0;
        cityLabelWidth = 30;
        neighborInfoPage = 0;
        troopCount = 0;
        mapBufferStale = 1;
        spyMonthsLeft = new int[]{0, 0, 0, 0, 6};
        tradeMonthsLeft = new int[]{0, 0, 0, 0, 0};
        tradePrices = new short[]{-5, 5, 2, 4, 6};
        foodTradeFlags = new byte[]{1, 0, 1, 1, 0};
        tributePaidFlags = new byte[]{0, 0, 0, 0, 0};
        tributeMonthsLeft = new int[]{0, 0, 0, 0, 0};
        fortifyMonthsLeft = new int[]{0, 0, 0, 0, 0};
        neighborSoldiers = new int[]{5, 2, 3, 4, 6};
        attackIntervals = new byte[]{3, 1, 25, 4, 12};
        soldiersMarching = new int[]{0, 0, 0, 0, 0};
        attackMonthsLeft = new int[]{5, 2, 3, 4, 6};
        neighborStatusFlags = new byte[]{64, 16, 64, 20, 64};
    }

	/** Handles the chosen command according to the current menu state. */
	private static final void handleMapCommand(int cmd) {
		// expanded, neighborInfoPage and hintId are reset on every command. The state 0 default clears
		// expanded again.
		actionIconsExpanded = true;
		neighborInfoPage = 0x00;
		hintId = -1;
		// State 0 leads to state 6, 2 or 1. States 3, 4, 7, 8 and 9 act only on command 2; any
		// other command returns to their parent state.
		switch (neighborMenuNode)
		{
			case 0x00:
				switch (cmd)
				{
					case 0x00:
					{
						neighborMenuNode = 0x06;
						actionPending = true;
						break;
					}
					case 0x01:
					{
						neighborMenuNode = 0x02;
						actionPending = true;
						break;
					}
					case 0x02:
					{
						neighborMenuNode = 0x01;
						actionPending = true;
						break;
					}
					default: {
						actionIconsExpanded = false;
						sideButtonImage = mapButtonImage;
						playSoundEffect("/s03");
					}
				}
				break;
			case 0x02:
				switch (cmd)
				{
					case 0x00:
					{
						neighborMenuNode = 0x03;
						actionPending = true;
						openTopMessageBox(182);
						break;
					}
					case 0x01:
					{
						neighborMenuNode = 0x04;
						actionPending = true;
						openTopMessageBox(240);
						break;
					}
					case 0x02:
					{
						neighborMenuNode = 0x05;
						openShortMessageBox();
						troopCount = 0x00;
						actionPending = true;
						break;
					}
					default:
					{
						neighborMenuNode = 0x00;
						actionPending = true;
						playSoundEffect("/s03");
					}
				}
				break;
			case 0x03:
				switch (cmd) {
					case 0x02: {
						sendSpy();
						neighborMenuNode = 0x00;
						break;
					}
					default: {
						neighborMenuNode = 0x02;
						actionPending = true;
						playSoundEffect("/s03");
					}
				}
				break;
			case 0x04:
				switch (cmd) {
					case 0x02: {
						neighborMenuNode = 0x00;
						// Setting bit 0x08 stops updateCommandIcons from offering fortifyIcon,
						// and makes drawNeighborInfoPanel show the stat boxes. This choice costs 500
						// (0x01f4) gold.
						neighborStatusFlags[selectedCity] |= 0x08;
						fortifyMonthsLeft[selectedCity] = 0x0c;
						currentLabel = cityNames[selectedCitySpot];
						gold -= 0x01f4;
						if (announced)
							playSoundEffect("/s21");
						queueEvent(0x02, 0x9b, 0x03);
						break;
					}
					default: {
						neighborMenuNode = 0x02;
						actionPending = true;
						playSoundEffect("/s03");
					}
				}
				break;
			case 0x05:
				switch (cmd) {
					case 0x01: {
						// troopCount is kept within 0..soldiersAtHome.
						if (++troopCount > soldiersAtHome)
							troopCount = soldiersAtHome;
						actionPending = true;
						hintId = 0x0073;
						break;
					}
					case 0x02: {
						// Only a nonzero count is committed; the cursor resets either way.
						if (troopCount > 0)
							sendArmy(troopCount);
						troopCount = 0x00;
						neighborMenuNode = 0x00;
						restoreTopMessageBox();
						break;
					}
					case 0x03: {
						if (--troopCount < 0)
							troopCount = 0x00;
						actionPending = true;
						hintId = 0x0074;
						break;
					}
					default: {
						neighborMenuNode = 0x02;
						actionPending = true;
						playSoundEffect("/s03");
					}
				}
				break;
			case 0x06:
				switch (cmd) {
					case 0x00: {
						neighborMenuNode = 0x07;
						actionPending = true;
						// The sign of tradePrices picks between two screen texts.
						if (tradePrices[selectedCity] < 0)
							openTopMessageBox(177);
						else
							openTopMessageBox(178);
						break;
					}
					case 0x01: {
						neighborMenuNode = 0x09;
						actionPending = true;
						openTopMessageBox(181);
						break;
					}
					case 0x02: {
						neighborMenuNode = 0x08;
						actionPending = true;
						if (tradePrices[selectedCity] < 0)
							openTopMessageBox(179);
						else
							openTopMessageBox(180);
						break;
					}
					default: {
						neighborMenuNode = 0x00;
						actionPending = true;
						playSoundEffect("/s03");
					}
				}
				break;
			case 0x07:
				switch (cmd) {
					case 0x02: {
						neighborMenuNode = 0x00;
						proposeTrade();
						break;
					}
					default: {
						neighborMenuNode = 0x06;
						actionPending = true;
						break;
					}
				}
				break;
			case 0x08:
				switch (cmd) {
					case 0x02: {
						neighborMenuNode = 0x00;
						proposeTrade();
						break;
					}
					default: {
						neighborMenuNode = 0x06;
						actionPending = true;
						break;
					}
				}
				break;
			case 0x09:
				switch (cmd) {
					case 0x02: {
						tributePaidFlags[selectedCity] = 0x01;
						tributeMonthsLeft[selectedCity] = 0x12;
						gold -= tributeCosts[selectedCity];
						neighborMenuNode = 0x00;
						currentLabel = cityNames[selectedCitySpot];
						queueEvent(0x02, 0x91, -1);
						neighborMenuNode = 0x00;
						break;
					}
					default: {
						neighborMenuNode = 0x06;
						actionPending = true;
					}
				}
				break;
		}
		// selectItem clears actionPending before calling here, so this reset runs when no branch
		// kept the menu open.
		if (!actionPending) {
			mapBufferStale = 0x01;
			sideButtonImage = mapButtonImage;
		}
		advanceFrame();
	}

	// Back from the short troop box to the tall box that the other commands use.
	private static final void restoreTopMessageBox() {
		startX = 43;
		textBoxY = 29;
		width = 153;
		height = 56;
	}

	/** Sets each command's icon according to the current menu state. */
	private static final void updateCommandIcons() {
		// All four slots are cleared first, so icons from the previous state never remain.
		sideButtonImage = backButtonImage;
		actionIcons[0] = null;
		actionIcons[2] = null;
		actionIcons[1] = null;
		actionIcons[3] = null;
		switch (neighborMenuNode) {
			case 0x00:
				actionIcons[2] = statisticsIcon;
				// When the slot's city id equals playerCityId, only this icon is offered. Bit 0x02
				// also returns with it alone.
				if (cityIds[selectedCity] != playerCityId) {
					if ((neighborStatusFlags[selectedCity] & 0x02) >> 0x01 == 1) {
						return;
					}
					if (((neighborStatusFlags[selectedCity] & 0x01) != 1 && tradeMonthsLeft[selectedCity] == 0
							|| tributePaidFlags[selectedCity] != 1 && (neighborStatusFlags[selectedCity] & 0x40) >> 0x06 != 1)
							&& ((neighborStatusFlags[selectedCity] & 0x10) >> 0x04 == 1
									&& (neighborStatusFlags[selectedCity] & 0x04) >> 0x02 == 1
									|| (neighborStatusFlags[selectedCity] & 0x10) >> 0x04 != 1)) {
						if (foodTradeFlags[selectedCity] == 1) {
							// A positive tradePrices needs foodStock nonzero (facing 1) or
							// goodsStock nonzero (other facing). A negative value always qualifies;
							// zero never does.
							if (tradePrices[selectedCity] > 0 && foodStock != 0 || tradePrices[selectedCity] < 0) {
								actionIcons[0] = tradeIcon;
							}
						} else if (tradePrices[selectedCity] > 0 && goodsStock != 0 || tradePrices[selectedCity] < 0) {
							actionIcons[0] = tradeIcon;
						}
					}
					if ((neighborStatusFlags[selectedCity] & 0x04) >> 0x02 != 1 && (neighborStatusFlags[selectedCity] & 0x10) >> 0x04 == 1
							|| (neighborStatusFlags[selectedCity] & 0x40) >> 0x06 != 1
									&& (neighborStatusFlags[selectedCity] & 0x04) >> 0x02 != 1 && soldiersAtHome > 0
							|| (neighborStatusFlags[selectedCity] & 0x08) >> 0x03 != 1
									&& (neighborStatusFlags[selectedCity] & 0x40) >> 0x06 != 1) {
						actionIcons[1] = militaryIcon;
					}
				}
				break;
			case 0x02:
				if ((neighborStatusFlags[selectedCity] & 0x04) >> 0x02 != 1 && (neighborStatusFlags[selectedCity] & 0x10) >> 0x04 == 1) {
					actionIcons[0] = spyIcon;
				}
				if ((neighborStatusFlags[selectedCity] & 0x40) >> 0x06 != 1 && (neighborStatusFlags[selectedCity] & 0x04) >> 0x02 != 1
						&& soldiersAtHome > 0) {
					actionIcons[2] = sendTroopsIcon;
				}
				if ((neighborStatusFlags[selectedCity] & 0x08) >> 0x03 != 1 && (neighborStatusFlags[selectedCity] & 0x40) >> 0x06 != 1) {
					actionIcons[1] = fortifyIcon;
				}
				actionIcons[3] = null;
				break;
			case 0x03:
			case 0x04:
			case 0x07:
			case 0x08:
			case 0x09:
				actionIcons[0] = mapBackIcon;
				actionIcons[2] = mapOkIcon;
				actionIcons[1] = null;
				actionIcons[3] = null;
				break;
			case 0x05:
				actionIcons[0] = mapBackIcon;
				actionIcons[2] = mapOkIcon;
				actionIcons[1] = moreTroopsIcon;
				actionIcons[3] = fewerTroopsIcon;
				break;
			case 0x06:
				if ((neighborStatusFlags[selectedCity] & 0x01) != 1 && tradeMonthsLeft[selectedCity] == 0) {
					// Facing 1 offers foodIcon in slot 0; the other facing offers goodsIcon in slot
					// 2.
					if (foodTradeFlags[selectedCity] == 1) {
						if (tradePrices[selectedCity] > 0 && foodStock != 0 || tradePrices[selectedCity] < 0) {
							actionIcons[0] = foodIcon;
						}
					} else if (tradePrices[selectedCity] > 0 && goodsStock != 0 || tradePrices[selectedCity] < 0) {
						actionIcons[2] = goodsIcon;
					}
				}
				if (tributePaidFlags[selectedCity] != 1 && (neighborStatusFlags[selectedCity] & 0x40) >> 0x06 != 1) {
					actionIcons[1] = tributeIcon;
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

	public static final void drawNeighborInfoPanel(final Graphics graphics) {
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
		if (neighborInfoPage == 0x00) {
			drawLabelPanel(graphics, panel_x +
					categoryImages[5].getWidth() + 3 + 1,
					panel_y + 28, 100, categoryImages[5].getHeight() + 2, 197, 0x01);
			drawImageOutline(graphics, categoryImages[5],
					panel_x + 3, panel_y + 28, 6186617, 16777215);
			// Bit 0x40 hides the status icons, and text 193 replaces them. Icon precedence is
			// 0x02, then 0x04, then 0x10.
			if (((neighborStatusFlags[selectedCity] & 0x40) >> 0x06 == 1 ? 1
					: 0) == 0) {
				if ((neighborStatusFlags[selectedCity] & 0x08) >> 0x03 == 1) {
					graphics.drawImage(neighborStatusIcons[2], panel_x + 3 + 2, panel_y +
							68, Graphics.TOP | Graphics.LEFT);
				}
				if ((neighborStatusFlags[selectedCity] & 0x02) >> 0x01 == 1) {
					graphics.drawImage(neighborStatusIcons[1], panel_x + 3 + 2, panel_y +
							88, Graphics.TOP | Graphics.LEFT);
				} else if ((neighborStatusFlags[selectedCity] & 0x04) >> 0x02 == 1) {
					graphics.drawImage(neighborStatusIcons[3], panel_x + 3 + 2, panel_y +
							88, Graphics.TOP | Graphics.LEFT);
				} else if ((neighborStatusFlags[selectedCity] & 0x10) >> 0x04 == 1)
					graphics.drawImage(neighborStatusIcons[4], panel_x + 3 + 2, panel_y +
							88, Graphics.TOP | Graphics.LEFT);
			}
			if ((neighborStatusFlags[selectedCity] & 0x08) >> 0x03 == 1 ||
					(neighborStatusFlags[selectedCity] & 0x40) >> 0x06 == 1) {
				drawBeveledBox(graphics, panel_x + 2 + 1, panel_y + 87
						+ 25 + 1, 140, 194);
				drawBeveledBox(graphics, panel_x + 2 + 1, panel_y + 102 + 25
						+ 1, 140, 195);
			}
			drawText(graphics, cityNames[selectedCitySpot],
					panel_x + 3 + 1 + 2, panel_y + 5);
			if (((neighborStatusFlags[selectedCity] & 0x40) >> 0x06 == 1 ? 1
					: 0) == 0) {
				if ((neighborStatusFlags[selectedCity] & 0x08) >> 0x03 == 1) {
					drawText(graphics, 191, panel_x + 3 + 2 + 2 +
							neighborStatusIcons[2].getWidth(), panel_y + 68, Graphics.TOP | Graphics.LEFT);
				}
				if ((neighborStatusFlags[selectedCity] & 0x02) >> 0x01 == 1) {
					drawWrappedText(graphics, 186, panel_x + 3 + 2 + 2 +
							neighborStatusIcons[3].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							Graphics.TOP | Graphics.LEFT);
				} else if ((neighborStatusFlags[selectedCity] & 0x04) >> 0x02 == 1) {
					drawWrappedText(graphics, 187, panel_x + 3 + 2 + 2 +
							neighborStatusIcons[3].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							Graphics.TOP | Graphics.LEFT);
				} else if ((neighborStatusFlags[selectedCity] & 0x10) >> 0x04 == 1) {
					drawWrappedText(graphics, 188, panel_x + 3 + 2 + 2 +
							neighborStatusIcons[3].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				drawWrappedText(graphics, 193, panel_x + 3 + 2,
						panel_y + 68, 0x9a, 0x28, 0x00, Graphics.TOP | Graphics.LEFT);
			}
			if ((neighborStatusFlags[selectedCity] & 0x08) >> 0x03 == 1 ||
					(neighborStatusFlags[selectedCity] & 0x40) >> 0x06 == 1) {
				// Negative stats are displayed as 0.
				if (neighborSoldiers[selectedCity] < 0) {
					drawIntText(graphics, 0x00, panel_x +
							3 + 120, panel_y + 113, Graphics.TOP | Graphics.RIGHT);
				} else {
					drawIntText(graphics, neighborSoldiers[selectedCity],
							panel_x + 3 + 120, panel_y + 113, Graphics.TOP | Graphics.RIGHT);
				}
				if (defenseValues[selectedCity] < 0) {
					drawIntText(graphics, 0x00,
							panel_x + 3 + 120, panel_y + 128, Graphics.TOP | Graphics.RIGHT);
				} else {
					drawIntText(graphics, defenseValues[selectedCity],
							panel_x + 3 + 120, panel_y + 128, Graphics.TOP | Graphics.RIGHT);
				}
			}
			graphics.setClip(0, 0, 240, 320);
		} else {
			drawLabelPanel(graphics, panel_x + categoryImages[3].getWidth() +
					3 + 1, panel_y + 28, 100, categoryImages[3].getHeight() + 2, 199,
					0x01);
			drawImageOutline(graphics, categoryImages[3],
					panel_x + 3, panel_y + 28, 6186617, 16777215);
			if ((neighborStatusFlags[selectedCity] & 0x01) == 1) {
				graphics.drawImage(neighborStatusIcons[0], panel_x + 3 + 2, panel_y +
						88, Graphics.TOP | Graphics.LEFT);
				if (foodTradeFlags[selectedCity] == 1) {
					drawBeveledBox(graphics, panel_x + 2 + 1, panel_y + 87
							+ 25 + 1, 157, 189);
				} else {
					drawBeveledBox(graphics, panel_x + 2 + 1, panel_y + 87
							+ 25 + 1, 157, 190);
				}
			}
			drawText(graphics, cityNames[selectedCitySpot],
					panel_x + 3 + 1 + 2, panel_y + 5);
			if ((neighborStatusFlags[selectedCity] & 0x01) == 1) {
				if (tradePrices[selectedCity] < 0) {
					drawWrappedText(graphics, 184, panel_x + 3 + 2 + 2 +
							neighborStatusIcons[2].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							Graphics.TOP | Graphics.LEFT);
				} else {
					drawWrappedText(graphics, 185, panel_x + 3 + 2 + 2 +
							neighborStatusIcons[2].getWidth(), panel_y + 88, 0x78, 0x28, 0x00,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			if (tributePaidFlags[selectedCity] == 1 &&
					tributeMonthsLeft[selectedCity] > 0) {
				drawText(graphics, 196, panel_x + 3 + 2,
						panel_y + 68, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(0, 0, 240, 320);
		}
		drawFrame(graphics, panel_x, panel_y, 160, 150);
		// The up arrow shifts down by shake while the down arrow shifts up, so the two move in
		// opposite directions.
		final int shake = computeShake();
		graphics.drawImage(arrowUpImage, panel_x + 14,
				panel_y + 25 + shake, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(arrowDownImage, panel_x +
				14, panel_y + 53 - shake, Graphics.TOP | Graphics.LEFT);
	}

	private static final void drawPortrait(final Graphics graphics, final short[] option) {
		portraitShown = true;
		graphics.setClip(0, 0, 240, 320);
		currentPortrait = portraitTextId;
		// The text is shown while reloadingTexts is false. After a save it is shown only with
		// reportedProgress above 0 in gameState 9. Single-line text sits 3 px lower.
		if (!reloadingTexts || reloadingTexts && reportedProgress > 0 && gameState == 9) {
			if (getTextLineCount(currentPortrait, 174) == 1)
				drawWrappedText(graphics, currentPortrait, 35, 320 -
						barHeight - 55 - 4 + 3, 0xb4, 0x1e, 0,
						Graphics.TOP | Graphics.LEFT);
			else
				drawWrappedText(graphics, currentPortrait, 35, 320 -
						barHeight - 55 - 4, 0xb4, 0x1e, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static final void setPortrait(final short[] option) {
		// drawPortrait reads the text id from portraitTextId, so this must run before it.
		portraitTextId = option[2];
	}

	private static final void goBack() {
		// gameState 20 only returns to 13; any other state restores the view.
		if (gameState == 20) {
			gameState = 13;
		} else {
			infoScreen = false;
			updateViewport();
			sideButtonImage = mapButtonImage;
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
		labelTextId = option[1 + 3 * option[1] + 1];
		// The arrows are hidden in the same case where shiftOption locks index 0.
		if (!(currentScriptId == 5 && scriptFileId == 1 && option[1] == 0)) {
			graphics.drawImage(arrowLeft, 0x2a + offset,
					bottomY - 9, Graphics.TOP | Graphics.RIGHT);
			graphics.drawImage(arrowRight, 0xc6 - offset,
					bottomY - 9, Graphics.TOP | Graphics.LEFT);
		}
		if (labelTextId == 297 || labelTextId == 264) {
			drawText(graphics, labelTextId, 0x73, bottomY, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			drawText(graphics, labelTextId, 0x78, bottomY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		hintId = 291;
		drawText(graphics, hintId, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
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
					bottomY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Wraps option[1] by dir into 0..optionEntryCount-1. Java's % keeps the sign, so a negative result
	 * gets optionEntryCount added: index 0, dir -1, optionEntryCount 3 gives -1, then 2. optionEntryCount must be
	 * nonzero here, or the modulo throws ArithmeticException.
	 */
	private static final void shiftOption(final short[] option, int dir, final int unused) {
		if (dir != 0) {
			short value = (short) ((short) (option[1] + dir) %
					optionEntryCount);
			if (value < 0)
				value += optionEntryCount;
			// With currentScriptId 5 and scriptFileId 1, index 0 is locked and option[1] stays
			// unchanged. With currentScriptId 0 and scriptFileId 2, index 1 is skipped: forward from
			// 0, dir becomes 2 (0 to 2); backward from 2, it becomes -2 (2 to 0).
			if (currentScriptId == 5 && scriptFileId == 1 &&
					option[1] == 0 || currentScriptId == 0 && scriptFileId == 2 &&
					option[1] == 0 || currentScriptId == 0 && scriptFileId == 2 &&
					option[1] == 2) {
				if (currentScriptId == 0 && scriptFileId == 2) {
					short originDir = option[1];
					if (dir > 0 && option[1] == 0)
						dir++;
					else if (dir < 0 && option[1] == 2)
						dir--;
					value = (short) ((short) (originDir + dir) %
							optionEntryCount);
					if (value < 0)
						value += optionEntryCount;
					option[1] = value;
				}
			} else
				option[1] = value;
		}
	}

	private static final void setOrShiftOption(final short[] option, final int dir, final int unused) {
		// In these input modes dir is ignored and the index is forced to 1.
		if (savedDuringLevel == 1 && savedRandomLevel == 0 || savedDuringLevel == 0)
			option[1] = 1;
		else {
			shiftOption(option, dir, unused);
		}
	}

	private static final void moveSelection(final short[] option, final int dir, final int unused) {
		// In this mode script 1 cycles through 0..saveVersion. In the other branch it cycles
		// through 1..saveVersion and skips 0. The end checks run before the modulo, so both ends
		// wrap here.
		if (savedDuringLevel == 1 && savedRandomLevel == 0) {
			if (option[1] == saveVersion && dir > 0 &&
					currentScriptId == 1) {
				option[1] = 0;
				// A selectedLevel of -1 marks a forward wrap to index 0. A backward wrap sets it to
				// saveVersion - 1.
				selectedLevel = -1;
			} else if (option[1] == 0 && dir < 0 && currentScriptId == 1) {
				option[1] = (short) saveVersion;
				selectedLevel = (byte) (saveVersion -
						1);
			} else if (dir != 0) {
				short index = (short) ((short) (option[1] + dir) %
						optionEntryCount);
				if (index < 0)
					index += optionEntryCount;
				option[1] = index;
				if (dir > 0)
					selectedLevel++;
				else
					selectedLevel--;
				// selectedLevel also becomes -1 when the modulo wrap lands on 0.
				if (option[1] == 0 && dir > 0)
					selectedLevel = -1;
			}
		} else {
			if (option[1] == saveVersion && dir > 0 &&
					currentScriptId == 1) {
				option[1] = 1;
				selectedLevel = 0;
			} else if (option[1] == 1 && dir < 0 &&
					currentScriptId == 1) {
				option[1] = (short) saveVersion;
				selectedLevel = (byte) (saveVersion -
						1);
			} else if (dir != 0) {
				short index = (short) ((short) (option[1] + dir) %
						optionEntryCount);
				if (index < 0)
					index += optionEntryCount;
				option[1] = index;
				if (dir > 0)
					selectedLevel++;
				else
					selectedLevel--;
			}
		}
	}

	private static final void enterMenu(final short[] option) {
		// Computed as (length - 2) / 3, so length 11 gives 3 entries. A length below 5 gives 0,
		// and the wrapping in shiftOption and moveSelection would then divide by zero.
		optionEntryCount = currentScript[focusIndex].length - 2;
		optionEntryCount /= 3;
		if (currentScriptId == 0 && scriptFileId != 2 ||
				currentScriptId == 1 && scriptFileId == 0) {
			backButtonVisible = false;
		} else {
			backButtonVisible = true;
		}
		if (currentScriptId == 0 && scriptFileId == 2) {
			if (option[1] == 3 || option[1] == 4) {
				resolveCommand();
			}
		}
		if (currentScriptId == 1 && scriptFileId == 0 ||
				currentScriptId == 6 && scriptFileId == 1 ||
				currentScriptId == 1 && scriptFileId == 2) {
			if (announced)
				option[1] = 0;
			else
				option[1] = 1;
		}

		if (currentScriptId == 1 && scriptFileId == 0) {
			backEnabled = false;
		} else {
			backEnabled = true;
		}
		confirmEnabled = true;
		sideButtonTextId = -1;
		// This must run after optionEntryCount is set, because shiftOption divides by it. stepBackOnMenuEntry is
		// one-shot: it steps the entry back once, so index 0 of 3 becomes 2.
		if (stepBackOnMenuEntry) {
			stepBackOnMenuEntry = false;
			shiftOption(option, -1, 0);
		}
		addClip(0, 0, 240, 320);
	}

	private static final void leaveMenu(final short[] option) {
		backButtonVisible = true;
		if (scriptFileId == 0) {
			runScriptStep(1);
			saveOrLoadState(false, true);
			// With saveDataPresent 1, a second script step runs and the menu is not re-entered.
			if (saveDataPresent == 1)
				runScriptStep(1);
			else {
				enterMenu(option);
				// This must follow enterMenu, which sets backEnabled to true except for
				// currentScriptId 1 with scriptFileId 0.
				backEnabled = false;
			}
		} else {
			enterMenu(option);
		}
		lastResult = 0;
	}

	private static final void moveNextOption(final short[] option) {
		backButtonVisible = true;
		// Recomputed here because setOrShiftOption can reach shiftOption, which divides by
		// optionEntryCount.
		optionEntryCount = currentScript[focusIndex].length - 2;
		optionEntryCount /= 3;
		if (savedDuringLevel == 1 && savedRandomLevel == 0 || savedDuringLevel == 0) {
			if (currentScriptId == 2 && option[1] == 0) {
				setOrShiftOption(option, 1, 0);
			}
		}
		confirmEnabled = true;
		backEnabled = true;
		sideButtonTextId = -1;
	}

	private static final void movePrevOption(final short[] option) {
		backButtonVisible = true;
		optionEntryCount = currentScript[focusIndex].length - 2;
		optionEntryCount /= 3;
		// Unlike moveNextOption, this accepts savedDuringLevel 1 only with savedRandomLevel 1. The move is always
		// +1, and only for currentScriptId 1 at index 0.
		if (savedDuringLevel == 1 && savedRandomLevel == 1 || savedDuringLevel == 0) {
			if (currentScriptId == 1 && option[1] == 0) {
				moveSelection(option, 1, 0);
			}
		}
		confirmEnabled = true;
		backEnabled = true;
		sideButtonTextId = -1;
	}

    private static final void handleBranchEvent(short[] event) {
        // Each event holds three-short entries starting at index 2, picked by event[1]. Entry + 1
        // is the next script step and entry + 2 an action, where a negative action means none. For
        // event[1] = 1 the step is at index 6 and the action at 7.
        int offset = event[1] * 3 + 2;
        if (event[offset + 2] >= 0) {
            // In stage 2, option 1 dispatches its action only when savedDuringLevel is 0; otherwise the
            // cursor is cleared and step 4 runs. Other branches set branchTaken, which startLevel
            // reads to reuse randomLevelNumber.
            if (currentScriptId == 2 && event[1] == 1) {
                if (savedDuringLevel == 0) {
                    dispatchAction(event[offset + 2]);
                } else {
                    selectedLevel = -1;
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
        selectedLevel = (byte) (event[1] - 1);
        if (unlockAllCheat || unlockLevelsCheat) {
            saveVersion = 10;
        }

        if (scriptFileId != 0) {
            backButtonVisible = true;
        }

        int offset = event[1] * 3 + 2;
        if (event[offset + 2] >= 0) {
            dispatchAction(event[offset + 2]);
        }

        // One script step is skipped only in stage 0 of script 1, for option 1, with saveVersion
        // below 3. Skip and cheat modes set it to 10, so they always take the plain step.
        if (saveVersion >= 3 || currentScriptId != 0 || event[1] != 1 || scriptFileId != 1) {
            portraitShown = false;
            runScriptStep(event[offset + 1]);
        } else {
            portraitShown = false;
            runScriptStep(event[offset + 1] + 1);
        }

    }

    /**
     * State 20 reloads text set 4 only, state 15 sets 4 and 3, any other state all five.
     * setProgress repaints after each step.
     */
    private static final void playEndingSequence(short[] event) {
        if (gameState == 20) {
            reloadingTexts = true;
            setProgress(20);
            initTexts();
            setProgress(40);
            setProgress(60);
            loadTexts(4);
            setProgress(80);
            setProgress(100);
        } else if (gameState == 15) {
            reloadingTexts = true;
            setProgress(20);
            initTexts();
            setProgress(40);
            setProgress(60);
            loadTexts(4);
            setProgress(80);
            loadTexts(3);
            setProgress(100);
        } else {
            initTexts();
            loadTexts(4);
            reloadingTexts = true;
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

        reloadingTexts = false;
        // dialogOpen stays true around the save so drawResultScreen shows the progress bar
        // meanwhile.
        dialogOpen = true;
        saveOrLoadState(true, true);
        dialogOpen = false;
        if (gameState == 20) {
            runScriptStep(1);
            backButtonVisible = true;
        }

    }

    private static final void drawResultScreen(Graphics graphics, short[] event) {
        portraitShown = false;
        graphics.setClip(0, 0, 240, 320);
        int bob = computeBobOffset();
        // Works out to 307 - barHeight, e.g. 287 with a 20-pixel soft key bar.
        bottomY = 320 - barHeight - 55 - 4 + 55 - 9;
        if (textScrollLine != 0) {
            // x is centred by subtracting half the image width. The up arrow shows only once
            // scrolled past the first line.
            graphics.drawImage(arrowUpImage, 120 - arrowUpImage.getWidth() / 2, 320 - barHeight - 55 - 4 + 3 - bob / 2, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            addClip(0, 0, 240, 320);
        }

        // The down arrow shows while lines remain below the last visible one.
        if (textScrollLine < totalLines - visibleLines) {
            graphics.drawImage(arrowDownImage, 120 - arrowUpImage.getWidth() / 2, 320 - barHeight - 55 - 4 + 55 + bob / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            addClip(0, 0, 240, 320);
        }

        drawWrappedText(graphics, displayedTextId, startX, textBoxY + 2, width, height, textScrollLine, Graphics.TOP | Graphics.LEFT);
        // Same stage, script and option triple as in openPanel; these get the other hint and clear
        // backButtonVisible.
        if (currentScriptId == 3 && scriptFileId == 1 && event[1] == 0 || currentScriptId == 6 && scriptFileId == 2 && event[1] == 0 || currentScriptId == 8 && scriptFileId == 2 && event[1] == 0) {
            sideButtonTextId = -1;
            hintId = 291;
            backButtonVisible = false;
        } else {
            sideButtonTextId = 295;
            hintId = 294;
        }

        // The anchor pins the hint to the screen's bottom-right corner.
        drawText(graphics, hintId, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        if (dialogOpen) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.drawLine(40, 320 - barHeight - 55 - 4 - 10, 200, 320 - barHeight - 55 - 4 - 10);
            graphics.drawLine(40, 320 - barHeight - 55 - 4 - 5, 200, 320 - barHeight - 55 - 4 - 5);
            graphics.drawLine(40, 320 - barHeight - 55 - 4 - 10, 40, 320 - barHeight - 55 - 4 - 5);
            graphics.drawLine(200, 320 - barHeight - 55 - 4 - 10, 200, 320 - barHeight - 55 - 4 - 5);
            // Red bar in a 160-pixel frame from x 40 to 200; 50 percent fills 80 pixels.
            graphics.fillRect(40, 320 - barHeight - 55 - 4 - 10, 160 * progressPercent / 100, 5);
        }

    }

    private static final void drawTextPanel(Graphics graphics, short[] event) {
        labelTextId = event[event[1] * 3 + 2];
        // The y expression cancels to 9 whatever barHeight is.
        drawText(graphics, labelTextId, 6, 320 - (barHeight + 2) - (320 - (barHeight + 2)) + 11 - 2, Graphics.VCENTER | Graphics.LEFT);
        backButtonVisible = true;
    }

    private static final void drawListScreen(Graphics graphics, short[] event) {
        int bob = computeBobOffset();
        labelTextId = event[event[1] * 3 + 2];
        graphics.setColor(16774591);
        graphics.fillRect(3, 3, 234, 320 - (barHeight + 2) - 6);
        drawFrame(graphics, 0, 0, 240, 320 - (barHeight + 2));
        graphics.setColor(6186617);
        graphics.fillRect(0, 22, 238, 2);
        graphics.fillRect(0, 320 - (barHeight + 2) - 3 - 22, 238, 2);
        if (firstVisibleRow != 1) {
            graphics.drawImage(arrowUpImage, 120 - arrowUpImage.getWidth() / 2, 23 - bob / 2, Graphics.BOTTOM | Graphics.LEFT);
        }

        // firstVisibleRow is 1-based and stops at 10 - visibleRows + 1, so the last row shown is
        // score 10. With 8 visible rows it stops at 3.
        if (firstVisibleRow < 10 - visibleRows + 1) {
            graphics.drawImage(arrowDownImage, 120 - arrowUpImage.getWidth() / 2, 320 - (barHeight + 2) - 3 - 22 + bob / 2 + 2, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(0);

        for(int row = 0; row < visibleRows; ++row) {
            drawAlignedText(graphics, separatorText, 12, 22 + arrowUpImage.getHeight() / 2 + row * 22 + 1, Graphics.TOP | Graphics.LEFT);
        }

        for(int row = 0; row < visibleRows; ++row) {
            drawText(graphics, labelTextId, 17, 22 + arrowUpImage.getHeight() / 2 + row * 22 + 1, Graphics.TOP | Graphics.LEFT);
            drawIntText(graphics, firstVisibleRow + row, 57, 22 + arrowUpImage.getHeight() / 2 + row * 22 + 1, Graphics.TOP | Graphics.LEFT);
            // The score is right-aligned at x 222; scores must hold at least
            // 10 entries.
            drawIntText(graphics, bestScores[firstVisibleRow - 1 + row], 222, 22 + arrowUpImage.getHeight() / 2 + row * 22 + 1, Graphics.TOP | Graphics.RIGHT);
        }

        hintId = -1;
    }

    private static final void drawScoreScreen(Graphics graphics, short[] event) {
        labelTextId = event[event[1] * 3 + 2];
        drawText(graphics, labelTextId, 6, 320 - (barHeight + 2) - 22 - 3, Graphics.TOP | Graphics.LEFT);
        scoreTotal = 0;

        for(int index = 0; index < 10; ++index) {
            scoreTotal += bestScores[index];
        }

        drawIntText(graphics, scoreTotal, 222, 320 - (barHeight + 2) - 22 - 3, Graphics.TOP | Graphics.RIGHT);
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

            if (textScrollLine < totalLines - visibleLines) {
                ++textScrollLine;
            }
        } else if (direction < 0) {
            if (firstVisibleRow > 1) {
                --firstVisibleRow;
            }

            if (textScrollLine > 0) {
                --textScrollLine;
            }
        }

    }

    private static final void openPanel(short[] event) {
        textScrollLine = 0;
        confirmEnabled = true;
        labelTextId = event[event[1] * 3 + 2];
        displayedTextId = labelTextId;
        width = 170;
        height = 45;
        startX = 36;
        textBoxY = 320 - barHeight - 55 - 4 + 6;
        setState(displayedTextId);
        // At most ten 22-pixel rows fit above the soft key bar; with barHeight 60, (276 - 62) /
        // 22 = 9.
        visibleRows = (276 - (barHeight + 2)) / 22 < 10 ? (276 - (barHeight + 2)) / 22 : 10;
        if (currentScriptId == 3 && scriptFileId == 1 && event[1] == 0 || currentScriptId == 6 && scriptFileId == 2 && event[1] == 0 || currentScriptId == 8 && scriptFileId == 2 && event[1] == 0) {
            backEnabled = false;
        } else {
            backEnabled = true;
        }

        backButtonVisible = false;
        // In stages 3 and 4 of script 1, option 0 dispatches its action at once when savedDuringLevel is
        // 0.
        if (savedDuringLevel == 0 && scriptFileId == 1 && (currentScriptId == 4 && event[1] == 0 || currentScriptId == 3 && event[1] == 0)) {
            dispatchAction(event[event[1] * 3 + 2 + 2]);
        }

    }

    private static final void openPanelQuiet(short[] event) {
        backButtonVisible = false;
        openPanel(event);
    }

    private static final void runNextEvent(short[] event) {
        int offset = event[1] * 3 + 2;
        if (event[offset + 2] >= 0) {
            dispatchAction(event[offset + 2]);
        }

        // This combination marks the intro shown and restarts the script at step 0 instead of the
        // entry's step.
        if (currentScriptId == 3 && scriptFileId == 1 && event[1] == 0) {
            stepBackOnMenuEntry = true;
            runScriptStep(0);
        } else {
            runScriptStep(event[offset + 1]);
        }

    }

    private static final void applyOption(boolean accepted) {
        dialogOpen = true;
        setProgress(10);
        announced = accepted;
        // In state 15 declining stops player 0 but keeps it loaded; elsewhere accepting clears
        // soundPlaying. The choice is stored before the save runs.
        if (gameState == 15) {
            if (!accepted) {
                stopPlayerKeepLoaded(0);
            }
        } else if (accepted) {
            soundPlaying = false;
        }

        saveOrLoadState(true, true);
        // State 20 returns to play, state 13, as a resumed game.
        if (gameState == 20) {
            returnToMenu = true;
            gameState = 13;
        }

        dialogOpen = false;
    }

    private static final void setProgress(int percent) {
        progressPercent = percent;
        reportedProgress = percent;
        repaintWithDelay();
    }

    private static final void startLevel(byte level) {
        gameState = 13;
        continuingSavedGame = false;
        returnToMenu = false;
        // -1 means a random level. After a branch, the level already in randomLevelNumber is reused and
        // currentMapId kept; otherwise a new one is drawn.
        if (level != -1) {
            randomLevel = false;
            campaignLevel = level;
            currentMapId = resetStats(campaignLevel);
        } else {
            randomLevel = true;
            if (branchTaken) {
                initLevelStats(randomLevelNumber);
                branchTaken = false;
            } else {
                currentMapId = initLevelStats(-1);
            }

            campaignLevel = level;
        }

        // Applied last so it overrides any gold set during level setup.
        if (unlockAllCheat) {
            gold = 5000;
        }

    }

    private static final void reloadLevel() {
        // randomLevel is derived from campaignLevel before the state load. continuingSavedGame is set after
        // startLevel because startLevel clears it.
        if (campaignLevel != -1) {
            randomLevel = false;
        } else {
            randomLevel = true;
        }

        progressPercent = 1;
        dialogOpen = true;
        saveOrLoadState(false, true);
        dialogOpen = false;
        // -1 survives the byte cast, so a random level reloads as random.
        startLevel((byte) campaignLevel);
        continuingSavedGame = true;
    }

    /**
     * From script 1 the pause takes effect at once; otherwise it waits for resolveCommand.
     */
    private static final void requestPause() {
        pendingCommand = 1;
        if (scriptFileId == 1) {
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
            releaseLevelBuffers();
            gameState = 13;
            returnToMenu = true;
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
        optionsTextId = 283;
        optionsScroll = 284;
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
        resultsPage = 2;
        displayedTextId = 65;
        loadTexts(1);
        openMenu();
    }

    private static final void resetForLevel(int script) {
        textScrollLine = 0;
        firstVisibleRow = 1;
        selectedLevel = -1;
        hintId = -1;
        pendingCommand = -1;
        separatorText = ".";
        branchTaken = false;
        reportedProgress = 0;
        reloadingTexts = false;
        progressPercent = 0;
        dialogOpen = false;
        // The scroll and command state is reset before the script loads, so step 0 starts at the
        // top with no pending command.
        scriptFileId = script;
        loadScript(script);
        runScriptStep(0);
    }

    private static final void addElapsed(long elapsed) {
        // Accumulates elapsed time for the bobbing arrows; computeBobOffset folds it back into one
        // 700-unit cycle.
        animPhase = (int)(animPhase + elapsed);
    }

    private static final int computeBobOffset() {
        // Math.abs keeps the phase in 0..699 even if the running sum went negative. The offset
        // cycles -1 (0..200), -2 (201..400), -3 (401..500), -2 (501..699).
        animPhase = Math.abs(animPhase % 700);
        if (animPhase > 500) {
            return -2;
        } else if (animPhase > 400) {
            return -3;
        } else {
            return animPhase > 200 ? -2 : -1;
        }
    }

    private static final int readLevelCount() {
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
            byte levelMapId = stream.readByte();
            colorVariant = stream.readByte();
            setDate(stream.readShort(), stream.readByte(), stream.readByte(), 0L);
            playerCityId = stream.readByte();
            levelAmbientFlags = stream.readByte();
            ambientEffectFlags = (byte) levelAmbientFlags;
            nextEventWeek = stream.readByte() * 4;
            eventInterval = stream.readByte() * 4;
            targetPopulation = stream.readShort();
            cultureScoreWeight = stream.readByte();
            healthScoreWeight = stream.readByte();
            happinessScoreWeight = stream.readByte();
            safetyScoreWeight = stream.readByte();
            // Gold, unit costs and damage deltas are stored in tens and map offsets in fours, so a
            // stored 25 gives 250 gold.
            gold = stream.readShort() * 10;
            // One byte sets both the starting value and its paired field.
            bonusC = goldStartValue = stream.readByte();
            goldTier = stream.readByte();
            healthBase = healthStartValue = stream.readByte();
            healthDecayMonth = stream.readByte();
            happiness = happinessStartValue = stream.readByte();
            happinessDecayMonth = stream.readByte();
            armyNorthCap = hungerStartValue = stream.readByte();
            hungerTier = stream.readByte();
            byte mapCityCount = stream.readByte();
            // Every per-kind array is reallocated to the count from the file and they stay
            // index-parallel, since loops over tradeMonthsLeft.length also index the others.
            cityIds = new byte[mapCityCount];
            spyMonthsLeft = new int[mapCityCount];
            tradeMonthsLeft = new int[mapCityCount];
            tradePrices = new short[mapCityCount];
            foodTradeFlags = new byte[mapCityCount];
            secondaryFlags = new byte[mapCityCount];
            tributePaidFlags = new byte[mapCityCount];
            tributeCosts = new short[mapCityCount];
            tributeMonthsLeft = new int[mapCityCount];
            fortifyMonthsLeft = new int[mapCityCount];
            neighborSoldiers = new int[mapCityCount];
            defenseValues = new int[mapCityCount];
            soldiersMarching = new int[mapCityCount];
            attackIntervals = new byte[mapCityCount];
            attackMonthsLeft = new int[mapCityCount];
            neighborStatusFlags = new byte[mapCityCount];
            for (int kind = 0; kind < mapCityCount; kind++) {
                cityIds[kind] = stream.readByte();
                tributeCosts[kind] = (short) (stream.readShort() * 10);
                foodTradeFlags[kind] = stream.readByte();
                tradePrices[kind] = (short) (stream.readByte() * 10);
                neighborSoldiers[kind] = stream.readByte();
                defenseValues[kind] = stream.readByte();
                attackMonthsLeft[kind] = stream.readByte();
                attackIntervals[kind] = stream.readByte();
                neighborStatusFlags[kind] = stream.readByte();
                // Random levels clear the low five status bits and drop the bonus of every kind.
                if (randomLevel) {
                    neighborStatusFlags[kind] &= ~0x1f;
                    attackMonthsLeft[kind] = 0;
                }
                secondaryFlags[kind] = stream.readByte();
            }
            stream.close();
            stream = null;
            // Returns the record's first byte, or -1 when class lookup or reading fails.
            return levelMapId;
        } catch (ClassNotFoundException ignore) {
            return -1;
        } catch (IOException ignore) {
            return -1;
        }
    }

    /**
     * A level of -1 draws a random level into randomLevelNumber and leaves currentMapId to the caller. In
     * both cases theme, gold and the stat start values are then overwritten with fixed defaults.
     */
    private static final int initLevelStats(int level) {
        int result;
        if (level == -1) {
            // Picks a level in 2 .. levelCount - 2; with levelCount 10 that is 2..8. levelCount
            // must exceed 3, since at 3 the modulo throws ArithmeticException.
            randomLevelNumber = Math.abs(random.nextInt()) % (levelCount - 3) + 2;
            result = resetStats(randomLevelNumber);
        } else {
            currentMapId = resetStats(level);
            result = currentMapId;
        }

        colorVariant = Math.abs(random.nextInt()) % 8;
        gold = 2500;
        goldStartValue = 40;
        cultureBonus = 40;
        goldTier = 36;
        healthStartValue = 80;
        healthBonus = 80;
        healthDecayMonth = 28;
        happinessStartValue = 40;
        happiness = 40;
        happinessDecayMonth = 36;
        hungerStartValue = 60;
        safetyBonus = 60;
        hungerTier = 32;
        targetPopulation = 99999;
        return result;
    }

    private static final short computeStatTotal() {
        // Each stat grows by its paired bonus and is capped at 100 before the weighted sum, where
        // the four map flags act as weights.
        safetyBonus = Math.min(safetyBonus + armyNorthCap, 100);
        healthBonus = Math.min(healthBonus + healthBase, 100);
        cultureBonus = Math.min(cultureBonus + bonusC, 100);
        return (short) (happiness*happinessScoreWeight + safetyBonus*safetyScoreWeight + healthBonus*healthScoreWeight +
                cultureBonus*cultureScoreWeight);
    }

    private static final void loadEventTable() {
        // Any failure is swallowed; once the arrays are allocated, rows not yet read stay zero.
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/V"));
            byte count = stream.readByte();
            eventTable = new byte[count][3];
            eventTextIds = new short[count];

            for(int index = 0; index < count; ++index) {
                // The file gives period, type, a value short and param, but they are stored at
                // [1], [0], times and [2].
                eventTable[index][1] = stream.readByte();
                eventTable[index][0] = stream.readByte();
                eventTextIds[index] = stream.readShort();
                eventTable[index][2] = stream.readByte();
            }

            stream.close();
            stream = null;
        } catch (Exception ignore) {
        }
    }

    private static final void resetEventState() {
        eventIndex = 0;
        goodsOverflow = false;
        goodsShortage = false;
        foodShortage = false;
        foodOverflow = false;
        highestSizeLevelReached = 0;
        lowestSizeLevelSincePeak = 0;
    }

    private static final void processEventTick(long elapsed) {
        byte period = eventTable[eventIndex][1];
        // && binds tighter than ||, so a period of 0 fires on every pass even when weeklyEventScanPending
        // is false. Any other period fires only when totalWeeks + 1 is a multiple of it and controls
        // are enabled: period 3 with totalWeeks 5 fires.
        if (period == 0 || (totalWeeks + 1) % period == 0 && weeklyEventScanPending) {
            // The condition is looked up by table row, not by the stored type byte.
            if (checkEventCondition(eventIndex)) {
                queueEvent(eventTable[eventIndex][0], eventTextIds[eventIndex], eventTable[eventIndex][2]);
            }
        }

        ++eventIndex;
        // After the last row the scan wraps and weeklyEventScanPending is cleared, so periodic rows stop
        // until something sets it again; resetEventState does not.
        if (eventIndex >= eventTable.length) {
            eventIndex = 0;
            weeklyEventScanPending = false;
        }
    }

    private static final boolean checkEventCondition(int id) {
        switch (id) {
            case 0:
                return isInDebt();
            case 1:
                return isBankrupt();
            case 2:
                return lacksVacantHouse();
            case 3:
                return isHealthLow();
            case 4:
                return isCultureLow();
            case 5:
                return isSafetyLow();
            case 6:
                return true;
            case 7:
                return unitsOverdue();
            case 8:
                return isSatisfactionLow();
            case 10:
                return true;
            case 11:
                return outbreaksOverdue();
            case 12:
                return foodShortage;
            case 13:
                if (campaignLevel != 0 && campaignLevel != 9) {
                    if (foodOverflow) {
                        for (int kind = 0; kind < tradeMonthsLeft.length; ++kind) {
                            // True only when no active kind has bit 0 set, facing 1 and a positive
                            // damage delta; levels 0 and 9 never qualify.
                            if (tradeMonthsLeft[kind] > 0 && (neighborStatusFlags[kind] & 1) == 1 && foodTradeFlags[kind] == 1 && tradePrices[kind] > 0) {
                                return false;
                            }
                        }

                        return true;
                    }

                    return false;
                }

                return false;
            case 14:
                return goodsShortage;
            case 15:
                if (campaignLevel == 0) {
                    return false;
                }
                if (goodsOverflow) {
                    for (int kind = 0; kind < tradeMonthsLeft.length; ++kind) {
                        // True only when no active kind has bit 0 set, facing 0 and a positive
                        // damage delta; level 0 never qualifies.
                        if (tradeMonthsLeft[kind] > 0 && (neighborStatusFlags[kind] & 1) == 1 && foodTradeFlags[kind] == 0 && tradePrices[kind] > 0) {
                            return false;
                        }
                    }

                    return true;
                }
                return false;
            case 16:
                // Fires while waterSupply is below cityPopulation.
                if (waterSupply >= 1 * cityPopulation) {
                    return false;
                }
                return true;
            case 17:
                return isMoodCritical();
            case 18:
                return isEventDue();
            case 19:
                return isTargetReached();
            case 20:
                return isNearTarget();
            case 21:
                if (citySizeLevel > highestSizeLevelReached) {
                    // A new maximum citySizeLevel queues a type-2 event of value 158 + citySizeLevel -
                    // 1, so citySizeLevel 2 gives 159. A drop while cityPopulation is positive queues
                    // 162 only when happiness is 39 or less. This case always returns false
                    // because it queues its own events.
                    queueEvent(2, 158 + citySizeLevel - 1, 0);
                    highestSizeLevelReached = citySizeLevel;
                    lowestSizeLevelSincePeak = highestSizeLevelReached;
                } else if (citySizeLevel < lowestSizeLevelSincePeak && cityPopulation > 0) {
                    if (happiness <= 39) {
                        queueEvent(2, 162, 0);
                    }

                    lowestSizeLevelSincePeak = citySizeLevel;
                }

                return false;
            case 22:
                return isRoadShareLow();
            default:
                return false;
        }
    }

    private static final void queueEvent(int type, int value, int param) {
        pushQueuedEvent(type, value, param, -1);
    }

    private static final void pushQueuedEvent(int type, int value, int param, int extra) {
        if (type == 2) {
            // A type-2 event sets actionMenuBlocked again.
            actionMenuBlocked = true;
        }

        queueIndex = 0;

        // Take the first free slot (-2), or the last slot when the queue is full
        while (queueIndex < queueTypes.length - 1 && queueTypes[queueIndex] != -2) {
            ++queueIndex;
        }

        // Type, param and extra are cast to byte, and the five slot arrays are parallel.
        queueTypes[queueIndex] = (byte) type;
        queuedTextIds[queueIndex] = value;
        queuedCornerIcons[queueIndex] = (byte) param;
        queuedIconIds[queueIndex] = (byte) extra;
        queuedLabels[queueIndex] = currentLabel;

        // queueIndex is reset to 0 at the start of every push, so this advance only matters to
        // readers between pushes.
        if (queueIndex != queueTypes.length - 1) {
            ++queueIndex;
        } else {
            queueIndex = 0;
        }

    }

  // Takes the first queued event and runs it.
  private static final void advanceFrame() {
    queueIndex = 0;
    // Finds the first slot not marked -2. The scan stops at index 9 without testing it, so the
    // check below decides whether the queue is really empty.
    while (queueIndex < queueTypes.length - 1 && queueTypes[queueIndex] == -2) {
      queueIndex++;
    }
    if (queueIndex == 9 && queueTypes[queueIndex] == -2) {
      actionMenuBlocked = false;
      return;
    }
    byte type = queueTypes[queueIndex];
    // A caption waits while another is showing. The entry stays queued because its slot is only
    // freed further down.
    if (type == 2 && messageBoxVisible) {
      return;
    }
    int i = queuedTextIds[queueIndex];
    byte code = queuedCornerIcons[queueIndex];
    byte iCol = queuedIconIds[queueIndex];
    currentLabel = queuedLabels[queueIndex];
    // The slot is freed before dispatch, so the handlers below can queue new events, including
    // into this slot.
    queueTypes[queueIndex] = -2;
    switch (type) {
      case 0:
        pushQueuedEvent(2, i, code, iCol);
        // Types 0 and 1 queue the same caption as type 2 and end the level: type 0 lost, type 1
        // won.
        finishOnClose = true;
        levelWon = false;
        return;
      case 1:
        finishOnClose = true;
        levelWon = true;
        pushQueuedEvent(2, i, code, iCol);
        return;
      case 2:
        if (announced && !panelOpen) {
          playSoundEffect("/s18");
        }
        loadLevelIcon(iCol);
        // Caption 166 is offset by the level, and level 9 shows 165 in place of 164.
        if (i == 166) {
          i += campaignLevel;
        }
        if (i == 164 && campaignLevel == 9) {
          i = 165;
        }
        displayedTextId = i;
        openBottomMessageBox();
        messageBoxVisible = true;
        hintIdBeforeMessage = hintId;
        // The previous count is kept before it is replaced; tall captions use 121 instead of 84.
        hintId = 84;
        if (hasTarget()) {
          hintId = 121;
        }
        switch (code) {
          case 1:
            setBoxCornerIcon(buttonImageB);
            return;
          case 2:
            setBoxCornerIcon(buttonImageA);
            return;
          case 3:
            setBoxCornerIcon(buttonImageD);
            return;
          default:
            setBoxCornerIcon(buttonImageC);
            return;
        }
      case 3:
        triggerUnits();
        return;
      case 4:
        triggerBandits();
        return;
      case 5:
        triggerOutbreaks();
        return;
      case 6:
        triggerStorm();
        return;
      case 7:
        triggerEarthquake();
        return;
      default:
        return;
    }
  }

  private static final int resetStats(int mode) {
    // -1 in debtStartWeek, unitStartMonth and outbreakStartMonth means "not started". soldierLimit 4
    // matches the rate that level 0 sets each week.
    debtStartWeek = -1;
    citySizeLevel = 0;
    peakCitySizeLevel = 0;
    nearGoalReported = false;
    cityPopulation = 0;
    cultureBonus = 0;
    healthBonus = 0;
    safetyBonus = 0;
    foodStock = 0;
    foodCapacity = 0;
    waterSupply = 0;
    foodProduction = 0;
    goodsProduction = 0;
    goodsStock = 0;
    goodsCapacity = 0;
    soldierLimit = 4;
    soldiersAtHome = 0;
    soldiersOnDuty = 0;
    unitStartMonth = -1;
    outbreakStartMonth = -1;
    wallDefense = 0;
    return loadLevelInfo(mode);
  }

  private static final void applyItemCost(byte item, boolean add) {
    // Item 0 and negative items cost nothing. Column 5 holds the cost, so calls with add true and
    // false must come in pairs to keep the total right.
    if (item > 0) {
      if (add) {
        monthlyUpkeep += buildingInfo[item][5];
      } else {
        monthlyUpkeep -= buildingInfo[item][5];
      }
    }
  }

  private static final void applyAttachedBonus(byte item, boolean add) {
    if (item != 0) {
      int sign;
      if (add) {
        sign = 1;
      } else {
        sign = -1;
      }
      byte attached = buildingIndexByTile[item];
      if (attached > 0) {
        // Column 7 of the attached item picks which bonus it feeds, and column 8 is the amount.
        // Calls with add false undo calls with add true.
        switch (buildingInfo[attached][7]) {
          case 1:
            foodProduction += sign * buildingInfo[buildingIndexByTile[item]][8];
            break;
          case 2:
            waterSupply += sign * buildingInfo[buildingIndexByTile[item]][8];
            break;
          default:
            break;
        }
      }
    }
  }

  // One week passes every 3000 ms; four weeks make a month, twelve months a year.
  private static final void advanceClock(long delta) {
    tickAccumulator += delta;
    // At most one week passes per call even if delta covers several. The remainder stays in
    // tickAccumulator and is used up by later calls.
    if (tickAccumulator >= 3000L) {
      tickAccumulator -= 3000L;
      week++;
      totalWeeks++;
      // The week handler runs before the month rollover, so weekly changes apply before the
      // monthly costs.
      onWeekPassed();
      if (week > 4) {
        week = 1;
        month++;
        totalMonths++;
        onMonthPassed();
        if (month > 12) {
          month = 1;
          year++;
        }
      }
    }
  }

  private static final void onWeekPassed() {
    weeklyEventScanPending = true;
    eventIndex = 0;
    // The alert level follows the score each week, but peakCitySizeLevel never drops. The need checks
    // below depend on that peak.
    if (cityPopulation > 4000) {
      citySizeLevel = 4;
      peakCitySizeLevel = 4;
      soldierLimit = 22;
    } else if (cityPopulation > 1500) {
      citySizeLevel = 3;
      if (peakCitySizeLevel < 3) {
        peakCitySizeLevel = 3;
      }
      soldierLimit = 15;
    } else if (cityPopulation > 800) {
      citySizeLevel = 2;
      if (peakCitySizeLevel < 2) {
        peakCitySizeLevel = 2;
      }
      soldierLimit = 9;
    } else if (cityPopulation > 350) {
      citySizeLevel = 1;
      if (peakCitySizeLevel < 1) {
        peakCitySizeLevel = 1;
      }
      soldierLimit = 4;
    } else {
      citySizeLevel = 0;
      soldierLimit = 4;
    }
    onIdle();
  }

  private static final void onMonthPassed() {
    updateEconomy();
    tickConquestBonuses();
    tickNeighborTimers();
  }

  private static final boolean isInDebt() {
    if (gold < -250) {
      return true;
    }
    return false;
  }

  // True once the balance has stayed below -3000 for 32 weeks.
  private static final boolean isBankrupt() {
    // Has a side effect: the first call seen below -3000 records the start week. Any call at or
    // above -3000 resets the count, so the 32 weeks must be continuous.
    if (gold < -3000) {
      if (debtStartWeek == -1) {
        debtStartWeek = totalWeeks;
      } else if (totalWeeks - debtStartWeek >= 32) {
        return true;
      }
    } else {
      debtStartWeek = -1;
    }
    return false;
  }

  private static final boolean lacksVacantHouse() {
    return !changeOccupancy(1, true);
  }

  private static final boolean isHealthLow() {
    if (healthBonus + healthBase < 35 && peakCitySizeLevel >= 2) {
      return true;
    }
    return false;
  }

  private static final boolean isCultureLow() {
    if (cultureBonus + armyNorthCap < 35 && cityPopulation > 0 && peakCitySizeLevel >= 2) {
      return true;
    }
    return false;
  }

  private static final boolean isSafetyLow() {
    if (safetyBonus + bonusC < 35 && peakCitySizeLevel >= 1) {
      return true;
    }
    return false;
  }

  private static final boolean unitsOverdue() {
    // With no units left the start month is cleared, so the six-month count restarts with the next
    // wave.
    if (unitCount <= 0) {
      unitStartMonth = -1;
    }
    if (unitStartMonth == -1) {
      return false;
    }
    if (totalMonths - unitStartMonth > 6 && unitCount > 0) {
      return true;
    }
    return false;
  }

  private static final boolean isSatisfactionLow() {
    if (happiness < 39) {
      return true;
    }
    return false;
  }

  private static final boolean outbreaksOverdue() {
    if (outbreakCount <= 0) {
      outbreakStartMonth = -1;
    }
    if (outbreakStartMonth == -1) {
      return false;
    }
    if (totalMonths - outbreakStartMonth > 6 && outbreakCount > 0) {
      return true;
    }
    return false;
  }

  private static final boolean isMoodCritical() {
    if (cultureBonus + armyNorthCap < 15) {
      return true;
    }
    return false;
  }

  private static final boolean isEventDue() {
    // Fires only when totalWeeks equals nextEventWeek exactly, then moves the next event
    // eventInterval weeks on.
    if (totalWeeks == nextEventWeek) {
      nextEventWeek += eventInterval;
      return true;
    }
    return false;
  }

  private static final boolean isTargetReached() {
    if (cityPopulation >= targetPopulation) {
      return true;
    }
    return false;
  }

  // Reports reaching 75% of the target only once.
  private static final boolean isNearTarget() {
    // The multiplication comes first so integer division keeps precision. A target of 1000 gives a
    // threshold of 750.
    if (!nearGoalReported && cityPopulation >= 75 * targetPopulation / 100) {
      nearGoalReported = true;
      return true;
    }
    return false;
  }

  private static final boolean isRoadShareLow() {
    // placedBuildingCount > 15 keeps the divisor above zero. For example, 2 hits and 16 misses give 11%,
    // which counts as low.
    if (placedBuildingCount > 15 && roadCellCount * 100 / (roadCellCount + placedBuildingCount) <= 12) {
      return true;
    }
    return false;
  }

  private static final byte rollTradeAccepted(int type) {
    // Bit 6 of neighborStatusFlags forces success. The entries of 64 always succeed; 16 and 20 fall through
    // to the roll.
    if ((neighborStatusFlags[type] & 0x40) >> 6 == 1) {
      return 1;
    }
    // roll is normally 0..99. A boosted type adds 30 to its threshold. With base 1 and safetyBonus
    // 20, roll <= 5 succeeds, a 6% chance.
    int roll = Math.abs(random.nextInt()) % 100;
    if (tributePaidFlags[type] == 0) {
      if (roll <= foodTradeFlags[type] + safetyBonus / 5) {
        return 1;
      }
    } else if (roll <= foodTradeFlags[type] + safetyBonus / 5 + 30) {
      return 1;
    }
    return 0;
  }

  private static final byte rollSpySuccess(int type) {
    int roll = Math.abs(random.nextInt()) % 100;
    if (soldiersAtHome > neighborSoldiers[type]) {
      if (happiness >= 50) {
        // roll <= 100 always holds, so more helpers than required always succeed here.
        if (roll <= 100) {
          return 1;
        }
      } else if (roll <= 80) {
        return 1;
      }
    } else if (soldiersAtHome == neighborSoldiers[type]) {
      if (happiness >= 50) {
        if (roll <= 50) {
          return 1;
        }
      } else if (roll <= 30) {
        return 1;
      }
    } else if (happiness >= 50) {
      if (roll <= 20) {
        return 1;
      }
    } else if (roll <= 0) {
      return 1;
    }
    return 0;
  }

  private static final byte rollAttackSuccess(int force, int type) {
    int roll = Math.abs(random.nextInt()) % 100;
    int margin = force - neighborSoldiers[type];
    // Integer division: a force less than one fifth of the required helpers never succeeds.
    if (neighborSoldiers[type] / force >= 5) {
      return 0;
    }
    if (margin >= 2) {
      if (happiness < 50) {
        if (roll <= 100) {
          return 1;
        }
      } else if (roll <= 100) {
        return 1;
      }
    } else if (margin == 1) {
      if (happiness < 50) {
        if (roll <= 80) {
          return 1;
        }
      } else if (roll <= 100) {
        return 1;
      }
    } else if (margin == 0) {
      if (happiness < 50) {
        if (roll <= 40) {
          return 1;
        }
      } else if (roll <= 60) {
        return 1;
      }
    } else if (margin == -1) {
      if (happiness < 50) {
        if (roll <= 20) {
          return 1;
        }
      } else if (roll <= 30) {
        return 1;
      }
    } else if (margin <= -2) {
      if (happiness < 50) {
        if (roll <= 10) {
          return 1;
        }
      } else if (roll <= 20) {
        return 1;
      }
    }
    return 0;
  }

  private static final void setDate(int startYear, int startMonth, int startWeek, long elapsed) {
    // Rebuilds the calendar from elapsed milliseconds. With elapsed 7500 and start 1/1/1:
    // totalWeeks 2, tickAccumulator 1500, week 3, carryMonths 0, month 1, year 1.
    totalYears = (int) (elapsed / 144000L);
    totalMonths = (int) (elapsed / 36000L);
    totalWeeks = (int) (elapsed / 3000L);
    calendarElapsedTime = elapsed;
    tickAccumulator = elapsed % 3000L;
    week = (totalWeeks + startWeek - 1) % 4 + 1;
    int carryMonths = (totalWeeks + startWeek - 1) / 4;
    month = (totalMonths + startMonth + carryMonths - 1) % 12 + 1;
    int carryYears = (totalMonths + startMonth + carryMonths - 1) / 12;
    year = startYear + totalYears + carryYears;
  }

  private static final boolean tryPlaceUnit() {
    int totalCells = findLastUsed();
    boolean deployed = false;
    int attempts = -1;
    // attempts starts at -1, so up to totalCells + 1 random picks are tried. The same cell may be
    // picked more than once.
    while (!deployed && attempts < totalCells) {
      int cellIndex = randomInRange(0, totalCells);
      deployed = deployUnit(cellIndex);
      // From alert level 3, each deployment also spreads to the cells around it.
      if (deployed && citySizeLevel >= 3) {
        spreadUnitsAround(cellIndex);
      }
      attempts++;
    }
    return deployed;
  }

  private static final int findUnitSlot(int baseX) {
    for (int i = 0; i < 10; i++) {
      if (unitCells[i] == baseX) {
        return i;
      }
    }
    return -1;
  }

  private static final void releaseUnit(int slot) {
    int cell = unitCells[slot];
    if (cell == -1) {
      return;
    }
    // Clips are added before the slot is cleared so the area the unit occupied is redrawn.
    short[] bounds = unitSprites[slot].getBounds();
    addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
    short[] bounds2 = soldierSprites[slot].getBounds();
    addClip(bounds2[0], bounds2[1] - 24, bounds2[2], bounds2[3]);
    unitCells[slot] = -1;
    soldierTimers[slot] = 0;
    unitCount--;
    // Clears the occupied (0x1) and hit (0x20) bits so deployUnit can use the cell again.
    cellFlags[cell] &= ~1;
    cellFlags[cell] &= ~0x20;
  }

  private static final void initUnits() {
    unitCount = 0;
    unitSprites = null;
    unitSprites = new AnimatedSprite[10];
    unitCells = null;
    unitCells = new int[10];
    soldierSprites = null;
    soldierSprites = new AnimatedSprite[10];
    soldierTimers = null;
    soldierTimers = new byte[10];
    for (int i = 0; i < 10; i++) {
      unitSprites[i] = AnimatedSprite.createDefault(2, null, null);
      // -1 marks a free slot in unitCells. findUnitSlot and the update loops depend on it.
      unitCells[i] = -1;
      soldierSprites[i] = AnimatedSprite.createDefault(2, null, null);
      soldierTimers[i] = 0;
    }
    unitCaptionDelay = 0;
  }

  private static final void clearUnits() {
    // Arrays are dropped here. animateUnits and updateBattle return early because unitCount is
    // 0.
    unitCount = 0;
    unitSprites = null;
    unitCells = null;
    soldierSprites = null;
    soldierTimers = null;
    unitCaptionDelay = 0;
  }

  private static final boolean deployUnit(int targetCell) {
    if (unitCount == 10) {
      return false;
    }
    // Refuses empty cells, cells already holding a unit (0x1), hit cells (0x20), cells with bit
    // 0x4 or 0x40, and items whose column 10 is zero.
    if (cellBuildings[targetCell] == 0 || (cellFlags[targetCell] & 0x1) != 0 || (cellFlags[targetCell] & 0x20) != 0 ||
        (cellFlags[targetCell] & 0x4) != 0 || (cellFlags[targetCell] & 0x40) != 0 ||
        buildingInfo[cellBuildings[targetCell]][10] == 0) {
      return false;
    }
    for (int i = 0; i < 10; i++) {
      if (unitCells[i] == -1) {
        cellFlags[targetCell] = (byte)(cellFlags[targetCell] | 0x1);
        unitCells[i] = targetCell;
        switch (buildingInfo[cellBuildings[targetCell]][0]) {
          case 0:
            unitSprites[i].setDirection(6);
            break;
          case 1:
            unitSprites[i].setDirection(6);
            break;
          case 2:
            unitSprites[i].setDirection(6);
            break;
          case 3:
            unitSprites[i].setDirection(19);
            break;
        }
        unitSprites[i].resume();
        // The first unit starts a one-tick countdown. The next updateBattle then runs the opening
        // caption and records unitStartMonth.
        if (unitCount == 0) {
          unitCaptionDelay = 1;
        }
        unitCount++;
        playSoundEffect("/s14");
        return true;
      }
    }
    return false;
  }

  private static final void restartUnitAnimations() {
    for (int i = 0; i < 10; i++) {
      if (unitCells[i] != -1) {
        switch (buildingInfo[cellBuildings[unitCells[i]]][0]) {
          case 0:
            unitSprites[i].setDirection(6);
            break;
          case 1:
            unitSprites[i].setDirection(6);
            break;
          case 2:
            unitSprites[i].setDirection(6);
            break;
          case 3:
            unitSprites[i].setDirection(19);
            break;
        }
        unitSprites[i].resume();
        if (soldierTimers[i] > 0) {
          soldierSprites[i].setDirection(9);
          soldierSprites[i].resume();
        }
      }
    }
  }

  private static final void sendSoldier(int col, int row) {
    if (soldiersAtHome <= 0) {
      return;
    }
    int foundAt = -1;
    for (int i = 0; i < cellBuildings.length; i++) {
      if (cellCols[i] == col && cellRows[i] == row &&
          cellHealth[i] > 0) {
        foundAt = i;
        break;
      }
    }
    if (foundAt == -1) {
      return;
    }
    if ((cellFlags[foundAt] & 0x1) == 0) {
      return;
    }
    if ((cellFlags[foundAt] & 0x20) != 0) {
      return;
    }
    // Marks the cell as hit so a second hit on the same unit does nothing. One bonus moves from
    // soldiersAtHome to soldiersOnDuty.
    cellFlags[foundAt] = (byte)(cellFlags[foundAt] | 0x20);
    soldiersAtHome--;
    soldiersOnDuty++;
    int slot = findUnitSlot(foundAt);
    // 20 is the number of updateBattle ticks before this unit is released.
    soldierTimers[slot] = 20;
    soldierSprites[slot].setDirection(9);
    soldierSprites[slot].resume();
  }

  private static final int animateUnits(long delta) {
    if (unitCount == 0) {
      return 0;
    }
    for (int i = 0; i < 10; i++) {
      if (unitCells[i] != -1) {
        if (unitSprites[i].advanceTime(delta)) {
          short[] bounds = unitSprites[i].getBounds();
          addClip(bounds[0], bounds[1] - 24, bounds[2],
              bounds[3]);
        }
        if (soldierTimers[i] > 0 && soldierSprites[i].advanceTime(delta)) {
          short[] bounds2 = soldierSprites[i].getBounds();
          addClip(bounds2[0], bounds2[1] - 24, bounds2[2],
              bounds2[3]);
        }
      }
    }
    return 0;
  }

  private static final void updateBattle() {
    int j;
    if (unitCount == 0) {
      return;
    }
    if (unitCaptionDelay > 0) {
      unitCaptionDelay--;
      if (unitCaptionDelay == 0) {
        if (unitCells[0] != -1 && soldiersAtHome > 0) {
          setTarget(cellCols[unitCells[0]],
              cellRows[unitCells[0]]);
        }
        selectDefaultMode();
        clearAnchor();
        pushQueuedEvent(2, 139, 0, 3);
        advanceFrame();
        unitStartMonth = totalMonths;
      }
    }
    // A slot with no bullet eats its cell by 3 per tick. When the cell reaches zero it spreads to
    // neighbours, frees the slot and removes the item.
    for (int i = 0; i < 10; i++) {
      j = unitCells[i];
      if (j != -1) {
        if (soldierTimers[i] == 0) {
          cellHealth[j] = (byte)(cellHealth[j] - 3);
          if (cellHealth[j] <= 0) {
            spreadUnitsAround(j);
            releaseUnit(i);
            demolishCell(cellCols[j], cellRows[j]);
            requestRecenter();
          }
          continue;
        }
        // A bullet counts down once per tick. When it runs out the slot is freed and the bonus
        // moves back out of soldiersOnDuty.
        soldierTimers[i] = (byte)(soldierTimers[i] - 1);
        if (soldierTimers[i] <= 0) {
          releaseUnit(i);
          requestRecenter();
          if (barracksBuilt) {
            soldiersAtHome++;
          }
          soldiersOnDuty--;
        }
      }
    }
  }

  private static void spreadUnitsAround(int index) {
    byte c = cellCols[index];
    byte r = cellRows[index];
    // The pattern follows the item's footprint: type 0 hits the 4 neighbours, type 1 the ring
    // around a 1x2 block, type 3 the ring around a 2x2 block. Other types spread nothing.
    switch (buildingInfo[cellBuildings[index]][0]) {
      case 0:
        markCell(c, r-1);
        markCell(c,r+1);
        markCell(c-1, r);
        markCell(c+1, r);
        break;
      case 1:
        markCell(c, r-1);
        markCell(c,r+2);
        markCell(c-1, r);
        markCell(c+1, r);
        markCell(c-1, r +1 );
        markCell(c+1, r+1);
        break;
      case 3:
        markCell(c, r-1);
        markCell(c,r+2);
        markCell(c+1, r-1);
        markCell(c+1, r+2);
        markCell(c-1, r);
        markCell(c+2, r);
        markCell(c-1, r +1 );
        markCell(c+2, r+1);
        break;
    }
  }

  private static final void markCell(int col, int row) {
    if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
      return;
    }
    short cellColor = getCellType(col, row);
    if (cellColor == 0) {
      return;
    }
    int c = col;
    int r = row;
    // A negative cell type points back to the origin cell of a larger object.
    if (cellColor < 0) {
      // A negative cell type marks a part of a larger object: bit 1 of its negation is the column
      // step back to the origin and bit 3 the row step, so -10 (binary 1010) moves one column left
      // and one row up.
      c = col - (-cellColor >> 1 & 0x1);
      r = row - (-cellColor >> 3 & 0x1);
      cellColor = getCellType(c, r);
    }
    if (isRoadTile(cellColor)) {
      return;
    }
    if (getBuildingIndex(c, r) == -1) {
      return;
    }
    for (int i = 0; i < cellCols.length; i++) {
      if (cellCols[i] == c && cellRows[i] == r &&
          cellHealth[i] > 0) {
        deployUnit(i);
        return;
      }
    }
  }

  private static final void paintUnits(Graphics g) {
    int door;
    int is;
    for (int i = 0; i < 10; i++) {
      int b = unitCells[i];
      if (b != -1) {
        unitSprites[i].draw(g, cellCols[b] * 24
            + boardOriginX, cellRows[b] * 24
            + boardOriginY + 24);
        if (soldierTimers[i] > 0) {
          door = buildingInfo[cellBuildings[b]][0];
          is = cellRows[b] * 24
             + boardOriginY + 24;
          int ss = cellCols[b] * 24
             + boardOriginX;
          // Moves the bullet to match the footprint: one cell down for type 1, and one cell down
          // and right for type 3.
          if (door == 1) {
            is += 24;
          }
          if (door == 3) {
            is += 24;
            ss += 24;
          }
          soldierSprites[i].draw(g, ss, is);
        }
      }
    }
  }

  private static final boolean tryStartOutbreak() {
    int total = findLastUsed();
    boolean found = false;
    int attempts = -1;
    while (!found && attempts < total) {
      int cell = randomInRange(0, total);
      found = startOutbreakInCell(cell);
      attempts++;
    }
    return found;
  }

  private static final void releaseOutbreak(int index) {
    int targetCell = outbreakCells[index];
    if (targetCell == -1) {
      return;
    }
    short[] bounds = outbreakSprites[index].getBounds();
    addClip(bounds[0], bounds[1] - 24, bounds[2],
        bounds[3]);
    outbreakCells[index] = -1;
    outbreakTimers[index] = 0;
    outbreakCount--;
    // Clears only bit 0x4, the bit that keeps deployUnit off this cell.
    cellFlags[targetCell] = (byte)(cellFlags[targetCell] & 0xFFFFFFFB);
  }

  private static final void initOutbreaks() {
    outbreakCount = 0;
    outbreakSprites = null;
    outbreakSprites = new AnimatedSprite[10];
    outbreakCells = null;
    outbreakCells = new int[10];
    outbreakTimers = null;
    outbreakTimers = new byte[10];
    for (int i = 0; i < 10; i++) {
      outbreakSprites[i] = AnimatedSprite.createDefault(2,null,null);
      outbreakCells[i] = -1;
      outbreakTimers[i] = 0;
    }
    outbreakCaptionDelay = 0;
    // Ten slots, matching the array sizes above.
    outbreakCellsLeft = 10;
  }

  private static final void clearOutbreaks() {
    outbreakCount = 0;
    outbreakSprites = null;
    outbreakCells = null;
    outbreakTimers = null;
    outbreakCaptionDelay = 0;
    outbreakCellsLeft = 10;
  }

// Releases all event data.
private static final void releaseEventData() {
	focusX = -1;
	focusY = -1;
	clearUnits();
	clearOutbreaks();
	clearBandits();
	clearStorm();
	clearEarthquake();
	clearRaidTargets();
	resetSprites();
	resetSlotCount();
}

// Restarts the running event animations.
private static final void restartEventAnimations() {
	restartUnitAnimations();
	restartOutbreakAnimations();
	refreshSprites();
}

// Advances all event animations; returns 1 while one of them still needs redrawing.
private static final int updateAll(long elapsedTime) {
	animateUnits(elapsedTime);
	animateOutbreaks(elapsedTime);
	animateBandits(elapsedTime);
	animateWalkers(elapsedTime);
	// The || stops at the first nonzero result, so while the shake from shakeEarthquakeView is running,
	// updateStorm and tickSprites are not called at all for that frame.
	if (shakeEarthquakeView(elapsedTime) != 0 || updateStorm(elapsedTime) != 0 || tickSprites(elapsedTime) != 0) {
		return 1;
	}
	return 0;
}

private static final void shutdown() {
	adjustWalkersToCitySize();
}

private static final boolean updateFrame(long elapsedTime, boolean event) {
	// Event logic runs every 500 ms; with the flag set only the highlight event advances.
	if (!event) {
		moveWalkers(elapsedTime);
		frameTime = frameTime + elapsedTime;
		// The leftover time beyond 500 ms is dropped, not carried over; with 40 ms frames the
		// event fires on the 13th frame at 520 ms.
		if (frameTime > 500) {
			updateBattle();
			tickOutbreaks();
			tickBandits();
			tickEarthquake();
			frameTime = 0;
		}
	}
	else {
		frameTime = frameTime + elapsedTime;
		if (frameTime > 500) {
			tickEarthquake();
			frameTime = 0;
		}
	}
	if (updateAll(elapsedTime) == 0) {
		return false;
	}
	return true;
}

private static final void drawEventSprites(Graphics g) {
	// Restrict drawing to the play area.
	g.setClip(0, 24, 240, 296 - (barHeight + 2));
	drawWalkers(g);
	drawBandits(g);
	paintUnits(g);
	drawOutbreaks(g);
	drawStorm(g);
	drawEmpty(g);
	drawActiveSprites(g);
}

// Returns the highest used cell index, or -1 if there is none.
private static final int findLastUsed() {
	if (cellBuildings == null) {
		return -1;
	}
	int lastIndex;
	lastIndex = -1;
	// The scan runs from index 511 downwards, so the first nonzero entry found is the highest one.
	for (int j = 511; j > -1; j--) {
		if (cellBuildings[j] != 0) {
			lastIndex = j;
			break;
		}
	}
	return lastIndex;
}

// Returns a random integer in the range [min,max].
private static final int randomInRange(int min, int max) {
	// When max is exactly min - 1 the range size is 0 and the modulo would divide by zero, so min
	// is returned. Otherwise randomInRange(24, 26) yields 24, 25 or 26.
	if (max - min + 1 == 0) {
		return min;
	}

	return Math.abs(random.nextInt()) % (max - min + 1) + min;
}

private static final boolean startOutbreakInCell(int cellIndex) {
	if (outbreakCount == 10) {
		return false;
	}
	// The cell must be used and have flag 2 set, and flags 1, 4, 0x20 and 0x40 must all be clear;
	// flag 4 is set below while a slot holds the cell, so a cell cannot take two slots.
	if (cellBuildings[cellIndex] == 0 || (cellFlags[cellIndex] & 2) == 0 || (cellFlags[cellIndex] & 4) != 0 || (cellFlags[cellIndex] & 0x40) != 0 || (cellFlags[cellIndex] & 1) != 0
			|| (cellFlags[cellIndex] & 0x20) != 0) {
		return false;
	}
	// Find a free slot.
	for (int i = 0; i < 10; i++) {
		if (outbreakCells[i] == -1) {
			cellFlags[cellIndex] |= 4;
			outbreakCells[i] = cellIndex;
			outbreakTimers[i] = 20;
			outbreakSprites[i].setDirection(2);
			outbreakSprites[i].resume();
			// First activation starts the hint countdown.
			if (outbreakCount == 0) {
				outbreakCaptionDelay = 2;
				outbreakCellsLeft = 10;
			}
			outbreakCount++;
			outbreakCellsLeft--;
			playSoundEffect("/s07");
			return true;
		}
	}
	return false;
}

private static final void restartOutbreakAnimations() {
	for (int i = 0; i < 10; i++) {
		if (outbreakCells[i] != -1) {
			outbreakSprites[i].setDirection(2);
			outbreakSprites[i].resume();
		}
	}
}

private static final int animateOutbreaks(long elapsedTime) {
	short bounds[];
	if (outbreakCount == 0) {
		return 0;
	}
	for (int i = 0; i < 10; i++) {
		if (outbreakCells[i] != -1) {
			if (outbreakSprites[i].advanceTime(elapsedTime)) {
				bounds = outbreakSprites[i].getBounds();
				// Sprites are drawn 24 pixels lower than the board position, so the same 24 is
				// taken off before the area is handed to addClip.
				addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			}
		}
	}
	return 0;
}

private static final void tickOutbreaks() {
	if (outbreakCount == 0) {
		return;
	}
	// Starting from 2, this event fires on the second tick after the first activation, about one
	// second later.
	if (outbreakCaptionDelay > 0) {
		outbreakCaptionDelay--;
		if (outbreakCaptionDelay == 0) {
			pushQueuedEvent(2, 142, 0, 2);
			advanceFrame();
			outbreakStartMonth = totalMonths;
		}
	}
	for (int i = 0; i < 10; i++) {
		int markerIndex = outbreakCells[i];
		if (markerIndex == -1) {
			continue;
		}
		// The cooldown starts at 20 and loses 2 per 500 ms tick, so a slot is held for 10 ticks,
		// about 5 seconds.
		outbreakTimers[i] -= 2;
		if (outbreakTimers[i] <= 0) {
			// Spread to the neighbouring cells, then free the slot.
			spreadOutbreak(markerIndex);
			releaseOutbreak(i);
			// Clearing flag 2 makes startOutbreakInCell reject this cell from now on.
			if ((cellFlags[markerIndex] & 2) != 0) {
				cellFlags[markerIndex] &= ~2;
				removeResidents(cellFlags[markerIndex]);
				demolishCell(cellCols[markerIndex], cellRows[markerIndex]);
			}
			requestRecenter();
		}
	}
}

private static void spreadOutbreak(int cellIndex) {
	// The cells touched depend on the size of the cell's type.
	byte row = cellCols[cellIndex];
	byte col = cellRows[cellIndex];
	// Type 1 covers two columns, so its right neighbour is at col + 2; type 3 covers a 2x2 block
	// and touches the eight cells around it. For a type 1 cell at row 3, col 5 this touches (3,4),
	// (3,7), (2,5), (4,5), (2,6) and (4,6). Any other size spreads nowhere.
	switch (buildingInfo[cellBuildings[cellIndex]][0]) {
	case 0:
		spreadOutbreakTo(row, col - 1);
		spreadOutbreakTo(row, col + 1);
		spreadOutbreakTo(row - 1, col);
		spreadOutbreakTo(row + 1, col);
		break;
	case 1:
		spreadOutbreakTo(row, col - 1);
		spreadOutbreakTo(row, col + 1 + 1);
		spreadOutbreakTo(row - 1, col);
		spreadOutbreakTo(row + 1, col);
		spreadOutbreakTo(row - 1, col + 1);
		spreadOutbreakTo(row + 1, col + 1);
		break;
	case 3:
		spreadOutbreakTo(row, col - 1);
		spreadOutbreakTo(row, col + 1 + 1);
		spreadOutbreakTo(row + 1, col - 1);
		spreadOutbreakTo(row + 1, col + 1 + 1);
		spreadOutbreakTo(row - 1, col);
		spreadOutbreakTo(row + 1 + 1, col);
		spreadOutbreakTo(row - 1, col + 1);
		spreadOutbreakTo(row + 1 + 1, col + 1);
		break;
	}
}

private static final void spreadOutbreakTo(int col, int row) {
	int i, j;
	int markerIndex;
	short cellType;

	// Ignore positions outside the map.
	if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
		return;
	}
	if (outbreakCellsLeft == 0) {
		return;
	}
	cellType = getCellType(col, row);
	if (cellType == 0) {
		return;
	}
	// A negative value encodes the offset back to the cell's origin.
	i = col;
	j = row;
	if (cellType < 0) {
		// Bit 1 of the negated value gives the column step back and bit 3 the row step back; for
		// example -10 is 1010 in binary, so both i and j move back by one.
		i = col - (-cellType >> 1 & 1);
		j = row - (-cellType >> 3 & 1);
		cellType = getCellType(i, j);
	}
	if (isRoadTile(cellType)) {
		return;
	}
	markerIndex = getBuildingIndex(i, j);
	if (markerIndex == -1) {
		return;
	}
	for (int index = 0; index < cellCols.length; index++) {
		if (cellCols[index] == i && cellRows[index] == j) {
			startOutbreakInCell(index);
			return;
		}
	}
}

private static final void drawOutbreaks(Graphics g) {
	for (int i = 0; i < 10; i++) {
		int markerIndex = outbreakCells[i];
		if (markerIndex == -1) {
			continue;
		}
		// Each cell is 24 pixels square. For example, with cellCols 2 and boardOriginX 10 the
		// sprite is drawn at x 58.
		outbreakSprites[i].draw(g, cellCols[markerIndex] * 24 + boardOriginX, cellRows[markerIndex] * 24 + boardOriginY + 24);
	}
}

private static final void removeBandits() {
	short bounds[];
	if (banditPosition[0] == -1) {
		return;
	}
	// Stop both sprites and mark their areas for redrawing.
	bounds = banditSprite.getBounds();
	banditSprite.pause();
	addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
	bounds = banditSoldierSprite.getBounds();
	banditSoldierSprite.pause();
	addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
	banditPosition[0] = -1;
	banditPosition[1] = -1;
	banditTimer = 0;
	banditSoldierTimer = 0;
}

private static final void initBandits() {
	banditSprite = null;
	banditSprite = AnimatedSprite.createDefault(2, null, null);
	banditSprite.setDirection(18);
	banditSoldierSprite = null;
	banditSoldierSprite = AnimatedSprite.createDefault(2, null, null);
	banditSoldierSprite.setDirection(9);
	banditPosition = null;
	banditPosition = new byte[2];
	banditPosition[0] = -1;
	banditPosition[1] = -1;
	banditTimer = 0;
	banditSoldierTimer = 0;
}

private static final void clearBandits() {
	banditSprite = null;
	banditSoldierSprite = null;
	banditPosition = null;
	banditTimer = 0;
	banditSoldierTimer = 0;
}

private static final boolean trySpawnBandits() {
	if (cityPopulation <= 0) {
		return false;
	}
	// Try random cells until one of them can move.
	int lastIndex = findLastUsed();
	int i = -1;
	boolean moved;
	// At most lastIndex + 1 random picks are tried, and a cell may be picked more than once; with
	// lastIndex -1 nothing is tried.
	for (moved = false; !moved && i < lastIndex; i++) {
		moved = tryPlaceBanditsNear(randomInRange(0, lastIndex));
	}
	return moved;
}

private static final boolean tryPlaceBanditsNear(int cellIndex) {
	byte row;
	byte col;

	if (cellBuildings[cellIndex] < 1 || (buildingInfo[cellBuildings[cellIndex]][10]) == 0) {
		return false;
	}
	// Only one pair can exist at a time; banditPosition[0] of -1 means no pair.
	if (banditPosition[0] != -1) {
		return false;
	}
	// Pick the first walkable neighbour: up, down, left, right.
	row = cellCols[cellIndex];
	col = cellRows[cellIndex];
	// Only the first walkable neighbour in this order is used, and the pair is stored at that
	// neighbour, not at the cell itself.
	if (isWalkable(row, col - 1)) {
		col--;
	} else {
		if (isWalkable(row, col + 1)) {
			col++;
		} else {
			if (isWalkable(row - 1, col)) {
				row--;
			} else {
				if (isWalkable(row + 1, col)) {
					row++;
				} else {
					return false;
				}
			}
		}
	}
	banditPosition[0] = row;
	banditPosition[1] = col;
	banditSprite.resume();
	banditTimer = 20;
	playSoundEffect("/s15");
	return true;
}

private static final boolean sendSoldierToBandits() {
	byte row;
	byte col;

	row = banditPosition[0];
	col = banditPosition[1];
	if (row == -1) {
		return false;
	}
	banditSoldierSprite.resume();
	banditSoldierTimer = 20;
	if (barracksBuilt) {
		soldiersAtHome--;
		soldiersOnDuty++;
	}
	return true;
}

private static final int animateBandits(long elapsedTime) {
	short bounds[];
	if (banditPosition[0] != -1) {
		if (banditSprite.advanceTime(elapsedTime)) {
			bounds = banditSprite.getBounds();
			addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
		}
		if (banditSoldierTimer > 0) {
			if (banditSoldierSprite.advanceTime(elapsedTime)) {
				bounds = banditSoldierSprite.getBounds();
				addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			}
		}
	}
	return 0;
}

private static final void tickBandits() {
	byte row;
	byte col;

	if (banditPosition[0] == -1) {
		return;
	}
	// While the swap countdown in banditSoldierTimer runs, banditTimer does not count down.
	if (banditSoldierTimer <= 0) {
		banditTimer--;
		// Counting down from 20 every 500 ms, this event fires after 4 ticks, about 2 seconds, and
		// the neighbours are updated after 20 ticks, about 10 seconds.
		if (banditTimer == 16) {
			setTarget(banditPosition[0], banditPosition[1]);
			selectDefaultMode();
			clearAnchor();
			pushQueuedEvent(2, 138, 0, 1);
			advanceFrame();
		}
		// Countdown over: update the four neighbours and remove the pair.
		if (banditTimer <= 0) {
			row = banditPosition[0];
			col = banditPosition[1];
			markCell(row, col - 1);
			markCell(row, col + 1);
			markCell(row - 1, col);
			markCell(row + 1, col);
			removeBandits();
			requestRecenter();
		}
	}
	else {
		banditSoldierTimer--;
		if (banditSoldierTimer <= 0) {
			removeBandits();
			requestRecenter();
			soldiersAtHome++;
			soldiersOnDuty--;
		}
	}
}

private static final void drawBandits(Graphics g) {
	byte row;
	byte col;

	row = banditPosition[0];
	col = banditPosition[1];
	if (row == -1) {
		return;
	}
	banditSprite.draw(g, row * 24 + boardOriginX, col * 24 + boardOriginY + 24);
	if (banditSoldierTimer > 0) {
		banditSoldierSprite.draw(g, row * 24 + boardOriginX, col * 24 + boardOriginY + 24);
	}
}

private static final void clearStorm() {
	stormRunsLeft = 0;
	stormSprite = null;
	stormX = -1;
	stormY = -1;
	stormTargets = null;
	stormTargetCount = -1;
}

private static final void initStorm() {
	stormRunsLeft = 0;
	stormSprite = null;
	stormSprite = AnimatedSprite.createDefault(2, null, null);
	stormSprite.setDirection(12);
	stormBounds = stormSprite.getBounds();
	stormX = -1;
	stormY = -1;
	stormTargets = new int[96];
	for (int i = 0; i < 96; i++) {
		stormTargets[i] = -1;
	}
	stormTargetCount = 0;
}

private static final void initTargets() {
	int lastIndex = findLastUsed();
	stormTargetCount = lastIndex;
	if (stormTargetCount > 96) {
		stormTargetCount = 96;
	}
	// Every second slot targets a cell at or just after its own index.
	for (int i = 0; i < stormTargetCount && i < 96; i += 2) {
		stormTargets[i] = i;
		if (stormTargets[i] < lastIndex) {
			stormTargets[i] += randomInRange(0, 1);
		}
	}
}

private static final boolean startStorm() {
	if (stormRunsLeft != 0) {
		return false;
	}
	// Place the storm at a random spot in the play area.
	stormHidden = false;
	// The ranges keep the whole sprite inside the play area, between y 24 and the top of the
	// command bar.
	stormX = randomInRange(0, 240 - stormBounds[2]);
	stormY = randomInRange(24, 296 - (barHeight + 2) - stormBounds[3]);
	stormRunsLeft = 6;
	stormSprite.play(true);
	initTargets();
	playSoundEffect("/s13");
	return true;
}

private static final int updateStorm(long elapsedTime) {
	short bounds[];
	if (stormRunsLeft > 0) {
		// One animation run finished.
		if (!stormSprite.isActive()) {
			stormRunsLeft--;
			bounds = stormSprite.getBounds();
			addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			// From 6, the first finished run only pushes the event and returns; the next call
			// counts down to 4 and replays. Runs end at 3, 2 and 1 with a replay each, so the
			// animation plays five times before the damage at 0.
			if (5 == stormRunsLeft && !stormHidden) {
				pushQueuedEvent(2, 141, 2, 5);
				advanceFrame();
				stormHidden = true;
				requestRecenter();
				return 1;
			}
			// More runs left: restart at a new random position.
			if (stormRunsLeft > 0) {
				stormHidden = false;
				stormX = randomInRange(0, 240 - stormBounds[2]);
				stormY = randomInRange(24, 296 - (barHeight + 2) - stormBounds[3]);
				stormSprite.play(true);
				bounds = stormSprite.getBounds();
				addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
				return 1;
			}
			// Last run: damage the targeted cells and remove the dead ones.
			for (int i = 0; i < stormTargetCount; i++) {
				int markerIndex = stormTargets[i];
				if (markerIndex == -1) {
					continue;
				}
				if (cellHealth[markerIndex] > 0) {
					cellHealth[markerIndex] -= 125;
				}
				if (cellHealth[markerIndex] < 1) {
					stormTargets[i] = -1;
					demolishCell(cellCols[markerIndex], cellRows[markerIndex]);
				}
			}
			requestRecenter();
			return 0;
		}
		if (stormSprite.advanceTime(elapsedTime)) {
			bounds = stormSprite.getBounds();
			addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			return 1;
		}
	}
	return 0;
}

private static final void drawStorm(Graphics g) {
	if (stormRunsLeft > 0 && !stormHidden) {
		stormSprite.draw(g, stormX, stormY);
	}
}

private static final void clearEarthquake() {
	shakeStepX = 0;
	shakeStepY = 0;
	earthquakeCells = null;
	earthquakeCellCount = -1;
}

private static final void initEarthquake() {
	shakeStepX = 0;
	shakeStepY = 3;
	earthquakeTimer = -1;
	earthquakeCells = new int[20];
	for (int i = 0; i < 20; i++) {
		earthquakeCells[i] = -1;
	}
	earthquakeCellCount = 0;
}

private static final boolean isEarthquakeCell(int cellIndex) {
	for (int i = 0; i < earthquakeCellCount; i++) {
		if (cellIndex == earthquakeCells[i]) {
			return true;
		}
	}
	return false;
}

private static final void pickEarthquakeCells() {
	int lastIndex = findLastUsed();
	if (lastIndex == -1) {
		return;
	}
	// Target about a third of the used cells, at most 20.
	earthquakeCellCount = (lastIndex + 1) * 33 / 100;
	if (earthquakeCellCount > 20) {
		earthquakeCellCount = 20;
	}
	int start = 0;
	int end = lastIndex;
	for (int i = 0; i < earthquakeCellCount; i++) {
		int markerIndex = randomInRange(start, end);
		// A failed pick leaves -1, so fewer than earthquakeCellCount cells may end up picked.
		earthquakeCells[i] = -1;
		// Skip empty cells and cells already picked.
		if (cellBuildings[markerIndex] == 0 || isEarthquakeCell(markerIndex)) {
			continue;
		}
		earthquakeCells[i] = markerIndex;
	}
}

private static final boolean startEarthquake() {
	if (earthquakeTimer != -1) {
		return false;
	}
	shakeStepX = 0;
	shakeStepY = 3;
	// Counting down every 500 ms, the event fires after 4 ticks and the damage is applied on the
	// 11th tick, when earthquakeTimer passes below 0.
	earthquakeTimer = 10;
	pickEarthquakeCells();
	playSoundEffect("/s08");
	return true;
}

private static final int shakeEarthquakeView(long elapsedTime) {
	if (earthquakeTimer != -1) {
		// Shake by flipping the vertical offset each frame.
		dragBy(shakeStepX, shakeStepY);
		// shakeStepY starts at 3, so the view is moved by 3 pixels in alternating directions on each
		// frame.
		shakeStepY = (byte) -shakeStepY;
		return 1;
	}
	return 0;
}

private static final void tickEarthquake() {
	int markerIndex;

	if (earthquakeTimer == -1) {
		return;
	}
	earthquakeTimer--;
	if (earthquakeTimer == 6) {
		pushQueuedEvent(2, 140, 0, 4);
		advanceFrame();
	}
	// Countdown over: damage the picked cells and remove the dead ones.
	if (earthquakeTimer < 0) {
		earthquakeTimer = -1;
		for (int i = 0; i < earthquakeCellCount; i++) {
			markerIndex = earthquakeCells[i];
			if (markerIndex == -1) {
				continue;
			}
			// For example a value of 100 becomes 35 and survives one hit, while 65 or less drops
			// below 1 and the cell is removed.
			cellHealth[markerIndex] -= 65;
			if (cellHealth[markerIndex] < 1) {
				earthquakeCells[i] = -1;
				demolishCell(cellCols[markerIndex], cellRows[markerIndex]);
			}
		}
		requestRecenter();
	}
}

private static final void drawEmpty(Graphics g) {
}

private static final void clearRaidTargets() {
	raidTargetCells = null;
	raidTargetCount = -1;
}

private static final void initRaidTargets() {
	raidTargetCells = new int[64];
	for (int i = 0; i < 64; i++) {
		raidTargetCells[i] = -1;
	}
	raidTargetCount = 0;
}

private static final boolean isRaidTarget(int cellIndex) {
	for (int i = 0; i < raidTargetCount; i++) {
		if (cellIndex == raidTargetCells[i]) {
			return true;
		}
	}
	return false;
}

private static final void pickRaidTargets() {
	int lastIndex = findLastUsed();
	if (lastIndex == -1) {
		return;
	}
	// The number of targets grows with troopCount compared to the threshold, at most 64.
	int threshold = wallDefense + soldiersAtHome;
	if (troopCount <= threshold) {
		raidTargetCount = 0;
	} else {
		if (troopCount <= 2 * threshold) {
			raidTargetCount = troopCount * 2;
		} else {
			raidTargetCount = troopCount * 2 * 2;
		}
	}
	if (raidTargetCount > 64) {
		raidTargetCount = 64;
	}
	int start = 0;
	int end = lastIndex;
	for (int i = 0; i < raidTargetCount; i++) {
		int markerIndex = randomInRange(start, end);
		raidTargetCells[i] = -1;
		// Skip empty cells and cells already picked.
		if (cellBuildings[markerIndex] == 0 || isRaidTarget(markerIndex)) {
			continue;
		}
		raidTargetCells[i] = markerIndex;
	}
}

private static final boolean destroyRaidTargets() {
	pickRaidTargets();
	playSoundEffect("/s16");
	// Remove every picked cell.
	for (int i = 0; i < raidTargetCount; i++) {
		int markerIndex = raidTargetCells[i];
		if (markerIndex == -1) {
			continue;
		}
		cellHealth[markerIndex] = 0;
		if (cellHealth[markerIndex] < 1) {
			raidTargetCells[i] = -1;
			demolishCell(cellCols[markerIndex], cellRows[markerIndex]);
		}
	}
	requestRecenter();
	return true;
}

private static final void initSprites() {
	requestedCellAnimationCount = 0;
	playingCellAnimationCount = 0;
	cellAnimationSprites = new AnimatedSprite[4];
	cellAnimationCells = new int[4];
	for (int i = 0; i < 4; i++) {
		cellAnimationSprites[i] = null;
		cellAnimationSprites[i] = AnimatedSprite.createDefault(2, null, null);
		cellAnimationCells[i] = -1;
	}
}

private static final void resetSprites() {
	cellAnimationSprites = null;
	cellAnimationCells = null;
	requestedCellAnimationCount = 0;
	playingCellAnimationCount = 0;
}

private static final boolean markCell(int cellIndex) {
	if (cellBuildings[cellIndex] == 0 || (cellFlags[cellIndex] & 0x40) != 0) {
		return false;
	}
	cellFlags[cellIndex] |= 0x40;
	// requestedCellAnimationCount counts cells flagged 0x40. A cell that finds no free slot stays flagged and waits
	// for tickSprites to give it a slot.
	requestedCellAnimationCount++;
	return assignSprite(cellIndex);
}

// Puts the cell into a free sprite slot; returns false if all slots are busy.
private static final boolean assignSprite(int cellIndex) {
	for (int i = 0; i < 4; i++) {
		if (cellAnimationCells[i] != -1) {
			continue;
		}
		cellAnimationCells[i] = cellIndex;
		// Sizes 0 to 2 use direction 3 and size 3 uses direction 4; any other size keeps the
		// direction left from the slot's last use.
		switch (buildingInfo[cellBuildings[cellIndex]][0]) {
		case 0:
			cellAnimationSprites[i].setDirection(3);
			break;
		case 1:
			cellAnimationSprites[i].setDirection(3);
			break;
		case 2:
			cellAnimationSprites[i].setDirection(3);
			break;
		case 3:
			cellAnimationSprites[i].setDirection(4);
			break;
		}
		cellAnimationSprites[i].play(true);
		playingCellAnimationCount++;
		playSoundEffect("/s06");
		return true;
	}
	return false;
}

private static final void refreshSprites() {
	for (int i = 0; i < 4; i++) {
		if (cellAnimationCells[i] == -1) {
			continue;
		}
		switch (buildingInfo[cellBuildings[cellAnimationCells[i]]][0]) {
		case 0:
			cellAnimationSprites[i].setDirection(3);
			break;
		case 1:
			cellAnimationSprites[i].setDirection(3);
			break;
		case 2:
			cellAnimationSprites[i].setDirection(3);
			break;
		case 3:
			cellAnimationSprites[i].setDirection(4);
			break;
		}
		cellAnimationSprites[i].play(true);
	}
}

private static final int tickSprites(long elapsedTime) {
	int i, j;
	short bounds[];

	if (playingCellAnimationCount == 0) {
		return 0;
	}
	for (j = 0; j < 4; j++) {
		if (cellAnimationCells[j] == -1) {
			continue;
		}
		// Animation finished: free the slot and clear the cell's flag.
		if (!cellAnimationSprites[j].isActive()) {
			playingCellAnimationCount--;
			requestedCellAnimationCount--;
			bounds = cellAnimationSprites[j].getBounds();
			addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			i = cellAnimationCells[j];
			cellFlags[i] &= ~0x40;
			cellAnimationCells[j] = -1;
			requestRecenter();
			// Cells still waiting get the free slots.
			if (playingCellAnimationCount == 0 && requestedCellAnimationCount > 0) {
				for (i = 0; i < 512; i++) {
					if ((cellFlags[i] & 0x40) != 0) {
						assignSprite(i);
					}
					if (playingCellAnimationCount == 512) {
						break;
					}
				}
			}
		} else {
			if (cellAnimationSprites[j].advanceTime(elapsedTime)) {
				bounds = cellAnimationSprites[j].getBounds();
				addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
				requestRecenter();
			}
		}
	}
	return 0;
}

private static final void drawActiveSprites(Graphics g) {
	int markerIndex;

	for (int i = 0; i < 4; i++) {
		markerIndex = cellAnimationCells[i];
		if (markerIndex != -1 && cellAnimationSprites[i].isActive()) {
			cellAnimationSprites[i].draw(g, cellCols[markerIndex] * 24 + boardOriginX, cellRows[markerIndex] * 24 + boardOriginY + 24);
		}
	}
}

// Creates all event data, reporting the loading progress.
private static final void initAll() {
	focusX = -1;
	focusY = -1;
	initUnits();
	// Each part of the event data is created in turn, with the progress reported in between.
	setLoadingSpriteProgress(27);
	initOutbreaks();
	setLoadingSpriteProgress(29);
	initBandits();
	setLoadingSpriteProgress(30);
	initStorm();
	setLoadingSpriteProgress(33);
	initEarthquake();
	setLoadingSpriteProgress(35);
	initRaidTargets();
	initSprites();
	setLoadingSpriteProgress(38);
	initWalkers();
	setLoadingSpriteProgress(40);
}

	private static final boolean isWalkable(int col, int row) {
		if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) return false; 	// off-map: not walkable

		short cell = getCellType(col, row);
		if (cell == 0) return false;

		// negative cells carry a column and a row offset in their bits
		if (cell < 0) {
			// Bit 1 of the magnitude is the column offset and bit 3 is the row offset. For
			// example, cell -10 gives 10 = 0b1010, so both offsets are 1.
			int baseCol = col - ((-cell >> 1) & 1);
			int baseRow = row - ((-cell >> 3) & 1);
			cell = getCellType(baseCol, baseRow);
		}
		if (isRoadTile(cell)) return true;
		return false;
	}

	private static final boolean hasTarget() { return focusX != -1; }
	private static final void    setTarget(int col, int row) { focusX = col; focusY = row; }
	private static final void    clearTarget() { focusX = -1; focusY = -1; }

	private static final void    moveToTarget() {
		// A -1 focusX means no target. The target is cleared at the end, so each target is applied
		// only once.
		if (focusX == -1) return; // no pending target

		cursorCol   = focusX;
		cursorRow   = focusY;
		cursorScreenX      = focusX;
		cursorScreenY      = focusY;

		// The cursor and HUD position are set first so the viewport update uses the new location.
		updateViewport();
		requestRecenter();
		applyDrag();

		addClip(0, 0, 240, 320);	// redraw the full screen

		focusX = -1;
		focusY = -1;
	}

	private static final void triggerUnits() {
		if (cityPopulation >= 1200) {
			tryPlaceUnit();
		}
	}

	private static final void triggerBandits() {
		trySpawnBandits();
	}

	private static final void triggerOutbreaks() {
		// This uses the same 1200 threshold as triggerUnits. For example, citySizeLevel 2 with
		// healthBonus + healthBase of 30 spawns 2 * 3 = 6, and totals of 40 or more spawn none.
		if (cityPopulation < 1200) return;

		// spawn enemies based on threat level
		int toSpawn = 0;
		if (healthBonus + healthBase < 25) {
			toSpawn = 5 * (citySizeLevel + 1);
		} else if (healthBonus + healthBase < 40) {
			toSpawn = 2 * (citySizeLevel + 1);
		} else if (healthBonus + healthBase < 55) {
			toSpawn = 0 * (citySizeLevel + 1);
		}
		for (int i = 0; i < toSpawn; i++) {
			tryStartOutbreak();
		}
	}

	private static final void triggerStorm() {
		startStorm();
	}

	private static final void triggerEarthquake() {
		startEarthquake();
	}

	// load the mini-icon for the given level
	private static final void loadLevelIcon(int levelIndex) {
		levelIconIndex = levelIndex;
		// Only 1 to 10 pick an icon, and level N uses the file numbered N - 1. If the image fails
		// to load, the exception is swallowed and levelIcon keeps its previous image.
		if (levelIconIndex == -1) return; //no icon
		try {
			switch (levelIconIndex) {
				case 1: {
					// Each image is loaded at most once and cached until releaseIcons clears it.
					if (icon0 == null) icon0 = Image.createImage("/l0.png");
					levelIcon =  icon0;
					break;
				}
				case 2: {
					if (icon1 == null) icon1 = Image.createImage("/l1.png");
					levelIcon =  icon1;
					break;
				}
				case 3: {
					if (icon2 == null) icon2 = Image.createImage("/l2.png");
					levelIcon =  icon2;
					break;
				}
				case 4: {
					if (icon3 == null) icon3 = Image.createImage("/l3.png");
					levelIcon =  icon3;
					break;
				}
				case 5: {
					if (icon4 == null) icon4 = Image.createImage("/l4.png");
					levelIcon =  icon4;
					break;
				}
				case 6: {
					if (icon5 == null) icon5 = Image.createImage("/l5.png");
					levelIcon =  icon5;
					break;
				}
				case 7: {
					if (icon6 == null) icon6 = Image.createImage("/l6.png");
					levelIcon =  icon6;
					break;
				}
				case 8: {
					if (icon7 == null) icon7 = Image.createImage("/l7.png");
					levelIcon =  icon7;
					break;
				}
				case 9: {
					if (icon8 == null) icon8 = Image.createImage("/l8.png");
					levelIcon =  icon8;
					break;
				}
				case 10: {
					if (icon9 == null) icon9 = Image.createImage("/l9.png");
					levelIcon =  icon9;
					break;
				}
			}
		} catch (Exception ex) {
 		}
	}

	// release the memory for the level icons
	private static final void releaseIcons() {
		levelIcon = null;
		// Resetting the index makes drawLevelIcon return early, so the nulled levelIcon is not
		// drawn.
		levelIconIndex = -1;
		icon2 = null;
		icon1 = null;
		icon0 = null;
		icon3 = null;
		icon4 = null;
		icon5 = null;
		icon6 = null;
		icon7 = null;
		icon8 = null;
		icon9 = null;
	}

	// draw the assigned mini-icon
	private static final void drawLevelIcon(Graphics g) {
		if (levelIconIndex == -1) return; //no icon
		int px = 60; // place mini-icon here
		// For example, if barHeight were 20, this gives (268 - 22 - 24) / 2 - 60 + 24 = 75.
		int py = (268 - (barHeight + 2) - 24) / 2 - 60 + 24;
		g.drawImage(levelIcon, px, py, Graphics.TOP | Graphics.LEFT);
		// The frame starts 3 pixels above and to the left of the icon.
		drawFrame(g, px - 3, py - 3, 126, 126 );
	}

	private static final void resetSlotCount() {
		walkerCount = 0;  // no active piece yet
	}

	// walkerData layout per slot:
	// [0] piece type (-1 = free slot), [1] movement (0 = idle, 1 N, 2 E, 4 S, 8 W),
	// [2] column, [3] row, [4] x offset in pixels, [5] y offset in pixels
	private static final void initWalkers() {
		walkerMoveTimer = 0L;
		walkerCount = 0;
		// create the slot sprites and piece data array
		walkerSprites = null;
		walkerSprites = new AnimatedSprite[20];
		walkerData = (byte[][]) null;
		walkerData  = new byte[20][6];
		// create the sprites
		for (int i = 0; i < 20; i++) {
			short[]     xY         = null;
			int picSeed   = randomInRange(0, 5);
			// For seeds of 4 and above the frame sequence stays null.
			if (picSeed < 4) {
				xY    = new short[1]; // 1 animation in the sequence
				xY[0] = (short)(1792 + picSeed);
			}
			setLoadingSpriteProgress(20 + i);


			walkerSprites[i] = AnimatedSprite.createDefault(
					 2,
					 null,
					 xY);             // frame sequence

			// A -1 type marks the slot as free, and the other fields are set to -1 to match.
			walkerData[i][0] = -1;
			walkerData[i][1] = -1;
			walkerData[i][2] = -1;
			walkerData[i][3] = -1;
			walkerData[i][4] = -1;
			walkerData[i][5] = -1;
		}
	}
	private static final void resetSlots() {
		walkerMoveTimer = 0L;
		walkerCount = 0;
		for (int i = 0; i < 20; i++) {
			walkerData[i][0] = -1;
			walkerData[i][1] = -1;
			walkerData[i][2] = -1;
			walkerData[i][3] = -1;
			walkerData[i][4] = -1;
			walkerData[i][5] = -1;
		}

	}

	// adjust number of active pieces
	private static final void setWalkerCount(int newCount) {
		// if no change, get outta here
		if (newCount == walkerCount) return;
		for (int i = 0; i < newCount; i++) {
			// if no change, get outta here
			if (newCount == walkerCount) return;
			if (walkerCount > newCount) releaseWalker(i);
			if (walkerCount < newCount) spawnWalker();
		}
	}

	// place a new piece in the first free slot
	private static final boolean spawnWalker() {
		// if no free slots, return
		if (walkerCount == 20) return false;
		// look for a free slot
		for (int i = 0; i < 20; i++) {
			if (walkerData[i][0] == -1) {
				// found a free slot
				return trySpawnWalker(i);
			}
		}
		return false;
	}

	private static final boolean trySpawnWalker(int slot) {
		int lastIndex = findLastUsed();
		// try to spawn at a random cell
		boolean b = false;
		// Starting at -1 allows lastIndex + 1 random tries, stopping at the first success. With
		// lastIndex 9 there are at most 10 attempts.
		for (int attempts = -1; (!b && attempts < lastIndex); attempts++) {
			int     rnd = randomInRange(0, lastIndex); // random cell index
			b = placeWalkerNear(slot, rnd);
		}
		return b;
	}

	// attempt to place a new piece at the specified slot
	private static final boolean placeWalkerNear(
			int   slot, // slot to place new piece
			int     index) { // random cell index
		// Cells whose flag is 0 are never used as spawn points.
		if (cellBuildings[index] == 0) return false;

		// if slot is already occupied, return false
		if (walkerData[slot][0] != -1) return false;

		//retrieve the location for the index
		byte r = cellCols[index];
		byte c = cellRows[index];
		// find a walkable neighbouring cell
		// first check to the north
		if (isWalkable(r, c - 1)) {
			// north is clear
			c--;
		} else if (isWalkable(r, c + 1)) {
			// south is clear
			c++;
		} else if (isWalkable(r - 1, c)) {
			// west is clear
			r--;
		} else {
			// east is the last choice
			if (!isWalkable(r + 1, c)) {
				// did not find a suitable location
				return false;
			}
			r++;
		}

		// assign piece data
		walkerData[slot][2] = r;
		walkerData[slot][3] = c;
		walkerData[slot][4] = 0;               // no X offset
		walkerData[slot][5] = 0;               // no Y offset
		walkerData[slot][1] = 0;                 // no movement yet

		// determine the type of piece to use in animation
		int pieceType = randomInRange(0, 3); // random piece type
		if (soldiersAtHome <= 0) {
			pieceType = randomInRange(0, 2);
		}
		switch (pieceType) {
			case 0: {
				walkerData[slot][0] = 0;
				walkerSprites[slot].setDirection(0);
				break;
			}
			case 1: {
				walkerData[slot][0] = 1;
				walkerSprites[slot].setDirection(10);
				break;
			}
			case 2: {
				walkerData[slot][0] = 2;
				walkerSprites[slot].setDirection(24);
				break;
			}
			case 3: {
				walkerData[slot][0] = 3;
				walkerSprites[slot].setDirection(8);
				break;
			}
		}
		// resume the sprite so it will animate
		walkerSprites[slot].resume();    // start animation
		// This is reached only after a walkable neighbour was found and a type assigned.
		walkerCount++;

		return true;
	}

	// free a slot
	private static final void releaseWalker(int slot) {
		//no release to do if there is nothing there
		if (walkerData[slot][0] == -1) return;
		walkerData[slot][0] = -1;
		walkerData[slot][2] = -1;
		walkerData[slot][3] = -1;
		walkerData[slot][4] = -1;
		walkerData[slot][5] = -1;
		walkerData[slot][1] = -1;
		// The count drops only for an occupied slot because of the early return above. Releasing a
		// free slot twice leaves the count unchanged.
		walkerCount--;
	}

	private static final void adjustWalkersToCitySize() {
		// look for pieces outside the screen
		despawnOffscreen();
		// adjust number of pieces based on alert level
		switch (citySizeLevel) {
			case 0: {
				// With no distance, the board is emptied instead of kept at two pieces.
				if (cityPopulation > 0) setWalkerCount(2);
				   else releaseAllSlots();
				break;
			}
			case 1: {
				setWalkerCount(5);
				break;
			}
			case 2: {
				setWalkerCount(10);
				break;
			}
			case 3: {
				setWalkerCount(15);
				break;
			}
			case 4: {
				setWalkerCount(20);
				break;
			}
		}
	}

	// release the first piece found outside the screen
	private static final void despawnOffscreen() {
		for (int i = 0; i < 20; i++) {
			if (walkerData[i][0] != -1) {
				// Screen position is tile times 24, plus the pixel offset, plus the board origin.
				// For example, column 3 with offset 5 and origin -40 gives 72 + 5 - 40 = 37.
				int px = walkerData[i][2] * 24;
				px += walkerData[i][4];
				px += boardOriginX;
				int py = walkerData[i][3] * 24;
				py += walkerData[i][5];
				py += boardOriginY;
				py += 24;        // account for status bar height
				if (px + 24 < 0
						|| py + 24 < 0
						|| py > 320
						|| px > 240) {
					releaseWalker(i);
					// Setting i to 20 ends the loop, so at most one piece is released per call.
					i = 20;  // stop scanning
				}
			}
		}
	}

	private static final void releaseAllSlots() {
		for (int i = 0; i < 20; i++) {
			releaseWalker(i);
		}
	}

	private static final void moveWalkers(long elapsed) {
		if (walkerCount == 0) return;
		walkerMoveTimer   += elapsed;
		// Excess time is dropped rather than carried over, so a piece moves at most one pixel per
		// call. A tile move therefore takes at least 24 ticks of over 100 ms each.
		if (walkerMoveTimer > 100L) {
			walkerMoveTimer = 0L;
			// check each piece for validity of placement and move if needed
			for (int i = 0; i < 20; i++) {
				// Free slots hold -1 coordinates, which fail the bounds test. releaseWalker then
				// returns early on them, so the loop can scan all 20 slots.
				if (isWalkable(walkerData[i][2],
						walkerData[i][3])) {
					if (walkerData[i][1] != 0) {
						// piece is moving - animate it
						stepWalker(i);
					} else {
						// not moving - randomly choose a direction
						chooseWalkerDirection(i);
					}
				} else {
					// not on a walkable cell - release it
					releaseWalker(i);
				}
			}
		}
	}

	// move the piece one pixel in its direction
	private static final void stepWalker(int slot) {
		// get slot rectangle for clipping
		short[] clipRect = walkerSprites[slot].getBounds();
		addClip(clipRect[0],
				clipRect[1] - 24, // Y - 24
				clipRect[2],
				clipRect[3]);

		// determine the direction of movement
		switch (walkerData[slot][1]) {
			case 1: { // north
				walkerData[slot][5]--;
				// check for completion
				if (walkerData[slot][5] <= -24) {
					// move is complete - reset offset
					// and update location
					walkerData[slot][3]--;
					walkerData[slot][5] = 0;
					walkerData[slot][1] = 0;
				}
				break;
			}
			case 2: { // east
				walkerData[slot][4]++;
				// check for completion
				if (walkerData[slot][4] >= 24) {
					// move is complete - reset offset
					// and update location
					walkerData[slot][2]++;
					walkerData[slot][4] = 0;
					walkerData[slot][1] = 0;
				}
				break;
			}
			case 4: { // south
				walkerData[slot][5]++;
				// check for completion
				if (walkerData[slot][5] >= 24) {
					// move is complete - reset offset
					// and update location
					walkerData[slot][3]++;
					walkerData[slot][5] = 0;
					walkerData[slot][1] = 0;
				}
				break;
			}
			case 8: { // west
				walkerData[slot][4]--;
				// check for completion
				if (walkerData[slot][4] <= -24) {
					// move is complete - reset offset
					// and update location
					walkerData[slot][2]--;
					walkerData[slot][4] = 0;
					walkerData[slot][1] = 0;
				}
				break;
			}
		}
	}

	// pick a random walkable direction for an idle piece
	private static final void chooseWalkerDirection(int slot) {
		if (walkerData[slot][1] != 0) return; // already moving
		byte r = walkerData[slot][2];
		byte c = walkerData[slot][3];
		// determine possible directions
		byte val = 0;
		if (isWalkable(r, c - 1)) {
			// These bits match the movement codes kept in walkerData[1] (1 N, 2 E, 4 S, 8 W), so a
			// chosen direction is tested against val with the same value.
			val |= 0x01;     // NORTH
		}
		if (isWalkable(r, c + 1)) {
			val |= 0x04;     // SOUTH
		}
		if (isWalkable(r - 1, c)) {
			val |= 0x08;     // WEST
		}
		if (isWalkable(r + 1, c)) {
			val |= 0x02;     // EAST
		}
		if (val == 0x0000) {
			// received 0 (dead end) -- release it
			releaseWalker(slot);
			return;
		}
		// randomly choose a direction to move - then check that it is valid
		// if it is valid, start moving that way
		int     dir = randomInRange(0, 4);
		walkerData[slot][1] = 0;

		// get slot rectangle for clipping
		short[] clipRect = walkerSprites[slot].getBounds();

		addClip(clipRect[0],
				clipRect[1] - 24, // Y - 24
				clipRect[2],
				clipRect[3]);

		switch (dir) {
			case 1: { //N
				if ((val & 0x01) != 0) {
					walkerData[slot][1] = 1;
					// Piece type 2 has no case here or for south, so its sprite keeps its current
					// direction while it moves.
					switch (walkerData[slot][0]) {
						case 0:
							walkerSprites[slot].setDirection(1);
							break;
						case 1:
							walkerSprites[slot].setDirection(11);
							break;
						case 3:
							walkerSprites[slot].setDirection(17);
							break;
					}
				}
				break;
			}
			case 2: { //S
				if ((val & 0x04) != 0) {
					walkerData[slot][1] = 4;
					switch (walkerData[slot][0]) {
						case 0:
							walkerSprites[slot].setDirection(0);
							break;
						case 1:
							walkerSprites[slot].setDirection(10);
							break;
						case 3:
							walkerSprites[slot].setDirection(8);
							break;
					}
				}
				break;
			}
			case 3://W
				if ((val & 0x08) != 0) {
					walkerData[slot][1] = 8;
					switch (walkerData[slot][0]) {
						case 0:
							walkerSprites[slot].setDirection(0);
							break;
						case 1:
							walkerSprites[slot].setDirection(10);
							break;
						case 2:
							walkerSprites[slot].setDirection(14);
							break;
						case 3:
							walkerSprites[slot].setDirection(8);
							break;
					}
				}
				break;
			case 4: { //E
				if ((val & 0x02) != 0) {
					walkerData[slot][1] = 2;
					switch (walkerData[slot][0]) {
						case 0:
							walkerSprites[slot].setDirection(0);
							break;
						case 1:
							walkerSprites[slot].setDirection(10);
							break;
						case 2:
							walkerSprites[slot].setDirection(24);
							break;
						case 3:
							walkerSprites[slot].setDirection(8);
							break;
					}
				}
				break;
			}
			default: {
				// do not move
			}
		}
		// start the animation
		walkerSprites[slot].resume();
		// reset translation values
		walkerData[slot][4] = 0;
		walkerData[slot][5] = 0;
	}

	private static final void animateWalkers(long elapsed) {
		// animate pieces
		for (int i = 0; i < 20; i++) {
			// Column -1 also marks a free slot, because releaseWalker clears every field.
			if (walkerData[i][2] != -1) {
				if (walkerSprites[i].advanceTime(elapsed)) {
					// frame has advanced - update clip
					short[] cR = walkerSprites[i].getBounds();
					addClip(cR[0],
							cR[1] - 24, // Y - 24
							cR[2],
							cR[3]);
				}
			}
		}
	}

	private static final void drawWalkers(Graphics g) {
		// draw pieces
		for (int i = 0; i < 20; i++) {
			byte r = walkerData[i][2];
			byte c = walkerData[i][3];
			byte x = walkerData[i][4];
			byte y = walkerData[i][5];

			if (r != -1) {
				walkerSprites[i].draw(g,
						x + (r * 24) + boardOriginX,
						y + (c * 24) + boardOriginY + 24); // 24/24 tile map
			}
		}
	}

	private static final void initWanderers() {
		wandererX = new int[6];
		wandererY = new int[6];
		wandererSpeed = new byte[6];
		wandererSprites = new AnimatedSprite[6];
		for (int i = 0; i < 6; i++) {
			// random start position and speed
			wandererX[i] = (Math.abs(random.nextInt()) % (mapPixelW >> 2) << 1);
			wandererY[i] = (Math.abs(random.nextInt()) % (mapPixelH >> 2) << 1);
			// Speed is 1 to 4 pixels per step.
			wandererSpeed[i] = (byte)((Math.abs(random.nextInt()) % 4) + 1);
			wandererSprites[i] = AnimatedSprite.createDefault(
					2,
					null,
					null);
			wandererSprites[i].setDirection(7);
			wandererSprites[i].resume();
		}
		wandererTimer = 0L;
	}

	private static final void drawWanderers(Graphics g) {
		for (int i = 0; i < 6; i++) {
			int x = wandererX[i] + boardOriginX;
			int y = wandererY[i] + boardOriginY;
			wandererSprites[i].draw(g, x, y);
			addClip(x,
					y - 24,
					wandererSprites[i].getBounds()[2] +
							(wandererSpeed[i] << 1),
					wandererSprites[i].getBounds()[3] * 2);
		}
	}

	private static final void updateWanderers(long elapsed) {
		wandererTimer += elapsed;
		if (wandererTimer > 100L) {
			for (int i = 0; i < 6; i++) {
				wandererSprites[i].advanceTime(elapsed);
				// Wanderers move diagonally up and right, then wrap to the opposite edge.
				wandererX[i] += (wandererSpeed[i] );
				wandererY[i] -= (wandererSpeed[i]);
				if (wandererX[i] >= mapPixelW) {
					wandererX[i] = -wandererSprites[i].getBounds()[2];
				}
				if (wandererY[i] <= -wandererSprites[i].getBounds()[3]
						+ 24) {
					wandererY[i] = mapPixelH;
				}
			}
			// Subtracting keeps the leftover time for the next call. A single long frame still
			// produces only one step.
			wandererTimer -= 100L; // leave delta as a residual
		}
	}

	private static final void initDrifters() {
		drifterX = new int[8];
		drifterY = new int[8];
		drifterSpeed = new byte[8];

		for (int i = 0; i < 8; i++) {
			// random start position and speed
			drifterX[i] = (Math.abs(random.nextInt()) % (mapPixelW >> 2) << 2);
			drifterY[i] = (Math.abs(random.nextInt()) % (mapPixelH >> 2) << 2);
			// Speed is 1 or 2 pixels per step.
			drifterSpeed[i] = (byte)((Math.abs(random.nextInt()) % 2) + 1);
		}
		drifterSprite = AnimatedSprite.createDefault(
				2,
				null,
				null);
		drifterSprite.setDirection(13);
		drifterTimer = 0L; // drifters move every 500 ms
	}

	private static final void drawDrifters(Graphics g) {
		for (int i = 0; i < 8; i++) {
			int x = drifterX[i] + boardOriginX;
			int y = drifterY[i] + boardOriginY;
			drifterSprite.draw(g, x, y);
			addClip(x,
					y - 24,
					drifterSprite.getBounds()[2] +
							(drifterSpeed[i] << 1),
					drifterSprite.getBounds()[3] * 2);

		}
	}

	private static final void updateDrifters(long elapsed) {
		drifterTimer += elapsed;
		if (drifterTimer > 500L) {
			for (int i = 0; i < 8; i++) {
				// Drifters move diagonally up and left, then wrap to the far edge.
				drifterX[i] -= drifterSpeed[i];
				drifterY[i] -= drifterSpeed[i];

				if (drifterX[i] <= - drifterSprite.getBounds()[2]) {
					drifterX[i] = mapPixelW;
				}
				if (drifterY[i] <= -drifterSprite.getBounds()[3]
						+ 24) {
					drifterY[i] = mapPixelH;
				}
			}
			drifterTimer -= 500L;
		}
	}

	private static final void resetTransition() {
		// These are the column (15 px) and row (32 px) spacing of the line pattern in
		// drawTransition. The loops step by them, so they must stay positive or the drawing never
		// ends.
		transitionColumnSpacing = 8 + 7;
		transitionRowSpacing = (8 << 2);
		transitionPhase = 0;
		transitionTimer = 0L;
		transitionRequest = 0;
		transitionOffsetToggle = 0;
	}

	private static final void drawTransition(Graphics g) {
		int yOfs = 0;

		requestRecenter();

		if (transitionRequest == 1) {
			// This holds when bit 1 of transitionPhase is set and no higher bits are, i.e. phase 2 or 3
			// once updateTransition has toggled 0x02.
			if ((transitionPhase & ~1) == 2) {
				transitionPhase = 2;
				// alternate the line offset on each pass
				if (transitionOffsetToggle == 0) {
					yOfs = 20;
					transitionOffsetToggle = 1;
				} else {
					transitionOffsetToggle = 0;
				}
			} else {
				transitionPhase = 1;
			}
			byte colNote = 0;
			// draw the diagonal line pattern over the screen
			for (int row = 0; row < 320 + transitionRowSpacing; row += transitionRowSpacing) {
				for (int col = 1; col < 240 + transitionColumnSpacing; col += transitionColumnSpacing) {
				    if (colNote % 2 == 0) {

						if ((transitionPhase & 0x01 ) == 1) {

							if (transitionOffsetToggle == 0) {
								g.setColor(0xFFFFFF);
								g.drawLine(col-2, row + (8) -yOfs,
										col-13-2, row + (8) + 16-yOfs);
							} else {
								g.setColor(0xCCCCCC);
								g.drawLine(col, row -yOfs,
										col - 13, row + 16-yOfs);
							}
						} else {
							if (transitionOffsetToggle != 0) {
								g.setColor(0xCCCCCC);
								g.drawLine(col, row + (8) +yOfs,
										col - 13, row + (8) + 16+yOfs);
							}
							colNote++;
						}
						// on the next iteration use the other state
						transitionPhase = (byte)(transitionPhase ^ 0x01);
					}
					colNote++;
				}
			}
			// The pattern is drawn once per request, and updateTransition sets transitionRequest again
			// after the next 70 ms.
			transitionRequest = 0;
		} else if (transitionRequest == -1) {

			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 240, 320 );

			transitionRequest = 0;
		}

	}

	private static final void updateTransition(long elapsed) {
		transitionTimer += elapsed;
		transitionClearTimer += elapsed;
		// The full clear takes precedence. When 10.4 seconds have passed, this call returns before
		// the 70 ms phase toggle, although transitionTimer has already been advanced.
		if (transitionClearTimer >= 10400L) {
			// clear the screen every 10.4 seconds
			transitionRequest = -1;
			transitionClearTimer = 0L;
			return;
		}
		if (transitionTimer >= 70L) {
			// toggle the phase and request a redraw every 70 ms
			transitionPhase = (byte)(transitionPhase ^ 0x02);
			transitionRequest = 1;
			transitionTimer = 0L; // reset timer
		}
	}


	private static final void initAnimatedTiles() {
		// count the cells of type -20
		int count = 0;
		// Two passes let the arrays be sized exactly. Both passes scan in the same order, so i
		// never exceeds count.
		for (int col = 0; col < mapCols; col++) {
			for (int row = 0; row < mapRows; row++) {
				if (getCellType(col, row) == -20) {
					count++;
				}
			}
		}
		// size the arrays to the number of cells we found
		animatedTileCols = new byte[count];
		animatedTileRows = new byte[count];
		animatedTileSprites = new AnimatedSprite[count];
		// store the location and image data
		int i = 0;
		// loop through all cells a second time to populate the arrays
		for (int col = 0; col < mapCols; col++) {
			for (int row = 0; row < mapRows; row++) {
				if (getCellType(col, row) == -20) {
					// Coordinates are stored as bytes, so values above 127 wrap to negatives.
					animatedTileCols[i] = (byte)col;
					animatedTileRows[i] = (byte)row;
					animatedTileSprites[i] = AnimatedSprite.createDefault(2,
							null,
							null);
					animatedTileSprites[i].setDirection(22);
					animatedTileSprites[i].resume();
					i++;
				}
			}
		}
	}

    /**
     * animatedTileSprites must have at least animatedTileCols.length entries, and animatedTileRows
     * must be as long. Cells are 24 px.
     */
    private static final void drawAnimatedTiles(Graphics g) {
        for (int i = 0; i < animatedTileCols.length; i++) {
            animatedTileSprites[i].draw(g, animatedTileCols[i] * 24 + boardOriginX + 3, animatedTileRows[i] * 24 + boardOriginY + 24);
            addClip(animatedTileCols[i] * 24 + boardOriginX + 3, animatedTileRows[i] * 24 + boardOriginY, animatedTileSprites[i].getBounds()[2], animatedTileSprites[i].getBounds()[3]);
        }
    }

    private static final void updateAnimatedTiles(long deltaTime) {
        for (int i = 0; i < animatedTileCols.length; i++) {
            animatedTileSprites[i].advanceTime(deltaTime);
        }
    }

    /**
     * introScrollStopY (-16) is the boardOriginY at which the title scroll stops.
     */
    public static final void resetLevel() {
        resetTimer();
        setViewport(0, 0, 240, 320, 0, 24);
        resetKeyState();
        menuIntroPhase = 1;
        introScrollStopY = -16;
        skipPromptFrame = 0;
    }

    public static final void initBackground() {
        cloudSprite = AnimatedSprite.createDefault(2, null, null);
        cloudSprite.setDirection(13);
        cloudX = new int[5];
        cloudY = new int[5];
        for (int i = 0; i < 5; i++) {
            // Picks an x on a 4 px step inside the map width; a 480 px map gives 120 slots, so x
            // is 0..476. menuMapPixelWidth must be at least 4 (set by setupView), or the modulo divides
            // by zero.
            cloudX[i] = Math.abs(random.nextInt()) % (menuMapPixelWidth >> 2) << 2;
            // Clouds are stacked upward from the map bottom, one sprite height apart.
            cloudY[i] = menuMapPixelHeight - i * cloudSprite.getBounds()[3];
        }
        layer2Sprite = AnimatedSprite.createDefault(2, null, null);
        layer2Sprite.setDirection(7);
        layer2Sprite.resume();
        layer3Sprite = AnimatedSprite.createDefault(2, null, null);
        layer3Sprite.setDirection(7);
        layer3Sprite.resume();
        layer1Sprite = AnimatedSprite.createDefault(2, null, null);
        layer1Sprite.setDirection(20);
        layer1Sprite.resume();
        layer1Sprite.resume();
        layer1X = 240;
        layer1Y = 160;
        layer2X = -layer2Sprite.getBounds()[2];
        layer2Y = 160;
        layer3X = -layer3Sprite.getBounds()[2];
        layer3Y = (320 >> 1) - layer3Sprite.getBounds()[3] - (layer3Sprite.getBounds()[3] >> 1);
    }

    public static final void centerCamera() {
        loadLevel(1, 0);
        mapPixelW = mapCols * 24;
        mapPixelH = mapRows * 24;
        // A map narrower or shorter than the screen is centred; e.g. 8 columns are 192 px, giving
        // origin 24. A larger map leaves the origin as it was.
        if (mapPixelW < 240) {
            boardOriginX = (240 - mapPixelW) / 2;
        }
        if (mapPixelH < 320) {
            boardOriginY = (320 - mapPixelH) / 2;
        }
    }

    public static final void loadMenuScreenImages() {
        try {
            introTitleImage = Image.createImage("/L09");
            introCornerImage = Image.createImage("/L01");
            menuLogoImage = Image.createImage("/C.png");
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final void setupView() {
        menuMapPixelWidth = mapCols * 24;
        menuMapPixelHeight = mapRows * 24;
        // Half the horizontal overflow, so the map is centred in x. Vertically the origin is set
        // to show the map bottom. E.g. 20 rows are 480 px, so menuMapOffsetY is 160 and
        // boardOriginY is -160.
        menuMapOffsetX = menuMapPixelWidth - 240 >> 1;
        menuMapOffsetY = menuMapPixelHeight - 320;
        boardOriginY = -menuMapOffsetY;
        boardOriginX = -menuMapOffsetX;
        // Frames per caption slide while scrolling. With 160 px overflow and introScrollStopY -16: (160
        // - 16) / 4 = 36.
        slideDelay = (menuMapOffsetY + introScrollStopY) / 4;
        captionSlideX = 240;
        messageTimer = 0;
        // Caption text ids run 277..280. Drawing stops once slideIndex reaches 281.
        slideIndex = 277;
    }

    private static final void releaseImages() {
        menuLogoImage = null;
        cloudX = null;
        cloudY = null;
        cloudSprite = null;
        layer2Sprite = null;
        layer1Sprite = null;
        introTitleImage = null;
        introCornerImage = null;
        releaseBackBuffer();
        resetMapState();
        releaseAllPlayers();
    }

    public static final void drawMenuScene(Graphics g) {
        g.setClip(0, 0, 240, 320);
        requestRecenter();
        applyDrag();
        addClip(0, 0, 240, 320);
        if (menuIntroPhase == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // The logo is centred in the area above the bottom bar.
            g.drawImage(menuLogoImage, (240 - menuLogoImage.getWidth()) / 2, (320 - (barHeight + 2) - menuLogoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            sideButtonImage = null;
            drawSideButton(g);
            hintId = 292;
            drawHud(g);
            return;
        }
        renderFrame(g);
        if (menuIntroPhase <= -2) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
        } else if (menuIntroPhase == -1) {
            g.setClip(0, 0, 240, 320);
            // The image is anchored at its right edge, and the clip in updateFrame
            // subtracts the width to get the left edge.
            g.drawImage(introCornerImage, 120 + (introTitleImage.getWidth() >> 1) + (introCornerImage.getWidth() >> 2), 80 - (introTitleImage.getHeight() >> 1) - introCornerImage.getHeight() / 3, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(introTitleImage, 120, 80, Graphics.TOP | Graphics.HCENTER);
            layer1Sprite.draw(g, layer1X, layer1Y);
            layer2Sprite.draw(g, layer2X, layer2Y);
            layer3Sprite.draw(g, layer3X, layer3Y);
        } else {
            for (int i = 0; i < 5; i++) {
                int x = cloudX[i];
                int y = cloudY[i] + boardOriginY;
                cloudSprite.draw(g, x, y);
            }
            g.setColor(16774591);
            g.fillRect(0, 275, 240, 45);
            g.setColor(6055548);
            g.fillRect(0, 273, 240, 2);
            // captionSlideX is the x offset the caption slides in from. It decays toward 0 each
            // frame.
            if (slideIndex < 281) {
                drawWrappedText(g, slideIndex, captionSlideX, 275, 240, 45, 0, Graphics.TOP | Graphics.HCENTER);
            }
            if (skipPromptFrame < 10 && menuIntroPhase != -1) {
                drawText(g, 256, 240, 318, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public static final void updateFrame(long deltaTime) {
        // The logo stays up while paused. The first unpaused frame starts the scroll and the
        // sound.
        if (menuIntroPhase == 0) {
            if (!awaitingKeyPress) {
                menuIntroPhase = 1;
                playSoundEffect("/s01");
            }
            return;
        }

        // White-flash frames: -5 gives four white frames (-5..-2) before reaching -1.
        if (menuIntroPhase <= -2) {
            menuIntroPhase++;
            requestRecenter();
            return;
        }

        skipPromptFrame = (skipPromptFrame + 1) % 20;
        // Scrolls one pixel per frame (menuIntroPhase is 1) until boardOriginY reaches introScrollStopY.
        if (boardOriginY < introScrollStopY && menuIntroPhase > -1) {
            for (int i = 0; i < eventCount; i++) {
                switch (keyEventQueue[i]) {
                    // Event 4 skips the scroll: it jumps near the stop row and enters the white
                    // flash. With introScrollStopY -16 the origin becomes -11, then is dragged by 5.
                    case 4:
                        menuIntroPhase = -5;
                        boardOriginY = introScrollStopY - menuIntroPhase;
                        break;
                }
            }
            dragBy(0, -menuIntroPhase);
        } else {
            if (menuIntroPhase < -1) {
                return;
            }
            // Only on the first arrival at -1: recentre and repaint the whole screen once.
            if (menuIntroPhase != -1) {
                requestRecenter();
                applyDrag();
                addClip(0, 0, 240, 320);
            }
            menuIntroPhase = -1;
        }
        for (int i = 0; i < 5; i++) {
            cloudX[i]--;
            // A cloud that has left the left edge completely reappears at the right edge.
            if (cloudX[i] <= -cloudSprite.getBounds()[2]) {
                cloudX[i] = 240;
            }
        }
        if (menuIntroPhase == -1) {
            // Dirty rectangles match the drawing anchors in drawMenuScene: introCornerImage is
            // right-anchored and introTitleImage is HCENTER-anchored at x 120.
            addClip(120 + (introTitleImage.getWidth() >> 1) + (introCornerImage.getWidth() >> 2) - introCornerImage.getWidth(), 80 - (introTitleImage.getHeight() >> 1) - introCornerImage.getHeight() / 3, introCornerImage.getWidth(), introCornerImage.getHeight());
            addClip(120 - (introTitleImage.getWidth() >> 1), 80, introTitleImage.getWidth(), introTitleImage.getHeight());
            addClip(layer1Sprite.getBounds()[0], layer1Sprite.getBounds()[1], layer1Sprite.getBounds()[2], layer1Sprite.getBounds()[3]);
            addClip(layer2Sprite.getBounds()[0], layer2Sprite.getBounds()[1], layer2Sprite.getBounds()[2], layer2Sprite.getBounds()[3]);
            addClip(layer3Sprite.getBounds()[0], layer3Sprite.getBounds()[1], layer3Sprite.getBounds()[2], layer3Sprite.getBounds()[3]);
            layer1Sprite.advanceTime(deltaTime);
            layer2Sprite.advanceTime(deltaTime);
            layer3Sprite.advanceTime(deltaTime);
            layer1X -= 2;
            layer1Y -= 2;
            // Both axes must be off screen before respawning. 720,640 lies far outside the screen,
            // which leaves a pause before the sprite re-enters.
            if (layer1X <= -layer1Sprite.getBounds()[2] && layer1Y <= -layer1Sprite.getBounds()[3]) {
                layer1X = 720;
                layer1Y = 640;
            }
            layer2X += 2;
            layer2Y -= 2;
            if (layer2X >= 240 && layer2Y <= -layer2Sprite.getBounds()[3]) {
                // Restarting 480 px left of the edge delays the next pass.
                layer2X = -layer2Sprite.getBounds()[2] - 480;
                layer2Y = 640;
            }
            layer3X += 2;
            layer3Y -= 2;
            if (layer3X >= 240 && layer3Y <= -layer3Sprite.getBounds()[3]) {
                layer3X = -(layer3Sprite.getBounds()[2] << 1) - 480;
                layer3Y = 640 + layer3Sprite.getBounds()[3];
            }
        }
        // On the title, input goes to the menu if helpPagesOpen is set, else to options if hintVisible
        // is set, else to the game tick.
        if (menuIntroPhase == -1) {
            if (helpPagesOpen) {
                updateMenuInput(deltaTime);
            } else if (hintVisible) {
                updateOptionsInput(deltaTime);
            } else {
                tickGame(deltaTime);
                addElapsed(deltaTime);
            }
        }
        // messageTimer only grows while menuIntroPhase is 1. At -1 it counts down and no new slide
        // starts.
        messageTimer += menuIntroPhase;
        // Halves each frame: 240 reaches 0 after 8 frames. Arithmetic shift takes -240 down to -1,
        // where it stays.
        captionSlideX >>= 1;
        if (messageTimer >= slideDelay) {
            messageTimer = 0;
            slideIndex++;
            if (slideIndex < 281) {
                captionSlideX = -240;
                // Successive slides enter from alternate sides.
                if (nextCaptionFromRight == 1) {
                    captionSlideX = 240;
                    nextCaptionFromRight = 0;
                } else {
                    captionSlideX = -240;
                    nextCaptionFromRight = 1;
                }
            }
        }
        tick(deltaTime);
        applyDrag();
        // Events are consumed once per frame. The queue is cleared after every update path that
        // reaches this line.
        eventCount = 0;
    }

    public static final void initEndingScene() {
        initDefault();
        resetTimer();
        setViewport(0, 0, 240, 320, 0, 24);
        endingScrollStep = 1;
        endingScrollStopY = 8;
        shakeStepX = 1;
        shakeStepY = -1;
        loadTexts(4);
        endingPhaseTimer = 0;
        choiceIndex = 308;
    }

    public static final void releaseEndingScene() {
        clearStorm();
        resetMapState();
        releaseAllPlayers();
        endingLeftGroupSprite = null;
        endingAnchorSprite = null;
        endingSpeakerSprite = null;
        bridgeSprite = null;
        endingFigureX = null;
        endingFigureY = null;
        bubbleImage = null;
        endingRightGroupSprite = null;
        birdSprite = null;
        bushSprite = null;
        smallCloudSprite = null;
        groundSprite = null;
        bushX = null;
        bushY = null;
        smallCloudX = null;
        smallCloudY = null;
        releaseBackBuffer();
    }

    public static final void loadEndingMap() {
        tileColorRemap = null;
        tileColorRemap = new short[1];
        tileColorRemap[0] = 256;
        loadLevel(2, 0);
    }

    public static final void initEndingLayout() {
        endingPhase = 0;
        endingPhaseTimer = 0;
        endingMapWidth = mapCols * 24;
        endingMapHeight = mapRows * 24;
        // Same centring as setupView: half the x overflow, and the map bottom aligned to the
        // screen bottom.
        boardOriginX = -(endingMapWidth - 240 >> 1);
        boardOriginY = -(endingMapHeight - 320);
        // The input button is centred on the screen point 120,160.
        endingAnchorX = 120 - (endingAnchorSprite.getBounds()[2] >> 1);
        endingAnchorY = 160 - (endingAnchorSprite.getBounds()[3] >> 1);
        endingFigureX = new int[6];
        endingFigureY = new int[6];
        // Actors 0-2 start just off the left edge and 3-5 at the right edge. updateEndingPhase
        // walks them inward.
        endingFigureX[0] = -endingLeftGroupSprite.getBounds()[2];
        endingFigureY[0] = 80 + endingLeftGroupSprite.getBounds()[3];
        endingFigureX[1] = -endingLeftGroupSprite.getBounds()[2];
        endingFigureY[1] = 40 + (endingLeftGroupSprite.getBounds()[3] << 1);
        endingFigureX[2] = -endingLeftGroupSprite.getBounds()[2];
        endingFigureY[2] = 120;
        endingFigureX[3] = 240;
        endingFigureY[3] = 80 + endingLeftGroupSprite.getBounds()[3];
        endingFigureX[4] = 240;
        endingFigureY[4] = 40 + (endingLeftGroupSprite.getBounds()[3] << 1);
        endingFigureX[5] = 240;
        endingFigureY[5] = 120;
        bushX = new int[6];
        bushY = new int[6];
        for (int i = 0; i < 6; i++) {
            // Same 4 px grid pick as the clouds. endingMapWidth must be at least 4.
            bushX[i] = Math.abs(random.nextInt()) % (endingMapWidth >> 2) << 2;
            bushY[i] = endingMapHeight - i * bushSprite.getBounds()[3];
        }
        smallCloudX = new int[14];
        smallCloudY = new int[14];
        for (int i = 0; i < 14; i++) {
            smallCloudX[i] = Math.abs(random.nextInt()) % (endingMapWidth >> 2) << 2;
            smallCloudY[i] = endingMapHeight - i * smallCloudSprite.getBounds()[3];
        }
    }

    public static final void loadEndingSprites() {
        endingLeftGroupSprite = AnimatedSprite.createDefault(2, null, null);
        endingRightGroupSprite = AnimatedSprite.createDefault(2, null, null);
        endingRightGroupSprite.setDirection(14);
        endingRightGroupSprite.resume();
        endingLeftGroupSprite.setDirection(24);
        endingLeftGroupSprite.resume();
        endingAnchorSprite = AnimatedSprite.createDefault(2, null, null);
        endingAnchorSprite.setDirection(17);
        endingAnchorSprite.resume();
        endingSpeakerSprite = AnimatedSprite.createDefault(2, null, null);
        endingSpeakerSprite.setDirection(8);
        endingSpeakerSprite.resume();
        bridgeSprite = AnimatedSprite.createDefault(2, null, null);
        bridgeSprite.setDirection(10);
        bridgeSprite.resume();
        bubbleImage = loadImage((short) 25355, (byte) -1, null);
        try {
            endingImage = Image.createImage("/J.png");
        } catch (IOException e) {}
        initStorm();
    }

    public static final void loadEndingScenerySprites() {
        short[] slots;
        slots = new short[1];
        birdSprite = AnimatedSprite.createDefault(2, null, null);
        birdSprite.setDirection(5);
        birdSprite.resume();
        bushSprite = AnimatedSprite.createDefault(2, null, null);
        bushSprite.setDirection(13);
        smallCloudSprite = AnimatedSprite.createDefault(2, null, null);
        smallCloudSprite.setDirection(7);
        smallCloudSprite.resume();
        slots[0] = 2048;
        groundSprite = AnimatedSprite.createDefault(2, null, slots);
        groundSprite.setDirection(16);
        groundSprite.resume();
    }

    public static final void drawEndingScene(Graphics g) {
        g.setClip(0, 0, 240, 320);
        requestRecenter();
        applyDrag();
        addClip(0, 0, 240, 320);
        // End of phase 4, once the storm has run out: white screen with a column of six bridge
        // sprites and the hint below them.
        if (stormRunsLeft == 0 && endingPhase == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            int offsetY = 0;
            for (int i = 0; i < 6; i++) {
                offsetY = i * bridgeSprite.getBounds()[3];
                bridgeSprite.draw(g, endingAnchorX >> 1, offsetY + endingAnchorY);
            }
            int endY = offsetY + (endingSpeakerSprite.getBounds()[3] << 1);
            endingSpeakerSprite.draw(g, endingAnchorX >> 1, endY + endingAnchorY);
            drawWrappedText(g, 309, 0, 160, 240, 160, 0, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        renderFrame(g);
        if (endingImage != null) {
            g.drawImage(endingImage, 120 - (endingImage.getWidth() >> 1), boardOriginY - endingScrollStopY + 25, Graphics.TOP | Graphics.LEFT);
        }
        groundSprite.draw(g, 120 - (endingImage.getWidth() >> 1) - 4, boardOriginY - endingScrollStopY + 25 - groundSprite.getBounds()[3] + 4);
        groundSprite.draw(g, 120 + (endingImage.getWidth() >> 1) - 4 - (groundSprite.getBounds()[2] >> 1), boardOriginY - endingScrollStopY + 25 - groundSprite.getBounds()[3] + 4);
        groundSprite.draw(g, 60 - (groundSprite.getBounds()[2] >> 1), boardOriginY - endingScrollStopY + 30);
        groundSprite.draw(g, 180 - (groundSprite.getBounds()[2] >> 1), boardOriginY - endingScrollStopY + 30);
        // -1 means the opening scroll has finished. Before that only the button, bushes and stars
        // are drawn.
        if (endingScrollStep == -1) {
            if (endingPhase == 0) {
                for (int i = 0; i < 6; i++) {
                    if (i < 3) {
                        endingLeftGroupSprite.draw(g, endingFigureX[i], endingFigureY[i]);
                    } else {
                        endingRightGroupSprite.draw(g, endingFigureX[i], endingFigureY[i]);
                    }
                }
            } else if (endingPhase == 1) {
                for (int i = 0; i < 6; i++) {
                    birdSprite.draw(g, endingFigureX[i], endingFigureY[i]);
                }
            } else if (endingPhase == 2) {
                for (int i = 0; i < 6; i++) {
                    bridgeSprite.draw(g, endingFigureX[i], endingFigureY[i]);
                }
            } else if (endingPhase == 3) {
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                drawWrappedText(g, 308, 0, 160, 240, 160, 0, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                drawStorm(g);
            }
            if (endingPhase < 3) {
                // The bubble and hint show during the wait after the first two actors arrive (0 <
                // endingPhaseTimer < 800).
                if (endingPhase == 0 && endingPhaseTimer < 800 && endingPhaseTimer != 0) {
                    g.drawImage(bubbleImage, endingAnchorX + (endingSpeakerSprite.getBounds()[2] >> 1) - (bubbleImage.getWidth() >> 1), endingAnchorY, Graphics.BOTTOM | Graphics.LEFT);
                    endingSpeakerSprite.draw(g, endingAnchorX, endingAnchorY);
                } else {
                    endingAnchorSprite.draw(g, endingAnchorX, endingAnchorY);
                }
            }
            requestRecenter();
            return;
        } else {
            endingAnchorSprite.draw(g, endingAnchorX, endingAnchorY);
            for (int i = 0; i < 6; i++) {
                bushSprite.draw(g, bushX[i], bushY[i] + boardOriginY);
            }
            for (int i = 0; i < 14; i++) {
                smallCloudSprite.draw(g, smallCloudX[i], smallCloudY[i] + boardOriginY);
            }
            return;
        }
    }

    public static final void updateEndingScene(long deltaTime) {
        // Scrolls endingScrollStep (1) pixel per frame until boardOriginY reaches endingScrollStopY (8). Setting
        // -1 then stays for good and starts the phases.
        if (boardOriginY < endingScrollStopY && endingScrollStep != -1) {
            dragBy(0, -endingScrollStep);
        } else {
            endingScrollStep = -1;
        }
        updateEndingPhase(deltaTime);
        updateEndingScenery(deltaTime);
        tick(deltaTime);
        applyDrag();
    }

    public static final void updateEndingPhase(long deltaTime) {
        if (endingScrollStep != -1) {
            endingAnchorSprite.advanceTime(deltaTime);
        } else if (endingPhase == 0) {
            endingLeftGroupSprite.advanceTime(deltaTime);
            endingRightGroupSprite.advanceTime(deltaTime);
            if (endingFigureX[0] < 60) {
                endingFigureX[0]++;
            }
            if (endingFigureX[1] < 80) {
                endingFigureX[1]++;
            }
            if (endingFigureX[2] < 30) {
                endingFigureX[2]++;
            }
            if (endingFigureX[3] > 180 - endingLeftGroupSprite.getBounds()[2]) {
                endingFigureX[3]--;
            }
            if (endingFigureX[4] > 160 - endingLeftGroupSprite.getBounds()[2]) {
                endingFigureX[4]--;
            }
            if (endingFigureX[5] > 210 - endingLeftGroupSprite.getBounds()[2]) {
                endingFigureX[5]--;
            }
            // Only actors 0 and 1 gate the wait. Actor 2 has the shortest walk, and the right-hand
            // group is not checked.
            if (endingFigureX[0] >= 60 && endingFigureX[1] >= 80) {
                // endingPhaseTimer accumulates deltaTime, so each phase length is in deltaTime units.
                endingPhaseTimer = (int) (endingPhaseTimer + deltaTime);
                if (endingPhaseTimer > 800) {
                    endingPhase = 1;
                    endingPhaseTimer = 0;
                }
            }
        } else if (endingPhase == 1) {
            endingPhaseTimer = (int) (endingPhaseTimer + deltaTime);
            birdSprite.advanceTime(deltaTime);
            if (endingPhaseTimer > 600) {
                endingPhase = 2;
                endingPhaseTimer = 0;
            }
        } else if (endingPhase == 2) {
            bridgeSprite.advanceTime(deltaTime);
            endingPhaseTimer = (int) (endingPhaseTimer + deltaTime);
            if (endingPhaseTimer > 1200) {
                for (int i = 0; i < 6; i++) {
                    // Each frame covers a quarter of the remaining gap: a gap of 100 becomes 75,
                    // 57, 43, ...
                    endingFigureX[i] += endingAnchorX - endingFigureX[i] >> 2;
                    endingFigureY[i] += endingAnchorY - endingFigureY[i] >> 2;
                }
                // Ends once actor 0's x gap gives a zero quarter, i.e. a gap of 0..3.
                if (endingAnchorX - endingFigureX[0] >> 2 == 0) {
                    endingPhase = 3;
                    endingPhaseTimer = 0;
                }
            }
        } else if (endingPhase == 3) {
            endingPhaseTimer = (int) (endingPhaseTimer + deltaTime);
            if (endingPhaseTimer > 2400) {
                endingPhase = 4;
                endingPhaseTimer = 0;
                boardOriginX = -(endingMapWidth - 240 >> 1);
                boardOriginY = -(endingMapHeight - 320);
                // The bridge column starts 1280 px above and rises 8 per frame. It reaches 640
                // after 240 frames, which ends the stage with gameState 13.
                endingAnchorY = -1280;
                startStorm();
                stormHidden = true;
            }
        } else {
            updateStorm(deltaTime);
            if (stormRunsLeft == 0 && endingPhase == 4) {
                endingAnchorY += 8;
                bridgeSprite.advanceTime(deltaTime);
                endingSpeakerSprite.advanceTime(deltaTime);
                if (endingAnchorY >= 640) {
                    returnToMenu = true;
                    gameState = 13;
                    return;
                }
                return;
            }
            // Shake while the storm runs. From shakeStepX 1, shakeStepY -1 the steps are (1,-1), (-2,1),
            // (3,-1), (-4,1), ..., so x swings wider each frame.
            dragBy(shakeStepX, shakeStepY);
            shakeStepX = (byte) (-shakeStepX + shakeStepY);
            shakeStepY = (byte) -shakeStepY;
        }
    }

    /**
     * Bushes drift left and wrap to x 240. Small clouds drift right and wrap to just off the left
     * edge.
     */
    public static final void updateEndingScenery(long deltaTime) {
        for (int i = 0; i < 6; i++) {
            bushX[i]--;
            if (bushX[i] <= -bushSprite.getBounds()[2]) {
                bushX[i] = 240;
            }
        }
        smallCloudSprite.advanceTime(deltaTime);
        for (int i = 0; i < 14; i++) {
            smallCloudX[i]++;
            if (smallCloudX[i] >= 240) {
                smallCloudX[i] = -smallCloudSprite.getBounds()[2];
            }
        }
        groundSprite.advanceTime(deltaTime);
    }

	static final private void saveOrLoadState(boolean save, boolean kActiveLevel)
	{
		setActive(false);
		if (!save)
		{
			levelIntroEnabled = false;
		}
		ByteArrayOutputStream bs = null;
		DataOutputStream ds = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try
		{
			if (save)
			{
				bs = new ByteArrayOutputStream();
				ds = new DataOutputStream(bs);
			}
			else
			{
				bis = loadSaveRecord(1);
				if (bis == null)
				{
					setActive(true);
					return;
				}
				dis = new DataInputStream(bis);
			}
			saveDataPresent = (byte) 1;
			setProgress(20);
			// the save version lives in the high nibble of the first byte
			int byteVal = 0;
			if (save)
			{
				byteVal += 16 * saveVersion;
			}
			// The version byte is made unsigned before shifting, so versions 8 to 15 are not read
			// back as negative. For example, 0x90 is read as -112 and becomes 144, and 144 >> 4
			// gives 9. Version 1 is written as 16, and 16 >> 4 gives 1.
			int versionByte = toUnsigned2(readOrWriteByte((byte) byteVal, ds, dis));
			if (!save)
			{
				saveVersion = versionByte >> 4;
			}
			setProgress(40);
			byte flags = 0;
			if (savedDuringLevel == 1)
			{
				flags = (byte) (flags | 1);
			}
			if (savedRandomLevel == 1)
			{
				flags = (byte) (flags | 2);
			}
			if (announced)
			{
				flags = (byte) (flags | 4);
			}
			// When saving outside an active level, the flag bits are rebuilt from the game state.
			// States 9 and 10 set savedDuringLevel, and randomLevel sets savedRandomLevel. In states 20, 6, 19, 8
			// and 15 the current flags are kept.
			if (save && !kActiveLevel)
			{
				if (gameState != 20 && gameState != 6 && gameState != 19 && gameState != 8 && gameState != 15)
				{
					int base = 0;
					byte modeFlags;
					if (gameState != 10 && gameState != 9)
					{
						savedDuringLevel = (byte) 0;
						modeFlags = (byte) (base & -2);
					}
					else
					{
						savedDuringLevel = (byte) 1;
						modeFlags = (byte) (base | 1);
					}
					if (randomLevel)
					{
						savedRandomLevel = (byte) 1;
						flags = (byte) (modeFlags | 2);
					}
					else
					{
						flags = (byte) (modeFlags & -3);
						savedRandomLevel = (byte) 0;
					}
				}
				if (announced)
				{
					flags = (byte) (flags | 4);
				}
				if (savedDuringLevel == 1)
				{
				}
				if (randomLevel)
				{
				}
				if (announced)
				{
				}
			}
			setProgress(60);
			// The flags byte packs bit 0 as savedDuringLevel, bit 1 as savedRandomLevel and bit 2 as announced.
			// Load must decode the bits in this same layout.
			flags = readOrWriteByte(flags, ds, dis);
			if (!save)
			{
				if ((flags & 1) == 1)
				{
					savedDuringLevel = (byte) 1;
				}
				else
				{
					savedDuringLevel = (byte) 0;
				}
				if ((flags & 2) >> 1 == 1)
				{
					savedRandomLevel = (byte) 1;
				}
				else
				{
					savedRandomLevel = (byte) 0;
				}
				if ((flags & 4) >> 2 == 1)
				{
					announced = true;
				}
				else
				{
					announced = false;
				}
			}
			// Each best score takes a full four-byte int in the record, but it is cast back to
			// short on load. A value outside the short range comes back wrapped.
			for (int i = 0; i < bestScores.length; ++i)
			{
				bestScores[i] = (short) readOrWriteInt((int) bestScores[i], ds, dis);
			}
			if (!kActiveLevel && save)
			{
				if (!randomLevel)
				{
					savedLevelNumber = campaignLevel;
				}
				else
				{
					savedLevelNumber = randomLevelNumber;
				}
			}
			// savedLevelNumber is stored in a single byte, so only values from -128 to 127 survive a round
			// trip.
			savedLevelNumber = readOrWriteByte((byte) savedLevelNumber, ds, dis);
			if (!save)
			{
				// On load, savedRandomLevel decides where savedLevelNumber goes. When it is set, savedLevelNumber goes to
				// randomLevelNumber and campaignLevel becomes -1. Otherwise savedLevelNumber goes to currentMapId and also
				// to campaignLevel.
				if (savedRandomLevel == 1)
				{
					randomLevelNumber = savedLevelNumber;
					campaignLevel = -1;
				}
				else
				{
					currentMapId = savedLevelNumber;
					campaignLevel = savedLevelNumber;
				}
			}
			setProgress(80);
			if (save)
			{
				ds.flush();
				saveRecord(1, bs);
				ds.close();
				bs.close();
				bs = null;
				ds = null;
			}
			else
			{
				dis.close();
				bis.close();
				bis = null;
				dis = null;
			}
			setProgress(100);
		}
		catch (IOException e)
		{
		}
		setActive(true);
	}

	static final private void saveOrLoadProgress(boolean save)
	{
		setActive(false);
		// Record 1 is always handled before record 2, so loading progress also restores the flags,
		// best scores and savedLevelNumber.
		saveOrLoadState(save, false);
		ByteArrayOutputStream bs = null;
		DataOutputStream ds = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try
		{
			if (save)
			{
				bs = new ByteArrayOutputStream();
				ds = new DataOutputStream(bs);
			}
			else
			{
				bis = loadSaveRecord(2);
				if (bis == null)
				{
					setActive(true);
					return;
				}
				dis = new DataInputStream(bis);
			}
			setProgress(0);
			// Each of the 512 cells takes five bytes plus one int, so every cell array must hold
			// at least 512 entries. Save and load must keep this exact field order.
			short[] savedTypes = new short[512];
			int i;
			for (i = 0; i < savedTypes.length; ++i)
			{
				cellBuildings[i] = readOrWriteByte(cellBuildings[i], ds, dis);
				cellFlags[i] = readOrWriteByte(cellFlags[i], ds, dis);
				cellHealth[i] = readOrWriteByte(cellHealth[i], ds, dis);
				cellCols[i] = readOrWriteByte(cellCols[i], ds, dis);
				cellRows[i] = readOrWriteByte(cellRows[i], ds, dis);
				// Masking with 0xff keeps the index in 0..255 even when the stored type is
				// negative as a byte.
				int typeIndex = cellTypes[cellCols[i] * mapRows + cellRows[i]] & 0xff;
				savedTypes[i] = (short) (readOrWriteInt((int) tileEntries[typeIndex][0], ds, dis));
			}
			// Collisions are reapplied only after every cell has been read and restampBuildingTiles
			// has run. Only the five listed types produce an stampTilePattern call.
			if (!save)
			{
				restampBuildingTiles();
				for (i = 0; i < savedTypes.length; ++i)
				{
					switch (savedTypes[i])
					{
					case 133:
						stampTilePattern(45, cellCols[i], cellRows[i]);
						break;
					case 137:
						stampTilePattern(43, cellCols[i], cellRows[i]);
						break;
					case 141:
						stampTilePattern(44, cellCols[i], cellRows[i]);
						break;
					case 167:
						stampTilePattern(46, cellCols[i], cellRows[i]);
						break;
					case 168:
						stampTilePattern(47, cellCols[i], cellRows[i]);
						break;
					default:
						break;
					}
				}
			}
			for (i = 0; i < buildingCounts.length; i++)
			{
				buildingCounts[i] = readOrWriteByte(buildingCounts[i], ds, dis);
			}
			placedBuildingCount = readOrWriteInt(placedBuildingCount, ds, dis);
			roadCellCount = readOrWriteInt(roadCellCount, ds, dis);
			tier3Count = readOrWriteInt(tier3Count, ds, dis);
			tier2Count = readOrWriteInt(tier2Count, ds, dis);
			tier1Count = readOrWriteInt(tier1Count, ds, dis);
			happinessBonus = readOrWriteInt(happinessBonus, ds, dis);
			setProgress(25);
			cityPopulation = readOrWriteInt(cityPopulation, ds, dis);
			happiness = readOrWriteInt(happiness, ds, dis);
			safetyBonus = readOrWriteInt(safetyBonus, ds, dis);
			healthBonus = readOrWriteInt(healthBonus, ds, dis);
			cultureBonus = readOrWriteInt(cultureBonus, ds, dis);
			bonusC = readOrWriteInt(bonusC, ds, dis);
			healthBase = readOrWriteInt(healthBase, ds, dis);
			armyNorthCap = readOrWriteInt(armyNorthCap, ds, dis);
			monthlyUpkeep = readOrWriteInt(monthlyUpkeep, ds, dis);
			year = readOrWriteInt(year, ds, dis);
			month = readOrWriteInt(month, ds, dis);
			week = readOrWriteInt(week, ds, dis);
			tickAccumulator = readOrWriteLong(tickAccumulator, ds, dis);
			totalYears = readOrWriteInt(totalYears, ds, dis);
			totalMonths = readOrWriteInt(totalMonths, ds, dis);
			totalWeeks = readOrWriteInt(totalWeeks, ds, dis);
			calendarElapsedTime = readOrWriteLong(calendarElapsedTime, ds, dis);
			foodProduction = readOrWriteInt(foodProduction, ds, dis);
			waterSupply = readOrWriteInt(waterSupply, ds, dis);
			goodsProduction = readOrWriteInt(goodsProduction, ds, dis);
			foodCapacity = readOrWriteInt(foodCapacity, ds, dis);
			foodStock = readOrWriteInt(foodStock, ds, dis);
			goodsCapacity = readOrWriteInt(goodsCapacity, ds, dis);
			goodsStock = readOrWriteInt(goodsStock, ds, dis);
			citySizeLevel = readOrWriteInt(citySizeLevel, ds, dis);
			peakCitySizeLevel = readOrWriteInt(peakCitySizeLevel, ds, dis);
			highestSizeLevelReached = readOrWriteInt(highestSizeLevelReached, ds, dis);
			lowestSizeLevelSincePeak = readOrWriteInt(lowestSizeLevelSincePeak, ds, dis);
			debtStartWeek = readOrWriteInt(debtStartWeek, ds, dis);
			soldierLimit = readOrWriteInt(soldierLimit, ds, dis);
			soldiersAtHome = readOrWriteInt(soldiersAtHome, ds, dis);
			soldiersOnDuty = readOrWriteInt(soldiersOnDuty, ds, dis);
			barracksBuilt = readOrWriteBoolean(barracksBuilt, ds, dis);
			nearGoalReported = readOrWriteBoolean(nearGoalReported, ds, dis);
			unitStartMonth = readOrWriteInt(unitStartMonth, ds, dis);
			outbreakStartMonth = readOrWriteInt(outbreakStartMonth, ds, dis);
			wallDefense = readOrWriteInt(wallDefense, ds, dis);
			for (i = 0; i < spyMonthsLeft.length; ++i)
			{
				spyMonthsLeft[i] = readOrWriteInt(spyMonthsLeft[i], ds, dis);
			}
			for (i = 0; i < tradeMonthsLeft.length; ++i)
			{
				tradeMonthsLeft[i] = readOrWriteInt(tradeMonthsLeft[i], ds, dis);
			}
			for (i = 0; i < tributePaidFlags.length; ++i)
			{
				tributePaidFlags[i] = readOrWriteByte(tributePaidFlags[i], ds, dis);
			}
			for (i = 0; i < tributeMonthsLeft.length; ++i)
			{
				tributeMonthsLeft[i] = readOrWriteInt(tributeMonthsLeft[i], ds, dis);
			}
			for (i = 0; i < fortifyMonthsLeft.length; ++i)
			{
				fortifyMonthsLeft[i] = readOrWriteInt(fortifyMonthsLeft[i], ds, dis);
			}
			for (i = 0; i < soldiersMarching.length; ++i)
			{
				soldiersMarching[i] = readOrWriteInt(soldiersMarching[i], ds, dis);
			}
			for (i = 0; i < attackMonthsLeft.length; ++i)
			{
				attackMonthsLeft[i] = readOrWriteInt(attackMonthsLeft[i], ds, dis);
			}
			for (i = 0; i < neighborStatusFlags.length; ++i)
			{
				neighborStatusFlags[i] = readOrWriteByte(neighborStatusFlags[i], ds, dis);
			}
			setProgress(50);
			playingCellAnimationCount = readOrWriteByte(playingCellAnimationCount, ds, dis);
			for (i = 0; i < cellAnimationCells.length; ++i)
			{
				cellAnimationCells[i] = readOrWriteInt(cellAnimationCells[i], ds, dis);
			}
			requestedCellAnimationCount = readOrWriteByte(requestedCellAnimationCount, ds, dis);
			unitCount = readOrWriteInt(unitCount, ds, dis);
			for (i = 0; i < unitCells.length; ++i)
			{
				unitCells[i] = readOrWriteInt(unitCells[i], ds, dis);
			}
			for (i = 0; i < soldierTimers.length; ++i)
			{
				soldierTimers[i] = readOrWriteByte(soldierTimers[i], ds, dis);
			}
			unitCaptionDelay = readOrWriteByte(unitCaptionDelay, ds, dis);
			outbreakCount = readOrWriteInt(outbreakCount, ds, dis);
			for (i = 0; i < outbreakCells.length; ++i)
			{
				outbreakCells[i] = readOrWriteInt(outbreakCells[i], ds, dis);
			}
			for (i = 0; i < outbreakTimers.length; ++i)
			{
				outbreakTimers[i] = readOrWriteByte(outbreakTimers[i], ds, dis);
			}
			outbreakCaptionDelay = readOrWriteByte(outbreakCaptionDelay, ds, dis);
			outbreakCellsLeft = readOrWriteInt(outbreakCellsLeft, ds, dis);
			for (i = 0; i < banditPosition.length; ++i)
			{
				banditPosition[i] = readOrWriteByte(banditPosition[i], ds, dis);
			}
			banditTimer = readOrWriteByte(banditTimer, ds, dis);
			banditSoldierTimer = readOrWriteByte(banditSoldierTimer, ds, dis);
			gold = readOrWriteInt(gold, ds, dis);
			setProgress(75);
			if (save)
			{
				// placed tiles are stored as (id, col, row) triples ending with -1
				for (int colIdx = 0; colIdx < mapCols; ++colIdx)
				{
					for (int rowIdx = 0; rowIdx < mapRows; ++rowIdx)
					{
						short tileId = getCellType(colIdx, rowIdx);
						// Only ids accepted by isRoadTile are written. The list ends at a -1
						// byte, so a written id whose low byte is 0xFF would end the list early on
						// load.
						if (isRoadTile(tileId))
						{
							readOrWriteByte((byte) tileId, ds, dis);
							readOrWriteByte((byte) colIdx, ds, dis);
							readOrWriteByte((byte) rowIdx, ds, dis);
						}
					}
				}
				readOrWriteByte((byte) -1, ds, dis);
				ds.flush();
				saveRecord(2, bs);
				ds.close();
				bs.close();
				bs = null;
				ds = null;
				setProgress(100);
			}
			else
			{
				byte tileId = 0;
				// Each entry is read back in the written order of id, column and row. Ids for
				// which roadPatternIndex gives -1 are read but skipped.
				while ((tileId = readOrWriteByte((byte) -1, ds, dis)) != -1)
				{
					byte colIdx = readOrWriteByte(tileId, ds, dis);
					byte rowIdx = readOrWriteByte(tileId, ds, dis);
					int glyph = roadPatternIndex(tileId);
					if (glyph != -1)
					{
						stampTilePattern(glyph, colIdx, rowIdx);
					}
				}
				dis.close();
				bis.close();
				bis = null;
				dis = null;
			}
		}
		catch (IOException e)
		{
		}
		setActive(true);
	}

	/**
	 * Maps -128..-1 to 128..255 and leaves 0..127 unchanged.
	 */
	public static int toUnsigned2(byte val)
	{
		if (val < 0)
		{
			return val + 256;
		}
		return val;
	}

	// writes the value when a stream to save into is given, otherwise reads it back
	final private static byte readOrWriteByte(byte byteVal, DataOutputStream ds,
			DataInputStream dis)
	{
		try
		{
			if (ds != null)
			{
				ds.writeByte(byteVal);
				return byteVal;
			}
			else
			{
				// With neither stream given, the value passes through unchanged.
				if (dis == null)
				{
					return byteVal;
				}
				return dis.readByte();
			}
		}
		catch (IOException e)
		{
			// A failed read or write returns the current value, so a short record leaves the
			// remaining fields as they were instead of throwing.
			return byteVal;
		}
	}

	/**
	 * Same contract as readOrWriteByte, using four big-endian bytes. The boolean and long versions
	 * below use one and eight bytes.
	 */
	final private static int readOrWriteInt(int intVal, DataOutputStream ds,
			DataInputStream dis)
	{
		try
		{
			if (ds != null)
			{
				ds.writeInt(intVal);
				return intVal;
			}
			else
			{
				if (dis == null)
				{
					return intVal;
				}
				return dis.readInt();
			}
		}
		catch (IOException e)
		{
			return intVal;
		}
	}

	final private static boolean readOrWriteBoolean(boolean boolVal, DataOutputStream ds,
			DataInputStream dis)
	{
		try
		{
			if (ds != null)
			{
				ds.writeBoolean(boolVal);
				return boolVal;
			}
			else
			{
				if (dis == null)
				{
					return boolVal;
				}
				return dis.readBoolean();
			}
		}
		catch (IOException e)
		{
			return boolVal;
		}
	}

	final private static long readOrWriteLong(long longVal, DataOutputStream ds,
			DataInputStream dis)
	{
		try
		{
			if (ds != null)
			{
				ds.writeLong(longVal);
				return longVal;
			}
			else
			{
				if (dis == null)
				{
					return longVal;
				}
				return dis.readLong();
			}
		}
		catch (IOException e)
		{
			return longVal;
		}
	}

	public static final void playSoundEffect(String aName)
	{
		// No hint plays in state 20, in soundsMuted, while soundPlaying is set, when announced is off,
		// or while paused.
		if (gameState == 20)
		{
			return;
		}
		if (!soundsMuted)
		{
			setActive(false);
			if (!soundPlaying && announced && !gamePaused)
			{
				// Player 0 is reloaded only when the name differs from the last one played.
				// Repeating the same hint just restarts it.
				if (!aName.equals(lastSoundName))
				{
					releasePlayer(0);
					playMidi(0, aName, false);
					lastSoundName = aName;
				}
				startPlayer(0);
			}
			setActive(true);
		}
	}

	public GameCanvas(Display aDisplay)
	{
		instance = this;
		display = aDisplay;
		setFullScreenMode(true);
		running = true;
		idle();
	}

	public static final void markFrameTime()
	{
		lastFrameTime = System.currentTimeMillis();
	}

	public void run()
	{
		while (running)
		{
			// While paused, lastFrameTime keeps moving forward, so the first frame after resuming
			// does not count the whole pause as elapsed time.
			for (; gamePaused; lastFrameTime = System.currentTimeMillis())
			{
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{
				}
			}
			startTime = System.currentTimeMillis();
			// On the very first frame elapsed is 0, so no sleep happens and stepState gets 0.
			if (lastFrameTime == 0L)
			{
				lastFrameTime = startTime;
			}
			long elapsed = startTime - lastFrameTime;
			lastFrameTime = startTime;
			// hold each frame to at least 85 ms
			if (elapsed > 0L && elapsed < 85L)
			{
				try
				{
					// For example, if elapsed is 30, the loop sleeps 55 ms, passes 85 to stepState
					// and moves lastFrameTime to the end of the sleep. Frames longer than 85 ms
					// pass through unchanged.
					Thread.sleep(85L - elapsed);
					lastFrameTime += 85L - elapsed;
					elapsed += 85L - elapsed;
				}
				catch (Exception e)
				{
				}
			}
			stepState(elapsed);
			// Painting is skipped while paintEnabled is false, but the state still advances.
			if (running && paintEnabled)
			{
				repaint();
				serviceRepaints();
			}
			try
			{
				// Every loop also yields 8 ms, on top of the frame hold.
				Thread.sleep(8L);
			}
			catch (Exception e)
			{
			}
		}
	}

	private static final void repaintWithDelay()
	{
		if (gamePaused)
		{
			return;
		}
		M.canvas.repaint();
		M.canvas.serviceRepaints();
		try
		{
			Thread.sleep(5L);
		}
		catch (Exception e)
		{
		}
	}

	public static final void stopGame()
	{
		running = false;
		idle2();
	}

	public static final void resumeGame()
	{
		// The gamePaused guard makes onResume run once per pause, even if showNotify is called
		// repeatedly. pauseGame guards updatePlaying the same way.
		if (gamePaused)
		{
			onResume();
			gamePaused = false;
		}
	}

	public void showNotify()
	{
		resumeGame();
	}

	public static final void pauseGame()
	{
		if (!gamePaused)
		{
			onPause();
			gamePaused = true;
		}
	}

	public void hideNotify()
	{
		pauseGame();
	}

	public void paint(Graphics g)
	{
		g.setFont(font);
		paintState(g);
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int anchor)
	{
		// x and y are shifted by the anchor bits so the text can then be drawn from its top-left
		// corner.
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= getLineHeight();
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= getLineHeight() >> 1;
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= font.stringWidth(text) >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= font.stringWidth(text);
		}
		// The clip is first reset to the full 240x320 screen, then narrowed to the text box plus
		// one pixel on each side so the outline fits. The narrowed clip stays set after return, so
		// callers must reset it.
		g.setClip(0, 0, 240, 320);
		g.setClip(x - 1, y - 1, g.getFont().stringWidth(text) + 2,
				g.getFont().getHeight() + 2);
		// The grey copy is drawn offset up and left, the black copy down and right, and the white
		// text goes on top.
		g.setColor(5592405);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static String fillPlaceholders(String aStr, int textId)
	{
		int placeholderIdx = 0;
		int pos;
		// Each % is replaced in turn by the stat text for placeholder 0, 1, 2 and so on. For
		// textId 82, "% / %" uses indexes 128 and then 132. The search restarts at the start of
		// the string, so a % inside substituted text is replaced too.
		while ((pos = aStr.indexOf("%")) != -1)
		{
			String head = "";
			if (pos != 0)
			{
				head = head + aStr.substring(0, pos);
			}
			String result = head + buildStatText(lookupSpriteIndex(textId, placeholderIdx));
			if (pos < aStr.length() - 1)
			{
				result += aStr.substring(pos + 1);
			}
			aStr = result;
			placeholderIdx++;
		}

		return aStr;
	}

	/**
	 * Unknown types give 0. optionIdx matters only for 82, 83, 143, 181 and 183, where 0 picks the
	 * first value and anything else picks the second.
	 */
	public static int lookupSpriteIndex(int type, int optionIdx)
	{
		int spriteIdx = 0;
		switch (type)
		{
		case 82:
			if (optionIdx == 0)
			{
				spriteIdx = 128;
			}
			else
			{
				spriteIdx = 132;
			}
			break;
		case 83:
			if (optionIdx == 0)
			{
				spriteIdx = 128;
			}
			else
			{
				spriteIdx = 132;
			}
			break;
		case 143:
			if (optionIdx == 0)
			{
				spriteIdx = 127;
			}
			else
			{
				spriteIdx = 84;
			}
			break;
		case 144:
		case 145:
		case 146:
		case 147:
		case 148:
		case 149:
		case 150:
		case 151:
		case 152:
		case 153:
		case 154:
		case 155:
		case 156:
		case 182:
			spriteIdx = 127;
			break;
		case 177:
		case 178:
		case 179:
		case 180:
			spriteIdx = 92;
			break;
		case 181:
			if (optionIdx == 0)
			{
				spriteIdx = 127;
			}
			else
			{
				spriteIdx = 0;
			}
			break;
		case 183:
			if (optionIdx == 0)
			{
				spriteIdx = 127;
			}
			else
			{
				spriteIdx = 84;
			}
			break;
		case 184:
		case 185:
			spriteIdx = 85;
			break;
		case 186:
			spriteIdx = 86;
			break;
		case 187:
			spriteIdx = 90;
			break;
		case 189:
		case 190:
			spriteIdx = 92;
			break;
		case 191:
			spriteIdx = 122;
			break;
		case 196:
			spriteIdx = 125;
			break;
		case 312:
			spriteIdx = 133;
			break;
		default:
			break;
		}
		return spriteIdx;
	}
}
