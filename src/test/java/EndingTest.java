/*
 * Plays the final campaign level to a win and follows the game states through the ending sequence
 * back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Winning the last level plays the ending (states 16/17), then the menu comes back. */
public class EndingTest {
    @Test
    public void theLastLevelLeadsToTheEndingAndBackToTheMenu() throws Exception {
        Emu.toMainMenu();
        Emu.toLastLevel();
        assertEquals(9, LevelEndTest.level());
        Emu.set("cityPopulation", Emu.get("targetPopulation"));
        LevelEndTest.toResults();
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.waitState(17, 10000);
        Emu.waitFor(() -> ((Number) Emu.get("endingPhase")).intValue() == 4, 90000);
        Emu.waitState(15, 90000);
        // saveVersion counts unlocked levels, so winning the tenth level must not raise it past
        // 10.
        assertEquals("the last level stays the highest", 10, ((Number) Emu.get("saveVersion")).intValue());
    }
}
