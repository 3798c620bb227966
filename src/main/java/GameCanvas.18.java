import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static int[][] tileGrid;
	private static boolean paused = false;
	private static boolean busy3 = false;
	private static short[][] clipRects = new short[30][4];
	private static byte currentState = 0;
	private static short cursorY3;
	private static long stateTime;
	private static short[][] bulletPositions;
	private static short cursorX3;
	private static short[] cellTypes;
	private static byte mapRows, mapCols;
	private static Player[] players = new Player[21];
	private static boolean active2 = false;
	private static char[] punctuation = new char[]
	{
		'.', ',', ';', ':', '?', '!'
	};
	public static GameCanvas instance;
	private static Display display;
	private static int gameState;
	private static boolean running = true;
	private static boolean active3 = true;
	private static long lastFrameTime, startTime = System.currentTimeMillis();
	private static boolean paused2 = false;
	private static boolean announced = false;
	private static byte[] cellFlagsA;
	private static byte[] cellFlags;
	private static byte[] cellFlagsC;
	private static byte[] cellRows;
	private static byte[] cellCols;
	private static byte[] itemCounts;
	private static int activeItems;
	private static int animTicks;
	private static boolean active;
	private static boolean menuVisible;
	private static byte[] menuData;
	private static byte[] itemData;
	private static int comboCount2;
	private static int dialogY;
	private static int dialogWidth;
	private static int bonusLevel;
	private static boolean alive;
	private static boolean animLooping;
	private static boolean animReverse;
	private static boolean animHidden;
	public static String infoText = "";
	private static short[] bestScores;
	private static int saveVersion = 1;
	private static byte inputMode, sfxFlag, confirmFlag = 0;
	private static boolean fadeIn;
	private static boolean blinkPhase;
	private static boolean controlsEnabled = true;
	private static boolean allowsHeavy;
	private static int blinkMax;
	private static int buttonPressTicks;
	private static int gold;
	private static int distanceScore;
	private static int bonusGauge;
	private static int armyStrength;
	private static int ammo;
	private static int bestCombo;
	private static int goldRate;
	private static int keyRepeatH, keyRepeatI, keyRepeatJ;
	private static long elapsedTime2;
	private static int eraCounter;
	private static int day;
	private static int endCode;
	private static long keyLastTime;
	private static int alphaLevel;
	private static int armyEast;
	private static int goldIncome;
	private static int capacity;
	private static int animFrame2;
	private static int animSpeed;
	private static int ammoCount;
	private static int alertLevel;
	private static int cameraY;
	private static int pointerEndY;
	private static boolean inMenu;
	private static int dangerRate;
	private static int bonusCount;
	private static int bonusBase;
	/**
	 * These five-element arrays are written to record 2 at their full length. Changing their size
	 * changes the save layout and breaks records saved before the change.
	 */
	private static int[] hitPoints = new int[] { 0, 0, 0, 0, 6 };
	private static int[] activeFlags = new int[] { 0, 0, 0, 0, 0 };
	private static byte[] captured = new byte[] { 0, 0, 0, 0, 0 };
	private static int[] confuseTimers = new int[] { 0, 0, 0, 0, 0 };
	private static int[] delays = new int[] { 0, 0, 0, 0, 0 };
	private static int[] bonusValues = new int[] { 0, 0, 0, 0, 0 };
	private static int[] actionTimers = new int[] { 5, 2, 3, 4, 6 };
	private static byte[] statusFlags = new byte[] { 64, 16, 64, 20, 64 };
	private static int enemyCount2, enemyIndex, baseCount, activeCount;
	private static int[] arrowX;
	private static byte[] bulletKinds;
	private static byte bulletCount;
	private static int activeCount2;
	private static int[] archerSlot;
	private static byte[] archerCooldown;
	private static byte archerHint;
	private static int archerLimit;
	private static byte[] coinKinds;
	private static byte coinCount;
	private static byte enemyKind;
	public static byte selectedTower;
	public static int[] spriteCells;
	public static byte buildMode;
	public static int levelIndex4, gridY, lastGridY, lastGridX, bonusC, bonusB, armyNorthCap;
	public static boolean debugMode2 = false;
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static final private void saveOrLoadState(boolean save, boolean kActiveLevel)
	{
		setActive(false);
		if (!save)
		{
			animHidden = false;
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
					return;
				}
				dis = new DataInputStream(bis);
			}
			confirmFlag = (byte) 1;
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
			if (inputMode == 1)
			{
				flags = (byte) (flags | 1);
			}
			if (sfxFlag == 1)
			{
				flags = (byte) (flags | 2);
			}
			if (announced)
			{
				flags = (byte) (flags | 4);
			}
			// When saving outside an active level, the flag bits are rebuilt from the game state.
			// States 9 and 10 set inputMode, and animReverse sets sfxFlag. In states 20, 6, 19, 8
			// and 15 the current flags are kept.
			if (save && !kActiveLevel)
			{
				if (gameState != 20 && gameState != 6 && gameState != 19 && gameState != 8 && gameState != 15)
				{
					int base = 0;
					byte modeFlags;
					if (gameState != 10 && gameState != 9)
					{
						inputMode = (byte) 0;
						modeFlags = (byte) (base & -2);
					}
					else
					{
						inputMode = (byte) 1;
						modeFlags = (byte) (base | 1);
					}
					if (animReverse)
					{
						sfxFlag = (byte) 1;
						flags = (byte) (modeFlags | 2);
					}
					else
					{
						flags = (byte) (modeFlags & -3);
						sfxFlag = (byte) 0;
					}
				}
				if (announced)
				{
					flags = (byte) (flags | 4);
				}
				if (inputMode == 1)
				{
				}
				if (animReverse)
				{
				}
				if (announced)
				{
				}
			}
			setProgress(60);
			// The flags byte packs bit 0 as inputMode, bit 1 as sfxFlag and bit 2 as announced.
			// Load must decode the bits in this same layout.
			flags = readOrWriteByte(flags, ds, dis);
			if (!save)
			{
				if ((flags & 1) == 1)
				{
					inputMode = (byte) 1;
				}
				else
				{
					inputMode = (byte) 0;
				}
				if ((flags & 2) >> 1 == 1)
				{
					sfxFlag = (byte) 1;
				}
				else
				{
					sfxFlag = (byte) 0;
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
				if (!animReverse)
				{
					gridY = levelIndex4;
				}
				else
				{
					gridY = lastGridX;
				}
			}
			// gridY is stored in a single byte, so only values from -128 to 127 survive a round
			// trip.
			gridY = readOrWriteByte((byte) gridY, ds, dis);
			if (!save)
			{
				// On load, sfxFlag decides where gridY goes. When it is set, gridY goes to
				// lastGridX and levelIndex4 becomes -1. Otherwise gridY goes to lastGridY and also
				// to levelIndex4.
				if (sfxFlag == 1)
				{
					lastGridX = gridY;
					levelIndex4 = -1;
				}
				else
				{
					lastGridY = gridY;
					levelIndex4 = gridY;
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
		// best scores and gridY.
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
				GameCanvas.cellFlagsA[i] = readOrWriteByte(GameCanvas.cellFlagsA[i], ds, dis);
				GameCanvas.cellFlags[i] = readOrWriteByte(GameCanvas.cellFlags[i], ds, dis);
				GameCanvas.cellFlagsC[i] = readOrWriteByte(GameCanvas.cellFlagsC[i], ds, dis);
				GameCanvas.cellRows[i] = readOrWriteByte(GameCanvas.cellRows[i], ds, dis);
				GameCanvas.cellCols[i] = readOrWriteByte(GameCanvas.cellCols[i], ds, dis);
				// Masking with 0xff keeps the index in 0..255 even when the stored type is
				// negative as a byte.
				int typeIndex = cellTypes[GameCanvas.cellRows[i] * mapRows + GameCanvas.cellCols[i]] & 0xff;
				savedTypes[i] = (short) (readOrWriteInt((int) bulletPositions[typeIndex][0], ds, dis));
			}
			// Collisions are reapplied only after every cell has been read and redrawPlacedUnits
			// has run. Only the five listed types produce an applyCollision call.
			if (!save)
			{
				redrawPlacedUnits();
				for (i = 0; i < savedTypes.length; ++i)
				{
					switch (savedTypes[i])
					{
					case 133:
						applyCollision(45, cellRows[i], cellCols[i]);
						break;
					case 137:
						applyCollision(43, cellRows[i], cellCols[i]);
						break;
					case 141:
						applyCollision(44, cellRows[i], cellCols[i]);
						break;
					case 167:
						applyCollision(46, cellRows[i], cellCols[i]);
						break;
					case 168:
						applyCollision(47, cellRows[i], cellCols[i]);
						break;
					default:
						break;
					}
				}
			}
			for (i = 0; i < GameCanvas.itemCounts.length; i++)
			{
				itemCounts[i] = readOrWriteByte(GameCanvas.itemCounts[i], ds, dis);
			}
			activeItems = readOrWriteInt(activeItems, ds, dis);
			animTicks = readOrWriteInt(animTicks, ds, dis);
			comboCount2 = readOrWriteInt(comboCount2, ds, dis);
			dialogY = readOrWriteInt(dialogY, ds, dis);
			dialogWidth = readOrWriteInt(dialogWidth, ds, dis);
			bonusLevel = readOrWriteInt(bonusLevel, ds, dis);
			setProgress(25);
			distanceScore = readOrWriteInt(distanceScore, ds, dis);
			bonusGauge = readOrWriteInt(bonusGauge, ds, dis);
			armyStrength = readOrWriteInt(armyStrength, ds, dis);
			ammo = readOrWriteInt(ammo, ds, dis);
			bestCombo = readOrWriteInt(bestCombo, ds, dis);
			bonusC = readOrWriteInt(bonusC, ds, dis);
			bonusB = readOrWriteInt(bonusB, ds, dis);
			armyNorthCap = readOrWriteInt(armyNorthCap, ds, dis);
			goldRate = readOrWriteInt(goldRate, ds, dis);
			keyRepeatH = readOrWriteInt(keyRepeatH, ds, dis);
			keyRepeatI = readOrWriteInt(keyRepeatI, ds, dis);
			keyRepeatJ = readOrWriteInt(keyRepeatJ, ds, dis);
			elapsedTime2 = readOrWriteLong(elapsedTime2, ds, dis);
			eraCounter = readOrWriteInt(eraCounter, ds, dis);
			day = readOrWriteInt(day, ds, dis);
			endCode = readOrWriteInt(endCode, ds, dis);
			keyLastTime = readOrWriteLong(keyLastTime, ds, dis);
			alphaLevel = readOrWriteInt(alphaLevel, ds, dis);
			armyEast = readOrWriteInt(armyEast, ds, dis);
			goldIncome = readOrWriteInt(goldIncome, ds, dis);
			capacity = readOrWriteInt(capacity, ds, dis);
			animFrame2 = readOrWriteInt(animFrame2, ds, dis);
			animSpeed = readOrWriteInt(animSpeed, ds, dis);
			ammoCount = readOrWriteInt(ammoCount, ds, dis);
			alertLevel = readOrWriteInt(alertLevel, ds, dis);
			cameraY = readOrWriteInt(cameraY, ds, dis);
			blinkMax = readOrWriteInt(blinkMax, ds, dis);
			buttonPressTicks = readOrWriteInt(buttonPressTicks, ds, dis);
			pointerEndY = readOrWriteInt(pointerEndY, ds, dis);
			dangerRate = readOrWriteInt(dangerRate, ds, dis);
			bonusCount = readOrWriteInt(bonusCount, ds, dis);
			bonusBase = readOrWriteInt(bonusBase, ds, dis);
			animLooping = readOrWriteBoolean(animLooping, ds, dis);
			inMenu = readOrWriteBoolean(inMenu, ds, dis);
			enemyCount2 = readOrWriteInt(enemyCount2, ds, dis);
			enemyIndex = readOrWriteInt(enemyIndex, ds, dis);
			baseCount = readOrWriteInt(baseCount, ds, dis);
			for (i = 0; i < GameCanvas.hitPoints.length; ++i)
			{
				GameCanvas.hitPoints[i] = readOrWriteInt(GameCanvas.hitPoints[i], ds, dis);
			}
			for (i = 0; i < GameCanvas.activeFlags.length; ++i)
			{
				GameCanvas.activeFlags[i] = readOrWriteInt(GameCanvas.activeFlags[i], ds, dis);
			}
			for (i = 0; i < GameCanvas.captured.length; ++i)
			{
				GameCanvas.captured[i] = readOrWriteByte(GameCanvas.captured[i], ds, dis);
			}
			for (i = 0; i < GameCanvas.confuseTimers.length; ++i)
			{
				GameCanvas.confuseTimers[i] = readOrWriteInt(GameCanvas.confuseTimers[i], ds, dis);
			}
			for (i = 0; i < GameCanvas.delays.length; ++i)
			{
				GameCanvas.delays[i] = readOrWriteInt(GameCanvas.delays[i], ds, dis);
			}
			for (i = 0; i < GameCanvas.bonusValues.length; ++i)
			{
				GameCanvas.bonusValues[i] = readOrWriteInt(GameCanvas.bonusValues[i], ds, dis);
			}
			for (i = 0; i < GameCanvas.actionTimers.length; ++i)
			{
				GameCanvas.actionTimers[i] = readOrWriteInt(GameCanvas.actionTimers[i], ds, dis);
			}
			for (i = 0; i < GameCanvas.statusFlags.length; ++i)
			{
				GameCanvas.statusFlags[i] = readOrWriteByte(GameCanvas.statusFlags[i], ds, dis);
			}
			setProgress(50);
			selectedTower = readOrWriteByte(selectedTower, ds, dis);
			for (i = 0; i < GameCanvas.spriteCells.length; ++i)
			{
				GameCanvas.spriteCells[i] = readOrWriteInt(GameCanvas.spriteCells[i], ds, dis);
			}
			buildMode = readOrWriteByte(buildMode, ds, dis);
			activeCount = readOrWriteInt(activeCount, ds, dis);
			for (i = 0; i < GameCanvas.arrowX.length; ++i)
			{
				GameCanvas.arrowX[i] = readOrWriteInt(GameCanvas.arrowX[i], ds, dis);
			}
			for (i = 0; i < GameCanvas.bulletKinds.length; ++i)
			{
				GameCanvas.bulletKinds[i] = readOrWriteByte(GameCanvas.bulletKinds[i], ds, dis);
			}
			bulletCount = readOrWriteByte(bulletCount, ds, dis);
			activeCount2 = readOrWriteInt(activeCount2, ds, dis);
			for (i = 0; i < GameCanvas.archerSlot.length; ++i)
			{
				GameCanvas.archerSlot[i] = readOrWriteInt(GameCanvas.archerSlot[i], ds, dis);
			}
			for (i = 0; i < GameCanvas.archerCooldown.length; ++i)
			{
				GameCanvas.archerCooldown[i] = readOrWriteByte(GameCanvas.archerCooldown[i], ds, dis);
			}
			archerHint = readOrWriteByte(archerHint, ds, dis);
			archerLimit = readOrWriteInt(archerLimit, ds, dis);
			for (i = 0; i < GameCanvas.coinKinds.length; ++i)
			{
				GameCanvas.coinKinds[i] = readOrWriteByte(GameCanvas.coinKinds[i], ds, dis);
			}
			coinCount = readOrWriteByte(coinCount, ds, dis);
			enemyKind = readOrWriteByte(enemyKind, ds, dis);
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
						// Only ids accepted by isValidTileId are written. The list ends at a -1
						// byte, so a written id whose low byte is 0xFF would end the list early on
						// load.
						if (isValidTileId(tileId))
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
				// which glyphIndex gives -1 are read but skipped.
				while ((tileId = readOrWriteByte(tileId, ds, dis)) != -1)
				{
					byte colIdx = readOrWriteByte(tileId, ds, dis);
					byte rowIdx = readOrWriteByte(tileId, ds, dis);
					int glyph = glyphIndex(tileId);
					if (glyph != -1)
					{
						applyCollision(glyph, colIdx, rowIdx);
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

	public static final void showHint(String aName)
	{
		// No hint plays in state 20, in debugMode2, while active2 is set, when announced is off,
		// or while paused.
		if (gameState == 20)
		{
			return;
		}
		if (!GameCanvas.debugMode2)
		{
			setActive(false);
			if (!GameCanvas.active2 && GameCanvas.announced && !GameCanvas.paused2)
			{
				// Player 0 is reloaded only when the name differs from the last one played.
				// Repeating the same hint just restarts it.
				if (!aName.equals(infoText))
				{
					releasePlayer(0);
					playMidi(0, aName, false);
					infoText = aName;
				}
				startPlayer(0);
			}
			setActive(true);
		}
	}

	public GameCanvas(Display aDisplay)
	{
		GameCanvas.instance = this;
		GameCanvas.display = aDisplay;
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
			for (; paused2; lastFrameTime = System.currentTimeMillis())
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
			// Painting is skipped while active3 is false, but the state still advances.
			if (running && active3)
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
		if (paused2)
		{
			return;
		}
		MainMidlet.canvas.repaint();
		MainMidlet.canvas.serviceRepaints();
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
		// The paused2 guard makes onResume run once per pause, even if showNotify is called
		// repeatedly. pauseGame guards updatePlaying the same way.
		if (paused2)
		{
			onResume();
			paused2 = false;
		}
	}

	public void showNotify()
	{
		resumeGame();
	}

	public static final void pauseGame()
	{
		if (!paused2)
		{
			updatePlaying();
			paused2 = true;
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
		// The anchor bits are the Graphics constants BOTTOM (32), VCENTER (2), HCENTER (1) and
		// RIGHT (8). x and y are shifted so the text can then be drawn with TOP|LEFT (20).
		if ((anchor & 32) != 0)
		{
			y -= getLineHeight();
		}
		else if ((anchor & 2) != 0)
		{
			y -= getLineHeight() >> 1;
		}
		if ((anchor & 1) != 0)
		{
			x -= font.stringWidth(text) >> 1;
		}
		else if ((anchor & 8) != 0)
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
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.setColor(0);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(16777215);
		g.drawString(text, x, y, 20);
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
