/*
 * Runs three tests in name order on one level started once in newGame, and each test builds on the
 * state the one before it left. The opening message box must scroll and must not close before its
 * timer passes 1600. An advisor message raised by debt must hold the calendar while it shows. Deep
 * debt dated 31 weeks back must end the level lost. Every value is read or written through Emu's
 * reflection on GameCanvas statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** On the first level: the message box, an advisor message from the event table, a level lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdvisorTest {

    /**
     * True only when the box is up and shows exactly this text id, so another message that happens
     * to be open does not end a wait.
     */
    static boolean boxShows(int textId) {
        return (Boolean) Emu.get("messageBoxVisible") && Emu.num("displayedTextId") == textId;
    }

    @BeforeClass
    public static void newGame() throws Exception {
        Emu.toMainMenu();
        Emu.toLevel();
    }

    @Test
    public void a1TheOpeningMessageScrollsAndClosesOnlyAfterAMoment() throws Exception {
        Emu.waitFor(() -> boxShows(234), 5000);
        Emu.press(Emu.DOWN);
        assertEquals("scrolled one line", 1, Emu.num("scrollOffset"));
        // Zeroing the timer makes the next FIRE land before the box may close, however long the
        // wait above took.
        Emu.set("messageTimer", 0);
        Emu.press(Emu.FIRE);
        assertTrue("too early to close", (Boolean) Emu.get("messageBoxVisible"));
        Emu.waitFor(() -> Emu.num("messageTimer") > 1600, 5000);
        Emu.press(Emu.FIRE);
        assertFalse((Boolean) Emu.get("messageBoxVisible"));
    }

    @Test
    public void a2DebtQueuesAnAdvisorMessageAndTimeWaitsForIt() throws Exception {
        Emu.set("gold", -500);
        Emu.waitFor(() -> boxShows(124), 20000);
        int week = Emu.num("totalWeeks");
        Thread.sleep(3500);
        assertEquals("no week passes while the message shows", week, Emu.num("totalWeeks"));
        Emu.press(Emu.FIRE);
        assertFalse((Boolean) Emu.get("messageBoxVisible"));
        Emu.waitFor(() -> Emu.num("totalWeeks") > week, 5000);
    }

    @Test
    public void a3DeepDebtForThirtyTwoWeeksLosesTheLevel() throws Exception {
        Emu.set("gold", -5000);
        // the ruin began 31 weeks ago
        Emu.set("debtStartWeek", Emu.num("totalWeeks") - 31);
        Emu.waitFor(() -> {
            if ((Boolean) Emu.get("messageBoxVisible") && Emu.num("messageTimer") > 1600) {
                Emu.press(Emu.FIRE);
            }
            // Each pass closes any box that has been up long enough, so chained advisor messages
            // cannot stall the wait for state 8.
            return Emu.state() == 8;
        }, 30000);
        assertEquals("the ruin text was the last message", 163, Emu.num("displayedTextId"));
        assertFalse("lost", (Boolean) Emu.get("levelWon"));
    }
}
