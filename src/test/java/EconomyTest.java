/*
 * Plays one level through its first month with population, goods and upkeep set, then checks the
 * calendar, gold, happiness and the new house's residents. It then sets the population to the
 * target and checks the level ends won. a2 continues from the game a1 left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** On the first level, a month of play and then the target reached. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EconomyTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Emu.toMainMenu();
        Emu.toLevel();
        // Waits until the opening box, id 234, has been closed, so it cannot take the build keys.
        Emu.playUntil(() -> !(Boolean) Emu.get("messageBoxVisible") && Emu.num("displayedTextId") == 234, 10000);
    }

    @Test
    public void a1AMonthSellsGoodsPaysUpkeepAndFillsTheNewHouse() throws Exception {
        Emu.openBuildPanel();
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.BACK);
        assertEquals("a house plot bought", 1950, Emu.num("gold"));
        // 32 people, 32 goods in store and 30 gold of upkeep a month
        Emu.set("cityPopulation", 32);
        Emu.set("goodsStock", 32);
        Emu.set("monthlyUpkeep", 30);
        // At the month's end 1950 + 20 for the goods - 30 upkeep gives the 1940 checked below.
        Emu.playUntil(() -> Emu.num("totalMonths") == 1, 20000);
        assertEquals("February", 2, Emu.num("month"));
        assertEquals(1, Emu.num("week"));
        assertEquals(-300, Emu.num("year"));
        assertEquals("32 goods sold for 20, 30 upkeep paid", 1940, Emu.num("gold"));
        assertEquals(0, Emu.num("goodsStock"));
        assertEquals("no food: happiness stays at the level's start value", 50, Emu.num("happiness"));
        assertEquals("the empty house took 15 people", 47, Emu.num("cityPopulation"));
        assertEquals("occupied", 2, ((byte[]) Emu.get("cellFlags"))[0] & 2);
    }

    @Test
    public void a2ReachingTheTargetWinsTheLevel() throws Exception {
        Emu.set("cityPopulation", Emu.num("targetPopulation"));
        // State 8 is the level's end, the same state AdvisorTest waits for after a loss.
        Emu.playUntil(() -> Emu.state() == 8, 30000);
        assertEquals("the level's victory text was the last message", 166, Emu.num("displayedTextId"));
        assertTrue("won", (Boolean) Emu.get("levelWon"));
    }
}
