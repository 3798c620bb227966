/*
 * Tests every diplomacy order on the neighbour map through key presses, in name order on one
 * level. Each b test issues one order, shortens its month counter by hand and lets a month pass to
 * see the order end; the c tests combine orders. The helpers keep the cadence the game needs:
 * select cycles the cities with left, pick and fire wait out the confirm blink, close and
 * closeShown clear captions after their minimum showing time, and passMonth forces the month to
 * roll over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The neighbour map (state 10), opened with the back key from the city. Cities by index of
 * the level's kinds: 0 own, 1 north-west, 2 north-east (hostile), 3 south-west (buys food),
 * 4 south-east (buys goods), 5 south. Command slots: 0 left, 1 up, 2 right; in the boxes slot 2
 * is OK.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * Slots of the command cross, mapped to keys by pick.
     */
    static final int LEFT = 0, UP = 1, RIGHT = 2;

    @BeforeClass
    public static void start() throws Exception {
        Emu.toMainMenu();
        Emu.toLevel();
        // Caption 234 is the one waited for; any advisor captions before it are closed too.
        close(234);
    }

    static boolean b(String name) {
        return (Boolean) Emu.get(name);
    }

    static void select(int city) throws Exception {
        // There are six cities, so at most six left presses visit each once; the assert fails if
        // the city is never reached.
        for (int k = 0; k < 6 && Emu.num("selectedCity") != city; k++) {
            Emu.press(Emu.LEFT);
        }
        assertEquals(city, Emu.num("selectedCity"));
    }

    /** Highlights a slot of the open command cross and fires; the choice lands after the blink. */
    static void pick(int slot) throws Exception {
        Emu.press(slot == LEFT ? Emu.LEFT : slot == UP ? Emu.UP : Emu.RIGHT);
        fire();
    }

    static void fire() throws Exception {
        Emu.press(Emu.FIRE);
        // Fire starts a blink, and the choice is applied only once the blink stops.
        Emu.waitFor(() -> !b("confirmBlinking"), 5000);
        // The icons of the next menu are set when it is next painted.
        Emu.frames(2);
    }

    /** Waits for caption id, closing any other caption (advisor messages) on the way. */
    static void close(int id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            // One 20 s deadline covers the whole loop; each wait gets only the time left.
            Emu.waitFor(() -> b("messageBoxVisible"), end - System.currentTimeMillis());
        } while (closeShown() != id);
    }

    /** A caption closes with fire once it has been shown for 1.5 s. */
    static int closeShown() throws Exception {
        int shown = Emu.num("displayedTextId");
        // 1700 ms clears the 1.5 s minimum with a margin.
        Thread.sleep(1700);
        Emu.press(Emu.FIRE);
        // Closing restarts the timer; the next queued caption may open at once.
        Emu.waitFor(() -> !b("messageBoxVisible") || Emu.num("messageTimer") < 1500, 3000);
        return shown;
    }

    static void toCity() throws Exception {
        Emu.press(Emu.BACK);
        Emu.waitState(9, 5000);
    }

    static void toMap() throws Exception {
        Emu.press(Emu.BACK);
        Emu.waitState(10, 5000);
    }

    /** In the city, lets the month end at once; the clock stands while a caption is open. */
    static void passMonth() throws Exception {
        int m = Emu.num("month");
        // Week 4 and an almost full tick accumulator leave the month one tick from its end.
        Emu.set("week", 4);
        Emu.set("tickAccumulator", 2999L);
        long end = System.currentTimeMillis() + 10000;
        while (Emu.num("month") == m) {
            // An open caption stops the clock, so it is closed each time one appears.
            if (b("messageBoxVisible")) {
                closeShown();
            }
            assertTrue("the month ends", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void a1MapOpensOnOwnCityAndTheCameraEasesToTheNext() throws Exception {
        toMap();
        assertEquals(0, Emu.num("selectedCity"));
        assertEquals(Emu.num("playerCityId"), ((byte[]) Emu.get("cityIds"))[0]);
        select(2);
        // The north-east city lies on the map's second screen: the camera eases to the right edge.
        assertEquals(119 * 4 - 240, Emu.num("mapCameraTargetX"));
        assertTrue(Emu.num("mapCameraX") < 119 * 4 - 240);
        Emu.waitFor(() -> Emu.num("mapCameraX") == 119 * 4 - 240, 3000);
    }

    @Test
    public void a2FireOnOwnCityShowsItsStatistics() throws Exception {
        select(0);
        Emu.press(Emu.FIRE);
        // Fire on the own city opens statistics rather than a command cross, so no action is
        // pending.
        assertTrue(b("statisticsOpen"));
        assertFalse(b("actionPending"));
        Emu.press(Emu.BACK);
        assertFalse(b("statisticsOpen"));
        assertEquals(10, Emu.state());
    }

    @Test
    public void a3BackReturnsToTheCityAndTheMapIsRedrawnOnTheNextVisit() throws Exception {
        toCity();
        Thread.sleep(300);
        toMap();
        Thread.sleep(300);
        int[] px = new int[1];
        ((Image) Emu.get("backBufferImage")).getRGB(px, 0, 1, 120, 1, 1, 1);
        assertEquals("map's top band, not the city", 0xF2E288, px[0] & 0xFFFFFF);
    }

    @Test
    public void b1FortifyPays500AndEndsAfterItsMonths() throws Exception {
        select(1);
        int gold = Emu.num("gold");
        Emu.press(Emu.FIRE);
        // Up, up, then right as OK is the path to fortify; it costs 500 gold, sets bit 8 for city
        // 1 and runs 12 months.
        pick(UP);
        pick(UP);
        pick(RIGHT);
        assertEquals(gold - 500, Emu.num("gold"));
        assertEquals(8, ((byte[]) Emu.get("neighborStatusFlags"))[1] & 8);
        assertEquals(12, ((int[]) Emu.get("fortifyMonthsLeft"))[1]);
        // Caption 155 confirms the order; caption 156 later reports its end.
        close(155);
        toCity();
        ((int[]) Emu.get("fortifyMonthsLeft"))[1] = 1;
        passMonth();
        close(156);
        assertEquals(0, ((byte[]) Emu.get("neighborStatusFlags"))[1] & 8);
    }

    @Test
    public void b2SpyEntersAHostileCityAndComesBack() throws Exception {
        toMap();
        Emu.set("soldiersAtHome", 3);
        Emu.set("happiness", 60);
        select(2);
        int gold = Emu.num("gold");
        Emu.press(Emu.FIRE);
        pick(UP);
        pick(LEFT);
        pick(RIGHT);
        // A spy costs no gold; it sets bit 4 and lasts 18 months.
        assertEquals(gold, Emu.num("gold"));
        assertEquals(4, ((byte[]) Emu.get("neighborStatusFlags"))[2] & 4);
        assertEquals(18, ((int[]) Emu.get("spyMonthsLeft"))[2]);
        close(152);
        toCity();
        ((int[]) Emu.get("spyMonthsLeft"))[2] = 1;
        passMonth();
        close(154);
        // The whole byte is compared: after the spy returns, only 0x10 is left for city 2.
        assertEquals(0x10, ((byte[]) Emu.get("neighborStatusFlags"))[2]);
    }

    @Test
    public void b3TradeBuysFoodMonthlyUntilItEnds() throws Exception {
        toMap();
        Emu.set("safetyBonus", 500);
        select(3);
        Emu.press(Emu.FIRE);
        // Left, left opens the food trade offer (text 177) before right confirms it; safetyBonus
        // is raised beforehand.
        pick(LEFT);
        pick(LEFT);
        assertEquals(177, Emu.num("displayedTextId"));
        pick(RIGHT);
        assertEquals(1, ((byte[]) Emu.get("neighborStatusFlags"))[3] & 1);
        assertEquals(12, ((int[]) Emu.get("tradeMonthsLeft"))[3]);
        close(150);
        toCity();
        ((int[]) Emu.get("tradeMonthsLeft"))[3] = 2;
        int gold = Emu.num("gold");
        passMonth();
        assertEquals(gold - 30, Emu.num("gold"));
        passMonth();
        close(147);
        assertEquals(0, ((byte[]) Emu.get("neighborStatusFlags"))[3] & 1);
    }

    @Test
    public void b4TributePaysItsCostAndTheCityIsFreedLater() throws Exception {
        toMap();
        select(4);
        int gold = Emu.num("gold");
        Emu.press(Emu.FIRE);
        // Left, up shows the tribute offer (181); confirming it takes 400 gold and runs 18 months
        // for city 4.
        pick(LEFT);
        pick(UP);
        assertEquals(181, Emu.num("displayedTextId"));
        pick(RIGHT);
        assertEquals(gold - 400, Emu.num("gold"));
        assertEquals(1, ((byte[]) Emu.get("tributePaidFlags"))[4]);
        assertEquals(18, ((int[]) Emu.get("tributeMonthsLeft"))[4]);
        close(145);
        // The tribute ends for its own city, whichever city is selected then.
        select(5);
        toCity();
        ((int[]) Emu.get("tributeMonthsLeft"))[4] = 1;
        passMonth();
        close(146);
        assertEquals(0, ((byte[]) Emu.get("tributePaidFlags"))[4]);
    }

    @Test
    public void b5TroopsMarchAndTakeTheCity() throws Exception {
        toMap();
        Emu.set("soldiersAtHome", 5);
        Emu.set("barracksBuilt", true);
        select(3);
        Emu.press(Emu.FIRE);
        pick(UP);
        pick(RIGHT);
        assertEquals(183, Emu.num("displayedTextId"));
        // The first up picks one soldier; each further fire on the still highlighted slot adds
        // one, so four more make 5.
        pick(UP);
        for (int k = 1; k < 5; k++) {
            fire();
        }
        assertEquals(5, Emu.num("troopCount"));
        pick(RIGHT);
        // Confirming sends all five off: none stay home, five march on city 3, and bit 2 marks the
        // attack.
        assertEquals(0, Emu.num("soldiersAtHome"));
        assertEquals(5, ((int[]) Emu.get("soldiersMarching"))[3]);
        assertEquals(2, ((byte[]) Emu.get("neighborStatusFlags"))[3] & 2);
        close(148);
        toCity();
        ((int[]) Emu.get("attackMonthsLeft"))[3] = 1;
        passMonth();
        close(144);
        // Bit 0x40 marks the city as taken, and the marching soldiers are counted home again.
        assertEquals(0x40, ((byte[]) Emu.get("neighborStatusFlags"))[3] & 0x40);
        assertEquals("the soldiers come home", 5, Emu.num("soldiersAtHome"));
    }

    @Test
    public void c1TributeGivesBetterTradeTermsToItsOwnCity() throws Exception {
        toMap();
        select(4);
        Emu.press(Emu.FIRE);
        // A tribute to city 4 comes first; then left, right opens its goods trade offer (text
        // 179).
        pick(LEFT);
        pick(UP);
        pick(RIGHT);
        close(145);
        Emu.set("safetyBonus", 500);
        Emu.press(Emu.FIRE);
        pick(LEFT);
        pick(RIGHT);
        assertEquals(179, Emu.num("displayedTextId"));
        pick(RIGHT);
        close(150);
        select(5);
        toCity();
        int gold = Emu.num("gold");
        passMonth();
        assertEquals("goods bought for 40 less 20", gold - 20, Emu.num("gold"));
    }

    /** Sends n soldiers against the selected city: war, troops, n steps up, OK; they march off. */
    static void sendTroops(int n) throws Exception {
        Emu.press(Emu.FIRE);
        pick(UP);
        pick(RIGHT);
        pick(UP);
        // pick(UP) already chose one soldier, so n-1 more fires reach n.
        for (int k = 1; k < n; k++) {
            fire();
        }
        pick(RIGHT);
        close(148);
    }

    @Test
    public void c2TakingACityEndsItsTribute() throws Exception {
        toMap();
        select(5);
        Emu.set("soldiersAtHome", 9);
        sendTroops(9);
        // As after a tribute.
        ((byte[]) Emu.get("tributePaidFlags"))[5] = 1;
        ((int[]) Emu.get("tributeMonthsLeft"))[5] = 18;
        select(4);
        toCity();
        ((int[]) Emu.get("attackMonthsLeft"))[5] = 1;
        passMonth();
        close(144);
        assertEquals(0, ((byte[]) Emu.get("tributePaidFlags"))[5]);
    }

    @Test
    public void c3AFailedAttackBringsHalfTheSoldiersHome() throws Exception {
        toMap();
        select(1);
        Emu.set("soldiersAtHome", 4);
        Emu.set("barracksBuilt", true);
        // A city ten times as strong as the troops sent always holds.
        ((int[]) Emu.get("neighborSoldiers"))[1] = 40;
        sendTroops(4);
        toCity();
        ((int[]) Emu.get("attackMonthsLeft"))[1] = 1;
        passMonth();
        close(149);
        assertEquals("2 of the 4 come home", 2, Emu.num("soldiersAtHome"));
    }
}
