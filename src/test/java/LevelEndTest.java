/*
 * Runs its tests in name order against one game started at the first level, so each test begins
 * where the previous one stopped: a1 ends on the next level's title, a2 plays it, b1 loses and
 * replays, and b2 loses and leaves for the menu. The helpers wrap the emulator calls that enter a
 * city and that wait for the results screen (state 8).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level ends, the result screen shows the outcome and score, and fire goes on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    @BeforeClass
    public static void firstLevel() throws Exception {
        Emu.toMainMenu();
        Emu.newGame();
    }

    /** From the level's title (state 5) into play, past its opening caption. */
    static void play() throws Exception {
        Emu.intoCity();
        Emu.closeMessage();
    }

    /** The game's own event table ends the level once the precondition holds. */
    static void toResults() throws Exception {
        // The game sets finishOnClose when the outcome is decided; closing the caption then
        // switches to the results state.
        Emu.waitFor(() -> (Boolean) Emu.get("finishOnClose"), 20000);
        Emu.closeMessage();
        Emu.waitState(8, 10000);
    }

    static int level() {
        return ((Number) Emu.get("campaignLevel")).intValue();
    }

    static short[] best() {
        return (short[]) Emu.get("bestScores");
    }

    @Test
    public void a1WinStoresTheBestScoreUnlocksSavesAndStartsTheNextLevel() throws Exception {
        Emu.set("happinessBonus", 10); // as if a temple stood on this map
        Emu.set("cityPopulation", Emu.get("targetPopulation"));
        toResults();
        assertNotNull("victory picture", Emu.get("victoryImage"));
        short score = (Short) Emu.get("currentScore");
        assertTrue(score > 0);
        assertEquals(score, best()[0]);
        Emu.press(Emu.FIRE);
        assertEquals("stats page", 1, ((Number) Emu.get("resultsPage")).intValue());
        Emu.press(Emu.FIRE);
        Emu.waitState(5, 30000);
        assertEquals(1, level());
        // Record 1 starts with a byte whose high nibble is the unlocked level count (shifted right
        // by 4, it gives 2), then a byte skipped here, then the best score as an int.
        DataInputStream rec = new DataInputStream(new ByteArrayInputStream(Emu.record(1)));
        assertEquals("level 2 unlocked in record 1", 2, (rec.readByte() & 0xff) >> 4);
        rec.readByte();
        assertEquals(score, rec.readInt());
    }

    @Test
    public void a2TheNextLevelStartsFreshItsCaptionDoesNotEndIt() throws Exception {
        play();
        Thread.sleep(1000);
        assertEquals("still playing", 9, Emu.state());
        assertEquals("no temple bonus from the last map", 0, ((Number) Emu.get("happinessBonus")).intValue());
    }

    @Test
    public void b1LossKeepsAHigherBestAndReplaysTheLevel() throws Exception {
        best()[1] = 30000;
        // Negative gold and a debt begun 100 weeks back set up the loss that the results screen
        // then reports.
        Emu.set("gold", -5000);
        Emu.set("debtStartWeek", -100);
        toResults();
        assertNotNull("defeat picture", Emu.get("defeatImage"));
        assertEquals(30000, best()[1]);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.waitState(5, 30000);
        assertEquals("same level again", 1, level());
        // A loss leaves the unlocked count at 2.
        assertEquals(2, ((Number) Emu.get("saveVersion")).intValue());
        // Entering play here leaves b2 in the city, where its own loss can start.
        play();
    }

    @Test
    public void b2AfterALossBackLeadsToTheMenu() throws Exception {
        Emu.set("gold", -5000);
        Emu.set("debtStartWeek", -100);
        toResults();
        Emu.press(Emu.FIRE);
        // On the stats page, back instead of fire leaves for the main menu rather than replaying.
        Emu.press(Emu.BACK);
        Emu.waitState(15, 30000);
        assertEquals(1, level());
    }
}
