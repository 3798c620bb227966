import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J15 on a random level: bandits on the road beside a barracks, chased off by one of its soldiers. */
public class BanditsTest {
    static int num(String field) {
        return ((Number) Emu.get(field)).intValue();
    }

    /** Closes each advisor message the way a player does (key 5 once it has been up 1.5 s) until done holds. */
    static void playUntil(Emu.Cond done, long ms) throws Exception {
        Emu.waitFor(() -> {
            if ((Boolean) Emu.get("messageBoxVisible") && num("messageTimer") > 1600) {
                Emu.press(Emu.FIRE);
            }
            return done.test();
        }, ms);
    }

    /** From the city, opens the build panel on the cursor's cell. */
    static void openBuildPanel() throws Exception {
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> (Boolean) Emu.get("panelOpen"), 5000);
    }

    @Test
    public void theSoldierComesBackAndNoneIsLeftOnDuty() throws Exception {
        Emu.toMainMenu();
        Emu.choose(246);
        Emu.waitState(5, 20000);
        Emu.press(Emu.FIRE);
        Emu.waitState(9, 10000);
        Emu.press(Emu.UP);
        openBuildPanel();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.BACK);
        Emu.press(Emu.LEFT);
        openBuildPanel();
        while (num("category") != 5) {
            Emu.press(Emu.UP);
        }
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("the barracks' soldiers", 2, num("bonusCount"));
        // people in the city; the level's scheduled event is due next week
        Emu.set("distanceScore", 15);
        Emu.set("nextEventWeek", num("totalWeeks") + 1);
        playUntil(() -> (Boolean) Emu.get("messageBoxVisible") && num("bonusA") == 138, 20000);
        playUntil(() -> !(Boolean) Emu.get("messageBoxVisible"), 5000);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> num("bonusBase") == 1, 5000);
        assertEquals("one soldier sent", 1, num("bonusCount"));
        playUntil(() -> ((byte[]) Emu.get("coinKinds"))[0] == -1, 30000);
        assertEquals("back in the barracks", 2, num("bonusCount"));
        assertEquals("none left on duty", 0, num("bonusBase"));
    }
}
