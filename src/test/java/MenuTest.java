/*
 * Runs in name order on one MIDlet start: a2 answers the sound prompt, a3 passes the title intro
 * into the menu, the b tests open each entry and return, and z9 exits last because it stops the
 * game thread. Labels and entries are checked by their text ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start to the main menu and its entries, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Text ids of the menu entries, passed to choose.
     */
    static final int SOUND = 247, HELP = 248, ABOUT = 249, SCORES = 250, EXIT = 251;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.waitState(20, 15000);
    }

    @Test
    public void a2SoundPromptKeepsTheAnswerAndGoesOnToTheTitle() throws Exception {
        // 253 and 252 are the two answers; right toggles between them, so two presses come back to
        // 253 before fire.
        assertEquals("the saved answer first, off when nothing is saved", 253, Emu.label());
        Emu.press(Emu.RIGHT);
        assertEquals(252, Emu.label());
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitState(15, 15000);
        assertFalse((Boolean) Emu.get("announced"));
        // Bit 4 of the second byte of record 1 holds the sound setting.
        assertEquals("sound bit cleared in record 1", 0, Emu.record(1)[1] & 4);
    }

    @Test
    public void a3TitleWaitsForAKeyThenShowsTheMenu() throws Exception {
        assertEquals("logo shown", 0, ((Number) Emu.get("menuIntroPhase")).intValue());
        int h = ((AnimatedSprite) Emu.get("layer3Sprite")).getBounds()[3];
        // With h as the sprite height, y = 160 - h - h/2; for h = 40 that is 100.
        assertEquals("the third title sprite starts one and a half heights above the middle", 160 - h - h / 2,
                ((Number) Emu.get("layer3Y")).intValue());
        Emu.press(Emu.FIRE);
        // The first fire moves the intro from phase 0 to 1, and the second moves it to -1, where
        // the menu is live.
        Emu.waitFor(() -> ((Number) Emu.get("menuIntroPhase")).intValue() == 1, 3000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> ((Number) Emu.get("menuIntroPhase")).intValue() == -1, 5000);
        assertTrue("About opens on the first visit", (Boolean) Emu.get("hintVisible"));
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("hintVisible"));
        assertEquals("random level first", 246, Emu.label());
        Emu.press(Emu.RIGHT);
        // The entries cycle with left and right, so left after right returns to the first entry.
        assertEquals("new game second", 244, Emu.label());
        Emu.press(Emu.LEFT);
        assertEquals(246, Emu.label());
    }

    @Test
    public void b1SoundSettingIsKept() throws Exception {
        Emu.choose(SOUND);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        assertTrue((Boolean) Emu.get("announced"));
        assertEquals("sound bit set in record 1", 4, Emu.record(1)[1] & 4);
        Emu.choose(SOUND);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertFalse((Boolean) Emu.get("announced"));
    }

    @Test
    public void b2AboutShowsTheVersionTextAndBackClosesIt() throws Exception {
        Emu.choose(ABOUT);
        assertTrue((Boolean) Emu.get("hintVisible"));
        assertEquals(283, ((Number) Emu.get("optionsTextId")).intValue());
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("hintVisible"));
    }

    @Test
    public void b3HelpPagesTurnScrollAndClose() throws Exception {
        Emu.choose(HELP);
        assertTrue((Boolean) Emu.get("helpPagesOpen"));
        // Help opens on page 2, and left from there wraps to 8; two rights go from 8 to 2 to 3,
        // whose text is 66.
        assertEquals(2, ((Number) Emu.get("infoPage")).intValue());
        Emu.press(Emu.LEFT);
        assertEquals("topics wrap", 8, ((Number) Emu.get("infoPage")).intValue());
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        assertEquals(3, ((Number) Emu.get("infoPage")).intValue());
        assertEquals(66, ((Number) Emu.get("displayedTextId")).intValue());
        Emu.press(Emu.BACK);
        assertFalse((Boolean) Emu.get("helpPagesOpen"));
    }

    @Test
    public void b4HighScoresListAndTotal() throws Exception {
        short[] scores = (short[]) Emu.get("bestScores");
        // Only entries 0 and 9 are set, so the expected total of 150 = 120 + 30 assumes the rest
        // are zero.
        scores[0] = 120;
        scores[9] = 30;
        Emu.choose(SCORES);
        Thread.sleep(300);
        assertEquals(150, ((Number) Emu.get("scoreTotal")).intValue());
        Emu.press(Emu.BACK);
        assertEquals(0, ((Number) Emu.get("currentScriptId")).intValue());
    }

    @Test
    public void z9ExitShowsGoodbyeThenDestroysTheMidlet() throws Exception {
        Emu.choose(EXIT);
        // Exit waits in state 22 for fire before the game thread ends and running turns false.
        Emu.waitState(22, 5000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> !M.gameThread.isAlive(), 5000);
        assertFalse((Boolean) Emu.get("running"));
    }
}
