import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int[][] grid;
	private static int[] eventQueue = new int[1];
	private static int[] keyBuffer = new int[1];
	private static int frameCounter;
	private static boolean paused = false;
	public static boolean allowSkip = false;
	private static byte[][][] levelData;
	private static byte[] mapData;
	private static int animFrame;
	private static int frameIndex;
	private static int[] sequence;
	private static boolean hintActive = false;
	private static byte spawnFlag = 0;
	private static short saveCount;
	private static boolean canScroll;
	private static int comboCount;
	private static Image[] digitImages;
	private static byte spawnCode;
	private static byte spawnType;
	private static int scrollLimit = 320;
	private static int scrollOffset = 0;
	private static int scrollTarget = 320;
	private static byte selectedTab = -1;
	private static int scrollSpeed = 0;
	private static boolean redrawPending;
	private static int currentTrack = -1;
	private static int previousTrack = -1;
	private static Player[] players = new Player[21];
	private static byte[] playerStates = new byte[21];
	private static int lastMusicId = -1;
	private static boolean musicPlaying = false;
	private static char bulletChar;
	private static char charRight;
	private static short[][] textTable;
	private static int infoRows;
	private static boolean menuReady;
	private static int currentState;
	private static boolean pauseOnHide = false;
	private static boolean resumed = false;
	private static Random random;
	private static boolean popupOpen;
	private static boolean confirmOpen;
	private static boolean finished;
	private static boolean musicOn = false;
	private static boolean firstRun = true;
	private static byte[] levelLocks = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private static long elapsedTime = 0L;
	private static Image bannerImage = null;
	private static int[][] enemySpawns = { { 2, 200, 0, 0 }, { 3, 200, 0, 0 }, { 0, 200, 0, 0 }, { 1, 200, 0, 0 },
			{ 5, -1, 0, 0 }, { 4, 1000, 0, 0 }, { 6, 1000, 0, 0 } };
	private static int[][] animTable = { { 2, 52, -3 }, { 3, 54, -4 }, { 0, 50, -1 }, { 1, 56, -2 }, { 5, -6 },
			{ 4, -7, 53, 53, -5 }, { 6, 48 } };
	private static byte[] cellFlagsA;
	private static byte[] actionIds;
	private static int hudX;
	private static int hudY;
	private static boolean selectionLocked;
	private static boolean alive;
	private static boolean canUp;
	private static boolean active;
	private static boolean busy;
	private static boolean canLeft;
	private static int bonusPoints;
	private static byte[] itemData;
	private static boolean drawPending;
	private static boolean editing;
	private static boolean levelWon;
	private static boolean animLooping;
	private static boolean helpOpen;
	private static boolean infoOpen;
	private static boolean listOpen;
	private static boolean lockInput;
	private static long animEndMillis;
	private static byte fadeMode = 1;
	public static int[] statValues;
	public static byte[] audioData;
	public static byte[] gemTypes = { 5, 2, 3, 4, 6 };
	public static int selectedSlot = 0;
	public static int cursorY = 0;
	public static byte cameraDir = 1;
	public static String currentLabel;
	private static boolean busy2;
	private static short[] bestScores;
	private static int infoExtra;
	private static boolean stageLoaded;
	private static boolean hasSaved;
	private static int hintCode;
	private static boolean dialogOpen;
	private static boolean showDivider;
	private static boolean tutorialMode;
	private static boolean uiLocked;
	private static boolean controlsEnabled = true;
	private static boolean firstVisit = true;
	private static boolean sceneDirty;
	private static boolean alertShown;
	private static int blinkMax;
	private static byte[] queueTypes = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static int[] keyStateB = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static byte[] keyStateC = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static byte[] slotStates = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	private static String[] keyNames = { "", "", "", "", "", "", "", "", "", "" };
	private static int keyIndex = 0;
	private static int bonusOffset;
	private static int questCount;
	private static int goldIncome;
	private static int capacity;
	private static int stockCount;
	private static int animSpeed;
	private static int upkeep;
	private static int calmLevel;
	private static int bonusCount;
	private static int[] hitPoints = { 0, 0, 0, 0, 6 };
	private static int[] confuseTimers = { 0, 0, 0, 0, 0 };
	private static short[] damageDeltas = { (short) -5, (short) 5, (short) 2, (short) 4, (short) 6 };
	private static byte[] stunFlags = { 0, 0, 0, 0, 0 };
	private static short[] costTable = { (short) 10, (short) 20, (short) 20, (short) 40, (short) 2 };
	private static int[] activeFlags = { 0, 0, 0, 0, 0 };
	private static int[] delays = { 0, 0, 0, 0, 0 };
	private static int[] bonusValues = { 0, 0, 0, 0, 0 };
	private static int[] actionTimers = { 5, 2, 3, 4, 6 };
	private static byte[] tileSizes = { (byte) 64, (byte) 16, (byte) 64, (byte) 20, (byte) 64 };
	private static byte optionBits = 0;
	private static boolean fullRedraw;
	private static boolean effectLoop;
	private static byte effectKind = 0;
	private static Image backImage;
	private static Image currentImage;
	private static int cursorIndex;
	private static boolean autoMode;
	private static boolean fastForward;
	private static boolean pauseMenuOpen;
	private static boolean hintPending;
	private static boolean panelOpen;
	public static boolean tutorialShown = false;
	public static int levelIndex;
	public static int currentLevel;
	public static int levelCount;
	public static int mapTop;
	public static boolean isNewGame;
	public static short currentScore;
	private static boolean altMode;
	private static byte menuState;
	private static boolean hintVisible;

	private static final void stepState(long j) {
		advanceAnimation(j);

		if (resumed) {
			resumed = false;
		}

		// Each call advances one step of the state machine; j is the elapsed frame time, which is
		// also used as the random seed when a Random is created.
		switch (currentState) {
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
				digitImages = null;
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
				loadTileTable();
				setProgress(45);
				initGameState();
				hudX = 0;
				hudY = 24;
				setProgress(50);
				loadImages4();
				setProgress(55);
				loadImages2();
				setProgress(60);
				loadResources();
				resetState();
				setProgress(65);
				resetForLevel(2);
				loadLevel(currentLevel);
				setProgress(95);
				// optionBits gates the optional systems: bit 1 starts initWanderers, bit 0 starts
				// initDrifters and bit 2 calls resetTransition.
				if (((optionBits & 2) >> 1) == 1) initWanderers();

				if ((optionBits & 1) == 1) initDrifters();

				if (((optionBits & 4) >> 2) == 1) resetTransition();

				initGoalMarkers();
				setProgress(100);
				releaseBuffers2();
				fullRedraw = true;
				// A new game saves its progress and stops all audio once loading has finished.
				if (isNewGame) {
					saveOrLoadProgress(false);
					stopAll();
				}
				requestRecenter();
				applyDrag();
				// Queue a full-screen clip so that the first frame of state 5 redraws everything.
				addClip(0, 0, 240, 320);
				currentState = 5;
				setActive(true);
				break;
			case 5:
				handleEvents();
				break;
			case 13:
				dialogOpen = true;
				setActive(false);
				hintCode = 10;
				releaseStage();
				initDefault();
				hintCode = 30;
				loadTitleAssets();
				hintCode = 40;
				loadPanelImages();
				hintCode = 60;
				hintCode = 90;
				setProgress(10);
				loadTexts(4);
				hintCode = 100;
				currentState = 7;
				dialogOpen = false;
				setActive(true);
				// falls through
			case 7:
				repaintWithDelay();
				// effectLoop is set in state 19, so from there the title goes to the menu loader
				// (14); otherwise it goes to the game loader (4).
				if (effectLoop) {
					currentState = 14;
				}
				else {
					currentState = 4;
				}
				break;
			case 8:
				updateResults(j);
				break;
			case 9:
				if (!finished) {
					updateGame(j);
					break;
				}
				keyIndex = 0;
				// Key slots are reset to -2 and names to an empty string before the score is
				// totalled.
				while (keyIndex < queueTypes.length - 1) {
					queueTypes[keyIndex] = -2;
					keyStateB[keyIndex] = -2;
					keyStateC[keyIndex] = -2;
					slotStates[keyIndex] = -2;
					keyNames[keyIndex] = "";
					keyIndex++;
				}
				keyIndex = 0;

				currentScore = buildStatTotal();

				// levelIndex -1 records no score; any other value must be below levelCount, which
				// sized bestScores in state 19.
				if (levelIndex != -1 && currentScore > bestScores[levelIndex]) {
					bestScores[levelIndex] = currentScore;
				}

				initBackground();
				currentState = 8;
				loadImages5();

				// The track depends on the outcome: /s19 plays on a win and /s20 otherwise.
				if (levelWon) {
					playMusic("/s19");
					break;
				}
				playMusic("/s20");
				break;
			case 10:
				updateOverlay(j);
				break;
			case 12:
				GameMidlet.exitApp();
				break;
			case 14:
				setActive(false);
				unloadTitleAssets();
				setProgress(10);
				if (!tutorialShown) {
					loadVersion();
					tutorialShown = true;
				}
				digitImages = null;
				resetForLevel(1);
				setKeyMap(animTable, enemySpawns);
				setProgress(40);
				releaseKeyEntries();
				loadTexts(3);
				setProgress(50);
				loadTexts(4);
				setProgress(60);
				centerCamera();
				setProgress(70);
				loadMenuImages();
				setupView();
				setProgress(90);
				initMenu();
				releaseBuffers2();
				setProgress(100);
				currentState = 15;
				// On the first menu entry the menu starts paused at menuState 0 with no music;
				// later entries play /s01.
				if (firstRun) {
					menuState = 0;
					paused = true;
					firstRun = false;
				}
				else {
					playMusic("/s01");
				}
				requestRecenter();
				applyDrag();
				addClip(0, 0, 240, 320);
				setActive(true);
				break;
			case 15:
				updateMenu(j);
				break;
			case 16:
				stopPlayerKeepLoaded(0);
				releaseAllPlayers();
				unloadTitleAssets();
				setProgress(1);
				setKeyMap(animTable, enemySpawns);
				setProgress(10);
				startStage();
				setProgress(30);
				initBonus();
				setProgress(60);
				loadStageSprites();
				setProgress(80);
				loadHudSprites();
				initWorld();
				setProgress(100);
				playMusic("/s22");
				currentState = 17;
				break;
			case 17:
				updateStage(j);
				break;
			case 19:
				setActive(false);
				// The elapsed-time counter is advanced here, but currentState is set to 3 at the
				// end of this case whatever the result.
				switchStateAfterDelay(j, 19);
				initDigitLimit();
				// The level count comes from the data header, and bestScores is sized to it before
				// the saved state is loaded into it.
				levelCount = readHeaderByte();
				bestScores = new short[levelCount];
				initDefault();
				saveOrLoadState(false, true);
				setActive(false);
				bulletChar = '\u25e6';
				charRight = '\u266b';
				random = new Random();
				random.setSeed(j);
				effectLoop = true;
				loadPanelImages();
				loadImages();
				loadImages3();
				resetKeyState();
				loadTexts(4);
				resetForLevel(0);
				setKeyMap(animTable, enemySpawns);
				currentState = 3;
				break;
			case 20:
				tickGame(j);
				addElapsed(j);
				break;
			case 21:
				setActive(false);
				initBackground();
				loadSplashImage();
				currentState = 22;
				setActive(true);
				break;
			case 22:
				updateSplashInput(j);
				break;
			default:
				setActive(false);
				currentState = 2;
				break;
		}
	}

	private static final void idle2() {
	}

	private static final void onResume() {
		// resumed is cleared at the start of the next stepState, so it stays true for at most one
		// step.
		if (pauseOnHide) {
			resumed = true;
		}

		cameraDir = 1;
		fadeMode = 1;
		// A nonzero effectKind makes paintState redraw the title screen once in states 4, 5, 14
		// and 16.
		effectKind = 1;

		// State 10 skips the full-screen clip and repaint here.
		if (currentState != 10) {
			addClip(0, 0, 240, 320);
			repaintWithDelay();
		}
		clearKeyStates();

		// This pairs with pauseTrack(3) in onPause for the menu state.
		if (currentState == 15 && musicOn) {
			resumeTrack(3);
		}

		// onPause released the slots in states 9 and 10, so the shared resources are loaded again
		// here.
		if (currentState == 9 || currentState == 10) {
			initDefault();
			loadCoverImages();
			releaseBuffers2();
		}
	}

	private static final void onPause() {
		if (currentState == 9 || currentState == 10) {
			releaseAllSlots();
			storeBoard();
		}

		if (currentState == 9) {
			// open the pause menu unless another overlay is already showing
			if (!pauseMenuOpen && !popupOpen && !panelOpen && !altMode && !helpOpen && !listOpen && !confirmOpen) {
				initSlots();
				loadPauseMenu();
				layoutPauseMenu();
				pauseMenuOpen = true;

				currentImage = backImage;

				// The cursor starts at -1 when the menu opens.
				cursorIndex = -1;
			}

			if (musicOn) {
				stopPlayerKeepLoaded(0);
			}
		}
		else if (currentState == 10) {
			if (musicOn) {
				stopPlayerKeepLoaded(0);
			}
		}
		else if (currentState == 15 && musicOn) {
			pauseTrack(3);
		}
	}

	public void playerUpdate(Player p, String event, Object eventData) {
		if (musicOn) {
			try {
				// Only end-of-media is handled: the track is marked stopped and the last music
				// player is stopped but stays loaded.
				if (event.equals("endOfMedia")) {
					musicPlaying = false;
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
		switch (currentState) {
			case 2:
				drawSplash(g, "/B.png");
				break;
			case 3:
			case 19:
				drawSplash(g, "/D.png");
				break;
			case 4:
				// Title assets are loaded only around the single redraw and unloaded right after
				// it; clearing effectKind prevents drawing them again.
				if (effectKind != 0) {
					loadTitleAssets();
					drawTitleScreen(g);
					unloadTitleAssets();

					effectKind = 0;
				}

				drawBottomBar(g);
				break;
			case 5:
				if (effectKind != 0) {
					loadTitleAssets();
					drawTitleScreen(g);
					unloadTitleAssets();

					effectKind = 0;
					// Unlike states 4, 14 and 16, state 5 also requests a full redraw after the
					// title screen is shown.
					fullRedraw = true;
				}

				drawBottomBar(g);
				break;
			case 7:
				drawTitleScreen(g);
				break;
			case 8:
				drawResults(g);
				break;
			case 9:
				paintGame(g);

				if (!hasSaved) {
					paintHud(g);
				}

				drawSideButton(g);
				break;
			case 10:
				paintOverlay(g);
				paintHud(g);
				drawSideButton(g);
				break;
			case 14:
				if (effectKind != 0) {
					loadTitleAssets();
					drawTitleScreen(g);
					unloadTitleAssets();

					effectKind = 0;
				}

				drawBottomBar(g);
				break;
			case 15:
				paintFrame(g);

				// The scene draws only when menuState is -1; altMode comes before hintVisible, and
				// each of those shows its own screen plus the HUD.
				if (menuState == -1) {
					if (altMode) {
						drawLevelSelect(g);
						currentImage = backImage;
						drawSideButton(g);
						paintHud(g);
						break;
					}
					if (hintVisible) {
						drawOptionsScreen(g);
						currentImage = backImage;
						drawSideButton(g);
						paintHud(g);
						break;
					}
					drawScene(g);
					drawSideButton(g);
				}

				break;
			case 16:
				if (effectKind != 0) {
					loadTitleAssets();
					drawTitleScreen(g);
					unloadTitleAssets();

					effectKind = 0;
				}

				drawBottomBar(g);
				break;
			case 17:
				paintStage(g);
				break;
			case 20:
				g.setClip(0, 0, 240, 320);
				g.setColor(0x90A8A1);
				g.fillRect(0, 0, 240, 320);
				drawScene(g);
				drawSideButton(g);
				break;
			case 22:
				drawIntro(g);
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
			currentState = (byte) state;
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

	private static void clearShorts(short[] dest) {
	}

	private static void setLevelData(byte[] data) {
		itemData = data;
	}

	private static final void clearFlags(boolean[] dest) {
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
				text += costTable[selectedSlot];
				break;

			case 84:
				text += cursorY;
				break;

			case 85:
				text += 12 - confuseTimers[selectedSlot];
				break;

			case 86:
				text += 3 - actionTimers[selectedSlot];
				break;

			case 90:
				text += hitPoints[selectedSlot];
				break;

			case 132: {
				int bonusTotal = 0;
				for (int i = 0; i < bonusValues.length; i++) {
					bonusTotal += bonusValues[i];
				}
				text += bonusTotal;
			}
				break;

			case 92:
				if (stunFlags[selectedSlot] != 1
						&& ((tileSizes[selectedSlot] & (16*4) ) >> 6) != 1) {
					text += Math.abs(damageDeltas[selectedSlot]);
				}
				else {
					if (damageDeltas[selectedSlot] < 0) {
						text += Math.abs(damageDeltas[selectedSlot]) - 20;
					}
					else {
						text += Math.abs(damageDeltas[selectedSlot]) + 20;
					}
				}
				break;

			case 122:
				text += 12 - delays[selectedSlot];
				break;

			case 127:
				text += currentLabel;
				break;

			case 125:
				text += activeFlags[selectedSlot];
				break;

			case 128:
				// Case 128 adds bonusCount on top of the bonusValues total that case 132 shows.
				int bonusTotal = bonusCount;
				for (int i = 0; i < bonusValues.length; i++) {
					bonusTotal += bonusValues[i];
				}
				text += bonusTotal;
				break;

			case 133:
				text += mapTop;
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
		int boxY = 320 - bottomBarHeight - HUD_BOX_HEIGHT - 4;

		g.setClip(0, 0, 240, 320);

		// With no info rows and no extra, only the lower 27 px strip is drawn, starting 27 px
		// below the box top.
		if (infoRows == 0 && infoExtra == 0) {
			g.setColor(0xFFF5BF);
			g.fillRect(boxX + 3, boxY + HUD_INFO_Y + 3, HUD_BOX_WIDTH - 6, HUD_INFO_HEIGHT - 6);
			drawFrame(g, boxX, boxY + HUD_INFO_Y, HUD_BOX_WIDTH, HUD_INFO_HEIGHT);
		}
		else {
			g.setColor(0xFFF5BF);
			g.fillRect(boxX + 3, boxY + 3, HUD_BOX_WIDTH - 6, HUD_BOX_HEIGHT - 6);
			drawFrame(g, boxX, boxY, HUD_BOX_WIDTH, HUD_BOX_HEIGHT);

			if (showDivider) {
				g.setColor(0x5E6679);
				g.drawLine(boxX, boxY + HUD_INFO_Y, boxX + HUD_BOX_WIDTH - 3, boxY + HUD_INFO_Y);
			}
		}

		if (busy2) {
			currentImage = backImage;
		}
		else {
			currentImage = null;
		}

		if (!hasSaved || currentState == 20) {
			paintHud(g);
		}
	}

	private static final void spawnUnit(int type, int row, int col) {
		// At most 512 units can be placed; further requests are ignored.
		if (activeItems >= 512) {
			return;
		}

		boolean buildSuccess = false;

		// take the first free cell slot
		for (int i = 0; i < cellFlagsA.length; i++) {
			// A slot is free when it has no type and bit 6 of its cell flags is clear. Type 0
			// means the slot is empty.
			if (cellFlagsA[i] == 0 && (cellFlags[i] & (16*4)) == 0) {
				cellFlagsA[i] = (byte) type;
				cellRows[i] = (byte) row;
				cellCols[i] = (byte) col;
				cellFlags[i] = 0;
				cellHealth[i] = unitTable[type][1];

				buildSuccess = true;
				activeItems++;
				break;
			}
		}

		// When no slot is free, nothing is charged or counted.
		if (!buildSuccess) {
			return;
		}

		// unitTable[type][4] is the cost in tens of gold; column 12 is the tile applied to the
		// cell, and column 7 selects the effect.
		gold -= unitTable[type][4] * 10;
		itemCounts[type]++;

		applyBalance((byte) type, true);
		applyArmy((byte) type, true);

		byte buildR = unitTable[type][12];

		if (getUnitRank(buildR) != -1) {
			alive = true;
		}
		else {
			alive = false;
		}

		switch (unitTable[type][7]) {
			case 1:
				capacity += 1000;
				alphaLevel += unitTable[type][8] * 20;
				break;

			case 10:
				baseCount += unitTable[type][8];
				break;

			case 2: {
				armyEast += unitTable[type][8] * 20;
				break;
			}

			case 5:
				animSpeed += 250;

				// Ranks 24 and 23 add the income of their own tile unit; any other rank uses the
				// unit for tile 22.
				if (buildR == 24) {
					tier3Count++;
					goldIncome += unitTable[tileUnitIndex[24]][8] * 20;
				}
				else if (buildR == 23) {
					tier2Count++;
					goldIncome += unitTable[tileUnitIndex[23]][8] * 20;
				}
				else {
					tier1Count++;
					goldIncome += unitTable[tileUnitIndex[22]][8] * 20;
				}
				break;

			case 4:
				bonusLevel += unitTable[type][8];
				break;

			case 8:
				animLooping = true;
				bonusCount = unitTable[type][8];
				break;

			case 6: {
				armyStrength += unitTable[type][8];
				break;
			}

			case 9:
				ammo += unitTable[type][8];
				break;

			case 7:
				bestCombo += unitTable[type][8];
				break;
		}

		applyCollision((int) unitTable[type][12], row, col);
	}

	private static final void redrawPlacedUnits() {
		// This reapplies the tile of every occupied slot to the board.
		for (int i = 0; i < cellFlagsA.length; i++) {
			if (cellFlagsA[i] != 0) {
				applyCollision((int) unitTable[cellFlagsA[i]][12], (int) cellRows[i], (int) cellCols[i]);
			}
		}
	}

	private static final void placeCell(int cellType, int row, int col) {
		short groundType = getCellType(row, col);

		// Ground types 4 and 33 become tile 34, and types 5 and 32 become tile 33, whatever
		// cellType was requested.
		if (groundType == 4 || groundType == 33) {
			applyCollision(34, row, col);
		}
		else if (groundType == 5 || groundType == 32) {
			applyCollision(33, row, col);
		}
		else {
			applyCollision(cellType, row, col);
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
				gold -= unitTable[selectedUnit][4] * 10;
				updateNeighbors(c, r, placeMode);
			}
		}

		// After a commit the anchor is reset to -1, which ends the selection.
		if (!draw) {
			anchorCol = -1;
			anchorRow = -1;
		}
	}
}
