import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

//*********************************************************************
// The components of the game engine
//*********************************************************************
public class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static int[][] tileGrid;
    public static int    eventCount;
    private static byte[][]  tileData;
    private static byte[][][]  levelData2;
    private static byte   currentState  = 0;
    private static long   lastTick;
    private static byte   mapRows;            // the number of rows in our map
    private static byte   mapCols;         // the number of columns in our map
    public static int    boardOriginX;
    public static int    boardOriginY;
    private static byte    animPhase2          = (byte)-1;
    private static boolean active2         = false;
    private static char[]  punctuation     = {'.', ',', ';', ':', '?', '!'};
    private static short[] cursorRowA;
    private static boolean paused2 = false;
 	private static Random random;    				  //random number generator
	private static boolean announced = false;
	private static byte [] cellFlagsA;
	private static byte [] cellRows;
	private static byte [] cellCols;
	private static byte [][] animationFrames;
	private static int hudX;
	private static int hudY;
	private static int cursorCol;
	private static int cursorRow;
	private static boolean musicOn;
	private static boolean canSelect;
	private static boolean active;
	private static boolean busy;
	private static boolean canLeft;
	private static int mapPixelW;
	private static int mapPixelH;
	private static boolean bossAlive;
	private static boolean hasFocus;
	private static Image[] frameImages;
	private static boolean animLooping;
	private static boolean animReverse;
	private static boolean animPaused;
	private static boolean animHidden;
	private static boolean animLocked;
	public static int    cameraY2     = 0;
	private static boolean busy2 = false;
 	private static long frameTimer = 0L;
 	private static boolean fadeIn;
 	private static boolean blinkPhase;
 	private static boolean controlsEnabled = true;
	private static boolean firstRun = true;
	private static boolean allowsHeavy;
	private static boolean buttonCPressed;
	private static int distanceScore;
	private static int bonusGauge;
	private static int armyStrength;
	private static int ammo;
	private static int bestCombo;
	private static int goldRate;
	private static int keyRepeatH;
	private static int keyRepeatI;
	private static int keyRepeatJ;
	private static int eraCounter;
	private static int day;
	private static int endCode;
	private static int alphaLevel;
	private static int armyEast;
	private static int goldIncome;
	private static int capacity;
	private static int animFrame2;
	private static int animSpeed;
	private static int alertLevel;
	private static int bonusCount;
	private static int[] drifterX;
 	private static int[] drifterY;
 	private static byte[] drifterSpeed;
 	private static long drifterTimer = 0L;
 	private static AnimatedSprite drifterSprite;
 	private static long bossTimer = 0L;
 	private static long bossStartMillis = 0L;
 	public static byte bossPhase = 0;
 	public static int bossX;
 	public static int bossY;
 	public static byte bossDirection = 0;
 	public static byte bossStage = 0;
 	private static  int [] trailXs;
 	private static  int[]  trailYs;
 	private static  byte [] trailStates;
 	private static  long trailTimer = 0L;
 	private static AnimatedSprite [] trailSprites;  //  array of AnimatedSprites
 	private static  AnimatedSprite [] actors;  //  array of AnimatedSprites
	private static byte [] actorCols;
	private static byte [] actorRows;
 	public static int focusX;     // Camera target position (-1 = no active camera movement)
 	public static int focusY;     // Camera target position (-1 = no active camera movement)
	private static int slotCount;
	private static AnimatedSprite[] slotSprites;
	private static byte[][] slotData;
 	private static long slotTimer = 0L; // timing: movement and directional change
	public static int bonusB;
	private static Image levelIcon;   // set by the loadLevelIcon() method
	private static int levelIndex3 = -1;	// set by the loadLevelIcon() method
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
    /**
     * A static field read through a null cast does not dereference the reference, so this
     * initializer needs no GameCanvas instance.
     */
    public static final int barHeight         = ((GameCanvas) null).itemHeight;

	private static final boolean isWalkable(int col, int row) {
		if (col < 0 || row < 0 || col > mapCols || row > mapCols) return false; 	// off-map: not walkable

		short cell = getCellType(col, row);
		if (cell == 0) return false;

		int origCol = col, origRow = row;
		// negative cells carry a column and a row offset in their bits
		if (cell < 0) {
			// Bit 1 of the magnitude is the column offset and bit 3 is the row offset. For
			// example, cell -10 gives 10 = 0b1010, so both offsets are 1.
			int baseCol = col - ((-cell >> 1) & 1);
			int baseRow = row - ((-cell >> 3) & 1);
			cell = getCellType(col, row);
		}
		if (isValidTileId(cell)) return true;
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
		hudX      = focusX;
		hudY      = focusY;

		// The cursor and HUD position are set first so the viewport update uses the new location.
		updateViewport();
		requestRecenter();
		applyDrag();

		addClip(0, 0, 240, 320);	// redraw the full screen

		focusX = -1;
		focusY = -1;
	}

	private static final void updateTimedEvents() {
		if (distanceScore >= 1200) {
			tryPlaceUnit();
		}
	}

	private static final void updateMovement() {
		trySpawnPiece();
	}

	private static final void spawnEnemies() {
		// This uses the same 1200 threshold as updateTimedEvents. For example, alertLevel 2 with
		// ammo + bonusB of 30 spawns 2 * 3 = 6, and totals of 40 or more spawn none.
		if (distanceScore < 1200) return;

		// spawn enemies based on threat level
		int toSpawn = 0;
		if (ammo + bonusB < 25) {
			toSpawn = 5 * (alertLevel + 1);
		} else if (ammo + bonusB < 40) {
			toSpawn = 2 * (alertLevel + 1);
		} else if (ammo + bonusB < 55) {
			toSpawn = 0 * (alertLevel + 1);
		}
		for (int i = 0; i < toSpawn; i++) {
			tryArcherDeploy();
		}
	}

	private static final void updateEffects() {
		startEffect();
	}

	private static final void updateHazards() {
		startHighlight();
	}

	// load the mini-icon for the given level
	private static final void loadLevelIcon(int levelIndex) {
		levelIndex3 = levelIndex;
		// Only 1 to 10 pick an icon, and level N uses the file numbered N - 1. If the image fails
		// to load, the exception is swallowed and levelIcon keeps its previous image.
		if (levelIndex3 == -1) return; //no icon
		try {
			switch (levelIndex3) {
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
		levelIndex3 = -1;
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
		if (levelIndex3 == -1) return; //no icon
		int px = 60; // place mini-icon here
		// For example, if barHeight were 20, this gives (268 - 22 - 24) / 2 - 60 + 24 = 75.
		int py = (268 - (barHeight + 2) - 24) / 2 - 60 + 24;
		g.drawImage(levelIcon, px, py, Graphics.TOP | Graphics.LEFT);
		// The frame starts 3 pixels above and to the left of the icon.
		drawFrame(g, px - 3, py - 3, 126, 126 );
	}

	private static final void resetSlotCount() {
		slotCount = 0;  // no active piece yet
	}

	// slotData layout per slot:
	// [0] piece type (-1 = free slot), [1] movement (0 = idle, 1 N, 2 E, 4 S, 8 W),
	// [2] column, [3] row, [4] x offset in pixels, [5] y offset in pixels
	private static final void initSlots() {
		slotTimer = 0L;
		slotCount = 0;
		// create the slot sprites and piece data array
		slotSprites = null;
		slotSprites = new AnimatedSprite[20];
		slotData = (byte[][]) null;
		slotData  = new byte[20][6];
		// create the sprites
		for (int i = 0; i < 20; i++) {
			short[]     xY         = null;
			int picSeed   = randomInRange(0, 5);
			// For seeds of 4 and above the frame sequence stays null.
			if (picSeed < 4) {
				xY    = new short[1]; // 1 animation in the sequence
				xY[0] = (short)(1792 + picSeed);
			}
			setProgress2(20 + i);


			slotSprites[i] = AnimatedSprite.createDefault(
					 2,
					 null,
					 xY);             // frame sequence

			// A -1 type marks the slot as free, and the other fields are set to -1 to match.
			slotData[i][0] = -1;
			slotData[i][1] = -1;
			slotData[i][2] = -1;
			slotData[i][3] = -1;
			slotData[i][4] = -1;
			slotData[i][5] = -1;
		}
	}
	private static final void resetSlots() {
		slotTimer = 0L;
		slotCount = 0;
		for (int i = 0; i < 20; i++) {
			slotData[i][0] = -1;
			slotData[i][1] = -1;
			slotData[i][2] = -1;
			slotData[i][3] = -1;
			slotData[i][4] = -1;
			slotData[i][5] = -1;
		}

	}

	// adjust number of active pieces
	private static final void fillSlots(int newCount) {
		// if no change, get outta here
		if (newCount == slotCount) return;
		for (int i = 0; i < newCount; i++) {
			// if no change, get outta here
			if (newCount == slotCount) return;
			if (slotCount > newCount) releaseSlot(i);
			if (slotCount < newCount) {}
			spawnSlot();
		}
	}

	// place a new piece in the first free slot
	private static final boolean spawnSlot() {
		// if no free slots, return
		if (slotCount == 20) return false;
		// look for a free slot
		for (int i = 0; i < 20; i++) {
			if (slotData[i][0] == -1) {
				// found a free slot
				return trySpawnAt(i);
			}
		}
		return false;
	}

	private static final boolean trySpawnAt(int slot) {
		int lastIndex = findLastUsed();
		// try to spawn at a random cell
		boolean b = false;
		// Starting at -1 allows lastIndex + 1 random tries, stopping at the first success. With
		// lastIndex 9 there are at most 10 attempts.
		for (int attempts = -1; (!b && attempts < lastIndex); attempts++) {
			int     rnd = randomInRange(0, lastIndex); // random cell index
			b = placeSlot(slot, rnd);
		}
		return b;
	}

	// attempt to place a new piece at the specified slot
	private static final boolean placeSlot(
			int   slot, // slot to place new piece
			int     index) { // random cell index
		// Cells whose flag is 0 are never used as spawn points.
		if (cellFlagsA[index] == 0) return false;

		// if slot is already occupied, return false
		if (slotData[slot][0] != -1) return false;

		//retrieve the location for the index
		byte r = cellRows[index];
		byte c = cellCols[index];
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
		slotData[slot][2] = r;
		slotData[slot][3] = c;
		slotData[slot][4] = 0;               // no X offset
		slotData[slot][5] = 0;               // no Y offset
		slotData[slot][1] = 0;                 // no movement yet

		// determine the type of piece to use in animation
		int pieceType = randomInRange(0, 3); // random piece type
		if (bonusCount <= 0) {
			pieceType = randomInRange(0, 2);
		}
		switch (pieceType) {
			case 0: {
				slotData[slot][0] = 0;
				slotSprites[slot].setDirection(0);
				break;
			}
			case 1: {
				slotData[slot][0] = 1;
				slotSprites[slot].setDirection(10);
				break;
			}
			case 2: {
				slotData[slot][0] = 2;
				slotSprites[slot].setDirection(24);
				break;
			}
			case 3: {
				slotData[slot][0] = 3;
				slotSprites[slot].setDirection(8);
				break;
			}
		}
		// resume the sprite so it will animate
		slotSprites[slot].resume();    // start animation
		// This is reached only after a walkable neighbour was found and a type assigned.
		slotCount++;

		return true;
	}

	// free a slot
	private static final void releaseSlot(int slot) {
		//no release to do if there is nothing there
		if (slotData[slot][0] == -1) return;
		slotData[slot][0] = -1;
		slotData[slot][2] = -1;
		slotData[slot][3] = -1;
		slotData[slot][4] = -1;
		slotData[slot][5] = -1;
		slotData[slot][1] = -1;
		// The count drops only for an occupied slot because of the early return above. Releasing a
		// free slot twice leaves the count unchanged.
		slotCount--;
	}

	private static final void updateSpawning() {
		// look for pieces outside the screen
		despawnOffscreen();
		// adjust number of pieces based on alert level
		switch (alertLevel) {
			case 0: {
				// With no distance, the board is emptied instead of kept at two pieces.
				if (distanceScore > 0) fillSlots(2);
				   else releaseAllSlots();
				break;
			}
			case 1: {
				fillSlots(5);
				break;
			}
			case 2: {
				fillSlots(10);
				break;
			}
			case 3: {
				fillSlots(15);
				break;
			}
			case 4: {
				fillSlots(20);
				break;
			}
		}
	}

	// release the first piece found outside the screen
	private static final void despawnOffscreen() {
		for (int i = 0; i < 20; i++) {
			if (slotData[i][0] != -1) {
				// Screen position is tile times 24, plus the pixel offset, plus the board origin.
				// For example, column 3 with offset 5 and origin -40 gives 72 + 5 - 40 = 37.
				int px = slotData[i][2] * 24;
				px += slotData[i][4];
				px += boardOriginX;
				int py = slotData[i][3] * 24;
				py += slotData[i][5];
				py += boardOriginY;
				py += 24;        // account for status bar height
				if (px + 24 < 0
						|| py + 24 < 0
						|| py > 320
						|| px > 240) {
					releaseSlot(i);
					// Setting i to 20 ends the loop, so at most one piece is released per call.
					i = 20;  // stop scanning
				}
			}
		}
	}

	private static final void releaseAllSlots() {
		for (int i = 0; i < 20; i++) {
			releaseSlot(i);
		}
	}

	private static final void updateSlots(long elapsed) {
		if (slotCount == 0) return;
		slotTimer   += elapsed;
		// Excess time is dropped rather than carried over, so a piece moves at most one pixel per
		// call. A tile move therefore takes at least 24 ticks of over 100 ms each.
		if (slotTimer > 100L) {
			slotTimer = 0L;
			// check each piece for validity of placement and move if needed
			for (int i = 0; i < 20; i++) {
				// Free slots hold -1 coordinates, which fail the bounds test. releaseSlot then
				// returns early on them, so the loop can scan all 20 slots.
				if (isWalkable(slotData[i][2],
						slotData[i][3])) {
					if (slotData[i][1] != 0) {
						// piece is moving - animate it
						animateSlotMove(i);
					} else {
						// not moving - randomly choose a direction
						chooseSlotDirection(i);
					}
				} else {
					// not on a walkable cell - release it
					releaseSlot(i);
				}
			}
		}
	}

	// move the piece one pixel in its direction
	private static final void animateSlotMove(int slot) {
		// get slot rectangle for clipping
		short[] clipRect = slotSprites[slot].getBounds();
		addClip(clipRect[0],
				clipRect[1] - 24, // Y - 24
				clipRect[2],
				clipRect[3]);

		// determine the direction of movement
		switch (slotData[slot][1]) {
			case 1: { // north
				slotData[slot][5]--;
				// check for completion
				if (slotData[slot][5] <= -24) {
					// move is complete - reset offset
					// and update location
					slotData[slot][3]--;
					slotData[slot][5] = 0;
					slotData[slot][1] = 0;
				}
				break;
			}
			case 2: { // east
				slotData[slot][4]++;
				// check for completion
				if (slotData[slot][4] >= 24) {
					// move is complete - reset offset
					// and update location
					slotData[slot][2]++;
					slotData[slot][4] = 0;
					slotData[slot][1] = 0;
				}
				break;
			}
			case 4: { // south
				slotData[slot][5]++;
				// check for completion
				if (slotData[slot][5] >= 24) {
					// move is complete - reset offset
					// and update location
					slotData[slot][3]++;
					slotData[slot][5] = 0;
					slotData[slot][1] = 0;
				}
				break;
			}
			case 8: { // west
				slotData[slot][4]--;
				// check for completion
				if (slotData[slot][4] <= -24) {
					// move is complete - reset offset
					// and update location
					slotData[slot][2]--;
					slotData[slot][4] = 0;
					slotData[slot][1] = 0;
				}
				break;
			}
		}
	}

	// pick a random walkable direction for an idle piece
	private static final void chooseSlotDirection(int slot) {
		if (slotData[slot][1] != 0) return; // already moving
		byte r = slotData[slot][2];
		byte c = slotData[slot][3];
		// determine possible directions
		byte val = 0;
		if (isWalkable(r, c - 1)) {
			// These bits match the movement codes kept in slotData[1] (1 N, 2 E, 4 S, 8 W), so a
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
			releaseSlot(slot);
			return;
		}
		// randomly choose a direction to move - then check that it is valid
		// if it is valid, start moving that way
		int     dir = randomInRange(0, 4);
		slotData[slot][1] = 0;

		// get slot rectangle for clipping
		short[] clipRect = slotSprites[slot].getBounds();

		addClip(clipRect[0],
				clipRect[1] - 24, // Y - 24
				clipRect[2],
				clipRect[3]);

		switch (dir) {
			case 1: { //N
				if ((val & 0x01) != 0) {
					slotData[slot][1] = 1;
					// Piece type 2 has no case here or for south, so its sprite keeps its current
					// direction while it moves.
					switch (slotData[slot][0]) {
						case 0:
							slotSprites[slot].setDirection(1);
							break;
						case 1:
							slotSprites[slot].setDirection(11);
							break;
						case 3:
							slotSprites[slot].setDirection(17);
							break;
					}
				}
				break;
			}
			case 2: { //S
				if ((val & 0x04) != 0) {
					slotData[slot][1] = 4;
					switch (slotData[slot][0]) {
						case 0:
							slotSprites[slot].setDirection(0);
							break;
						case 1:
							slotSprites[slot].setDirection(10);
							break;
						case 3:
							slotSprites[slot].setDirection(8);
							break;
					}
				}
				break;
			}
			case 3://W
				if ((val & 0x08) != 0) {
					slotData[slot][1] = 8;
					switch (slotData[slot][0]) {
						case 0:
							slotSprites[slot].setDirection(0);
							break;
						case 1:
							slotSprites[slot].setDirection(10);
							break;
						case 2:
							slotSprites[slot].setDirection(14);
							break;
						case 3:
							slotSprites[slot].setDirection(8);
							break;
					}
				}
				break;
			case 4: { //E
				if ((val & 0x02) != 0) {
					slotData[slot][1] = 2;
					switch (slotData[slot][0]) {
						case 0:
							slotSprites[slot].setDirection(0);
							break;
						case 1:
							slotSprites[slot].setDirection(10);
							break;
						case 2:
							slotSprites[slot].setDirection(24);
							break;
						case 3:
							slotSprites[slot].setDirection(8);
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
		slotSprites[slot].resume();
		// reset translation values
		slotData[slot][4] = 0;
		slotData[slot][5] = 0;
	}

	private static final void updateSlotSprites(long elapsed) {
		// animate pieces
		for (int i = 0; i < 20; i++) {
			// Column -1 also marks a free slot, because releaseSlot clears every field.
			if (slotData[i][2] != -1) {
				if (slotSprites[i].advanceTime(elapsed)) {
					// frame has advanced - update clip
					short[] cR = slotSprites[i].getBounds();
					addClip(cR[0],
							cR[1] - 24, // Y - 24
							cR[2],
							cR[3]);
				}
			}
		}
	}

	private static final void drawSlots2(Graphics g) {
		// draw pieces
		for (int i = 0; i < 20; i++) {
			byte r = slotData[i][2];
			byte c = slotData[i][3];
			byte x = slotData[i][4];
			byte y = slotData[i][5];

			if (r != -1) {
				slotSprites[i].draw(g,
						x + (r * 24) + boardOriginX,
						y + (c * 24) + boardOriginY + 24); // 24/24 tile map
			}
		}
	}

	private static final void initWanderers() {
		trailXs = new int[6];
		trailYs = new int[6];
		trailStates = new byte[6];
		trailSprites = new AnimatedSprite[6];
		for (int i = 0; i < 6; i++) {
			// random start position and speed
			trailXs[i] = (Math.abs(random.nextInt()) % (mapPixelW >> 2) << 1);
			trailYs[i] = (Math.abs(random.nextInt()) % (mapPixelH >> 2) << 1);
			// Speed is 1 to 4 pixels per step.
			trailStates[i] = (byte)((Math.abs(random.nextInt()) % 4) + 1);
			trailSprites[i] = AnimatedSprite.createDefault(
					2,
					null,
					null);
			trailSprites[i].setDirection(7);
			trailSprites[i].resume();
		}
		trailTimer = 0L;
	}

	private static final void drawWanderers(Graphics g) {
		for (int i = 0; i < 6; i++) {
			int x = trailXs[i] + boardOriginX;
			int y = trailYs[i] + boardOriginY;
			trailSprites[i].draw(g, x, y);
			addClip(x,
					y - 24,
					trailSprites[i].getBounds()[2] +
							(trailStates[i] << 1),
					trailSprites[i].getBounds()[3] * 2);
		}
	}

	private static final void updateWanderers(long elapsed) {
		trailTimer += elapsed;
		if (trailTimer > 100L) {
			for (int i = 0; i < 6; i++) {
				trailSprites[i].advanceTime(elapsed);
				// Wanderers move diagonally up and right, then wrap to the opposite edge.
				trailXs[i] += (trailStates[i] );
				trailYs[i] -= (trailStates[i]);
				if (trailXs[i] >= mapPixelW) {
					trailXs[i] = -trailSprites[i].getBounds()[2];
				}
				if (trailYs[i] <= -trailSprites[i].getBounds()[3]
						+ 24) {
					trailYs[i] = mapPixelH;
				}
			}
			// Subtracting keeps the leftover time for the next call. A single long frame still
			// produces only one step.
			trailTimer -= 100L; // leave delta as a residual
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
		bossX = 8 + 7;
		bossY = (8 << 2);
		bossPhase = 0;
		bossTimer = 0L;
		bossDirection = 0;
		bossStage = 0;
	}

	private static final void drawTransition(Graphics g) {
		int yOfs = 0;

		requestRecenter();

		if (bossDirection == 1) {
			// This holds when bit 1 of bossPhase is set and no higher bits are, i.e. phase 2 or 3
			// once updateTransition has toggled 0x02.
			if ((bossPhase & ~1) == 2) {
				bossPhase = 2;
				// alternate the line offset on each pass
				if (bossStage == 0) {
					yOfs = 20;
					bossStage = 1;
				} else {
					bossStage = 0;
				}
			} else {
				bossPhase = 1;
			}
			byte colNote = 0;
			// draw the diagonal line pattern over the screen
			for (int row = 0; row < 320 + bossY; row += bossY) {
				for (int col = 1; col < 240 + bossX; col += bossX) {
				    if (colNote % 2 == 0) {

						if ((bossPhase & 0x01 ) == 1) {

							if (bossStage == 0) {
								g.setColor(0xFFFFFF);
								g.drawLine(col-2, row + (8) -yOfs,
										col-13-2, row + (8) + 16-yOfs);
							} else {
								g.setColor(0xCCCCCC);
								g.drawLine(col, row -yOfs,
										col - 13, row + 16-yOfs);
							}
						} else {
							if (bossStage != 0) {
								g.setColor(0xCCCCCC);
								g.drawLine(col, row + (8) +yOfs,
										col - 13, row + (8) + 16+yOfs);
							}
							colNote++;
						}
						// on the next iteration use the other state
						bossPhase = (byte)(bossPhase ^ 0x01);
					}
					colNote++;
				}
			}
			// The pattern is drawn once per request, and updateTransition sets bossDirection again
			// after the next 70 ms.
			bossDirection = 0;
		} else if (bossDirection == -1) {

			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 240, 320 );

			bossDirection = 0;
		}

	}

	private static final void updateTransition(long elapsed) {
		bossTimer += elapsed;
		bossStartMillis += elapsed;
		// The full clear takes precedence. When 10.4 seconds have passed, this call returns before
		// the 70 ms phase toggle, although bossTimer has already been advanced.
		if (bossStartMillis >= 10400L) {
			// clear the screen every 10.4 seconds
			bossDirection = -1;
			bossStartMillis = 0L;
			return;
		}
		if (bossTimer >= 70L) {
			// toggle the phase and request a redraw every 70 ms
			bossPhase = (byte)(bossPhase ^ 0x02);
			bossDirection = 1;
			bossTimer = 0L; // reset timer
		}
	}


	private static final void initGoalMarkers() {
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
		actorCols = new byte[count];
		actorRows = new byte[count];
		actors = new AnimatedSprite[count];
		// store the location and image data
		int i = 0;
		// loop through all cells a second time to populate the arrays
		for (int col = 0; col < mapCols; col++) {
			for (int row = 0; row < mapRows; row++) {
				if (getCellType(col, row) == -20) {
					// Coordinates are stored as bytes, so values above 127 wrap to negatives.
					actorCols[i] = (byte)col;
					actorRows[i] = (byte)row;
					actors[i] = AnimatedSprite.createDefault(2,
							null,
							null);
					actors[i].setDirection(22);
					actors[i].resume();
					i++;
				}
			}
		}
	}


}
