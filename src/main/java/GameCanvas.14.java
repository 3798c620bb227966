import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static int[][] tileMap;
  private static int[] keyBuffer = new int[1];
  public static int currentScreen;
  private static int[] actionBuffer = new int[1];
  private static int menuIndex;
  private static boolean assetsLoaded = false;
  private static byte[][] levelTables;
  private static byte[] tileBytes;
  private static int[] colorTable;
  private static boolean pausedByUser = false;
  private static byte gameState = 0;
  private static boolean threadRunning;
  private static long lastTickTime;
  private static int[][] spawnPoints;
  private static byte mapCols;
  public static int mapOffsetX;
  public static int mapOffsetY;
  private static short[] eventParams = null;
  private static boolean repaintAll = false;
  private static char[] punctuationChars = {'.', ',', ';', ':', '?', '!'};
  private static char currentChar;
  private static char previousChar;
  private static int textWidth;
  public static GameCanvas instance;
  private static int textLines;
  private static boolean firstRun = true;
  private static long lastUpdateTime = System.currentTimeMillis();
  private static boolean soundLoaded = false;
  private static Random random;
  private static boolean effectsMuted;
  private static boolean effectsEnabled = false;
  private static Image bufferImage = null;
  /**
   * Each row starts with an action id, followed by the key codes that trigger it.
   */
  private static int[][] keyMapping = {{2, 52, -3}, {3, 54, -4}, {0, 50, -1}, {1, 56, -2}, {5, -6}, {4, -7, 53, 53, -5},
      {6, 48}};
  private static byte[] cellFlagsA;
  private static byte[] cellFlags;
  private static byte[] cellFlagsC;
  private static byte[] cellCols;
  private static byte[] cellRows;
  private static byte[][] animationFrames;
  private static byte[] attachedItems;
  private static int missCount;
  private static int hitCount;
  private static Image backgroundImage;
  private static Image panelImage;
  private static Image iconImage;
  private static long lastInputTime;
  private static boolean wideScreen;
  private static boolean dragActive;
  private static int viewX;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  private static int scrollX;
  private static int scrollY;
  private static int cursorCol;
  private static int cursorRow;
  private static int cursorStep;
  private static Image[] frameImages;
  private static boolean iCBLock;
  private static boolean inMenu;
  private static boolean showGrid;
  private static boolean showStatus;
  private static long pauseStartTime;
  public static byte[][][] stageData;
  public static boolean[][] unlockedStages;
  public static int stageCount;
  public static int stageIndex;
  public static byte[] stageFlags;
  public static String cStrMethod;
  private static int iCaptionCmd;
  private static long lastSaveTime;
  private static int weekEventIndex;
  private static boolean weekChanged = true;
  private static boolean queueActive = true;
  private static boolean defaultModeSelected;
  private static int prevCaptionCount;
  // Queued events; -2 marks a free slot.
  private static byte[] iGList = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
  /**
   * Parallel to iGList: each index holds the command, code, column and text of the same queued
   * event.
   */
  private static int[] iGListCmd = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
  private static byte[] iGListCode = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
  private static byte[] bCol = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
  private static String[] iGListStr = {"", "", "", "", "", "", "", "", "", ""};
  private static int iCount = 0;
  private static int balance;
  private static int score;
  private static int satisfaction;
  private static int guardLevel;
  private static int stockLevel;
  private static int moodLevel;
  private static int itemCostTotal;
  private static int year;
  private static int month;
  private static int week;
  private static long tickAccumulator;
  private static int totalYears;
  private static int totalMonths;
  private static int totalWeeks;
  private static long elapsedTime;
  private static int typeOneBonus;
  private static int typeTwoBonus;
  private static int incomeTally;
  private static int expenseTally;
  private static int buildTally;
  private static int lossTally;
  private static int rewardTally;
  private static int alertLevel;
  private static int peakAlertLevel;
  private static int debtStartWeek;
  private static boolean nearGoalReported;
  private static int alertRate;
  private static int bonusCount;
  private static int bonusBase;
  private static byte[] baseChances = {1, 0, 1, 1, 0};
  private static byte[] boostedFlags = {0, 0, 0, 0, 0};
  private static int[] requiredHelpers = {5, 2, 3, 4, 6};
  private static byte[] typeFlags = {64, 16, 64, 20, 64};
  private static int unitStartMonth;
  private static int archerStartMonth;
  private static int pendingEvents;
  private static boolean anchorCleared;
  private static int iCaptionCount;
  private static Image spriteSmallBtnA;
  private static Image spriteSmallBtnB;
  private static Image spriteSmallBtnC;
  private static Image spriteSmallBtnD;
  private static boolean captionShowing;
  private static boolean buttonFlagW;
  private static int activeCount;
  private static AnimatedSprite[] arrowSprites;
  private static int[] arrowX;
  private static AnimatedSprite[] bulletSprites;
  private static byte[] bulletKinds;
  private static byte bulletCount;
  private static int activeCount2;
  private static AnimatedSprite[] archerSprites;
  private static int[] archerSlot;
  private static byte[] archerCooldown;
  private static byte archerHint;
  private static int archerLimit;
  public static int levelIndex;
  public static int nextEventWeek;
  public static int eventInterval;
  public static int targetScore;
  public static int moodBonus;
  public static int stockBonus;
  public static int guardBonus;

  // Takes the first queued event and runs it.
  private static final void advanceFrame() {
    iCount = 0;
    // Finds the first slot not marked -2. The scan stops at index 9 without testing it, so the
    // check below decides whether the queue is really empty.
    while (iCount < iGList.length - 1 && iGList[iCount] == -2) {
      iCount++;
    }
    if (iCount == 9 && iGList[iCount] == -2) {
      queueActive = false;
      return;
    }
    byte type = iGList[iCount];
    // A caption waits while another is showing. The entry stays queued because its slot is only
    // freed further down.
    if (type == 2 && captionShowing) {
      return;
    }
    int i = iGListCmd[iCount];
    byte code = iGListCode[iCount];
    byte iCol = bCol[iCount];
    cStrMethod = iGListStr[iCount];
    // The slot is freed before dispatch, so the handlers below can queue new events, including
    // into this slot.
    iGList[iCount] = -2;
    switch (type) {
      case 0:
        scheduleGEvent(2, i, code, iCol);
        // Types 0 and 1 queue the same caption as type 2 and differ only in iCBLock.
        buttonFlagW = true;
        iCBLock = false;
        return;
      case 1:
        buttonFlagW = true;
        iCBLock = true;
        scheduleGEvent(2, i, code, iCol);
        return;
      case 2:
        if (effectsEnabled && !effectsMuted) {
          showHint("/s18");
        }
        spriteCCenter(iCol);
        // Caption 166 is offset by the level, and level 9 shows 165 in place of 164.
        if (i == 166) {
          i += levelIndex;
        }
        if (i == 164 && levelIndex == 9) {
          i = 165;
        }
        iCaptionCmd = i;
        prepareCaption();
        captionShowing = true;
        prevCaptionCount = iCaptionCount;
        // The previous count is kept before it is replaced; tall captions use 121 instead of 84.
        iCaptionCount = 84;
        if (needsTallCaption()) {
          iCaptionCount = 121;
        }
        switch (code) {
          case 1:
            setupFGrid(spriteSmallBtnB);
            return;
          case 2:
            setupFGrid(spriteSmallBtnA);
            return;
          case 3:
            setupFGrid(spriteSmallBtnD);
            return;
          default:
            setupFGrid(spriteSmallBtnC);
            return;
        }
      case 3:
        processQueuedEvent();
        return;
      case 4:
        updateMovement();
        return;
      case 5:
        spawnEnemies();
        return;
      case 6:
        updateEffects();
        return;
      case 7:
        updateHazards();
        return;
      default:
        return;
    }
  }

  private static final int resetStats(int mode) {
    // -1 in debtStartWeek, unitStartMonth and archerStartMonth means "not started". alertRate 4
    // matches the rate that level 0 sets each week.
    debtStartWeek = -1;
    alertLevel = 0;
    peakAlertLevel = 0;
    nearGoalReported = false;
    score = 0;
    moodLevel = 0;
    stockLevel = 0;
    guardLevel = 0;
    buildTally = 0;
    expenseTally = 0;
    typeTwoBonus = 0;
    typeOneBonus = 0;
    incomeTally = 0;
    rewardTally = 0;
    lossTally = 0;
    alertRate = 4;
    bonusCount = 0;
    bonusBase = 0;
    unitStartMonth = -1;
    archerStartMonth = -1;
    pendingEvents = 0;
    return startGameFlow(mode);
  }

  private static final void applyItemCost(byte item, boolean add) {
    // Item 0 and negative items cost nothing. Column 5 holds the cost, so calls with add true and
    // false must come in pairs to keep the total right.
    if (item > 0) {
      if (add) {
        itemCostTotal += animationFrames[item][5];
      } else {
        itemCostTotal -= animationFrames[item][5];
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
      byte attached = attachedItems[item];
      if (attached > 0) {
        // Column 7 of the attached item picks which bonus it feeds, and column 8 is the amount.
        // Calls with add false undo calls with add true.
        switch (animationFrames[attached][7]) {
          case 1:
            typeOneBonus += sign * animationFrames[attachedItems[item]][8];
            break;
          case 2:
            typeTwoBonus += sign * animationFrames[attachedItems[item]][8];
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
    weekChanged = true;
    weekEventIndex = 0;
    // The alert level follows the score each week, but peakAlertLevel never drops. The need checks
    // below depend on that peak.
    if (score > 4000) {
      alertLevel = 4;
      peakAlertLevel = 4;
      alertRate = 22;
    } else if (score > 1500) {
      alertLevel = 3;
      if (peakAlertLevel < 3) {
        peakAlertLevel = 3;
      }
      alertRate = 15;
    } else if (score > 800) {
      alertLevel = 2;
      if (peakAlertLevel < 2) {
        peakAlertLevel = 2;
      }
      alertRate = 9;
    } else if (score > 350) {
      alertLevel = 1;
      if (peakAlertLevel < 1) {
        peakAlertLevel = 1;
      }
      alertRate = 4;
    } else {
      alertLevel = 0;
      alertRate = 4;
    }
    applyWeeklyChanges();
  }

  private static final void onMonthPassed() {
    applyMonthlyCosts();
    updateMonthlyStats();
    refreshMonthlyView();
  }

  private static final boolean isInDebt() {
    if (balance < -250) {
      return true;
    }
    return false;
  }

  // True once the balance has stayed below -3000 for 32 weeks.
  private static final boolean isBankrupt() {
    // Has a side effect: the first call seen below -3000 records the start week. Any call at or
    // above -3000 resets the count, so the 32 weeks must be continuous.
    if (balance < -3000) {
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

  private static final boolean lacksFirstItem() {
    return !hasItem(1, true);
  }

  private static final boolean needsStock() {
    if (stockLevel + stockBonus < 35 && peakAlertLevel >= 2) {
      return true;
    }
    return false;
  }

  private static final boolean needsMood() {
    if (moodLevel + moodBonus < 35 && score > 0 && peakAlertLevel >= 2) {
      return true;
    }
    return false;
  }

  private static final boolean needsGuard() {
    if (guardLevel + guardBonus < 35 && peakAlertLevel >= 1) {
      return true;
    }
    return false;
  }

  private static final boolean unitsOverdue() {
    // With no units left the start month is cleared, so the six-month count restarts with the next
    // wave.
    if (activeCount <= 0) {
      unitStartMonth = -1;
    }
    if (unitStartMonth == -1) {
      return false;
    }
    if (totalMonths - unitStartMonth > 6 && activeCount > 0) {
      return true;
    }
    return false;
  }

  private static final boolean isSatisfactionLow() {
    if (satisfaction < 39) {
      return true;
    }
    return false;
  }

  private static final boolean archersOverdue() {
    if (activeCount2 <= 0) {
      archerStartMonth = -1;
    }
    if (archerStartMonth == -1) {
      return false;
    }
    if (totalMonths - archerStartMonth > 6 && activeCount2 > 0) {
      return true;
    }
    return false;
  }

  private static final boolean isMoodCritical() {
    if (moodLevel + moodBonus < 15) {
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
    if (score >= targetScore) {
      return true;
    }
    return false;
  }

  // Reports reaching 75% of the target only once.
  private static final boolean isNearTarget() {
    // The multiplication comes first so integer division keeps precision. A target of 1000 gives a
    // threshold of 750.
    if (!nearGoalReported && score >= 75 * targetScore / 100) {
      nearGoalReported = true;
      return true;
    }
    return false;
  }

  private static final boolean isHitRateLow() {
    // missCount > 15 keeps the divisor above zero. For example, 2 hits and 16 misses give 11%,
    // which counts as low.
    if (missCount > 15 && hitCount * 100 / (hitCount + missCount) <= 12) {
      return true;
    }
    return false;
  }

  private static final byte rollTypeChance(int type) {
    // Bit 6 of typeFlags forces success. The entries of 64 always succeed; 16 and 20 fall through
    // to the roll.
    if ((typeFlags[type] & 0x40) >> 6 == 1) {
      return 1;
    }
    // roll is normally 0..99. A boosted type adds 30 to its threshold. With base 1 and guardLevel
    // 20, roll <= 5 succeeds, a 6% chance.
    int roll = Math.abs(random.nextInt()) % 100;
    if (boostedFlags[type] == 0) {
      if (roll <= baseChances[type] + guardLevel / 5) {
        return 1;
      }
    } else if (roll <= baseChances[type] + guardLevel / 5 + 30) {
      return 1;
    }
    return 0;
  }

  private static final byte rollHelperChance(int type) {
    int roll = Math.abs(random.nextInt()) % 100;
    if (bonusCount > requiredHelpers[type]) {
      if (satisfaction >= 50) {
        // roll <= 100 always holds, so more helpers than required always succeed here.
        if (roll <= 100) {
          return 1;
        }
      } else if (roll <= 80) {
        return 1;
      }
    } else if (bonusCount == requiredHelpers[type]) {
      if (satisfaction >= 50) {
        if (roll <= 50) {
          return 1;
        }
      } else if (roll <= 30) {
        return 1;
      }
    } else if (satisfaction >= 50) {
      if (roll <= 20) {
        return 1;
      }
    } else if (roll <= 0) {
      return 1;
    }
    return 0;
  }

  private static final byte rollForceChance(int force, int type) {
    int roll = Math.abs(random.nextInt()) % 100;
    int margin = force - requiredHelpers[type];
    // Integer division: a force less than one fifth of the required helpers never succeeds.
    if (requiredHelpers[type] / force >= 5) {
      return 0;
    }
    if (margin >= 2) {
      if (satisfaction < 50) {
        if (roll <= 100) {
          return 1;
        }
      } else if (roll <= 100) {
        return 1;
      }
    } else if (margin == 1) {
      if (satisfaction < 50) {
        if (roll <= 80) {
          return 1;
        }
      } else if (roll <= 100) {
        return 1;
      }
    } else if (margin == 0) {
      if (satisfaction < 50) {
        if (roll <= 40) {
          return 1;
        }
      } else if (roll <= 60) {
        return 1;
      }
    } else if (margin == -1) {
      if (satisfaction < 50) {
        if (roll <= 20) {
          return 1;
        }
      } else if (roll <= 30) {
        return 1;
      }
    } else if (margin <= -2) {
      if (satisfaction < 50) {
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
    elapsedTime = elapsed;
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
      if (deployed && alertLevel >= 3) {
        attackAround(cellIndex);
      }
      attempts++;
    }
    return deployed;
  }

  private static final int findUnitSlot(int baseX) {
    for (int i = 0; i < 10; i++) {
      if (arrowX[i] == baseX) {
        return i;
      }
    }
    return -1;
  }

  private static final void releaseUnit(int slot) {
    int cell = arrowX[slot];
    if (cell == -1) {
      return;
    }
    // Clips are added before the slot is cleared so the area the unit occupied is redrawn.
    short[] bounds = arrowSprites[slot].getBounds();
    addClip(bounds[0], bounds[1] - 24, bounds[2], bounds[3]);
    short[] bounds2 = bulletSprites[slot].getBounds();
    addClip(bounds2[0], bounds2[1] - 24, bounds2[2], bounds2[3]);
    arrowX[slot] = -1;
    bulletKinds[slot] = 0;
    activeCount--;
    // Clears the occupied (0x1) and hit (0x20) bits so deployUnit can use the cell again.
    cellFlags[cell] &= ~1;
    cellFlags[cell] &= ~0x20;
  }

  private static final void initUnits() {
    activeCount = 0;
    arrowSprites = null;
    arrowSprites = new AnimatedSprite[10];
    arrowX = null;
    arrowX = new int[10];
    bulletSprites = null;
    bulletSprites = new AnimatedSprite[10];
    bulletKinds = null;
    bulletKinds = new byte[10];
    for (int i = 0; i < 10; i++) {
      arrowSprites[i] = AnimatedSprite.createDefault(2, null, null);
      // -1 marks a free slot in arrowX. findUnitSlot and the update loops depend on it.
      arrowX[i] = -1;
      bulletSprites[i] = AnimatedSprite.createDefault(2, null, null);
      bulletKinds[i] = 0;
    }
    bulletCount = 0;
  }

  private static final void clearUnits() {
    // Arrays are dropped here. updateSprites and updateBattle return early because activeCount is
    // 0.
    activeCount = 0;
    arrowSprites = null;
    arrowX = null;
    bulletSprites = null;
    bulletKinds = null;
    bulletCount = 0;
  }

  private static final boolean deployUnit(int targetCell) {
    if (activeCount == 10) {
      return false;
    }
    // Refuses empty cells, cells already holding a unit (0x1), hit cells (0x20), cells with bit
    // 0x4 or 0x40, and items whose column 10 is zero.
    if (cellFlagsA[targetCell] == 0 || (cellFlags[targetCell] & 0x1) != 0 || (cellFlags[targetCell] & 0x20) != 0 ||
        (cellFlags[targetCell] & 0x4) != 0 || (cellFlags[targetCell] & 0x40) != 0 ||
        animationFrames[cellFlagsA[targetCell]][10] == 0) {
      return false;
    }
    for (int i = 0; i < 10; i++) {
      if (arrowX[i] == -1) {
        cellFlags[targetCell] = (byte)(cellFlags[targetCell] | 0x1);
        arrowX[i] = targetCell;
        switch (animationFrames[cellFlagsA[targetCell]][0]) {
          case 0:
            arrowSprites[i].setDirection(6);
            break;
          case 1:
            arrowSprites[i].setDirection(6);
            break;
          case 2:
            arrowSprites[i].setDirection(6);
            break;
          case 3:
            arrowSprites[i].setDirection(19);
            break;
        }
        arrowSprites[i].resume();
        // The first unit starts a one-tick countdown. The next updateBattle then runs the opening
        // caption and records unitStartMonth.
        if (activeCount == 0) {
          bulletCount = 1;
        }
        activeCount++;
        showHint("/s14");
        return true;
      }
    }
    return false;
  }

  private static final void updateUnits() {
    for (int i = 0; i < 10; i++) {
      if (arrowX[i] != -1) {
        switch (animationFrames[cellFlagsA[arrowX[i]]][0]) {
          case 0:
            arrowSprites[i].setDirection(6);
            break;
          case 1:
            arrowSprites[i].setDirection(6);
            break;
          case 2:
            arrowSprites[i].setDirection(6);
            break;
          case 3:
            arrowSprites[i].setDirection(19);
            break;
        }
        arrowSprites[i].resume();
        if (bulletKinds[i] > 0) {
          bulletSprites[i].setDirection(9);
          bulletSprites[i].resume();
        }
      }
    }
  }

  private static final void hitCell(int col, int row) {
    if (bonusCount <= 0) {
      return;
    }
    int foundAt = -1;
    for (int i = 0; i < cellFlagsA.length; i++) {
      if (cellCols[i] == col && cellRows[i] == row &&
          cellFlagsC[i] > 0) {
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
    // bonusCount to bonusBase.
    cellFlags[foundAt] = (byte)(cellFlags[foundAt] | 0x20);
    bonusCount--;
    bonusBase++;
    int slot = findUnitSlot(foundAt);
    // 20 is the number of updateBattle ticks before this unit is released.
    bulletKinds[slot] = 20;
    bulletSprites[slot].setDirection(9);
    bulletSprites[slot].resume();
  }

  private static final int updateSprites(long delta) {
    if (activeCount == 0) {
      return 0;
    }
    for (int i = 0; i < 10; i++) {
      if (arrowX[i] != -1) {
        if (arrowSprites[i].advanceTime(delta)) {
          short[] bounds = arrowSprites[i].getBounds();
          addClip(bounds[0], bounds[1] - 24, bounds[2],
              bounds[3]);
        }
        if (bulletKinds[i] > 0 && bulletSprites[i].advanceTime(delta)) {
          short[] bounds2 = bulletSprites[i].getBounds();
          addClip(bounds2[0], bounds2[1] - 24, bounds2[2],
              bounds2[3]);
        }
      }
    }
    return 0;
  }

  private static final void updateBattle() {
    int j;
    if (activeCount == 0) {
      return;
    }
    if (bulletCount > 0) {
      bulletCount--;
      if (bulletCount == 0) {
        if (arrowX[0] != -1 && bonusCount > 0) {
          setTarget(cellCols[arrowX[0]],
              cellRows[arrowX[0]]);
        }
        selectDefaultMode();
        clearAnchor();
        scheduleGEvent(2, 139, 0, 3);
        advanceFrame();
        unitStartMonth = totalMonths;
      }
    }
    // A slot with no bullet eats its cell by 3 per tick. When the cell reaches zero it spreads to
    // neighbours, frees the slot and removes the item.
    for (int i = 0; i < 10; i++) {
      j = arrowX[i];
      if (j != -1) {
        if (bulletKinds[i] == 0) {
          cellFlagsC[j] = (byte)(cellFlagsC[j] - 3);
          if (cellFlagsC[j] <= 0) {
            attackAround(j);
            releaseUnit(i);
            removeItem(cellCols[j], cellRows[j]);
            requestRecenter();
          }
          continue;
        }
        // A bullet counts down once per tick. When it runs out the slot is freed and the bonus
        // moves back out of bonusBase.
        bulletKinds[i] = (byte)(bulletKinds[i] - 1);
        if (bulletKinds[i] <= 0) {
          releaseUnit(i);
          requestRecenter();
          if (inMenu) {
            bonusCount++;
          }
          bonusBase--;
        }
      }
    }
  }

  private static void attackAround(int index) {
    byte c = cellCols[index];
    byte r = cellRows[index];
    // The pattern follows the item's footprint: type 0 hits the 4 neighbours, type 1 the ring
    // around a 1x2 block, type 3 the ring around a 2x2 block. Other types spread nothing.
    switch (animationFrames[cellFlagsA[index]][0]) {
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
    if (col < 0 || row < 0 || col > mapCols || row > mapCols) {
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
      cellColor = getCellType(col, row);
    }
    if (isValidTileId(cellColor)) {
      return;
    }
    if (getCellByte(c, r) == -1) {
      return;
    }
    for (int i = 0; i < cellCols.length; i++) {
      if (cellCols[i] == c && cellRows[i] == r &&
          cellRows[i] > 0) {
        deployUnit(i);
        return;
      }
    }
  }

  private static final void paintUnits(Graphics g) {
    int door;
    int is;
    for (int i = 0; i < 10; i++) {
      int b = arrowX[i];
      if (b != -1) {
        arrowSprites[i].draw(g, cellCols[b] * 24
            + mapOffsetX, cellRows[b] * 24
            + mapOffsetY + 24);
        if (bulletKinds[i] > 0) {
          door = animationFrames[cellFlagsA[b]][0];
          is = cellRows[b] * 24
             + mapOffsetY + 24;
          int ss = cellCols[b] * 24
             + mapOffsetX;
          // Moves the bullet to match the footprint: one cell down for type 1, and one cell down
          // and right for type 3.
          if (door == 1) {
            is += 24;
          }
          if (door == 3) {
            is += 24;
            ss += 24;
          }
          bulletSprites[i].draw(g, ss, is);
        }
      }
    }
  }

  private static final boolean tryArcherDeploy() {
    int total = findLastUsed();
    boolean found = false;
    int attempts = -1;
    while (!found && attempts < total) {
      int cell = randomInRange(0, total);
      found = activateCell(cell);
      attempts++;
    }
    return found;
  }

  private static final void releaseArcher(int index) {
    int targetCell = archerSlot[index];
    if (targetCell == -1) {
      return;
    }
    short[] bounds = archerSprites[index].getBounds();
    addClip(bounds[0], bounds[1] - 24, bounds[2],
        bounds[3]);
    archerSlot[index] = -1;
    archerCooldown[index] = 0;
    activeCount2--;
    // Clears only bit 0x4, the bit that keeps deployUnit off this cell.
    cellFlags[targetCell] = (byte)(cellFlags[targetCell] & 0xFFFFFFFB);
  }

  private static final void initArchers() {
    activeCount2 = 0;
    archerSprites = null;
    archerSprites = new AnimatedSprite[10];
    archerSlot = null;
    archerSlot = new int[10];
    archerCooldown = null;
    archerCooldown = new byte[10];
    for (int i = 0; i < 10; i++) {
      archerSprites[i] = AnimatedSprite.createDefault(2,null,null);
      archerSlot[i] = -1;
      archerCooldown[i] = 0;
    }
    archerHint = 0;
    // Ten slots, matching the array sizes above.
    archerLimit = 10;
  }

  private static final void clearArchers() {
    activeCount2 = 0;
    archerSprites = null;
    archerSlot = null;
    archerCooldown = null;
    archerHint = 0;
    archerLimit = 10;
  }

}
