/*
 * Starts a new game from the main menu with two levels unlocked, then checks the objective script,
 * the level card and the first city's starting values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With levels 1-2 open, New game skips the level choice and starts level 1: card, loading, city. */
public class NewGameTest {
    @Test
    public void firstLevelStartsWithItsMapGoldAndRatings() throws Exception {
        Emu.toMainMenu();
        Emu.set("saveVersion", 2);
        Emu.choose(244);
        // Script 2 is level 1's objective and the label shown is 234; fire then loads into state
        // 5.
        assertEquals("level 1's objective, not the level choice", 2, Emu.num("currentScriptId"));
        assertEquals(234, Emu.label());
        Emu.press(Emu.FIRE);
        Emu.waitState(5, 20000);
        assertEquals("level card: level title", 298, ((Number) Emu.get("levelNameText")).intValue());
        Emu.press(Emu.FIRE);
        Emu.waitState(9, 5000);
        // Level index 0 is level 1.
        assertEquals(0, ((Number) Emu.get("campaignLevel")).intValue());
        assertEquals("gold of /Z level 0", 2000, ((Number) Emu.get("gold")).intValue());
        assertEquals(50, ((Number) Emu.get("happiness")).intValue());
        assertEquals(60, ((Number) Emu.get("targetPopulation")).intValue());
        assertEquals("map m0", 10, ((Number) Emu.get("mapCols")).intValue());
        assertTrue("objective shown", (Boolean) Emu.get("messageBoxVisible"));
    }
}
