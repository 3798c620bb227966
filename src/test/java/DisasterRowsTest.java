import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On the last level: an outbreak, the earthquake and the storm come from their rows of /V. */
public class DisasterRowsTest {

    static void arrives(int caption) throws Exception {
        Emu.playUntil(() -> (Boolean) Emu.get("messageBoxVisible") && Emu.num("displayedTextId") == caption, 30000);
    }

    @Test
    public void outbreakEarthquakeAndStormArriveInTheWeeksTheirRowsSay() throws Exception {
        Emu.toMainMenu();
        Emu.toLastLevel();
        assertEquals(9, LevelEndTest.level());
        Emu.openBuildPanel();
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.BACK);
        MapTest.passMonth();
        assertEquals("a family moved into the house", 2, ((byte[]) Emu.get("cellFlags"))[0] & 2);

        // row 10, every 39 weeks: past 1200 people, with no baths and the level's low health
        Emu.set("cityPopulation", 1300);
        Emu.set("totalWeeks", 37);
        arrives(142);
        assertEquals(38, Emu.num("totalWeeks"));
        assertEquals("an outbreak at the house", 0, ((int[]) Emu.get("outbreakCells"))[0]);

        // row 16, every 52 weeks: more people than the wells serve
        Emu.set("cityPopulation", 100);
        Emu.set("totalWeeks", 50);
        arrives(140);
        assertEquals(51, Emu.num("totalWeeks"));
        assertNotEquals("the ground shakes", -1, Emu.num("earthquakeTimer"));

        // row 4, every 52 weeks: a big city's culture is poor
        Emu.set("waterSupply", 200);
        Emu.set("hungerStartValue", 0);
        Emu.set("armyNorthCap", 0);
        Emu.set("totalWeeks", 102);
        arrives(141);
        assertEquals(103, Emu.num("totalWeeks"));
        assertTrue("the storm strikes again", Emu.num("stormRunsLeft") > 0);
    }
}
