import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J13 and the won half of J14: on the first level, a month of play and then the target reached. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EconomyTest {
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

    @BeforeClass
    public static void newGame() throws Exception {
        Emu.toMainMenu();
        Emu.choose(244);
        Emu.press(Emu.FIRE);
        Emu.waitState(5, 20000);
        Emu.press(Emu.FIRE);
        Emu.waitState(9, 10000);
        playUntil(() -> !(Boolean) Emu.get("messageBoxVisible") && num("bonusA") == 234, 10000);
    }

    @Test
    public void a1AMonthSellsGoodsPaysUpkeepAndFillsTheNewHouse() throws Exception {
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> (Boolean) Emu.get("panelOpen"), 5000);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.BACK);
        assertEquals("a house plot bought", 1950, num("gold"));
        // 32 people, 32 goods in store and 30 gold of upkeep a month
        Emu.set("distanceScore", 32);
        Emu.set("ammoCount", 32);
        Emu.set("goldRate", 30);
        playUntil(() -> num("totalMonths") == 1, 20000);
        assertEquals("February", 2, num("month"));
        assertEquals(1, num("week"));
        assertEquals(-300, num("year"));
        assertEquals("32 goods sold for 20, 30 upkeep paid", 1940, num("gold"));
        assertEquals(0, num("ammoCount"));
        assertEquals("no food: happiness stays at the level's start value", 50, num("happiness"));
        assertEquals("the empty house took 15 people", 47, num("distanceScore"));
        assertEquals("occupied", 2, ((byte[]) Emu.get("cellFlags"))[0] & 2);
    }

    @Test
    public void a2ReachingTheTargetWinsTheLevel() throws Exception {
        Emu.set("distanceScore", num("turnLimit"));
        playUntil(() -> Emu.state() == 8, 30000);
        assertEquals("the level's victory text was the last message", 166, num("bonusA"));
        assertTrue("won", (Boolean) Emu.get("campaignMode"));
    }
}
