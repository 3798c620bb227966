/*
 * Chooses the random level entry (text 246) from the menu and checks its card, the drawn map
 * number and its fixed starting values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A random level starts with its own settings. */
public class RandomLevelTest {
    @Test
    public void randomLevelStartsWithItsOwnSettings() throws Exception {
        Emu.toMainMenu();
        Emu.choose(246);
        Emu.waitState(5, 20000);
        assertEquals("free play card", 290, ((Number) Emu.get("levelLabelText")).intValue());
        Emu.press(Emu.FIRE);
        Emu.waitState(9, 5000);
        assertTrue((Boolean) Emu.get("randomLevel"));
        int map = ((Number) Emu.get("randomLevelNumber")).intValue();
        // Any map from 2 to 8 may be drawn, so only the range is checked.
        assertTrue("a level drawn in 2..8: " + map, map >= 2 && map <= 8);
        assertEquals(2500, ((Number) Emu.get("gold")).intValue());
        assertEquals(40, ((Number) Emu.get("happiness")).intValue());
        assertEquals(99999, ((Number) Emu.get("targetPopulation")).intValue());
    }
}
