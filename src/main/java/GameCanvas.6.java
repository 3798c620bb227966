import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int frameCounter2 = 0;
    public static int[][] tileGrid;
    private static int[] keyBufferB = new int[1];
    private static boolean debugMode = false;
    private static byte[][][] byteLayers;
    private static int[] sequence;
    private static boolean optionFlag = false;
    private static byte currentState = 0;
    private static short bufferWidth;
    private static short bufferHeight;
    private static short cursorX3;
    private static boolean effectActive;
    private static int dragX;
    private static long lastTick;
    private static short[][] cellData;
    private static short[][] tileFrames;
    private static short frameOffset;
    private static int[][] bonusTable;
    private static short[] mapCells;
    private static byte mapRows;
    private static byte mapCols;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int stageIndex = 0;
    private static byte selectedSlot = -1;
    private static short[] extraSlots = null;
    private static boolean effectLoop;
    private static boolean[] keyStates = new boolean[21];
    private static char[] punctuation = {'.', ',', ';', ':', '?', '!'};
    private static char lastChar;
    private static short[][][] textLayouts;
    private static short[] pathBuffer;
    private static int gameState;
    private static boolean redrawAll = true;
    private static boolean pausedFlag = false;
    private static boolean detailView;
    private static boolean redrawFlag;
    private static boolean finished;
    private static boolean audioFlag = false;
    private static boolean effectsEnabled = true;
    private static long elapsedTotal = 0L;
    private static byte[] pieceKinds;
    private static byte[] pieceFlags;
    private static byte[] pieceStates;
    private static byte[] pieceCols;
    private static byte[] pieceRows;
    private static byte[][] buildingInfo;
    private static byte[] buildingIndexByTile;
    private static byte[] buildingCounts;
    private static int animTicks;
    private static int animFrame;
    private static Image cornerImage;
    private static Image arrowUpImage;
    private static Image arrowDownImage;
    private static Image arrowRightImage;
    private static Image arrowLeftImage;
    private static Image highlightImage;
    private static Image blockedIcon;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int cursorCol;
    private static int cursorRow;
    private static int footprintW;
    private static int footprintH;
    private static int cellValue;
    private static long idleTime;
    private static byte cursorMode;
    private static boolean placementValid;
    private static boolean selectionLocked;
    private static boolean selectionActive;
    private static int selectedBuilding;
    private static int anchorCol;
    private static int anchorRow;
    private static boolean canUp;
    private static boolean canDown;
    private static boolean canRight;
    private static boolean canLeft;
    private static int targetCol;
    private static int targetRow;
    private static int targetTile;
    private static byte[] objectBuildings;
    private static int mapPixelW;
    private static int mapPixelH;
    private static byte[] frameTiles;
    private static int bonusLevel;
    private static int dialogState;
    private static boolean updatePending;
    private static boolean fadeOut;
    private static boolean shakeActive;
    private static boolean animLooping;
    private static boolean infoScreen;
    private static boolean soundPending;
    private static boolean optionsScreen;
    private static boolean autoEvent;
    private static boolean altTerrain;
    private static long blinkElapsed;
    private static long blinkTick;
    private static byte fullRedraw = 1;
    private static boolean eventQueued;
    private static boolean levelComplete;
    private static boolean showGrid = false;
    private static boolean highlightOn;
    private static boolean blinkPhase;
    private static boolean musicOn = true;
    private static boolean needsRepaint = true;
    private static boolean sideBarVisible;
    private static boolean mapDirty;
    private static boolean touchMode;
    private static boolean hintShown;
    private static int moneyAmount;
    private static int goldRate;
    private static boolean tutorialOn;
    private static int powerCharges;
    private static byte layerFlags = 0;
    private static boolean menuVisible;
    private static boolean menuSliding;
    private static Image softkeyBackImage;
    private static Image softkeyMenuImage;
    private static Image currentSoftkey;
    private static int hintId;
    private static boolean creditsFlag;
    private static boolean helpShown;
    private static Image actionIcon;
    private static Image infoIcon;
    private static Image upgradeIcon;
    private static Image removeIcon;
    private static Image idleIcon;
    private static Image backIcon;
    private static Image coinIcon;
    private static boolean actionMenuOpen;
    private static boolean tipVisible;
    private static boolean tipPending;
    private static Image[] actionIcons;
    private static boolean bannerScreen;
    private static boolean questDone;
    private static byte[] specialPos;
    private static byte specialCount;
    public static int startEventId;
    public static int colorVariant;
    private static boolean pauseMenu;
    public static final int barHeight = ((GameCanvas) null).statusBarHeight;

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
            canUp = getEdgeFlags(cursorCol, cursorRow - 1) == 0;
            canDown = getEdgeFlags(cursorCol, cursorRow + 1) == 0;
            canLeft = getEdgeFlags(cursorCol - 1, cursorRow) == 0;
            canRight = getEdgeFlags(cursorCol + 1, cursorRow) == 0;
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
                canUp = isPassable(cursorCol, cursorRow - 1);
                canDown = isPassable(cursorCol, cursorRow + 1);
                canLeft = isPassable(cursorCol - 1, cursorRow);
                canRight = isPassable(cursorCol + 1, cursorRow);
            } else if (anchorRow == cursorRow) {
                canLeft = isPassable(cursorCol - 1, cursorRow);
                canRight = isPassable(cursorCol + 1, cursorRow);
                canUp = false;
                canDown = false;
            } else {
                canUp = isPassable(cursorCol, cursorRow - 1);
                canDown = isPassable(cursorCol, cursorRow + 1);
                canLeft = false;
                canRight = false;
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
            targetTile = getCellType(targetCol, targetRow);
            if (targetTile > 0) {
                if (isValidTileId(targetTile)) {
                    setFootprint(0);
                    int category = classifyTile(targetTile);
                    if (category == 2) {
                        hintId = 56;
                    } else if (category == 1) {
                        hintId = 54;
                    } else {
                        hintId = 0;
                    }
                } else {
                    byte building = buildingIndexByTile[targetTile];
                    if (building != -1) {
                        setFootprint(buildingInfo[building][0]);
                        // Each building has its own even hint id, taken from column 6.
                        hintId = 0 + buildingInfo[building][6] * 2;
                    } else {
                        footprintW = 1;
                        footprintH = 1;
                        if (targetTile == 49) {
                            hintId = 4;
                        } else if (targetTile == 51) {
                            hintId = 6;
                        } else if (targetTile == 53) {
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
        currentSoftkey = softkeyBackImage;
        updateViewport();
    }

    private static final void selectDefaultMode() {
        cursorMode = 0;
        currentSoftkey = softkeyMenuImage;
        selectionActive = false;
        updateViewport();
    }

    private static final void beginConnectMode() {
        cursorMode = 2;
        setFootprint(0);
        updateViewport();
        currentSoftkey = softkeyBackImage;
    }

    private static final void beginAnchorMode() {
        cursorMode = 3;
        setFootprint(0);
        currentSoftkey = softkeyBackImage;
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
        currentSoftkey = softkeyBackImage;
        hintId = -1;
        // Slot 0 holds the idle action, slot 1 the main action, slot 2 info and slot 3 back or
        // remove. A null slot shows no choice. dialogState tells handleAction what actions 1 and 3
        // do.
        actionIcons[0] = idleIcon;
        actionIcons[2] = infoIcon;
        actionIcons[1] = null;
        actionIcons[3] = backIcon;
        switch (getCellCategory(targetCol, targetRow)) {
            case 0:
            case 7:
                actionIcons[1] = actionIcon;
                dialogState = 0;
                break;
            case 1:
            case 5:
                // specialPos holds the column and row of one special cell. It never offers
                // removal, and its main action depends on specialCount and powerCharges.
                if (specialPos[0] == targetCol && specialPos[1] == targetRow) {
                    actionIcons[3] = null;
                    if (specialCount > 0) {
                        dialogState = 4;
                        break;
                    }
                    if (powerCharges > 0) {
                        actionIcons[1] = coinIcon;
                        dialogState = 8;
                        break;
                    }
                    dialogState = 4;
                    break;
                }
                actionIcons[1] = actionIcon;
                actionIcons[3] = removeIcon;
                dialogState = 1;
                break;
            case 2:
            case 4:
                dialogState = 4;
                break;
            case 6: {
                boolean found = false;
                for (int i = 0; i < pieceKinds.length; i++) {
                    // The first piece on the target cell with flag bit 0 or bit 2 decides the menu
                    // and ends the scan. Bit 5 on a bit-0 piece suppresses the coin action.
                    if (pieceKinds[i] != 0 && pieceCols[i] == targetCol && pieceRows[i] == targetRow) {
                        if ((pieceFlags[i] & 1) != 0) {
                            found = true;
                            if ((pieceFlags[i] & 0x20) != 32) {
                                if (powerCharges > 0) {
                                    actionIcons[1] = coinIcon;
                                    dialogState = 7;
                                } else {
                                    actionIcons[1] = null;
                                    dialogState = 4;
                                }
                            } else {
                                actionIcons[1] = null;
                                dialogState = 4;
                            }
                            actionIcons[3] = null;
                            break;
                        }

                        if ((pieceFlags[i] & 4) != 0) {
                            found = true;
                            actionIcons[3] = null;
                            break;
                        }
                    }
                }

                // Without such a piece the cell can be upgraded or removed.
                if (!found) {
                    actionIcons[1] = upgradeIcon;
                    actionIcons[3] = removeIcon;
                    dialogState = 6;
                }
                break;
            }
            default:
                break;
        }

        requestRecenter();
        actionMenuOpen = true;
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
        pieceKinds = new byte[512];
        pieceFlags = new byte[512];
        pieceStates = new byte[512];
        pieceCols = new byte[512];
        pieceRows = new byte[512];
        eventQueued = false;
        detailView = false;
        redrawFlag = false;
        targetCol = 0;
        targetRow = 0;
        idleTime = 0L;
    }

    private static final void releaseBuffers() {
        pieceKinds = null;
        pieceFlags = null;
        pieceCols = null;
        pieceRows = null;
        pieceStates = null;
        resetMapState();
        resetAll();
        releaseResources();
    }

    private static final void loadLevel(int level) {
        if (colorVariant == 0) {
            extraSlots = null;
        } else {
            extraSlots = new short[1];
            if (colorVariant == 1) {
                extraSlots[0] = 0;
            } else if (colorVariant == 2) {
                extraSlots[0] = 1024;
            } else if (colorVariant == 3) {
                extraSlots[0] = 256;
            } else if (colorVariant == 4) {
                extraSlots[0] = 512;
            } else if (colorVariant == 5) {
                extraSlots[0] = 768;
            } else if (colorVariant == 6) {
                extraSlots[0] = 1536;
            } else if (colorVariant == 7) {
                extraSlots[0] = 1280;
            }
        }

        boardOriginX = 0;
        boardOriginY = 0;
        setProgress(70);
        loadMap(level, 0);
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
        loadCollisionData("b");
        objectBuildings = new byte[bonusTable.length];

        // The loop counter and column 12 are bytes, so indices stored there run only up to 127.
        for (byte i = 0; i < bonusTable.length; i++) {
            // The high 16 bits of each bonus entry, plus frameOffset, select a tile frame whose
            // first tile maps to a building. A building keeps the index of the last bonus entry
            // that maps to it, and objectBuildings holds -1 for entries with no building.
            short building = (short) buildingIndexByTile[frameTiles[tileFrames[(bonusTable[i][0] >>> 16 & 0xffff) + frameOffset][0]]];
            if (building != -1) {
                buildingInfo[building][12] = i;
            }

            objectBuildings[i] = (byte) building;
        }

        setProgress(80);
        cellValue = getCellType(cursorCol, cursorRow);
        setFootprint(cellValue);
        anchorCol = -1;
        anchorRow = -1;
        cursorCol = mapCols / 2;
        cursorRow = mapRows / 2;
        updateViewport();
        currentSoftkey = softkeyMenuImage;
        finished = false;
        questDone = false;
        animLooping = false;
        infoScreen = false;
        altTerrain = false;
        setProgress(85);
        animTicks = 0;
        animFrame = 0;
        bonusLevel = 0;
        goldRate = 0;
        autoEvent = true;
        setFootprint(0);
        highlightOn = false;
        cursorMode = 0;
        clearAnchor();
        resetEventState();
        setProgress(90);
    }

    private static final void paintGame(Graphics graphics) {
        requestRecenter();
        applyDrag();
        addClip(0, 0, 240, 320);
        if (actionMenuOpen) {
            renderFrame(graphics);
            drawScene(graphics);
            drawActors(graphics);
            if ((layerFlags & 2) >> 1 == 1) {
                drawWanderers(graphics);
            }

            if ((layerFlags & 1) == 1) {
                drawDrifters(graphics);
            }

            drawActionMenu(graphics);
        } else if (detailView) {
            // Only the first frame of the detail view repaints the whole screen; later frames
            // redraw just the panel.
            if (fullRedraw != 0) {
                addClip(0, 0, 240, 320);
                fullRedraw = 0;
                renderFrame(graphics);
            }

            drawDetailPanel(graphics);
        } else if (bannerScreen) {
            renderFrame(graphics);
            drawScene(graphics);
            drawActors(graphics);
            if ((layerFlags & 2) >> 1 == 1) {
                drawWanderers(graphics);
            }

            if ((layerFlags & 1) == 1) {
                drawDrifters(graphics);
            }

            paintAd(graphics);
        } else if (pauseMenu) {
            renderFrame(graphics);
            drawMenu(graphics);
        } else if (infoScreen) {
            renderFrame(graphics);
            drawInfoScreen(graphics);
        } else if (optionsScreen) {
            renderFrame(graphics);
            drawOptionsScreen(graphics);
        } else {
            renderFrame(graphics);
            drawScene(graphics);
            drawActors(graphics);
            if ((layerFlags & 2) >> 1 == 1) {
                drawWanderers(graphics);
            }

            if ((layerFlags & 1) == 1) {
                drawDrifters(graphics);
            }

            if ((layerFlags & 4) >> 2 == 1) {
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
            graphics.drawImage(cornerImage, cursorScreenX + shake, cursorScreenY + shake, 20);
            int bx = cursorScreenX - 24 + pw;
            graphics.setClip(bx + 12 - shake, cursorScreenY + shake, 12, 12);
            graphics.drawImage(cornerImage, bx - shake, cursorScreenY + shake, 20);
            int by = cursorScreenY - 24 + ph;
            graphics.setClip(bx + 12 - shake, by + 12 - shake, 12, 12);
            graphics.drawImage(cornerImage, bx - shake, by - shake, 20);
            graphics.setClip(cursorScreenX + shake, by + 12 - shake, 12, 12);
            graphics.drawImage(cornerImage, cursorScreenX + shake, by - shake, 20);
            graphics.setClip(0, 0, 240, 320);
        }

        // Marks the cursor area with an 8-pixel margin for repainting.
        addClip(cursorScreenX - 8, cursorScreenY - 8 - 24 - 2, pw + 16, ph + 16);
    }

    private static final void paintBlockedIcon(Graphics graphics) {
        // Drawn near the middle of the footprint, offset by footprint size.
        graphics.drawImage(blockedIcon, cursorScreenX + 12 * footprintW - 5, cursorScreenY + 12 * footprintH - 5, 20);
    }

    private static final void paintHighlight(final Graphics graphics, final int x, final int y) {
        int fx = x + 7;
        int fy = y + 7;
        graphics.drawImage(highlightImage, fx, fy, 20);
    }

    private static final void paintNeighborArrows(final Graphics graphics, final int x, final int y, final int shake) {
        int fx = x + 12;
        int fy = y + 12;
        // A positive shake pulls every arrow toward the cell centre.
        if (canUp) {
            graphics.drawImage(arrowUpImage, fx - 5, fy - 14 + shake, 20);
        }

        if (canDown) {
            graphics.drawImage(arrowDownImage, fx - 5, fy + 7 - shake, 20);
        }

        if (canRight) {
            graphics.drawImage(arrowRightImage, fx + 7 - shake, fy - 5, 20);
        }

        if (canLeft) {
            graphics.drawImage(arrowLeftImage, fx - 14 + shake, fy - 5, 20);
        }
    }

    private static final void update(long delta) {
        if (actionMenuOpen) {
            updateActionMenuInput(delta);
        } else if (detailView) {
            updateDetailInput(delta);
            updateDetailView(delta);
        } else if (bannerScreen) {
            updateBanner(delta);
        } else if (pauseMenu) {
            updateMenu(delta);
        } else if (infoScreen) {
            updateInfoScreen(delta);
            addElapsed(delta);
        } else if (optionsScreen) {
            updateOptions(delta);
        } else {
            if (highlightOn) {
                blinkElapsed += delta;
                blinkTick += delta;
                // The highlight flips about every 200 ms and stops after 2000 ms in total.
                // blinkElapsed is not reset here.
                if (blinkTick > 200L) {
                    blinkPhase = !blinkPhase;
                    requestRecenter();
                    blinkTick = 0L;
                }

                if (blinkElapsed > 2000L) {
                    highlightOn = false;
                }
            }

            redrawFlag = updateScrolling(delta, redrawFlag);
            // While the view is still scrolling, the game clock, events and frame do not advance;
            // only a repaint is requested.
            if (!redrawFlag) {
                advanceClock(delta);
                processEventTick(delta);
                processEvents(delta);
                advanceFrame();
            } else {
                needsRepaint = true;
            }

            // Bit 1 of layerFlags drives wanderers, bit 0 drifters and bit 2 the transition.
            // paintGame tests the same bits, so updates and drawing stay in step.
            if ((layerFlags & 2) >> 1 == 1) {
                updateWanderers(delta);
            }

            if ((layerFlags & 1) == 1) {
                updateDrifters(delta);
            }

            if ((layerFlags & 4) >> 2 == 1) {
                updateTransition(delta);
            }

            updateActors(delta);
            tick(delta);
            applyDrag();
            // The start event is queued once, until eventQueued is cleared by initLevelBuffers.
            if (autoEvent && startEventId != -1 && !eventQueued) {
                queueEvent(2, 234 + startEventId, 0);
                eventQueued = true;
            }
        }

        updateBlink(delta);
    }

    private static final void handleAction(int action) {
        if (action == -2) {
            currentSoftkey = softkeyMenuImage;
        } else {
            currentSoftkey = softkeyBackImage;
        }

        hintId = -1;
        if (action == -2) {
            updateViewport();
        } else if (action == 0) {
            optionsScreen = true;
        } else if (action == 2) {
            setInfoPage(0);
            infoScreen = true;
        } else {
            // Actions 1 and 3 mean different things per dialogState. States without their own
            // case, such as 4, only open the menu on action 3.
            switch (dialogState) {
                case 0:
                    if (action == 1) {
                        setEditMode(false);
                        break;
                    }
                    if (action == 3) {
                        openMenu();
                    }
                    break;
                case 1:
                    if (action == 1) {
                        setEditMode(false);
                        break;
                    }
                    if (action == 3) {
                        removeItem(targetCol, targetRow);
                        requestRecenter();
                        updateViewport();
                        currentSoftkey = softkeyMenuImage;
                    }
                    break;
                case 6:
                    if (action == 1) {
                        setEditMode(true);
                        break;
                    }
                    if (action == 3) {
                        removeItem(targetCol, targetRow);
                        requestRecenter();
                        updateViewport();
                        currentSoftkey = softkeyMenuImage;
                    }
                    break;
                case 7:
                    if (action == 1) {
                        hitCell(targetCol, targetRow);
                        requestRecenter();
                        currentSoftkey = softkeyMenuImage;
                        break;
                    }
                    if (action == 3) {
                        openMenu();
                    }
                    break;
                case 8:
                    if (action == 1) {
                        startSwap();
                        requestRecenter();
                        currentSoftkey = softkeyMenuImage;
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
        actionMenuOpen = false;
        requestRecenter();
        refreshCursor();
        hintId = -1;
        pauseMenu = true;
    }

    private static final void closeMenu() {
        // Only state 9 refreshes the cursor viewport on close.
        if (gameState == 9) {
            updateViewport();
        }

        requestRecenter();
        pauseMenu = false;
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
            return (short) frameTiles[tileFrames[mapCells[x * mapRows + y] & 0xff][0]];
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
                if (isValidTileId(type)) {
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
}
