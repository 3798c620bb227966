import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: a new game on the first level, through the level choice, the level card and the loading. */
public class NewGameTest {
    @Test
    public void firstLevelStartsWithItsMapGoldAndRatings() throws Exception {
        Emu.toMainMenu();
        Emu.choose(244);
        assertEquals("only level 1 is unlocked", 1, ((Number) Emu.get("saveVersion")).intValue());
        Emu.press(Emu.RIGHT);
        assertEquals("the choice stays on level 1", 0, ((Number) Emu.get("cursorDelta")).intValue());
        Emu.press(Emu.FIRE);
        Emu.waitState(5, 20000);
        assertEquals("level card: level title", 298, ((Number) Emu.get("tempInt2")).intValue());
        Emu.press(Emu.FIRE);
        Emu.waitState(9, 5000);
        assertEquals(0, ((Number) Emu.get("levelIndex4")).intValue());
        assertEquals("gold of /Z level 0", 2000, ((Number) Emu.get("gold")).intValue());
        assertEquals(50, ((Number) Emu.get("happiness")).intValue());
        assertEquals(60, ((Number) Emu.get("turnLimit")).intValue());
        assertEquals("map m0", 10, ((Number) Emu.get("mapCols")).intValue());
        assertTrue("objective shown", (Boolean) Emu.get("messageBoxVisible"));
    }
}
