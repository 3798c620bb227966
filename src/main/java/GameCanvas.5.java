import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[][] tileGrid;
    private static int[] eventQueue = new int[1];
    public static int eventCount;
    private static int[] keyBufferB = new int[1];
    private static boolean busy3 = false;
    private static boolean paused = false;
    private static byte[][][] levelData2;
    private static short bufferWidth;
    private static short cursorX3;
    private static short cursorY3;
    private static long lastTick;
    private static short bossHealth;
    public static int hintCount2 = 0;
    public static int scrollY = 0;
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static char bulletChar;
    private static short[] cursorRowB;
    private static int gameState;
    private static boolean paused2 = false;
    private static byte[] cellFlagsA;
    private static byte[] cellFlags;
    private static byte[] cellRows;
    private static byte[] cellCols;
    private static byte[][] animationFrames;
    private static byte[] actionIds;
    private static byte[] itemCounts;
    private static int activeItems;
    private static int animTicks;
    private static Image backgroundImage;
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image arrowRight;
    private static Image arrowLeft;
    private static Image buttonImage;
    private static Image cancelIcon2;
    private static int cursorCol;
    private static int cursorRow;
    private static int colIndex;
    private static int footprintH;
    private static int cellValue;
    private static long animTime;
    private static byte gameState2;
    private static boolean musicOn;
    private static boolean alive;
    private static int levelIndex;
    private static boolean canUp;
    private static boolean active;
    private static boolean busy;
    private static boolean canLeft;
    private static int bonusPoints;
    private static int menuRows;
    private static byte[] menuData;
    private static int comboCount2;
    private static int dialogY;
    private static int dialogWidth;
    private static int bonusLevel;
    private static boolean animLooping;
    public static byte[] audioDataG;
    private static boolean firstRun = true;
    private static boolean allowsLight;
    private static boolean buttonCPressed;
    private static boolean buttonDPressed;
    private static int distanceScore;
    private static int armyStrength;
    private static int ammo;
    private static int bestCombo;
    private static int alphaLevel;
    private static int armyEast;
    private static int goldIncome;
    private static int capacity;
    private static int animSpeed;
    private static boolean inMenu;
    private static int bonusCount;
    private static int bonusBase;
    private static int baseCount;
    private static boolean effectActive;
    private static boolean effectLoop;
    private static boolean isIntro;

 /**
  * Re-picks the piece of each neighbour holding a valid id, then this cell's own piece, from its
  * variant (mode 0, 1 or 2) and which neighbours are present. For mode-0 straight pieces, the cell
  * two steps away decides between 10 and 13, or between 11 and 14.
  */
 private static final void updateNeighbors(int col, int row, int mode) {
        animTicks++;
  short tileUp = getCellType(col, row - 1);
  short tileDown = getCellType(col, row + 1);
  short tileLeft = getCellType(col - 1, row);
  short tileRight = getCellType(col + 1, row);
  int upValid = 0;
  int leftValid = 0;
  int downValid = 0;
  int rightValid = 0;
  if (isValidTileId(tileUp)) {
   upValid = 1;
   int upMode = classifyTile(tileUp);
   // Above the cell, type 15 takes the vertical pieces. Below it, type 13 does the same.
   if (tileTypeOf(tileUp) == 15) {
    if (upMode == 2) {
     placeCell(61, col, row - 1);
    } else if (upMode == 1) {
     placeCell(60, col, row - 1);
    } else {
     short curType = getCellType(col, row);
     if (mode > 0 || curType == 5 || curType == 32 || classifyTile(getCellType(col, row - 2)) > 0) {
      placeCell(13, col, row - 1);
     } else {
      placeCell(10, col, row - 1);
     }
    }
   } else if (tileTypeOf(tileUp) == 8) {
    if (upMode == 2) {
     placeCell(49, col, row - 1);
    } else if (upMode == 1) {
     placeCell(48, col, row - 1);
    } else {
     placeCell(9, col, row - 1);
    }
   } else if (tileTypeOf(tileUp) != 10 && tileTypeOf(tileUp) != 13) {
    if (upMode == 0) {
     placeCell(5, col, row - 1);
    } else if (upMode == 1) {
     placeCell(58, col, row - 1);
    } else {
     placeCell(59, col, row - 1);
    }
   } else if (tileUp == 34 && mode == 0 && classifyTile(getCellType(col, row - 2)) == 0) {
    placeCell(10, col, row - 1);
   } else if (tileTypeOf(tileUp) == 10 && upMode == 0
     && (mode == 0 && classifyTile(getCellType(col, row - 2)) > 0 || mode > 0 && classifyTile(getCellType(col, row - 2)) == 0)) {
    placeCell(13, col, row - 1);
   }
  }

  if (isValidTileId(tileDown)) {
   downValid = 1;
   int downMode = classifyTile(tileDown);
   if (tileTypeOf(tileDown) == 13) {
    if (downMode == 2) {
     placeCell(61, col, row + 1);
    } else if (downMode == 1) {
     placeCell(60, col, row + 1);
    } else {
     short curType = getCellType(col, row);
     if (mode > 0 || curType == 5 || curType == 32 || classifyTile(getCellType(col, row + 2)) > 0) {
      placeCell(13, col, row + 1);
     } else {
      placeCell(10, col, row + 1);
     }
    }
   } else if (tileTypeOf(tileDown) == 8) {
    if (downMode == 2) {
     placeCell(53, col, row + 1);
    } else if (downMode == 1) {
     placeCell(52, col, row + 1);
    } else {
     placeCell(8, col, row + 1);
    }
   } else if (tileTypeOf(tileDown) != 10 && tileTypeOf(tileDown) != 15) {
    if (downMode == 0) {
     placeCell(5, col, row + 1);
    } else if (downMode == 1) {
     placeCell(58, col, row + 1);
    } else {
     placeCell(59, col, row + 1);
    }
   } else if (tileDown == 34 && mode == 0 && classifyTile(getCellType(col, row + 2)) == 0) {
    placeCell(10, col, row + 1);
   } else if (tileTypeOf(tileDown) == 10 && downMode == 0
     && (mode == 0 && classifyTile(getCellType(col, row + 2)) > 0 || mode > 0 && classifyTile(getCellType(col, row + 2)) == 0)) {
    placeCell(13, col, row + 1);
   }
  }

  if (isValidTileId(tileLeft)) {
   leftValid = 1;
   int leftMode = classifyTile(tileLeft);
   if (tileTypeOf(tileLeft) != 15 && tileTypeOf(tileLeft) != 13 && tileTypeOf(tileLeft) != 10) {
    if (tileTypeOf(tileLeft) == 12) {
     if (leftMode == 2) {
      placeCell(63, col - 1, row);
     } else if (leftMode == 1) {
      placeCell(62, col - 1, row);
     } else {
      short curType = getCellType(col, row);
      if (mode > 0 || curType == 4 || curType == 33 || classifyTile(getCellType(col - 2, row)) > 0) {
       placeCell(14, col - 1, row);
      } else {
       placeCell(11, col - 1, row);
      }
     }
    } else if (tileTypeOf(tileLeft) == 8) {
     if (leftMode == 2) {
      placeCell(51, col - 1, row);
     } else if (leftMode == 1) {
      placeCell(50, col - 1, row);
     } else {
      placeCell(6, col - 1, row);
     }
    } else if (tileLeft == 35 && mode == 0 && classifyTile(getCellType(col - 2, row)) == 0) {
     placeCell(11, col - 1, row);
    } else if (tileTypeOf(tileLeft) == 11 && leftMode == 0
      && (mode == 0 && classifyTile(getCellType(col - 2, row)) > 0 || mode > 0 && classifyTile(getCellType(col - 2, row)) == 0)) {
     placeCell(14, col - 1, row);
    }
   } else if (leftMode == 0) {
    placeCell(5, col - 1, row);
   } else if (leftMode == 1) {
    placeCell(58, col - 1, row);
   } else {
    placeCell(59, col - 1, row);
   }
  }

  if (isValidTileId(tileRight)) {
   rightValid = 1;
   int rightMode = classifyTile(tileRight);
   if (tileTypeOf(tileRight) != 15 && tileTypeOf(tileRight) != 13 && tileTypeOf(tileRight) != 10) {
    if (tileRight == 14) {
     if (rightMode == 2) {
      placeCell(63, col + 1, row);
     } else if (rightMode == 1) {
      placeCell(62, col + 1, row);
     } else {
      short curType = getCellType(col, row);
      if (mode > 0 || curType == 4 || curType == 33 || classifyTile(getCellType(col + 2, row)) > 0) {
       placeCell(14, col + 1, row);
      } else {
       placeCell(11, col + 1, row);
      }
     }
    } else if (tileRight == 8) {
     if (rightMode == 2) {
      placeCell(55, col + 1, row);
     } else if (rightMode == 1) {
      placeCell(54, col + 1, row);
     } else {
      placeCell(7, col + 1, row);
     }
    } else if (tileRight == 35 && mode == 0 && classifyTile(getCellType(col + 2, row)) == 0) {
     placeCell(11, col + 1, row);
    } else if (tileTypeOf(tileRight) == 11 && rightMode == 0
      && (mode == 0 && classifyTile(getCellType(col + 2, row)) > 0 || mode > 0 && classifyTile(getCellType(col + 2, row)) == 0)) {
     placeCell(14, col + 1, row);
    }
   } else if (rightMode == 0) {
    placeCell(5, col + 1, row);
   } else if (rightMode == 1) {
    placeCell(58, col + 1, row);
   } else {
    placeCell(59, col + 1, row);
   }
  }

  // Pick this cell's own piece from which neighbours are connected
  if (upValid == 0 && downValid == 0 && leftValid != 0 && rightValid != 0) {
   // In every branch, mode 1 takes the lower id of a pair and mode 2 the higher one, as with 62
   // and 63 here.
   if (mode == 2) {
    placeCell(63, col, row);
   } else if (mode == 1) {
    placeCell(62, col, row);
   } else if (classifyTile(tileRight) <= 0 && classifyTile(tileLeft) <= 0) {
    placeCell(11, col, row);
   } else {
    placeCell(14, col, row);
   }
   return;
  }
  if (upValid != 0 && downValid == 0 && leftValid == 0 && rightValid == 0) {
   if (mode == 2) {
    placeCell(53, col, row);
   } else if (mode == 1) {
    placeCell(52, col, row);
   } else {
    placeCell(8, col, row);
   }
   return;
  }
  if (upValid == 0 && downValid != 0 && leftValid == 0 && rightValid == 0) {
   if (mode == 2) {
    placeCell(49, col, row);
   } else if (mode == 1) {
    placeCell(48, col, row);
   } else {
    placeCell(9, col, row);
   }
   return;
  }
  if (upValid == 0 && downValid == 0 && leftValid == 0 && rightValid != 0) {
   if (mode == 2) {
    placeCell(51, col, row);
   } else if (mode == 1) {
    placeCell(50, col, row);
   } else {
    placeCell(6, col, row);
   }
   return;
  }
  if (upValid == 0 && downValid == 0 && leftValid != 0 && rightValid == 0) {
   if (mode == 2) {
    placeCell(55, col, row);
   } else if (mode == 1) {
    placeCell(54, col, row);
   } else {
    placeCell(7, col, row);
   }
   return;
  }
  if (upValid != 0 && downValid != 0 && leftValid == 0 && rightValid == 0) {
   if (mode == 2) {
    placeCell(61, col, row);
   } else if (mode == 1) {
    placeCell(60, col, row);
   } else if (classifyTile(tileUp) <= 0 && classifyTile(tileDown) <= 0) {
    placeCell(10, col, row);
   } else {
    placeCell(13, col, row);
   }
   return;
  }
  // A cell with no valid neighbour gets 12, 56 or 57, depending on mode.
  if (upValid == 0 && downValid == 0 && leftValid == 0 && rightValid == 0) {
   if (mode == 0) {
    placeCell(12, col, row);
   } else if (mode == 1) {
    placeCell(56, col, row);
   } else {
    placeCell(57, col, row);
   }
   return;
  }
  // Every remaining combination of neighbours falls through to 5, 58 or 59, depending on mode.
  if (mode == 0) {
   placeCell(5, col, row);
  } else if (mode == 1) {
   placeCell(58, col, row);
  } else {
   placeCell(59, col, row);
  }
 }

 /**
  * Marks the centre with kind 0 first, then runs updateNeighbors on each neighbour holding a valid
  * id, using that neighbour's own variant as its mode. Each of those calls adds one to animTicks,
  * so the net change is the number of valid neighbours minus one.
  */
 private static final void propagateAround(int col, int row) {
        markCell(col, row, 0);
        animTicks--;
  // Update all 4 neighbors
  short tileUp = getCellType(col, row - 1);
  if (isValidTileId(tileUp)) {
   updateNeighbors(col, row - 1, classifyTile(tileUp));
  }
  short tileDown = getCellType(col, row + 1);
  if (isValidTileId(getCellType(col, row + 1))) {
   updateNeighbors(col, row + 1, classifyTile(tileDown));
  }
  short tileLeft = getCellType(col - 1, row);
  if (isValidTileId(tileLeft)) {
   updateNeighbors(col - 1, row, classifyTile(tileLeft));
  }
  short tileRight = getCellType(col + 1, row);
  if (isValidTileId(tileRight)) {
   updateNeighbors(col + 1, row, classifyTile(tileRight));
  }
 }

 /**
  * Kind is 1 when entry 12 of the block's frame data is 18, and 2 otherwise. Shape 1 marks this
  * cell and the one below it. Shape 3 marks the 2x2 block extending right and down. Any other
  * shape marks only (col, row).
  */
 private static final void placeBlock(byte blockType, int col, int row) {
        byte shape = animationFrames[blockType][0];
  int kind;
  if (animationFrames[blockType][12] == 18) {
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
   checkEventTrigger(4, col, row);
  } else if (cur == 33) {
   checkEventTrigger(3, col, row);
  } else {
   checkEventTrigger(kind, col, row);
  }
 }

 /**
  * Categories 1 and 5 only rebuild the connections around the cell. Any other category clears
  * every matching entry, then reverses the block's stats.
  */
 private static final void removeItem(int col, int row) {
  int category = getCellCategory(col, row);
  if (category == 1) {
   propagateAround(col, row);
  } else if (category == 5) {
   propagateAround(col, row);
  } else {
   int count = 0;
   for (int i = 0; i < cellRows.length; i++) {
    if (cellRows[i] == col && cellCols[i] == row) {
     deactivateHint(i);
     cellFlagsA[i] = 0;
     int released = 1;
     activeItems--;
     byte flags = cellFlags[i];
     // The first matching entry with bit 2 set ends the removal here. The block stats below are
     // left unchanged in that case.
     if ((flags & 2) == 2) {
      reduceFatigue(flags);
      cellFlags[i] &= ~2;
      placeBlock(actionIds[49], col, row);
      updateViewport();
      return;
     }
    }
   }
   byte blockType = getCellByte(col, row);
   // A value of -1 means the cell holds no block, so nothing is reversed.
   if (blockType != -1) {
    applyBalance(blockType, false);
    applyArmy(blockType, false);
    itemCounts[blockType]--;
    short spriteIndex = getCellSpriteIndex(col, row);
    // Entry 8 of the frame data is the amount to take back. Categories 1 and 2 multiply it by 20,
    // so an amount of 3 takes 60 off. Only armyStrength, bestCombo and ammo are clamped at zero.
    switch (animationFrames[blockType][7]) {
     case 1:
      capacity -= 1000;
      alphaLevel -= animationFrames[blockType][8] * 20;
      break;
     case 2:
      armyEast -= animationFrames[blockType][8] * 20;
      break;
     case 4:
      bonusLevel -= animationFrames[blockType][8];
      break;
     case 5: {
      animSpeed -= 250;
      // The sprite index picks which counter drops and which of menuData entries 24, 23 or 22
      // supplies the amount.
      if (spriteIndex == 24) {
       comboCount2--;
       goldIncome -= animationFrames[menuData[24]][8] * 20;
      } else if (spriteIndex == 23) {
       dialogY--;
       goldIncome -= animationFrames[menuData[23]][8] * 20;
      } else {
       dialogWidth--;
       goldIncome -= animationFrames[menuData[22]][8] * 20;
      }
      break;
     }
     case 6:
      armyStrength -= animationFrames[blockType][8];
      if (armyStrength < 0) armyStrength = 0;
      break;
     case 7:
      bestCombo -= animationFrames[blockType][8];
      if (bestCombo < 0) bestCombo = 0;
      break;
     case 8: {
      animLooping = false;
      bonusCount = 0;
      bonusBase = 0;
      break;
     }
     case 9: {
      ammo -= animationFrames[blockType][8];
      if (ammo < 0) ammo = 0;
      break;
     }
     case 10: {
      baseCount -= animationFrames[blockType][8];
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
  * Bits 8 and 16 together take 30, bit 8 alone takes 20, and bit 16 alone takes 15; with neither
  * bit set nothing is taken. The score never goes below zero, so a score of 10 with both bits set
  * ends at 0.
  */
 private static final void reduceFatigue(int flags) {
  if ((flags & 8) == 8) {
   if ((flags & 16) == 16) {
    distanceScore -= 30;
   } else {
    distanceScore -= 20;
   }
  } else if ((flags & 16) == 16) {
   distanceScore -= 15;
  }
  if (distanceScore < 0) distanceScore = 0;
 }

 private static final int glyphIndex(int code) {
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
   buttonImage = loadImage((short) 25092, (byte) -1, null);
   cancelIcon2 = loadImage((short) 25099, (byte) -1, null);
   arrowUpImage = loadImage((short) 25103, (byte) -1, null);
   arrowDownImage = loadImage((short) 25106, (byte) -1, null);
   arrowLeft = loadImage((short) 25105, (byte) -1, null);
   arrowRight = loadImage((short) 25098, (byte) -1, null);
  } catch (Exception ex) {
  }
 }

 /**
  * Handles the first eventCount queued events; eventCount is not reset here. Events 0–3 move the
  * cursor up, down, left and right. Events 4 and 5 act according to gameState2.
  */
 private static final void processEvents(long elapsed) {
  boolean moved = false;
  for (int i = 0; i < eventCount; i++) {
   switch (eventQueue[i]) {
    case 0: {
     if (gameState2 == 0) {
      // On the menuRows row, up always moves one row and down jumps by footprintH; the cellValue
      // bits are not used there.
      if (cursorRow == menuRows) {
       cursorRow--;
      } else {
       // In state 0 a step moves one or two rows. Bit 3 of -cellValue adds the extra step for up,
       // bit 2 for down, bit 1 for left and bit 0 for right. With cellValue -8, -cellValue is 8,
       // so up moves two rows and every other direction moves one.
       cursorRow -= ((-cellValue >> 3) & 1) + 1;
      }
     } else if (gameState2 == 3) {
      // In state 3 each direction moves only while its flag is set: canUp for up, active for down,
      // canLeft for left and busy for right.
      if (canUp) cursorRow--;
     } else {
      cursorRow--;
     }
     moved = true;
     break;
    }
    case 1: {
     if (gameState2 == 0) {
      if (cursorRow == menuRows) {
       cursorRow += footprintH;
      } else {
       cursorRow += ((-cellValue >> 2) & 1) + 1;
      }
     } else if (gameState2 == 3) {
      if (active) cursorRow++;
     } else {
      cursorRow++;
     }
     moved = true;
     break;
    }
    case 2: {
     if (gameState2 == 0) {
      // On the bonusPoints column the same rule applies sideways: left moves one column and right
      // jumps by colIndex.
      if (cursorCol == bonusPoints) {
       cursorCol--;
      } else {
       cursorCol -= ((-cellValue >> 1) & 1) + 1;
      }
     } else if (gameState2 == 3) {
      if (canLeft) cursorCol--;
     } else {
      cursorCol--;
     }
     moved = true;
     break;
    }
    case 3: {
     if (gameState2 == 0) {
      if (cursorCol == bonusPoints) {
       cursorCol += colIndex;
      } else {
       cursorCol += (-cellValue & 1) + 1;
      }
     } else if (gameState2 == 3) {
      if (busy) cursorCol++;
     } else {
      cursorCol++;
     }
     moved = true;
     break;
    }
    case 4: {
     if (gameState2 == 1) {
      if (musicOn) {
       showHint("/s05");
       spawnUnit(levelIndex, cursorCol, cursorRow);
       requestRecenter();
       if (!alive) {
        selectDefaultMode();
       } else if (activeItems >= 512) {
        selectDefaultMode();
       }
       moved = true;
      }
      break;
     }
     if (gameState2 == 2) {
      if (musicOn) {
       beginAnchorMode();
       moved = true;
      }
      break;
     }
     // This branch leaves moved false, so animTime keeps accumulating.
     if (gameState2 == 3) {
      drawSelection(false, null);
      requestRecenter();
      clearAnchor();
      beginConnectMode();
      break;
     }
     {
      // This block is reached only in states other than 1, 2 and 3. While firstRun is set, the
      // action menu is not updated.
      showHint("/s02");
      if (!firstRun) {
       updateActionMenu();
      }
      break;
     }
    }
    case 5: {
     showHint("/s03");
     if (gameState2 == 0) {
      // In state 0 this event only sets gameState to 10, without changing mode.
      gameState = 10;
      break;
     }
     if (gameState2 == 3) {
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

}
