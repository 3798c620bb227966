/*
 * Drives the build flow through the cell menu with key presses and checks map and economy fields
 * after each step. All tests share one level opened in start and run in name order, so later tests
 * find the farm, road and barracks that earlier ones placed. act opens the cell menu and confirms
 * an icon, pick walks the panel to a category and item, moveTo steps the cursor, and build chains
 * act and pick and then leaves placement. Of each info row, column 3 is used as the item's
 * category, column 4 times 10 as the gold taken, column 5 as upkeep added, and column 8 times 20
 * as food production added.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * On the first level (a 10x20 map, grass above row 11): the cell menu, the build panel,
 * placing, roads, inspect and upgrade, demolish. The calendar is held still after the start so
 * that no advisor box takes the key presses; one test moves it on to a month's end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildTest {
    /**
     * Indexes into the building table as pick and building() compare them; the tests pick ROAD and
     * PAVED_ROAD in category 0, HOUSE_PLOT in 1, FARM in 2 and BARRACKS in 5.
     */
    static final int HOUSE_PLOT = 3, FARM = 7, BARRACKS = 15, ROAD = 0, PAVED_ROAD = 1;
    static byte[][] info;

    @BeforeClass
    public static void start() throws Exception {
        Emu.toMainMenu();
        Emu.toLevel();
        // A far negative accumulator holds the calendar still for the rest of the class, so no
        // week-end advisor box appears and takes a key press; b3 sets it positive for a moment to
        // reach a month's end.
        Emu.set("tickAccumulator", Long.MIN_VALUE / 2);
        // The level's opening message is waited for and closed here, before any test presses keys.
        Emu.waitFor(() -> (Boolean) Emu.get("messageBoxVisible"), 10000);
        calm();
        info = (byte[][]) Emu.get("buildingInfo");
    }

    /**
     * Uses the game's own lookup; b1 expects -1 for a cell with no building.
     */
    static int building(int col, int row) {
        return ((Number) Emu.call("getBuildingIndex", col, row)).intValue();
    }

    /**
     * The tests read 0 as grass and 1 as road.
     */
    static int category(int col, int row) {
        return ((Number) Emu.call("getCellCategory", col, row)).intValue();
    }

    /**
     * A box that may not close yet is just pressed again on the next pass, so this ends only when
     * no box is visible.
     */
    static void calm() throws Exception {
        while ((Boolean) Emu.get("messageBoxVisible")) {
            Emu.press(Emu.FIRE);
        }
    }

    /** Fire on the cursor's cell, pick the icon in the given direction, confirm, wait out the blink. */
    static void act(int key) throws Exception {
        Emu.press(Emu.FIRE);
        assertTrue("cell menu open", (Boolean) Emu.get("actionPending"));
        Emu.press(key);
        Emu.press(Emu.FIRE);
        // The icon takes effect only after the blink, so without this wait the next press would
        // land while the menu is still pending.
        Emu.waitFor(() -> !(Boolean) Emu.get("actionPending"), 5000);
    }

    /** On the build panel: up steps the category, right the item. */
    static void pick(int cat, int item) throws Exception {
        // Both loops are capped at 6 category steps and 20 item steps, so a missing entry ends in
        // the assertion below instead of looping forever.
        for (int n = 0; n < 6 && Emu.num("category") != cat; n++) {
            Emu.press(Emu.UP);
        }
        for (int n = 0; n < 20 && Emu.num("panelBuildingIndex") != item; n++) {
            Emu.press(Emu.RIGHT);
        }
        assertEquals(item, Emu.num("panelBuildingIndex"));
    }

    static void moveTo(int col, int row) throws Exception {
        // Column first, then row, one press at a time toward the target; the caps end the loops if
        // the cursor cannot land on the target.
        for (int n = 0; n < 20 && Emu.num("cursorCol") != col; n++) {
            Emu.press(Emu.num("cursorCol") > col ? Emu.LEFT : Emu.RIGHT);
        }
        for (int n = 0; n < 20 && Emu.num("cursorRow") != row; n++) {
            Emu.press(Emu.num("cursorRow") > row ? Emu.UP : Emu.DOWN);
        }
    }

    /** Builds item at the cursor and leaves placement mode. */
    static void build(int item) throws Exception {
        act(Emu.UP);
        pick(info[item][3], item);
        // The first FIRE chooses the item and the second places it at the cursor; a house keeps
        // placement on, as a2's last assertion implies, so BACK is pressed only while the mode is
        // nonzero.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        if (Emu.num("cursorMode") != 0) {
            Emu.press(Emu.BACK);
        }
    }

    @Test
    public void a1CellMenuPicksAnIconConfirmsAfterTheBlinkAndBackCancels() throws Exception {
        Emu.press(Emu.FIRE);
        assertTrue((Boolean) Emu.get("actionPending"));
        Object[] icons = (Object[]) Emu.get("actionIcons");
        assertNotNull("build icon on grass", icons[1]);
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("actionPending"));
        assertFalse((Boolean) Emu.get("panelOpen"));
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        assertEquals(1, Emu.num("highlightedActionSlot"));
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> (Boolean) Emu.get("panelOpen"), 5000);
        assertFalse((Boolean) Emu.get("inspectMode"));
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("panelOpen"));
    }

    @Test
    public void a2BuildPanelPlacesAFarmPaysAndAddsItsFood() throws Exception {
        // The values before placing are kept so each assertion checks only the farm's change; if
        // its price entry were 5, gold would drop by 50.
        int gold = Emu.num("gold"), foodCapacity = Emu.num("foodCapacity"), food = Emu.num("foodProduction"), upkeep = Emu.num("monthlyUpkeep");
        act(Emu.UP);
        assertTrue((Boolean) Emu.get("panelOpen"));
        pick(2, FARM);
        Emu.press(Emu.FIRE);
        assertEquals("placing", 1, Emu.num("cursorMode"));
        Emu.press(Emu.FIRE);
        // The farm lands on the cursor's cell, column 5, row 10 at this point; b1 comes back to
        // this cell to demolish it.
        assertEquals(FARM, building(5, 10));
        assertEquals(gold - info[FARM][4] * 10, Emu.num("gold"));
        assertEquals(foodCapacity + 1000, Emu.num("foodCapacity"));
        assertEquals(food + info[FARM][8] * 20, Emu.num("foodProduction"));
        assertEquals(upkeep + info[FARM][5], Emu.num("monthlyUpkeep"));
        assertEquals(1, ((byte[]) Emu.get("buildingCounts"))[FARM]);
        assertEquals("placing ends after a building that is not a house", 0, Emu.num("cursorMode"));
    }

    @Test
    public void a3RoadTakesAnAnchorThenAStraightLinePaidPerCell() throws Exception {
        moveTo(5, 8);
        act(Emu.UP);
        pick(0, ROAD);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        // Mode 1 is placing, as a2 checks; for a road the second FIRE sets the anchor at the
        // cursor and moves to mode 3.
        assertEquals("anchor set", 3, Emu.num("cursorMode"));
        int gold = Emu.num("gold");
        for (int n = 0; n < 3; n++) {
            Emu.press(Emu.RIGHT);
        }
        Emu.press(Emu.FIRE);
        // With the anchor at column 5, three RIGHT presses end the line at column 8, so four cells
        // are paid, and columns 4 and 9 on either side must stay grass.
        assertEquals(gold - 4 * info[ROAD][4] * 10, Emu.num("gold"));
        for (int c = 5; c <= 8; c++) {
            assertEquals("road at column " + c, 1, category(c, 8));
        }
        assertEquals(0, category(4, 8));
        assertEquals(0, category(9, 8));
        Emu.press(Emu.BACK);
        assertEquals(0, Emu.num("cursorMode"));
    }

    @Test
    public void a4InspectUpgradesTheBarracksForItsPriceWhileUpgradesRemain() throws Exception {
        // Column 3, row 10 lies in the grass above row 11, next to the farm at column 5.
        moveTo(3, 10);
        build(BARRACKS);
        assertEquals(BARRACKS, building(3, 10));
        act(Emu.UP);
        assertTrue((Boolean) Emu.get("panelOpen"));
        assertTrue((Boolean) Emu.get("inspectMode"));
        // Each FIRE on the inspect panel adds one soldier for 500 gold while training stays
        // available; after the loop one more FIRE must leave gold unchanged.
        while ((Boolean) Emu.get("soldierTrainingAvailable")) {
            int gold = Emu.num("gold"), upgrades = Emu.num("soldiersAtHome");
            Emu.press(Emu.FIRE);
            assertEquals(gold - 500, Emu.num("gold"));
            assertEquals(upgrades + 1, Emu.num("soldiersAtHome"));
        }
        assertEquals("upgraded up to the limit", Emu.num("soldierLimit"), Emu.num("soldiersAtHome"));
        int gold = Emu.num("gold");
        Emu.press(Emu.FIRE);
        assertEquals(gold, Emu.num("gold"));
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("panelOpen"));
    }

    @Test
    public void a5ItemsLockedByLevelOrByCountCannotBePlaced() throws Exception {
        // Column 4 sits between the barracks and the farm; after both locked items are tried, it
        // must still be grass and gold must be unchanged.
        moveTo(4, 10);
        int gold = Emu.num("gold");
        act(Emu.UP);
        // The count lock comes from the barracks built in a4; the paved road is still locked
        // because a6 raises the peak city size only later.
        pick(5, BARRACKS);
        assertEquals("count lock text", 81, Emu.num("displayedTextId"));
        Emu.press(Emu.FIRE);
        assertTrue((Boolean) Emu.get("panelOpen"));
        pick(0, PAVED_ROAD);
        assertEquals("level lock text", 80, Emu.num("displayedTextId"));
        Emu.press(Emu.FIRE);
        assertTrue((Boolean) Emu.get("panelOpen"));
        Emu.press(Emu.BACK);
        assertEquals(gold, Emu.num("gold"));
        assertEquals(0, category(4, 10));
    }

    /** Lays a road of item from the cursor's cell to count cells in the direction key. */
    static void road(int item, int key, int count) throws Exception {
        // The same steps as a3: pick the item, FIRE into placement, FIRE to set the anchor at the
        // cursor, stretch the line by count presses, FIRE to lay it, BACK to leave.
        act(Emu.UP);
        pick(0, item);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        for (int n = 0; n < count; n++) {
            Emu.press(key);
        }
        Emu.press(Emu.FIRE);
        Emu.press(Emu.BACK);
    }

    @Test
    public void a6APavedRoadJoinsUpTheSameWhicheverWayItIsLaid() throws Exception {
        // A city that has grown (peak threat level 4) may lay paved roads.
        Emu.set("peakCitySizeLevel", 4);
        moveTo(6, 4);
        road(PAVED_ROAD, Emu.RIGHT, 2);
        moveTo(8, 6);
        road(PAVED_ROAD, Emu.LEFT, 2);
        // One road was laid rightward from column 6 on row 4 and the other leftward from column 8
        // on row 6; matching cell types in each column show the pieces do not depend on the
        // direction.
        for (int c = 6; c <= 8; c++) {
            assertEquals("piece at column " + c, Emu.call("getCellType", c, 4), Emu.call("getCellType", c, 6));
        }
        assertEquals(1, category(7, 6));
    }

    @Test
    public void b1DemolishUndoesTheFarmAndFreesItsCell() throws Exception {
        moveTo(5, 10);
        // Demolishing through the menu's down icon must undo each figure a2 added, while the gold
        // spent stays spent.
        int gold = Emu.num("gold"), foodCapacity = Emu.num("foodCapacity"), food = Emu.num("foodProduction"), upkeep = Emu.num("monthlyUpkeep");
        int items = Emu.num("placedBuildingCount");
        act(Emu.DOWN);
        assertEquals(-1, building(5, 10));
        assertEquals("grass again", 0, category(5, 10));
        assertEquals(foodCapacity - 1000, Emu.num("foodCapacity"));
        assertEquals(food - info[FARM][8] * 20, Emu.num("foodProduction"));
        assertEquals(upkeep - info[FARM][5], Emu.num("monthlyUpkeep"));
        assertEquals(0, ((byte[]) Emu.get("buildingCounts"))[FARM]);
        assertEquals(items - 1, Emu.num("placedBuildingCount"));
        assertEquals("no refund", gold, Emu.num("gold"));
    }

    @Test
    public void b2DemolishOnTheFirstCellFreesOnlyItsOwnSlot() throws Exception {
        // Placing and removing on the map's first cell must lower the placed count by exactly one
        // and leave grass.
        moveTo(0, 0);
        build(HOUSE_PLOT);
        assertEquals(HOUSE_PLOT, building(0, 0));
        int items = Emu.num("placedBuildingCount");
        act(Emu.DOWN);
        assertEquals(0, category(0, 0));
        assertEquals(items - 1, Emu.num("placedBuildingCount"));
    }

    @Test
    public void b3DemolishingAnOccupiedHouseTakesAwayItsResidents() throws Exception {
        act(Emu.UP);
        pick(1, HOUSE_PLOT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        // Placement stays on after a house, so RIGHT then FIRE puts a second plot at column 1,
        // next to the one just placed at 0,0.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.BACK);
        assertEquals(HOUSE_PLOT, building(1, 0));
        // A happy city fills both houses at the month's end; the month is brought forward.
        Emu.set("happinessBonus", 40);
        // Week 4 with a positive accumulator lets the clock run into the month's end, where each
        // empty house takes 15 people, so the two plots make 30.
        Emu.set("week", 4);
        Emu.set("tickAccumulator", 3000L);
        Emu.waitFor(() -> Emu.num("cityPopulation") == 30, 5000);
        // The clock is frozen again at once; the weekly scan must finish, and calm closes any box
        // it raised, before keys are pressed.
        Emu.set("tickAccumulator", Long.MIN_VALUE / 2);
        Emu.waitFor(() -> !(Boolean) Emu.get("weeklyEventScanPending"), 10000);
        calm();
        // The cursor is still on column 1, so this removes that house and its 15 residents and
        // leaves the house at 0,0.
        act(Emu.DOWN);
        assertEquals("the other house keeps its 15", 15, Emu.num("cityPopulation"));
    }
}
