import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
public static int[][] tileGrid;
public static int eventCount;
private static boolean busy3 = false;
private static boolean paused = false;
public static boolean allowSkip = false;
private static byte[][] tileData;
private static byte[][][] levelData2;
private static short cursorX3;
private static short cursorY3;
private static boolean canScroll;
private static long lastTick;
private static byte mapRows;
private static byte mapCols;
public static int boardOriginX;
public static int boardOriginY;
private static byte animPhase2 = -1;
private static boolean active2;
private static boolean timerStopped = false;
private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
private static char currentChar;
private static String[] textLines;
private static boolean textPending = false;
private static Random random;
private static boolean suspended = false;
private static boolean firstRun = true;
private static byte[] cellFlagsA;
private static byte[] cellFlags;
private static byte[] cellFlagsC;
private static byte[] cellRows;
private static byte[] cellCols;
private static byte[] animationFrames[];
private static Image backgroundImage;
private static boolean canSelect;
private static boolean active;
private static boolean visible;
private static int bonusCounter;
private static int comboCount2;
private static int levelIndex2;
private static int delayTicks;
private static int buttonPressTicks2;
private static int keyRepeatCount;
private static int blinkCount;
private static int blinkMax;
private static Image[] tileImages;
private static boolean animLooping;
private static boolean animDone;
private static boolean animReverse;
public static int cameraZoom;
public static boolean collisionMap[][];
public static int cameraX;
public static byte[] rowValues;
public static byte[] colValues;
public static int cameraX2 = 0;
public static int cursorY4 = 0;
private static boolean busy2;
private static int saveVersion = 1;
private static int translationX;
private static int translationY;
private static int scaleX;
private static boolean drawing;
private static int scaleY;
private static boolean hasSaved;
private static int baseX;
private static boolean dialogOpen;
private static boolean stageReady;
private static int baseY;
private static int progressPercent;
private static boolean debugMode = false;
private static int hintCount;
private static int cursorWidth;
private static int cursorHeight;
private static int hudPosX;
private static int hudPosY;
private static int buttonPressTicks;
private static int bonusA;
private static int bonusB;
private static long frameTimer;
private static boolean buttonDPressed;
private static int buttonInitial;
private static boolean blinkPhase;
private static int baseHealth2;
private static int violationCount;
private static int bonusB2;
private static int keyIndex = 0;
private static int gold;
private static int distanceScore;
private static int endCode;
private static int day;
private static int score;
private static int bonusCount;
private static int bonusBase;
private static int enemyIndex;
private static int baseCount;
private static boolean effectLoop;
private static int activeCount2;
private static AnimatedSprite[] archerSprites;
private static int[] archerSlot;
private static byte[] archerCooldown;
private static byte archerHint;
private static int archerLimit;
private static AnimatedSprite coinSprite;
private static byte[] coinKinds;
private static byte coinCount;
private static AnimatedSprite gemSprite;
private static byte enemyKind;
private static AnimatedSprite effect;
private static int effectX;
private static int effectY;
private static short[] effectBounds;
private static byte effectTimer;
private static int[] keyColors;
private static int keyCursor;
private static boolean effectShown;
private static byte dirX;
private static byte dirY;
private static int doorCount;
private static int[] doorX;
private static int doorIndex;
private static int[] doorY;
private static int doorState;
public static long frameTime = 0L;
public static int focusX;
public static int focusY;
public static byte selectedTower;
public static AnimatedSprite[] sprites;
public static int[] spriteCells;
public static byte buildMode;
/**
 * Reading a field through a null-typed expression only works without an exception when that field
 * is static; an instance field here would throw a NullPointerException during class
 * initialisation.
 */
public static final int barHeight = ((GameCanvas) null).commandBarHeight;

// Releases all event data.
private static final void resetAll() {
	focusX = -1;
	focusY = -1;
	clearUnits();
	clearArchers();
	resetPair();
	resetEffect();
	resetHighlights();
	resetMarks();
	resetSprites();
	resetSlotCount();
}

// Restarts the running event animations.
private static final void stopAll() {
	updateUnits();
	restartSlotAnimations();
	refreshSprites();
}

// Advances all event animations; returns 1 while one of them still needs redrawing.
private static final int updateAll(long elapsedTime) {
	updateSprites(elapsedTime);
	updateSlots2(elapsedTime);
	updatePairs(elapsedTime);
	updateSlotSprites(elapsedTime);
	// The || stops at the first nonzero result, so while the shake from flipHighlight is running,
	// updateEffect and tickSprites are not called at all for that frame.
	if (flipHighlight(elapsedTime) != 0 || updateEffect(elapsedTime) != 0 || tickSprites(elapsedTime) != 0) {
		return 1;
	}
	return 0;
}

private static final void shutdown() {
	updateSpawning();
}

private static final boolean updateFrame(long elapsedTime, boolean event) {
	// Event logic runs every 500 ms; with the flag set only the highlight event advances.
	if (!event) {
		updateSlots(elapsedTime);
		frameTime = frameTime + elapsedTime;
		// The leftover time beyond 500 ms is dropped, not carried over; with 40 ms frames the
		// event fires on the 13th frame at 520 ms.
		if (frameTime > 500) {
			updateBattle();
			tickCells();
			advancePair();
			tickHighlight();
			frameTime = 0;
		}
	}
	else {
		frameTime = frameTime + elapsedTime;
		if (frameTime > 500) {
			tickHighlight();
			frameTime = 0;
		}
	}
	if (updateAll(elapsedTime) == 0) {
		return false;
	}
	return true;
}

private static final void drawScene(Graphics g) {
	// Restrict drawing to the play area.
	g.setClip(0, 24, 240, 296 - (barHeight + 2));
	drawSlots2(g);
	drawPair(g);
	paintUnits(g);
	drawSlots(g);
	drawEffect(g);
	drawEmpty(g);
	drawActiveSprites(g);
}

// Returns the highest used cell index, or -1 if there is none.
private static final int findLastUsed() {
	if (cellFlagsA == null) {
		return -1;
	}
	int lastIndex;
	lastIndex = -1;
	// The scan runs from index 511 downwards, so the first nonzero entry found is the highest one.
	for (int j = 511; j > -1; j--) {
		if (cellFlagsA[j] != 0) {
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

private static final boolean activateCell(int cellIndex) {
	if (activeCount2 == 10) {
		return false;
	}
	// The cell must be used and have flag 2 set, and flags 1, 4, 0x20 and 0x40 must all be clear;
	// flag 4 is set below while a slot holds the cell, so a cell cannot take two slots.
	if (cellFlagsA[cellIndex] == 0 || (cellFlags[cellIndex] & 2) == 0 || (cellFlags[cellIndex] & 4) != 0 || (cellFlags[cellIndex] & 0x40) != 0 || (cellFlags[cellIndex] & 1) != 0
			|| (cellFlags[cellIndex] & 0x20) != 0) {
		return false;
	}
	// Find a free slot.
	for (int i = 0; i < 10; i++) {
		if (archerSlot[i] == -1) {
			cellFlags[cellIndex] |= 4;
			archerSlot[i] = cellIndex;
			archerCooldown[i] = 20;
			archerSprites[i].setDirection(2);
			archerSprites[i].resume();
			// First activation starts the hint countdown.
			if (activeCount2 == 0) {
				archerHint = 2;
				archerLimit = 10;
			}
			activeCount2++;
			archerLimit--;
			showHint("/s07");
			return true;
		}
	}
	return false;
}

private static final void restartSlotAnimations() {
	for (int i = 0; i < 10; i++) {
		if (archerSlot[i] != -1) {
			archerSprites[i].setDirection(2);
			archerSprites[i].resume();
		}
	}
}

private static final int updateSlots2(long elapsedTime) {
	short bounds[];
	if (activeCount2 == 0) {
		return 0;
	}
	for (int i = 0; i < 10; i++) {
		if (archerSlot[i] != -1) {
			if (archerSprites[i].advanceTime(elapsedTime)) {
				bounds = archerSprites[i].getBounds();
				// Sprites are drawn 24 pixels lower than the board position, so the same 24 is
				// taken off before the area is handed to addClip.
				addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			}
		}
	}
	return 0;
}

private static final void tickCells() {
	if (activeCount2 == 0) {
		return;
	}
	// Starting from 2, this event fires on the second tick after the first activation, about one
	// second later.
	if (archerHint > 0) {
		archerHint--;
		if (archerHint == 0) {
			pushQueuedEvent(2, 142, 0, 2);
			advanceFrame();
			enemyIndex = day;
		}
	}
	for (int i = 0; i < 10; i++) {
		int markerIndex = archerSlot[i];
		if (markerIndex == -1) {
			continue;
		}
		// The cooldown starts at 20 and loses 2 per 500 ms tick, so a slot is held for 10 ticks,
		// about 5 seconds.
		archerCooldown[i] -= 2;
		if (archerCooldown[i] <= 0) {
			// Spread to the neighbouring cells, then free the slot.
			markNeighbors(markerIndex);
			releaseArcher(i);
			// Clearing flag 2 makes activateCell reject this cell from now on.
			if ((cellFlags[markerIndex] & 2) != 0) {
				cellFlags[markerIndex] &= ~2;
				reduceFatigue(cellFlags[markerIndex]);
				removeItem(cellRows[markerIndex], cellCols[markerIndex]);
			}
			requestRecenter();
		}
	}
}

private static void markNeighbors(int cellIndex) {
	// The cells touched depend on the size of the cell's type.
	byte row = cellRows[cellIndex];
	byte col = cellCols[cellIndex];
	// Type 1 covers two columns, so its right neighbour is at col + 2; type 3 covers a 2x2 block
	// and touches the eight cells around it. For a type 1 cell at row 3, col 5 this touches (3,4),
	// (3,7), (2,5), (4,5), (2,6) and (4,6). Any other size spreads nowhere.
	switch (animationFrames[cellFlagsA[cellIndex]][0]) {
	case 0:
		triggerCellAt(row, col - 1);
		triggerCellAt(row, col + 1);
		triggerCellAt(row - 1, col);
		triggerCellAt(row + 1, col);
		break;
	case 1:
		triggerCellAt(row, col - 1);
		triggerCellAt(row, col + 1 + 1);
		triggerCellAt(row - 1, col);
		triggerCellAt(row + 1, col);
		triggerCellAt(row - 1, col + 1);
		triggerCellAt(row + 1, col + 1);
		break;
	case 3:
		triggerCellAt(row, col - 1);
		triggerCellAt(row, col + 1 + 1);
		triggerCellAt(row + 1, col - 1);
		triggerCellAt(row + 1, col + 1 + 1);
		triggerCellAt(row - 1, col);
		triggerCellAt(row + 1 + 1, col);
		triggerCellAt(row - 1, col + 1);
		triggerCellAt(row + 1 + 1, col + 1);
		break;
	}
}

private static final void triggerCellAt(int col, int row) {
	int i, j;
	int markerIndex;
	short cellType;

	// Ignore positions outside the map.
	if (col < 0 || row < 0 || col > mapCols || row > mapCols) {
		return;
	}
	if (archerLimit == 0) {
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
		cellType = getCellType(col, row);
	}
	if (isValidTileId(cellType)) {
		return;
	}
	markerIndex = getCellByte(i, j);
	if (markerIndex == -1) {
		return;
	}
	for (int index = 0; index < cellRows.length; index++) {
		if (cellRows[index] == i && cellCols[index] == j) {
			activateCell(index);
			return;
		}
	}
}

private static final void drawSlots(Graphics g) {
	for (int i = 0; i < 10; i++) {
		int markerIndex = archerSlot[i];
		if (markerIndex == -1) {
			continue;
		}
		// Each cell is 24 pixels square. For example, with cellRows 2 and boardOriginX 10 the
		// sprite is drawn at x 58.
		archerSprites[i].draw(g, cellRows[markerIndex] * 24 + boardOriginX, cellCols[markerIndex] * 24 + boardOriginY + 24);
	}
}

private static final void clearPair() {
	short bounds[];
	if (coinKinds[0] == -1) {
		return;
	}
	// Stop both sprites and mark their areas for redrawing.
	bounds = coinSprite.getBounds();
	coinSprite.pause();
	addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
	bounds = gemSprite.getBounds();
	gemSprite.pause();
	addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
	coinKinds[0] = -1;
	coinKinds[1] = -1;
	coinCount = 0;
	enemyKind = 0;
}

private static final void initPair() {
	coinSprite = null;
	coinSprite = AnimatedSprite.createDefault(2, null, null);
	coinSprite.setDirection(18);
	gemSprite = null;
	gemSprite = AnimatedSprite.createDefault(2, null, null);
	gemSprite.setDirection(9);
	coinKinds = null;
	coinKinds = new byte[2];
	coinKinds[0] = -1;
	coinKinds[1] = -1;
	coinCount = 0;
	enemyKind = 0;
}

private static final void resetPair() {
	coinSprite = null;
	gemSprite = null;
	coinKinds = null;
	coinCount = 0;
	enemyKind = 0;
}

private static final boolean trySpawnPiece() {
	if (distanceScore <= 0) {
		return false;
	}
	// Try random cells until one of them can move.
	int lastIndex = findLastUsed();
	int i = -1;
	boolean moved;
	// At most lastIndex + 1 random picks are tried, and a cell may be picked more than once; with
	// lastIndex -1 nothing is tried.
	for (moved = false; !moved && i < lastIndex; i++) {
		moved = tryMovePiece(randomInRange(0, lastIndex));
	}
	return moved;
}

private static final boolean tryMovePiece(int cellIndex) {
	byte row;
	byte col;

	if (cellFlagsA[cellIndex] < 1 || (animationFrames[cellFlagsA[cellIndex]][10]) == 0) {
		return false;
	}
	// Only one pair can exist at a time; coinKinds[0] of -1 means no pair.
	if (coinKinds[0] != -1) {
		return false;
	}
	// Pick the first walkable neighbour: up, down, left, right.
	row = cellRows[cellIndex];
	col = cellCols[cellIndex];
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
	coinKinds[0] = row;
	coinKinds[1] = col;
	coinSprite.resume();
	coinCount = 20;
	showHint("/s15");
	return true;
}

private static final boolean startSwap() {
	byte row;
	byte col;

	row = coinKinds[0];
	col = coinKinds[1];
	if (row == -1) {
		return false;
	}
	gemSprite.resume();
	enemyKind = 20;
	if (animLooping) {
		bonusCount--;
		bonusBase++;
	}
	return true;
}

private static final int updatePairs(long elapsedTime) {
	short bounds[];
	if (coinKinds[0] != -1) {
		if (coinSprite.advanceTime(elapsedTime)) {
			bounds = coinSprite.getBounds();
			addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
		}
		if (enemyKind > 0) {
			if (gemSprite.advanceTime(elapsedTime)) {
				bounds = gemSprite.getBounds();
				addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			}
		}
	}
	return 0;
}

private static final void advancePair() {
	byte row;
	byte col;

	if (coinKinds[0] == -1) {
		return;
	}
	// While the swap countdown in enemyKind runs, coinCount does not count down.
	if (enemyKind <= 0) {
		coinCount--;
		// Counting down from 20 every 500 ms, this event fires after 4 ticks, about 2 seconds, and
		// the neighbours are updated after 20 ticks, about 10 seconds.
		if (coinCount == 16) {
			setTarget(coinKinds[0], coinKinds[1]);
			selectDefaultMode();
			clearAnchor();
			pushQueuedEvent(2, 138, 0, 1);
			advanceFrame();
		}
		// Countdown over: update the four neighbours and remove the pair.
		if (coinCount <= 0) {
			row = coinKinds[0];
			col = coinKinds[1];
			updateNeighbor(row, col - 1);
			updateNeighbor(row, col + 1);
			updateNeighbor(row - 1, col);
			updateNeighbor(row + 1, col);
			clearPair();
			requestRecenter();
		}
	}
	else {
		enemyKind--;
		if (enemyKind <= 0) {
			clearPair();
			requestRecenter();
			bonusCount++;
		}
		bonusBase--;
	}
}

private static final void drawPair(Graphics g) {
	byte row;
	byte col;

	row = coinKinds[0];
	col = coinKinds[1];
	if (row == -1) {
		return;
	}
	coinSprite.draw(g, row * 24 + boardOriginX, col * 24 + boardOriginY + 24);
	if (enemyKind > 0) {
		gemSprite.draw(g, row * 24 + boardOriginX, col * 24 + boardOriginY + 24);
	}
}

private static final void resetEffect() {
	effectTimer = 0;
	effect = null;
	effectX = -1;
	effectY = -1;
	keyColors = null;
	keyCursor = -1;
}

private static final void initEffect() {
	effectTimer = 0;
	effect = null;
	effect = AnimatedSprite.createDefault(2, null, null);
	effect.setDirection(12);
	effectBounds = effect.getBounds();
	effectX = -1;
	effectY = -1;
	keyColors = new int[96];
	for (int i = 0; i < 96; i++) {
		keyColors[i] = -1;
	}
	keyCursor = 0;
}

private static final void initTargets() {
	int lastIndex = findLastUsed();
	keyCursor = lastIndex;
	if (keyCursor > 96) {
		keyCursor = 96;
	}
	// Every second slot targets a cell at or just after its own index.
	for (int i = 0; i < keyCursor && i < 96; i += 2) {
		keyColors[i] = i;
		if (keyColors[i] < lastIndex) {
			keyColors[i] += randomInRange(0, 1);
		}
	}
}

private static final boolean startEffect() {
	if (effectTimer != 0) {
		return false;
	}
	// Place the effect at a random spot in the play area.
	effectShown = false;
	// The ranges keep the whole sprite inside the play area, between y 24 and the top of the
	// command bar.
	effectX = randomInRange(0, 240 - effectBounds[2]);
	effectY = randomInRange(24, 296 - (barHeight + 2) - effectBounds[3]);
	effectTimer = 6;
	effect.play(true);
	initTargets();
	showHint("/s13");
	return true;
}

private static final int updateEffect(long elapsedTime) {
	short bounds[];
	if (effectTimer > 0) {
		// One animation run finished.
		if (!effect.isActive()) {
			effectTimer--;
			bounds = effect.getBounds();
			addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			// From 6, the first finished run only pushes the event and returns; the next call
			// counts down to 4 and replays. Runs end at 3, 2 and 1 with a replay each, so the
			// animation plays five times before the damage at 0.
			if (5 == effectTimer && !effectShown) {
				pushQueuedEvent(2, 141, 2, 5);
				advanceFrame();
				effectShown = true;
				requestRecenter();
				return 1;
			}
			// More runs left: restart at a new random position.
			if (effectTimer > 0) {
				effectShown = false;
				effectX = randomInRange(0, 240 - effectBounds[2]);
				effectY = randomInRange(24, 296 - (barHeight + 2) - effectBounds[3]);
				effect.play(true);
				bounds = effect.getBounds();
				addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
				return 1;
			}
			// Last run: damage the targeted cells and remove the dead ones.
			for (int i = 0; i < keyCursor; i++) {
				int markerIndex = keyColors[i];
				if (markerIndex == -1) {
					continue;
				}
				if (cellFlagsC[markerIndex] > 0) {
					cellFlagsC[markerIndex] -= 125;
				}
				if (cellFlagsC[markerIndex] < 1) {
					keyColors[i] = -1;
					removeItem(cellRows[markerIndex], cellCols[markerIndex]);
				}
			}
			requestRecenter();
			return 0;
		}
		if (effect.advanceTime(elapsedTime)) {
			bounds = effect.getBounds();
			addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			return 1;
		}
	}
	return 0;
}

private static final void drawEffect(Graphics g) {
	if (effectTimer > 0 && !effectShown) {
		effect.draw(g, effectX, effectY);
	}
}

private static final void resetHighlights() {
	dirX = 0;
	dirY = 0;
	doorX = null;
	doorIndex = -1;
}

private static final void initHighlights() {
	dirX = 0;
	dirY = 3;
	doorCount = -1;
	doorX = new int[20];
	for (int i = 0; i < 20; i++) {
		doorX[i] = -1;
	}
	doorIndex = 0;
}

private static final boolean isHighlighted(int cellIndex) {
	for (int i = 0; i < doorIndex; i++) {
		if (cellIndex == doorX[i]) {
			return true;
		}
	}
	return false;
}

private static final void pickHighlights() {
	int lastIndex = findLastUsed();
	if (lastIndex == -1) {
		return;
	}
	// Target about a third of the used cells, at most 20.
	doorIndex = (lastIndex + 1) * 33 / 100;
	if (doorIndex > 20) {
		doorIndex = 20;
	}
	int start = 0;
	int end = lastIndex;
	for (int i = 0; i < doorIndex; i++) {
		int markerIndex = randomInRange(start, end);
		// A failed pick leaves -1, so fewer than doorIndex cells may end up picked.
		doorX[i] = -1;
		// Skip empty cells and cells already picked.
		if (cellFlagsA[markerIndex] == 0 || isHighlighted(markerIndex)) {
			continue;
		}
		doorX[i] = markerIndex;
	}
}

private static final boolean startHighlight() {
	if (doorCount != -1) {
		return false;
	}
	dirX = 0;
	dirY = 3;
	// Counting down every 500 ms, the event fires after 4 ticks and the damage is applied on the
	// 11th tick, when doorCount passes below 0.
	doorCount = 10;
	pickHighlights();
	showHint("/s08");
	return true;
}

private static final int flipHighlight(long elapsedTime) {
	if (doorCount != -1) {
		// Shake by flipping the vertical offset each frame.
		dragBy(dirX, dirY);
		// dirY starts at 3, so the view is moved by 3 pixels in alternating directions on each
		// frame.
		dirY = (byte) -dirY;
		return 1;
	}
	return 0;
}

private static final void tickHighlight() {
	int markerIndex;

	if (doorCount == -1) {
		return;
	}
	doorCount--;
	if (doorCount == 6) {
		pushQueuedEvent(2, 140, 0, 4);
		advanceFrame();
	}
	// Countdown over: damage the picked cells and remove the dead ones.
	if (doorCount < 0) {
		doorCount = -1;
		for (int i = 0; i < doorIndex; i++) {
			markerIndex = doorX[i];
			if (markerIndex == -1) {
				continue;
			}
			// For example a value of 100 becomes 35 and survives one hit, while 65 or less drops
			// below 1 and the cell is removed.
			cellFlagsC[markerIndex] -= 65;
			if (cellFlagsC[markerIndex] < 1) {
				doorX[i] = -1;
				removeItem(cellRows[markerIndex], cellCols[markerIndex]);
			}
		}
		requestRecenter();
	}
}

private static final void drawEmpty(Graphics g) {
}

private static final void resetMarks() {
	doorY = null;
	doorState = -1;
}

private static final void initMarks() {
	doorY = new int[64];
	for (int i = 0; i < 64; i++) {
		doorY[i] = -1;
	}
	doorState = 0;
}

private static final boolean isMarked(int cellIndex) {
	for (int i = 0; i < doorState; i++) {
		if (cellIndex == doorY[i]) {
			return true;
		}
	}
	return false;
}

private static final void pickMarks() {
	int lastIndex = findLastUsed();
	if (lastIndex == -1) {
		return;
	}
	// The number of targets grows with cursorY4 compared to the threshold, at most 64.
	int threshold = baseCount + bonusCount;
	if (cursorY4 <= threshold) {
		doorState = 0;
	} else {
		if (cursorY4 <= 2 * threshold) {
			doorState = cursorY4 * 2;
		} else {
			doorState = cursorY4 * 2 * 2;
		}
	}
	if (doorState > 64) {
		doorState = 64;
	}
	int start = 0;
	int end = lastIndex;
	for (int i = 0; i < doorState; i++) {
		int markerIndex = randomInRange(start, end);
		doorY[i] = -1;
		// Skip empty cells and cells already picked.
		if (cellFlagsA[markerIndex] == 0 || isMarked(markerIndex)) {
			continue;
		}
		doorY[i] = markerIndex;
	}
}

private static final boolean triggerMarks() {
	pickMarks();
	showHint("/s16");
	// Remove every picked cell.
	for (int i = 0; i < doorState; i++) {
		int markerIndex = doorY[i];
		if (markerIndex == -1) {
			continue;
		}
		cellFlagsC[markerIndex] = 0;
		if (cellFlagsC[markerIndex] < 1) {
			doorY[i] = -1;
			removeItem(cellRows[markerIndex], cellCols[markerIndex]);
		}
	}
	requestRecenter();
	return true;
}

private static final void initSprites() {
	buildMode = 0;
	selectedTower = 0;
	sprites = new AnimatedSprite[4];
	spriteCells = new int[4];
	for (int i = 0; i < 4; i++) {
		sprites[i] = null;
		sprites[i] = AnimatedSprite.createDefault(2, null, null);
		spriteCells[i] = -1;
	}
}

private static final void resetSprites() {
	sprites = null;
	spriteCells = null;
	buildMode = 0;
	selectedTower = 0;
}

private static final boolean markCell(int cellIndex) {
	if (cellFlagsA[cellIndex] == 0 || (cellFlags[cellIndex] & 0x40) != 0) {
		return false;
	}
	cellFlags[cellIndex] |= 0x40;
	// buildMode counts cells flagged 0x40. A cell that finds no free slot stays flagged and waits
	// for tickSprites to give it a slot.
	buildMode++;
	return assignSprite(cellIndex);
}

// Puts the cell into a free sprite slot; returns false if all slots are busy.
private static final boolean assignSprite(int cellIndex) {
	for (int i = 0; i < 4; i++) {
		if (spriteCells[i] != -1) {
			continue;
		}
		spriteCells[i] = cellIndex;
		// Sizes 0 to 2 use direction 3 and size 3 uses direction 4; any other size keeps the
		// direction left from the slot's last use.
		switch (animationFrames[cellFlagsA[cellIndex]][0]) {
		case 0:
			sprites[i].setDirection(3);
			break;
		case 1:
			sprites[i].setDirection(3);
			break;
		case 2:
			sprites[i].setDirection(3);
			break;
		case 3:
			sprites[i].setDirection(4);
			break;
		}
		sprites[i].play(true);
		selectedTower++;
		showHint("/s06");
		return true;
	}
	return false;
}

private static final void refreshSprites() {
	for (int i = 0; i < 4; i++) {
		if (spriteCells[i] == -1) {
			continue;
		}
		switch (animationFrames[cellFlagsA[spriteCells[i]]][0]) {
		case 0:
			sprites[i].setDirection(3);
			break;
		case 1:
			sprites[i].setDirection(3);
			break;
		case 2:
			sprites[i].setDirection(3);
			break;
		case 3:
			sprites[i].setDirection(4);
			break;
		}
		sprites[i].play(true);
	}
}

private static final int tickSprites(long elapsedTime) {
	int i, j;
	short bounds[];

	if (selectedTower == 0) {
		return 0;
	}
	for (j = 0; j < 4; j++) {
		if (spriteCells[j] == -1) {
			continue;
		}
		// Animation finished: free the slot and clear the cell's flag.
		if (!sprites[j].isActive()) {
			selectedTower--;
			buildMode--;
			bounds = sprites[j].getBounds();
			addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
			i = spriteCells[j];
			cellFlags[i] &= ~0x40;
			spriteCells[j] = -1;
			requestRecenter();
			// Cells still waiting get the free slots.
			if (selectedTower == 0 && buildMode > 0) {
				for (i = 0; i < 512; i++) {
					if ((cellFlags[i] & 0x40) != 0) {
						assignSprite(i);
					}
					if (selectedTower == 512) {
						break;
					}
				}
			}
		} else {
			if (sprites[j].advanceTime(elapsedTime)) {
				bounds = sprites[j].getBounds();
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
		markerIndex = spriteCells[i];
		if (markerIndex != -1 && sprites[i].isActive()) {
			sprites[i].draw(g, cellRows[markerIndex] * 24 + boardOriginX, cellCols[markerIndex] * 24 + boardOriginY + 24);
		}
	}
}

// Creates all event data, reporting the loading progress.
private static final void initAll() {
	focusX = -1;
	focusY = -1;
	initUnits();
	// The progress values only increase, from 27 to 40, as each part of the event data is created.
	setProgress2(27);
	initArchers();
	setProgress2(29);
	initPair();
	setProgress2(30);
	initEffect();
	setProgress2(33);
	initHighlights();
	setProgress2(35);
	initMarks();
	initSprites();
	setProgress2(38);
	resetSlots();
	setProgress2(40);
}

}
