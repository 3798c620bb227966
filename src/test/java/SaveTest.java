import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving from the game menu writes records 1 and 2; a new start of the MIDlet reads
 * record 1 and its start prompt shows the saved sound answer, and Continue brings the city of
 * record 2 back. The records are kept in files so that they outlive the first start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static byte[] cells, counts;
    static int gold, weeks, month;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Emu.rms = "file";
        Emu.toMainMenu();
        Emu.newGame();
    }

    @Test
    public void a1SaveFromTheGameMenuWritesBothRecords() throws Exception {
        Emu.openBuildPanel();
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("a house plot placed", 1, Emu.num("placedBuildingCount"));
        Emu.press(Emu.BACK);
        Emu.waitFor(() -> Emu.num("totalWeeks") > 0, 20000);
        ((short[]) Emu.get("bestScores"))[0] = 77;
        Emu.press(Emu.FIRE);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> (Boolean) Emu.get("infoScreen"), 3000);
        cells = ((byte[]) Emu.get("cellBuildings")).clone();
        counts = ((byte[]) Emu.get("buildingCounts")).clone();
        gold = Emu.num("gold");
        weeks = Emu.num("totalWeeks");
        month = Emu.num("month");
        Emu.choose(258);
        assertNotNull(Emu.record(1));
        assertTrue("the 512 cells and the rest", Emu.record(2).length > 512 * 9);
    }

    static void exit() throws Exception {
        Thread old = M.gameThread;
        M.exitGame();
        old.join(5000);
    }

    /** A new start loads the class afresh; here it stays loaded, so the state goes back to the start. */
    static void startAgain() throws Exception {
        Emu.set("gameState", 0);
        M.canvas = null;
        Emu.start();
        Emu.waitState(20, 15000);
    }

    /** From the start prompt through the title to Continue, into the city. */
    static void continueSaved() throws Exception {
        Emu.press(Emu.FIRE);
        Emu.toMenu();
        Emu.choose(245);
        Emu.intoCity();
    }

    @Test
    public void a2NewStartReadsTheSettingsAndBestScores() throws Exception {
        exit();
        // What the records hold is cleared by hand.
        Emu.set("saveVersion", 7);
        Emu.set("announced", true);
        ((short[]) Emu.get("bestScores"))[0] = 0;
        startAgain();
        assertEquals("unlocked levels", 1, Emu.num("saveVersion"));
        assertFalse("sound setting", (Boolean) Emu.get("announced"));
        assertEquals("the start prompt shows the saved answer", 253, Emu.label());
        assertEquals(77, ((short[]) Emu.get("bestScores"))[0]);
    }

    @Test
    public void a3ContinueBringsTheCityBack() throws Exception {
        continueSaved();
        assertArrayEquals("buildings", cells, (byte[]) Emu.get("cellBuildings"));
        assertArrayEquals("counts", counts, (byte[]) Emu.get("buildingCounts"));
        assertEquals(gold, Emu.num("gold"));
        assertEquals("date", weeks, Emu.num("totalWeeks"));
        assertEquals(month, Emu.num("month"));
    }

    @Test
    public void a4ACityRecordWithoutItsEndMarkStillLoads() throws Exception {
        exit();
        // Record 2 as an older layout left it: the list of road pieces without its closing -1.
        RecordStore rs = RecordStore.openRecordStore("CAESAR", false);
        byte[] city = rs.getRecord(2);
        rs.setRecord(2, city, 0, city.length - 1);
        rs.closeRecordStore();
        startAgain();
        continueSaved();
        assertArrayEquals("buildings", cells, (byte[]) Emu.get("cellBuildings"));
    }
}
