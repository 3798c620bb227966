/*
 * Checks cursor movement, view scrolling, stepping over a two-cell building and the pause and
 * resume cycle on one new game, with tests in name order. a2 starts from the last row where a1
 * left the cursor, and b1 needs the calendar that has been running since the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The cursor and view on the city screen; hiding and showing the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.toMainMenu();
        Emu.newGame();
    }

    @Test
    public void a1CursorMovesAndTheViewScrollsWithIt() throws Exception {
        // The start values are kept so each assertion checks the change made by the presses that
        // follow.
        int col = Emu.num("cursorCol"), row = Emu.num("cursorRow"), originY = Emu.num("boardOriginY");
        Emu.press(Emu.LEFT);
        assertEquals(col - 1, Emu.num("cursorCol"));
        for (int i = 0; i < 5; i++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(row + 5, Emu.num("cursorRow"));
        assertTrue("the view follows the cursor down", Emu.num("boardOriginY") < originY);
        assertEquals("open land under the cursor", 117, Emu.num("hintId"));
        // Thirty more DOWN presses go past the map's rows, so the cursor must stop at mapRows - 1.
        for (int i = 0; i < 30; i++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals("the cursor stops on the last row", Emu.num("mapRows") - 1, Emu.num("cursorRow"));
    }

    @Test
    public void a2CursorStepsOverATwoCellBuilding() throws Exception {
        // Ten UP presses come back from the last row; three UP on the panel change the category,
        // and RIGHT looks for item 19, which two FIREs then place.
        for (int i = 0; i < 10; i++) {
            Emu.press(Emu.UP);
        }
        Emu.openBuildPanel();
        for (int i = 0; i < 3; i++) {
            Emu.press(Emu.UP);
        }
        for (int i = 0; i < 25 && Emu.num("panelBuildingIndex") != 19; i++) {
            Emu.press(Emu.RIGHT);
        }
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("the forum placed", 1, Emu.num("placedBuildingCount"));
        int origin = Emu.num("cursorCol");
        // RIGHT from the origin lands on origin + 2; LEFT then reaches the second cell, whose
        // target is the origin, and a second LEFT skips the origin to origin - 1.
        Emu.press(Emu.RIGHT);
        assertEquals("right from the origin skips the second cell", origin + 2, Emu.num("cursorCol"));
        Emu.press(Emu.LEFT);
        assertEquals(origin + 1, Emu.num("cursorCol"));
        assertEquals("the second cell belongs to the origin", origin, Emu.num("targetCol"));
        Emu.press(Emu.LEFT);
        assertEquals("left from the second cell skips the origin", origin - 1, Emu.num("cursorCol"));
    }

    @Test
    public void b1PauseAppPausesWithThePauseMenuAndStartAppResumes() throws Exception {
        Emu.waitFor(() -> Emu.num("totalWeeks") > 0, 8000);
        // pauseApp through MIDletBridge stands for the device hiding the game; the pause menu
        // shows as actionPending, which BACK clears after startApp.
        MIDletBridge.getMIDletAccess(M.instance).pauseApp();
        Emu.waitFor(() -> (Boolean) Emu.get("gamePaused"), 3000);
        assertTrue("pause menu open", (Boolean) Emu.get("actionPending"));
        int weeks = Emu.num("totalWeeks");
        Thread.sleep(3500);
        assertEquals("time stands still while hidden", weeks, Emu.num("totalWeeks"));
        MIDletBridge.getMIDletAccess(M.instance).startApp();
        Emu.waitFor(() -> !(Boolean) Emu.get("gamePaused"), 3000);
        // The half-second wait shows that resuming does not fall back into pause right away.
        Thread.sleep(500);
        assertFalse("still running after the show", (Boolean) Emu.get("gamePaused"));
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("actionPending"));
        Emu.waitFor(() -> Emu.num("totalWeeks") > weeks, 8000);
    }
}
