import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas for the city board, the build and inspect panel, and the per-turn economy; nearly all
 * state is static and shared across calls.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int[][] tileGrid;
    private static int[] eventQueue = new int[1];
    public static int eventCount;
    private static int bufferLength;
    private static int bufferOffset;
    static private boolean busy3 = false;
    static private int cursorIndex = 0;
    private static int cursorOffset = 0;
    private static int cursorLimit;
    public static boolean allowSkip = false;
    private static byte[][][] mapLayers;
    private static int layerCount;
    // Trailing IEND chunk of a PNG file
    static public byte[] endMarker = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static byte modeFlag = 0;
    static private short slotX;
    static private short slotY;
    private static long lastTick;
    private static short[][] tileData;
    public static int boardOriginX;
    public static int boardOriginY;
    private static short[][][] frameData;
    private static short selectedFrame;
    private static short[] frameIndices;
    public static GameCanvas instance;
    static private Display display;
    private static int languageId;
    static private boolean active3 = true;
    static private boolean paused2 = false;
    private static Random random;
    private static boolean panelOpen;
    private static boolean suspended = false;
    static private boolean firstRun2 = true;
    private static byte[] cellItems;
    private static byte[] cellFlags;
    private static byte[] cellCols;
    private static byte[] cellRows;
    private static byte[][] itemDefs;
    private static byte[] tileToItem;
    private static byte[] itemCounts;
    private static int builtCount;
    private static Image arrowUp;
    private static Image arrowDown;
    private static Image arrowRight;
    private static Image arrowLeft;
    private static Image lockImage;
    private static long animTime;
    private static boolean panelDirty;
    private static boolean canBuild;
    private static int subMenuType;
    private static int selectedTileId;
    private static int happinessBonus;
    private static boolean upgradeAvailable;
    private static int category;
    private static int itemIndex;
    private static boolean inspectMode;
    static private Image[] categoryImages;
    private static Image[] itemImages;
    private static boolean animLooping;
    private static boolean animReverse;
    private static boolean animLocked;
    private static Image hudIconA;
    private static Image hudIconB;
    private static Image dotImage;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int bonusA;
    private static int bonusB2;
    private static int hudPosF;
    private static int hudPosH;
    private static long hudPosL;
    private static Image costImage;
    private static boolean goodsOverflow;
    private static boolean goodsShortage;
    private static boolean foodShortage;
    private static boolean foodOverflow;
    private static int gold;
    private static int population;
    private static int happiness;
    private static int upkeep;
    private static int pollution;
    private static int foodProduction;
    private static int leisureCapacity;
    private static int goodsProduction;
    private static int foodCapacity;
    private static int foodStock;
    private static int goodsCapacity;
    private static int goodsStock;
    private static int growthRate;
    private static int level;
    private static boolean menuVisible;
    private static int upgradeLimit;
    private static int upgradeCount;
    private static int upgradeExtra;
    private static int[] bonusValues = {0, 0, 0, 0, 0};
    private static Image backImage;
    private static Image bgImageB;
    private static Image currentImage;
    private static int hintId;

    private static boolean isPassable(int targetX, int targetY) {
        int side = getCellCategory(targetX, targetY);
        if (side == 2 || side == 0 || side == 1) {
            return true;
        }
        return false;
    }

    private static final boolean isValidTileId(int tileId) {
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
        setTile(tileId, col, row);
        // Cells are 24 px with a 24 px top offset; the 48x48 area covers the cell and its right
        // and lower neighbours, e.g. col 2, row 3 at origin 0 repaints from (48, 96).
        repaintArea(col * 24 + boardOriginX, row * 24 + 24 + boardOriginY, 48, 48);
        refreshBoard();
    }

    /**
     * One economy turn. Goods are produced before selling, so this turn's output can be sold at
     * once; upkeep is taken before income, and gold is not floored at zero here.
     */
    private static final void updateEconomy() {
        goodsStock += goodsProduction;
        gold -= upkeep;
        if (population * 1 > goodsStock) {
            goodsShortage = true;
        } else {
            goodsShortage = false;
        }
        // Each resident sells one good if stock allows; income is 10/16 per good, integer
        // division, e.g. 32 sold gives 20 gold, capped at 99999.
        int sold = Math.min(population * 1, goodsStock);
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
        if (foodStock >= population * 1 && foodStock != 0) {
            foodShortage = false;
        } else {
            foodShortage = true;
        }
        foodStock -= population * 1;
        if (foodStock < 0) {
            foodStock = 0;
        }
        if (foodStock > foodCapacity) {
            foodOverflow = true;
            foodStock = foodCapacity;
        } else {
            foodOverflow = false;
        }
        // Happiness starts at happyStartValue and loses 6 per pollution point from happyTier up,
        // floored at 0; e.g. start 40, tier 10, pollution 13 gives 22.
        if (pollution < happyTier) {
            happiness = happyStartValue;
        } else {
            happiness = happyStartValue - (pollution - happyTier) * 6;
            if (happiness < 0) {
                happiness = 0;
            }
        }
        if (!foodShortage) {
            happiness += 20;
        }
        if (leisureCapacity >= 1 * population && leisureCapacity > 0) {
            happiness += 20;
        }
        // happinessBonus is added after the cap-free bonuses, and only the upper bound of 100 is
        // enforced afterwards.
        happiness += happinessBonus;
        if (happiness > 100) {
            happiness = 100;
        }
        // Growth bands scale with growthRate + 1; below 39, houses are vacated instead. The result
        // of changeOccupancy is ignored, so a band that cannot be fully served just stops early.
        if (happiness >= 80) {
            upgradeHouses(3 * (growthRate + 1));
            changeOccupancy(2 * (growthRate + 1), false);
        } else if (happiness >= 60) {
            upgradeHouses(1 * (growthRate + 1));
            changeOccupancy(1 * (growthRate + 1), false);
        } else if (happiness >= 50) {
            upgradeHouses(0 * (growthRate + 1));
            changeOccupancy(1 * (growthRate + 1), false);
        } else if (happiness >= 39) {
            changeOccupancy(1 * (growthRate + 1), false);
        } else {
            changeOccupancy(-1 * (growthRate + 1), false);
        }
        // The three values below use the same start, tier and 6-per-point falloff as happiness,
        // each floored at 0.
        if (pollution < goldTier) {
            bonusC = goldStartValue;
        } else {
            bonusC = goldStartValue - (pollution - goldTier) * 6;
            if (bonusC < 0) {
                bonusC = 0;
            }
        }
        if (pollution < hungerTier) {
            armyNorthCap = hungerStartValue;
        } else {
            armyNorthCap = hungerStartValue - (pollution - hungerTier) * 6;
            if (armyNorthCap < 0) {
                armyNorthCap = 0;
            }
        }
        if (pollution < foodTier) {
            bonusB = foodStartValue;
        } else {
            bonusB = foodStartValue - (pollution - foodTier) * 6;
            if (bonusB < 0) {
                bonusB = 0;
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
                byte item = cellItems[cell];
                if (item > 0) {
                    int tier = tileLevel(itemDefs[item][12]);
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
                            population += 10;
                            cellItems[cell] = tileToItem[53];
                        } else {
                            population += 5;
                            cellItems[cell] = tileToItem[51];
                        }
                        if (++cell >= 512) {
                            int wrapped = 0;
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
                    if (tileLevel(itemDefs[cellItems[cell]][12]) == -1 || (cellFlags[cell] & 2) == 2) {
                        cell++;
                        continue;
                    }
                    if (!dryRun) {
                        cellFlags[cell] |= 2;
                        cellFlags[cell] &= ~0x10;
                        cellFlags[cell] |= 8;
                        cellItems[cell] = tileToItem[49];
                        // Occupying adds 15 residents and resets the tile to a level 1 house.
                        population += 15;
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
                        releaseOccupant(flags);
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
        initLayout2();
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
        // Runs after itemDefs is read by selectNextItem, so it must come after the images and
        // layout are ready.
        resetCategory();
    }

    private static final void resetCategory() {
        category = 1;
        itemIndex = 0;
        selectNextItem(1);
    }

    private static final void initLayout2() {
        int panelX = 36;
        int panelY = 91;
        // Text box of the description area: 114x44 at panel origin (36, 91), e.g. x = 86, y = 196.
        textX = panelX + 50;
        textY = panelY + 108 - 3;
        textWidth = 114;
        textHeight = 44;
    }

    // Moves to the next buildable item of the current category in the given direction
    private static final void selectNextItem(int step) {
        // A step of 0 skips the search and just re-evaluates the current item, which openPanel
        // relies on.
        int next = itemIndex + step;
        while (next != itemIndex) {
            boolean advance;
            // After wrapping, advance is false so the wrapped index is tested before moving on.
            if (next >= itemDefs.length) {
                next = 0;
                advance = false;
            } else if (next < 0) {
                next = itemDefs.length - 1;
                advance = false;
            } else {
                advance = true;
            }
            // Entries whose field 11 is 99 are never offered. If nothing else matches, itemIndex
            // stays where it was, even if it belongs to another category.
            if (itemDefs[next][3] == category && itemDefs[next][11] != 99) {
                itemIndex = next;
                break;
            }
            if (advance) {
                next += step;
            }
        }
        canBuild = true;
        byte limit = itemDefs[itemIndex][9];
        // State 80 means the level requirement in field 11 is not met, unless allowSkip is set.
        if (level < itemDefs[itemIndex][11] && !allowSkip) {
            bonusA = 80;
            canBuild = false;
            hintId = -1;
        } else if (itemCounts[itemIndex] >= limit && limit != -1 || builtCount >= 512) {
            bonusA = 81;
            canBuild = false;
            hintId = -1;
        } else {
            // Otherwise the text id is derived from field 6, e.g. field 6 = 4 gives text 9.
            bonusA = 1 + itemDefs[itemIndex][6] * 2;
            hintId = 99;
        }
        setState(bonusA);
    }

    private static final void showCellInfo() {
        if (selectedTileId < 0) {}
        byte item = tileToItem[selectedTileId];
        // Category -1 is shown as category 0.
        category = itemDefs[item][3];
        if (category == -1) {
            category = 0;
        }
        itemIndex = item;
        if (inspectMode) {
            if (itemDefs[itemIndex][12] == 17) {
                // Upgrades used so far include upgradeCount, upgradeExtra and every entry of
                // bonusValues; another is offered only while the sum is below upgradeLimit.
                int total = upgradeCount + upgradeExtra;
                for (int i = 0; i < bonusValues.length; i++) {
                    total += bonusValues[i];
                }
                if (total < upgradeLimit) {
                    upgradeAvailable = true;
                    hintId = 120;
                    bonusA = 82;
                } else {
                    upgradeAvailable = false;
                    hintId = -1;
                    bonusA = 83;
                }
            } else {
                bonusA = 1 + itemDefs[itemIndex][6] * 2;
                upgradeAvailable = false;
            }
        } else {
            bonusA = 1 + itemDefs[itemIndex][6] * 2;
            hintId = -1;
        }
        setState(bonusA);
    }

    private static final void openPanel(boolean inspect) {
        inspectMode = inspect;
        hintId = -1;
        initLayout2();
        if (inspectMode) {
            showCellInfo();
        } else {
            selectNextItem(0);
        }
        currentImage = backImage;
        panelOpen = true;
    }

    private static final void handlePanelInput(long elapsed) {
        // Every queued event is handled in one call; animTime advances once afterwards, whatever
        // the event count.
        for (int i = 0; i < eventCount; i++) {
            if (inspectMode) {
                switch (eventQueue[i]) {
                    case 4:
                        playSound("/s02");
                        if (upgradeAvailable) {
                            gold -= 500;
                            upgradeCount++;
                            showCellInfo();
                        }
                        break;
                    case 5:
                        playSound("/s03");
                        panelOpen = false;
                        closePanel();
                        currentImage = bgImageB;
                        showCellInfo();
                        // Resets the build panel to category 1 so the next build opening does not
                        // inherit the inspected item.
                        resetCategory();
                        repaintNow();
                        refreshBoard();
                        refreshHud();
                        repaintArea(0, 0, 240, 320);
                        repaintNow();
                        break;
                    default:
                        break;
                }
            } else {
                switch (eventQueue[i]) {
                    case 0:
                        // Categories cycle through 0 to 5 in both directions; itemIndex is reset
                        // to 0 so the search starts from the first definition.
                        category++;
                        if (category >= 6) {
                            category = 0;
                        }
                        itemIndex = 0;
                        selectNextItem(1);
                        playSound("/s04");
                        break;
                    case 1:
                        category--;
                        if (category < 0) {
                            category = 5;
                        }
                        itemIndex = 0;
                        selectNextItem(1);
                        playSound("/s04");
                        break;
                    case 2:
                        playSound("/s04");
                        selectNextItem(-1);
                        break;
                    case 3:
                        playSound("/s04");
                        selectNextItem(1);
                        break;
                    case 4:
                        if (canBuild) {
                            playSound("/s02");
                            panelOpen = false;
                            animLocked = false;
                            currentImage = bgImageB;
                            hintId = -1;
                            byte kind = itemDefs[itemIndex][12];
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
                                // Kind 18 sets animLocked before placement begins; all other kinds
                                // leave it false.
                                if (kind == 18) {
                                    animLocked = true;
                                }
                                beginPlacement(itemIndex);
                            }
                        }
                        refreshBoard();
                        refreshHud();
                        repaintArea(0, 0, 240, 320);
                        repaintNow();
                        break;
                    case 5:
                        playSound("/s03");
                        panelOpen = false;
                        closePanel();
                        currentImage = bgImageB;
                        hintId = -1;
                        refreshBoard();
                        refreshHud();
                        repaintArea(0, 0, 240, 320);
                        repaintNow();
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
     * it is drawn instead of the icon. Anchor 20 is TOP | LEFT.
     */
    private static final void drawItemIcon(Graphics g, int x, int y) {
        int iconX = 110 + x;
        int iconY = 4 + categoryImages[category].getHeight() / 2 + 11 + y;
        if (bonusA != 80 && bonusA != 81) {
            byte icon = itemDefs[itemIndex][14];
            if (icon != -1) {
                g.drawImage(itemImages[icon], iconX, iconY, 20);
            }
        } else {
            g.setColor(16769408);
            g.fillRect(110 + x, 4 + categoryImages[category].getHeight() / 2 + 11 + y, 48, 48);
        }
        if (bonusA == 80 || bonusA == 81) {
            g.drawImage(lockImage, iconX + 24 - lockImage.getWidth() / 2, iconY + 24 - lockImage.getWidth() / 2, 20);
        }
    }

    private static final void drawBuildPanel(Graphics g) {
        int panelX = 36;
        int panelY = 81;
        // The darker lower band starts above the cost image, 8 px plus its height from the bottom.
        drawSplitBackground(g, panelX, panelY, 168, 157, 9480353, 157 - costImage.getHeight() - 6 - 2, 6186617);
        drawLabelPanel(g, panelX + categoryImages[category].getWidth() + 3, panelY + 10, 133, itemHeight, 74 + category, 1);
        drawLabelPanel(g, panelX + categoryImages[category].getWidth() + 3, panelY + 10 + itemHeight + 1, 77, itemHeight, 0 + itemDefs[itemIndex][6] * 2, 1);
        drawFramedImage(g, categoryImages[category], panelX + 3, panelY + 10, 6186617, 16777215);
        drawBeveledBox(g, panelX + 3, panelY + 48, 81, 72);
        // Costs are hidden only for the level lock (80), not for the count lock (81). Field 4 is
        // shown times 10, field 5 as is.
        if (bonusA != 80) {
            drawNumber(g, itemDefs[itemIndex][4] * 10, panelX + 81 - 10, panelY + 48, 24);
        }
        g.setClip(0, 0, 240, 320);
        drawBeveledBox(g, panelX + 3, panelY + 48 + itemHeight + 3, 81, 73);
        if (bonusA != 80) {
            drawNumber(g, itemDefs[itemIndex][5], panelX + 81 - 10, panelY + 48 + itemHeight + 3, 24);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(costImage, panelX + 3, panelY + 157 - costImage.getHeight() - 3 - 2, 20);
        g.setColor(16774591);
        g.fillRect(panelX + 50, panelY + 108, 114, 44);
        drawStatusBar(g);
        drawHighlight(g, panelX + 106, panelY + categoryImages[category].getHeight() / 2 + 11, 56, 56);
        drawItemIcon(g, panelX, panelY);
        drawFrame(g, panelX, panelY, 168, 157);
        // Arrows are hidden in inspect mode; computeShake moves each pair in opposite directions,
        // so they pulse outward.
        if (!inspectMode) {
            int shake = computeShake();
            g.drawImage(arrowUp, panelX + 14, panelY + 6 + shake, 20);
            g.drawImage(arrowDown, panelX + 14, panelY + 38 - shake, 20);
            g.drawImage(arrowLeft, panelX + 103 + shake, panelY + 50, 20);
            g.drawImage(arrowRight, panelX + 156 - shake, panelY + 50, 20);
        }
    }

    private static final void loadPanelImages() {
        try {
            hudIconA = loadImage((short) 25096, (byte) -1, null);
            hudIconB = loadImage((short) 25091, (byte) -1, null);
            dotImage = loadImage((short) 25101, (byte) -1, null);
        } catch (Exception ex) {
        }
    }

    /**
     * Changing text restarts scrolling and recomputes how many lines fit, e.g. a 12 px font gives
     * 44 / 15 = 2 visible lines.
     */
    private static final void setState(int newState) {
        bonusA = newState;
        bonusB2 = 0;
        hudPosH = getTextLineCount(newState, textWidth);
        hudPosL = 0L;
        hudPosF = textHeight / (getLineHeight() + 3);
    }

    /**
     * hudIconA holds all four corners; each is cut out with a clip, the top-left being 6x7, and
     * the edges between them are filled with the border colour and a 2 px black shadow on the
     * right and bottom.
     */
    private static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, 6, 7);
        g.drawImage(hudIconA, x, y, 20);
        int cornerWidth = hudIconA.getWidth() - 6;
        int cornerHeight = hudIconA.getHeight() - 7;
        int rightX = x + width - cornerWidth;
        int bottomY = y + height - cornerHeight;
        g.setClip(rightX, y, cornerWidth, 8);
        g.drawImage(hudIconA, rightX - 6, y, 20);
        g.setClip(x, bottomY, 6, cornerHeight);
        g.drawImage(hudIconA, x, bottomY - 7, 20);
        g.setClip(rightX, bottomY, cornerWidth, cornerHeight);
        g.drawImage(hudIconA, rightX - 6, bottomY - 7, 20);
        // The clip is reset to the full 240x320 screen so later drawing is not confined to the
        // last corner.
        g.setClip(0, 0, 240, 320);
        g.setColor(6186617);
        g.fillRect(x + 6, y, width - hudIconA.getWidth(), 3);
        g.fillRect(x, y + 7, 3, height - hudIconA.getHeight());
        g.fillRect((x + width) - 2 - 3, y + 7, 3, height - hudIconA.getHeight());
        g.fillRect(x + 6, (y + height) - 2 - 3, width - hudIconA.getWidth(), 3);
        g.setColor(0);
        g.fillRect((x + width) - 2, y + 7, 2, height - hudIconA.getHeight());
        g.fillRect(x + 6, (y + height) - 2, width - hudIconA.getWidth(), 2);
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
        drawWrappedText(g, bonusA, textX + 3, textY + 1, textWidth, textHeight, bonusB2, 20);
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
        drawText(g, height, x + 5, y + 0, 20);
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
        if (languageId == 10) {
            drawWrappedText(g, labelIndex, x + 5, (y + 1) + 2, width, height, 0, 20);
        } else {
            drawWrappedText(g, labelIndex, x + 5, y + 1, width, height, 0, 20);
        }
        g.setClip(0, 0, 240, 320);
    }


    /**
     * Start values and tier thresholds for the pollution falloff in updateEconomy; the paired
     * results are written there each turn.
     */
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

    /**
     * Evaluated once during class initialisation, so textFont must already hold a font at that
     * point.
     */
    public static final int itemHeight = GameCanvas.textFont.getHeight();
}
