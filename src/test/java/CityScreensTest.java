/*
 * Opens each screen behind the city's cell menu in a new game and checks what it shows and how
 * keys move through it, with tests in name order on one game. pick opens the menu, moves to a slot
 * and confirms it; Emu.choose then steps the focused script row to an entry by its label. b1 quits
 * to the main menu, so b2 starts a fresh game before it exits and checks that the game thread
 * ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens the city's cell menu opens: statistics (slot 0), objectives and help (slot 3) and
 * the in-game menu, script mn2 (slot 2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityScreensTest {
    /**
     * Text ids of the in-game menu rows, matched by Emu.choose against the focused entry's label;
     * SOUND_ON is the label the sound row shows when sound is on.
     */
    static final int SOUND = 247, SAVE = 258, QUIT = 259, EXIT = 260, SOUND_ON = 255;

    @BeforeClass
    public static void start() throws Exception {
        Emu.toMainMenu();
        Emu.newGame();
    }

    /** FIRE on the cursor's empty cell opens the cell menu; key picks a slot, FIRE confirms it. */
    static void pick(int key) throws Exception {
        Emu.press(Emu.FIRE);
        // Waiting for actionPending to rise and then fall makes sure the menu opened and its blink
        // finished before the caller reads the screen flags.
        Emu.waitFor(() -> (Boolean) Emu.get("actionPending"), 5000);
        Emu.press(key);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> !(Boolean) Emu.get("actionPending"), 5000);
    }

    @Test
    public void a1StatisticsTurnPagesAndBackCloses() throws Exception {
        pick(Emu.LEFT);
        assertTrue((Boolean) Emu.get("statisticsOpen"));
        assertEquals("threat, soldiers and ratings", 0, Emu.num("statisticsPage"));
        Emu.press(Emu.FIRE);
        assertEquals("income and expense table", 1, Emu.num("statisticsPage"));
        Emu.press(Emu.FIRE);
        assertEquals(0, Emu.num("statisticsPage"));
        // FIRE alternates pages 0, 1, 0, 1; this third FIRE leaves page 1 showing, so the check
        // after BACK shows a reset on close rather than a page that was already 0.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("statisticsOpen"));
        assertEquals("reopens on page 0", 0, Emu.num("statisticsPage"));
    }

    @Test
    public void a2ObjectivesTurnPagesScrollAndClose() throws Exception {
        // Twelve copies of a sentence make the objective longer than the box, so scrolling can be
        // tested; its id is 234 plus the campaign level.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            text.append("A long objective that needs more lines than the box shows. ");
        }
        ((String[]) Emu.get("messages"))[234 + Emu.num("campaignLevel")] = text.toString();
        pick(Emu.DOWN);
        assertTrue((Boolean) Emu.get("helpPagesOpen"));
        assertEquals(0, Emu.num("infoPage"));
        assertEquals("the level's objective", 234 + Emu.num("campaignLevel"), Emu.num("displayedTextId"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        // Two downs and one up net a single line, so each press moves the text by one.
        Emu.press(Emu.UP);
        assertEquals(1, Emu.num("scrollOffset"));
        Emu.press(Emu.RIGHT);
        assertEquals("goals and bonuses", 312, Emu.num("displayedTextId"));
        assertEquals("a new page starts at the top", 0, Emu.num("scrollOffset"));
        Emu.press(Emu.DOWN);
        assertEquals("the goals page does not scroll", 0, Emu.num("scrollOffset"));
        Emu.press(Emu.LEFT);
        // From page 1 the first LEFT reaches page 0 and the second wraps to page 8.
        Emu.press(Emu.LEFT);
        assertEquals("pages wrap to the last help topic", 8, Emu.num("infoPage"));
        assertEquals(71, Emu.num("displayedTextId"));
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("helpPagesOpen"));
    }

    @Test
    public void a3GameMenuKeepsTheSoundSettingAndSaves() throws Exception {
        pick(Emu.RIGHT);
        assertTrue((Boolean) Emu.get("infoScreen"));
        Emu.choose(SOUND);
        // LEFT then FIRE on the sound row turns sound on; record 1's second byte keeps it at bit
        // value 4, and at bit value 1 a game in progress.
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        assertTrue((Boolean) Emu.get("announced"));
        assertEquals("sound bit set in record 1", 4, Emu.record(1)[1] & 4);
        Emu.choose(SOUND);
        assertEquals("the row shows the kept setting", SOUND_ON, Emu.label());
        // RIGHT then FIRE switches sound off again, and announced must follow.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertFalse((Boolean) Emu.get("announced"));

        Emu.choose(SAVE);
        assertEquals("the saved panel", 6, Emu.num("currentScriptId"));
        assertEquals("record 1 marks a game in progress", 1, Emu.record(1)[1] & 1);
        // FIRE dismisses the saved panel and leaves script 0.
        Emu.press(Emu.FIRE);
        assertEquals(0, Emu.num("currentScriptId"));
    }

    @Test
    public void a4BackClosesTheGameMenu() throws Exception {
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("infoScreen"));
        assertFalse((Boolean) Emu.get("helpPagesOpen"));
        assertFalse((Boolean) Emu.get("statisticsOpen"));
        assertFalse((Boolean) Emu.get("actionPending"));
        // State 9 is the city screen, the same state intoCity waits for.
        assertEquals(9, Emu.state());
    }

    @Test
    public void b1QuitConfirmedGoesToTheMainMenu() throws Exception {
        pick(Emu.RIGHT);
        Emu.choose(QUIT);
        Emu.press(Emu.FIRE);
        assertEquals("No stays in the game", 9, Emu.state());
        Emu.choose(QUIT);
        // RIGHT moves the confirmation off No; the FIRE that follows goes to state 15, and one
        // more FIRE skips the menu intro until menuIntroPhase is -1.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitState(15, 20000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Emu.num("menuIntroPhase") == -1, 10000);
    }

    @Test
    public void b2ExitConfirmedShowsGoodbyeAndEnds() throws Exception {
        // b1 left the game, so a new game is started; the confirmed exit shows state 22, and the
        // next FIRE ends the game thread.
        Emu.newGame();
        pick(Emu.RIGHT);
        Emu.choose(EXIT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitState(22, 5000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> !M.gameThread.isAlive(), 5000);
    }
}
