/*
 * Types two eight-digit codes on the main menu, each digit sent as its own character code, and
 * checks that each code sets its own flag. It then starts a level past the first and checks its
 * starting gold of 5000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An eight-digit code typed on the main menu. */
public class CodesTest {
    static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            Emu.press(c);
        }
    }

    @Test
    public void codesUnlockTheLevelsAndOneGivesGoldOnANewLevel() throws Exception {
        Emu.toMainMenu();
        type("61363848");
        assertTrue((Boolean) Emu.get("unlockLevelsCheat"));
        assertFalse((Boolean) Emu.get("unlockAllCheat"));
        type("84836316");
        assertTrue((Boolean) Emu.get("unlockAllCheat"));
        Emu.choose(244);
        // With both codes entered, saveVersion reads 10; two RIGHT presses then pick a level past
        // the first.
        assertEquals("all ten levels unlocked", 10, ((Number) Emu.get("saveVersion")).intValue());
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitState(5, 20000);
        assertTrue("a level past the first one", ((Number) Emu.get("campaignLevel")).intValue() > 0);
        assertEquals(5000, ((Number) Emu.get("gold")).intValue());
    }
}
