import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * On a random level: bandits on the road beside a barracks, chased off by one of its soldiers.
 * The map is 10 columns by 20 rows; the barracks stands on row 15, below the column count.
 */
public class BanditsTest {
    @Test
    public void theSoldierComesBackAndNoneIsLeftOnDuty() throws Exception {
        Emu.toMainMenu();
        Emu.toRandomLevel();
        for (int i = 0; i < 5; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.openBuildPanel();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.BACK);
        Emu.press(Emu.LEFT);
        Emu.openBuildPanel();
        while (Emu.num("category") != 5) {
            Emu.press(Emu.UP);
        }
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("the barracks' soldiers", 2, Emu.num("soldiersAtHome"));
        // people in the city; the level's scheduled event is due next week
        Emu.set("cityPopulation", 15);
        Emu.set("nextEventWeek", Emu.num("totalWeeks") + 1);
        Emu.playUntil(() -> (Boolean) Emu.get("messageBoxVisible") && Emu.num("displayedTextId") == 138, 20000);
        Emu.playUntil(() -> !(Boolean) Emu.get("messageBoxVisible"), 5000);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("soldiersOnDuty") == 1, 5000);
        assertEquals("one soldier sent", 1, Emu.num("soldiersAtHome"));
        Emu.playUntil(() -> ((byte[]) Emu.get("banditPosition"))[0] == -1, 30000);
        assertEquals("back in the barracks", 2, Emu.num("soldiersAtHome"));
        assertEquals("none left on duty", 0, Emu.num("soldiersOnDuty"));
    }
}
